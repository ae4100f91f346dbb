/*
 * Binder interface for the account registrar service, with three one-shot calls: register, update
 * credentials and deregister. Outcomes come back asynchronously through the passed response
 * binder, not through return values. The Stub side decodes incoming transactions and dispatches
 * them to the implementation, and the Proxy side encodes calls for a remote binder. Both sides
 * must write and read arguments in the same order and use the same descriptor and transaction
 * codes, or calls will be misread or rejected.
 */
package com.amazon.dcp.sso;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the account registrar peer (action com.amazon.dcp.sso.action.AmazonAccountRegistrar).
 */
public interface IAccountRegistrar extends IInterface {
    void register(IAccountRegistrarResponse response, Bundle options, IAccountRegistrarAuthenticator authenticator) throws RemoteException;
    void updateCredentials(IAccountRegistrarResponse response, String accountType, String accountName, Bundle options, IAccountRegistrarAuthenticator authenticator) throws RemoteException;
    void deregister(IAccountRegistrarResponse response, String accountType, String accountName, IAccountRegistrarAuthenticator authenticator) throws RemoteException;

    abstract class Stub extends Binder implements IAccountRegistrar {
        private static final String DESCRIPTOR = "com.amazon.dcp.sso.IAccountRegistrar";
        /**
         * Codes are assigned in declaration order from FIRST_CALL_TRANSACTION. Changing or
         * reordering them breaks calls with a peer that uses different codes.
         */
        static final int TRANSACTION_register = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_updateCredentials = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_deregister = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // Registering the descriptor lets asInterface on this same binder return the object
            // directly instead of a proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null. A binder in this process that carries the descriptor is
         * returned as is, so calls go straight to the object. Anything else is wrapped in a Proxy
         * that marshals each call through transact.
         */
        public static IAccountRegistrar asInterface(final IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAccountRegistrar) {
                return (IAccountRegistrar) iin;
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
            // Answers the standard descriptor query so a peer can check which interface this
            // binder implements.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_register:
                // enforceInterface throws when the parcel's interface token does not match, so a
                // call meant for another interface is never decoded as this one.
                data.enforceInterface(DESCRIPTOR);
                // Arguments are read in the order the Proxy wrote them: response binder, options
                // bundle, authenticator binder. A null binder read back becomes a null interface.
                register(IAccountRegistrarResponse.Stub.asInterface(data.readStrongBinder()), data.readBundle(getClass().getClassLoader()), IAccountRegistrarAuthenticator.Stub.asInterface(data.readStrongBinder()));
                // Marks the call as successful, so the proxy's readException returns normally.
                reply.writeNoException();
                return true;
            case TRANSACTION_updateCredentials:
                data.enforceInterface(DESCRIPTOR);
                // Order is response, account type, account name, options, authenticator, matching
                // the Proxy's updateCredentials.
                updateCredentials(IAccountRegistrarResponse.Stub.asInterface(data.readStrongBinder()), data.readString(), data.readString(), data.readBundle(getClass().getClassLoader()), IAccountRegistrarAuthenticator.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            case TRANSACTION_deregister:
                data.enforceInterface(DESCRIPTOR);
                deregister(IAccountRegistrarResponse.Stub.asInterface(data.readStrongBinder()), data.readString(), data.readString(), IAccountRegistrarAuthenticator.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            default:
                // Unknown codes go to Binder's default handling, which returns false for codes it
                // does not know.
                return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IAccountRegistrar {
            private final IBinder mRemote;

            Proxy(final IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void register(IAccountRegistrarResponse response, Bundle options, IAccountRegistrarAuthenticator authenticator) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null response or authenticator is sent as a null binder, which the
                    // receiving Stub turns back into null.
                    data.writeStrongBinder(response != null ? response.asBinder() : null);
                    data.writeBundle(options);
                    data.writeStrongBinder(authenticator != null ? authenticator.asBinder() : null);
                    // Flags 0 makes the call synchronous: transact waits for the remote onTransact
                    // to finish, and readException then rethrows any exception the remote side
                    // wrote.
                    mRemote.transact(TRANSACTION_register, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void updateCredentials(IAccountRegistrarResponse response, String accountType, String accountName, Bundle options, IAccountRegistrarAuthenticator authenticator) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response != null ? response.asBinder() : null);
                    data.writeString(accountType);
                    data.writeString(accountName);
                    data.writeBundle(options);
                    data.writeStrongBinder(authenticator != null ? authenticator.asBinder() : null);
                    mRemote.transact(TRANSACTION_updateCredentials, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void deregister(IAccountRegistrarResponse response, String accountType, String accountName, IAccountRegistrarAuthenticator authenticator) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response != null ? response.asBinder() : null);
                    data.writeString(accountType);
                    data.writeString(accountName);
                    data.writeStrongBinder(authenticator != null ? authenticator.asBinder() : null);
                    mRemote.transact(TRANSACTION_deregister, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
