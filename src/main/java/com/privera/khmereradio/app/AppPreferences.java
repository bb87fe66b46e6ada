/*
 * Stores small pieces of app state in one private SharedPreferences file behind a process-wide
 * singleton: last news and channel ids, a data version, update timestamps, per-playlist positions
 * and the set of favourite station ids. Each setter writes through a put helper that commits with
 * apply, so the disk write happens asynchronously while later reads see the new value at once.
 * Each getter returns 0, or an empty set, for a key that was never written.
 */
package com.privera.khmereradio.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class AppPreferences {
    private static AppPreferences instance;
    private SharedPreferences preferences;
    private final String lastNewsIdKey = "__lnii";
    private final String lastChannelKey = "__lci";
    private final String stationsUpdatedKey = "__stlupd";
    private final String versionKey = "__cv";
    private final String lastUpdateKey = "__clu";
    private final String playlistKey = "__plsi";
    private final String favoritesKey = "__fvrst";

    private AppPreferences(Context context) {
        this.preferences = context.getSharedPreferences("eradio.pref", Context.MODE_PRIVATE);
    }

    /**
     * Keeps the application context rather than the caller's, so the singleton does not hold an
     * activity; later calls ignore their argument.
     */
    public static AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context.getApplicationContext());
        }

        return instance;
    }

    private void putInt(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private void putLong(String key, long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    private void putStringSet(String key, Set<String> value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(key, value);
        editor.apply();
    }

    public int getLastNewsId() {
        return preferences.getInt(lastNewsIdKey, 0);
    }

    public void setLastNewsId(int newsId) {
        putInt(lastNewsIdKey, newsId);
    }

    /**
     * Each playlist gets its own key by appending its number, e.g. playlist 3 is stored under
     * playlistKey followed by "3", so playlists do not overwrite each other's position.
     */
    public void setPlaylistPosition(int playlist, int position) {
        putInt(playlistKey + playlist, position);
    }

    public void setLastUpdate(long time) {
        putLong(lastUpdateKey, time);
    }

    public void setFavorites(Set<String> favoriteIds) {
        putStringSet(favoritesKey, favoriteIds);
    }

    public int getLastChannel() {
        return preferences.getInt(lastChannelKey, 0);
    }

    public void setLastChannel(int channelId) {
        putInt(lastChannelKey, channelId);
    }

    public void setStationsUpdated(long time) {
        putLong(stationsUpdatedKey, time);
    }

    public int getVersion() {
        return preferences.getInt(versionKey, 0);
    }

    public void setVersion(int version) {
        putInt(versionKey, version);
    }

    public int getPlaylistPosition(int playlist) {
        return preferences.getInt(playlistKey + playlist, 0);
    }

    public long getLastUpdate() {
        return preferences.getLong(lastUpdateKey, 0);
    }

    /**
     * The default is a new HashSet, so callers get an empty set instead of null when no favourites
     * were saved.
     */
    public Set<String> getFavorites() {
        return preferences.getStringSet(favoritesKey, new HashSet<String>());
    }

    public long getStationsUpdated() {
        return preferences.getLong(stationsUpdatedKey, 0);
    }
}
