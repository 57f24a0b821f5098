/*
 * Stores a track status code and the current playing track exactly as given at construction and
 * exposes them through getters; no check is made, so the track may be null.
 */
package com.oblatro.player;

import com.oblatro.TrackItem;

public class TrackStatusCallbackBase {
    int trackStatus;
    TrackItem currentPlayingTrack;

    public TrackStatusCallbackBase(int trackStatus, TrackItem currentPlayingTrack) {
        this.trackStatus = trackStatus;
        this.currentPlayingTrack = currentPlayingTrack;
    }

    public int getTrackStatus() {
        return trackStatus;
    }

    public TrackItem getCurrentPlayingTrack() {
        return currentPlayingTrack;
    }
}
