/*
 * Represents a podcast file saved on the device. It is built either by Gson from the JSON that a
 * download request carries, or from a saved file name. The file-name constructor gets the id,
 * title and publish time by parsing the name through DownloadCache. toPlayingItem then turns the
 * file into a playable item in the app's download directory.
 */
package com.privera.khmereradio.model;

import android.content.Context;

import com.jsmedia.android.eradio.indonesia.R;
import com.privera.khmereradio.utility.AppStorage;
import com.privera.khmereradio.utility.DownloadCache;

import java.io.File;

public class DownloadedPodcast extends MediaItem {
    private String fileName;
    private int downloadId;
    private String title;

    public DownloadedPodcast() {
    }

    /**
     * Only the file name is kept as given. The other three fields come from parsing it, and
     * pubDate is the field inherited from MediaItem.
     */
    public DownloadedPodcast(String fileName) {
        this.fileName = fileName;
        this.downloadId = DownloadCache.getInstance().parseIndex(fileName);
        this.title = DownloadCache.getInstance().parseName(fileName);
        this.pubDate = DownloadCache.getInstance().parseTimestamp(fileName);
    }

    public int getDownloadId() {
        return downloadId;
    }

    /**
     * The resulting item's title is the fixed downloaded-sound string, not the podcast title, and
     * its index is 0. Its URL joins the download directory and the file name with the platform
     * separator.
     */
    public PlayingItem toPlayingItem(Context context) {
        String fullPath = AppStorage.getInstance().getDownloadDirectory(context) + File.separator + fileName;
        return new PlayingItem(
                downloadId,
                0,
                context.getString(R.string.downloaded_sound),
                "ic_download.png",
                fullPath,
                pubDate,
                NowPlayingType.DOWNLOADED_PODCAST
        );
    }

    public void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    @Override
    public String toString() {
        // Throws if title is null, which can happen for an instance made by the no-argument
        // constructor whose title was never set.
        return title.toUpperCase() + "  " + formatDate();
    }
}
