package com.galdanix.main;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Binder interface through which LoginActivity tells the screen that asked for a login how it
 * ended. The asking screen may live in another process (the game process), so the callback travels
 * in the Intent as a binder. Stub runs in the asking process, and Proxy marshals the call from
 * LoginActivity's process.
 */
public interface ILoginCallback extends android.os.IInterface {
    /**
     * Written as the interface token on every call and checked by the Stub.
     */
    String DESCRIPTOR = "com.galdanix.main.ILoginCallback";

    /**
     * @param success true when a user is signed in once the login screen closes
     */
    void onLoginComplete(boolean success) throws android.os.RemoteException;

    /**
     * Receiving side. Subclasses implement onLoginComplete, and onTransact decodes the call.
     */
    public abstract static class Stub extends android.os.Binder implements ILoginCallback {

        /**
         * Registers this object under DESCRIPTOR so that queryLocalInterface finds it within the
         * same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, and the object itself when it lives in this process, so
         * the call is direct. Otherwise it returns a Proxy that marshals the call.
         */
        @Nullable
        public static ILoginCallback asInterface(@Nullable android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ILoginCallback))) {
                return ((ILoginCallback) iin);
            }
            return new ILoginCallback.Stub.Proxy(obj);
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and must stay identical in Stub and Proxy.
         */
        static final int TRANSACTION_onLoginComplete = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        @Override
        @NonNull
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, @NonNull android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answered before the token check because the descriptor query carries no
                // interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            if ((code >= android.os.IBinder.FIRST_CALL_TRANSACTION) && (code <= android.os.IBinder.LAST_CALL_TRANSACTION)) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case TRANSACTION_onLoginComplete: {
                    boolean _arg0;
                    // Booleans travel as an int: 0 is false, anything else true.
                    _arg0 = (0 != data.readInt());
                    this.onLoginComplete(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Sending side. The call uses flags 0, so the caller waits until the receiver has taken
         * it. A dead receiver surfaces as RemoteException.
         */
        private static class Proxy implements ILoginCallback {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            @NonNull
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @NonNull
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onLoginComplete(boolean success) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((success) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_onLoginComplete, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
