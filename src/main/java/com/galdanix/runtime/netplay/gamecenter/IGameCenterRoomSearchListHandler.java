/*
 * Defines a Binder call contract for a lobby room search: a caller searches or subscribes by
 * keyword, unsubscribes, asks whether more data exists, reads the current NPRoom list, applies an
 * int filter, and registers or removes load-status and list-change callbacks keyed by long
 * handles. Proxy turns each call into a Parcel (interface token, then arguments in a fixed order),
 * blocks on transact, checks for a remote exception and reads any result. Stub.onTransact reads
 * the same fields in the same order and dispatches to the abstract methods, so the codes and field
 * order of both sides must stay in step. Default answers every query with false or null and
 * ignores every command.
 */
package com.galdanix.runtime.netplay.gamecenter;

import com.galdanix.runtime.netplay.gamecenter.callbacks.list.ILoadStatusCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomListDataChangeCallback;
import com.galdanix.runtime.netplay.model.NPRoom;

import java.util.List;

/**
 * Binder interface of a room search in the lobby. GameCenterRoomSearchListHandler is the Stub.
 */
public interface IGameCenterRoomSearchListHandler extends android.os.IInterface {
    /**
     * Written as the interface token on every call and checked by the Stub.
     */
    String DESCRIPTOR = "com.galdanix.runtime.netplay.gamecenter.IGameCenterRoomSearchListHandler";

    /**
     * The keyword travels as a single string, and the boolean result comes back as an int that the
     * Proxy reads as true when it is nonzero.
     */
    boolean searchRoom(String keyword) throws android.os.RemoteException;

    /**
     * The reply uses the -1-or-size layout of _Parcel.writeTypedList, so a null list from the
     * implementation reaches the Proxy caller as null, while an empty list arrives as an empty
     * list.
     */
    List<NPRoom> getData() throws android.os.RemoteException;

    boolean subscribe(String keyword) throws android.os.RemoteException;

    boolean unsubscribe() throws android.os.RemoteException;

    /**
     * Both longs pass through unchanged and in order. The callback travels as a binder and is
     * wrapped again by asInterface on the receiving side, so a null callback arrives as null.
     */
    void registerLoadStatusCallback(long handle, long callbackHandle, ILoadStatusCallback callback) throws android.os.RemoteException;

    /**
     * Only the handle is sent, so the implementation has nothing but that value to decide which
     * registration to remove.
     */
    void unregisterLoadStatusCallback(long handle) throws android.os.RemoteException;

    boolean hasMoreData() throws android.os.RemoteException;

    /**
     * Same wire shape as registerLoadStatusCallback: two longs, then the callback's binder.
     */
    void registerDataChangeObserver(long handle, long callbackHandle, IRoomListDataChangeCallback callback) throws android.os.RemoteException;

    void unregisterDataChangeObserver(long handle) throws android.os.RemoteException;

    /**
     * The int is passed through unchanged; which values mean what is decided only by the
     * implementation.
     */
    void filter(int type) throws android.os.RemoteException;

    /**
     * Parcel layout helpers shared by both sides: each object or list is preceded by an int flag
     * or count.
     */
    class _Parcel {
        /**
         * Layout: -1 for a null list, otherwise the size followed by each element with its own
         * presence flag.
         */
        static private <T extends android.os.Parcelable> void writeTypedList(android.os.Parcel _parcel, List<T> _list, int _flags) {
            // Null is written as -1 and an empty list as 0, so the reader can tell the two apart.
            if (_list == null) {
                _parcel.writeInt(-1);
            } else {
                final int _N = _list.size();
                // Example: a list of two rooms whose second entry is null is written as 2, then 1
                // followed by the first room's fields, then 0.
                _parcel.writeInt(_N);
                for (int _i = 0; _i < _N; _i++) {
                    // Each element gets its own presence flag, so null entries keep their
                    // positions in the list.
                    IGameCenterRoomSearchListHandler._Parcel.writeTypedObject(_parcel, _list.get(_i), _flags);
                }
            }
        }

        /**
         * A flag of 0 means null, and nothing further is consumed.
         */
        static private <T> T readTypedObject(android.os.Parcel _parcel, android.os.Parcelable.Creator<T> c) {
            // The flag int is consumed in both branches, so the read position is correct whether
            // or not an object follows.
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
                // The flags go to the object's own writeToParcel, which is how
                // PARCELABLE_WRITE_RETURN_VALUE reaches each room written in a reply.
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
    public abstract static class Stub extends android.os.Binder implements IGameCenterRoomSearchListHandler {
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
        public static IGameCenterRoomSearchListHandler asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test stops a local object that answers to this descriptor but does
            // not implement the interface from being cast; such a binder gets a Proxy instead.
            if (((iin != null) && (iin instanceof IGameCenterRoomSearchListHandler))) {
                return ((IGameCenterRoomSearchListHandler) iin);
            }
            return new IGameCenterRoomSearchListHandler.Stub.Proxy(obj);
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and must stay identical in Stub and Proxy;
         * a new method is appended at the end so the existing codes keep their numbers.
         */
        static final int TRANSACTION_searchRoom = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_subscribe = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_unsubscribe = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_registerLoadStatusCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_unregisterLoadStatusCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_hasMoreData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_registerDataChangeObserver = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_unregisterDataChangeObserver = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
        /**
         * filter is the last code, FIRST_CALL_TRANSACTION + 9, so a new method would take + 10 in
         * both Stub and Proxy.
         */
        static final int TRANSACTION_filter = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);

        @Override
        public android.os.IBinder asBinder() {
            // The Stub is itself the Binder, so its own reference is what gets sent to other
            // processes.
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
            // Only codes in the user call range carry an interface token; enforceInterface throws
            // a SecurityException when the token does not match DESCRIPTOR.
            if ((code >= android.os.IBinder.FIRST_CALL_TRANSACTION) && (code <= android.os.IBinder.LAST_CALL_TRANSACTION)) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case TRANSACTION_searchRoom: {
                    String _arg0;
                    _arg0 = data.readString();
                    // The keyword may be null if the Proxy caller passed null, because writeString
                    // and readString carry null through.
                    boolean _result = this.searchRoom(_arg0);
                    // The no-exception marker has to come before the result, because the Proxy
                    // calls readException before reading anything else from the reply.
                    reply.writeNoException();
                    // Encoded as 1 or 0; the Proxy treats any nonzero value as true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_getData: {
                    List<NPRoom> _result = this.getData();
                    reply.writeNoException();
                    // The return-value flag is passed on to each room's writeToParcel through
                    // _Parcel.writeTypedObject.
                    IGameCenterRoomSearchListHandler._Parcel.writeTypedList(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_subscribe: {
                    String _arg0;
                    _arg0 = data.readString();
                    boolean _result = this.subscribe(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_unsubscribe: {
                    boolean _result = this.unsubscribe();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_registerLoadStatusCallback: {
                    long _arg0;
                    // Arguments are read in exactly the order the Proxy wrote them.
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    ILoadStatusCallback _arg2;
                    // A callback from the same process comes back as the original object; one from
                    // another process comes back as a Proxy that calls into the caller's process.
                    _arg2 = ILoadStatusCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerLoadStatusCallback(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterLoadStatusCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    // The handle is read as the only argument, matching the Proxy, which writes
                    // nothing else after the token.
                    this.unregisterLoadStatusCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_hasMoreData: {
                    boolean _result = this.hasMoreData();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_registerDataChangeObserver: {
                    long _arg0;
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    IRoomListDataChangeCallback _arg2;
                    // Wrapped exactly like the load-status callback: the binder is read after the
                    // two longs, then passed to asInterface.
                    _arg2 = IRoomListDataChangeCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerDataChangeObserver(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterDataChangeObserver: {
                    long _arg0;
                    _arg0 = data.readLong();
                    this.unregisterDataChangeObserver(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_filter: {
                    int _arg0;
                    // The int is read as written, with no range check, and passed to filter
                    // unchanged.
                    _arg0 = data.readInt();
                    this.filter(_arg0);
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
        private static class Proxy implements IGameCenterRoomSearchListHandler {
            /**
             * The remote binder is set once in the constructor, and every call goes through it.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returns the remote binder, not this Proxy, so passing the interface on sends the
                // original binder.
                return mRemote;
            }

            /**
             * Not part of the interface; it reports the same DESCRIPTOR that Stub registers and
             * checks.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean searchRoom(String keyword) throws android.os.RemoteException {
                // Parcels come from a shared pool and must be recycled exactly once, which the
                // finally block does for both.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    // The token comes first so that enforceInterface on the Stub side reads it
                    // before any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(keyword);
                    // Flags 0 makes this a two-way call: the thread blocks until onTransact has
                    // written the reply.
                    mRemote.transact(Stub.TRANSACTION_searchRoom, _data, _reply, 0);
                    // If the Stub side reported an exception, this rethrows it here, before the
                    // result is read.
                    _reply.readException();
                    // Example: a reply int of 1 gives true and 0 gives false.
                    _result = (0 != _reply.readInt());
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public List<NPRoom> getData() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                List<NPRoom> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getData, _data, _reply, 0);
                    _reply.readException();
                    // createTypedArrayList reads the count written by the Stub; -1 yields null.
                    // Example: a reply of 2, 1, room, 1, room yields a two-element list.
                    _result = _reply.createTypedArrayList(NPRoom.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean subscribe(String keyword) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The keyword is the only argument, so the Stub's single readString lines up
                    // with it.
                    _data.writeString(keyword);
                    mRemote.transact(Stub.TRANSACTION_subscribe, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean unsubscribe() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments follow the token, so the Stub reads nothing before calling
                    // unsubscribe.
                    mRemote.transact(Stub.TRANSACTION_unsubscribe, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void registerLoadStatusCallback(long handle, long callbackHandle, ILoadStatusCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // handle, callbackHandle and the callback are written in that order, which the
                    // Stub's readLong, readLong, readStrongBinder sequence depends on.
                    _data.writeLong(handle);
                    _data.writeLong(callbackHandle);
                    // Writes the callback's binder, or a null binder when callback is null, so the
                    // other side can call back into this process.
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_registerLoadStatusCallback, _data, _reply, 0);
                    // There is no result to read; this only surfaces a remote exception.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterLoadStatusCallback(long handle) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The handle is the only argument written after the token.
                    _data.writeLong(handle);
                    mRemote.transact(Stub.TRANSACTION_unregisterLoadStatusCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean hasMoreData() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_hasMoreData, _data, _reply, 0);
                    _reply.readException();
                    // The result is decoded the same way as in searchRoom: nonzero means true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void registerDataChangeObserver(long handle, long callbackHandle, IRoomListDataChangeCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same field order as registerLoadStatusCallback, which the matching Stub case
                    // relies on.
                    _data.writeLong(handle);
                    _data.writeLong(callbackHandle);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_registerDataChangeObserver, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterDataChangeObserver(long handle) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the handle is sent; the observer itself is not passed again.
                    _data.writeLong(handle);
                    mRemote.transact(Stub.TRANSACTION_unregisterDataChangeObserver, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void filter(int type) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The filter type is sent as a single int; the Stub reads it with readInt.
                    _data.writeInt(type);
                    mRemote.transact(Stub.TRANSACTION_filter, _data, _reply, 0);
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
    class Default implements IGameCenterRoomSearchListHandler {
        @Override
        public android.os.IBinder asBinder() {
            // With no binder, a Default object cannot be sent to another process.
            return null;
        }

        @Override
        public boolean searchRoom(String keyword) throws android.os.RemoteException {
            return false;
        }

        @Override
        public List<NPRoom> getData() throws android.os.RemoteException {
            // Null rather than an empty list, so callers given a Default get the same answer as
            // for a null list over the wire.
            return null;
        }

        @Override
        public boolean subscribe(String keyword) throws android.os.RemoteException {
            return false;
        }

        @Override
        public boolean unsubscribe() throws android.os.RemoteException {
            return false;
        }

        @Override
        public void registerLoadStatusCallback(long handle, long callbackHandle, ILoadStatusCallback callback) throws android.os.RemoteException {
        }

        @Override
        public void unregisterLoadStatusCallback(long handle) throws android.os.RemoteException {
        }

        @Override
        public boolean hasMoreData() throws android.os.RemoteException {
            // Reports no more data, so a caller waiting on this answer does not keep asking.
            return false;
        }

        @Override
        public void registerDataChangeObserver(long handle, long callbackHandle, IRoomListDataChangeCallback callback) throws android.os.RemoteException {
        }

        @Override
        public void unregisterDataChangeObserver(long handle) throws android.os.RemoteException {
        }

        /**
         * Like every command in Default, filter returns without doing anything.
         */
        @Override
        public void filter(int type) throws android.os.RemoteException {
        }
    }
}
