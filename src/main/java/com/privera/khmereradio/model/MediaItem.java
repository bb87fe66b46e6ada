/*
 * Gson model for one media entry: a stream URL and a publish time counted in seconds.
 */
package com.privera.khmereradio.model;

import com.google.gson.annotations.SerializedName;
import com.privera.khmereradio.utility.AppUtils;

public class MediaItem {
    @SerializedName("_stream_url")
    public String streamUrl;

    @SerializedName("_pub_date")
    public long pubDate;

    protected String formatDate() {
        // Seconds become milliseconds before formatting, so a pubDate of 90 is passed on as 90000
        // ms.
        return AppUtils.formatDate(pubDate * 1000, "d-MMM (hh:mm a)");
    }

    @Override
    public String toString() {
        return formatDate();
    }
}
