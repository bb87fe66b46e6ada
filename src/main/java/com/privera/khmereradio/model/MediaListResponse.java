/*
 * Gson model adding an array of MediaItem to ApiStatus's code and message.
 */
package com.privera.khmereradio.model;

import com.google.gson.annotations.SerializedName;

public class MediaListResponse extends ApiStatus {
    @SerializedName("_data")
    public MediaItem[] items;
}
