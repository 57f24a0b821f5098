/*
 * Delivers one-way track-status notifications between processes over Binder. A sender gets an
 * implementation from Stub.asInterface: either the local Stub or a Proxy. The Proxy writes the
 * track index, the status and an optional TrackItem into a Parcel. Stub.onTransact on the receiver
 * reads those fields back in the same order and calls trackStatusUpdated. DESCRIPTOR and
 * TRANSACTION_trackStatusUpdated are the only shared contract, so reordering reads or writes on
 * one side alone would misalign every field after the change.
 */
package com.oblatro.player;

public interface ITrackStatusCallback extends android.os.IInterface {

    public abstract static class Stub extends android.os.Binder implements com.oblatro.player.ITrackStatusCallback {
        private static final java.lang.String DESCRIPTOR = "com.oblatro.player.ITrackStatusCallback";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.oblatro.player.ITrackStatusCallback interface,
         * generating a proxy if needed.
         */
        public static com.oblatro.player.ITrackStatusCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface finds the object registered by attachInterface only when the
            // binder lives in this process. Otherwise the binder is wrapped in a Proxy that
            // parcels every call.
            android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.oblatro.player.ITrackStatusCallback))) {
                return ((com.oblatro.player.ITrackStatusCallback) iin);
            }
            return new com.oblatro.player.ITrackStatusCallback.Stub.Proxy(obj);
        }

        @Override public android.os.IBinder asBinder() {
            return this;
        }

        static final int TRANSACTION_trackStatusUpdated = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's descriptor query, so a client can check which interface
                // this binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_trackStatusUpdated: {
                    // The call is rejected unless the Parcel starts with the Proxy's interface
                    // token.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    com.oblatro.TrackItem _arg2;
                    // The null marker written by the Proxy is 1 followed by the TrackItem data, or
                    // 0 alone. For example, the ints 5, 2, 0 arrive as trackIndex 5, status 2 and
                    // a null track.
                    if ((0 != data.readInt())) {
                        _arg2 = com.oblatro.TrackItem.CREATOR.createFromParcel(data);
                    } else {
                        _arg2 = null;
                    }
                    this.trackStatusUpdated(_arg0, _arg1, _arg2);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.oblatro.player.ITrackStatusCallback {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override public void trackStatusUpdated(int trackIndex, int status, com.oblatro.TrackItem currentPlayingTrack) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(trackIndex);
                    _data.writeInt(status);
                    if ((currentPlayingTrack != null)) {
                        _data.writeInt(1);
                        currentPlayingTrack.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The call is one-way, so the sender does not block on the receiver and gets
                    // no reply back. Recycling in finally returns the Parcel to the pool even when
                    // transact throws.
                    mRemote.transact(Stub.TRANSACTION_trackStatusUpdated, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
    /**
     * Runs on the receiver with the unpacked values; currentPlayingTrack is null whenever the
     * sender passed null.
     */
    public void trackStatusUpdated(int trackIndex, int status, com.oblatro.TrackItem currentPlayingTrack) throws android.os.RemoteException;
}
