/*
 * Carries a sub-authenticator's answer back to whoever asked. The asker subclasses Stub and passes
 * it as the response binder. The sub-authenticator then calls onResult with a bundle, or onError
 * with a code and message, through the Proxy it got from asInterface. Each Proxy call writes the
 * interface token and its arguments and sends them synchronously; the Stub reads them back in the
 * same order before calling the abstract method.
 */
package com.amazon.dcp.sso;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Answer of a sub-authenticator: a result bundle or an AccountManager error code.
 */
public interface ISubAuthenticatorResponse extends IInterface {
    /**
     * A null result is written as a null bundle and read back as null.
     */
    void onResult(Bundle result) throws RemoteException;
    /**
     * The code travels as an int ahead of the message, and the Stub reads them in that same order.
     */
    void onError(int errorCode, String errorMessage) throws RemoteException;

    abstract class Stub extends Binder implements ISubAuthenticatorResponse {
        private static final String DESCRIPTOR = "com.amazon.dcp.sso.ISubAuthenticatorResponse";
        /**
         * These are codes 1 and 2; both ends must agree on them.
         */
        static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. In the same process the Stub comes back directly; otherwise it
         * is wrapped in a new Proxy.
         */
        public static ISubAuthenticatorResponse asInterface(final IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISubAuthenticatorResponse) {
                return (ISubAuthenticatorResponse) iin;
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
            // Lets a remote getInterfaceDescriptor call learn this interface's name.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_onResult:
                data.enforceInterface(DESCRIPTOR);
                // Bundle contents are resolved with this class's loader when the bundle is
                // unparceled.
                onResult(data.readBundle(getClass().getClassLoader()));
                reply.writeNoException();
                return true;
            case TRANSACTION_onError:
                data.enforceInterface(DESCRIPTOR);
                // The int is read first, then the string, matching Proxy.onError; reversing either
                // side corrupts both values.
                onError(data.readInt(), data.readString());
                reply.writeNoException();
                return true;
            default:
                // Codes not listed here go to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ISubAuthenticatorResponse {
            private final IBinder mRemote;

            Proxy(final IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onResult(Bundle result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeBundle(result);
                    // Flags 0 make this synchronous: the sub-authenticator's call blocks until the
                    // asker's onResult has returned.
                    mRemote.transact(TRANSACTION_onResult, data, reply, 0);
                    // Rethrows here an exception that the asker's side recorded in the reply.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even if transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errorCode);
                    data.writeString(errorMessage);
                    mRemote.transact(TRANSACTION_onError, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
