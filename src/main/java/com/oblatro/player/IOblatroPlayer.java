/*
 * Declares every operation the activity calls on the player service: session, playback, playlist,
 * repeat and shuffle, status callbacks and the last error message. Stub is the in-process binder.
 * It registers itself under DESCRIPTOR when built, and asInterface finds it again through that
 * descriptor. Each method declares RemoteException as binder interfaces do, so callers must handle
 * it even though the calls stay in-process.
 */
package com.oblatro.player;

import com.oblatro.TrackItem;

import java.util.List;

/**
 * Binder interface of the player service. The service runs in the app's own process, so the
 * activity always gets the local object back from asInterface.
 */
public interface IOblatroPlayer extends android.os.IInterface {

    public abstract static class Stub extends android.os.Binder implements com.oblatro.player.IOblatroPlayer {
        /**
         * This must be the same string the constructor attaches and asInterface queries. If they
         * differ, asInterface returns null even in the same process.
         */
        private static final java.lang.String DESCRIPTOR = "com.oblatro.player.IOblatroPlayer";

        public Stub() {
            // Registers this object as the local interface of its own binder, which is what
            // queryLocalInterface finds later.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder, or one of another process, gives null.
         */
        public static com.oblatro.player.IOblatroPlayer asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check keeps out another interface that might be registered under the
            // same descriptor.
            if (((iin != null) && (iin instanceof com.oblatro.player.IOblatroPlayer))) {
                return ((com.oblatro.player.IOblatroPlayer) iin);
            }
            return null;
        }

        @Override public android.os.IBinder asBinder() {
            // The Stub is both the binder and the interface, so the object asInterface returns and
            // the binder it came from are one and the same.
            return this;
        }
    }

    public String getCookie() throws android.os.RemoteException;
    public void login(String userName, String password) throws android.os.RemoteException;
    public void logout() throws android.os.RemoteException;
    public void play() throws android.os.RemoteException;
    public void playIndex(int index) throws android.os.RemoteException;
    public void playNextTrack() throws android.os.RemoteException;
    public void playPrevTrack() throws android.os.RemoteException;
    public boolean isPlaying() throws android.os.RemoteException;
    public void pause() throws android.os.RemoteException;
    public void stop() throws android.os.RemoteException;
    public void addTracksToPlaylist(List<TrackItem> items, boolean startPlaying) throws android.os.RemoteException;
    public void addTrackToPlaylist(TrackItem item, boolean startPlaying) throws android.os.RemoteException;
    public void removeTrackFromPlaylist(int index) throws android.os.RemoteException;
    public void clearPlaylist() throws android.os.RemoteException;
    public List<TrackItem> getPlaylist() throws android.os.RemoteException;
    /**
     * Both return nothing. The only way back from the service that this interface shows is the
     * callbacks registered below.
     */
    public void getCurrentPlayingTrackStatusAsync() throws android.os.RemoteException;
    public void getShuffleCurrentPlayingTrackStatusAsync() throws android.os.RemoteException;
    public void setRepeat(boolean repeat) throws android.os.RemoteException;
    public boolean getRepeat() throws android.os.RemoteException;
    public void setShuffle(boolean shuffle) throws android.os.RemoteException;
    public boolean getShuffle() throws android.os.RemoteException;
    public int getPosition() throws android.os.RemoteException;
    /**
     * Each callback kind has a register and an unregister method that take the callback object
     * itself.
     */
    public void registerTrackStatusCallback(ITrackStatusCallback cb) throws android.os.RemoteException;
    public void unregisterTrackStatusCallback(ITrackStatusCallback cb) throws android.os.RemoteException;
    public void registerShuffledTrackCallback(IShuffledTrackCallback cb) throws android.os.RemoteException;
    public void unregisterShuffledTrackCallback(IShuffledTrackCallback cb) throws android.os.RemoteException;
    public boolean isLoggedIn() throws android.os.RemoteException;
    public void startShuffleOnServer(String parents, String shuffleItem) throws android.os.RemoteException;
    public void stopShuffleOnServer() throws android.os.RemoteException;
    public boolean getServerShuffleMode() throws android.os.RemoteException;
    public boolean isServerShuffleItemMode() throws android.os.RemoteException;
    /**
     * The message is read and cleared by two separate calls.
     */
    public String getLastErrorMessage() throws android.os.RemoteException;
    public void clearLastErrorMessage() throws android.os.RemoteException;
}
