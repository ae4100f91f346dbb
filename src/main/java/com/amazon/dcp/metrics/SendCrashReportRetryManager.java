/*
 * Hands a crash-report file descriptor to the metrics service over a bound connection. call tries
 * bindService up to retries + 1 times and returns on the first success. The send itself happens
 * later in the connection callback, which passes the descriptor and this app's package name, then
 * closes the descriptor and unbinds. If every bind fails, the descriptor is closed here and an
 * IOException is thrown.
 */
package com.amazon.dcp.metrics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.dcp.framework.StreamHelpers;

import java.io.IOException;

/** Binds the metrics service and hands it a crash report, binding up to 1 + retries times. */
public class SendCrashReportRetryManager {
    private static final String TAG = SendCrashReportRetryManager.class.getName();

    private final Context mContext;
    private final Intent mIntent;
    private final int mRetries;
    private final ParcelFileDescriptor mPfd;

    public SendCrashReportRetryManager(Context context, Intent serviceIntent, int retries, ParcelFileDescriptor pfd) {
        // The application context is kept so the binding does not depend on a shorter-lived caller
        // context.
        mContext = context.getApplicationContext();
        mIntent = serviceIntent;
        mRetries = retries;
        mPfd = pfd;
    }

    /** The report is sent once the service connects; the descriptor is closed then. */
    public void call() throws IOException {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                try {
                    IMetricsService.Stub.asInterface(binder).sendCrashReport(mPfd, mContext.getPackageName());
                } catch (RemoteException e) {
                    Log.e(TAG, "Metrics service failed taking the crash report", e);
                } finally {
                    // Runs whether or not the remote call fails, so the descriptor is closed and
                    // the binding released after each connection callback.
                    StreamHelpers.closeParcelFileDescriptor(mPfd);
                    mContext.unbindService(this);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // With retries of 2 the loop makes attempts 0, 1 and 2, three binds in all.
        for (int attempt = 0; attempt <= mRetries; attempt++) {
            if (mContext.bindService(mIntent, connection, Context.BIND_AUTO_CREATE)) {
                return;
            }
            Log.w(TAG, "Could not bind the metrics service, attempt " + (attempt + 1));
        }
        StreamHelpers.closeParcelFileDescriptor(mPfd);
        throw new IOException("Could not bind the metrics service");
    }
}
