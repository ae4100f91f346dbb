/*
 * Binder interface with no methods of its own, passed as an identity handle. A local Stub carries
 * the descriptor, and asInterface gives back either the same object in process or a Proxy around a
 * remote binder. There is no onTransact override, so incoming transactions get only the base
 * Binder handling.
 */
package com.amazon.dcp.sso;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Handle of this app's authenticator given to the account registrar with each call.
 */
public interface IAccountRegistrarAuthenticator extends IInterface {

    abstract class Stub extends Binder implements IAccountRegistrarAuthenticator {
        private static final String DESCRIPTOR = "com.amazon.dcp.sso.IAccountRegistrarAuthenticator";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, and the registrar proxies send a null authenticator as a null
         * binder.
         */
        public static IAccountRegistrarAuthenticator asInterface(final IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAccountRegistrarAuthenticator) {
                return (IAccountRegistrarAuthenticator) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IAccountRegistrarAuthenticator {
            private final IBinder mRemote;

            Proxy(final IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }
        }
    }
}
