package com.privera.khmereradio.utility;

/**
 * Provides the API base URL (a) and the key of the stations cache (b) from the settings
 * "eradio.api" and "eradio.key"; without a key the cache is kept unencrypted.
 */
public class Lp {
    public String a() {
        return System.getProperty("eradio.api", "");
    }

    public String b() {
        return System.getProperty("eradio.key");
    }
}
