/*
 * Moves a registration outcome between processes over Binder. A sender holds a Proxy, which packs
 * the arguments into a Parcel behind the descriptor token and makes a blocking transact call. The
 * receiving Stub's onTransact checks that token, reads the fields back in the same order and calls
 * success or failure on the subclass that implements them. asInterface returns a Proxy only for a
 * binder from another process, so callers in the same process reach the Stub directly.
 */
package com.amazon.dcp.sso;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Answer of the account registrar: the registered account with its user data, or an error code.
 */
public interface IAccountRegistrarResponse extends IInterface {
    void success(String accountType, String accountName, Bundle userData) throws RemoteException;
    void failure(int errorCode) throws RemoteException;

    abstract class Stub extends Binder implements IAccountRegistrarResponse {
        private static final String DESCRIPTOR = "com.amazon.dcp.sso.IAccountRegistrarResponse";
        /**
         * Codes are FIRST_CALL_TRANSACTION (1) plus the method's position, so success is 1 and
         * failure is 2. Both processes must number them the same way, or a call lands in the wrong
         * case.
         */
        static final int TRANSACTION_success = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_failure = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registering the descriptor makes queryLocalInterface on this binder return the Stub
            // itself, which asInterface relies on to skip the Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static IAccountRegistrarResponse asInterface(final IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAccountRegistrarResponse) {
                return (IAccountRegistrarResponse) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
                throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_success:
                data.enforceInterface(DESCRIPTOR);
                // Reads follow the Proxy's write order of type, name, then bundle. The bundle is
                // unpacked with the subclass's class loader so that custom parcelables in userData
                // can be rebuilt.
                success(data.readString(), data.readString(), data.readBundle(getClass().getClassLoader()));
                reply.writeNoException();
                return true;
            case TRANSACTION_failure:
                data.enforceInterface(DESCRIPTOR);
                failure(data.readInt());
                reply.writeNoException();
                return true;
            default:
                // Any other code goes to Binder's default handling, which returns false for a code
                // it does not know.
                return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IAccountRegistrarResponse {
            private final IBinder mRemote;

            Proxy(final IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void success(String accountType, String accountName, Bundle userData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(accountType);
                    data.writeString(accountName);
                    data.writeBundle(userData);
                    // Flags 0 makes the call synchronous, so the sender waits until the receiver's
                    // success method returns.
                    mRemote.transact(TRANSACTION_success, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool in finally, even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void failure(int errorCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errorCode);
                    mRemote.transact(TRANSACTION_failure, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
