package com.amazon.dcp.ota;

import android.os.IInterface;
import android.os.RemoteException;

/** Told when an update file appears on external storage, or goes away. */
public interface ISideloadCallback extends IInterface {
    void onSideloadFound(Sideload sideload) throws RemoteException;

    void onSideloadLost() throws RemoteException;
}
