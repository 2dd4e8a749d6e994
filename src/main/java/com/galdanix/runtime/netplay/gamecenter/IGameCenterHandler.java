/*
 * Defines the game center session as a Binder contract with three implementations: Stub decodes
 * incoming transactions and calls the abstract methods, Proxy encodes each call into a parcel for
 * a remote binder, and Default gives fixed empty answers. A call goes from a Proxy method through
 * transact with a fixed code to Stub.onTransact, then to the implementation, and back through the
 * reply parcel, where the Proxy reads the exception marker before any result. Each register method
 * sends two long handles and a callback binder, while the matching unregister method sends only
 * the first handle. loadTotalRoomCount and loadTotalPlayerCount pass an IIntResultCallback binder,
 * but their replies, like those of loginGameCenter, reconnect and loadRoomGroupInfo, hold only a
 * boolean.
 */
package com.galdanix.runtime.netplay.gamecenter;

import com.galdanix.runtime.netplay.gamecenter.callbacks.main.IConnectStatusChangeCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.main.IIntResultCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.main.ILoginGameCenterCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.main.IRoomGroupInfoUpdateCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.main.ISystemEventCallback;

/**
 * Binder interface of the game center session. GameCenterHandler is the Stub; the game activities
 * receive it as a binder and reach it through this interface. getOrCreate hands out the list and
 * room handlers by class name, as binders.
 */
public interface IGameCenterHandler extends android.os.IInterface {
    /**
     * Written as the interface token on every call and checked by the Stub.
     */
    String DESCRIPTOR = "com.galdanix.runtime.netplay.gamecenter.IGameCenterHandler";

    /**
     * Releases the session and its native peer.
     */
    void destroy() throws android.os.RemoteException;

    /**
     * Returns the handler whose class has this binary name, creating it if needed; null if
     * the class is unknown.
     */
    android.os.IBinder getOrCreate(String pyType) throws android.os.RemoteException;

    /**
     * handle and callbackHandle are sent as two longs ahead of the callback binder; the Stub
     * rebuilds the callback with asInterface, so a null binder arrives as a null callback.
     */
    void registerLoginGameCenterCallback(long handle, long callbackHandle, ILoginGameCenterCallback callback) throws android.os.RemoteException;

    /**
     * The boolean crosses the boundary as an int written after the no-exception marker, 1 for true
     * and 0 for false.
     */
    boolean loginGameCenter(String nickname, int gender) throws android.os.RemoteException;

    /**
     * Only handle is sent here; neither callbackHandle nor the callback binder is part of this
     * call.
     */
    void unregisterLoginGameCenterCallback(long handle) throws android.os.RemoteException;

    /**
     * Carries no arguments, so the request parcel holds only the interface token and the reply
     * holds the result int.
     */
    boolean reconnect() throws android.os.RemoteException;

    /**
     * Same wire layout as registerLoginGameCenterCallback: two longs, then the callback binder.
     */
    void registerSystemEventCallback(long handle, long callbackHandle, ISystemEventCallback callback) throws android.os.RemoteException;

    /**
     * Sends only the handle, like every unregister method in this interface.
     */
    void unregisterSystemEventCallback(long handle) throws android.os.RemoteException;

    void registerConnectStatusChangeCallback(long handle, long callbackHandle, IConnectStatusChangeCallback callback) throws android.os.RemoteException;

    void unregisterConnectStatusChangeCallback(long handle) throws android.os.RemoteException;

    /**
     * The callback binder is the only argument and the reply holds only a boolean, so any count
     * can reach the caller only through callback.
     */
    boolean loadTotalRoomCount(IIntResultCallback callback) throws android.os.RemoteException;

    /**
     * Same layout as loadTotalRoomCount with its own transaction code; the two must not be swapped
     * in Stub or Proxy.
     */
    boolean loadTotalPlayerCount(IIntResultCallback callback) throws android.os.RemoteException;

    /**
     * Takes no callback; the reply is just a boolean, and IRoomGroupInfoUpdateCallback is taken
     * only by registerRoomGroupInfoUpdateCallback.
     */
    boolean loadRoomGroupInfo() throws android.os.RemoteException;

    /**
     * Two longs, then the callback binder, in the same order the Stub reads them.
     */
    void registerRoomGroupInfoUpdateCallback(long handle, long callbackHandle, IRoomGroupInfoUpdateCallback callback) throws android.os.RemoteException;

    void unregisterRoomGroupInfoUpdateCallback(long handle) throws android.os.RemoteException;

    /**
     * Server side. Subclasses implement the methods, and onTransact decodes each call and writes
     * the reply.
     */
    public abstract static class Stub extends android.os.Binder implements IGameCenterHandler {
        /**
         * Registers this object under DESCRIPTOR so that asInterface in the same process returns it
         * directly, with no parceling.
         */
        public Stub() {
            // Without this, queryLocalInterface would return null and even callers in this process
            // would go through a Proxy and parcels.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, a local object of this type is returned as is, and any other binder is
         * wrapped in a Proxy that marshals every call.
         */
        public static IGameCenterHandler asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns the object attached in the Stub constructor only when
            // obj belongs to this process; for a remote binder it returns null.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check rejects an object attached under the same descriptor string
            // that does not implement this interface.
            if (((iin != null) && (iin instanceof IGameCenterHandler))) {
                return ((IGameCenterHandler) iin);
            }
            // A new Proxy is made on each call, so two results for the same binder are different
            // objects; compare them through asBinder().
            return new IGameCenterHandler.Stub.Proxy(obj);
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and must stay identical in Stub and Proxy;
         * a new method is appended at the end so the existing codes keep their numbers.
         */
        static final int TRANSACTION_destroy = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        /**
         * The Proxy sends these same constants, so changing a value here alone would route every
         * later call to the wrong method.
         */
        static final int TRANSACTION_getOrCreate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_registerLoginGameCenterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_loginGameCenter = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_unregisterLoginGameCenterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_reconnect = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_registerSystemEventCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_unregisterSystemEventCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_registerConnectStatusChangeCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_unregisterConnectStatusChangeCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_loadTotalRoomCount = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_loadTotalPlayerCount = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_loadRoomGroupInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_registerRoomGroupInfoUpdateCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
        /**
         * The highest code is FIRST_CALL_TRANSACTION + 14, inside the call range, so all fifteen
         * codes pass through the enforceInterface check in onTransact.
         */
        static final int TRANSACTION_unregisterRoomGroupInfoUpdateCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);

        @Override
        public android.os.IBinder asBinder() {
            // The Stub is itself the binder, so sending it to another process sends this object.
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // The descriptor query carries no interface token, so it is answered first.
                case INTERFACE_TRANSACTION: {
                    // Answers a peer asking which interface this binder implements, with no
                    // implementation method involved.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            // Codes outside the call range, such as system transactions, skip the token check and
            // go on to Binder.
            if ((code >= android.os.IBinder.FIRST_CALL_TRANSACTION) && (code <= android.os.IBinder.LAST_CALL_TRANSACTION)) {
                // enforceInterface reads the token written by writeInterfaceToken and throws
                // SecurityException when it does not match DESCRIPTOR, so a mismatched caller
                // fails before any argument is read.
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case TRANSACTION_destroy: {
                    // No arguments and no result; the reply carries only the no-exception marker
                    // that the Proxy's readException consumes.
                    this.destroy();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getOrCreate: {
                    String _arg0;
                    // A null string sent by the caller is read back as null and handed to
                    // getOrCreate unchanged.
                    _arg0 = data.readString();
                    android.os.IBinder _result = this.getOrCreate(_arg0);
                    // writeNoException goes before the result so the Proxy can read the marker
                    // first and the binder second.
                    reply.writeNoException();
                    // writeStrongBinder accepts null, so an unknown class name reaches the caller
                    // as a null IBinder.
                    reply.writeStrongBinder(_result);
                    return true;
                }
                case TRANSACTION_registerLoginGameCenterCallback: {
                    long _arg0;
                    // Arguments are read in exactly the order the Proxy wrote them.
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    ILoginGameCenterCallback _arg2;
                    // asInterface gives the local callback object when it lives in this process, a
                    // Proxy that calls back across processes otherwise, and null for a null
                    // binder.
                    _arg2 = ILoginGameCenterCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerLoginGameCenterCallback(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_loginGameCenter: {
                    String _arg0;
                    // The nickname is read first and the gender second, matching the Proxy's
                    // writeString then writeInt.
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    boolean _result = this.loginGameCenter(_arg0, _arg1);
                    reply.writeNoException();
                    // The result is encoded as 1 or 0; the Proxy treats any nonzero value as true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_unregisterLoginGameCenterCallback: {
                    long _arg0;
                    // Only the handle is read, matching the single writeLong in the Proxy.
                    _arg0 = data.readLong();
                    this.unregisterLoginGameCenterCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reconnect: {
                    // No arguments to read; the token has already been checked above.
                    boolean _result = this.reconnect();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_registerSystemEventCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    ISystemEventCallback _arg2;
                    // Same decoding as the login callback, here into an ISystemEventCallback.
                    _arg2 = ISystemEventCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerSystemEventCallback(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterSystemEventCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    this.unregisterSystemEventCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerConnectStatusChangeCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    IConnectStatusChangeCallback _arg2;
                    // Rebuilt with IConnectStatusChangeCallback.Stub.asInterface, so a null binder
                    // gives a null callback.
                    _arg2 = IConnectStatusChangeCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerConnectStatusChangeCallback(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterConnectStatusChangeCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    this.unregisterConnectStatusChangeCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_loadTotalRoomCount: {
                    IIntResultCallback _arg0;
                    // The callback is the only argument; the reply below carries only the boolean,
                    // not a count.
                    _arg0 = IIntResultCallback.Stub.asInterface(data.readStrongBinder());
                    boolean _result = this.loadTotalRoomCount(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_loadTotalPlayerCount: {
                    IIntResultCallback _arg0;
                    _arg0 = IIntResultCallback.Stub.asInterface(data.readStrongBinder());
                    boolean _result = this.loadTotalPlayerCount(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_loadRoomGroupInfo: {
                    // The reply holds only the boolean result; no other data is written.
                    boolean _result = this.loadRoomGroupInfo();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_registerRoomGroupInfoUpdateCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    IRoomGroupInfoUpdateCallback _arg2;
                    // Last of the four register cases, with the same long, long, binder order as
                    // the others.
                    _arg2 = IRoomGroupInfoUpdateCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerRoomGroupInfoUpdateCallback(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterRoomGroupInfoUpdateCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    // The final case; codes not matched here fall through to Binder below.
                    this.unregisterRoomGroupInfoUpdateCallback(_arg0);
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
        private static class Proxy implements IGameCenterHandler {
            /**
             * The remote binder every call transacts on; it is set only in the constructor.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returns the wrapped binder rather than the Proxy, so two Proxies over one peer
                // compare equal through asBinder().
                return mRemote;
            }

            /**
             * Answered from DESCRIPTOR locally, without a transaction.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void destroy() throws android.os.RemoteException {
                // Parcels come from a pool and are returned in the finally block, even when
                // transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // With flags 0 this blocks until the Stub has written its reply.
                    mRemote.transact(Stub.TRANSACTION_destroy, _data, _reply, 0);
                    // readException rethrows an exception reported by the Stub side; with no
                    // exception the reply is simply consumed.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public android.os.IBinder getOrCreate(String pyType) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.os.IBinder _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The name is written as a string; writeString also accepts null.
                    _data.writeString(pyType);
                    mRemote.transact(Stub.TRANSACTION_getOrCreate, _data, _reply, 0);
                    _reply.readException();
                    // Read after readException, matching the Stub's writeNoException followed by
                    // writeStrongBinder.
                    _result = _reply.readStrongBinder();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                // _result is set only inside try; if anything there throws, the method exits
                // before this return, so it is never read unset.
                return _result;
            }

            @Override
            public void registerLoginGameCenterCallback(long handle, long callbackHandle, ILoginGameCenterCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The order handle, callbackHandle, callback must match the Stub's readLong,
                    // readLong, readStrongBinder.
                    _data.writeLong(handle);
                    _data.writeLong(callbackHandle);
                    // writeStrongInterface writes callback.asBinder(), or a null binder when
                    // callback is null.
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_registerLoginGameCenterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean loginGameCenter(String nickname, int gender) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(nickname);
                    // Gender is written after the nickname, as the Stub reads it.
                    _data.writeInt(gender);
                    mRemote.transact(Stub.TRANSACTION_loginGameCenter, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int becomes true; the Stub writes 1 or 0.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void unregisterLoginGameCenterCallback(long handle) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the handle is sent, as the Stub reads a single long.
                    _data.writeLong(handle);
                    mRemote.transact(Stub.TRANSACTION_unregisterLoginGameCenterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean reconnect() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The request parcel carries only the interface token.
                    mRemote.transact(Stub.TRANSACTION_reconnect, _data, _reply, 0);
                    _reply.readException();
                    // Decoded the same way as loginGameCenter: nonzero means true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void registerSystemEventCallback(long handle, long callbackHandle, ISystemEventCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(handle);
                    _data.writeLong(callbackHandle);
                    // Third value after the two handles, as the Stub's readStrongBinder expects.
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_registerSystemEventCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterSystemEventCallback(long handle) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The single long the Stub reads for unregisterSystemEventCallback.
                    _data.writeLong(handle);
                    mRemote.transact(Stub.TRANSACTION_unregisterSystemEventCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerConnectStatusChangeCallback(long handle, long callbackHandle, IConnectStatusChangeCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(handle);
                    _data.writeLong(callbackHandle);
                    // The callback binder is written last, after both longs.
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_registerConnectStatusChangeCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterConnectStatusChangeCallback(long handle) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the handle is sent to unregister the connect status callback.
                    _data.writeLong(handle);
                    mRemote.transact(Stub.TRANSACTION_unregisterConnectStatusChangeCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean loadTotalRoomCount(IIntResultCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The callback binder is the only payload after the token.
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_loadTotalRoomCount, _data, _reply, 0);
                    _reply.readException();
                    // Only this boolean comes back; no count is read from the reply.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean loadTotalPlayerCount(IIntResultCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same payload as loadTotalRoomCount, sent under
                    // TRANSACTION_loadTotalPlayerCount.
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_loadTotalPlayerCount, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean loadRoomGroupInfo() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No payload after the token, so the Stub reads nothing before calling
                    // loadRoomGroupInfo.
                    mRemote.transact(Stub.TRANSACTION_loadRoomGroupInfo, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void registerRoomGroupInfoUpdateCallback(long handle, long callbackHandle, IRoomGroupInfoUpdateCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(handle);
                    _data.writeLong(callbackHandle);
                    // Written after handle and callbackHandle, matching the Stub's read order for
                    // this method.
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_registerRoomGroupInfoUpdateCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterRoomGroupInfoUpdateCallback(long handle) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(handle);
                    // Sent with flags 0, so this returns only after the Stub has run
                    // unregisterRoomGroupInfoUpdateCallback.
                    mRemote.transact(Stub.TRANSACTION_unregisterRoomGroupInfoUpdateCallback, _data, _reply, 0);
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
    class Default implements IGameCenterHandler {
        @Override
        public android.os.IBinder asBinder() {
            // Returns no binder, so writing this object with writeStrongInterface sends a null
            // binder.
            return null;
        }

        @Override
        public void destroy() throws android.os.RemoteException {
        }

        @Override
        public android.os.IBinder getOrCreate(String pyType) throws android.os.RemoteException {
            // Returns null, the same result getOrCreate gives for an unknown class.
            return null;
        }

        @Override
        public void registerLoginGameCenterCallback(long handle, long callbackHandle, ILoginGameCenterCallback callback) throws android.os.RemoteException {
        }

        @Override
        public boolean loginGameCenter(String nickname, int gender) throws android.os.RemoteException {
            // A caller cannot tell this from a false reply sent by a real implementation.
            return false;
        }

        @Override
        public void unregisterLoginGameCenterCallback(long handle) throws android.os.RemoteException {
        }

        @Override
        public boolean reconnect() throws android.os.RemoteException {
            // Always false here, without any attempt.
            return false;
        }

        @Override
        public void registerSystemEventCallback(long handle, long callbackHandle, ISystemEventCallback callback) throws android.os.RemoteException {
        }

        @Override
        public void unregisterSystemEventCallback(long handle) throws android.os.RemoteException {
        }

        @Override
        public void registerConnectStatusChangeCallback(long handle, long callbackHandle, IConnectStatusChangeCallback callback) throws android.os.RemoteException {
        }

        @Override
        public void unregisterConnectStatusChangeCallback(long handle) throws android.os.RemoteException {
        }

        @Override
        public boolean loadTotalRoomCount(IIntResultCallback callback) throws android.os.RemoteException {
            // Returns false and never uses callback.
            return false;
        }

        @Override
        public boolean loadTotalPlayerCount(IIntResultCallback callback) throws android.os.RemoteException {
            // Returns false and never uses callback, like loadTotalRoomCount.
            return false;
        }

        @Override
        public boolean loadRoomGroupInfo() throws android.os.RemoteException {
            // Always false, with no request made.
            return false;
        }

        @Override
        public void registerRoomGroupInfoUpdateCallback(long handle, long callbackHandle, IRoomGroupInfoUpdateCallback callback) throws android.os.RemoteException {
        }

        /**
         * Does nothing for any handle, like the other unregister methods here.
         */
        @Override
        public void unregisterRoomGroupInfoUpdateCallback(long handle) throws android.os.RemoteException {
        }
    }
}
