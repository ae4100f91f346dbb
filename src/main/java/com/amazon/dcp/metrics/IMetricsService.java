/*
 * Defines the binder interface to the metrics service: starting, stopping and checking log
 * capture, and sending a crash report as a file descriptor with a source name. Stub is the service
 * side, and its onTransact checks the interface token and turns each transaction code into a call
 * on the implementation, writing a no-exception marker before any result. asInterface returns the
 * local object when the binder is in the same process, and otherwise a Proxy that writes the same
 * parcel layout and reads the reply. Both sides must keep the codes and the argument order in
 * step.
 */
package com.amazon.dcp.metrics;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/** Binder interface of MetricsService (the form aidl generates). */
public interface IMetricsService extends IInterface {

    boolean isLogCaptureStarted() throws RemoteException;

    void startLogCapture() throws RemoteException;

    void stopLogCapture() throws RemoteException;

    boolean sendCrashReport(ParcelFileDescriptor pfd, String logSource) throws RemoteException;

    abstract class Stub extends Binder implements IMetricsService {
        private static final String DESCRIPTOR = "com.amazon.dcp.metrics.IMetricsService";
        /**
         * Codes are consecutive from FIRST_CALL_TRANSACTION, with sendCrashReport the highest;
         * onTransact's range check and its default branch both depend on that order.
         */
        static final int TRANSACTION_isLogCaptureStarted = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_startLogCapture = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_stopLogCapture = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_sendCrashReport = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMetricsService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface finds the Stub attached in the constructor only when obj is that
            // same-process object, so local calls skip parceling.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMetricsService) {
                return (IMetricsService) local;
            }
            return new Proxy(obj);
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
            // Codes outside this interface's range go to Binder's default handling.
            if (code < TRANSACTION_isLogCaptureStarted || code > TRANSACTION_sendCrashReport) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_isLogCaptureStarted:
                    boolean started = isLogCaptureStarted();
                    reply.writeNoException();
                    // Booleans travel as an int, 1 for true and 0 for false.
                    reply.writeInt(started ? 1 : 0);
                    return true;
                case TRANSACTION_startLogCapture:
                    startLogCapture();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stopLogCapture:
                    stopLogCapture();
                    reply.writeNoException();
                    return true;
                default:
                    // Only the crash-report code reaches this branch. An int flag of 1 means a
                    // descriptor follows and 0 means null, and then the source string follows,
                    // matching the layout in Proxy.call.
                    ParcelFileDescriptor pfd = data.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null;
                    boolean sent = sendCrashReport(pfd, data.readString());
                    reply.writeNoException();
                    reply.writeInt(sent ? 1 : 0);
                    return true;
            }
        }

        private static class Proxy implements IMetricsService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private Parcel call(int code, ParcelFileDescriptor pfd, String source, boolean withArgs) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (withArgs) {
                        if (pfd != null) {
                            data.writeInt(1);
                            pfd.writeToParcel(data, 0);
                        } else {
                            data.writeInt(0);
                        }
                        data.writeString(source);
                    }
                    mRemote.transact(code, data, reply, 0);
                    // readException rethrows an exception that the service side wrote into the
                    // reply; after writeNoException it simply returns, and the result fields
                    // follow.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    // On failure the reply is recycled here because the caller never gets it; on
                    // success the caller reads it and must recycle it.
                    reply.recycle();
                    throw e;
                } finally {
                    // The request parcel is recycled whether or not the transaction succeeded.
                    data.recycle();
                }
            }

            @Override
            public boolean isLogCaptureStarted() throws RemoteException {
                Parcel reply = call(TRANSACTION_isLogCaptureStarted, null, null, false);
                boolean result = reply.readInt() != 0;
                reply.recycle();
                return result;
            }

            @Override
            public void startLogCapture() throws RemoteException {
                // There is no result to read, so the reply is recycled straight away.
                call(TRANSACTION_startLogCapture, null, null, false).recycle();
            }

            @Override
            public void stopLogCapture() throws RemoteException {
                call(TRANSACTION_stopLogCapture, null, null, false).recycle();
            }

            @Override
            public boolean sendCrashReport(ParcelFileDescriptor pfd, String logSource) throws RemoteException {
                Parcel reply = call(TRANSACTION_sendCrashReport, pfd, logSource, true);
                boolean result = reply.readInt() != 0;
                reply.recycle();
                return result;
            }
        }
    }
}
