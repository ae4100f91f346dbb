/*
 * Binder interface through which a package-data operation reports completion. A remote caller's
 * Proxy packs a package name and a success flag into a one-way transaction with code 1. The Stub
 * on the receiving side unpacks them in the same order and calls onRemoveCompleted.
 * Stub.asInterface picks which of the two ends a binder should be used as.
 */
package com.android.amazon.dcp.ota;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IAmazonPackageDataObserver
  extends IInterface
{
  public abstract void onRemoveCompleted(String packageName, boolean succeeded)
    throws RemoteException;
  
  public static abstract class Stub extends Binder
    implements IAmazonPackageDataObserver
  {
    /**
     * Returns null for a null binder, and the binder's own object when it already implements this
     * interface in this process. Otherwise it returns a Proxy that forwards calls over the binder.
     */
    public static IAmazonPackageDataObserver asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      IInterface localInterface = binder.queryLocalInterface("com.android.amazon.dcp.ota.IAmazonPackageDataObserver");
      if ((localInterface != null) && (localInterface instanceof IAmazonPackageDataObserver))
        return (IAmazonPackageDataObserver)localInterface;
      return new Proxy(binder);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      case 1:
      {
        // Rejects a parcel whose interface token differs from this descriptor, so data meant for
        // another interface is never read as a package name.
        data.enforceInterface("com.android.amazon.dcp.ota.IAmazonPackageDataObserver");
        String packageName = data.readString();
        // The flag travels as an int, and any nonzero value counts as success, matching the 1 or 0
        // the Proxy writes.
        onRemoveCompleted(packageName, data.readInt() != 0);
        return true;
      }
      // Answers with the interface descriptor so a caller can learn which interface this binder
      // serves.
      case 1598968902:
        reply.writeString("com.android.amazon.dcp.ota.IAmazonPackageDataObserver");
        return true;
      default:
        return super.onTransact(code, data, reply, flags);
      }
    }

    private static class Proxy
      implements IAmazonPackageDataObserver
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
      public void onRemoveCompleted(String packageName, boolean succeeded)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.android.amazon.dcp.ota.IAmazonPackageDataObserver");
          data.writeString(packageName);
          data.writeInt(succeeded ? 1 : 0);
          // Flag 1 makes the call one-way, so no reply parcel is passed and the caller does not
          // wait for onRemoveCompleted to run.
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
