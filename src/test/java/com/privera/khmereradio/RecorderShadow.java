package com.privera.khmereradio;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The phone's recorder: prepare() opens (creates) the output file and stop() leaves a second of
 * sound in it, as a device does; like a device, stop() throws when no time has passed since
 * start().
 */
@Implements(MediaRecorder.class)
public class RecorderShadow extends ShadowMediaRecorder {
    /**
     * Uptime when start() ran; stop() compares against it to tell whether any time passed.
     */
    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        // Under a paused test clock, a test must advance time between start() and stop() or stop()
        // throws.
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void prepare() {
        super.prepare();
        try {
            // Opening the stream creates an empty file, so the output exists from prepare() on
            // even if stop() never succeeds.
            new FileOutputStream(getOutputPath()).close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    @Override
    protected void stop() {
        // Equal uptimes mean no time passed since start(), the case a device also fails on.
        if (SystemClock.uptimeMillis() == startedAt) {
            throw new RuntimeException("stop failed: no audio captured");
        }
        super.stop();
        // The stream truncates, so the file holds exactly 8044 bytes after every successful
        // stop().
        try (FileOutputStream output = new FileOutputStream(getOutputPath())) {
            output.write(new byte[8044]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
