/*
 * Binder contract for a download service: it looks up and lists DownloadInfo records, hands out
 * IDownloadTask handles by tag, adds and removes records, stops all downloads, and manages file
 * paths, notification intents and per-tag status callbacks. Stub is the receiving side and turns
 * each transaction code into a call on the implementation. Proxy is the sending side: it writes
 * the interface token and arguments into a Parcel, transacts, then reads back an exception or the
 * result. Both sides rely on the shared TRANSACTION_ constants and on reading values in exactly
 * the order they were written. Default answers every method inertly.
 */
package com.galdanix.runtime.downloader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public interface IDownloadService extends android.os.IInterface {
    /**
     * Written first in every outgoing call and checked by the Stub; it is also the key under which
     * a local Stub registers itself, so both sides must use the identical string.
     */
    String DESCRIPTOR = "com.galdanix.runtime.downloader.IDownloadService";

    @Nullable
    DownloadInfo getDownloadInfo(@NonNull String tag) throws android.os.RemoteException;

    /**
     * A null result crosses as a count of -1 and stays null, unlike an empty list, which arrives
     * empty.
     */
    @Nullable
    List<DownloadInfo> loadDownloadInfo() throws android.os.RemoteException;

    @NonNull
    IDownloadTask getDownloadTask(@NonNull String tag) throws android.os.RemoteException;

    /**
     * The five arguments are sent in declaration order, and the service's long return value comes
     * back unchanged.
     */
    long addDownloadInfo(@NonNull String displayName, @NonNull String tag, @DownloadTask.DownloadType int downloadType, int category, int notificationVisibility) throws android.os.RemoteException;

    /**
     * The result crosses Binder as an int, 1 for true and 0 for false.
     */
    boolean removeDownloadInfo(@NonNull String tag) throws android.os.RemoteException;

    void stopAll() throws android.os.RemoteException;

    void updateFilePath(@NonNull String tag, @NonNull String path) throws android.os.RemoteException;

    @Nullable
    String getDownloadStatusDesc(int status) throws android.os.RemoteException;

    void updateNotifyPendingIntentWithClassName(@NonNull String tag, @NonNull String packageName, @NonNull String className) throws android.os.RemoteException;

    void updateNotifyPendingIntent(@NonNull String tag, @Nullable android.app.PendingIntent pendingIntent) throws android.os.RemoteException;

    /**
     * The callback is sent as a binder reference, so the service calls back into the registering
     * process.
     */
    void registerDownloadStatusCallback(@NonNull String tag, @Nullable IDownloadStatusCallback callback) throws android.os.RemoteException;

    void removeChildProcessDownloadStatusCallback() throws android.os.RemoteException;

    void unregisterDownloadStatusCallback(@NonNull String tag) throws android.os.RemoteException;

    /**
     * Null-aware Parcel helpers shared by Stub and Proxy: each object is preceded by a marker int,
     * and each list by a count.
     */
    class _Parcel {
        /**
         * Writes -1 for a null list; otherwise it writes the size and then each element with its
         * own 0/1 marker, so an empty list is just a 0.
         */
        static private <T extends android.os.Parcelable> void writeTypedList(android.os.Parcel _reply, java.util.List<T> _list, int _flags) {
            if (_list == null) {
                _reply.writeInt(-1);
            } else {
                final int _N = _list.size();
                _reply.writeInt(_N);
                for (int _i = 0; _i < _N; _i++) {
                    IDownloadService._Parcel.writeTypedObject(_reply, _list.get(_i), _flags);
                }
            }
        }

        /**
         * The marker is read first: 0 yields null without touching the creator, and any other
         * value lets the creator read the object from the current position.
         */
        static private <T> T readTypedObject(android.os.Parcel _reply, @NonNull android.os.Parcelable.Creator<T> c) {
            if (_reply.readInt() != 0) {
                return c.createFromParcel(_reply);
            } else {
                return null;
            }
        }

        /**
         * Writes 1 and then the object's fields, or only 0 for null, matching readTypedObject.
         */
        static private <T extends android.os.Parcelable> void writeTypedObject(android.os.Parcel _reply, T _value, int _flags) {
            if (_value != null) {
                _reply.writeInt(1);
                _value.writeToParcel(_reply, _flags);
            } else {
                _reply.writeInt(0);
            }
        }
    }

    /**
     * Base for the service implementation: a subclass supplies the thirteen methods and inherits
     * the dispatch in onTransact.
     */
    public abstract static class Stub extends android.os.Binder implements IDownloadService {

        /**
         * Registers this object under DESCRIPTOR, so queryLocalInterface finds it when the binder
         * is used in the same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the local Stub when the binder lives in this process,
         * where calls then skip parceling. Otherwise it returns a Proxy that marshals every call.
         */
        @Nullable
        public static IDownloadService asInterface(@Nullable android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IDownloadService))) {
                return ((IDownloadService) iin);
            }
            return new IDownloadService.Stub.Proxy(obj);
        }

        /**
         * Codes start at FIRST_CALL_TRANSACTION and follow the method order; Stub dispatches on
         * them and Proxy sends them, so a client and a service built with different numbering
         * would reach the wrong method.
         */
        static final int TRANSACTION_getDownloadInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_loadDownloadInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getDownloadTask = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_addDownloadInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_removeDownloadInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_stopAll = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_updateFilePath = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_getDownloadStatusDesc = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_updateNotifyPendingIntentWithClassName = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_updateNotifyPendingIntent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_registerDownloadStatusCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_removeChildProcessDownloadStatusCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_unregisterDownloadStatusCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);

        @Override
        @NonNull
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Answers INTERFACE_TRANSACTION with the descriptor and checks the token for ordinary call
         * codes. It then reads arguments in the order the Proxy wrote them, calls the
         * implementation, and writes a no-exception header before any result.
         */
        @Override
        public boolean onTransact(int code, @NonNull android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            // enforceInterface throws a SecurityException when the sender's token does not match
            // DESCRIPTOR.
            if ((code >= android.os.IBinder.FIRST_CALL_TRANSACTION) && (code <= android.os.IBinder.LAST_CALL_TRANSACTION)) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case TRANSACTION_getDownloadInfo: {
                    String _arg0;
                    _arg0 = data.readString();
                    DownloadInfo _result = this.getDownloadInfo(_arg0);
                    // The header must come before the result because the Proxy calls readException
                    // before reading anything else.
                    reply.writeNoException();
                    // A null record is sent as a single 0 marker, which the Proxy reads back as
                    // null.
                    IDownloadService._Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_loadDownloadInfo: {
                    List<DownloadInfo> _result = this.loadDownloadInfo();
                    reply.writeNoException();
                    // PARCELABLE_WRITE_RETURN_VALUE tells each element it is being written as a
                    // return value.
                    IDownloadService._Parcel.writeTypedList(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getDownloadTask: {
                    String _arg0;
                    _arg0 = data.readString();
                    IDownloadTask _result = this.getDownloadTask(_arg0);
                    reply.writeNoException();
                    // The task goes back as a binder reference, not a copy, so the client's calls
                    // on it reach this process.
                    reply.writeStrongInterface(_result);
                    return true;
                }
                // The reads mirror the Proxy's write order: displayName, tag, downloadType,
                // category, notificationVisibility; swapping two ints here would swap their
                // meaning silently.
                case TRANSACTION_addDownloadInfo: {
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    int _arg2;
                    _arg2 = data.readInt();
                    int _arg3;
                    _arg3 = data.readInt();
                    int _arg4;
                    _arg4 = data.readInt();
                    long _result = this.addDownloadInfo(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_removeDownloadInfo: {
                    String _arg0;
                    _arg0 = data.readString();
                    boolean _result = this.removeDownloadInfo(_arg0);
                    reply.writeNoException();
                    // The boolean travels as 1 or 0.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_stopAll: {
                    // Carries no arguments; only the token was checked before the call.
                    this.stopAll();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updateFilePath: {
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    this.updateFilePath(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getDownloadStatusDesc: {
                    int _arg0;
                    _arg0 = data.readInt();
                    String _result = this.getDownloadStatusDesc(_arg0);
                    reply.writeNoException();
                    // A null description is written as a null string and read back as null.
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_updateNotifyPendingIntentWithClassName: {
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    String _arg2;
                    _arg2 = data.readString();
                    this.updateNotifyPendingIntentWithClassName(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updateNotifyPendingIntent: {
                    String _arg0;
                    _arg0 = data.readString();
                    android.app.PendingIntent _arg1;
                    // The intent is read only after its 0/1 marker, so a client may send null.
                    _arg1 = (IDownloadService._Parcel.readTypedObject(data, android.app.PendingIntent.CREATOR));
                    this.updateNotifyPendingIntent(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerDownloadStatusCallback: {
                    String _arg0;
                    _arg0 = data.readString();
                    IDownloadStatusCallback _arg1;
                    // The incoming binder is wrapped as IDownloadStatusCallback before it is
                    // passed to the implementation.
                    _arg1 = IDownloadStatusCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerDownloadStatusCallback(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeChildProcessDownloadStatusCallback: {
                    this.removeChildProcessDownloadStatusCallback();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterDownloadStatusCallback: {
                    String _arg0;
                    _arg0 = data.readString();
                    this.unregisterDownloadStatusCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above go to Binder's own onTransact.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side wrapping a remote binder: each call obtains two pooled Parcels and recycles
         * both in finally, even when transact or readException throws.
         */
        private static class Proxy implements IDownloadService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            @NonNull
            public android.os.IBinder asBinder() {
                // Returns the wrapped remote binder, not this Proxy.
                return mRemote;
            }

            @NonNull
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            @Nullable
            public DownloadInfo getDownloadInfo(@NonNull String tag) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                DownloadInfo _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(tag);
                    // Flags of 0 make the call synchronous, so the calling thread blocks until the
                    // service replies.
                    mRemote.transact(Stub.TRANSACTION_getDownloadInfo, _data, _reply, 0);
                    // Rethrows any exception the service wrote into the reply, before the result
                    // is read.
                    _reply.readException();
                    _result = (IDownloadService._Parcel.readTypedObject(_reply, DownloadInfo.CREATOR));
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            @Nullable
            public List<DownloadInfo> loadDownloadInfo() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                List<DownloadInfo> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_loadDownloadInfo, _data, _reply, 0);
                    _reply.readException();
                    // Reads the count written by writeTypedList, where -1 gives null, and then
                    // reads each element after its 0/1 marker.
                    _result = _reply.createTypedArrayList(DownloadInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            @NonNull
            public IDownloadTask getDownloadTask(@NonNull String tag) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                IDownloadTask _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(tag);
                    mRemote.transact(Stub.TRANSACTION_getDownloadTask, _data, _reply, 0);
                    _reply.readException();
                    _result = IDownloadTask.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public long addDownloadInfo(@NonNull String displayName, @NonNull String tag, int downloadType, int category, int notificationVisibility) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                long _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(displayName);
                    _data.writeString(tag);
                    // downloadType is written as a plain int, and nothing on this path restricts
                    // it to the DownloadType values.
                    _data.writeInt(downloadType);
                    _data.writeInt(category);
                    _data.writeInt(notificationVisibility);
                    mRemote.transact(Stub.TRANSACTION_addDownloadInfo, _data, _reply, 0);
                    _reply.readException();
                    // The long is read only after readException has returned normally.
                    _result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean removeDownloadInfo(@NonNull String tag) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(tag);
                    mRemote.transact(Stub.TRANSACTION_removeDownloadInfo, _data, _reply, 0);
                    _reply.readException();
                    // Any non-zero int counts as true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void stopAll() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent; the reply holds just the exception header.
                    mRemote.transact(Stub.TRANSACTION_stopAll, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void updateFilePath(@NonNull String tag, @NonNull String path) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(tag);
                    _data.writeString(path);
                    mRemote.transact(Stub.TRANSACTION_updateFilePath, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            @Nullable
            public String getDownloadStatusDesc(int status) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(status);
                    mRemote.transact(Stub.TRANSACTION_getDownloadStatusDesc, _data, _reply, 0);
                    _reply.readException();
                    // The description is read after the header and may be null.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void updateNotifyPendingIntentWithClassName(@NonNull String tag, @NonNull String packageName, @NonNull String className) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(tag);
                    _data.writeString(packageName);
                    _data.writeString(className);
                    // The three strings must be read by the Stub in this same order: tag, package
                    // name, class name.
                    mRemote.transact(Stub.TRANSACTION_updateNotifyPendingIntentWithClassName, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void updateNotifyPendingIntent(@NonNull String tag, @Nullable android.app.PendingIntent pendingIntent) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(tag);
                    // Writes a 0 marker for a null PendingIntent, otherwise 1 followed by the
                    // intent.
                    IDownloadService._Parcel.writeTypedObject(_data, pendingIntent, 0);
                    mRemote.transact(Stub.TRANSACTION_updateNotifyPendingIntent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerDownloadStatusCallback(@NonNull String tag, @Nullable IDownloadStatusCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(tag);
                    // Sends the callback's binder, which the service wraps on its side before
                    // handing it to the implementation.
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_registerDownloadStatusCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removeChildProcessDownloadStatusCallback() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends only the token; the reply holds just the exception header.
                    mRemote.transact(Stub.TRANSACTION_removeChildProcessDownloadStatusCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterDownloadStatusCallback(@NonNull String tag) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(tag);
                    // The tag is the only argument and must match the one used at registration for
                    // the service to find the entry.
                    mRemote.transact(Stub.TRANSACTION_unregisterDownloadStatusCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Inert implementation: queries return 0, false or null, commands do nothing, and asBinder
     * returns null, so there is no binder to transact with.
     */
    class Default implements IDownloadService {
        @Override
        public long addDownloadInfo(String displayName, String tag, int downloadType, int category, int notificationVisibility) throws android.os.RemoteException {
            return 0L;
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }

        @Override
        public DownloadInfo getDownloadInfo(String tag) throws android.os.RemoteException {
            return null;
        }

        @Override
        public String getDownloadStatusDesc(int status) throws android.os.RemoteException {
            return null;
        }

        @Override
        public IDownloadTask getDownloadTask(String tag) throws android.os.RemoteException {
            return null;
        }

        @Override
        public List<DownloadInfo> loadDownloadInfo() throws android.os.RemoteException {
            return null;
        }

        @Override
        public void registerDownloadStatusCallback(String tag, IDownloadStatusCallback callback) throws android.os.RemoteException {}

        @Override
        public void removeChildProcessDownloadStatusCallback() throws android.os.RemoteException {}

        @Override
        public boolean removeDownloadInfo(String tag) throws android.os.RemoteException {
            return false;
        }

        @Override
        public void stopAll() throws android.os.RemoteException {}

        @Override
        public void unregisterDownloadStatusCallback(String tag) throws android.os.RemoteException {}

        @Override
        public void updateFilePath(String tag, String path) throws android.os.RemoteException {}

        @Override
        public void updateNotifyPendingIntent(String tag, android.app.PendingIntent pendingIntent) throws android.os.RemoteException {}

        @Override
        public void updateNotifyPendingIntentWithClassName(String tag, String packageName, String className) throws android.os.RemoteException {}
    }
}
