/*
 * Stand-in for libVLC's Media: a URL or a file path with a state (0 nothing, 3 playing, 4 paused,
 * 7 error) that reports each change to its listener as a state-changed event (type 5).
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Media {
    private static final int STATE_CHANGED = 5;

    private final String location;
    private final boolean local;
    private EventListener listener;
    private int state;

    public interface EventListener {
        void onEvent(VLCEvent event);
    }

    public static class Event extends VLCEvent {
        Event(int type) {
            super(type);
        }
    }

    public Media(LibVLC libVlc, String path) {
        location = path;
        local = true;
    }

    public Media(LibVLC libVlc, Uri uri) {
        location = uri.toString();
        local = false;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public int getState() {
        return state;
    }

    public void release() {
        listener = null;
    }

    /** Reads the first byte of the file or the stream: true when there is something to play. */
    boolean open() {
        try {
            InputStream input = local ? new FileInputStream(location) : new URL(location).openStream();
            try {
                return input.read() != -1;
            } finally {
                input.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    void setState(int state) {
        this.state = state;
        if (listener != null) {
            listener.onEvent(new Event(STATE_CHANGED));
        }
    }
}
