/*
 * Carries signing calls to a credential service across processes. Proxy calls write their
 * arguments behind the descriptor token and transact synchronously, and the Stub's onTransact
 * checks the token, reads the arguments in the same order and calls the implementation. The two
 * signing calls return a ReturnValueOrError, which travels as a presence flag followed by its
 * parcelled form. One shared tail in onTransact writes that form, and transactForResult in the
 * Proxy reads it. getAdpToken instead returns a plain string through its own reply path.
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
 * Binder interface of the central credential service (action
 * com.amazon.dcp.sso.action.GET_DEVICE_CREDENTIALS): signs requests and message corpora.
 */
public interface IRequestAuthenticationMethod extends IInterface {

    ReturnValueOrError getAuthenticationParametersForRequest(String authenticationType, String accountType,
            String accountName, Uri uri, String httpVerb, Map<String, String> headers, byte[] body)
            throws RemoteException;

    ReturnValueOrError signCorpus(String algorithm, String accountType, String accountName, byte[] corpus)
            throws RemoteException;

    String getAdpToken(String accountType, String accountName) throws RemoteException;

    abstract class Stub extends Binder implements IRequestAuthenticationMethod {
        private static final String DESCRIPTOR = "com.amazon.dcp.sso.IRequestAuthenticationMethod";
        /**
         * Codes are FIRST_CALL_TRANSACTION (1) plus declaration position: 1, 2 and 3. Both
         * processes must use the same numbering.
         */
        static final int TRANSACTION_getAuthenticationParametersForRequest = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_signCorpus = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getAdpToken = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRequestAuthenticationMethod asInterface(final IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IRequestAuthenticationMethod) {
                return (IRequestAuthenticationMethod) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * readHashMap returns a raw HashMap that is passed where Map<String, String> is expected,
         * and this suppression covers that unchecked conversion. Nothing here checks that the keys
         * and values are strings.
         */
        @SuppressWarnings("unchecked")
        @Override
        protected boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
                throws RemoteException {
            // Handled before the switch because it needs no token check and must not fall into the
            // shared result tail below.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            ReturnValueOrError result;
            switch (code) {
            case TRANSACTION_getAuthenticationParametersForRequest:
                data.enforceInterface(DESCRIPTOR);
                // Reads follow the Proxy's writes: three strings, the Uri, the verb, the header
                // map and the body.
                result = getAuthenticationParametersForRequest(data.readString(), data.readString(), data.readString(),
                        (Uri) data.readParcelable(Uri.class.getClassLoader()), data.readString(),
                        data.readHashMap(Stub.class.getClassLoader()), data.createByteArray());
                break;
            case TRANSACTION_signCorpus:
                data.enforceInterface(DESCRIPTOR);
                result = signCorpus(data.readString(), data.readString(), data.readString(), data.createByteArray());
                break;
            case TRANSACTION_getAdpToken:
                data.enforceInterface(DESCRIPTOR);
                // getAdpToken writes its own reply and returns early, so it never reaches the
                // presence flag below.
                String token = getAdpToken(data.readString(), data.readString());
                reply.writeNoException();
                reply.writeString(token);
                return true;
            default:
                // Unknown codes also return here, before the shared tail.
                return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            // The flag lets the Proxy tell a null return apart from a value. A null result yields
            // a reply of just the no-exception marker and 0, and transactForResult then returns
            // null.
            if (result != null) {
                reply.writeInt(1);
                result.writeToParcel(reply, 0);
            } else {
                reply.writeInt(0);
            }
            return true;
        }

        private static class Proxy implements IRequestAuthenticationMethod {
            private final IBinder mRemote;

            Proxy(final IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public ReturnValueOrError getAuthenticationParametersForRequest(final String authenticationType,
                    final String accountType, final String accountName, final Uri uri, final String httpVerb,
                    final Map<String, String> headers, final byte[] body) throws RemoteException {
                // The data parcel is handed to transactForResult, which recycles it, so it must
                // not be recycled here as well.
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(authenticationType);
                data.writeString(accountType);
                data.writeString(accountName);
                data.writeParcelable(uri, 0);
                data.writeString(httpVerb);
                data.writeMap(headers);
                data.writeByteArray(body);
                return transactForResult(TRANSACTION_getAuthenticationParametersForRequest, data);
            }

            @Override
            public ReturnValueOrError signCorpus(final String algorithm, final String accountType,
                    final String accountName, final byte[] corpus) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(algorithm);
                data.writeString(accountType);
                data.writeString(accountName);
                data.writeByteArray(corpus);
                return transactForResult(TRANSACTION_signCorpus, data);
            }

            @Override
            public String getAdpToken(final String accountType, final String accountName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(accountType);
                    data.writeString(accountName);
                    mRemote.transact(TRANSACTION_getAdpToken, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Takes ownership of data. It transacts synchronously, rethrows any remote exception,
             * reads the presence flag, rebuilds the result through ReturnValueOrError.CREATOR when
             * the flag is nonzero, and recycles both parcels in finally.
             */
            private ReturnValueOrError transactForResult(final int code, final Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? ReturnValueOrError.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
