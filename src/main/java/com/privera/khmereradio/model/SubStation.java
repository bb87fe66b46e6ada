package com.privera.khmereradio.model;

import com.google.gson.annotations.SerializedName;
import com.privera.khmereradio.utility.AppUtils;

/**
 * Gson model of one sub-station entry under a Station, plus a label field that carries no
 * serialized-name annotation and has a setter here.
 */
public class SubStation {
    @SerializedName("_sid")
    public int sid;

    @SerializedName("_city")
    public int city;

    @SerializedName("_name_short")
    public String shortName;

    @SerializedName("_stream_url")
    public String streamUrl;

    @SerializedName("_pub_date")
    public long pubDate;

    private String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * sid takes the station's id, not its sid. city goes through getCity, which follows the
     * station's selected sub-station. Short name, publish time and URL are the station's own
     * fields whatever subIndex is.
     */
    public static SubStation fromStation(Station station) {
        SubStation sub = new SubStation();
        sub.sid = station.id;
        sub.shortName = station.shortName;
        sub.pubDate = station.pubDate;
        sub.streamUrl = station.streamUrl;
        sub.city = station.getCity();
        return sub;
    }

    public boolean isLive() {
        // Live means a publish time of 0.
        return pubDate == 0;
    }

    public String formatDate() {
        return AppUtils.formatDate(pubDate * 1000, "d-MMM hh:mma");
    }
}
