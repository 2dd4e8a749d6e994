/*
 * Reports the outcome of a room-entry attempt across a Binder connection. Success carries an
 * IGameCenterRoomHandler binder, and failure carries an int and a String. Proxy writes these under
 * code 1 (success) or code 2 (failure) and waits for the reply. Stub reads them back in the same
 * order and calls the matching method. asInterface chooses the local Stub or a Proxy, and Default
 * does nothing.
 */
package com.galdanix.runtime.netplay.gamecenter.callbacks.list;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.galdanix.runtime.netplay.gamecenter.IGameCenterRoomHandler;

public interface IRoomEnterCallback extends IInterface {
    public static final String DESCRIPTOR = "com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomEnterCallback";

    public void callEnterRoomFailed(int i, String str) throws RemoteException;

    public void callEnterRoomSuccess(IGameCenterRoomHandler handler) throws RemoteException;

    public static abstract class Stub extends Binder implements IRoomEnterCallback {
        /**
         * Success is code 1 and failure is code 2, the reverse of declaration order. Stub and
         * Proxy both use literal numbers, which must stay matched.
         */
        static final int TRANSACTION_callEnterRoomFailed = 2;
        static final int TRANSACTION_callEnterRoomSuccess = 1;

        public Stub() {
            attachInterface(this, "com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomEnterCallback");
        }

        /**
         * Returns the same object for a local binder, a new Proxy for a remote one, and null for
         * null.
         */
        public static IRoomEnterCallback asInterface(IBinder obj) {
            if (obj != null) {
                IInterface iin = obj.queryLocalInterface("com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomEnterCallback");
                if (iin != null && (iin instanceof IRoomEnterCallback)) {
                    return (IRoomEnterCallback) iin;
                }
                return new Proxy(obj);
            }
            return null;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes from 1 to 16777215 must carry the interface token that Proxy writes first.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomEnterCallback");
            }
            if (code == 1598968902) {
                reply.writeString("com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomEnterCallback");
                return true;
            } else if (code == 1) {
                // The handler arrives as a raw binder and is turned back into an
                // IGameCenterRoomHandler by that interface's own Stub.asInterface.
                callEnterRoomSuccess(IGameCenterRoomHandler.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            } else if (code != 2) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // Arguments are read in the order Proxy writes them, the int first and then the
                // String; changing the order on one side only would misread the Parcel.
                callEnterRoomFailed(data.readInt(), data.readString());
                reply.writeNoException();
                return true;
            }
        }

        /**
         * Each call builds a request Parcel, sends it with flags 0 and waits for the reply, then
         * recycles both Parcels in finally even if the call throws.
         */
        private static class Proxy implements IRoomEnterCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomEnterCallback";
            }

            @Override
            public void callEnterRoomSuccess(IGameCenterRoomHandler handler) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomEnterCallback");
                    // Writes the handler as a binder object, so the receiver gets a reference it
                    // can call into rather than a copy of its data.
                    data.writeStrongInterface(handler);
                    this.mRemote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void callEnterRoomFailed(int i, String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomEnterCallback");
                    data.writeInt(i);
                    // The String may be null; writeString and readString carry a null value
                    // through unchanged.
                    data.writeString(str);
                    this.mRemote.transact(2, data, reply, 0);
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
    class Default implements IRoomEnterCallback {
        public IBinder asBinder() {
            return null;
        }

        public void callEnterRoomFailed(int i, String str) throws RemoteException {
        }

        public void callEnterRoomSuccess(IGameCenterRoomHandler handler) throws RemoteException {
        }
    }
}
