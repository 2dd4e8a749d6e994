/*
 * Carries load-start and load-complete notices across a Binder connection. Stub is the receiving
 * side: it turns incoming transaction codes 1 and 2 into callLoadBegin and callLoadComplete. Proxy
 * is the calling side: it writes the same codes and arguments into a Parcel and waits for the
 * reply. asInterface picks between the two, and Default is an implementation that does nothing.
 */
package com.galdanix.runtime.netplay.gamecenter.callbacks.list;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILoadStatusCallback extends IInterface {
    public static final String DESCRIPTOR = "com.galdanix.runtime.netplay.gamecenter.callbacks.list.ILoadStatusCallback";

    public void callLoadBegin() throws RemoteException;

    public void callLoadComplete(boolean z) throws RemoteException;

    public static abstract class Stub extends Binder implements ILoadStatusCallback {
        static final int TRANSACTION_callLoadBegin = 1;
        static final int TRANSACTION_callLoadComplete = 2;

        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface in asInterface
            // can return it directly when the binder is local.
            attachInterface(this, "com.galdanix.runtime.netplay.gamecenter.callbacks.list.ILoadStatusCallback");
        }

        /**
         * Returns the local Stub itself when the binder belongs to this process, wraps a remote
         * binder in a Proxy, and returns null for a null binder.
         */
        public static ILoadStatusCallback asInterface(IBinder obj) {
            if (obj != null) {
                IInterface iin = obj.queryLocalInterface("com.galdanix.runtime.netplay.gamecenter.callbacks.list.ILoadStatusCallback");
                if (iin != null && (iin instanceof ILoadStatusCallback)) {
                    return (ILoadStatusCallback) iin;
                }
                return new Proxy(obj);
            }
            return null;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes from 1 to 16777215 must begin with the interface token that Proxy writes, and
            // enforceInterface rejects a Parcel that lacks it.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.galdanix.runtime.netplay.gamecenter.callbacks.list.ILoadStatusCallback");
            }
            // For this code the stub only answers with its descriptor string. Any code other than
            // this one, 1 or 2 falls through to Binder.onTransact.
            if (code == 1598968902) {
                reply.writeString("com.galdanix.runtime.netplay.gamecenter.callbacks.list.ILoadStatusCallback");
                return true;
            } else if (code == 1) {
                callLoadBegin();
                reply.writeNoException();
                return true;
            } else if (code != 2) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // The boolean travels as an int, so any nonzero value reads as true; Proxy writes
                // 1 or 0.
                callLoadComplete(data.readInt() != 0);
                reply.writeNoException();
                return true;
            }
        }

        private static class Proxy implements ILoadStatusCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.galdanix.runtime.netplay.gamecenter.callbacks.list.ILoadStatusCallback";
            }

            @Override
            public void callLoadBegin() throws RemoteException {
                // Both Parcels come from the shared pool and are recycled in finally, even if
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galdanix.runtime.netplay.gamecenter.callbacks.list.ILoadStatusCallback");
                    this.mRemote.transact(1, data, reply, 0);
                    // Rethrows on the caller's side any exception the Stub reported in the reply.
                    // Because the Stub calls writeNoException on success, nothing is thrown then.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void callLoadComplete(boolean z) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galdanix.runtime.netplay.gamecenter.callbacks.list.ILoadStatusCallback");
                    data.writeInt(z ? 1 : 0);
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
     * An implementation that does nothing and whose asBinder returns null, for places that need a
     * callback object but no reaction.
     */
    class Default implements ILoadStatusCallback {
        public IBinder asBinder() {
            return null;
        }

        public void callLoadBegin() throws RemoteException {
        }

        public void callLoadComplete(boolean z) throws RemoteException {
        }
    }
}
