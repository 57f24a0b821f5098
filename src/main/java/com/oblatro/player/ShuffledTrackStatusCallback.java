/*
 * Holds one shuffle status update: the status and track kept by the base class, plus the shuffle
 * item name, each read back through a getter.
 */
package com.oblatro.player;

import com.oblatro.TrackItem;

public class ShuffledTrackStatusCallback extends TrackStatusCallbackBase {
    String shuffleItemName;

    public ShuffledTrackStatusCallback(int trackStatus, TrackItem currentPlayingTrack,
            String shuffleItemName) {
        super(trackStatus, currentPlayingTrack);
        this.shuffleItemName = shuffleItemName;
    }

    public String getShuffleItemName() {
        return shuffleItemName;
    }
}
