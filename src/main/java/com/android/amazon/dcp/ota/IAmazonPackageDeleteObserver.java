/*
 * Binder interface for reporting whether a package deletion succeeded. Proxy sends the result as
 * one-way transaction 1, carrying the interface token and one int. Stub checks the token, reads
 * the int back and calls packageDeleted. The package manager stub wraps incoming delete-observer
 * binders in this Proxy.
 */
package com.android.amazon.dcp.ota;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IAmazonPackageDeleteObserver
  extends IInterface
{
  public abstract void packageDeleted(boolean succeeded)
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements IAmazonPackageDeleteObserver
  {
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      case 1:
        data.enforceInterface("com.android.amazon.dcp.ota.IAmazonPackageDeleteObserver");
        // Nonzero means success, mirroring the 1 or 0 written by the Proxy.
        packageDeleted(data.readInt() != 0);
        return true;
      case 1598968902:
        // Replies with the descriptor string so callers can identify the interface.
        reply.writeString("com.android.amazon.dcp.ota.IAmazonPackageDeleteObserver");
        return true;
      default:
        return super.onTransact(code, data, reply, flags);
      }
    }

    static class Proxy
      implements IAmazonPackageDeleteObserver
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
      public void packageDeleted(boolean succeeded)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.android.amazon.dcp.ota.IAmazonPackageDeleteObserver");
          data.writeInt(succeeded ? 1 : 0);
          // One-way call with no reply parcel; the parcel is recycled in the finally block whether
          // or not transact throws.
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
