/*
 * Drives one bind-use-unbind cycle for a service. call marks the caller as bound, asks the
 * platform to bind, and then arms a timeout on the main looper. The connection callback claims the
 * binder once, cancels the timeout and passes the binder on. mBound and mConnected, guarded by the
 * object's lock, decide whether the callback, the timeout or unbind acts, so a late connection or
 * a stale timeout does nothing.
 */
package com.amazon.dcp.framework;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

/**
 * Binds a service and hands its binder to {@link #useService(IBinder)} on the main thread. The
 * subclass calls {@link #unbind()} when done. If there is no intent, the bind fails, the service
 * doesn't connect in time, or useService throws a RemoteException, the binding is dropped and
 * {@link #serviceTimedOut()} is called.
 */
public abstract class BoundServiceCaller {
    private static final String TAG = BoundServiceCaller.class.getName();
    /**
     * Allowed time, 30 seconds, from a successful bindService to onServiceConnected.
     */
    static final long CONNECT_TIMEOUT_MS = 30000L;

    private final Context mContext;
    private final Intent mIntent;
    private final int mFlags;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mBound;
    private boolean mConnected;

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            synchronized (BoundServiceCaller.this) {
                // Does nothing if a connection already arrived or unbind already ran, even when
                // removeCallbacks came too late to cancel this run.
                if (mConnected || !mBound) {
                    return;
                }
            }
            Log.w(TAG, "Timed out connecting to " + mIntent);
            unbind();
            serviceTimedOut();
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (BoundServiceCaller.this) {
                // Ignores a connection after unbind and any repeated connection, such as one
                // delivered again after the service restarts, so useService runs at most once per
                // call.
                if (!mBound || mConnected) {
                    return;
                }
                mConnected = true;
            }
            mHandler.removeCallbacks(mTimeout);
            try {
                useService(service);
            } catch (RemoteException e) {
                Log.e(TAG, "Using " + name + " failed", e);
                unbind();
                serviceTimedOut();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /** @param flags bind flags; a negative value binds with BIND_AUTO_CREATE */
    public BoundServiceCaller(Context context, Intent intent, int flags) {
        mContext = context;
        mIntent = intent;
        // Zero is kept as zero, so only a negative value asks for BIND_AUTO_CREATE.
        mFlags = flags < 0 ? Context.BIND_AUTO_CREATE : flags;
    }

    protected abstract void useService(IBinder binder) throws RemoteException;

    protected void serviceTimedOut() {
    }

    public void call() {
        if (mIntent == null) {
            Log.w(TAG, "No service to bind");
            serviceTimedOut();
            return;
        }
        synchronized (this) {
            // Marked bound before bindService so the failure path's unbind still calls
            // unbindService; mConnected is reset so the same object can be called again.
            mBound = true;
            mConnected = false;
        }
        if (!mContext.bindService(mIntent, mConnection, mFlags)) {
            Log.w(TAG, "Could not bind " + mIntent);
            unbind();
            serviceTimedOut();
            return;
        }
        // The timeout is armed only after a successful bind.
        mHandler.postDelayed(mTimeout, CONNECT_TIMEOUT_MS);
    }

    public void unbind() {
        synchronized (this) {
            // Repeated calls do nothing, so the timeout path, the failure paths and subclass code
            // can all call unbind.
            if (!mBound) {
                return;
            }
            mBound = false;
        }
        mHandler.removeCallbacks(mTimeout);
        try {
            mContext.unbindService(mConnection);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Service was not bound", e);
        }
    }
}
