/*
 * Callbacks for a region load: one on success, one on failure.
 */
package com.privera.khmereradio.listener;

public interface RegionListener {
    void onRegionsLoaded ();
    void onRegionsError ();
}
