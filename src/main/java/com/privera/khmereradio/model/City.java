package com.privera.khmereradio.model;

import com.google.gson.annotations.SerializedName;

/**
 * A region as the API sends it and as the city table stores it; lists show it by name.
 */
public class City {
    /**
     * Gson fills these from the "_id" and "_name" keys.
     */
    @SerializedName("_id")
    public int id;

    @SerializedName("_name")
    public String name;

    public City(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
