/*
 * Plays a URL or local path through Android's MediaPlayer and maps its callbacks onto the Player
 * state codes. load resets the engine and prepares it asynchronously in state 1. onPrepared starts
 * playback in state 3, and pause, completion and errors move the player to 4 or 6. While playing,
 * a handler reposts a progress event every second. Buffering events are passed on only once
 * playback is active.
 */
package com.privera.khmereradio.player;

import android.media.MediaPlayer;
import android.os.Handler;

import com.privera.khmereradio.utility.AppUtils;

import java.io.IOException;

public class NativePlayer extends Player
        implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener
{
    private MediaPlayer mediaPlayer;
    private String url;
    /**
     * Kept along with url so that play() can reload the last source after a stop or an error.
     */
    private boolean isLocal;

    /**
     * Created in the constructor, so it binds to that thread's Looper and the progress task runs
     * on that thread.
     */
    private Handler handler;
    private ProgressUpdater progressTask;


    private class ProgressUpdater implements Runnable {
        @Override
        public void run() {
            notifyState((byte) 8);
            // Reposts itself every 1000 ms until trackProgress(false) removes it.
            handler.postDelayed(progressTask, 1000);
        }
    }

    private void trackProgress(boolean isPlaying) {
        if (isPlaying) {
            handler.post(progressTask);
        }
        else {
            handler.removeCallbacks(progressTask);
        }
    }

    // region Constructors
    public NativePlayer () {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);

        state = 0;

        handler = new Handler();
        progressTask = new ProgressUpdater();
    }
    // endregion Constructors

    // region Player Overrides

    @Override
    public void load(String url, boolean isLocal) {
        if (isLocal) {
            // A local file is reported as fully buffered from the start.
            bufferPercent = 100;
        }
        this.url = url;
        this.isLocal = isLocal;
        try {
            // A used engine takes a new source only after a reset.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
            // State 1 is set before prepareAsync, so listeners see preparing before onPrepared can
            // report.
            setState((byte) 1, true);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            AppUtils.log("[NativePlayer]createAndStart error: " + e.getMessage());
            // A source that cannot be set leaves the player in error, which isIdle treats as
            // reloadable by play().
            setState((byte) 6, true);
        }
    }

    @Override
    public void play() {
        if (isIdle()) {
            // A stopped or failed engine is reset and given the last source again.
            load(url, isLocal);
        }
        else if (isPaused()) {
            // Only a paused engine resumes here; calls while preparing or playing are ignored.
            setState((byte) 3, true);
            mediaPlayer.start();
            trackProgress(true);
        }
    }

    @Override
    public void pause() {
        if (isPlaying()) {
            setState((byte) 4, true);
            mediaPlayer.pause();
            trackProgress(false);
        }
    }

    @Override
    public void stop() {
        pause();
        // Reset cancels a preparation still running and frees the decoder and audio output.
        mediaPlayer.reset();
        // Set directly, so listeners are not told of the stop.
        state = 0;
    }

    @Override
    public void seek(int seconds) {
        if (isActive()) {
            // Ignored unless playing or paused, which keeps seeks away from an engine that is not
            // yet prepared.
            mediaPlayer.seekTo((int) AppUtils.secondsToMillis(seconds));
        }
    }

    @Override
    public byte getBufferPercent() {
        return bufferPercent;
    }

    @Override
    public int getPosition() {
        return AppUtils.millisToSeconds(mediaPlayer.getCurrentPosition());
    }

    @Override
    public int getDuration() {
        return AppUtils.millisToSeconds(mediaPlayer.getDuration());
    }

    // endregion Player Override

    // region Listeners


    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (isActive()) {
            // Ignored while preparing; once active, the engine's percent is stored and event 7 is
            // reported.
            bufferPercent = (byte) percent;
            notifyState((byte) 7);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track is rewound and left paused, so play() resumes it from 0 without
        // reloading.
        seek(0);
        setState((byte) 4, true);
        trackProgress(false);
    }

    @Override
    public boolean onError(final MediaPlayer mp, int what, int extra) {
        trackProgress(false);
        setState((byte) 6, true);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onPrepared (MediaPlayer mp) {
        // Set directly, so listeners receive event 2 rather than 3.
        state = 3;
        mediaPlayer.start();
        notifyState((byte) 2);
        trackProgress(true);
    }

    // endregion Listeners
}
