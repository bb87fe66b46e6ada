/*
 * Immutable description of what the player is handling: a live or podcast stream from a station, a
 * downloaded file, or a recording. Each carries an id, index, title, icon, URL, publish time in
 * seconds and a NowPlayingType.
 */
package com.privera.khmereradio.model;

import com.privera.khmereradio.utility.AppUtils;

public class PlayingItem {
    private int id;
    private int index;
    private String title;
    private String icon;
    private String url;
    private long pubDate;
    private NowPlayingType type;

    public PlayingItem(
            int id,
            int index,
            String title,
            String icon,
            String url,
            long pubDate,
            NowPlayingType type)
    {
        this.id = id;
        this.index = index;
        this.title = title;
        this.icon = icon;
        this.url = url;
        this.pubDate = pubDate;
        this.type = type;
    }

    /**
     * id, name and icon come from the station itself. sid, stream URL and publish time follow the
     * station's selected sub-station. A selected publish time of 0 makes the type LIVE, and
     * anything else makes it PODCAST.
     */
    public static PlayingItem fromStation(Station station) {
        NowPlayingType type = station.isLive() ? NowPlayingType.LIVE : NowPlayingType.PODCAST;
        return new PlayingItem(
                station.id,
                station.getSid(),
                station.name,
                station.icon,
                station.getStreamUrl(),
                station.getPubDate(),
                type
        );
    }

    public boolean isLive() {
        // Judged only by pubDate being 0, whatever the type, so a recording or download with a
        // nonzero time never counts as live.
        return this.pubDate == 0;
    }

    public String formatDate() {
        // pubDate is in seconds, hence the factor of 1000 before formatting.
        return AppUtils.formatDate(pubDate * 1000, "d-MMM hh:mma");
    }

    public boolean isRecorded() {
        // An item of type OLDER_PODCAST counts as neither recorded nor streaming.
        return this.type == NowPlayingType.DOWNLOADED_PODCAST || this.type == NowPlayingType.RECORD;
    }

    public boolean isStreaming() {
        return this.type == NowPlayingType.LIVE || this.type == NowPlayingType.PODCAST;
    }

    public int getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getUrl() {
        return url;
    }

    public long getPubDate() {
        return pubDate;
    }

    public NowPlayingType getType() {
        return type;
    }
}
