package com.privera.khmereradio.utility;

import android.content.Context;

import com.privera.khmereradio.model.Recording;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps at most maxFiles recordings named "rec_<pubDate>.era", newest first; older extras are
 * deleted while listing.
 */
public class RecordCache {

    private static RecordCache instance;

    // No. of parts when split by separator
    private final byte partCount = 2;

    // Separator for file name format
    private final String separator = "_";

    // Maximum number of recorded files kept
    private final byte maxFiles = 12;

    private RecordCache() {
    }

    public static RecordCache getInstance() {
        if (instance == null)
            instance = new RecordCache();
        return instance;
    }

    /*
    Get list of recorded files, ordered by last modified (desc)
     */
    private File[] listRecordFiles(Context context) {
        File parentDir = AppStorage.getInstance().getRecordDirectory(context);
        File[] listFiles = parentDir.listFiles();
        // listFiles() returns null if the directory can't be read
        if (listFiles == null)
            listFiles = new File[0];
        else {
            // Sort by last modified
            Arrays.sort(listFiles, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    // Reversed comparison puts the newest file first, which the trimming in
                    // listRecords depends on.
                    return Long.valueOf(rhs.lastModified())
                            .compareTo(Long.valueOf(lhs.lastModified()));
                }
            });
        }
        return listFiles;
    }

    /*
    Parse record id (timestamp) value from recorded file. Return negative value if failed
     */
    public long parseRecordId(String fileName) {
        // -1 marks a name that does not split into two parts or whose id is not a number.
        long recordId = -1;
        String[] parts = fileName.split(separator);
        if (parts.length == partCount) {
            // Example: "rec_1500000000.era" splits into "rec" and "1500000000.era", giving
            // 1500000000.
            String idStr = parts[1].replace(".era", "");
            try {
                recordId = Long.parseLong(idStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return recordId;
    }

    public String buildFileName(long pubDate) {
        return "rec_" + pubDate + ".era";
    }

    /*
    Generate absolute file path for given timestamp
     */
    public String getRecordPath(Context context, long pubDate) {
        File parentDir = AppStorage.getInstance().getRecordDirectory(context);
        String fileName = buildFileName(pubDate);
        return parentDir + File.separator + fileName;
    }

    /*
    Delete a file from recorded file list
     */
    public void deleteRecord(Context context, Recording toDelete) {
        // The path is rebuilt from pubDate, so it must equal the id that was parsed from the file
        // name.
        String filePath = getRecordPath(context, toDelete.getPubDate());
        File toRemove = new File(filePath);
        if (toRemove.exists())
            toRemove.delete();
    }

    /*
    List all recordings
     */
    public Recording[] listRecords(Context context) {
        List<Recording> list = new ArrayList<>();
        AppStorage appStorage = AppStorage.getInstance();
        // Only process if external storage is available
        if (appStorage.isExternalStorageMounted()) {
            File[] listFiles = listRecordFiles(context);
            for (File f : listFiles) {
                // Just ignore invalid files from list, don't delete them
                if (f.getName().endsWith(".era")) {
                    // Since the files are sorted newest first, each file past the limit is older
                    // than all kept ones and is deleted.
                    if (list.size() >= maxFiles) {
                        // DELETE if more than limit, this one should be the oldest one according to sort order
                        f.delete();
                    } else {
                        list.add(new Recording(f.getName()));
                    }
                }
            }
        }
        // Convert temp list to array
        return list.toArray(new Recording[list.size()]);
    }

}
