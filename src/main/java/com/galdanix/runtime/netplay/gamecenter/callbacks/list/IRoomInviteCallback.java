/*
 * Delivers one room invitation across a Binder connection as five values: int, String, int,
 * String, int. Proxy writes them in that order under code 1 and waits for the reply. Stub reads
 * them back in the same order and calls callOnRoomInvite. asInterface returns the local Stub or
 * wraps a remote binder in a Proxy, and Default ignores the call.
 */
package com.galdanix.runtime.netplay.gamecenter.callbacks.list;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRoomInviteCallback extends IInterface {
    public static final String DESCRIPTOR = "com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomInviteCallback";

    public void callOnRoomInvite(int i, String str, int i2, String str2, int i3) throws RemoteException;

    public static abstract class Stub extends Binder implements IRoomInviteCallback {
        static final int TRANSACTION_callOnRoomInvite = 1;

        public Stub() {
            attachInterface(this, "com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomInviteCallback");
        }

        /**
         * A null binder gives null. A binder from this process gives the registered Stub itself,
         * so calls stay in-process without Parcels.
         */
        public static IRoomInviteCallback asInterface(IBinder obj) {
            if (obj != null) {
                IInterface iin = obj.queryLocalInterface("com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomInviteCallback");
                if (iin != null && (iin instanceof IRoomInviteCallback)) {
                    return (IRoomInviteCallback) iin;
                }
                return new Proxy(obj);
            }
            return null;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes in this range must carry the token that Proxy writes, and enforceInterface
            // rejects a Parcel without it.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomInviteCallback");
            }
            // This code only returns the descriptor string; any other code besides 1 goes to
            // Binder.onTransact.
            if (code == 1598968902) {
                reply.writeString("com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomInviteCallback");
                return true;
            } else if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // Java evaluates arguments left to right, so the five reads consume the Parcel in
                // the same int, String, int, String, int order that Proxy wrote.
                callOnRoomInvite(data.readInt(), data.readString(), data.readInt(), data.readString(), data.readInt());
                reply.writeNoException();
                return true;
            }
        }

        private static class Proxy implements IRoomInviteCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomInviteCallback";
            }

            @Override
            public void callOnRoomInvite(int i, String str, int i2, String str2, int i3) throws RemoteException {
                // Both Parcels come from the pool and are recycled in finally, whether or not
                // transact throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomInviteCallback");
                    data.writeInt(i);
                    data.writeString(str);
                    data.writeInt(i2);
                    data.writeString(str2);
                    data.writeInt(i3);
                    this.mRemote.transact(1, data, reply, 0);
                    // Rethrows any exception the Stub reported; after the Stub's writeNoException,
                    // nothing is thrown.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * An implementation that does nothing and has a null binder.
     */
    class Default implements IRoomInviteCallback {
        public IBinder asBinder() {
            return null;
        }

        public void callOnRoomInvite(int i, String str, int i2, String str2, int i3) throws RemoteException {
        }
    }
}
