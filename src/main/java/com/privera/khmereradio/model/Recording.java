/*
 * Describes one microphone recording file: the file name given to the constructor, and a publish
 * time parsed from that name by RecordCache. toPlayingItem converts it to a PlayingItem of type
 * RECORD that points into the record directory. toString shows the formatted time.
 */
package com.privera.khmereradio.model;

import android.content.Context;

import com.jsmedia.android.eradio.indonesia.R;
import com.privera.khmereradio.utility.AppStorage;
import com.privera.khmereradio.utility.AppUtils;
import com.privera.khmereradio.utility.RecordCache;

import java.io.File;

public class Recording {
    private String fileName;
    private long pubDate;

    /**
     * Used as both id and index of each recording's PlayingItem. It is public and not final, so
     * changing it affects all later conversions.
     */
    public static int defaultId = -1;

    public Recording(String fileName) {
        this.fileName = fileName;
        this.pubDate = RecordCache.getInstance().parseRecordId(fileName);
    }

    private String formatDate() {
        return AppUtils.formatDate(pubDate * 1000, "d-MMM (hh:mm a)");
    }

    public long getPubDate() {
        return pubDate;
    }

    /**
     * The title is the fixed recorded-sound string rather than anything taken from the file name.
     */
    public PlayingItem toPlayingItem(Context context) {
        String fullPath = AppStorage.getInstance().getRecordDirectory(context) + File.separator + fileName;
        return new PlayingItem(
                defaultId,
                defaultId,
                context.getString(R.string.recorded_sound),
                "ic_mic.png",
                fullPath,
                pubDate,
                NowPlayingType.RECORD
        );
    }

    @Override
    public String toString() {
        return formatDate();
    }
}
