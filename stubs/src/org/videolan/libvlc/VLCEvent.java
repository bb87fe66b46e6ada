/*
 * Stand-in for libVLC's VLCEvent: an event with its type code.
 */
package org.videolan.libvlc;

public class VLCEvent {
    public final int type;

    protected VLCEvent(int type) {
        this.type = type;
    }
}
