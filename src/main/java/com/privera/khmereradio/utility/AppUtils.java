/*
 * Static helpers shared across the app: toasts, a UTF-8 charset, date and duration formatting, URL
 * encoding, favorite toggling, and an encrypted cache of the station list. The station list is
 * turned into JSON with the shared Gson instance, then written and read back as encrypted UTF-8
 * through AppStorage. Favorites are kept as station ids in string form within a set held by
 * AppPreferences, and each station's pinned flag is kept in step with that set.
 */
package com.privera.khmereradio.utility;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.privera.khmereradio.app.AppPreferences;
import com.privera.khmereradio.model.Station;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class AppUtils {

    public static Gson gson = new Gson();

    /**
     * Every log call in these helpers discards its text, so failures reported only through it
     * leave no trace.
     */
    public static void log(String text) {
        // Logging is disabled
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void showToastFromResource(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    public static String getCharsetName() {
        return utf8().name();
    }

    public static Charset utf8() {
        return Charset.forName("UTF-8");
    }

    public static void saveStationsCache(Context context, Station[] stations) {
        File targetFile = getCacheFile(context);
        String jsonStr = gson.toJson(stations);
        // A failed write is only logged, so callers get no sign that the cache was not saved.
        if (!AppStorage.getInstance().writeEncryptedString(targetFile, jsonStr)) {
            AppUtils.log("Save cached file fail.");
        } else {
            AppUtils.log("Save cached file success.");
        }
    }

    /**
     * Returns null when the file is missing, cannot be read, or holds JSON that Gson rejects. If
     * decryption fails, the raw file bytes are parsed instead.
     */
    public static Station[] loadStationsCache(Context context) {
        Station[] list = null;
        File cacheFile = getCacheFile(context);
        byte[] bytes = AppStorage.getInstance().readDecryptedBytes(cacheFile);
        if (bytes == null) {
            AppUtils.log("No stations cache");
        } else {
            AppUtils.log("Use stations cache");
            String jsonStr = new String(bytes, AppUtils.utf8());
            try {
                list = gson.fromJson(jsonStr, Station[].class);
            } catch (JsonSyntaxException e) {
                AppUtils.log("Load cache error: " + e.getMessage());
            }
        }
        return list;
    }

    /**
     * The name is fixed and the file sits in the app's internal cache directory, so each save
     * replaces the previous station list.
     */
    private static File getCacheFile(Context context) {
        String cacheFileName = "A9996B.era";
        return new File(context.getCacheDir(), cacheFileName);
    }

    /**
     * The set from getFavorites is changed in place and then handed back to setFavorites. The id
     * is added or removed according to the station's current pinned flag, which is then flipped to
     * match.
     */
    public static void toggleFavorite(Context context, Station station) {
        AppPreferences pref = AppPreferences.getInstance(context);
        Set<String> favorites = pref.getFavorites();
        if (station.isPinned()){
            favorites.remove("" + station.id);
            station.setPinned(false);
        } else {
            favorites.add("" + station.id);
            station.setPinned(true);
        }
        pref.setFavorites(favorites);
    }

    /*
    Format timestamp with the given date pattern
     */
    public static String formatDate(long timestamp, String format) {
        SimpleDateFormat formater = new SimpleDateFormat(format, Locale.ENGLISH);
        return formater.format(new Date(timestamp));
    }

    public static int millisToSeconds(long millis) {
        // Partial seconds round up: 1500 ms gives 2, 1001 ms gives 2, 1000 ms gives 1, 0 gives 0.
        return (int)Math.ceil((double)millis / 1000.0);
    }

    public static long secondsToMillis(int seconds) {
        // For example, 90 seconds gives 90000 ms.
        return seconds * 1000;
    }

    /**
     * For example, 3725 seconds gives hours 1 and minutes 62 - 60 = 2. With seconds 3725 % 60 = 5,
     * the result is "01:02:05". For 125 seconds the hours part is dropped, giving "02:05".
     */
    public static String formatDuration(int durationInSeconds) {
        int hours = (int)TimeUnit.SECONDS.toHours(durationInSeconds);
        int minutes = (int)(TimeUnit.SECONDS.toMinutes(durationInSeconds) - TimeUnit.HOURS.toMinutes(hours));
        int seconds = durationInSeconds % 60;
        String time;
        if (hours > 0) {
            time = String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            time = String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
        }
        return time;
    }

    /*
    URL-encode input with UTF-8
     */
    public static String urlEncode(String input) {
        String result;
        try {
            // URLEncoder turns spaces into "+". Java guarantees UTF-8 support, so the
            // "encode-error" fallback applies only if the charset lookup fails.
            result = URLEncoder.encode(input, AppUtils.getCharsetName());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result = "encode-error";
        }
        return result;
    }

}
