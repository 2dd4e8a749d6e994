/*
 * Defines a one-method Binder callback that carries a single boolean. Stub is the receiving side:
 * it unpacks transaction 1 and calls onResult. Proxy is the sending side: it packs the boolean and
 * transacts synchronously. asInterface chooses between the local object and a Proxy. Default is a
 * no-op fallback.
 */
package com.galdanix.runtime.netplay.client.callbacks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICallBooleanResult extends IInterface {
    String DESCRIPTOR = "com.galdanix.runtime.netplay.client.callbacks.ICallBooleanResult";
    void onResult(boolean result) throws RemoteException;

    abstract class Stub extends Binder implements ICallBooleanResult {
        static final int TRANSACTION_onResult = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null. A binder from the same process is returned as the local
         * object and called directly. Anything else is wrapped in a Proxy that sends parcels.
         */
        public static ICallBooleanResult asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof ICallBooleanResult)) {
                return new Proxy(iBinder);
            }
            return (ICallBooleanResult) queryLocalInterface;
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel reply, int i2) throws RemoteException {
            // Codes 1 to 16777215 are the user call range, so only these require the interface
            // token the Proxy writes first.
            if (i >= 1 && i <= 16777215) {
                parcel.enforceInterface(DESCRIPTOR);
            }
            // Matches IBinder.INTERFACE_TRANSACTION and answers with the descriptor.
            if (i == 1598968902) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else if (i != 1) {
                return super.onTransact(i, parcel, reply, i2);
            } else {
                // The boolean travels as an int, so any nonzero value reads as true, not only the
                // 1 that Proxy writes.
                onResult(parcel.readInt() != 0);
                reply.writeNoException();
                return true;
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ICallBooleanResult {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return ICallBooleanResult.DESCRIPTOR;
            }

            @Override
            public void onResult(boolean z) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(ICallBooleanResult.DESCRIPTOR);
                    obtain.writeInt(z ? 1 : 0);
                    // Flags 0 make this a two-way call that waits for the reply, and readException
                    // rethrows any exception that the receiver wrote back.
                    this.mRemote.transact(1, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }

    /**
     * A no-op implementation with a null binder, usable where some instance is required but no
     * callback should run.
     */
    class Default implements ICallBooleanResult {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onResult(boolean z) throws RemoteException {
        }
    }
}
