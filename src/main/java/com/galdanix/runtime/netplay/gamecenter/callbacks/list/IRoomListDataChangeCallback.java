/*
 * Carries room-list edits across a binder. A caller gets a Proxy from asInterface; each Proxy
 * method writes the interface token, then an index and a flagged NPRoom where the method takes
 * them, and blocks on transact. The Stub's onTransact reads the same values in the same order and
 * calls the subclass's onAddData, onClearData, onUpdateData or onRemoveData. For add and update
 * the Stub writes the room back after the handler returns, and the Proxy reads it into the
 * caller's object, so the reply layout must also match on both sides. _Parcel holds the null-flag
 * encoding both sides use, and Default does nothing.
 */
package com.galdanix.runtime.netplay.gamecenter.callbacks.list;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.galdanix.runtime.netplay.model.NPRoom;

/**
 * Binder callback mirroring edits to a room list. Codes are add 1, clear 2, update 3, remove 4,
 * and both sides must keep them in step.
 */
public interface IRoomListDataChangeCallback extends IInterface {
    public static final String DESCRIPTOR = "com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomListDataChangeCallback";

    public void onAddData(int i, NPRoom room) throws RemoteException;

    public void onClearData() throws RemoteException;

    public void onRemoveData(int i) throws RemoteException;

    public void onUpdateData(int i, NPRoom room) throws RemoteException;

    /**
     * Shared by Stub and Proxy so that a room is always preceded by a presence int: 1 then the
     * room, or 0 alone for null.
     */
    public static class _Parcel {
        /**
         * Consumes one int, and reads a room only when that int is nonzero, so a null room takes
         * exactly one int in the parcel.
         */
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
            return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
        }

        /**
         * The flags value i goes straight to writeToParcel; the Proxy passes 0 for requests and
         * the Stub passes 1 for replies.
         */
        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T t, int i) {
            if (t != null) {
                parcel.writeInt(1);
                t.writeToParcel(parcel, i);
                return;
            }
            parcel.writeInt(0);
        }
    }

    public static abstract class Stub extends Binder implements IRoomListDataChangeCallback {
        /**
         * The Proxy passes these values as literals instead of using the constants, so changing a
         * code here also means changing the matching transact call.
         */
        static final int TRANSACTION_onAddData = 1;
        static final int TRANSACTION_onClearData = 2;
        static final int TRANSACTION_onRemoveData = 4;
        static final int TRANSACTION_onUpdateData = 3;

        public Stub() {
            // The literal equals DESCRIPTOR. Each use in this file repeats it instead of using the
            // constant, so every copy must change together or token checks and local lookups fail.
            attachInterface(this, "com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomListDataChangeCallback");
        }

        /**
         * Null gives null, an object of this type in the same process is returned as is with no
         * parceling, and any other binder is wrapped in a Proxy.
         */
        public static IRoomListDataChangeCallback asInterface(IBinder obj) {
            if (obj != null) {
                IInterface iin = obj.queryLocalInterface("com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomListDataChangeCallback");
                if (iin != null && (iin instanceof IRoomListDataChangeCallback)) {
                    return (IRoomListDataChangeCallback) iin;
                }
                return new Proxy(obj);
            }
            return null;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes in this range must begin with the matching interface token. The descriptor
            // query code lies above the range, so it is answered next without a token check.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomListDataChangeCallback");
            }
            if (code == 1598968902) {
                reply.writeString("com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomListDataChangeCallback");
                return true;
            }
            // Nested tests dispatch codes 1 to 4 to their handlers; any other code falls through
            // to Binder's default handling.
            if (code != 1) {
                if (code != 2) {
                    if (code != 3) {
                        if (code != 4) {
                            return super.onTransact(code, data, reply, flags);
                        }
                        // Remove carries only the index and returns no room, so the Proxy reads no
                        // flag after the exception header.
                        onRemoveData(data.readInt());
                        reply.writeNoException();
                        return true;
                    }
                    int updateIndex = data.readInt();
                    // The room is null here when the caller passed null.
                    NPRoom updatedRoom = _Parcel.readTypedObject(data, NPRoom.CREATOR);
                    onUpdateData(updateIndex, updatedRoom);
                    reply.writeNoException();
                    // The room is written back after the call so handler changes reach the
                    // caller's object. Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE.
                    _Parcel.writeTypedObject(reply, updatedRoom, 1);
                    return true;
                }
                // Clear reads nothing beyond the token and writes only the exception header.
                onClearData();
                reply.writeNoException();
                return true;
            }
            // Reads must follow the proxy's write order: index first, then the flagged room.
            int addIndex = data.readInt();
            NPRoom addedRoom = _Parcel.readTypedObject(data, NPRoom.CREATOR);
            onAddData(addIndex, addedRoom);
            reply.writeNoException();
            // With a null room this writes a single 0, which the Proxy reads as nothing to copy
            // back.
            _Parcel.writeTypedObject(reply, addedRoom, 1);
            return true;
        }

        /**
         * Every transact uses flags 0, so the calling thread waits until the remote handler
         * returns; a dead peer surfaces as RemoteException.
         */
        private static class Proxy implements IRoomListDataChangeCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomListDataChangeCallback";
            }

            @Override
            public void onAddData(int i, NPRoom room) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomListDataChangeCallback");
                    data.writeInt(i);
                    // Flag 0 asks for a plain write of the room. With a null room only the 0
                    // marker is sent, and the Stub's handler receives null.
                    _Parcel.writeTypedObject(data, room, 0);
                    this.mRemote.transact(1, data, reply, 0);
                    reply.readException();
                    // A nonzero reply flag means the stub sent the room back, and its fields
                    // overwrite the caller's object in place. A zero flag, as for a null room,
                    // leaves it untouched.
                    if (reply.readInt() != 0) {
                        room.readFromParcel(reply);
                    }
                } finally {
                    // Both parcels come from a pool and are handed back in finally, even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onClearData() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomListDataChangeCallback");
                    this.mRemote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onUpdateData(int i, NPRoom room) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomListDataChangeCallback");
                    data.writeInt(i);
                    _Parcel.writeTypedObject(data, room, 0);
                    this.mRemote.transact(3, data, reply, 0);
                    reply.readException();
                    // Same copy-back as in onAddData: the room is read back only when the Stub's
                    // reply carries a nonzero flag.
                    if (reply.readInt() != 0) {
                        room.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onRemoveData(int i) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomListDataChangeCallback");
                    data.writeInt(i);
                    // Code 4 must match the Stub's remove branch even though remove is declared
                    // before update among the constants.
                    this.mRemote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Each method returns at once, and asBinder gives null because no binder stands behind this
     * object.
     */
    class Default implements IRoomListDataChangeCallback {
        public IBinder asBinder() {
            return null;
        }

        public void onAddData(int i, NPRoom room) throws RemoteException {
        }

        public void onClearData() throws RemoteException {
        }

        public void onRemoveData(int i) throws RemoteException {
        }

        public void onUpdateData(int i, NPRoom room) throws RemoteException {
        }
    }
}
