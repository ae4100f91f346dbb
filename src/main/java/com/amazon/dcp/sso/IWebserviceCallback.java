/*
 * Delivers the outcome of a web call back to a waiting party over binder. One method carries a
 * received response (status, headers and body); four argument-free methods each stand for one kind
 * of failure. The waiting side subclasses Stub and hands out its binder, and the calling side
 * wraps that binder with asInterface and calls the method matching the outcome. Every Proxy method
 * sends the interface token plus its arguments synchronously under its own code, and onTransact
 * dispatches on that code after checking the token.
 */
package com.amazon.dcp.sso;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * Outcome of a web call made for a sub-authenticator.
 */
public interface IWebserviceCallback extends IInterface {
    /**
     * headers is a raw Map, so its keys and values must be types Parcel.writeMap can write. The
     * receiver gets a HashMap whatever Map type was sent. A null body arrives as null.
     */
    void onResponseReceived(long statusCode, Map headers, byte[] body) throws RemoteException;
    /**
     * The four failure methods carry no data; only their transaction code tells them apart.
     */
    void onNetworkError() throws RemoteException;
    void onAuthenticationFailed() throws RemoteException;
    void onBadResponse() throws RemoteException;
    void onInvalidRequest() throws RemoteException;

    abstract class Stub extends Binder implements IWebserviceCallback {
        private static final String DESCRIPTOR = "com.amazon.dcp.sso.IWebserviceCallback";
        /**
         * The codes run from 1 to 5 in declaration order; inserting a method anywhere but the end
         * shifts every later code and breaks older peers.
         */
        static final int TRANSACTION_onResponseReceived = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onNetworkError = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onAuthenticationFailed = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onBadResponse = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onInvalidRequest = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. In the same process the Stub itself comes back; otherwise it
         * is wrapped in a new Proxy.
         */
        public static IWebserviceCallback asInterface(final IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IWebserviceCallback) {
                return (IWebserviceCallback) iin;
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
            case TRANSACTION_onResponseReceived:
                // Throws SecurityException when the parcel does not start with this interface's
                // token.
                data.enforceInterface(DESCRIPTOR);
                // The reads run left to right: status long, headers map, body bytes, exactly as
                // Proxy.onResponseReceived wrote them. createByteArray returns null for a body
                // written as null, and map values are unparceled with this class's loader.
                onResponseReceived(data.readLong(), data.readHashMap(getClass().getClassLoader()), data.createByteArray());
                reply.writeNoException();
                return true;
            case TRANSACTION_onNetworkError:
                data.enforceInterface(DESCRIPTOR);
                onNetworkError();
                reply.writeNoException();
                return true;
            case TRANSACTION_onAuthenticationFailed:
                data.enforceInterface(DESCRIPTOR);
                onAuthenticationFailed();
                reply.writeNoException();
                return true;
            case TRANSACTION_onBadResponse:
                data.enforceInterface(DESCRIPTOR);
                onBadResponse();
                reply.writeNoException();
                return true;
            case TRANSACTION_onInvalidRequest:
                data.enforceInterface(DESCRIPTOR);
                onInvalidRequest();
                reply.writeNoException();
                return true;
            default:
                // Codes not listed here go to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Cross-process client; its only state is the remote binder.
         */
        private static class Proxy implements IWebserviceCallback {
            private final IBinder mRemote;

            Proxy(final IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onResponseReceived(long statusCode, Map headers, byte[] body) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The status is sent as a 64-bit long first, so the receiver must read a long,
                    // not an int.
                    data.writeLong(statusCode);
                    // writeMap throws a runtime exception for a value type Parcel cannot marshal;
                    // the try block still recycles both parcels.
                    data.writeMap(headers);
                    data.writeByteArray(body);
                    // Flags 0 make the call synchronous: the caller blocks until the receiver's
                    // onResponseReceived returns.
                    mRemote.transact(TRANSACTION_onResponseReceived, data, reply, 0);
                    // Rethrows here an exception that the receiving side recorded in the reply.
                    reply.readException();
                } finally {
                    // Recycling in finally frees the parcels on every path.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onNetworkError() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is written; the code alone carries the meaning.
                    mRemote.transact(TRANSACTION_onNetworkError, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onAuthenticationFailed() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same shape as onNetworkError but with its own code; the caller blocks until
                    // the receiver's handler returns.
                    mRemote.transact(TRANSACTION_onAuthenticationFailed, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onBadResponse() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onBadResponse, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onInvalidRequest() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onInvalidRequest, data, reply, 0);
                    // Like the other failure calls, this waits for the reply and surfaces any
                    // recorded exception before the parcels are recycled.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
