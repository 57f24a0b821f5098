/*
 * Carries a one-way shuffle-status notification across a Binder boundary. A sender wraps a remote
 * IBinder with Stub.asInterface, and the Proxy packs the status, an optional TrackItem and the
 * shuffle item name into a Parcel. On the receiving side, Stub.onTransact reads the same fields in
 * the same order and passes them to the receiver's shuffledTrackUpdated. The two sides share only
 * the DESCRIPTOR string and the transaction code, so their field order must stay identical.
 */
package com.oblatro.player;

public interface IShuffledTrackCallback  extends android.os.IInterface {

    public abstract static class Stub extends android.os.Binder implements com.oblatro.player.IShuffledTrackCallback {
        private static final java.lang.String DESCRIPTOR = "com.oblatro.player.IShuffledTrackCallback";
        /**
         * This is the only transaction code, and onTransact and the Proxy must agree on it;
         * another method would need its own offset from FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_shuffledTrackUpdated = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IShuffledTrackCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the same process, the attachInterface call in the constructor makes this lookup
            // return the Stub itself, so calls skip parceling. A binder from another process
            // yields null here and is wrapped in a Proxy.
            android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IShuffledTrackCallback))) {
                return ((IShuffledTrackCallback) iin);
            }
            return new IShuffledTrackCallback.Stub.Proxy(obj);
        }

        @Override public android.os.IBinder asBinder() {
            return this;
        }

        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_shuffledTrackUpdated: {
                    // Throws unless the Parcel begins with the token that the Proxy wrote with
                    // writeInterfaceToken.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    com.oblatro.TrackItem _arg1;
                    // The leading int is a null marker: nonzero means TrackItem data follows, and
                    // zero means the sender passed a null track.
                    if ((0 != data.readInt())) {
                        _arg1 = com.oblatro.TrackItem.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    java.lang.String _arg2;
                    _arg2 = data.readString();
                    this.shuffledTrackUpdated(_arg0, _arg1, _arg2);
                    return true;
                }
            }
            // Any other code falls through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.oblatro.player.IShuffledTrackCallback {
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

            @Override public void shuffledTrackUpdated(int status, com.oblatro.TrackItem currentPlayingTrack, java.lang.String shuffleItemName) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(status);
                    if ((currentPlayingTrack != null)) {
                        _data.writeInt(1);
                        currentPlayingTrack.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeString(shuffleItemName);
                    // FLAG_ONEWAY makes transact return without waiting for the receiver, so no
                    // reply Parcel is passed. The finally block recycles the Parcel whether or not
                    // transact throws.
                    mRemote.transact(Stub.TRANSACTION_shuffledTrackUpdated, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    public void shuffledTrackUpdated(int status, com.oblatro.TrackItem currentPlayingTrack, java.lang.String shuffleItemName) throws android.os.RemoteException;
}
