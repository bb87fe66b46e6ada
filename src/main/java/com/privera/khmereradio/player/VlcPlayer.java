package com.privera.khmereradio.player;

import android.content.Context;
import android.net.Uri;

import com.privera.khmereradio.utility.AppUtils;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

/**
 * Player backed by LibVLC; state follows media state events, not the play and pause calls, so
 * those only ask the engine.
 */
public class VlcPlayer extends Player implements Media.EventListener {
    private LibVLC libVlc;
    private Media media;
    protected MediaPlayer player;

    private void onMediaState() {
        final int mediaState = media.getState();
        switch (mediaState) {
            case 0:     /**< Initial state, when a media is created  */
                AppUtils.log("state[NothingSpecial]");
                break;
            case 1:     /**< This media is currently opening        */
                AppUtils.log("state[Opening]");
                break;
            case 3:     /**< Media is currently playing             */
                AppUtils.log("state[Playing]");
                onPlaying();
                break;
            case 4:     /**< Media is paused                        */
                AppUtils.log("state[Paused]");
                setState((byte) 4, true);
                break;
            case 5:     /**< Media has stopped                      */
                AppUtils.log("state[Stopped]");
                break;
            case 6:     /**< Media has ended                        */
                AppUtils.log("state[Ended]");
                onMediaEnded();
                break;
            case 7:     /**< Media had error                        */
                AppUtils.log("state[Error]");
                setState((byte) 6, true);
                break;
            case 8:
                AppUtils.log("state[MAX]");
                break;
            default:
                AppUtils.log("Unknown state");
                break;
        }
    }

    private void onPlaying () {
        // The first playing event after loading reports prepared, matching the native player;
        // later ones report playing.
        if (isPreparing()) {
            state = 3;
            notifyState((byte) 2);
        }
        else {
            setState((byte) 3, true);
        }
    }

    private void onMediaEnded () {
        if (isPlaying()) {
            // Ending while playing is a normal stop; ending while preparing means the stream never
            // started, so it counts as an error.
            setState((byte) 5, true);
        }
        else if (isPreparing()) {
            setState((byte) 6, true);
        }
    }

    // region Constructor

    public VlcPlayer (Context context) {
        libVlc = new LibVLC(context);
        player = new MediaPlayer(libVlc);
        state = 0;
    }

    // endregion Constructor

    // region Player Override

    @Override
    public void load(String uri, boolean isLocal) {
        // A media loaded before is released, and its events no longer reach this player.
        if (media != null) {
            media.setEventListener(null);
            media.release();
        }
        if (isLocal) {
            // Local paths are passed as paths, remote addresses as parsed URIs.
            media = new Media(libVlc, uri);
        }
        else {
            media = new Media(libVlc, Uri.parse(uri));
        }
        media.setEventListener(this);
        player.setMedia(media);

        setState((byte) 1, true);
        player.play();
    }

    @Override
    public void play() {
        // A stopped player has released its engine and cannot play again.
        if (isIdle() && !player.isReleased()) {
            setState((byte) 1, true);
            player.play();
        }
        else if (isPaused()) {
            player.play();
        }
    }

    @Override
    public void pause() {
        if (isPlaying()) {
            player.pause();
        }
    }

    @Override
    public void stop() {
        pause();
        // Paused is announced before release, then state is reset silently to 0 after the engine
        // objects are freed, so this player cannot load again.
        setState((byte) 4, true);

        if (media != null) {
            media.release();
        }
        player.release();
        libVlc.release();
        state = 0;
    }

    @Override
    public void seek(int seconds) {
        if (isActive()) {
            player.setTime(AppUtils.secondsToMillis(seconds));
        }
    }

    @Override
    public byte getBufferPercent() {
        // This player reports no buffering and always returns 0.
        return 0;
    }

    @Override
    public int getPosition() {
        return AppUtils.millisToSeconds(player.getTime());
    }

    @Override
    public int getDuration() {
        return AppUtils.millisToSeconds(player.getLength());
    }

    // endregion Player Override

    // region MediaEventListener
    @Override
    public void onEvent(VLCEvent event) {
        // Only media events arrive here, since this listener is set on the media only.
        onMediaEvent((Media.Event) event);
    }


    public void onMediaEvent(Media.Event event) {
        switch (event.type) {
            case 6:    /**< A sub-item tree was added. */
                AppUtils.log("event[SubItemTreeAdded]");
                break;
            case 2:     /**< The duration of a media changed. */
                AppUtils.log("event[DurationChanged]");
                break;
            case 3:       /**< The parsed status of a media changed. */
                AppUtils.log("event[ParsedChanged]");
                break;
            case 1:        /**< A sub-item was added. */
                AppUtils.log("event[SubItemAdded]");
                break;
            case 5:        /**< The state of the media changed. */
                AppUtils.log("event[StateChanged]");
                onMediaState();
                break;
            case 0:         /**< The meta of a media changed. */
                AppUtils.log("event[MetaChanged]");
                break;
            default:
                AppUtils.log("Unknown event");
                break;
        }
    }
    // endregion MediaEventListener
}
