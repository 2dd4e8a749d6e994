/*
 * Carries an exit code and an error message across Binder. Stub receives transaction 1 and calls
 * callOnClientExit with the int and string it read; ExitClientCallbackImpl extends this Stub.
 * Proxy writes the interface token, the int and then the string, and blocks for the reply. The
 * write and read order must match on both sides.
 */
package com.galdanix.runtime.netplay.client.callbacks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IExitClientCallback extends IInterface {
    String DESCRIPTOR = "com.galdanix.runtime.netplay.client.callbacks.IExitClientCallback";

    void callOnClientExit(int exitCode, String errorMessage) throws RemoteException;

    abstract class Stub extends Binder implements IExitClientCallback {
        static final int TRANSACTION_callOnClientExit = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder returns null. A local object of this interface is used directly. Otherwise
         * a Proxy forwards calls through transact.
         */
        public static IExitClientCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IExitClientCallback)) {
                return new Proxy(iBinder);
            }
            return (IExitClientCallback) queryLocalInterface;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The token is enforced only for user codes 1 to 16777215, the range that the Proxy's
            // code 1 falls in.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            // Matches IBinder.INTERFACE_TRANSACTION and reports the descriptor in the reply.
            if (code == 1598968902) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // The int is read before the string because Proxy writes exitCode first and
                // errorMessage second; swapping either side would misread the data.
                callOnClientExit(data.readInt(), data.readString());
                reply.writeNoException();
                return true;
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IExitClientCallback {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IExitClientCallback.DESCRIPTOR;
            }

            @Override
            public void callOnClientExit(int exitCode, String errorMessage) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    // The token written first is what enforceInterface checks on the receiving
                    // side; a different descriptor there makes the call throw.
                    obtain.writeInterfaceToken(IExitClientCallback.DESCRIPTOR);
                    obtain.writeInt(exitCode);
                    obtain.writeString(errorMessage);
                    // Flags 0 make the call synchronous, and readException turns an exception
                    // recorded by the receiver into one thrown here.
                    this.mRemote.transact(1, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    // The parcels are recycled in finally, so they go back to the pool whether or
                    // not the transaction succeeded.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }

    /**
     * A no-op implementation that drops the exit code and message; asBinder returns null since
     * nothing is transported.
     */
    class Default implements IExitClientCallback {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void callOnClientExit(int exitCode, String errorMessage) throws RemoteException {
        }
    }
}
