/*
 * Application object holding state shared across screens: the station list, the current station
 * and now-playing item, download and record flags, the API address and key, the active player and
 * a minute countdown. onCreate publishes the static instance, builds the API URL from
 * ApiProperties and creates a default NativePlayer; startPlayer later swaps the player to suit the
 * now-playing item.
 */
package com.privera.khmereradio.app;

import android.app.Application;

import com.privera.khmereradio.model.PlayingItem;
import com.privera.khmereradio.model.Station;
import com.privera.khmereradio.player.NativePlayer;
import com.privera.khmereradio.player.Player;
import com.privera.khmereradio.player.VlcPlayer;
import com.privera.khmereradio.utility.ApiProperties;
import com.privera.khmereradio.utility.AppUtils;

public class EradioApp extends Application{
    private static EradioApp instance;
    private Station[] stations;
    private String apiUrl;
    private PlayingItem nowPlaying;
    private boolean downloading;
    private boolean loaded;
    private Station currentStation;
    private boolean recording;
    private Player player;
    private String apiKey;
    private int startMinute;
    private int durationMinutes;

    public void setCurrentStation(Station currentStation) {
        this.currentStation = currentStation;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public void setNowPlaying(PlayingItem nowPlaying) { this.nowPlaying = nowPlaying; }

    public void setStations(Station[] stations) {this.stations = stations; }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public void setDuration(int duration){
        this.durationMinutes=duration;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.log("app create");
        // getInstance returns null until this line has run, so every caller depends on the
        // application having been created first.
        instance=this;
        ApiProperties provider=new ApiProperties();
        apiUrl=provider.getBaseUrl()+"IDN";
        apiKey=provider.getKey();
        player= new NativePlayer();
    }

    public static EradioApp getInstance(){
        return instance;
    }

    public Station[] getStations() {
        return stations;
    }

    public Player getPlayer(){
        return player;
    }

    public Station getStation(){
        return currentStation;
    }

    public String getApiUrl() { return apiUrl; }

    public PlayingItem getNowPlaying(){
        return nowPlaying;
    }

    /**
     * Works in whole minutes since the epoch, so setStartMinute must be given that unit. With
     * startMinute 1000, duration 45 and the clock at minute 1030, 45 - 30 = 15 minutes remain; at
     * minute 1050 the result -5 is clamped to 0. A duration of 0 skips the calculation and returns
     * 0.
     */
    public int getRemainingMinutes(){
        int minutes=0;

        if(durationMinutes!=0){
            int currentMinute=(int)(System.currentTimeMillis()/(1000*60));
            int elapsed=currentMinute-startMinute;
            minutes=durationMinutes-elapsed;
            if(minutes<0)
                minutes=0;
        }

        return minutes;
    }

    public int getDuration(){
        return durationMinutes;
    }

    public boolean isDownloading(){
        return downloading;
    }

    public String getApiKey(){
        return apiKey;
    }

    public boolean isLoaded(){
        return loaded;
    }

    public boolean isRecording(){return recording;}

    /**
     * Requires nowPlaying to be set. A live item gets a new VlcPlayer and loads with false as the
     * second argument; any other item gets a new NativePlayer and passes its recorded flag. The
     * listener is attached before load so that events raised while loading reach it.
     */
    public void startPlayer(Player.PlayerListener listener){
        if(nowPlaying.isLive()){
            player= new VlcPlayer(getApplicationContext());
            player.setListener(listener);
            player.load(nowPlaying.getUrl(),false);
        }
        else{
            player= new NativePlayer();
            player.setListener(listener);
            player.load(nowPlaying.getUrl(),nowPlaying.isRecorded());
        }
    }
}
