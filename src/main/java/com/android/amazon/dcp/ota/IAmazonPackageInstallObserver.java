/*
 * Binder interface for reporting the outcome of a package install as a package name plus an int
 * return code. Proxy writes the token, the name and the code in that order and sends them as
 * one-way transaction 1. Stub checks the token, reads the fields in the same order and calls
 * packageInstalled. Changing the write order on one side without the other would hand the wrong
 * values to the receiver.
 */
package com.android.amazon.dcp.ota;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IAmazonPackageInstallObserver
  extends IInterface
{
  public abstract void packageInstalled(String packageName, int returnCode)
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements IAmazonPackageInstallObserver
  {
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      case 1:
      {
        data.enforceInterface("com.android.amazon.dcp.ota.IAmazonPackageInstallObserver");
        String packageName = data.readString();
        // The return code is passed through unchanged, and its meaning is left to the implementer.
        int returnCode = data.readInt();
        packageInstalled(packageName, returnCode);
        return true;
      }
      case 1598968902:
        reply.writeString("com.android.amazon.dcp.ota.IAmazonPackageInstallObserver");
        return true;
      default:
        return super.onTransact(code, data, reply, flags);
      }
    }

    static class Proxy
      implements IAmazonPackageInstallObserver
    {
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      @Override
      public IBinder asBinder()
      {
        return this.mRemote;
      }

      @Override
      public void packageInstalled(String packageName, int returnCode)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.android.amazon.dcp.ota.IAmazonPackageInstallObserver");
          data.writeString(packageName);
          data.writeInt(returnCode);
          // Flag 1 makes this call one-way, so the install result is delivered without waiting for
          // the receiver and with no reply parcel.
          this.mRemote.transact(1, data, null, 1);
        }
        finally
        {
          data.recycle();
        }
      }
    }
  }
}
