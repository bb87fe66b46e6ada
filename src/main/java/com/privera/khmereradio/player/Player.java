package com.privera.khmereradio.player;

/**
 * State codes shared by players: 0 idle, 1 preparing, 3 playing, 4 paused, 5 stopped, 6 error.
 * Codes 2, 7 and 8 are events only and are never stored.
 */
public abstract class Player {

    // 0 idle, 1 preparing, 3 playing, 4 paused, 5 stopped, 6 error
    protected byte state;
    protected byte bufferPercent;

    protected PlayerListener listener;

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public abstract void load(String url, boolean isLocal);

    public abstract void play();

    public abstract void pause();

    public abstract void stop();

    /**
     * @param seconds  Position in seconds
     */
    public abstract void seek(int seconds);

    /**
     * @return  Buffer percentage between 0-100
     */
    public abstract byte getBufferPercent();

    /**
     * @return  Position in seconds
     */
    public abstract int getPosition ();

    /**
     * @return  Duration in seconds
     */
    public abstract int getDuration ();

    public boolean isIdle() {
        // Idle covers fresh, stopped and failed players; play() prepares again from any of these,
        // except on a VLC player, whose stop releases its engine.
        return state == 0 || state == 6 || state == 5;
    }

    /**
     * Seeking is allowed only in these states.
     */
    public boolean isActive() {
        return state == 3 || state == 4;
    }

    public boolean isPlaying() {
        return state == 3;
    }

    public boolean isPaused() {
        return state == 4;
    }

    public boolean isPreparing() {
        return state == 1;
    }

    public boolean isError() { return state == 6; }

    // Reports an event without changing the state (2 prepared, 7 buffer changed, 8 progress changed)
    protected void notifyState(byte playerState) {
        setState(playerState, false);
    }

    /**
     * The listener hears every code, stored or not; with updateState false the current state is
     * unchanged.
     */
    protected void setState (byte playerState, boolean updateState) {
        if (updateState) {
            state = playerState;
        }
        if (listener != null) {
            listener.onStateChanged(playerState);
        }
    }

    public interface PlayerListener {
        void onStateChanged(byte playerState);
    }
}
