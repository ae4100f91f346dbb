/*
 * Defines the binder contract by which a caller asks a sub-authenticator service for a token, for
 * a refreshed token, or whether an account may be removed, together with its stub and proxy. A
 * caller passes an IBinder to Stub.asInterface and gets back either the in-process object or a
 * Proxy. Each Proxy method flattens its arguments into a Parcel and sends it under a fixed
 * transaction code. On the service side, Stub.onTransact reads the arguments back in the same
 * order and calls the matching abstract method. Answers do not come back in the reply parcel; they
 * travel separately through the ISubAuthenticatorResponse binder passed as the first argument.
 */
package com.amazon.dcp.sso;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of a sub-authenticator (action com.amazon.dcp.sso.AccountSubAuthenticator) that issues tokens of its token types.
 */
public interface ISubAuthenticator extends IInterface {
    /**
     * Returns nothing: the token or an error arrives later through response. authenticator also
     * travels as a binder, so the implementation receives a live interface to whichever process
     * hosts it.
     */
    void getAuthToken(ISubAuthenticatorResponse response, String accountType, String accountName, String tokenType, Bundle options, IAmazonAccountAuthenticator authenticator) throws RemoteException;
    /**
     * Uses the same wire layout as getAuthToken under its own code, so the service tells the two
     * apart only by transaction code.
     */
    void updateAuthToken(ISubAuthenticatorResponse response, String accountType, String accountName, String tokenType, Bundle options, IAmazonAccountAuthenticator authenticator) throws RemoteException;
    /**
     * Sends only the response binder and the two account strings.
     */
    void getAccountRemovalAllowed(ISubAuthenticatorResponse response, String accountType, String accountName) throws RemoteException;

    /**
     * The service subclasses this and hands out its binder. attachInterface in the constructor is
     * what lets queryLocalInterface return the object itself within the same process.
     */
    abstract class Stub extends Binder implements ISubAuthenticator {
        private static final String DESCRIPTOR = "com.amazon.dcp.sso.ISubAuthenticator";
        /**
         * The codes run consecutively from FIRST_CALL_TRANSACTION, giving 1, 2 and 3 in
         * declaration order. Both sides must use the same numbering, so renumbering or reordering
         * breaks peers built with the old values.
         */
        static final int TRANSACTION_getAuthToken = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_updateAuthToken = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getAccountRemovalAllowed = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. In the same process the Stub itself comes back, so calls are
         * plain method calls with no parceling. Otherwise each call wraps obj in a new Proxy.
         */
        public static ISubAuthenticator asInterface(final IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISubAuthenticator) {
                return (ISubAuthenticator) iin;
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
            // Answers the framework's descriptor query, which is how getInterfaceDescriptor on a
            // remote binder learns this interface's name.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_getAuthToken:
                // Rejects a parcel whose leading interface token isn't DESCRIPTOR, throwing
                // SecurityException before any argument is read.
                data.enforceInterface(DESCRIPTOR);
                // Java evaluates arguments left to right, so this call's argument order is the
                // read order. It must match the Proxy's writes exactly: response binder,
                // accountType, accountName, tokenType, options, authenticator binder. A null
                // binder sent by the Proxy comes back null from asInterface, so the implementation
                // may receive a null response. options is unparceled with this class's loader so
                // that Parcelable classes inside the bundle can be resolved.
                getAuthToken(ISubAuthenticatorResponse.Stub.asInterface(data.readStrongBinder()), data.readString(), data.readString(), data.readString(), data.readBundle(getClass().getClassLoader()), IAmazonAccountAuthenticator.Stub.asInterface(data.readStrongBinder()));
                // Acknowledges only that the call ran; any value meant for the caller goes through
                // response.
                reply.writeNoException();
                return true;
            case TRANSACTION_updateAuthToken:
                data.enforceInterface(DESCRIPTOR);
                updateAuthToken(ISubAuthenticatorResponse.Stub.asInterface(data.readStrongBinder()), data.readString(), data.readString(), data.readString(), data.readBundle(getClass().getClassLoader()), IAmazonAccountAuthenticator.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            case TRANSACTION_getAccountRemovalAllowed:
                data.enforceInterface(DESCRIPTOR);
                getAccountRemovalAllowed(ISubAuthenticatorResponse.Stub.asInterface(data.readStrongBinder()), data.readString(), data.readString());
                reply.writeNoException();
                return true;
            default:
                // Codes not listed here fall through to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client side used across processes; it holds only the remote binder and keeps no other
         * state.
         */
        private static class Proxy implements ISubAuthenticator {
            private final IBinder mRemote;

            Proxy(final IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void getAuthToken(ISubAuthenticatorResponse response, String accountType, String accountName, String tokenType, Bundle options, IAmazonAccountAuthenticator authenticator) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Listeners are sent as binders so the service can reach them; a null listener
                    // is written as a null binder.
                    data.writeStrongBinder(response != null ? response.asBinder() : null);
                    data.writeString(accountType);
                    data.writeString(accountName);
                    data.writeString(tokenType);
                    data.writeBundle(options);
                    data.writeStrongBinder(authenticator != null ? authenticator.asBinder() : null);
                    // Flags 0 make the call synchronous: the caller blocks until the service's
                    // onTransact returns, even though the token itself may arrive later via
                    // response.
                    mRemote.transact(TRANSACTION_getAuthToken, data, reply, 0);
                    // Rethrows on this side an exception the service side recorded in the reply;
                    // after writeNoException it returns normally.
                    reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void updateAuthToken(ISubAuthenticatorResponse response, String accountType, String accountName, String tokenType, Bundle options, IAmazonAccountAuthenticator authenticator) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response != null ? response.asBinder() : null);
                    data.writeString(accountType);
                    data.writeString(accountName);
                    data.writeString(tokenType);
                    data.writeBundle(options);
                    data.writeStrongBinder(authenticator != null ? authenticator.asBinder() : null);
                    mRemote.transact(TRANSACTION_updateAuthToken, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void getAccountRemovalAllowed(ISubAuthenticatorResponse response, String accountType, String accountName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response != null ? response.asBinder() : null);
                    data.writeString(accountType);
                    data.writeString(accountName);
                    mRemote.transact(TRANSACTION_getAccountRemovalAllowed, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
