/*
 * Lets one process ask another for a component's version string over Binder. A Proxy sends a
 * request holding only the descriptor token and waits for the answer. The receiving Stub checks
 * the token, calls getComponentVersion and writes the string after the no-exception marker.
 */
package com.amazon.dcp.sso;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of an SSO component's information service (action com.amazon.dcp.sso.action.SSO_INFORMATION).
 */
public interface ISSOComponentInformationProvider extends IInterface {
    String getComponentVersion() throws RemoteException;

    abstract class Stub extends Binder implements ISSOComponentInformationProvider {
        private static final String DESCRIPTOR = "com.amazon.dcp.sso.ISSOComponentInformationProvider";
        /**
         * This is the only call code, FIRST_CALL_TRANSACTION (1). Any other code falls through to
         * Binder's default handling.
         */
        static final int TRANSACTION_getComponentVersion = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Gives null for null, the Stub itself for a binder in this process, and otherwise a
         * Proxy.
         */
        public static ISSOComponentInformationProvider asInterface(final IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISSOComponentInformationProvider) {
                return (ISSOComponentInformationProvider) iin;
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
            case TRANSACTION_getComponentVersion:
                data.enforceInterface(DESCRIPTOR);
                // A null returned by the implementation is written and read back as null.
                String resultGetComponentVersion = getComponentVersion();
                reply.writeNoException();
                reply.writeString(resultGetComponentVersion);
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ISSOComponentInformationProvider {
            private final IBinder mRemote;

            Proxy(final IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public String getComponentVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getComponentVersion, data, reply, 0);
                    // A remote failure is rethrown before the version is read, which matches the
                    // reply's marker-then-string layout.
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Both parcels return to the pool even if the call throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
