/*
 * Declares the cross-process contract for a netplay client: connecting to a LAN or online server,
 * registering and removing event callbacks, Mame card requests, the ready, start and restart flow,
 * and player queries. Callers get an instance from Stub.asInterface. For a remote binder, Proxy
 * writes the interface token and the arguments into a Parcel, sends them under a fixed transaction
 * code, and reads back an exception header and then the result. Stub.onTransact checks the token,
 * reads the arguments in the same order, calls the subclass method, and writes the header and then
 * the result. Lists use the _Parcel layout, booleans travel as ints, and callbacks travel as
 * binders.
 */
package com.galdanix.runtime.netplay.client;

import com.galdanix.runtime.netplay.client.callbacks.IClientConnectStatusChangeCallback;
import com.galdanix.runtime.netplay.client.callbacks.IExitClientCallback;
import com.galdanix.runtime.netplay.client.callbacks.IGameRestartRequestCallback;
import com.galdanix.runtime.netplay.client.callbacks.IGameRestartRequesterResultCallback;
import com.galdanix.runtime.netplay.client.callbacks.IGameStartCallback;
import com.galdanix.runtime.netplay.client.callbacks.IGameStateBackupCallback;
import com.galdanix.runtime.netplay.client.callbacks.ILoadingStateCallback;
import com.galdanix.runtime.netplay.client.callbacks.ILoginOnlineRoomCallback;
import com.galdanix.runtime.netplay.client.callbacks.IMameCardChangeCallback;
import com.galdanix.runtime.netplay.client.callbacks.INetStatusUpdateCallback;
import com.galdanix.runtime.netplay.client.callbacks.IOnlineRoomInfoUpdateCallback;
import com.galdanix.runtime.netplay.client.callbacks.IPlayerReadyStatusChangeCallback;
import com.galdanix.runtime.netplay.model.NPMameCard;
import com.galdanix.runtime.netplay.model.NPPlayer;

import java.util.List;

/**
 * Binder interface of the netplay client. NetplayClientHandler is the Stub, living in the process
 * that bound NPService; the room screens and the game activities reach it through this interface,
 * possibly from another process. Callbacks are registered under the caller's process id and a key
 * of its choosing, and removed by that key.
 */
public interface INetplayClientHandler extends android.os.IInterface {
    /**
     * Written as the interface token on every call and checked by the Stub.
     */
    String DESCRIPTOR = "com.galdanix.runtime.netplay.client.INetplayClientHandler";

    /**
     * Destroys the client and releases its native resources.
     */
    void destroy() throws android.os.RemoteException;

    /**
     * Connects to a LAN server.
     */
    boolean connect2LocalServer(String deviceId, int port, int protectedMode, int connType, int gameId, String clientIP, String clientName, int roomSecurity) throws android.os.RemoteException;

    /**
     * Connects to the online netplay server of a game center room.
     */
    boolean connect2RemoteServer(String serverHost, int serverPort, int protectedMode, int connType, int gameId, String clientIP, String clientName, int roomSecurity, int maxPing, int requirePassword, int passwordValue, String clientVersion, String clientIdentifier, int isValid) throws android.os.RemoteException;

    /**
     * All twelve register methods share this shape: clientId and a second long, each sent with
     * writeLong, then the callback as a binder. Neither Proxy nor Stub interprets the second long.
     * It reaches the implementation exactly as sent, so its meaning is set there. A null callback
     * is written as a null binder, and the Stub passes the implementation whatever the callback's
     * asInterface makes of that null.
     */
    void registerClientConnectStatusChangeCallback(long clientId, long clientSlot, IClientConnectStatusChangeCallback callback) throws android.os.RemoteException;

    /**
     * netType goes in the second slot, between clientId and the callback. Proxy writes it and the
     * Stub reads it at that position, so changing the parameter order means editing both sides and
     * the Default class together.
     */
    void registerNetStatusUpdateCallback(long clientId, long netType, INetStatusUpdateCallback callback) throws android.os.RemoteException;

    /**
     * The listener crosses as a binder rather than a copy, so when the implementation calls it,
     * the call goes back into the process that registered it. mameCardId rides in the second slot
     * as a plain long.
     */
    void registerMameCardChangeCallback(long clientId, long mameCardId, IMameCardChangeCallback callback) throws android.os.RemoteException;

    /**
     * snapshotId is carried in the second slot. Removal through
     * unregisterGameRestartRequestCallback sends only clientId, so snapshotId plays no part in
     * deciding what is removed.
     */
    void registerGameRestartRequestCallback(long clientId, long snapshotId, IGameRestartRequestCallback callback) throws android.os.RemoteException;

    /**
     * assetPtr is sent as a plain 64-bit long. The binder layer copies only the number, so
     * whatever meaning it has must hold in the process that receives it.
     */
    void registerLoginOnlineRoomCallback(long clientId, long assetPtr, ILoginOnlineRoomCallback callback) throws android.os.RemoteException;

    /**
     * readyStatus is a long here, while the request methods below use ints and booleans. It is
     * written with writeLong and read with readLong, so both sides move eight bytes for it.
     */
    void registerPlayerReadyStatusChangeCallback(long clientId, long readyStatus, IPlayerReadyStatusChangeCallback callback) throws android.os.RemoteException;

    /**
     * startSignal travels in the second slot. Calling this again is a new transaction with its own
     * callback binder. How a repeat registration under the same clientId is treated is decided by
     * the implementation, not by this interface.
     */
    void registerGameStartCallback(long clientId, long startSignal, IGameStartCallback callback) throws android.os.RemoteException;

    /**
     * roomUserList is a long, not a list. Player objects cross only through getPlayers, which
     * returns NPPlayer values in the _Parcel list layout.
     */
    void registerOnlineRoomInfoUpdateCallback(long clientId, long roomUserList, IOnlineRoomInfoUpdateCallback callback) throws android.os.RemoteException;

    /**
     * positionPtr occupies the second slot. This registration has its own code, offset 11,
     * separate from the restart-request registration at offset 6, so the Stub dispatches each one
     * to its own method.
     */
    void registerGameRestartRequesterResultCallback(long clientId, long positionPtr, IGameRestartRequesterResultCallback callback) throws android.os.RemoteException;

    /**
     * buffer is a long value, so this call carries no byte data: only the number itself, clientId
     * and the callback binder cross.
     */
    void registerGameStateBackupCallback(long clientId, long buffer, IGameStateBackupCallback callback) throws android.os.RemoteException;

    /**
     * gameInfo sits in the second slot. This method is at offset 13, and its removal,
     * unregisterOnLoadingStateCallback, is at offset 25.
     */
    void registerOnLoadingStateCallback(long clientId, long gameInfo, ILoadingStateCallback callback) throws android.os.RemoteException;

    /**
     * This is the last register method, at offset 14. The unregister methods begin directly at
     * offset 15, so inserting a method here instead of appending one at the end would shift every
     * later code.
     */
    void registerExitClientCallback(long clientId, long ethernetId, IExitClientCallback callback) throws android.os.RemoteException;

    /**
     * All twelve unregister methods send clientId alone, so removal is keyed on that value only.
     * Their codes run from offset 15 to 26 but follow a different order from the register methods.
     * For example, this one is 15 and unregisterGameRestartRequestCallback is 16, while
     * unregisterNetStatusUpdateCallback is 22 although its registration is 4. Pair them by name,
     * never by position.
     */
    void unregisterClientConnectStatusChangeCallback(long clientId) throws android.os.RemoteException;

    /**
     * The Stub writes no result for unregister calls. The caller learns only whether an exception
     * came back, not whether anything was registered under clientId.
     */
    void unregisterGameRestartRequestCallback(long clientId) throws android.os.RemoteException;

    /**
     * Only clientId is sent. The mameCardId given at registration is not sent again here.
     */
    void unregisterMameCardChangeCallback(long clientId) throws android.os.RemoteException;

    void unregisterLoginOnlineRoomCallback(long clientId) throws android.os.RemoteException;

    void unregisterPlayerReadyStatusChangeCallback(long clientId) throws android.os.RemoteException;

    void unregisterGameStartCallback(long clientId) throws android.os.RemoteException;

    void unregisterOnlineRoomInfoUpdateCallback(long clientId) throws android.os.RemoteException;

    /**
     * Registration is at offset 4 but removal is at offset 22, near the end of the unregister
     * group. The two codes have no numeric relation.
     */
    void unregisterNetStatusUpdateCallback(long clientId) throws android.os.RemoteException;

    void unregisterGameRestartRequesterResultCallback(long clientId) throws android.os.RemoteException;

    void unregisterGameStateBackupCallback(long clientId) throws android.os.RemoteException;

    void unregisterOnLoadingStateCallback(long clientId) throws android.os.RemoteException;

    /**
     * This is the last unregister, offset 26. The Mame card requests follow from offset 27.
     */
    void unregisterExitClientCallback(long clientId) throws android.os.RemoteException;

    /**
     * filename crosses as a Parcel string and may be null. The boolean result comes back as an
     * int, and Proxy treats any non-zero value as true.
     */
    boolean requestMameCardCreate(String filename) throws android.os.RemoteException;

    /**
     * This has the same wire shape as requestMameCardCreate, one string in and one int flag back,
     * under its own code at offset 28.
     */
    boolean requestMameCardInsert(String filename) throws android.os.RemoteException;

    /**
     * Only the interface token is sent. The result is the single int in the reply after the
     * exception header.
     */
    boolean requestMameCardEject() throws android.os.RemoteException;

    /**
     * The reply holds a count, -1 for a null list, then each NPMameCard behind its own presence
     * flag. Proxy rebuilds the list with createTypedArrayList, so a null list from the
     * implementation arrives as null and an empty one arrives as an empty list.
     */
    List<NPMameCard> getMameCardInfos() throws android.os.RemoteException;

    /**
     * true agrees to the restart, false declines it.
     */
    boolean responseGameRestartRequest(boolean agree) throws android.os.RemoteException;

    /**
     * The arguments go out as int bufferSize, int identifier, then the md5Hash string. The Stub
     * reads them back in that order, so reordering the parameters requires changing both sides.
     */
    boolean requestBackupComplete(int bufferSize, int identifier, String md5Hash) throws android.os.RemoteException;

    /**
     * requestStartGame, requestReadyGame and requestResetGame each send no arguments and get back
     * one boolean. Any context they need must already be held by the implementation.
     */
    boolean requestStartGame() throws android.os.RemoteException;

    boolean requestReadyGame() throws android.os.RemoteException;

    boolean requestResetGame() throws android.os.RemoteException;

    /**
     * playerRole is sent as a plain int with no range check on either side. getPlayerRole returns
     * whatever int the implementation reports.
     */
    boolean requestUpdatePlayerRole(int playerRole) throws android.os.RemoteException;

    /**
     * The reply is the exception header followed by one raw int, returned unchanged. Unlike the
     * boolean methods, no 0/1 folding is applied.
     */
    int getPlayerId() throws android.os.RemoteException;

    int getPlayerRole() throws android.os.RemoteException;

    /**
     * This uses the same list layout as getMameCardInfos, with NPPlayer.CREATOR on the reading
     * side. Null and empty lists stay distinct.
     */
    List<NPPlayer> getPlayers() throws android.os.RemoteException;

    /**
     * The reply holds only the boolean and no room data. Room details have to reach the caller
     * another way, such as a registered callback.
     */
    boolean requestRoomInfo() throws android.os.RemoteException;

    boolean isClientRunning() throws android.os.RemoteException;

    /**
     * exit returns a boolean, while destroy returns nothing. Both send only the token.
     */
    boolean exit() throws android.os.RemoteException;

    /**
     * enable crosses as int 1 or 0, and the Stub reads any non-zero value as true.
     */
    void setUploader(boolean enable) throws android.os.RemoteException;

    /**
     * path crosses as a string, and nothing comes back but the exception header.
     */
    void setDefaultStatePath(String path) throws android.os.RemoteException;

    void setCachePath(String cachePath) throws android.os.RemoteException;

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
            // A null list is written as -1 so that the reader can tell it from an empty list,
            // which is written as count 0 with no elements after it.
            if (_list == null) {
                _parcel.writeInt(-1);
            } else {
                // The size is read once, so the count written matches the number of elements
                // written as long as the list does not change during the loop.
                final int _N = _list.size();
                _parcel.writeInt(_N);
                for (int _i = 0; _i < _N; _i++) {
                    // Each element gets its own flag. For example, a list of two players whose
                    // second entry is null is written as 2, then 1 and the first player's fields,
                    // then 0. The reader gets a two-element list whose second entry is null.
                    INetplayClientHandler._Parcel.writeTypedObject(_parcel, _list.get(_i), _flags);
                }
            }
        }

        /**
         * A flag of 0 means null, and nothing further is consumed.
         */
        static private <T> T readTypedObject(android.os.Parcel _parcel, android.os.Parcelable.Creator<T> c) {
            // The flag int is read first. Any non-zero flag, not only 1, makes the Creator read an
            // object.
            if (_parcel.readInt() != 0) {
                // The Creator must consume exactly the fields that the object's writeToParcel
                // wrote. Otherwise every later value in the Parcel is read from the wrong
                // position.
                return c.createFromParcel(_parcel);
            } else {
                return null;
            }
        }

        /**
         * Writes 1 then the object, or just 0 for null.
         */
        static private <T extends android.os.Parcelable> void writeTypedObject(android.os.Parcel _parcel, T _value, int _flags) {
            // The leading 1 tells readTypedObject, or createTypedArrayList on the Proxy side, to
            // call the Creator. The flags value is passed through unchanged to writeToParcel.
            if (_value != null) {
                _parcel.writeInt(1);
                _value.writeToParcel(_parcel, _flags);
            } else {
                // Only the 0 is written, so a null costs one int, and the reader consumes nothing
                // more for it.
                _parcel.writeInt(0);
            }
        }
    }

    /**
     * Server side. Subclasses implement the methods, and onTransact decodes each call and writes
     * the reply.
     */
    public abstract static class Stub extends android.os.Binder implements INetplayClientHandler {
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
        public static INetplayClientHandler asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check guards the cast. An object attached under DESCRIPTOR that does
            // not implement this interface is wrapped in a Proxy instead of being cast.
            if (((iin != null) && (iin instanceof INetplayClientHandler))) {
                return ((INetplayClientHandler) iin);
            }
            // A new Proxy is made on every call. It holds only the binder, so several proxies for
            // one binder behave the same.
            return new INetplayClientHandler.Stub.Proxy(obj);
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and must stay identical in Stub and Proxy;
         * a new method is appended at the end so the existing codes keep their numbers.
         */
        static final int TRANSACTION_destroy = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        /**
         * FIRST_CALL_TRANSACTION is 1, so destroy is code 1 and this is code 2. Proxy and Stub
         * both use these constants, so within this file the two sides cannot disagree on a number.
         */
        static final int TRANSACTION_connect2LocalServer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_connect2RemoteServer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_registerClientConnectStatusChangeCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_registerNetStatusUpdateCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_registerMameCardChangeCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_registerGameRestartRequestCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_registerLoginOnlineRoomCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_registerPlayerReadyStatusChangeCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_registerGameStartCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_registerOnlineRoomInfoUpdateCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_registerGameRestartRequesterResultCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_registerGameStateBackupCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_registerOnLoadingStateCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_registerExitClientCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
        /**
         * The unregister codes, offsets 15 to 26, list the callback kinds in their own order. Keep
         * each name's number as it is, because a peer built from the same interface dispatches by
         * number.
         */
        static final int TRANSACTION_unregisterClientConnectStatusChangeCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_unregisterGameRestartRequestCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_unregisterMameCardChangeCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 17);
        static final int TRANSACTION_unregisterLoginOnlineRoomCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 18);
        static final int TRANSACTION_unregisterPlayerReadyStatusChangeCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 19);
        static final int TRANSACTION_unregisterGameStartCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 20);
        static final int TRANSACTION_unregisterOnlineRoomInfoUpdateCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 21);
        static final int TRANSACTION_unregisterNetStatusUpdateCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 22);
        static final int TRANSACTION_unregisterGameRestartRequesterResultCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 23);
        static final int TRANSACTION_unregisterGameStateBackupCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 24);
        static final int TRANSACTION_unregisterOnLoadingStateCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 25);
        static final int TRANSACTION_unregisterExitClientCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 26);
        /**
         * Offsets 27 to 30 cover creating, inserting and ejecting a Mame card and the card list
         * query.
         */
        static final int TRANSACTION_requestMameCardCreate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 27);
        static final int TRANSACTION_requestMameCardInsert = (android.os.IBinder.FIRST_CALL_TRANSACTION + 28);
        static final int TRANSACTION_requestMameCardEject = (android.os.IBinder.FIRST_CALL_TRANSACTION + 29);
        static final int TRANSACTION_getMameCardInfos = (android.os.IBinder.FIRST_CALL_TRANSACTION + 30);
        static final int TRANSACTION_responseGameRestartRequest = (android.os.IBinder.FIRST_CALL_TRANSACTION + 31);
        static final int TRANSACTION_requestBackupComplete = (android.os.IBinder.FIRST_CALL_TRANSACTION + 32);
        static final int TRANSACTION_requestStartGame = (android.os.IBinder.FIRST_CALL_TRANSACTION + 33);
        static final int TRANSACTION_requestReadyGame = (android.os.IBinder.FIRST_CALL_TRANSACTION + 34);
        static final int TRANSACTION_requestResetGame = (android.os.IBinder.FIRST_CALL_TRANSACTION + 35);
        static final int TRANSACTION_requestUpdatePlayerRole = (android.os.IBinder.FIRST_CALL_TRANSACTION + 36);
        static final int TRANSACTION_getPlayerId = (android.os.IBinder.FIRST_CALL_TRANSACTION + 37);
        static final int TRANSACTION_getPlayerRole = (android.os.IBinder.FIRST_CALL_TRANSACTION + 38);
        static final int TRANSACTION_getPlayers = (android.os.IBinder.FIRST_CALL_TRANSACTION + 39);
        static final int TRANSACTION_requestRoomInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 40);
        static final int TRANSACTION_isClientRunning = (android.os.IBinder.FIRST_CALL_TRANSACTION + 41);
        static final int TRANSACTION_exit = (android.os.IBinder.FIRST_CALL_TRANSACTION + 42);
        static final int TRANSACTION_setUploader = (android.os.IBinder.FIRST_CALL_TRANSACTION + 43);
        static final int TRANSACTION_setDefaultStatePath = (android.os.IBinder.FIRST_CALL_TRANSACTION + 44);
        /**
         * This is the highest code, offset 45, giving 46 codes in all, one per interface method. A
         * new method would take offset 46.
         */
        static final int TRANSACTION_setCachePath = (android.os.IBinder.FIRST_CALL_TRANSACTION + 45);

        /**
         * The Stub is itself the binder. Handing it to another process sends this object's
         * identity, and asInterface on the receiving side wraps it in a Proxy.
         */
        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // The first switch handles only INTERFACE_TRANSACTION. Every other code goes on to the
            // token check and the second switch.
            switch (code) {
                // The descriptor query carries no interface token, so it is answered first.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            // Only codes in the user call range carry an interface token. Codes outside it skip
            // enforceInterface, match no case below and end at super.onTransact.
            if ((code >= android.os.IBinder.FIRST_CALL_TRANSACTION) && (code <= android.os.IBinder.LAST_CALL_TRANSACTION)) {
                // enforceInterface reads the token that Proxy wrote with writeInterfaceToken and
                // throws SecurityException if it names another interface. A parcel meant for a
                // different service therefore never reaches the argument reads below.
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                // destroy takes no arguments and returns nothing. writeNoException runs only after
                // the call returns, so if destroy throws, no success header is written.
                case TRANSACTION_destroy: {
                    this.destroy();
                    reply.writeNoException();
                    return true;
                }
                // Code 2. The eight values are read in the Proxy's write order: a string, four
                // ints, two strings, then an int.
                case TRANSACTION_connect2LocalServer: {
                    String _arg0;
                    // Arguments are read in exactly the order the Proxy wrote them.
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    int _arg2;
                    _arg2 = data.readInt();
                    int _arg3;
                    _arg3 = data.readInt();
                    int _arg4;
                    _arg4 = data.readInt();
                    String _arg5;
                    _arg5 = data.readString();
                    String _arg6;
                    _arg6 = data.readString();
                    int _arg7;
                    _arg7 = data.readInt();
                    // The call runs only after all eight locals are filled, so the implementation
                    // always receives a complete argument set in declaration order.
                    boolean _result = this.connect2LocalServer(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7);
                    reply.writeNoException();
                    // The header comes first and the result second, which is the order Proxy reads
                    // them: readException, then readInt.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                // Fourteen values, in the order string, four ints, two strings, four ints, two
                // strings, int. Each read must match the Proxy's write in type and position, or
                // every later value shifts.
                case TRANSACTION_connect2RemoteServer: {
                    String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    int _arg2;
                    _arg2 = data.readInt();
                    int _arg3;
                    _arg3 = data.readInt();
                    int _arg4;
                    _arg4 = data.readInt();
                    String _arg5;
                    _arg5 = data.readString();
                    String _arg6;
                    _arg6 = data.readString();
                    int _arg7;
                    _arg7 = data.readInt();
                    int _arg8;
                    _arg8 = data.readInt();
                    int _arg9;
                    _arg9 = data.readInt();
                    int _arg10;
                    _arg10 = data.readInt();
                    String _arg11;
                    _arg11 = data.readString();
                    String _arg12;
                    _arg12 = data.readString();
                    int _arg13;
                    _arg13 = data.readInt();
                    // The locals are passed in the order they were read, so _arg0 is serverHost
                    // and _arg13 is isValid.
                    boolean _result = this.connect2RemoteServer(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9, _arg10, _arg11, _arg12, _arg13);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                // Each register case reads two longs and then a binder. The binder is converted
                // into the callback interface through that callback's own Stub.asInterface before
                // the implementation sees it.
                case TRANSACTION_registerClientConnectStatusChangeCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    IClientConnectStatusChangeCallback _arg2;
                    // readStrongBinder returns the binder that writeStrongInterface placed in the
                    // Parcel, or null if the Proxy was given a null callback.
                    _arg2 = IClientConnectStatusChangeCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerClientConnectStatusChangeCallback(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerNetStatusUpdateCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    INetStatusUpdateCallback _arg2;
                    _arg2 = INetStatusUpdateCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerNetStatusUpdateCallback(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerMameCardChangeCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    IMameCardChangeCallback _arg2;
                    _arg2 = IMameCardChangeCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerMameCardChangeCallback(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerGameRestartRequestCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    IGameRestartRequestCallback _arg2;
                    _arg2 = IGameRestartRequestCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerGameRestartRequestCallback(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerLoginOnlineRoomCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    ILoginOnlineRoomCallback _arg2;
                    _arg2 = ILoginOnlineRoomCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerLoginOnlineRoomCallback(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerPlayerReadyStatusChangeCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    IPlayerReadyStatusChangeCallback _arg2;
                    _arg2 = IPlayerReadyStatusChangeCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerPlayerReadyStatusChangeCallback(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerGameStartCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    IGameStartCallback _arg2;
                    _arg2 = IGameStartCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerGameStartCallback(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerOnlineRoomInfoUpdateCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    IOnlineRoomInfoUpdateCallback _arg2;
                    _arg2 = IOnlineRoomInfoUpdateCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerOnlineRoomInfoUpdateCallback(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerGameRestartRequesterResultCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    IGameRestartRequesterResultCallback _arg2;
                    _arg2 = IGameRestartRequesterResultCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerGameRestartRequesterResultCallback(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerGameStateBackupCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    IGameStateBackupCallback _arg2;
                    _arg2 = IGameStateBackupCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerGameStateBackupCallback(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerOnLoadingStateCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    ILoadingStateCallback _arg2;
                    _arg2 = ILoadingStateCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerOnLoadingStateCallback(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerExitClientCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    IExitClientCallback _arg2;
                    _arg2 = IExitClientCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerExitClientCallback(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                // Each unregister case reads one long and writes only the header, because these
                // methods return nothing.
                case TRANSACTION_unregisterClientConnectStatusChangeCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    this.unregisterClientConnectStatusChangeCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterGameRestartRequestCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    this.unregisterGameRestartRequestCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterMameCardChangeCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    this.unregisterMameCardChangeCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterLoginOnlineRoomCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    this.unregisterLoginOnlineRoomCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterPlayerReadyStatusChangeCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    this.unregisterPlayerReadyStatusChangeCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterGameStartCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    this.unregisterGameStartCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterOnlineRoomInfoUpdateCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    this.unregisterOnlineRoomInfoUpdateCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterNetStatusUpdateCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    this.unregisterNetStatusUpdateCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterGameRestartRequesterResultCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    this.unregisterGameRestartRequesterResultCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterGameStateBackupCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    this.unregisterGameStateBackupCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterOnLoadingStateCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    this.unregisterOnLoadingStateCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterExitClientCallback: {
                    long _arg0;
                    _arg0 = data.readLong();
                    this.unregisterExitClientCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                // One string in, and the boolean out as int 1 or 0 after the header.
                case TRANSACTION_requestMameCardCreate: {
                    String _arg0;
                    _arg0 = data.readString();
                    boolean _result = this.requestMameCardCreate(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_requestMameCardInsert: {
                    String _arg0;
                    _arg0 = data.readString();
                    boolean _result = this.requestMameCardInsert(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_requestMameCardEject: {
                    boolean _result = this.requestMameCardEject();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                // PARCELABLE_WRITE_RETURN_VALUE is passed to each element's writeToParcel through
                // writeTypedList, marking every card as part of a return value.
                case TRANSACTION_getMameCardInfos: {
                    List<NPMameCard> _result = this.getMameCardInfos();
                    reply.writeNoException();
                    INetplayClientHandler._Parcel.writeTypedList(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                // The flag is read as 0 != readInt, so any non-zero int agrees and only 0
                // declines.
                case TRANSACTION_responseGameRestartRequest: {
                    boolean _arg0;
                    _arg0 = (0 != data.readInt());
                    boolean _result = this.responseGameRestartRequest(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                // Two ints and then a string are read, matching the Proxy's order: bufferSize,
                // identifier, md5Hash.
                case TRANSACTION_requestBackupComplete: {
                    int _arg0;
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    String _arg2;
                    _arg2 = data.readString();
                    boolean _result = this.requestBackupComplete(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_requestStartGame: {
                    boolean _result = this.requestStartGame();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_requestReadyGame: {
                    boolean _result = this.requestReadyGame();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_requestResetGame: {
                    boolean _result = this.requestResetGame();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_requestUpdatePlayerRole: {
                    int _arg0;
                    _arg0 = data.readInt();
                    boolean _result = this.requestUpdatePlayerRole(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                // The int result is written as is after the header, with no boolean mapping.
                // getPlayerRole below uses the same pattern.
                case TRANSACTION_getPlayerId: {
                    int _result = this.getPlayerId();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getPlayerRole: {
                    int _result = this.getPlayerRole();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // The player list is written with the same helper as the card list, so null
                // becomes -1 and each NPPlayer gets its own presence flag.
                case TRANSACTION_getPlayers: {
                    List<NPPlayer> _result = this.getPlayers();
                    reply.writeNoException();
                    INetplayClientHandler._Parcel.writeTypedList(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_requestRoomInfo: {
                    boolean _result = this.requestRoomInfo();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_isClientRunning: {
                    boolean _result = this.isClientRunning();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                // exit also answers with a boolean, written as 1 or 0 after the header.
                case TRANSACTION_exit: {
                    boolean _result = this.exit();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                // The boolean arrived as an int. setUploader returns nothing, so only the header
                // goes back.
                case TRANSACTION_setUploader: {
                    boolean _arg0;
                    _arg0 = (0 != data.readInt());
                    this.setUploader(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setDefaultStatePath: {
                    String _arg0;
                    _arg0 = data.readString();
                    this.setDefaultStatePath(_arg0);
                    reply.writeNoException();
                    return true;
                }
                // This is the last case. Any code above offset 45 finds no case here and goes to
                // super.onTransact.
                case TRANSACTION_setCachePath: {
                    String _arg0;
                    _arg0 = data.readString();
                    this.setCachePath(_arg0);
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
        private static class Proxy implements INetplayClientHandler {
            /**
             * This is the remote binder that every Proxy method calls transact on, and asBinder
             * returns this same object.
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
             * Answers from the constant without making a transaction.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void destroy() throws android.os.RemoteException {
                // Each call takes one parcel for the request and one for the reply from the pool.
                // Both are recycled in finally, even when transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    // The token must be written before any argument, because enforceInterface
                    // reads it first on the Stub side.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The code selects the matching case in Stub.onTransact, which reads the
                    // arguments in this method's write order.
                    mRemote.transact(Stub.TRANSACTION_destroy, _data, _reply, 0);
                    // readException reads the header that the Stub wrote. If the other side wrote
                    // an exception instead, readException throws it here in the caller's thread.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean connect2LocalServer(String deviceId, int port, int protectedMode, int connType, int gameId, String clientIP, String clientName, int roomSecurity) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(deviceId);
                    _data.writeInt(port);
                    _data.writeInt(protectedMode);
                    _data.writeInt(connType);
                    _data.writeInt(gameId);
                    _data.writeString(clientIP);
                    _data.writeString(clientName);
                    _data.writeInt(roomSecurity);
                    mRemote.transact(Stub.TRANSACTION_connect2LocalServer, _data, _reply, 0);
                    _reply.readException();
                    // Any non-zero int counts as true, so the result is false only when the Stub
                    // wrote 0.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                // _result is a local boolean, so recycling the reply parcel in finally does not
                // change it.
                return _result;
            }

            @Override
            public boolean connect2RemoteServer(String serverHost, int serverPort, int protectedMode, int connType, int gameId, String clientIP, String clientName, int roomSecurity, int maxPing, int requirePassword, int passwordValue, String clientVersion, String clientIdentifier, int isValid) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(serverHost);
                    _data.writeInt(serverPort);
                    _data.writeInt(protectedMode);
                    _data.writeInt(connType);
                    _data.writeInt(gameId);
                    _data.writeString(clientIP);
                    _data.writeString(clientName);
                    _data.writeInt(roomSecurity);
                    _data.writeInt(maxPing);
                    _data.writeInt(requirePassword);
                    _data.writeInt(passwordValue);
                    _data.writeString(clientVersion);
                    _data.writeString(clientIdentifier);
                    // isValid is the last value written, and the Stub reads it last into _arg13.
                    _data.writeInt(isValid);
                    mRemote.transact(Stub.TRANSACTION_connect2RemoteServer, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void registerClientConnectStatusChangeCallback(long clientId, long clientSlot, IClientConnectStatusChangeCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    _data.writeLong(clientSlot);
                    // writeStrongInterface writes the callback's binder, or a null binder when
                    // callback is null. The callback object itself is not copied, and the other
                    // side gets a reference it can call back through.
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_registerClientConnectStatusChangeCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerNetStatusUpdateCallback(long clientId, long netType, INetStatusUpdateCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    _data.writeLong(netType);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_registerNetStatusUpdateCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerMameCardChangeCallback(long clientId, long mameCardId, IMameCardChangeCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    _data.writeLong(mameCardId);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_registerMameCardChangeCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerGameRestartRequestCallback(long clientId, long snapshotId, IGameRestartRequestCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    _data.writeLong(snapshotId);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_registerGameRestartRequestCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerLoginOnlineRoomCallback(long clientId, long assetPtr, ILoginOnlineRoomCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    _data.writeLong(assetPtr);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_registerLoginOnlineRoomCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerPlayerReadyStatusChangeCallback(long clientId, long readyStatus, IPlayerReadyStatusChangeCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    _data.writeLong(readyStatus);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_registerPlayerReadyStatusChangeCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerGameStartCallback(long clientId, long startSignal, IGameStartCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    _data.writeLong(startSignal);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_registerGameStartCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerOnlineRoomInfoUpdateCallback(long clientId, long roomUserList, IOnlineRoomInfoUpdateCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    _data.writeLong(roomUserList);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_registerOnlineRoomInfoUpdateCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerGameRestartRequesterResultCallback(long clientId, long positionPtr, IGameRestartRequesterResultCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    _data.writeLong(positionPtr);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_registerGameRestartRequesterResultCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerGameStateBackupCallback(long clientId, long buffer, IGameStateBackupCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    _data.writeLong(buffer);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_registerGameStateBackupCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerOnLoadingStateCallback(long clientId, long gameInfo, ILoadingStateCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    _data.writeLong(gameInfo);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_registerOnLoadingStateCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerExitClientCallback(long clientId, long ethernetId, IExitClientCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    _data.writeLong(ethernetId);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_registerExitClientCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes the token and the single clientId long, matching the Stub case that reads one
             * long.
             */
            @Override
            public void unregisterClientConnectStatusChangeCallback(long clientId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    mRemote.transact(Stub.TRANSACTION_unregisterClientConnectStatusChangeCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterGameRestartRequestCallback(long clientId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    mRemote.transact(Stub.TRANSACTION_unregisterGameRestartRequestCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterMameCardChangeCallback(long clientId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    mRemote.transact(Stub.TRANSACTION_unregisterMameCardChangeCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterLoginOnlineRoomCallback(long clientId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    mRemote.transact(Stub.TRANSACTION_unregisterLoginOnlineRoomCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterPlayerReadyStatusChangeCallback(long clientId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    mRemote.transact(Stub.TRANSACTION_unregisterPlayerReadyStatusChangeCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterGameStartCallback(long clientId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    mRemote.transact(Stub.TRANSACTION_unregisterGameStartCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterOnlineRoomInfoUpdateCallback(long clientId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    mRemote.transact(Stub.TRANSACTION_unregisterOnlineRoomInfoUpdateCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterNetStatusUpdateCallback(long clientId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    mRemote.transact(Stub.TRANSACTION_unregisterNetStatusUpdateCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterGameRestartRequesterResultCallback(long clientId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    mRemote.transact(Stub.TRANSACTION_unregisterGameRestartRequesterResultCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterGameStateBackupCallback(long clientId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    mRemote.transact(Stub.TRANSACTION_unregisterGameStateBackupCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterOnLoadingStateCallback(long clientId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    mRemote.transact(Stub.TRANSACTION_unregisterOnLoadingStateCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterExitClientCallback(long clientId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    mRemote.transact(Stub.TRANSACTION_unregisterExitClientCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean requestMameCardCreate(String filename) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // filename is the only argument. A null filename is written as a null string
                    // and read back as null.
                    _data.writeString(filename);
                    mRemote.transact(Stub.TRANSACTION_requestMameCardCreate, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean requestMameCardInsert(String filename) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(filename);
                    mRemote.transact(Stub.TRANSACTION_requestMameCardInsert, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean requestMameCardEject() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is written, and the reply supplies the result.
                    mRemote.transact(Stub.TRANSACTION_requestMameCardEject, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * The Proxy sends no arguments and rebuilds the whole card list from the reply in one
             * call.
             */
            @Override
            public List<NPMameCard> getMameCardInfos() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                List<NPMameCard> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getMameCardInfos, _data, _reply, 0);
                    _reply.readException();
                    // createTypedArrayList reads the count and returns null for -1. For each
                    // element it reads the presence flag and calls NPMameCard.CREATOR only when
                    // the flag is non-zero.
                    _result = _reply.createTypedArrayList(NPMameCard.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean responseGameRestartRequest(boolean agree) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // agree becomes int 1 or 0, which matches the Stub's 0 != readInt test.
                    _data.writeInt(((agree) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_responseGameRestartRequest, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * The three arguments travel in parameter order, and the boolean result comes back as
             * an int.
             */
            @Override
            public boolean requestBackupComplete(int bufferSize, int identifier, String md5Hash) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // bufferSize and identifier are written as ints before md5Hash.
                    _data.writeInt(bufferSize);
                    _data.writeInt(identifier);
                    _data.writeString(md5Hash);
                    mRemote.transact(Stub.TRANSACTION_requestBackupComplete, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean requestStartGame() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_requestStartGame, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean requestReadyGame() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_requestReadyGame, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean requestResetGame() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_requestResetGame, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean requestUpdatePlayerRole(int playerRole) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // playerRole is written as a raw int, and the Stub reads it with readInt with
                    // no range check.
                    _data.writeInt(playerRole);
                    mRemote.transact(Stub.TRANSACTION_requestUpdatePlayerRole, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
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
                    // The int result is read as is, after the header.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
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
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * This is the same pattern as getMameCardInfos: no arguments, and a typed list in the
             * reply.
             */
            @Override
            public List<NPPlayer> getPlayers() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                List<NPPlayer> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getPlayers, _data, _reply, 0);
                    _reply.readException();
                    // The list is read the same way as in getMameCardInfos, using
                    // NPPlayer.CREATOR.
                    _result = _reply.createTypedArrayList(NPPlayer.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean requestRoomInfo() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_requestRoomInfo, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isClientRunning() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isClientRunning, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean exit() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_exit, _data, _reply, 0);
                    _reply.readException();
                    // A non-zero int means true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setUploader(boolean enable) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // enable is written as 1 or 0.
                    _data.writeInt(((enable) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_setUploader, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setDefaultStatePath(String path) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // path may be null. It is written and read as a nullable string.
                    _data.writeString(path);
                    mRemote.transact(Stub.TRANSACTION_setDefaultStatePath, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setCachePath(String cachePath) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // This is the last Proxy method, code offset 45. Nothing is read from the
                    // reply after the header.
                    _data.writeString(cachePath);
                    mRemote.transact(Stub.TRANSACTION_setCachePath, _data, _reply, 0);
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
    class Default implements INetplayClientHandler {
        @Override
        public android.os.IBinder asBinder() {
            // With no binder, this object cannot be written into a Parcel as a binder. It only
            // answers calls made on it directly.
            return null;
        }

        @Override
        public void destroy() throws android.os.RemoteException {
        }

        @Override
        public boolean connect2LocalServer(String deviceId, int port, int protectedMode, int connType, int gameId, String clientIP, String clientName, int roomSecurity) throws android.os.RemoteException {
            // Returns false without contacting any server.
            return false;
        }

        @Override
        public boolean connect2RemoteServer(String serverHost, int serverPort, int protectedMode, int connType, int gameId, String clientIP, String clientName, int roomSecurity, int maxPing, int requirePassword, int passwordValue, String clientVersion, String clientIdentifier, int isValid) throws android.os.RemoteException {
            return false;
        }

        /**
         * Accepts the callback but keeps no reference to it, so nothing is ever called back
         * through it.
         */
        @Override
        public void registerClientConnectStatusChangeCallback(long clientId, long clientSlot, IClientConnectStatusChangeCallback callback) throws android.os.RemoteException {
        }

        @Override
        public void registerNetStatusUpdateCallback(long clientId, long netType, INetStatusUpdateCallback callback) throws android.os.RemoteException {
        }

        @Override
        public void registerMameCardChangeCallback(long clientId, long mameCardId, IMameCardChangeCallback callback) throws android.os.RemoteException {
        }

        @Override
        public void registerGameRestartRequestCallback(long clientId, long snapshotId, IGameRestartRequestCallback callback) throws android.os.RemoteException {
        }

        @Override
        public void registerLoginOnlineRoomCallback(long clientId, long assetPtr, ILoginOnlineRoomCallback callback) throws android.os.RemoteException {
        }

        @Override
        public void registerPlayerReadyStatusChangeCallback(long clientId, long readyStatus, IPlayerReadyStatusChangeCallback callback) throws android.os.RemoteException {
        }

        @Override
        public void registerGameStartCallback(long clientId, long startSignal, IGameStartCallback callback) throws android.os.RemoteException {
        }

        @Override
        public void registerOnlineRoomInfoUpdateCallback(long clientId, long roomUserList, IOnlineRoomInfoUpdateCallback callback) throws android.os.RemoteException {
        }

        @Override
        public void registerGameRestartRequesterResultCallback(long clientId, long positionPtr, IGameRestartRequesterResultCallback callback) throws android.os.RemoteException {
        }

        @Override
        public void registerGameStateBackupCallback(long clientId, long buffer, IGameStateBackupCallback callback) throws android.os.RemoteException {
        }

        @Override
        public void registerOnLoadingStateCallback(long clientId, long gameInfo, ILoadingStateCallback callback) throws android.os.RemoteException {
        }

        @Override
        public void registerExitClientCallback(long clientId, long ethernetId, IExitClientCallback callback) throws android.os.RemoteException {
        }

        @Override
        public void unregisterClientConnectStatusChangeCallback(long clientId) throws android.os.RemoteException {
        }

        @Override
        public void unregisterGameRestartRequestCallback(long clientId) throws android.os.RemoteException {
        }

        @Override
        public void unregisterMameCardChangeCallback(long clientId) throws android.os.RemoteException {
        }

        @Override
        public void unregisterLoginOnlineRoomCallback(long clientId) throws android.os.RemoteException {
        }

        @Override
        public void unregisterPlayerReadyStatusChangeCallback(long clientId) throws android.os.RemoteException {
        }

        @Override
        public void unregisterGameStartCallback(long clientId) throws android.os.RemoteException {
        }

        @Override
        public void unregisterOnlineRoomInfoUpdateCallback(long clientId) throws android.os.RemoteException {
        }

        @Override
        public void unregisterNetStatusUpdateCallback(long clientId) throws android.os.RemoteException {
        }

        @Override
        public void unregisterGameRestartRequesterResultCallback(long clientId) throws android.os.RemoteException {
        }

        @Override
        public void unregisterGameStateBackupCallback(long clientId) throws android.os.RemoteException {
        }

        @Override
        public void unregisterOnLoadingStateCallback(long clientId) throws android.os.RemoteException {
        }

        @Override
        public void unregisterExitClientCallback(long clientId) throws android.os.RemoteException {
        }

        @Override
        public boolean requestMameCardCreate(String filename) throws android.os.RemoteException {
            return false;
        }

        @Override
        public boolean requestMameCardInsert(String filename) throws android.os.RemoteException {
            return false;
        }

        @Override
        public boolean requestMameCardEject() throws android.os.RemoteException {
            return false;
        }

        @Override
        public List<NPMameCard> getMameCardInfos() throws android.os.RemoteException {
            // Returns null rather than an empty list, so callers must check for null before
            // iterating.
            return null;
        }

        @Override
        public boolean responseGameRestartRequest(boolean agree) throws android.os.RemoteException {
            return false;
        }

        @Override
        public boolean requestBackupComplete(int bufferSize, int identifier, String md5Hash) throws android.os.RemoteException {
            return false;
        }

        @Override
        public boolean requestStartGame() throws android.os.RemoteException {
            return false;
        }

        @Override
        public boolean requestReadyGame() throws android.os.RemoteException {
            return false;
        }

        @Override
        public boolean requestResetGame() throws android.os.RemoteException {
            return false;
        }

        @Override
        public boolean requestUpdatePlayerRole(int playerRole) throws android.os.RemoteException {
            return false;
        }

        @Override
        public int getPlayerId() throws android.os.RemoteException {
            // Returns 0 for the player id, which by value alone cannot be told apart from a real
            // id of 0.
            return 0;
        }

        @Override
        public int getPlayerRole() throws android.os.RemoteException {
            return 0;
        }

        @Override
        public List<NPPlayer> getPlayers() throws android.os.RemoteException {
            // Returns null, the same as getMameCardInfos.
            return null;
        }

        @Override
        public boolean requestRoomInfo() throws android.os.RemoteException {
            return false;
        }

        @Override
        public boolean isClientRunning() throws android.os.RemoteException {
            // Always reports that no client is running.
            return false;
        }

        @Override
        public boolean exit() throws android.os.RemoteException {
            return false;
        }

        /**
         * Ignores enable.
         */
        @Override
        public void setUploader(boolean enable) throws android.os.RemoteException {
        }

        @Override
        public void setDefaultStatePath(String path) throws android.os.RemoteException {
        }

        @Override
        public void setCachePath(String cachePath) throws android.os.RemoteException {
        }
    }
}
