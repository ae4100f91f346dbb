/*
 * Carries a sub-authenticator's calls for one account across processes: a credentials web request
 * sent together with a callback binder, and writes, reads and removals of stored tokens. Each
 * Proxy method wraps its arguments in a Parcel behind the descriptor token and makes a synchronous
 * transact call. On the receiving side, Stub.onTransact validates the token, unpacks the arguments
 * in the same order and calls the abstract method that the service implements. Only peekAuthToken
 * sends a value back; the other calls answer with the no-exception marker alone.
 */
package com.amazon.dcp.sso;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * Services this app offers a sub-authenticator for one account: the token-exchange web call and its protected token store.
 */
public interface IAmazonAccountAuthenticator extends IInterface {
    void callGetCredentialsWebservice(Uri uri, String httpVerb, Map headers, byte[] body, IWebserviceCallback callback) throws RemoteException;
    void storeToken(String tokenType, String token) throws RemoteException;
    String peekAuthToken(String tokenType) throws RemoteException;
    void invalidateAuthToken(String token) throws RemoteException;
    void invalidateAuthTokenByTokenType(String tokenType) throws RemoteException;

    abstract class Stub extends Binder implements IAmazonAccountAuthenticator {
        private static final String DESCRIPTOR = "com.amazon.dcp.sso.IAmazonAccountAuthenticator";
        /**
         * Codes follow declaration order from FIRST_CALL_TRANSACTION (1), so
         * callGetCredentialsWebservice is 1, storeToken is 2 and invalidateAuthTokenByTokenType is
         * 5. Reordering them here without matching the peer process sends calls to the wrong case.
         */
        static final int TRANSACTION_callGetCredentialsWebservice = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_storeToken = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_peekAuthToken = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_invalidateAuthToken = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_invalidateAuthTokenByTokenType = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder living in this process gives the Stub itself, found
         * through the descriptor that the constructor attached. Any other binder is wrapped in a
         * Proxy that forwards each call over transact.
         */
        public static IAmazonAccountAuthenticator asInterface(final IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAmazonAccountAuthenticator) {
                return (IAmazonAccountAuthenticator) iin;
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
            case TRANSACTION_callGetCredentialsWebservice:
                data.enforceInterface(DESCRIPTOR);
                // Arguments are read in the Proxy's write order. readHashMap yields a raw HashMap
                // to match the raw Map parameter. A null callback binder arrives as a null
                // callback, because asInterface maps null to null.
                callGetCredentialsWebservice((Uri) data.readParcelable(Uri.class.getClassLoader()), data.readString(), data.readHashMap(getClass().getClassLoader()), data.createByteArray(), IWebserviceCallback.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            case TRANSACTION_storeToken:
                data.enforceInterface(DESCRIPTOR);
                storeToken(data.readString(), data.readString());
                reply.writeNoException();
                return true;
            case TRANSACTION_peekAuthToken:
                data.enforceInterface(DESCRIPTOR);
                // The reply carries the no-exception marker first and the token second, and the
                // Proxy reads them in that order. A null token is written and read back as null.
                String resultPeekAuthToken = peekAuthToken(data.readString());
                reply.writeNoException();
                reply.writeString(resultPeekAuthToken);
                return true;
            case TRANSACTION_invalidateAuthToken:
                data.enforceInterface(DESCRIPTOR);
                invalidateAuthToken(data.readString());
                reply.writeNoException();
                return true;
            case TRANSACTION_invalidateAuthTokenByTokenType:
                data.enforceInterface(DESCRIPTOR);
                invalidateAuthTokenByTokenType(data.readString());
                reply.writeNoException();
                return true;
            default:
                // Codes not listed above are passed to Binder, which returns false for a code it
                // does not know.
                return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IAmazonAccountAuthenticator {
            private final IBinder mRemote;

            Proxy(final IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void callGetCredentialsWebservice(Uri uri, String httpVerb, Map headers, byte[] body, IWebserviceCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeParcelable records the Uri's class name ahead of its data, and the
                    // receiver's readParcelable uses that name with the Uri class loader to
                    // rebuild it.
                    data.writeParcelable(uri, 0);
                    data.writeString(httpVerb);
                    // writeMap stores each header entry together with its runtime type, and the
                    // receiver gets the entries back as a HashMap. A value of a type that Parcel
                    // cannot write makes writeMap throw.
                    data.writeMap(headers);
                    // A null body is written with length -1 and comes back from createByteArray as
                    // null, not as an empty array.
                    data.writeByteArray(body);
                    // The callback's binder lets the receiver call back into this process. A null
                    // callback is sent as a null binder rather than calling asBinder on null.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 blocks the caller until the receiving implementation returns.
                    mRemote.transact(TRANSACTION_callGetCredentialsWebservice, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels are returned to the pool here, even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void storeToken(String tokenType, String token) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(tokenType);
                    data.writeString(token);
                    mRemote.transact(TRANSACTION_storeToken, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String peekAuthToken(String tokenType) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(tokenType);
                    mRemote.transact(TRANSACTION_peekAuthToken, data, reply, 0);
                    reply.readException();
                    // readException rethrows an exception reported by the receiver. The token
                    // string is read only after that check passes.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void invalidateAuthToken(String token) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(token);
                    mRemote.transact(TRANSACTION_invalidateAuthToken, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void invalidateAuthTokenByTokenType(String tokenType) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(tokenType);
                    mRemote.transact(TRANSACTION_invalidateAuthTokenByTokenType, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
