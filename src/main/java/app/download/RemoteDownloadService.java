/*
 * The Java that the aidl tool generates for the download service's remote interface
 * (app/download/RemoteDownloadService.aidl: interface RemoteDownloadService { DownloadInfo
 * getDownload(String id); DownloadInfo getDownloadCopy(String id); List<DownloadInfo>
 * getActiveDownloads(); boolean hasActiveDownloads(); void removeDownloads(in List<String> ids);
 * boolean checkDownload(String id); boolean exportDownload(String id, String path, boolean
 * copyArrays); }).
 */
package app.download;

public interface RemoteDownloadService extends android.os.IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements app.download.RemoteDownloadService {
        /**
         * Both sides must use this exact string: enforceInterface on the receiving side checks it
         * against the token the proxy writes first.
         */
        private static final java.lang.String DESCRIPTOR = "app.download.RemoteDownloadService";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an app.download.RemoteDownloadService interface, generating a
         * proxy if needed.
         */
        public static app.download.RemoteDownloadService asInterface(android.os.IBinder obj) {
            // A null binder, such as one from a failed bind, yields null rather than a proxy.
            if ((obj == null)) {
                return null;
            }
            // In the same process the binder is the Stub itself, so calls go straight to the
            // implementation with no parceling and objects are returned as is; only other
            // processes get a Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof app.download.RemoteDownloadService))) {
                return ((app.download.RemoteDownloadService) iin);
            }
            return new app.download.RemoteDownloadService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the platform's descriptor query without calling the implementation.
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_getDownload: {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    com.aspsine.multithreaddownload.DownloadInfo _result = this.getDownload(_arg0);
                    // Marks the reply as carrying no exception; the proxy's readException depends
                    // on this header coming before the result.
                    reply.writeNoException();
                    if ((_result != null)) {
                        // A 1 or 0 marker precedes the object, so a null result crosses as 0 and
                        // the proxy returns null.
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getDownloadCopy: {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    com.aspsine.multithreaddownload.DownloadInfo _result = this.getDownloadCopy(_arg0);
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getActiveDownloads: {
                    data.enforceInterface(descriptor);
                    java.util.List<com.aspsine.multithreaddownload.DownloadInfo> _result = this.getActiveDownloads();
                    reply.writeNoException();
                    // A null list is written as a -1 length, which createTypedArrayList on the
                    // proxy side turns back into null.
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_hasActiveDownloads: {
                    data.enforceInterface(descriptor);
                    boolean _result = this.hasActiveDownloads();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_removeDownloads: {
                    data.enforceInterface(descriptor);
                    java.util.List<java.lang.String> _arg0;
                    // Yields null when the caller passed a null list.
                    _arg0 = data.createStringArrayList();
                    this.removeDownloads(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_checkDownload: {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    boolean _result = this.checkDownload(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_exportDownload: {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    boolean _arg2;
                    // Booleans cross as ints: any non-zero value reads as true.
                    _arg2 = (0 != data.readInt());
                    boolean _result = this.exportDownload(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                default: {
                    // Codes not listed here go to Binder, which answers the platform's own
                    // transactions and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements app.download.RemoteDownloadService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public com.aspsine.multithreaddownload.DownloadInfo getDownload(java.lang.String id) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                com.aspsine.multithreaddownload.DownloadInfo _result;
                // Parcels come from a shared pool; the finally returns both even when transact or
                // readException throws.
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    // Flags 0 make a two-way call: the caller blocks until the service has
                    // replied.
                    mRemote.transact(Stub.TRANSACTION_getDownload, _data, _reply, 0);
                    // Rethrows here any exception the service wrote into the reply instead of a
                    // result.
                    _reply.readException();
                    if ((0 != _reply.readInt())) {
                        _result = com.aspsine.multithreaddownload.DownloadInfo.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public com.aspsine.multithreaddownload.DownloadInfo getDownloadCopy(java.lang.String id) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                com.aspsine.multithreaddownload.DownloadInfo _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    mRemote.transact(Stub.TRANSACTION_getDownloadCopy, _data, _reply, 0);
                    _reply.readException();
                    if ((0 != _reply.readInt())) {
                        _result = com.aspsine.multithreaddownload.DownloadInfo.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.util.List<com.aspsine.multithreaddownload.DownloadInfo> getActiveDownloads() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.List<com.aspsine.multithreaddownload.DownloadInfo> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getActiveDownloads, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createTypedArrayList(com.aspsine.multithreaddownload.DownloadInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean hasActiveDownloads() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_hasActiveDownloads, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void removeDownloads(java.util.List<java.lang.String> ids) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringList(ids);
                    mRemote.transact(Stub.TRANSACTION_removeDownloads, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean checkDownload(java.lang.String id) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    mRemote.transact(Stub.TRANSACTION_checkDownload, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean exportDownload(java.lang.String id, java.lang.String path, boolean copyArrays) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    _data.writeString(path);
                    // Sent as 1 or 0 after id and path; onTransact reads the three values in this
                    // order.
                    _data.writeInt(((copyArrays) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_exportDownload, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * Each method's code is its position after FIRST_CALL_TRANSACTION; both sides must number
         * the methods in the same order, so reordering or inserting shifts every later code.
         */
        static final int TRANSACTION_getDownload = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getDownloadCopy = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getActiveDownloads = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_hasActiveDownloads = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_removeDownloads = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_checkDownload = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_exportDownload = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    }

    public com.aspsine.multithreaddownload.DownloadInfo getDownload(java.lang.String id) throws android.os.RemoteException;

    public com.aspsine.multithreaddownload.DownloadInfo getDownloadCopy(java.lang.String id) throws android.os.RemoteException;

    public java.util.List<com.aspsine.multithreaddownload.DownloadInfo> getActiveDownloads() throws android.os.RemoteException;

    public boolean hasActiveDownloads() throws android.os.RemoteException;

    public void removeDownloads(java.util.List<java.lang.String> ids) throws android.os.RemoteException;

    public boolean checkDownload(java.lang.String id) throws android.os.RemoteException;

    public boolean exportDownload(java.lang.String id, java.lang.String path, boolean copyArrays) throws android.os.RemoteException;
}
