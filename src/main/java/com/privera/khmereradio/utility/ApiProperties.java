package com.privera.khmereradio.utility;

/**
 * Provides the API base URL and the key of the stations cache from the settings "eradio.api" and
 * "eradio.key"; without a key the cache is kept unencrypted.
 */
public class ApiProperties {
    public String getBaseUrl() {
        return System.getProperty("eradio.api", "");
    }

    public String getKey() {
        // Unlike the base URL, the key has no default and is null when unset.
        return System.getProperty("eradio.key");
    }
}
