/*
 * Carries one int connect status across Binder. Stub receives transaction 1, checks the interface
 * token, and calls callConnectStatusChange with the unpacked int;
 * ClientConnectStatusChangeCallbackImpl extends this Stub. Proxy writes the token and the int,
 * then waits for the reply. asInterface prefers the in-process object over a Proxy.
 */
package com.galdanix.runtime.netplay.client.callbacks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IClientConnectStatusChangeCallback extends IInterface {
    String DESCRIPTOR = "com.galdanix.runtime.netplay.client.callbacks.IClientConnectStatusChangeCallback";
    void callConnectStatusChange(int i) throws RemoteException;

    abstract class Stub extends Binder implements IClientConnectStatusChangeCallback {
        static final int TRANSACTION_callConnectStatusChange = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Callers in the same process get the Stub itself, so the call skips parceling; other
         * callers get a Proxy around the binder.
         */
        public static IClientConnectStatusChangeCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IClientConnectStatusChangeCallback)) {
                return new Proxy(iBinder);
            }
            return (IClientConnectStatusChangeCallback) queryLocalInterface;
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel reply, int i2) throws RemoteException {
            // Only the user transaction range enforces the descriptor token; if the token
            // mismatches, enforceInterface throws instead of letting a wrong caller through.
            if (i >= 1 && i <= 16777215) {
                parcel.enforceInterface(DESCRIPTOR);
            }
            // This is IBinder.INTERFACE_TRANSACTION, a descriptor query that is answered without
            // checking a token.
            if (i == 1598968902) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else if (i != 1) {
                // Any code other than 1 outside the query falls back to Binder's default handling.
                return super.onTransact(i, parcel, reply, i2);
            } else {
                // The status int is read in the same position where Proxy wrote it, right after
                // the interface token.
                callConnectStatusChange(parcel.readInt());
                reply.writeNoException();
                return true;
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IClientConnectStatusChangeCallback {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IClientConnectStatusChangeCallback.DESCRIPTOR;
            }

            @Override
            public void callConnectStatusChange(int i) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(IClientConnectStatusChangeCallback.DESCRIPTOR);
                    obtain.writeInt(i);
                    // Transaction code 1 must match the code that Stub.onTransact dispatches on;
                    // flags 0 block until the receiver replies.
                    this.mRemote.transact(1, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    // Both parcels came from Parcel.obtain, so they are recycled in finally even
                    // on failure.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }

    /**
     * A no-op fallback: the status is ignored, and asBinder returns null because no binder exists.
     */
    class Default implements IClientConnectStatusChangeCallback {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void callConnectStatusChange(int i) throws RemoteException {
        }
    }
}
