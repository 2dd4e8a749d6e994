package com.galdanix.runtime.downloader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Binder interface through which a download task reports its status. The service registers one
 * per task (DownloadTask) and one per process (DownloadServiceManager), so the events cross from
 * the service process to every process that registered. Both sides must agree on argument order
 * and transaction codes.
 */
public interface IDownloadStatusCallback extends android.os.IInterface {
    /**
     * Written as the interface token on every call and checked by the Stub.
     */
    String DESCRIPTOR = "com.galdanix.runtime.downloader.IDownloadStatusCallback";

    /**
     * One status change of a task.
     *
     * @param id          the task's download id
     * @param status      the new status
     * @param current     bytes transferred so far
     * @param total       file size in bytes, 0 while unknown
     * @param progress    percent done, 0..100
     * @param statusInfo  text describing the status, e.g. the speed
     * @param displayName the task's display name
     * @param tag         the tag the task was created under
     * @param task        the task itself, or null once it has finished or was cancelled
     */
    void onDownloadStatusChanged(long id, @Nullable DownloadTaskStatus status, long current, long total, int progress, @Nullable String statusInfo, @Nullable String displayName, @Nullable String tag, @Nullable IDownloadTask task) throws android.os.RemoteException;

    /**
     * Parcel layout helpers: an object is preceded by an int flag, 1 present or 0 null.
     */
    class _Parcel {
        static private <T> T readTypedObject(android.os.Parcel parcel, @NonNull android.os.Parcelable.Creator<T> c) {
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            } else {
                return null;
            }
        }

        static private <T extends android.os.Parcelable> void writeTypedObject(android.os.Parcel parcel, T value, int flags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }
        }
    }

    /**
     * Receiving side. Implementations override onDownloadStatusChanged; onTransact decodes each
     * call into it.
     */
    public abstract static class Stub extends android.os.Binder implements IDownloadStatusCallback {

        /**
         * Registers this object under DESCRIPTOR so that queryLocalInterface finds it within the
         * same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it lives in this process, and
         * otherwise a Proxy that marshals every call.
         */
        @Nullable
        public static IDownloadStatusCallback asInterface(@Nullable android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IDownloadStatusCallback))) {
                return ((IDownloadStatusCallback) iin);
            }
            return new IDownloadStatusCallback.Stub.Proxy(obj);
        }

        /**
         * Offset from FIRST_CALL_TRANSACTION; must stay identical in Stub and Proxy.
         */
        static final int TRANSACTION_onDownloadStatusChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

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
                case TRANSACTION_onDownloadStatusChanged: {
                    // Arguments are read in exactly the order the Proxy wrote them.
                    long _arg0;
                    _arg0 = data.readLong();
                    DownloadTaskStatus _arg1;
                    // A 0 flag means the status was null.
                    _arg1 = IDownloadStatusCallback._Parcel.readTypedObject(data, DownloadTaskStatus.CREATOR);
                    long _arg2;
                    _arg2 = data.readLong();
                    long _arg3;
                    _arg3 = data.readLong();
                    int _arg4;
                    _arg4 = data.readInt();
                    String _arg5;
                    _arg5 = data.readString();
                    String _arg6;
                    _arg6 = data.readString();
                    String _arg7;
                    _arg7 = data.readString();
                    IDownloadTask _arg8;
                    // The task arrives as a live binder, so calls on it reach the service's task.
                    _arg8 = IDownloadTask.Stub.asInterface(data.readStrongBinder());
                    this.onDownloadStatusChanged(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Sending side. The call uses flags 0, so the sender waits until the receiver has handled
         * the event. A dead receiver surfaces as RemoteException.
         */
        private static class Proxy implements IDownloadStatusCallback {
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
            public void onDownloadStatusChanged(long id, @Nullable DownloadTaskStatus status, long current, long total, int progress, @Nullable String statusInfo, @Nullable String displayName, @Nullable String tag, @Nullable IDownloadTask task) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(id);
                    IDownloadStatusCallback._Parcel.writeTypedObject(_data, status, 0);
                    _data.writeLong(current);
                    _data.writeLong(total);
                    _data.writeInt(progress);
                    _data.writeString(statusInfo);
                    _data.writeString(displayName);
                    _data.writeString(tag);
                    // Null is sent as a null binder.
                    _data.writeStrongInterface(task);
                    mRemote.transact(Stub.TRANSACTION_onDownloadStatusChanged, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Fallback implementation that ignores every event. asBinder returns null.
     */
    class Default implements IDownloadStatusCallback {
        @Override
        public android.os.IBinder asBinder() {
            return null;
        }

        @Override
        public void onDownloadStatusChanged(long id, DownloadTaskStatus status, long current, long total, int progress, String statusInfo, String displayName, String tag, IDownloadTask task) throws android.os.RemoteException {}
    }
}
