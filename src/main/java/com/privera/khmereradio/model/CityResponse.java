/*
 * Gson model for a city list response: a data object holding a version number and an array of
 * City.
 */
package com.privera.khmereradio.model;

import com.google.gson.annotations.SerializedName;

public class CityResponse {
    public class CityData {
        @SerializedName("_version")
        public int version;

        @SerializedName("_cities")
        public City[] cities;
    }

    @SerializedName("_data")
    public CityData data;
}
