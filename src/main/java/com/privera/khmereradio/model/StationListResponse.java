package com.privera.khmereradio.model;

import com.google.gson.annotations.SerializedName;

/**
 * Station list under the "_data" key.
 */
public class StationListResponse {
    @SerializedName("_data")
    public Station[] data;
}
