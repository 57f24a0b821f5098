/*
 * Holds one track status update, adding the track's index to the status and current track stored
 * by TrackStatusCallbackBase.
 */
package com.oblatro.player;

import com.oblatro.TrackItem;

public class TrackStatusCallback extends TrackStatusCallbackBase {
    int trackIndex;

    public TrackStatusCallback(int trackIndex, int trackStatus,
            TrackItem currentPlayingTrack) {
        super(trackStatus, currentPlayingTrack);
        this.trackIndex = trackIndex;
    }

    public int getTrackIndex() {
        return trackIndex;
    }
}
