/*
 * Defines a room-control binder contract and both ends of it. On the calling side, Proxy writes
 * the interface token, then the arguments in a fixed order, sends them under a numeric transaction
 * code and blocks until the reply comes back. On the receiving side, Stub.onTransact checks the
 * token, reads the arguments in the same order, calls the subclass method, writes a no-exception
 * header and then any result. Stub.asInterface picks between the in-process object and a new
 * Proxy. The _Parcel helpers encode nullable objects and lists with leading int flags, and Stub
 * writes and Proxy reads must agree on that layout. Default answers every call with null, false or
 * 0, or with no action.
 */
package com.galdanix.runtime.netplay.gamecenter;

import com.galdanix.runtime.netplay.gamecenter.callbacks.room.IChatMessageCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.IExitRoomCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.IGameLaunchCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.IOperationResultCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.IPlayerStatusChangeCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.IRoomInfoUpdateCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.IRoomNotifyMessageCallback;
import com.galdanix.runtime.netplay.model.ChatMessage;
import com.galdanix.runtime.netplay.model.NPRoom;

import java.util.List;

/**
 * Binder interface of the room this player is in. GameCenterRoomHandler is the Stub; the lobby
 * gets it from IRoomEnterCallback and hands it to the game activity as a binder. Operations
 * report their result through IOperationResultCallback.
 */
public interface IGameCenterRoomHandler extends android.os.IInterface {
    /**
     * Written as the interface token on every call and checked by the Stub.
     */
    String DESCRIPTOR = "com.galdanix.runtime.netplay.gamecenter.IGameCenterRoomHandler";

    /**
     * Carried in the reply as an int, 1 for true and 0 for false, which the Proxy turns back into
     * a boolean by testing for nonzero. The request holds nothing after the interface token.
     */
    boolean getCurrentRoomInfo() throws android.os.RemoteException;

    /**
     * The Proxy writes the message string and then the callback's binder, and onTransact reads
     * them back in that order. writeString and writeStrongInterface both accept null, so either
     * argument can cross as null.
     */
    void sendChatMessage(String message, IOperationResultCallback callback) throws android.os.RemoteException;

    /**
     * The reply is a count followed by flagged elements. A null list from the implementation
     * reaches the caller as null, and an empty list as an empty list, because the count is -1 in
     * the first case and 0 in the second.
     */
    List<ChatMessage> getChatMessages() throws android.os.RemoteException;

    /**
     * A missing room is encoded as a single 0 int and decoded back to null by
     * _Parcel.readTypedObject, so callers must be ready for a null result.
     */
    NPRoom getNpRoom() throws android.os.RemoteException;

    /**
     * Takes no arguments. The answer comes back as a 1 or 0 int after the exception header.
     */
    boolean isReady() throws android.os.RemoteException;

    /**
     * playerId is written as a plain int before the callback binder. The reply carries no value,
     * so the result of the operation can only come back through the callback or as an exception.
     */
    void silencePlayer(int playerId, IOperationResultCallback callback) throws android.os.RemoteException;

    /**
     * Only the callback binder is sent, and the reply carries just the no-exception header.
     */
    void startGame(IOperationResultCallback callback) throws android.os.RemoteException;

    /**
     * Same argument layout as silencePlayer: the int id first, then the callback binder.
     */
    void invitePlayer(int playerId, IOperationResultCallback callback) throws android.os.RemoteException;

    /**
     * Of the operations that take a callback, this is the only one that also returns a value. The
     * boolean is written after the exception header as 1 or 0.
     */
    boolean exit(IOperationResultCallback callback) throws android.os.RemoteException;

    /**
     * Same int-then-binder layout as silencePlayer and invitePlayer. The id is passed through
     * unchanged.
     */
    void kickOutPlayer(int playerId, IOperationResultCallback callback) throws android.os.RemoteException;

    /**
     * The role is a raw int, and any int value is carried as is in both directions.
     */
    int getPlayerRole() throws android.os.RemoteException;

    /**
     * role is written before the callback. Both this call and getPlayerRole use a plain int, so a
     * value read from one can be handed to the other without conversion.
     */
    void updatePlayerRole(int role, IOperationResultCallback callback) throws android.os.RemoteException;

    /**
     * Only the callback binder is sent, as in startGame.
     */
    void readyGame(IOperationResultCallback callback) throws android.os.RemoteException;

    /**
     * Returned as a raw int. Every playerId parameter in this interface is also an int, so the
     * value needs no conversion to be passed to the player-targeted calls.
     */
    int getPlayerId() throws android.os.RemoteException;

    /**
     * The boolean is encoded as 1 or 0 in the reply and decoded by a nonzero test.
     */
    boolean isRoomOwner() throws android.os.RemoteException;

    /**
     * Takes no player id, unlike isSilencedPlayer. The answer comes back as a 1 or 0 int.
     */
    boolean isSilenced() throws android.os.RemoteException;

    /**
     * The id is the only argument. It is written as an int after the interface token, and the
     * result is read back with a nonzero test.
     */
    boolean isSilencedPlayer(int playerId) throws android.os.RemoteException;

    /**
     * Same wire shape as isSilencedPlayer: one int in, one 1-or-0 int out.
     */
    boolean isShutPlayer(int playerId) throws android.os.RemoteException;

    /**
     * Takes no callback. The reply carries no value, only the exception header that readException
     * checks, so failure reaches the caller only as a thrown exception.
     */
    void addShutPlayerId(int playerId) throws android.os.RemoteException;

    /**
     * Mirrors addShutPlayerId, with the same single-int layout but its own transaction code.
     */
    void removeShutPlayerId(int playerId) throws android.os.RemoteException;

    /**
     * The two longs are written handle first, then callbackHandle, then the callback binder. Both
     * are longs, so reversing the order at only one end would silently swap the values instead of
     * failing.
     */
    void registerGameLaunchCallback(long handle, long callbackHandle, IGameLaunchCallback callback) throws android.os.RemoteException;

    /**
     * Only callbackHandle is sent, so it is the only value the receiving side gets for picking the
     * registration to drop. The handle given at registration is not part of this call.
     */
    void unregisterGameLaunchCallback(long callbackHandle) throws android.os.RemoteException;

    /**
     * Same three-value layout as registerGameLaunchCallback, ending with the IExitRoomCallback
     * binder.
     */
    void registerExitRoomCallback(long handle, long callbackHandle, IExitRoomCallback callback) throws android.os.RemoteException;

    /**
     * Carries callbackHandle alone, like the other unregister calls.
     */
    void unregisterExitRoomCallback(long callbackHandle) throws android.os.RemoteException;

    /**
     * Same order as the other register calls: handle, callbackHandle, then the
     * IRoomInfoUpdateCallback binder.
     */
    void registerRoomInfoUpdateCallback(long handle, long callbackHandle, IRoomInfoUpdateCallback callback) throws android.os.RemoteException;

    /**
     * A single long is the whole request body after the token.
     */
    void unregisterRoomInfoUpdateCallback(long callbackHandle) throws android.os.RemoteException;

    /**
     * handle and callbackHandle precede the IChatMessageCallback binder on the wire.
     */
    void registerChatMessageCallback(long handle, long callbackHandle, IChatMessageCallback callback) throws android.os.RemoteException;

    /**
     * Sends callbackHandle only. The reply holds just the exception header.
     */
    void unregisterChatMessageCallback(long callbackHandle) throws android.os.RemoteException;

    /**
     * Same three-value layout, ending with the IRoomNotifyMessageCallback binder.
     */
    void registerRoomNotifyMessageCallback(long handle, long callbackHandle, IRoomNotifyMessageCallback callback) throws android.os.RemoteException;

    /**
     * Sends callbackHandle only, matching the other unregister calls.
     */
    void unregisterRoomNotifyMessageCallback(long callbackHandle) throws android.os.RemoteException;

    /**
     * Same three-value layout, ending with the IPlayerStatusChangeCallback binder. It is the last
     * register call and uses offset 30.
     */
    void registerPlayerStatusChangeCallback(long handle, long callbackHandle, IPlayerStatusChangeCallback callback) throws android.os.RemoteException;

    /**
     * Uses the highest transaction offset, 31, and sends callbackHandle only.
     */
    void unregisterPlayerStatusChangeCallback(long callbackHandle) throws android.os.RemoteException;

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
            // A null list is marked with -1 rather than 0, so the reading side can tell an empty
            // list (count 0) from null.
            if (_list == null) {
                _parcel.writeInt(-1);
            } else {
                // The size is read once and kept, so the loop writes exactly as many elements as
                // the count it announced to the reader.
                final int _N = _list.size();
                _parcel.writeInt(_N);
                for (int _i = 0; _i < _N; _i++) {
                    // Each element goes through writeTypedObject, so a null entry costs one 0 int
                    // and later elements keep their positions. For example, a list [a, null] is
                    // written as 2, 1, a's fields, 0.
                    IGameCenterRoomHandler._Parcel.writeTypedObject(_parcel, _list.get(_i), _flags);
                }
            }
        }

        /**
         * A flag of 0 means null, and nothing further is consumed.
         */
        static private <T> T readTypedObject(android.os.Parcel _parcel, android.os.Parcelable.Creator<T> c) {
            // Reads the presence flag first. Any nonzero value counts as present, not only the 1
            // that writeTypedObject writes.
            if (_parcel.readInt() != 0) {
                // The creator reads exactly the fields that the object's writeToParcel wrote,
                // which leaves the parcel positioned at whatever follows.
                return c.createFromParcel(_parcel);
            } else {
                return null;
            }
        }

        /**
         * Writes 1 then the object, or just 0 for null.
         */
        static private <T extends android.os.Parcelable> void writeTypedObject(android.os.Parcel _parcel, T _value, int _flags) {
            // For a room object the reply holds 1 followed by its fields. For null it holds only
            // the 0 that readTypedObject maps back to null.
            if (_value != null) {
                _parcel.writeInt(1);
                // _flags is passed straight to the object. Stub passes
                // PARCELABLE_WRITE_RETURN_VALUE when it writes results.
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
    public abstract static class Stub extends android.os.Binder implements IGameCenterRoomHandler {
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
        public static IGameCenterRoomHandler asInterface(android.os.IBinder obj) {
            // Returns null instead of wrapping a missing binder in a Proxy, so callers must check
            // the result.
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns the object registered by attachInterface only when the
            // binder lives in this process. For a binder from another process it returns null.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check stops a local object of another type, registered under the same
            // descriptor, from being cast to this interface.
            if (((iin != null) && (iin instanceof IGameCenterRoomHandler))) {
                return ((IGameCenterRoomHandler) iin);
            }
            // A new Proxy is built on every call, so two calls with the same binder give two
            // distinct Proxy objects that share that binder.
            return new IGameCenterRoomHandler.Stub.Proxy(obj);
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and must stay identical in Stub and Proxy;
         * a new method is appended at the end so the existing codes keep their numbers.
         */
        static final int TRANSACTION_getCurrentRoomInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        /**
         * Example: FIRST_CALL_TRANSACTION is 1, so this code is 2, and the last code,
         * unregisterPlayerStatusChangeCallback at offset 31, is 32.
         */
        static final int TRANSACTION_sendChatMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getChatMessages = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getNpRoom = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_isReady = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_silencePlayer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_startGame = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_invitePlayer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_exit = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_kickOutPlayer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_getPlayerRole = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_updatePlayerRole = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_readyGame = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_getPlayerId = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_isRoomOwner = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_isSilenced = (android.os.IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_isSilencedPlayer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_isShutPlayer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 17);
        static final int TRANSACTION_addShutPlayerId = (android.os.IBinder.FIRST_CALL_TRANSACTION + 18);
        static final int TRANSACTION_removeShutPlayerId = (android.os.IBinder.FIRST_CALL_TRANSACTION + 19);
        static final int TRANSACTION_registerGameLaunchCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 20);
        static final int TRANSACTION_unregisterGameLaunchCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 21);
        static final int TRANSACTION_registerExitRoomCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 22);
        static final int TRANSACTION_unregisterExitRoomCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 23);
        static final int TRANSACTION_registerRoomInfoUpdateCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 24);
        static final int TRANSACTION_unregisterRoomInfoUpdateCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 25);
        static final int TRANSACTION_registerChatMessageCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 26);
        static final int TRANSACTION_unregisterChatMessageCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 27);
        static final int TRANSACTION_registerRoomNotifyMessageCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 28);
        static final int TRANSACTION_unregisterRoomNotifyMessageCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 29);
        static final int TRANSACTION_registerPlayerStatusChangeCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 30);
        static final int TRANSACTION_unregisterPlayerStatusChangeCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 31);

        @Override
        public android.os.IBinder asBinder() {
            // Returns itself because the Stub is the Binder. Proxy.asBinder instead returns the
            // binder it wraps.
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
            // Only codes in the user call range carry an interface token. Other Binder-level codes
            // skip the check, match no case below and go on to super.onTransact.
            if ((code >= android.os.IBinder.FIRST_CALL_TRANSACTION) && (code <= android.os.IBinder.LAST_CALL_TRANSACTION)) {
                // enforceInterface reads the token written by writeInterfaceToken and throws
                // SecurityException if it does not match, so no method runs on a parcel built for
                // another interface. Reading the token also moves the parcel to the first
                // argument.
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                // Every case follows the same order: read the arguments, call the subclass method,
                // write the no-exception header, then write any result. The Proxy reads the header
                // with readException before the result, so swapping the two writes would make it
                // misread the reply.
                case TRANSACTION_getCurrentRoomInfo: {
                    boolean _result = this.getCurrentRoomInfo();
                    reply.writeNoException();
                    // A boolean is sent as 1 or 0, and the Proxy treats any nonzero int as true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_sendChatMessage: {
                    String _arg0;
                    // Arguments are read in exactly the order the Proxy wrote them.
                    _arg0 = data.readString();
                    IOperationResultCallback _arg1;
                    // The callback arrives as a raw binder and is converted through
                    // IOperationResultCallback.Stub.asInterface before the method is called.
                    _arg1 = IOperationResultCallback.Stub.asInterface(data.readStrongBinder());
                    // For a call from another process, this runs on the binder thread that
                    // received the transaction, and the caller stays blocked until it returns
                    // because the Proxy sends with flags 0.
                    this.sendChatMessage(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getChatMessages: {
                    List<ChatMessage> _result = this.getChatMessages();
                    reply.writeNoException();
                    // PARCELABLE_WRITE_RETURN_VALUE is passed to each element's writeToParcel. The
                    // layout of count and flags matches what createTypedArrayList reads in the
                    // Proxy.
                    IGameCenterRoomHandler._Parcel.writeTypedList(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getNpRoom: {
                    NPRoom _result = this.getNpRoom();
                    reply.writeNoException();
                    // Written with a presence flag so that the Proxy's readTypedObject can return
                    // null when there is no room.
                    IGameCenterRoomHandler._Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_isReady: {
                    boolean _result = this.isReady();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_silencePlayer: {
                    int _arg0;
                    // The id is read before the binder because the Proxy writes it first.
                    _arg0 = data.readInt();
                    IOperationResultCallback _arg1;
                    _arg1 = IOperationResultCallback.Stub.asInterface(data.readStrongBinder());
                    this.silencePlayer(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startGame: {
                    IOperationResultCallback _arg0;
                    // The only argument is the callback binder, so nothing is read before it.
                    _arg0 = IOperationResultCallback.Stub.asInterface(data.readStrongBinder());
                    this.startGame(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_invitePlayer: {
                    int _arg0;
                    _arg0 = data.readInt();
                    IOperationResultCallback _arg1;
                    _arg1 = IOperationResultCallback.Stub.asInterface(data.readStrongBinder());
                    this.invitePlayer(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_exit: {
                    IOperationResultCallback _arg0;
                    _arg0 = IOperationResultCallback.Stub.asInterface(data.readStrongBinder());
                    // Unlike the other callback operations, exit returns a value. It is written
                    // after the exception header.
                    boolean _result = this.exit(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_kickOutPlayer: {
                    int _arg0;
                    _arg0 = data.readInt();
                    IOperationResultCallback _arg1;
                    _arg1 = IOperationResultCallback.Stub.asInterface(data.readStrongBinder());
                    this.kickOutPlayer(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getPlayerRole: {
                    // The role goes back as the raw int that the implementation returned.
                    int _result = this.getPlayerRole();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_updatePlayerRole: {
                    int _arg0;
                    _arg0 = data.readInt();
                    IOperationResultCallback _arg1;
                    _arg1 = IOperationResultCallback.Stub.asInterface(data.readStrongBinder());
                    this.updatePlayerRole(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_readyGame: {
                    IOperationResultCallback _arg0;
                    _arg0 = IOperationResultCallback.Stub.asInterface(data.readStrongBinder());
                    this.readyGame(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getPlayerId: {
                    // Written unchanged after the header. The Proxy reads it back with readInt and
                    // no conversion.
                    int _result = this.getPlayerId();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_isRoomOwner: {
                    boolean _result = this.isRoomOwner();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_isSilenced: {
                    boolean _result = this.isSilenced();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_isSilencedPlayer: {
                    int _arg0;
                    _arg0 = data.readInt();
                    // The id read here is the int the Proxy wrote right after the token. The
                    // result follows the exception header as 1 or 0.
                    boolean _result = this.isSilencedPlayer(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_isShutPlayer: {
                    int _arg0;
                    _arg0 = data.readInt();
                    boolean _result = this.isShutPlayer(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_addShutPlayerId: {
                    int _arg0;
                    // Nothing follows the exception header, so the Proxy reads nothing more from
                    // the reply.
                    _arg0 = data.readInt();
                    this.addShutPlayerId(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeShutPlayerId: {
                    int _arg0;
                    _arg0 = data.readInt();
                    this.removeShutPlayerId(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerGameLaunchCallback: {
                    long _arg0;
                    // The first long is handle and the second is callbackHandle, matching the
                    // order in which the Proxy writes them.
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    IGameLaunchCallback _arg2;
                    // The callback binder is read last, after both longs.
                    _arg2 = IGameLaunchCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerGameLaunchCallback(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterGameLaunchCallback: {
                    long _arg0;
                    // Only callbackHandle is read. The handle given at registration is not sent
                    // again.
                    _arg0 = data.readLong();
                    this.unregisterGameLaunchCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerExitRoomCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    IExitRoomCallback _arg2;
                    // As in the other register cases, the binder is converted through the matching
                    // Stub.asInterface after both longs are read.
                    _arg2 = IExitRoomCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerExitRoomCallback(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterExitRoomCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    this.unregisterExitRoomCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerRoomInfoUpdateCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    IRoomInfoUpdateCallback _arg2;
                    // Same read order as the other register cases: handle, callbackHandle, then
                    // the binder.
                    _arg2 = IRoomInfoUpdateCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerRoomInfoUpdateCallback(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterRoomInfoUpdateCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    this.unregisterRoomInfoUpdateCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerChatMessageCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    IChatMessageCallback _arg2;
                    // The chat callback binder comes third, after the two longs.
                    _arg2 = IChatMessageCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerChatMessageCallback(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterChatMessageCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    this.unregisterChatMessageCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerRoomNotifyMessageCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    IRoomNotifyMessageCallback _arg2;
                    // handle and callbackHandle are read in write order before the notify callback
                    // binder.
                    _arg2 = IRoomNotifyMessageCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerRoomNotifyMessageCallback(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterRoomNotifyMessageCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    this.unregisterRoomNotifyMessageCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerPlayerStatusChangeCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    IPlayerStatusChangeCallback _arg2;
                    // This is the last register case. It reads the same two longs and then the
                    // status callback binder.
                    _arg2 = IPlayerStatusChangeCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerPlayerStatusChangeCallback(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterPlayerStatusChangeCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    // The case for the highest code. Any code above it falls out of the switch to
                    // super.onTransact.
                    this.unregisterPlayerStatusChangeCallback(_arg0);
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
        private static class Proxy implements IGameCenterRoomHandler {
            /**
             * The binder handed to asInterface. Every call goes through its transact, and asBinder
             * returns it, so a caller can pass the same binder on.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            /**
             * Not declared in IGameCenterRoomHandler. It returns the same descriptor that the Stub
             * checks in enforceInterface.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean getCurrentRoomInfo() throws android.os.RemoteException {
                // Both parcels come from a shared pool and must be recycled exactly once. The
                // finally block does this even when transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    // The token goes first because enforceInterface on the other side reads it
                    // before anything else.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a two-way call: transact returns only after onTransact has
                    // filled _reply, or it throws RemoteException if the call fails.
                    mRemote.transact(Stub.TRANSACTION_getCurrentRoomInfo, _data, _reply, 0);
                    // readException reads the header written by writeNoException and rethrows any
                    // exception the other side reported. The result is read only when it returns
                    // normally.
                    _reply.readException();
                    // The result has to be read inside try, before the reply parcel is recycled in
                    // finally.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void sendChatMessage(String message, IOperationResultCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Arguments are written in declaration order. onTransact reads the string and
                    // then the binder, so the write and read orders must change together.
                    _data.writeString(message);
                    // writeStrongInterface writes the callback's binder, or null when the callback
                    // is null.
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_sendChatMessage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public List<ChatMessage> getChatMessages() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                List<ChatMessage> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getChatMessages, _data, _reply, 0);
                    _reply.readException();
                    // createTypedArrayList reads the count written by writeTypedList and returns
                    // null for -1. Otherwise it builds a new list, reading each flagged element
                    // through ChatMessage.CREATOR.
                    _result = _reply.createTypedArrayList(ChatMessage.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public NPRoom getNpRoom() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                NPRoom _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getNpRoom, _data, _reply, 0);
                    _reply.readException();
                    // Uses the shared helper, so a 0 flag gives null and a nonzero flag reads an
                    // NPRoom through its CREATOR.
                    _result = IGameCenterRoomHandler._Parcel.readTypedObject(_reply, NPRoom.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isReady() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isReady, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int decodes as true, matching the 1 the Stub writes for true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void silencePlayer(int playerId, IOperationResultCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The id comes before the callback, matching the read order in onTransact.
                    _data.writeInt(playerId);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_silencePlayer, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startGame(IOperationResultCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the callback is written after the token, so onTransact reads the binder
                    // right away.
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_startGame, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void invitePlayer(int playerId, IOperationResultCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(playerId);
                    // Same order as silencePlayer: id, then callback.
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_invitePlayer, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean exit(IOperationResultCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // exit writes only the callback, and its boolean comes back in the reply after
                    // the exception header.
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_exit, _data, _reply, 0);
                    _reply.readException();
                    // The value is read after readException has confirmed that no exception was
                    // reported.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void kickOutPlayer(int playerId, IOperationResultCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(playerId);
                    // Same int-then-binder layout as invitePlayer and silencePlayer.
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_kickOutPlayer, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getPlayerRole() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getPlayerRole, _data, _reply, 0);
                    _reply.readException();
                    // Read straight from the reply with no conversion.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void updatePlayerRole(int role, IOperationResultCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // role is written first and the callback second, matching the updatePlayerRole
                    // case in onTransact.
                    _data.writeInt(role);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_updatePlayerRole, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void readyGame(IOperationResultCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the callback binder is sent, as in startGame.
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_readyGame, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getPlayerId() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getPlayerId, _data, _reply, 0);
                    _reply.readException();
                    // The player id is read as a plain int after the exception header.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isRoomOwner() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isRoomOwner, _data, _reply, 0);
                    _reply.readException();
                    // Decoded with the same nonzero test as the other boolean results.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isSilenced() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isSilenced, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isSilencedPlayer(int playerId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The single int argument is written right after the token.
                    _data.writeInt(playerId);
                    mRemote.transact(Stub.TRANSACTION_isSilencedPlayer, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isShutPlayer(int playerId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same request layout as isSilencedPlayer, but sent under a different
                    // transaction code.
                    _data.writeInt(playerId);
                    mRemote.transact(Stub.TRANSACTION_isShutPlayer, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void addShutPlayerId(int playerId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the id is sent. The reply is still read so that an exception reported
                    // by the other side reaches the caller.
                    _data.writeInt(playerId);
                    mRemote.transact(Stub.TRANSACTION_addShutPlayerId, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removeShutPlayerId(int playerId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Mirrors addShutPlayerId. The call differs only in its transaction code.
                    _data.writeInt(playerId);
                    mRemote.transact(Stub.TRANSACTION_removeShutPlayerId, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerGameLaunchCallback(long handle, long callbackHandle, IGameLaunchCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // handle, callbackHandle and then the callback must be written in this order
                    // to match the reads in the registerGameLaunchCallback case.
                    _data.writeLong(handle);
                    _data.writeLong(callbackHandle);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_registerGameLaunchCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterGameLaunchCallback(long callbackHandle) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only callbackHandle is sent, matching the single readLong in the Stub.
                    _data.writeLong(callbackHandle);
                    mRemote.transact(Stub.TRANSACTION_unregisterGameLaunchCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerExitRoomCallback(long handle, long callbackHandle, IExitRoomCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same three-value order as the other register calls, read back the same way
                    // by the Stub.
                    _data.writeLong(handle);
                    _data.writeLong(callbackHandle);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_registerExitRoomCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterExitRoomCallback(long callbackHandle) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The single long after the token is all the Stub reads for this code.
                    _data.writeLong(callbackHandle);
                    mRemote.transact(Stub.TRANSACTION_unregisterExitRoomCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerRoomInfoUpdateCallback(long handle, long callbackHandle, IRoomInfoUpdateCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // handle first, then callbackHandle, then the callback binder.
                    _data.writeLong(handle);
                    _data.writeLong(callbackHandle);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_registerRoomInfoUpdateCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterRoomInfoUpdateCallback(long callbackHandle) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // callbackHandle alone identifies what is being removed on this call.
                    _data.writeLong(callbackHandle);
                    mRemote.transact(Stub.TRANSACTION_unregisterRoomInfoUpdateCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerChatMessageCallback(long handle, long callbackHandle, IChatMessageCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The longs come before the callback binder, as in every register call here.
                    _data.writeLong(handle);
                    _data.writeLong(callbackHandle);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_registerChatMessageCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterChatMessageCallback(long callbackHandle) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends callbackHandle only.
                    _data.writeLong(callbackHandle);
                    mRemote.transact(Stub.TRANSACTION_unregisterChatMessageCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerRoomNotifyMessageCallback(long handle, long callbackHandle, IRoomNotifyMessageCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same layout as the other register calls, with the notify callback written
                    // last.
                    _data.writeLong(handle);
                    _data.writeLong(callbackHandle);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_registerRoomNotifyMessageCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterRoomNotifyMessageCallback(long callbackHandle) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // One long after the token, as in the other unregister calls.
                    _data.writeLong(callbackHandle);
                    mRemote.transact(Stub.TRANSACTION_unregisterRoomNotifyMessageCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerPlayerStatusChangeCallback(long handle, long callbackHandle, IPlayerStatusChangeCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Last register call. It writes the same two longs and then the status
                    // callback.
                    _data.writeLong(handle);
                    _data.writeLong(callbackHandle);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_registerPlayerStatusChangeCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterPlayerStatusChangeCallback(long callbackHandle) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends callbackHandle under the highest transaction code.
                    _data.writeLong(callbackHandle);
                    mRemote.transact(Stub.TRANSACTION_unregisterPlayerStatusChangeCallback, _data, _reply, 0);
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
    class Default implements IGameCenterRoomHandler {
        /**
         * Returns null because no binder stands behind this object, so code that passes asBinder()
         * on must handle null.
         */
        @Override
        public android.os.IBinder asBinder() {
            return null;
        }

        /**
         * false, the same value that a 0 int decodes to on the wire.
         */
        @Override
        public boolean getCurrentRoomInfo() throws android.os.RemoteException {
            return false;
        }

        /**
         * Does nothing and never calls the callback, so a caller that waits on the callback gets
         * no answer.
         */
        @Override
        public void sendChatMessage(String message, IOperationResultCallback callback) throws android.os.RemoteException {
        }

        /**
         * Returns null rather than an empty list, so a caller that iterates the result must check
         * it first.
         */
        @Override
        public List<ChatMessage> getChatMessages() throws android.os.RemoteException {
            return null;
        }

        /**
         * null, the same value a caller receives over the wire when no room is present.
         */
        @Override
        public NPRoom getNpRoom() throws android.os.RemoteException {
            return null;
        }

        @Override
        public boolean isReady() throws android.os.RemoteException {
            return false;
        }

        /**
         * The id and callback are ignored, and the callback is never invoked.
         */
        @Override
        public void silencePlayer(int playerId, IOperationResultCallback callback) throws android.os.RemoteException {
        }

        @Override
        public void startGame(IOperationResultCallback callback) throws android.os.RemoteException {
        }

        @Override
        public void invitePlayer(int playerId, IOperationResultCallback callback) throws android.os.RemoteException {
        }

        /**
         * Reports false and never invokes the callback.
         */
        @Override
        public boolean exit(IOperationResultCallback callback) throws android.os.RemoteException {
            return false;
        }

        @Override
        public void kickOutPlayer(int playerId, IOperationResultCallback callback) throws android.os.RemoteException {
        }

        /**
         * 0 for the role. getPlayerId below also returns 0.
         */
        @Override
        public int getPlayerRole() throws android.os.RemoteException {
            return 0;
        }

        @Override
        public void updatePlayerRole(int role, IOperationResultCallback callback) throws android.os.RemoteException {
        }

        @Override
        public void readyGame(IOperationResultCallback callback) throws android.os.RemoteException {
        }

        @Override
        public int getPlayerId() throws android.os.RemoteException {
            return 0;
        }

        @Override
        public boolean isRoomOwner() throws android.os.RemoteException {
            return false;
        }

        @Override
        public boolean isSilenced() throws android.os.RemoteException {
            return false;
        }

        @Override
        public boolean isSilencedPlayer(int playerId) throws android.os.RemoteException {
            return false;
        }

        /**
         * Always false here, even after addShutPlayerId, because the add and remove methods store
         * nothing.
         */
        @Override
        public boolean isShutPlayer(int playerId) throws android.os.RemoteException {
            return false;
        }

        /**
         * Shut-list changes are discarded, so isShutPlayer keeps returning false.
         */
        @Override
        public void addShutPlayerId(int playerId) throws android.os.RemoteException {
        }

        @Override
        public void removeShutPlayerId(int playerId) throws android.os.RemoteException {
        }

        /**
         * The registration is dropped: the callback is neither stored nor ever invoked, and both
         * handles are ignored.
         */
        @Override
        public void registerGameLaunchCallback(long handle, long callbackHandle, IGameLaunchCallback callback) throws android.os.RemoteException {
        }

        @Override
        public void unregisterGameLaunchCallback(long callbackHandle) throws android.os.RemoteException {
        }

        @Override
        public void registerExitRoomCallback(long handle, long callbackHandle, IExitRoomCallback callback) throws android.os.RemoteException {
        }

        @Override
        public void unregisterExitRoomCallback(long callbackHandle) throws android.os.RemoteException {
        }

        @Override
        public void registerRoomInfoUpdateCallback(long handle, long callbackHandle, IRoomInfoUpdateCallback callback) throws android.os.RemoteException {
        }

        @Override
        public void unregisterRoomInfoUpdateCallback(long callbackHandle) throws android.os.RemoteException {
        }

        @Override
        public void registerChatMessageCallback(long handle, long callbackHandle, IChatMessageCallback callback) throws android.os.RemoteException {
        }

        @Override
        public void unregisterChatMessageCallback(long callbackHandle) throws android.os.RemoteException {
        }

        @Override
        public void registerRoomNotifyMessageCallback(long handle, long callbackHandle, IRoomNotifyMessageCallback callback) throws android.os.RemoteException {
        }

        @Override
        public void unregisterRoomNotifyMessageCallback(long callbackHandle) throws android.os.RemoteException {
        }

        @Override
        public void registerPlayerStatusChangeCallback(long handle, long callbackHandle, IPlayerStatusChangeCallback callback) throws android.os.RemoteException {
        }

        /**
         * Unregistering is also a no-op, so calls in any order, or with handles that were never
         * registered, have no effect.
         */
        @Override
        public void unregisterPlayerStatusChangeCallback(long callbackHandle) throws android.os.RemoteException {
        }
    }
}
