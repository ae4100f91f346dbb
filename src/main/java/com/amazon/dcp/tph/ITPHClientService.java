/*
 * Defines a one-method Binder interface that returns a device type string to the caller, whether
 * that caller is in this process or another. A client wraps the IBinder it received with
 * Stub.asInterface. In the implementing process that yields the Stub object itself; elsewhere it
 * yields a Proxy. Proxy marshals the call as transaction FIRST_CALL_TRANSACTION with the
 * descriptor token. Stub.onTransact checks the token, calls the implementation and writes a
 * no-exception header before the string.
 */
package com.amazon.dcp.tph;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Binder interface of a TPH client service (action com.amazon.dcp.tph.action.TPHClientInfoProvider). */
public interface ITPHClientService extends IInterface {
    String getDeviceType() throws RemoteException;

    /**
     * An implementation extends this class and supplies getDeviceType; the Binder machinery calls
     * onTransact with incoming calls.
     */
    abstract class Stub extends Binder implements ITPHClientService {
        private static final String DESCRIPTOR = "com.amazon.dcp.tph.ITPHClientService";
        static final int TRANSACTION_getDeviceType = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITPHClientService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface finds the object that the constructor registered through
            // attachInterface, so a caller in the same process gets the implementation directly
            // and no parcels are built.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ITPHClientService ? (ITPHClientService) local : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_getDeviceType) {
                // enforceInterface throws SecurityException unless the caller wrote this same
                // descriptor token, which Proxy does with writeInterfaceToken.
                data.enforceInterface(DESCRIPTOR);
                String type = getDeviceType();
                // The no-exception header must come before the payload, because Proxy calls
                // readException before readString; swapping the two writes would make the client
                // misread the reply.
                reply.writeNoException();
                reply.writeString(type);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ITPHClientService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public String getDeviceType() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getDeviceType, data, reply, 0);
                    // readException rethrows an exception that the remote side wrote into the
                    // reply; if there is none, reading goes on to the string.
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
