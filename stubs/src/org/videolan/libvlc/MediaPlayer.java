/*
 * Stand-in for libVLC's MediaPlayer: play() opens the media on a thread of its own and reports
 * Playing (3) or Error (7) on the main looper; pause() reports Paused (4); the time runs while
 * playing. It decodes nothing, and a stream has no length (0).
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class MediaPlayer {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Media media;
    private long playingSince = -1;
    private long playedTime;
    private boolean released;

    /**
     * The engine handle is ignored and no native player is made, unlike libVLC, whose MediaPlayer
     * builds one from it.
     */
    public MediaPlayer(LibVLC libVlc) {
    }

    public void setMedia(Media media) {
        this.media = media;
        playingSince = -1;
        playedTime = 0;
    }

    public void play() {
        final Media target = media;
        if (target.getState() == 4) {
            playingSince = SystemClock.uptimeMillis();
            target.setState(3);
            return;
        }

        new Thread() {
            @Override
            public void run() {
                final boolean readable = target.open();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (target != media) {
                            return;
                        }
                        if (readable) {
                            playingSince = SystemClock.uptimeMillis();
                            target.setState(3);
                        } else {
                            target.setState(7);
                        }
                    }
                });
            }
        }.start();
    }

    public void pause() {
        if (media.getState() == 3) {
            playedTime = getTime();
            playingSince = -1;
            media.setState(4);
        }
    }

    public void setTime(long time) {
        playedTime = time;
        if (playingSince >= 0) {
            playingSince = SystemClock.uptimeMillis();
        }
    }

    public long getTime() {
        return playingSince < 0 ? playedTime : playedTime + SystemClock.uptimeMillis() - playingSince;
    }

    /**
     * Every media, even a local file, gets a length of 0 here, whereas libVLC's MediaPlayer
     * reports the media's length in milliseconds.
     */
    public long getLength() {
        return 0;
    }

    public void release() {
        media = null;
        released = true;
    }

    public boolean isReleased() {
        return released;
    }
}
