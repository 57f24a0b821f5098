package com.oblatro.player;

/**
 * Playback states as int constants. STOPPED is 0, so an int field left at its default reads as
 * stopped.
 */
public class TrackStatus {
    public static final int STOPPED = 0;
    /** Player is preparing to play the track */
    public static final int PREPARING = 1;
    public static final int PLAYING = 2;
    public static final int PAUSED = 3;
    public static final int CONNECTING = 4;
    public static final int ERROR_PLAYING_TRACK = 5;
    /**
     * Playback was finished
     */
    public static final int PLAYBACK_FINISHED = 6;
}
