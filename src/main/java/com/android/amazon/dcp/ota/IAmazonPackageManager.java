/*
 * Binder service interface for installing and deleting packages and for clearing a package's cache
 * or user data. Stub attaches itself under its descriptor, and onTransact maps codes 1 to 4 onto
 * the four methods, unpacking arguments in the order the sender wrote them. Observer arguments
 * arrive as binders and are turned into local objects or Proxies, so the implementation can report
 * results back later. None of the four codes writes anything into the reply.
 */
package com.android.amazon.dcp.ota;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IAmazonPackageManager extends IInterface {

    public abstract void installPackage(Uri packageURI, IAmazonPackageInstallObserver observer,
            int flags, String installerPackageName) throws RemoteException;

    public abstract void deletePackage(String packageName, IAmazonPackageDeleteObserver observer,
            int flags) throws RemoteException;

    public abstract void deleteApplicationCacheFiles(String packageName,
            IAmazonPackageDataObserver observer) throws RemoteException;

    public abstract void clearApplicationUserData(String packageName,
            IAmazonPackageDataObserver observer) throws RemoteException;

    public static abstract class Stub extends Binder implements IAmazonPackageManager {
        public Stub() {
            // Registering the descriptor lets queryLocalInterface on this binder return this
            // object, so in-process callers can call it directly without parceling.
            attachInterface(this, "com.android.amazon.dcp.ota.IAmazonPackageManager");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case 1598968902:
                    reply.writeString("com.android.amazon.dcp.ota.IAmazonPackageManager");
                    return true;
                case 1: {
                    data.enforceInterface("com.android.amazon.dcp.ota.IAmazonPackageManager");
                    Uri _arg0;
                    // A leading int marks whether a Uri follows. If it is 0, the Uri is null and
                    // nothing more is read for it; otherwise the Uri is rebuilt from the parcel by
                    // its CREATOR.
                    if (data.readInt() != 0)
                        _arg0 = Uri.CREATOR.createFromParcel(data);
                    else
                        _arg0 = null;
                    IAmazonPackageInstallObserver _arg1 = null;
                    // A null binder leaves the observer null, so installPackage receives no
                    // observer in that case.
                    IBinder binder = data.readStrongBinder();
                    if (binder != null) {
                        IInterface iface = binder.queryLocalInterface(
                                "com.android.amazon.dcp.ota.IAmazonPackageInstallObserver");
                        // An observer that lives in this process is used directly. Otherwise its
                        // calls go through the install observer's Proxy as one-way transactions.
                        _arg1 = iface != null && iface instanceof IAmazonPackageInstallObserver
                                ? (IAmazonPackageInstallObserver) iface
                                : new IAmazonPackageInstallObserver.Stub.Proxy(binder);
                    }
                    // The flags and installer name are read after the observer, matching the
                    // sender's write order. Reading them earlier would misalign every later field.
                    int _arg2 = data.readInt();
                    String _arg3 = data.readString();
                    installPackage(_arg0, _arg1, _arg2, _arg3);
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.android.amazon.dcp.ota.IAmazonPackageManager");
                    String _arg0 = data.readString();
                    IAmazonPackageDeleteObserver _arg1 = null;
                    // The delete observer is resolved the same way as the install observer in code
                    // 1, with a null binder giving a null observer.
                    IBinder binder = data.readStrongBinder();
                    if (binder != null) {
                        IInterface iface = binder.queryLocalInterface(
                                "com.android.amazon.dcp.ota.IAmazonPackageDeleteObserver");
                        _arg1 = iface != null && iface instanceof IAmazonPackageDeleteObserver
                                ? (IAmazonPackageDeleteObserver) iface
                                : new IAmazonPackageDeleteObserver.Stub.Proxy(binder);
                    }
                    int _arg2 = data.readInt();
                    deletePackage(_arg0, _arg1, _arg2);
                    return true;
                }
                case 3: {
                    data.enforceInterface("com.android.amazon.dcp.ota.IAmazonPackageManager");
                    String _arg0 = data.readString();
                    // asInterface yields null when no observer binder was sent, so
                    // deleteApplicationCacheFiles may receive a null observer.
                    IAmazonPackageDataObserver _arg1 = IAmazonPackageDataObserver.Stub
                            .asInterface(data.readStrongBinder());
                    deleteApplicationCacheFiles(_arg0, _arg1);
                    return true;
                }
                case 4: {
                    data.enforceInterface("com.android.amazon.dcp.ota.IAmazonPackageManager");
                    String _arg0 = data.readString();
                    // Clearing user data uses the same data observer type as deleting cache files,
                    // so one implementation can serve both calls.
                    IAmazonPackageDataObserver _arg1 = IAmazonPackageDataObserver.Stub
                            .asInterface(data.readStrongBinder());
                    clearApplicationUserData(_arg0, _arg1);
                    return true;
                }
            }
            // Any code not matched above is left to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
