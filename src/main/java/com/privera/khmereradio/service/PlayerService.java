/*
 * Runs playback control, microphone recording, podcast downloads and a sleep timer as an Android
 * started service. Each start intent's byte extra "_vuaction" selects a handler in onStartCommand.
 * Player state changes come back through onStateChanged and drive the foreground notification and
 * the player broadcasts. Shared state lives in the EradioApp singleton: the player, the
 * now-playing item, recording and downloading flags, and the timer's duration and start minute.
 * The service reads and updates that state. Recordings and downloads are written under a ".tmp"
 * name and renamed when complete, and their results go out as separate broadcasts.
 */
package com.privera.khmereradio.service;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.jsmedia.android.eradio.indonesia.R;
import com.privera.khmereradio.activity.PlayerActivity;
import com.privera.khmereradio.app.EradioApp;
import com.privera.khmereradio.network.AudioRouter;
import com.privera.khmereradio.player.Player;
import com.privera.khmereradio.model.DownloadedPodcast;
import com.privera.khmereradio.model.NowPlayingType;
import com.privera.khmereradio.model.PlayingItem;
import com.privera.khmereradio.utility.AppUtils;
import com.privera.khmereradio.utility.DownloadCache;
import com.privera.khmereradio.utility.RecordCache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class PlayerService extends Service
        implements MediaRecorder.OnInfoListener,
        Player.PlayerListener
{
    /**
     * Created anew by each startRecording and set to null by stopRecording.
     */
    private MediaRecorder recorder;
    private TelephonyManager telephonyManager;
    /**
     * Kept so onDestroy can unregister the same listener instance.
     */
    private CallStateListener callListener;
    /**
     * Acquired in onCreate and released only in destroyService.
     */
    private WifiManager.WifiLock wifiLock;
    /**
     * Bound to the thread that runs onCreate. Used only to post and cancel the sleep timer.
     */
    private Handler handler;
    /**
     * One intent is reused for every player broadcast, and its "_vuaction" extra is overwritten
     * before each send.
     */
    private Intent mediaChangedIntent;
    /**
     * A single lazily created instance, so removeCallbacks can cancel a pending post before a new
     * one is made.
     */
    private SleepTimerTask sleepTimer;
    /**
     * Final path of the current recording, without the ".tmp" suffix. startRecording sets it and
     * stopRecording reads it.
     */
    private String recordingPath;

    /**
     * Separate ids keep the player, recording and download notifications from replacing one
     * another.
     */
    private final byte playerNotificationId = 1;
    private final byte recordNotificationId = 2;
    private final byte downloadNotificationId = 3;

    /**
     * Pauses playback while the phone rings or a call is active, and resumes it when the phone
     * returns to idle. It resumes only if this listener was the one that paused it.
     */
    private class CallStateListener extends PhoneStateListener {
        /**
         * True only while playback is paused because of a call.
         */
        private boolean wasPlaying;

        private void onCallStarted() {
            AppUtils.log("Call start...");
            // A user-paused player stays paused after the call. Ringing followed by off-hook calls
            // this twice, and the second call keeps wasPlaying true because playback is already
            // paused.
            if (getPlayerController().isPlaying()) {
                getPlayerController().pause();
                this.wasPlaying = true;
            }
        }

        private void onCallEnded() {
            AppUtils.log("Call end...");
            // Playback resumes only if the player is still active; the flag is cleared either way.
            boolean playNow = this.wasPlaying && getPlayerController().isActive();
            this.wasPlaying = false;
            if (playNow) {
                getPlayerController().play();
            }
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                // Ringing and off-hook are both treated as a call starting. Any other state
                // besides idle is ignored.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    onCallStarted();
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    onCallEnded();
                    break;
            }
        }
    }

    private void initCallListener() {
        // Without READ_PHONE_STATE no listener is registered. telephonyManager then stays null,
        // and onDestroy skips the unregister.
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        if (permission != PackageManager.PERMISSION_GRANTED)
            return;

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) return;
        callListener = new CallStateListener();
        telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service unbindable, so it is driven only by start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.log("[PlayerService]onCreate");
        // Action string for player-state broadcasts. Recording and download states use their own
        // intents.
        mediaChangedIntent = new Intent("_mc_changed");
        handler = new Handler();

        // WifiManager is taken from the application context.
        WifiManager wManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "eradio-wifilock");
        wifiLock.acquire();

        initCallListener();
    }

    @Override
    public void onDestroy() {
        AppUtils.log("Service onDestroy");
        if (telephonyManager != null)
            telephonyManager.listen(callListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Only the max-duration event stops recording. With the 3600000 ms limit set in
        // startRecording, that is one hour.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            stopRecording();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra gives 0, which falls through to the default branch and is only logged.
        byte action = intent.getByteExtra("_vuaction", (byte)0);
        switch (action) {
            case 1:
                AppUtils.log("ACTION_START_PLAYER");
                startPlaybackFromIntent();
                break;
            case 2:
                AppUtils.log("[ACTION_TOGGLE_PLAY_PAUSE]");
                handleTogglePlay(intent);
                break;
            case 7:
                AppUtils.log("[ACTION_DESTROY_SERVICE]");
                destroyService();
                break;
            case 10:
                AppUtils.log("[ACTION_RECORD]");
                toggleRecording();
                break;
            case 8:
                AppUtils.log("[ACTION_TIMER]");
                handleSleepTimer(intent);
                break;
            case 11:
                AppUtils.log("[ACTION_DOWNLOAD]");
                handleDownload(intent);
                break;
            case 6:
                AppUtils.log("[ACTION_SEEK]");
                handleSeek(intent);
                break;
            default:
                AppUtils.log("[ACTION_UNKNOWN]: " + action);
                break;
        }

        // The system does not recreate the service after killing it, so a non-null intent is
        // expected here.
        return START_NOT_STICKY;
    }

    private void handleSeek(Intent intent) {
        // The seek target comes from the "_vuaction6" extra, default 0, and goes unchanged to
        // Player.seek.
        int seekTo = intent.getIntExtra("_vuaction6", 0);
        getPlayerController().seek(seekTo);
    }

    private void handleDownload(Intent intent) {
        String info = intent.getStringExtra("_vuaction11");
        // The extra carries a DownloadedPodcast as JSON. Gson fills the fields startDownload
        // reads: download id, title, pubDate and streamUrl.
        DownloadedPodcast podcast = AppUtils.gson.fromJson(info, DownloadedPodcast.class);
        startDownload(podcast);
    }

    /**
     * Each call first cancels any pending timer, so a new request replaces the old one, and 0
     * minutes turns the timer off. The duration and start minute are stored in the app. For
     * example, 30 minutes posts the task with a delay of 30 * 60 * 1000 = 1,800,000 ms.
     */
    private void handleSleepTimer(Intent intent) {
        if (sleepTimer == null) {
            sleepTimer = new SleepTimerTask();
        }
        handler.removeCallbacks(sleepTimer);
        int minutes = intent.getIntExtra("_vuaction8", 0);
        getEradioApp().setDuration(minutes);
        if (minutes == 0) {
            getEradioApp().setStartMinute(0);
        }
        else {
            // Minutes since the epoch; the division runs on the long before the cast.
            int now = (int) (System.currentTimeMillis() / 60000);
            getEradioApp().setStartMinute(now);
            handler.postDelayed(sleepTimer, minutes * 60 * 1000);
        }
    }

    private void handleTogglePlay(Intent intent) {
        // Idle starts the player, playing pauses it, and paused resumes it. Any other player state
        // leaves the toggle with no effect.
        if (getPlayerController().isIdle()) {
            startPlayer();
        }
        else if (getPlayerController().isPlaying()) {
            pausePlayer();
        }
        else if (getPlayerController().isPaused()) {
            resumePlayer();
        }
    }

    private void startPlaybackFromIntent() {
        startPlayer();
    }

    private void broadcastPlayerAction(byte action) {
        // Sets the action on the shared intent and then broadcasts it.
        mediaChangedIntent.putExtra("_vuaction", action);
        this.sendBroadcast(mediaChangedIntent);
    }

    private void broadcastRecordingState(byte action) {
        // Recording states sent here: 1 after recording starts, 2 after the file is saved, and 3
        // when prepare fails or no file is kept.
        Intent intent = new Intent("_rcst_changed");
        intent.putExtra("_vuaction", action);
        this.sendBroadcast(intent);
    }

    private void broadcastDownloadState(byte action) {
        Intent intent = new Intent("_dlst_changed");
        intent.putExtra("_vuaction", action);
        this.sendBroadcast(intent);
    }

    /**
     * With no station, the title is the now-playing title. Otherwise it is the station name plus a
     * bracketed label chosen by type: PODCAST, OLDER_PODCAST and DOWNLOADED_PODCAST get their own
     * strings, and any other type, such as LIVE or RECORD, gets the live-broadcast string.
     */
    private String buildNotificationTitle() {
        return getEradioApp().getStation() == null
                ? getNowPlaying().getTitle()
                : getEradioApp().getStation().name + " ("
                    + (getNowPlaying().getType() == NowPlayingType.PODCAST
                    ? getString(R.string.last_podcast)
                    : getNowPlaying().getType() == NowPlayingType.OLDER_PODCAST  ? getString(R.string.older_podcast)
                    : getNowPlaying().getType() == NowPlayingType.DOWNLOADED_PODCAST  ? getString(R.string.downloaded_sound)
                    : getString(R.string.live_broadcast))
                    + ")";
    }

    /**
     * With no station, the text is just the formatted date. With a station, it is the selected
     * sub-station's short name, followed by the date unless the type is LIVE.
     */
    private String buildNotificationText() {
        String subName;
        if (getEradioApp().getStation() == null) {
            subName = getNowPlaying().formatDate();
        }
        else {
            subName = getEradioApp().getStation().getShortName();
            if (getNowPlaying().getType() != NowPlayingType.LIVE) {
                subName += " " + getNowPlaying().formatDate();
            }
        }
        return subName;
    }

    private void showRecordingNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        Intent intent = new Intent();

        PendingIntent contentIntent = PendingIntent.getActivity( this, 2,
                intent, PendingIntent.FLAG_UPDATE_CURRENT );

        builder.setContentIntent(contentIntent);
        builder.setTicker(getString(R.string.msg_record_start));
        builder.setSmallIcon(R.drawable.ic_stat_recorder);
        // Ongoing, so the user cannot swipe it away. cancelRecordingNotification removes it when
        // recording stops.
        builder.setOngoing(true);
        builder.setContentTitle(getString(R.string.records));
        builder.setContentText(getString(R.string.recording));

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(recordNotificationId, builder.build());
    }

    private void cancelRecordingNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(recordNotificationId);
    }

    private void startForegroundNotification(){
        // Tapping the notification opens PlayerActivity with its parent stack rebuilt.
        // FLAG_UPDATE_CURRENT replaces the earlier pending intent for request code 1.
        Intent resultIntent = new Intent(this, PlayerActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(PlayerActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentIntent(resultPendingIntent);
        builder.setOngoing(true);
        builder.setSmallIcon(R.drawable.ic_stat_player);
        // Title and text are rebuilt from the current now-playing item on each call, so calling
        // again refreshes them.
        builder.setContentTitle(buildNotificationTitle());
        builder.setContentText(buildNotificationText());

        // Keeps the service running while playback continues.
        startForeground(playerNotificationId, builder.build());
    }

    private void stopForegroundNotification() {
        // true also removes the player notification.
        stopForeground(true);
    }

    private void startPlayer(){
        AppUtils.log("processPlayerPlay");
        // Stops any current playback before the app starts the player, passing this service as
        // context.
        getPlayerController().stop();
        getEradioApp().startPlayer(this);
    }

    private void pausePlayer() {
        getPlayerController().pause();
    }

    private void resumePlayer() {
        getPlayerController().play();
    }

    private EradioApp getEradioApp() {
        return EradioApp.getInstance();
    }

    private PlayingItem getNowPlaying() {
        return getEradioApp().getNowPlaying();
    }

    private Player getPlayerController() {
        return getEradioApp().getPlayer();
    }

    private void notifyPlayerUpdated() {
        broadcastPlayerAction((byte) 4);
    }

    private void onPlayerPrepared() {
        // Puts the service in the foreground only once the player reports it is prepared. It then
        // marks the app as loaded.
        AppUtils.log("Player prepared");
        startForegroundNotification();
        applyAudioConfig(getNowPlaying().getId(), false);
        getEradioApp().setLoaded(true);
    }

    private void onPlayerError() {
        AppUtils.log("Player error");
        // Leaves the foreground on error, so the player notification is removed.
        stopForegroundNotification();
        applyAudioConfig(getNowPlaying().getId(), true);
    }

    private void toggleRecording() {
        // The app's recording flag is set in startRecording and cleared in stopRecording.
        if (getEradioApp().isRecording()) {
            stopRecording();
        }
        else {
            startRecording();
        }
    }

    private void startRecording() {
        // MediaRecorder needs the audio source set before the output format, and the format set
        // before the encoder. Reordering these calls makes the recorder throw.
        recorder = new MediaRecorder();
        recorder.setOnInfoListener(this);

        recorder.setMaxDuration(3600000);
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        // Named by the current time in seconds since the epoch. The recorder writes to
        // recordingPath + ".tmp" until stopRecording renames it.
        recordingPath = RecordCache.getInstance()
                .getRecordPath(this, System.currentTimeMillis() / 1000);

        recorder.setOutputFile(recordingPath + ".tmp");

        try {
            recorder.prepare();
        }
        catch (IOException e) {
            AppUtils.log("Prepare record error: " + e.getMessage());
            broadcastRecordingState((byte) 3);
            recorder.release();
            return;
        }
        recorder.start();
        // The flag is set only after start succeeds, so toggleRecording and the sleep timer see
        // recording only when a recorder is running.
        getEradioApp().setRecording(true);
        showRecordingNotification();
        broadcastRecordingState((byte) 1);
    }

    private void stopRecording() {
        // recorder must not be null here; callers check the recording flag first.
        boolean captured = true;
        try {
            recorder.stop();
        }
        catch (RuntimeException e) {
            // Thrown when no audio was captured yet; the recorder is still released below.
            captured = false;
        }
        // Flag, recorder and notification are reset whether or not stop succeeded.
        getEradioApp().setRecording(false);
        recorder.release();
        recorder = null;

        cancelRecordingNotification();

        File temp = new File(recordingPath + ".tmp");
        // Only a captured recording and a successful rename make it visible under its final name.
        if (captured && temp.renameTo(new File(recordingPath))) {
            broadcastRecordingState((byte) 2);
        }
        else {
            broadcastRecordingState((byte) 3);
        }
    }

    private void applyAudioConfig(int audioSessionId, boolean useDefault) {
        if (AudioRouter.getInstance(this).requestAudioFocus(this)) {
        }
    }

    /**
     * Tears down in order. An active recording is finalized first. The timer is cancelled and
     * playback stopped. The Wi-Fi lock is released. The stations are saved before the app's
     * station, current station and now-playing state are cleared. stopSelf then leads to
     * onDestroy, which unregisters the call listener.
     */
    private void destroyService() {
        if (getEradioApp().isRecording()) {
            stopRecording();
        }

        getEradioApp().setDuration(0);
        handler.removeCallbacks(sleepTimer);

        getPlayerController().pause();
        getPlayerController().stop();

        if (wifiLock.isHeld()) {
            wifiLock.release();
        }

        AppUtils.log("saveStationsCache");
        // Must run before setStations(null), which drops the list being saved.
        AppUtils.saveStationsCache(this, getEradioApp().getStations());
        getEradioApp().setStations(null);
        getEradioApp().setCurrentStation(null);
        getEradioApp().setNowPlaying(null);

        stopSelf();
    }

    /**
     * Downloads on a new background thread. The downloading flag is set just before the thread
     * starts and cleared by the thread at its end. An ongoing notification shows the percentage,
     * and a final dismissable notification shows success or failure. The result is broadcast as 2
     * for complete or 3 for failed.
     */
    private void startDownload(final DownloadedPodcast podcast) {
        Thread downloadThread = new Thread(){
            public void run() {
                boolean complete;
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                String progressText = getString(R.string.downloading_from) +  " " + podcast.getTitle();
                Intent intent = new Intent();
                PendingIntent contentIntent = PendingIntent.getActivity( PlayerService.this, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(PlayerService.this);
                builder.setContentIntent(contentIntent);
                builder.setTicker(getString(R.string.start_downloading_from) + " " + podcast.getTitle());
                builder.setSmallIcon(android.R.drawable.stat_sys_download);
                builder.setOngoing(true);
                builder.setContentTitle(progressText);
                builder.setContentText("0%");
                mNotificationManager.notify(downloadNotificationId, builder.build());

                try {
                    // The saved name is built from download id, title and publish time. These are
                    // the values that DownloadedPodcast's file-name constructor parses back.
                    String filePath = DownloadCache.getInstance()
                            .getFilePath(getBaseContext(), podcast.getDownloadId(),
                                         podcast.getTitle(), podcast.pubDate);
                    File fileToSave = new File(filePath + ".tmp");

                    URL url = new URL(podcast.streamUrl);
                    // This connection is used only for the content length. The data itself is read
                    // through url.openStream, which opens a second connection.
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    int totalLength = connection.getContentLength();
                    // Both streams are closed also when reading or writing fails.
                    try (InputStream input = new BufferedInputStream(url.openStream(), 8192);
                         OutputStream output = new FileOutputStream(fileToSave)) {
                        long total = 0;
                        byte[] data = new byte[1024];
                        int percent = 0;
                        int count;
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            output.write(data, 0, count);
                            // total is a long, so total * 100 does not overflow for large files.
                            // For example, with totalLength 2,000,000, progress reaches 1 after
                            // 20,000 bytes.
                            int progress = (int)(total * 100 / totalLength);
                            // The notification is refreshed only when the integer percentage
                            // rises, not on every 1024-byte chunk.
                            if (progress > percent) {
                                percent = progress;
                                builder.setContentText(percent + "%");
                                mNotificationManager.notify(downloadNotificationId, builder.build());
                            }
                        }
                        output.flush();
                    }
                    // Runs after both streams are closed. A failed rename also counts as
                    // incomplete.
                    complete = fileToSave.renameTo(new File(filePath));
                }
                catch (Exception e) {
                    AppUtils.log("[Download Error]: " + e.getMessage());
                    complete = false;
                }

                AppUtils.log("Download finished");

                progressText = getString(R.string.download_from) + " " + podcast.getTitle();
                String doneText = complete ? getString(R.string.done) : getString(R.string.fail);

                int drawableId = complete ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_notify_error;

                builder.setContentTitle(progressText);
                builder.setSmallIcon(drawableId);
                // No longer ongoing and auto-cancelling, so the final notification can be swiped
                // or tapped away.
                builder.setOngoing(false);
                builder.setAutoCancel(true);
                builder.setContentText(doneText);
                mNotificationManager.notify(downloadNotificationId, builder.build());
                // Clears the flag set before the thread started.
                getEradioApp().setDownloading(false);

                int action = complete ? 2 : 3;
                broadcastDownloadState((byte) action);
            }
        };

        getEradioApp().setDownloading(true);
        downloadThread.start();
    }

    @Override
    public void onStateChanged(byte state) {
        // States 7 and 8 are forwarded as broadcasts 9 and 5 and return early. Every other state,
        // including unknown ones, also ends with the state-4 player broadcast.
        switch (state) {
            case 3:
                startForegroundNotification();
                break;
            case 4:
                stopForegroundNotification();
                break;
            case 5:
                stopForegroundNotification();
                break;
            case 2:
                onPlayerPrepared();
                break;
            case 6:
                onPlayerError();
                break;
            case 7:
                broadcastPlayerAction((byte) 9);
                return;
            case 8:
                broadcastPlayerAction((byte) 5);
                return;
            default:
                break;
        }
        notifyPlayerUpdated();
    }

    /**
     * When the timer fires, it pauses playback and resets the duration only if playing. It stops
     * an active recording either way.
     */
    private class SleepTimerTask implements Runnable {
        @Override
        public void run() {
            if (getPlayerController().isPlaying()) {
                AppUtils.showToastFromResource(PlayerService.this, R.string.msg_paused_by_timer);
                getEradioApp().setDuration(0);
                getPlayerController().pause();
            }
            if (getEradioApp().isRecording()) {
                stopRecording();
            }
        }
    }
}
