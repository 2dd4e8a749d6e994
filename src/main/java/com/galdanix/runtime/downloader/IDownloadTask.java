/*
 * Defines the binder contract that lets one process drive a download task living in another
 * process. A client method call goes into Proxy, which writes the interface token and then each
 * argument into a Parcel and sends it with a transaction code. Stub.onTransact checks that token,
 * reads the arguments back in the same order, calls the implementation, and writes a no-exception
 * marker followed by any result. Proxy reads the marker first and then the result. The transaction
 * code constants and the per-method argument order are the state both sides share, so a change to
 * either must be made in Stub and Proxy together.
 */
package com.galdanix.runtime.downloader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Binder interface of one download task. DownloadTask implements the Stub in the service
 * process; other processes drive it through the Proxy that IDownloadService.getDownloadTask
 * hands out. Both sides must agree on argument order and transaction codes.
 */
public interface IDownloadTask extends android.os.IInterface {
    /**
     * Written as the interface token on every call and checked by the Stub.
     */
    String DESCRIPTOR = "com.galdanix.runtime.downloader.IDownloadTask";

    /**
     * The tag the task was created under; it names the task across processes.
     */
    String getTag() throws android.os.RemoteException;

    /**
     * Lets the task download over several connections at once.
     */
    void enableMultiThread() throws android.os.RemoteException;

    /**
     * Starts or resumes the transfer in the background.
     */
    void start() throws android.os.RemoteException;

    /**
     * Runs the transfer and returns only when it has ended.
     */
    void startAndWait() throws android.os.RemoteException;

    /**
     * Puts the task in the download queue, to start when a slot is free.
     */
    void queue() throws android.os.RemoteException;

    /**
     * Ends the transfer for good; listeners then see CANCEL.
     */
    void cancel() throws android.os.RemoteException;

    /**
     * Pauses the transfer; start resumes it.
     */
    void stop() throws android.os.RemoteException;

    /**
     * Releases the task's native resources.
     */
    void destroy() throws android.os.RemoteException;

    /**
     * Expected hash of the finished file.
     */
    void setVerifyHash(@Nullable String verifyHash) throws android.os.RemoteException;

    /**
     * Name shown in the notification.
     */
    void setDisplayName(@Nullable String displayName) throws android.os.RemoteException;

    /**
     * Expected size of the finished file in bytes.
     */
    void setVerifySize(long size) throws android.os.RemoteException;

    /**
     * Address of the file, or for games just the file name: the downloader builds the URL.
     */
    void setUrl(@Nullable String url) throws android.os.RemoteException;

    /**
     * Crosses the binder as a nullable string through Parcel.writeString and readString, so a null
     * referer reaches the task as null and not as an empty string.
     */
    void setReferer(@Nullable String referer) throws android.os.RemoteException;

    /**
     * Sent the same way as the other string setters. The path is passed through unchanged, and
     * nothing in Proxy or Stub checks it or creates directories.
     */
    void setSavePath(@Nullable String path) throws android.os.RemoteException;

    /**
     * One of DownloadTask.FILE, CORE or GAME.
     */
    void setDownloadType(int downloadType) throws android.os.RemoteException;

    /**
     * Index of the download line in use.
     */
    int getCurrentDownloadChannel() throws android.os.RemoteException;

    /**
     * The int crosses the binder as is. Neither Proxy nor Stub compares it with
     * getDownloadChannelCount, so a value out of range reaches the implementation unchanged.
     */
    void setCurrentDownloadChannel(int channel) throws android.os.RemoteException;

    /**
     * Number of download lines this task can use.
     */
    int getDownloadChannelCount() throws android.os.RemoteException;

    /**
     * Replaces the status callback; null stops delivery.
     */
    void setDownloadStatusChangedCallback(@Nullable IDownloadStatusCallback callback) throws android.os.RemoteException;

    /**
     * Server side. DownloadTask implements the methods, and onTransact decodes each call and
     * writes the reply.
     */
    public abstract static class Stub extends android.os.Binder implements IDownloadTask {

        /**
         * Registers this object under DESCRIPTOR so that queryLocalInterface finds it within the
         * same process.
         */
        public Stub() {
            // Without this registration, asInterface would find no local object, wrap even a
            // same-process Stub in a Proxy, and send every call through parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it lives in this process, and
         * otherwise a Proxy that marshals every call.
         */
        @Nullable
        public static IDownloadTask asInterface(@Nullable android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface gives back the object that was attached under DESCRIPTOR only
            // when obj is a Binder in this process. For a reference into another process it
            // returns null, and the code falls through to the Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test keeps an object that was attached under the same descriptor
            // string but implements another interface from being cast and failing later.
            if (((iin != null) && (iin instanceof IDownloadTask))) {
                return ((IDownloadTask) iin);
            }
            // A new Proxy is made on each call, so two lookups of the same binder give two
            // distinct proxies. To compare tasks, compare their asBinder() results rather than the
            // wrappers.
            return new IDownloadTask.Stub.Proxy(obj);
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and must stay identical in Stub and Proxy.
         * A new method goes at the end so the existing codes keep their numbers.
         */
        static final int TRANSACTION_getTag = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_enableMultiThread = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_start = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_startAndWait = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_queue = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_cancel = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_stop = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_destroy = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_setVerifyHash = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_setDisplayName = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_setVerifySize = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_setUrl = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_setReferer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_setSavePath = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_setDownloadType = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_getCurrentDownloadChannel = (android.os.IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_setCurrentDownloadChannel = (android.os.IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_getDownloadChannelCount = (android.os.IBinder.FIRST_CALL_TRANSACTION + 17);
        /**
         * Worked example: FIRST_CALL_TRANSACTION is 1, so getTag travels as code 1, setVerifyHash
         * as 9, and setDownloadStatusChangedCallback as 19. Inserting a method in the middle would
         * shift every later code, and older clients would reach the wrong method.
         */
        static final int TRANSACTION_setDownloadStatusChangedCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 18);

        /**
         * The Stub is itself the Binder object, so handing out this is what lets other processes
         * get a reference to it.
         */
        @Override
        @NonNull
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Runs on a binder thread of the service process, not on its main thread. Calls from
         * several clients, or several threads of one client, can arrive at the same time, so the
         * implementing methods must cope with concurrent use.
         */
        @Override
        public boolean onTransact(int code, @NonNull android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answered before the token check, because a client asking for the descriptor
                // sends no interface token with this code.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            // The token is checked only for codes in the call range, so framework codes such as
            // ping or dump skip enforceInterface and go on to the Binder superclass.
            if ((code >= android.os.IBinder.FIRST_CALL_TRANSACTION) && (code <= android.os.IBinder.LAST_CALL_TRANSACTION)) {
                // Parcel.enforceInterface throws SecurityException when the token the caller wrote
                // differs from DESCRIPTOR. A client built against a different interface therefore
                // reaches none of the methods below.
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                // The reply order is no-exception marker first, then the value. Proxy.getTag reads
                // them in that same order, so swapping the two writes would make the client
                // misread the reply.
                case TRANSACTION_getTag: {
                    String _result = this.getTag();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                // Commands with no argument and no result only confirm completion. The client's
                // transact returns once writeNoException is done, which is after the
                // implementation has returned.
                case TRANSACTION_enableMultiThread: {
                    this.enableMultiThread();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_start: {
                    this.start();
                    reply.writeNoException();
                    return true;
                }
                // The reply is written only after startAndWait returns. A binder thread of the
                // service stays occupied, and the client thread stays blocked, for as long as the
                // implementation runs.
                case TRANSACTION_startAndWait: {
                    this.startAndWait();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_queue: {
                    this.queue();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cancel: {
                    this.cancel();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stop: {
                    this.stop();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_destroy: {
                    this.destroy();
                    reply.writeNoException();
                    return true;
                }
                // Each setter reads exactly one value right after the token, in the position where
                // the matching Proxy method wrote it. A null string written by the client comes
                // back as null here.
                case TRANSACTION_setVerifyHash: {
                    String _arg0;
                    _arg0 = data.readString();
                    this.setVerifyHash(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setDisplayName: {
                    String _arg0;
                    _arg0 = data.readString();
                    this.setDisplayName(_arg0);
                    reply.writeNoException();
                    return true;
                }
                // readLong must match the writeLong in Proxy.setVerifySize. Reading the value as
                // an int would take only half of its eight bytes.
                case TRANSACTION_setVerifySize: {
                    long _arg0;
                    _arg0 = data.readLong();
                    this.setVerifySize(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setUrl: {
                    String _arg0;
                    _arg0 = data.readString();
                    this.setUrl(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setReferer: {
                    String _arg0;
                    _arg0 = data.readString();
                    this.setReferer(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setSavePath: {
                    String _arg0;
                    _arg0 = data.readString();
                    this.setSavePath(_arg0);
                    reply.writeNoException();
                    return true;
                }
                // The int is handed to the implementation as received. Nothing here limits it to
                // the FILE, CORE or GAME constants.
                case TRANSACTION_setDownloadType: {
                    int _arg0;
                    _arg0 = data.readInt();
                    this.setDownloadType(_arg0);
                    reply.writeNoException();
                    return true;
                }
                // The channel index is written after the marker, which
                // Proxy.getCurrentDownloadChannel reads back with readInt.
                case TRANSACTION_getCurrentDownloadChannel: {
                    int _result = this.getCurrentDownloadChannel();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setCurrentDownloadChannel: {
                    int _arg0;
                    _arg0 = data.readInt();
                    this.setCurrentDownloadChannel(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getDownloadChannelCount: {
                    int _result = this.getDownloadChannelCount();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setDownloadStatusChangedCallback: {
                    IDownloadStatusCallback _arg0;
                    // A null binder gives a null callback. A binder from another process is
                    // wrapped in a proxy, so status changes travel back to that process.
                    _arg0 = IDownloadStatusCallback.Stub.asInterface(data.readStrongBinder());
                    // When the callback object lives in the service process itself, asInterface
                    // returns that local object, and status changes reach it as direct method
                    // calls rather than transactions.
                    this.setDownloadStatusChangedCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes outside the switch go to Binder.onTransact, which handles framework codes such
            // as ping and dump and returns false for anything else.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side. Every call uses flags 0, so the calling thread blocks until the task has
         * answered. A dead service surfaces as RemoteException.
         */
        private static class Proxy implements IDownloadTask {
            /**
             * The binder reference to the remote Stub. asBinder returns it, so proxies around one
             * task expose the same IBinder.
             */
            private android.os.IBinder mRemote;

            /**
             * Constructed only by Stub.asInterface, after it has found that the binder is not a
             * local object.
             */
            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            @NonNull
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            /**
             * Answers from the constant without a transaction, so it works even when the remote
             * process has died.
             */
            @NonNull
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Pattern shared by every Proxy method. It takes two parcels from the pool and writes
             * the token, then the arguments. It calls transact, then readException, which rethrows
             * an exception that the Stub side reported, and only then reads the result. The
             * finally block returns both parcels to the pool even when transact throws
             * RemoteException or readException rethrows.
             */
            @Override
            public String getTag() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getTag, _data, _reply, 0);
                    _reply.readException();
                    // Can be null, because the Stub writes whatever getTag returned and
                    // writeString carries null through.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                // Returned after the parcels are recycled; the String has already been copied out
                // of the reply, so recycling does not affect it.
                return _result;
            }

            /**
             * Blocks until the service has run enableMultiThread. How that flag affects a transfer
             * that is already running depends on the implementation.
             */
            @Override
            public void enableMultiThread() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_enableMultiThread, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Blocks only for as long as the remote start method takes to return, unlike
             * startAndWait.
             */
            @Override
            public void start() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_start, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Because the flags are 0, this thread waits inside transact for the whole transfer.
             * Calling it from the main thread would freeze the UI for the length of the download.
             */
            @Override
            public void startAndWait() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_startAndWait, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends no arguments; when the task actually starts is decided on the service side.
             */
            @Override
            public void queue() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_queue, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Returns once the remote cancel has returned. Status changes that result from it
             * arrive through the registered IDownloadStatusCallback, not through this reply.
             */
            @Override
            public void cancel() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_cancel, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stop() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The proxy object and mRemote stay usable after this returns. Whether the task
             * accepts further calls after destroy is up to the implementation.
             */
            @Override
            public void destroy() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_destroy, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setVerifyHash(@Nullable String verifyHash) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null hash is written as a null string, and the Stub's readString returns
                    // null for it.
                    _data.writeString(verifyHash);
                    mRemote.transact(Stub.TRANSACTION_setVerifyHash, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setDisplayName(@Nullable String displayName) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The display name travels as one nullable string, in the same position the
                    // Stub's readString expects.
                    _data.writeString(displayName);
                    mRemote.transact(Stub.TRANSACTION_setDisplayName, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setVerifySize(long size) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written as a 64-bit value, so sizes above the int range, such as
                    // 3,000,000,000 bytes, survive the trip.
                    _data.writeLong(size);
                    mRemote.transact(Stub.TRANSACTION_setVerifySize, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setUrl(@Nullable String url) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Passed through unchanged. Building a full address from a bare file name is
                    // left to the implementation.
                    _data.writeString(url);
                    mRemote.transact(Stub.TRANSACTION_setUrl, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setReferer(@Nullable String referer) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written after the token, the only argument of this transaction.
                    _data.writeString(referer);
                    mRemote.transact(Stub.TRANSACTION_setReferer, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setSavePath(@Nullable String path) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The path string is carried as is; any check of the path is left to the
                    // implementation.
                    _data.writeString(path);
                    mRemote.transact(Stub.TRANSACTION_setSavePath, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setDownloadType(int downloadType) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sent as a plain int; the receiving side reads it back with readInt.
                    _data.writeInt(downloadType);
                    mRemote.transact(Stub.TRANSACTION_setDownloadType, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getCurrentDownloadChannel() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCurrentDownloadChannel, _data, _reply, 0);
                    _reply.readException();
                    // Read only after readException. An exception from the service therefore
                    // throws before this line and leaves _result unassigned, which is why the
                    // return sits after the try block.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setCurrentDownloadChannel(int channel) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written as an int with no range check; see setCurrentDownloadChannel on the
                    // interface.
                    _data.writeInt(channel);
                    mRemote.transact(Stub.TRANSACTION_setCurrentDownloadChannel, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getDownloadChannelCount() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getDownloadChannelCount, _data, _reply, 0);
                    _reply.readException();
                    // A count of 0 from the service arrives here as 0 and is returned as is.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setDownloadStatusChangedCallback(@Nullable IDownloadStatusCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sent as a binder reference; the task calls back into this process
                    // through it. Null is sent as a null binder.
                    _data.writeStrongInterface(callback);
                    // The service now holds a reference to the client's callback binder. The
                    // Binder framework keeps that object alive in the client while the reference
                    // is held, until a later call replaces it or passes null.
                    mRemote.transact(Stub.TRANSACTION_setDownloadStatusChangedCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Fallback implementation: queries return null or 0, and commands do nothing. asBinder also
     * returns null.
     */
    class Default implements IDownloadTask {
        /**
         * Because asBinder returns null, a Default instance cannot be sent to another process as a
         * binder. It is usable only as a local object.
         */
        @Override
        public android.os.IBinder asBinder() {
            return null;
        }

        /**
         * Nothing happens, so no CANCEL reaches any listener through this class.
         */
        @Override
        public void cancel() throws android.os.RemoteException {}

        @Override
        public void destroy() throws android.os.RemoteException {}

        @Override
        public void enableMultiThread() throws android.os.RemoteException {}

        /**
         * Reports channel 0 whatever setCurrentDownloadChannel was given, since that setter stores
         * nothing.
         */
        @Override
        public int getCurrentDownloadChannel() throws android.os.RemoteException {
            return 0;
        }

        @Override
        public int getDownloadChannelCount() throws android.os.RemoteException {
            // Reports zero channels, so a caller looping over channel indexes does no iterations.
            return 0;
        }

        /**
         * A null tag means this object cannot be matched to any task by its tag.
         */
        @Override
        public String getTag() throws android.os.RemoteException {
            return null;
        }

        @Override
        public void queue() throws android.os.RemoteException {}

        @Override
        public void setCurrentDownloadChannel(int channel) throws android.os.RemoteException {}

        @Override
        public void setDisplayName(String displayName) throws android.os.RemoteException {}

        /**
         * The callback is dropped, so no status change is ever delivered to it.
         */
        @Override
        public void setDownloadStatusChangedCallback(IDownloadStatusCallback callback) throws android.os.RemoteException {}

        @Override
        public void setDownloadType(int downloadType) throws android.os.RemoteException {}

        @Override
        public void setReferer(String referer) throws android.os.RemoteException {}

        @Override
        public void setSavePath(String path) throws android.os.RemoteException {}

        @Override
        public void setUrl(String url) throws android.os.RemoteException {}

        @Override
        public void setVerifyHash(String verifyHash) throws android.os.RemoteException {}

        @Override
        public void setVerifySize(long size) throws android.os.RemoteException {}

        @Override
        public void start() throws android.os.RemoteException {}

        /**
         * Returns at once instead of waiting for a transfer, because no transfer is started.
         */
        @Override
        public void startAndWait() throws android.os.RemoteException {}

        /**
         * Does nothing, like start, so the start-and-stop pairing has no effect here.
         */
        @Override
        public void stop() throws android.os.RemoteException {}
    }
}
