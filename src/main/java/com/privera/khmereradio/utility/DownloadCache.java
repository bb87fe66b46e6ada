package com.privera.khmereradio.utility;

import android.content.Context;

import com.privera.khmereradio.model.DownloadedPodcast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Keeps at most maxFiles ".era" downloads named "<index>_<station>_<timestamp>.era", newest first;
 * extra older files are deleted while listing.
 */
public class DownloadCache {

    private static DownloadCache instance;

    // No. of parts when split by separator
    private final byte partCount = 3;

    // Separator for file name format
    private final String separator = "_";

    // Maximum number of downloaded files kept
    private final byte maxFiles = 12;

    private DownloadCache() {
    }

    public static DownloadCache getInstance() {
        if (instance == null)
            instance = new DownloadCache();
        return instance;
    }

    /*
    Get list of downloaded files, ordered by last modified (desc)
     */
    private File[] listDownloadFiles(Context context) {
        File parentDir = AppStorage.getInstance().getDownloadDirectory(context);
        File[] listFiles = parentDir.listFiles();
        // listFiles() returns null if the directory can't be read
        if (listFiles == null)
            listFiles = new File[0];
        else {
            // Sort by last modified
            Arrays.sort(listFiles, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    // Compares rhs to lhs so the newest file comes first, which the trimming in
                    // listDownloads relies on.
                    return Long.valueOf(rhs.lastModified())
                            .compareTo(Long.valueOf(lhs.lastModified()));
                }
            });
        }
        return listFiles;
    }

    /*
    Parse index value from downloaded file. Return zero if the name format doesn't match
     */
    public int parseIndex(String fileName) {
        // A station name containing "_" yields more than partCount parts, so such a file parses as
        // index 0.
        String[] parts = fileName.split(separator);
        // Integer.parseInt throws NumberFormatException on a non-numeric first part; it is not
        // caught here.
        return parts.length == partCount ? Integer.parseInt(parts[0]) : 0;
    }

    public String buildFileName(int index, String stationName, long timestamp) {
        // The station name is lower-cased with the default locale, so the built name can differ
        // between device locales for the same station.
        return "" + index + separator + stationName.toLowerCase(Locale.getDefault()) + separator + timestamp + ".era";
    }

    /*
    Generate absolute file path for given station and timestamp
     */
    public String getFilePath(Context context, int index, String stationName, long timestamp) {
        File parentDir = AppStorage.getInstance().getDownloadDirectory(context);
        String fileName = buildFileName(index, stationName, timestamp);
        return parentDir + File.separator + fileName;
    }

    /*
    Delete a file from downloaded file list
     */
    public void deleteDownload(Context context, DownloadedPodcast toDelete) {
        // Rebuilds the path from the podcast's fields; it only matches the stored file if they
        // round-trip to the same name.
        String filePath = getFilePath(context, toDelete.getDownloadId(), toDelete.getTitle(), toDelete.pubDate);
        File toRemove = new File(filePath);
        if (toRemove.exists())
            toRemove.delete();
    }

    /*
    List all downloaded podcasts
     */
    public DownloadedPodcast[] listDownloads(Context context) {
        List<DownloadedPodcast> list = new ArrayList<>();
        AppStorage appStorage = AppStorage.getInstance();
        // Only process if external storage is available
        if (appStorage.isExternalStorageMounted()) {
            File[] listFiles = listDownloadFiles(context);
            for (File f : listFiles) {
                // Just ignore invalid files from list, don't delete them
                if (f.getName().endsWith(".era")) {
                    // Files arrive newest first, so once the list holds maxFiles entries every
                    // further ".era" file is older and gets deleted.
                    if (list.size() >= maxFiles) {
                        // DELETE if more than limit, this one should be the oldest one according to sort order
                        f.delete();
                    } else {
                        list.add(new DownloadedPodcast(f.getName()));
                    }
                }
            }
        }
        // Convert temp list to array
        return list.toArray(new DownloadedPodcast[list.size()]);
    }

    /**
     * Returns "" when the name does not split into exactly partCount parts.
     */
    public String parseName(String fileName) {
        String station = "";
        String[] parts = fileName.split(separator);
        if (parts.length == partCount) {
            station = parts[1];
        }
        return station;
    }

    public long parseTimestamp(String fileName) {
        long timestamp = 0;
        String[] parts = fileName.split(separator);
        if (parts.length == partCount) {
            // Example: "3_abc_1500000000.era" gives parts[2] "1500000000.era", parsed as
            // 1500000000.
            String timeStr = parts[2].replace(".era", "");
            try {
                timestamp = Long.parseLong(timeStr);
            } catch (NumberFormatException e) {
                // A malformed timestamp leaves the result at 0 rather than throwing.
                e.printStackTrace();
            }
        }
        return timestamp;
    }

}
