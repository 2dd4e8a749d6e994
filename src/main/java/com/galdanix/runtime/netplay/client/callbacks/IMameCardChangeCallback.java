package com.galdanix.runtime.netplay.client.callbacks;

import com.galdanix.runtime.netplay.model.NPMameCard;

/**
 * Binder callback for a MAME card being created, inserted or ejected by any player.
 */
public interface IMameCardChangeCallback extends android.os.IInterface {
    /**
     * Written as the interface token on every call and checked by the Stub.
     */
    String DESCRIPTOR = "com.galdanix.runtime.netplay.client.callbacks.IMameCardChangeCallback";

    void callCardStatusChange(NPMameCard card) throws android.os.RemoteException;

    /**
     * Parcel layout helpers shared by both sides: each object or list is preceded by an int flag
     * or count.
     */
    class _Parcel {
        /**
         * A flag of 0 means null, and nothing further is consumed.
         */
        static private <T> T readTypedObject(android.os.Parcel _parcel, android.os.Parcelable.Creator<T> c) {
            if (_parcel.readInt() != 0) {
                return c.createFromParcel(_parcel);
            } else {
                return null;
            }
        }

        /**
         * Writes 1 then the object, or just 0 for null.
         */
        static private <T extends android.os.Parcelable> void writeTypedObject(android.os.Parcel _parcel, T _value, int _flags) {
            if (_value != null) {
                _parcel.writeInt(1);
                _value.writeToParcel(_parcel, _flags);
            } else {
                _parcel.writeInt(0);
            }
        }
    }

    /**
     * Server side. Subclasses implement the methods, and onTransact decodes each call and writes
     * the reply.
     */
    public abstract static class Stub extends android.os.Binder implements IMameCardChangeCallback {
        /**
         * Registers this object under DESCRIPTOR so that asInterface in the same process returns it
         * directly, with no parceling.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, a local object of this type is returned as is, and any other binder is
         * wrapped in a Proxy that marshals every call.
         */
        public static IMameCardChangeCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IMameCardChangeCallback))) {
                return ((IMameCardChangeCallback) iin);
            }
            return new IMameCardChangeCallback.Stub.Proxy(obj);
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and must stay identical in Stub and Proxy;
         * a new method is appended at the end so the existing codes keep their numbers.
         */
        static final int TRANSACTION_callCardStatusChange = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // The descriptor query carries no interface token, so it is answered first.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            if ((code >= android.os.IBinder.FIRST_CALL_TRANSACTION) && (code <= android.os.IBinder.LAST_CALL_TRANSACTION)) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case TRANSACTION_callCardStatusChange: {
                    NPMameCard _arg0;
                    _arg0 = IMameCardChangeCallback._Parcel.readTypedObject(data, NPMameCard.CREATOR);
                    this.callCardStatusChange(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes go to Binder, which returns false for them.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side. Every call uses flags 0, so the calling thread waits until the other side
         * returns; a dead peer surfaces as RemoteException.
         */
        private static class Proxy implements IMameCardChangeCallback {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void callCardStatusChange(NPMameCard card) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    IMameCardChangeCallback._Parcel.writeTypedObject(_data, card, 0);
                    mRemote.transact(Stub.TRANSACTION_callCardStatusChange, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Fallback implementation: queries return null, false or 0, and commands do nothing.
     */
    class Default implements IMameCardChangeCallback {
        @Override
        public android.os.IBinder asBinder() {
            return null;
        }

        @Override
        public void callCardStatusChange(NPMameCard card) throws android.os.RemoteException {
        }
    }
}
