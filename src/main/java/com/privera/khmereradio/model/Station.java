/*
 * Gson model of a station with optional sub-stations, plus two fields set locally: a pinned flag
 * and the selected sub-station index. The getters for sid, short name, publish time, stream URL
 * and city read from the station itself when subIndex is 0, and from subs[subIndex - 1] otherwise.
 */
package com.privera.khmereradio.model;

import com.google.gson.annotations.SerializedName;

public class Station {
    @SerializedName("_id")
    public int id;

    @SerializedName("_sid")
    public int sid;

    @SerializedName("_city")
    public int city;

    @SerializedName("_icon")
    public String icon;

    @SerializedName("_name")
    public String name;

    @SerializedName("_name_short")
    public String shortName;

    @SerializedName("_stream_url")
    public String streamUrl;

    @SerializedName("_pub_date")
    public long pubDate;

    @SerializedName("_subs")
    public SubStation[] subs;

    // local use only.
    private boolean pinned;
    /**
     * 0 selects the station itself, and n from 1 to getSubCount() selects subs[n - 1], so subIndex
     * 2 reads subs[1]. Any other value makes the subIndex-based getters fail, with an array index
     * error or with a null pointer when subs is null.
     */
    private int subIndex;

    public String getDisplayName() {
        // Pinned stations get a "* " prefix. The name is always the parent station's, never a
        // sub-station's.
        return pinned ? "* " + name : name;
    }

    public void setSubIndex(int subIndex) {
        this.subIndex = subIndex;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isLive() {
        // Follows the selected sub-station's publish time, so changing subIndex can change whether
        // the station is live.
        return getPubDate() == 0;
    }

    public boolean isPinned() {
        return pinned;
    }

    public int getSubIndex() {
        return subIndex;
    }

    public int getSubCount() {
        return subs == null ? 0 : subs.length;
    }

    public int getSid() {
        return subIndex == 0 ? sid : subs[subIndex - 1].sid;
    }

    public String getShortName(){
        return subIndex == 0 ? shortName : subs[subIndex - 1].shortName;
    }

    public long getPubDate() {
        return subIndex == 0 ? pubDate : subs[subIndex - 1].pubDate;
    }

    public String getStreamUrl(){
        return subIndex == 0 ? streamUrl : subs[subIndex - 1].streamUrl;
    }

    public int getCity() {
        return subIndex == 0 ? city : subs[subIndex - 1].city;
    }
}
