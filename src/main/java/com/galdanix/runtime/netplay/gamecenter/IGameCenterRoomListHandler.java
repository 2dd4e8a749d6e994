/*
 * Carries the lobby room-list API across a process boundary. It holds the interface with fifteen
 * calls, a Stub that turns incoming Binder transactions back into those calls, a Proxy that turns
 * calls into transactions, a no-op Default, and parcel helpers. A client gets an
 * IGameCenterRoomListHandler from an IBinder through Stub.asInterface, which returns the local
 * object in the same process and a Proxy otherwise. Each Proxy method writes the interface token
 * and its arguments, sends them under a fixed transaction code, then reads an exception header and
 * result from the reply. Stub.onTransact reads the same fields in the same order, calls the
 * subclass and writes the header and result, so both sides must agree on codes, order and
 * encodings.
 */
package com.galdanix.runtime.netplay.gamecenter;

import com.galdanix.runtime.netplay.gamecenter.callbacks.list.ILoadStatusCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomEnterCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomInviteCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomListDataChangeCallback;
import com.galdanix.runtime.netplay.model.NPRoom;

import java.util.List;

/**
 * Binder interface of the lobby's room list. GameCenterRoomListHandler is the Stub. Creating or
 * joining a room answers through IRoomEnterCallback with the room's own handler.
 */
public interface IGameCenterRoomListHandler extends android.os.IInterface {
    /**
     * Written as the interface token on every call and checked by the Stub.
     */
    String DESCRIPTOR = "com.galdanix.runtime.netplay.gamecenter.IGameCenterRoomListHandler";

    /**
     * Wire form: three ints in parameter order; the reply is an exception header then an int, and
     * the Proxy treats any nonzero int as true.
     */
    boolean subscribe(int groupId, int orderField, int orderDirection) throws android.os.RemoteException;

    /**
     * Carries nothing but the interface token; the boolean comes back as an int that the Stub sets
     * to 1 or 0.
     */
    boolean unsubscribe() throws android.os.RemoteException;

    /**
     * Same empty request and int reply as unsubscribe; hasMoreData uses the same shape.
     */
    boolean loadRoomList() throws android.os.RemoteException;

    /**
     * The raw Map goes out with Parcel.writeMap and comes back through readHashMap, so its keys
     * and values must be types Parcel.writeValue can write, and a remote caller receives a HashMap
     * whatever map type the implementation returned.
     */
    java.util.Map getSubscribeParams() throws android.os.RemoteException;

    /**
     * Across processes the list travels as a count, with -1 for null, followed by a presence flag
     * per element, so a null list and null entries both reach the caller; callers in the same
     * process get the implementation's return value directly.
     */
    List<NPRoom> getData() throws android.os.RemoteException;

    /**
     * Returns nothing, yet the Proxy still waits for the reply and checks its exception header
     * before returning.
     */
    void filter(int categoryId) throws android.os.RemoteException;

    /**
     * Thirteen untagged values travel in parameter order: seven ints, with privateRoom as 1 or 0
     * in sixth place, then five strings, then the callback's binder. Swapping two string
     * parameters on one side only would not fail; it would silently swap their values.
     */
    boolean createRoom(int prototype, int maxPlayers, int minPlayers, int timeLimit, int type, boolean privateRoom, int language, String password, String title, String desc, String restrictions, String settings, IRoomEnterCallback callback) throws android.os.RemoteException;

    /**
     * Sent as roomId, password, queryParams, spectatorMode as 1 or 0, then the callback's binder.
     */
    boolean joinRoom(int roomId, String password, String queryParams, boolean spectatorMode, IRoomEnterCallback callback) throws android.os.RemoteException;

    /**
     * Two longs, handle then callbackHandle, come before the callback binder; the matching
     * unregister call carries only callbackHandle.
     */
    void registerLoadStatusCallback(long handle, long callbackHandle, ILoadStatusCallback callback) throws android.os.RemoteException;

    void unregisterLoadStatusCallback(long callbackHandle) throws android.os.RemoteException;

    boolean hasMoreData() throws android.os.RemoteException;

    /**
     * Same layout as registerLoadStatusCallback: two longs, then the callback binder.
     */
    void registerDataChangeObserver(long handle, long callbackHandle, IRoomListDataChangeCallback callback) throws android.os.RemoteException;

    void unregisterDataChangeObserver(long callbackHandle) throws android.os.RemoteException;

    /**
     * Same two-longs-then-binder layout as the other register calls.
     */
    void registerRoomInviteCallback(long handle, long callbackHandle, IRoomInviteCallback callback) throws android.os.RemoteException;

    void unregisterRoomInviteCallback(long callbackHandle) throws android.os.RemoteException;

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
            // -1 is kept apart from an empty list, which writes a count of 0 and no elements, so
            // the reader can give back null or an empty list as sent.
            if (_list == null) {
                _parcel.writeInt(-1);
            } else {
                final int _N = _list.size();
                _parcel.writeInt(_N);
                for (int _i = 0; _i < _N; _i++) {
                    // Every element carries its own flag. For example, two rooms where the second
                    // is null are written as 2, 1, the first room's fields, 0.
                    IGameCenterRoomListHandler._Parcel.writeTypedObject(_parcel, _list.get(_i), _flags);
                }
            }
        }

        /**
         * A flag of 0 means null, and nothing further is consumed.
         */
        static private <T> T readTypedObject(android.os.Parcel _parcel, android.os.Parcelable.Creator<T> c) {
            // Any nonzero flag means an object follows. The Creator must consume exactly the bytes
            // writeToParcel wrote, or every later field is read from the wrong offset.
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
                // _flags passes straight through to writeToParcel; onTransact supplies
                // PARCELABLE_WRITE_RETURN_VALUE when writing a return value.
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
    public abstract static class Stub extends android.os.Binder implements IGameCenterRoomListHandler {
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
        public static IGameCenterRoomListHandler asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns the owner registered by attachInterface only when obj is
            // a local Binder with this descriptor; for a binder from another process it returns
            // null, and the call falls through to the Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IGameCenterRoomListHandler))) {
                return ((IGameCenterRoomListHandler) iin);
            }
            // A fresh Proxy is created on each call around the same binder; it holds no state
            // besides that binder.
            return new IGameCenterRoomListHandler.Stub.Proxy(obj);
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and must stay identical in Stub and Proxy;
         * a new method is appended at the end so the existing codes keep their numbers.
         */
        static final int TRANSACTION_subscribe = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unsubscribe = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_loadRoomList = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getSubscribeParams = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_filter = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_createRoom = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_joinRoom = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_registerLoadStatusCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_unregisterLoadStatusCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_hasMoreData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_registerDataChangeObserver = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_unregisterDataChangeObserver = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_registerRoomInviteCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
        /**
         * unregisterRoomInviteCallback holds the last offset, 14, so a newly appended method would
         * take FIRST_CALL_TRANSACTION + 15.
         */
        static final int TRANSACTION_unregisterRoomInviteCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);

        @Override
        public android.os.IBinder asBinder() {
            // The Stub is its own binder, so handing it to another process sends this very object.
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
            // Only user call codes are checked. enforceInterface reads the token written by
            // writeInterfaceToken and throws SecurityException when the descriptor differs; system
            // codes outside the range carry no token.
            if ((code >= android.os.IBinder.FIRST_CALL_TRANSACTION) && (code <= android.os.IBinder.LAST_CALL_TRANSACTION)) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case TRANSACTION_subscribe: {
                    int _arg0;
                    // Arguments are read in exactly the order the Proxy wrote them.
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    int _arg2;
                    _arg2 = data.readInt();
                    // The result is written only after the no-exception header, because the Proxy
                    // reads that header before it reads any value.
                    boolean _result = this.subscribe(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    // Booleans go out as 1 or 0, which matches the Proxy's 0 != readInt test.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_unsubscribe: {
                    boolean _result = this.unsubscribe();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_loadRoomList: {
                    boolean _result = this.loadRoomList();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_getSubscribeParams: {
                    java.util.Map _result = this.getSubscribeParams();
                    reply.writeNoException();
                    // writeMap writes a null map as a count of -1, which readHashMap on the Proxy
                    // side turns back into null.
                    reply.writeMap(_result);
                    return true;
                }
                case TRANSACTION_getData: {
                    List<NPRoom> _result = this.getData();
                    reply.writeNoException();
                    // PARCELABLE_WRITE_RETURN_VALUE tells each NPRoom that it is being written as
                    // a return value rather than as an argument.
                    IGameCenterRoomListHandler._Parcel.writeTypedList(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_filter: {
                    int _arg0;
                    _arg0 = data.readInt();
                    this.filter(_arg0);
                    // A void call still writes the no-exception header, which the Proxy reads
                    // before returning.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_createRoom: {
                    int _arg0;
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    int _arg2;
                    _arg2 = data.readInt();
                    int _arg3;
                    _arg3 = data.readInt();
                    int _arg4;
                    _arg4 = data.readInt();
                    boolean _arg5;
                    // Any nonzero int reads as true, mirroring the Proxy's 1-or-0 encoding of
                    // privateRoom.
                    _arg5 = (0 != data.readInt());
                    int _arg6;
                    _arg6 = data.readInt();
                    String _arg7;
                    // Strings come back as written, null included, and keep their order: _arg7
                    // password, _arg8 title, _arg9 desc, _arg10 restrictions, _arg11 settings.
                    _arg7 = data.readString();
                    String _arg8;
                    _arg8 = data.readString();
                    String _arg9;
                    _arg9 = data.readString();
                    String _arg10;
                    _arg10 = data.readString();
                    String _arg11;
                    _arg11 = data.readString();
                    IRoomEnterCallback _arg12;
                    // The callback arrives as a strong binder and is wrapped as an
                    // IRoomEnterCallback, so the implementation can call back into the process
                    // that sent it.
                    _arg12 = IRoomEnterCallback.Stub.asInterface(data.readStrongBinder());
                    boolean _result = this.createRoom(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9, _arg10, _arg11, _arg12);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_joinRoom: {
                    int _arg0;
                    _arg0 = data.readInt();
                    String _arg1;
                    _arg1 = data.readString();
                    String _arg2;
                    _arg2 = data.readString();
                    boolean _arg3;
                    // spectatorMode sits after the two strings and before the binder, the same
                    // place the Proxy writes it.
                    _arg3 = (0 != data.readInt());
                    IRoomEnterCallback _arg4;
                    _arg4 = IRoomEnterCallback.Stub.asInterface(data.readStrongBinder());
                    boolean _result = this.joinRoom(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_registerLoadStatusCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    ILoadStatusCallback _arg2;
                    // Both longs are read before the binder, in the order the Proxy writes them:
                    // handle, then callbackHandle.
                    _arg2 = ILoadStatusCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerLoadStatusCallback(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterLoadStatusCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    // Only callbackHandle is read, so the implementation can match a removal only
                    // against the callbackHandle given at registration.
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
                    // Wrapping the observer binder lets the implementation call it later with
                    // room-list changes from its own process.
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
                case TRANSACTION_registerRoomInviteCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    IRoomInviteCallback _arg2;
                    _arg2 = IRoomInviteCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerRoomInviteCallback(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterRoomInviteCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    this.unregisterRoomInviteCallback(_arg0);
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
        private static class Proxy implements IGameCenterRoomListHandler {
            /**
             * The remote binder that every transact goes through. It is set once in the
             * constructor and never replaced.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returning the wrapped binder means that passing this Proxy onward hands over the
                // original remote object, not a wrapper around a wrapper.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                // Answers locally, with no transaction.
                return DESCRIPTOR;
            }

            @Override
            public boolean subscribe(int groupId, int orderField, int orderDirection) throws android.os.RemoteException {
                // Parcels come from the pool through obtain and go back in finally, even when
                // transact or readException throws, so a failed call does not keep them.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(groupId);
                    _data.writeInt(orderField);
                    _data.writeInt(orderDirection);
                    // Flags 0 make this a two-way call: transact returns only after the Stub's
                    // onTransact has finished filling _reply.
                    mRemote.transact(Stub.TRANSACTION_subscribe, _data, _reply, 0);
                    // readException must come before the result. It consumes the header written by
                    // writeNoException, and if the other side reported an exception instead, it
                    // rethrows that exception here.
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
            public boolean loadRoomList() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_loadRoomList, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.util.Map getSubscribeParams() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.Map _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getSubscribeParams, _data, _reply, 0);
                    _reply.readException();
                    // The Proxy's class loader is used to create any Parcelable or Serializable
                    // values inside the map, so every value class must be loadable from it.
                    _result = _reply.readHashMap(getClass().getClassLoader());
                } finally {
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
                    // createTypedArrayList reads the count written by writeTypedList, returns null
                    // for -1, and otherwise builds each flagged element with NPRoom.CREATOR and
                    // leaves null entries in place.
                    _result = _reply.createTypedArrayList(NPRoom.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void filter(int categoryId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(categoryId);
                    // Waits for the reply even though no value comes back, so an exception
                    // reported for filter still reaches the caller.
                    mRemote.transact(Stub.TRANSACTION_filter, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean createRoom(int prototype, int maxPlayers, int minPlayers, int timeLimit, int type, boolean privateRoom, int language, String password, String title, String desc, String restrictions, String settings, IRoomEnterCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(prototype);
                    _data.writeInt(maxPlayers);
                    _data.writeInt(minPlayers);
                    _data.writeInt(timeLimit);
                    _data.writeInt(type);
                    // privateRoom goes sixth, between type and language, and the Stub reads it as
                    // _arg5.
                    _data.writeInt(((privateRoom) ? (1) : (0)));
                    _data.writeInt(language);
                    _data.writeString(password);
                    _data.writeString(title);
                    _data.writeString(desc);
                    _data.writeString(restrictions);
                    _data.writeString(settings);
                    // writeStrongInterface writes the callback's binder, or a null binder when
                    // callback is null.
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_createRoom, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean joinRoom(int roomId, String password, String queryParams, boolean spectatorMode, IRoomEnterCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(roomId);
                    _data.writeString(password);
                    _data.writeString(queryParams);
                    // spectatorMode follows password and queryParams; moving it would shift the
                    // Stub's reads.
                    _data.writeInt(((spectatorMode) ? (1) : (0)));
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_joinRoom, _data, _reply, 0);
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
                    // handle is written before callbackHandle. Both are plain longs, so swapping
                    // them at either end would go unnoticed on the wire.
                    _data.writeLong(handle);
                    _data.writeLong(callbackHandle);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_registerLoadStatusCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterLoadStatusCallback(long callbackHandle) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only callbackHandle is sent, so the handle given at registration plays no
                    // part in removal.
                    _data.writeLong(callbackHandle);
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
                    _data.writeLong(handle);
                    _data.writeLong(callbackHandle);
                    // The observer's binder goes last, after both longs, just as the Stub reads
                    // it.
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_registerDataChangeObserver, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterDataChangeObserver(long callbackHandle) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(callbackHandle);
                    mRemote.transact(Stub.TRANSACTION_unregisterDataChangeObserver, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerRoomInviteCallback(long handle, long callbackHandle, IRoomInviteCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(handle);
                    _data.writeLong(callbackHandle);
                    // Same order as the other register calls: handle, callbackHandle, then the
                    // binder.
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_registerRoomInviteCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterRoomInviteCallback(long callbackHandle) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(callbackHandle);
                    // Like every call here, this blocks until the Stub has run
                    // unregisterRoomInviteCallback and written its header.
                    mRemote.transact(Stub.TRANSACTION_unregisterRoomInviteCallback, _data, _reply, 0);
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
    class Default implements IGameCenterRoomListHandler {
        @Override
        public android.os.IBinder asBinder() {
            // With a null binder, writeStrongInterface would send a null binder for this object,
            // so the other side receives no handler.
            return null;
        }

        @Override
        public boolean subscribe(int groupId, int orderField, int orderDirection) throws android.os.RemoteException {
            return false;
        }

        @Override
        public boolean unsubscribe() throws android.os.RemoteException {
            return false;
        }

        @Override
        public boolean loadRoomList() throws android.os.RemoteException {
            return false;
        }

        @Override
        public java.util.Map getSubscribeParams() throws android.os.RemoteException {
            return null;
        }

        @Override
        public List<NPRoom> getData() throws android.os.RemoteException {
            // Returns null rather than an empty list, so callers holding a Default must handle
            // null from getData and from getSubscribeParams.
            return null;
        }

        @Override
        public void filter(int categoryId) throws android.os.RemoteException {
        }

        @Override
        public boolean createRoom(int prototype, int maxPlayers, int minPlayers, int timeLimit, int type, boolean privateRoom, int language, String password, String title, String desc, String restrictions, String settings, IRoomEnterCallback callback) throws android.os.RemoteException {
            return false;
        }

        @Override
        public boolean joinRoom(int roomId, String password, String queryParams, boolean spectatorMode, IRoomEnterCallback callback) throws android.os.RemoteException {
            return false;
        }

        @Override
        public void registerLoadStatusCallback(long handle, long callbackHandle, ILoadStatusCallback callback) throws android.os.RemoteException {
        }

        @Override
        public void unregisterLoadStatusCallback(long callbackHandle) throws android.os.RemoteException {
        }

        @Override
        public boolean hasMoreData() throws android.os.RemoteException {
            return false;
        }

        @Override
        public void registerDataChangeObserver(long handle, long callbackHandle, IRoomListDataChangeCallback callback) throws android.os.RemoteException {
        }

        @Override
        public void unregisterDataChangeObserver(long callbackHandle) throws android.os.RemoteException {
        }

        @Override
        public void registerRoomInviteCallback(long handle, long callbackHandle, IRoomInviteCallback callback) throws android.os.RemoteException {
        }

        @Override
        public void unregisterRoomInviteCallback(long callbackHandle) throws android.os.RemoteException {
        }
    }
}
