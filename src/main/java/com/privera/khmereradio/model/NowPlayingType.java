package com.privera.khmereradio.model;

/**
 * What kind of item is playing; it picks the player and the labels shown for it.
 */
public enum NowPlayingType {
    LIVE,
    PODCAST,
    OLDER_PODCAST,
    /**
     * The tests expect DOWNLOADED_PODCAST for a saved file and RECORD for a recording.
     */
    DOWNLOADED_PODCAST,
    RECORD
}
