/*
 * Carries reads and writes of account and device properties between processes. Callers use a
 * Proxy, which serializes each call into a Parcel behind the descriptor token and blocks in
 * transact. The receiving Stub checks the token, rebuilds the arguments in the same order and
 * calls the service's implementation. setProperty and setDeviceName hand a response binder along
 * with their arguments. The device-name and email getters return their string in the reply parcel,
 * and setDeviceEmail returns nothing.
 */
package com.amazon.dcp.sso;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of AmazonAccountPropertyService: device name and email of the Amazon account.
 */
public interface IAmazonAccountProperty extends IInterface {
    void setProperty(IAmazonAccountPropertyResponse response, String accountType, String accountName, String key, String value) throws RemoteException;
    void setDeviceName(String deviceName, IAmazonAccountPropertyResponse response) throws RemoteException;
    String getDeviceName() throws RemoteException;
    void setDeviceEmail(String deviceEmail) throws RemoteException;
    String getDeviceEmail() throws RemoteException;

    abstract class Stub extends Binder implements IAmazonAccountProperty {
        private static final String DESCRIPTOR = "com.amazon.dcp.sso.IAmazonAccountProperty";
        /**
         * Values run from FIRST_CALL_TRANSACTION (1) in declaration order, so setProperty is 1,
         * getDeviceName is 3 and getDeviceEmail is 5. Both processes must share this numbering.
         */
        static final int TRANSACTION_setProperty = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_setDeviceName = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getDeviceName = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_setDeviceEmail = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getDeviceEmail = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local Stub when queryLocalInterface finds this
         * descriptor in the same process, and otherwise a Proxy that forwards calls over transact.
         */
        public static IAmazonAccountProperty asInterface(final IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAmazonAccountProperty) {
                return (IAmazonAccountProperty) iin;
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
            case TRANSACTION_setProperty:
                data.enforceInterface(DESCRIPTOR);
                // The response binder is read first, as the Proxy writes it, then type, name, key
                // and value. All four are strings, so swapping any two reads would pass values to
                // the wrong parameters without any error.
                setProperty(IAmazonAccountPropertyResponse.Stub.asInterface(data.readStrongBinder()), data.readString(), data.readString(), data.readString(), data.readString());
                reply.writeNoException();
                return true;
            case TRANSACTION_setDeviceName:
                data.enforceInterface(DESCRIPTOR);
                // The order is reversed here: name first, then the response binder. A null binder
                // becomes a null response through asInterface.
                setDeviceName(data.readString(), IAmazonAccountPropertyResponse.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            case TRANSACTION_getDeviceName:
                data.enforceInterface(DESCRIPTOR);
                // The getter runs before the reply is written, and its string follows the
                // no-exception marker, which is the order the Proxy reads them back.
                String resultGetDeviceName = getDeviceName();
                reply.writeNoException();
                reply.writeString(resultGetDeviceName);
                return true;
            case TRANSACTION_setDeviceEmail:
                data.enforceInterface(DESCRIPTOR);
                setDeviceEmail(data.readString());
                reply.writeNoException();
                return true;
            case TRANSACTION_getDeviceEmail:
                data.enforceInterface(DESCRIPTOR);
                String resultGetDeviceEmail = getDeviceEmail();
                reply.writeNoException();
                reply.writeString(resultGetDeviceEmail);
                return true;
            default:
                // Unlisted codes go to Binder's default handling, which returns false for a code
                // it does not know.
                return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IAmazonAccountProperty {
            private final IBinder mRemote;

            Proxy(final IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void setProperty(IAmazonAccountPropertyResponse response, String accountType, String accountName, String key, String value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null response is sent as a null binder rather than calling asBinder on
                    // null.
                    data.writeStrongBinder(response != null ? response.asBinder() : null);
                    data.writeString(accountType);
                    data.writeString(accountName);
                    data.writeString(key);
                    data.writeString(value);
                    // Flags 0 makes this synchronous, so the caller waits until the service's
                    // setProperty returns.
                    mRemote.transact(TRANSACTION_setProperty, data, reply, 0);
                    reply.readException();
                } finally {
                    // The parcels are recycled in finally so they return to the pool even when the
                    // call throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setDeviceName(String deviceName, IAmazonAccountPropertyResponse response) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(deviceName);
                    // The name is written before the binder, which is the reverse of setProperty's
                    // layout and matches the Stub's reads for this code.
                    data.writeStrongBinder(response != null ? response.asBinder() : null);
                    mRemote.transact(TRANSACTION_setDeviceName, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getDeviceName() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getDeviceName, data, reply, 0);
                    // readException must come before readString, because the marker precedes the
                    // value in the reply.
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setDeviceEmail(String deviceEmail) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(deviceEmail);
                    mRemote.transact(TRANSACTION_setDeviceEmail, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getDeviceEmail() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getDeviceEmail, data, reply, 0);
                    reply.readException();
                    // The email string follows the marker in the reply, and a null value on the
                    // service side reads back as null.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
