/*
 * Gson model for a response's status code and message, defaulting to 0 and empty.
 */
package com.privera.khmereradio.model;

import com.google.gson.annotations.SerializedName;

public class ApiStatus {
    @SerializedName("_code")
    public int code = 0;

    @SerializedName("_message")
    public String message = "";
}
