/*
 * run binds the intent's service and waits on a fresh latch. When the connection arrives, the
 * ServiceConnection hands the binder to the subclass's useService, which is expected to call
 * doneUsingService to count the latch down. The wait ends on that signal, on the timeout or on
 * interruption, and the service is unbound in each of these cases and after a failed bind.
 */
package com.amazon.dcp.framework;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Binds a service, hands its binder to {@link #useService(IBinder)}, blocks until
 * {@link #doneUsingService()} or the timeout, then unbinds. Must not run on the main thread, on
 * which the connection is delivered.
 */
public abstract class SyncBoundServiceCaller {
    private static final String TAG = SyncBoundServiceCaller.class.getName();
    static final long DEFAULT_TIMEOUT_SECONDS = 30L;

    private final Context mContext;
    private final Intent mIntent;
    private final int mFlags;
    /**
     * Created anew by each run, so doneUsingService counts down only the run in progress and needs
     * run to have started first.
     */
    private CountDownLatch mDone;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            useService(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public SyncBoundServiceCaller(Context context, Intent intent, int flags) {
        mContext = context;
        mIntent = intent;
        mFlags = flags;
    }

    protected abstract void useService(IBinder service);

    public void doneUsingService() {
        mDone.countDown();
    }

    public void run() {
        run(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    public void run(Long timeout, TimeUnit unit) {
        mDone = new CountDownLatch(1);
        if (!mContext.bindService(mIntent, mConnection, mFlags)) {
            Log.w(TAG, "Could not bind " + mIntent);
            // Unbinds even after a failed bind; unbind's catch absorbs the
            // IllegalArgumentException if no connection was registered.
            unbind();
            return;
        }
        try {
            // A timeout is only logged: run returns normally either way, so callers cannot tell a
            // finished use from a timed-out one.
            if (!mDone.await(timeout, unit)) {
                Log.w(TAG, "Timed out using " + mIntent);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code above run can still see the interruption.
            Thread.currentThread().interrupt();
        } finally {
            unbind();
        }
    }

    private void unbind() {
        try {
            mContext.unbindService(mConnection);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Service was not bound", e);
        }
    }
}
