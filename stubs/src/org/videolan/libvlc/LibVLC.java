/*
 * Stand-in for libVLC's LibVLC (the served libVLC carries Android-only native libraries): the
 * engine handle that the player and media are made from; it holds nothing.
 */
package org.videolan.libvlc;

import android.content.Context;

public class LibVLC {
    public LibVLC(Context context) {
    }

    public void release() {
    }
}
