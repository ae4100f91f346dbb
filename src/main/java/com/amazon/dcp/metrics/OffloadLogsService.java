/*
 * Service that, on an OFFLOAD_LOGS intent, runs DeviceLogOffloader on a static single-thread
 * executor and shows start and finish toasts on the main thread. It then broadcasts a success or
 * failure action, chosen by the boolean result of the offload. An atomic flag rejects requests
 * that would overlap a running offload.
 */
package com.amazon.dcp.metrics;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.amazon.dcp.R;
import com.amazon.dcp.framework.BroadcastIntentFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class OffloadLogsService extends Service {

    static final String TAG = OffloadLogsService.class.toString();
    private static final ExecutorService SINGLE_THREADED_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Per instance, true from acceptance until the task's finally block, so an exception during
     * the offload still clears it.
     */
    AtomicBoolean mProcessing = new AtomicBoolean(false);
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        if (intent != null && "com.amazon.dcp.metrics.OFFLOAD_LOGS".equals(intent.getAction())) {
            // A request that arrives during an offload is dropped, not queued for later.
            if (mProcessing.getAndSet(true)) {
                Log.w(TAG, "Already offloading logs.  New offload log command ignored.");
            } else {
                SINGLE_THREADED_EXECUTOR.execute(new Runnable(){

                    @Override
                    public void run() {
                        try {
                            final CharSequence startText = getText(R.string.offload_started);
                            Log.i(TAG, startText.toString());
                            // Toasts are posted to the main looper because this worker thread has
                            // no Looper to show them from.
                            new Handler(Looper.getMainLooper()).post(new Runnable(){
                                @Override
                                public void run() {
                                    Toast.makeText(OffloadLogsService.this, startText, Toast.LENGTH_LONG).show();
                                }
                            });
                            // Blocks until the offload finishes; the broadcast goes out before the
                            // finish toast.
                            sendBroadcast(BroadcastIntentFactory.createIntent(
                                    (new DeviceLogOffloader(OffloadLogsService.this)).offloadLogs() ? "com.amazon.dcp.metrics.OFFLOAD_SUCCESS" : "com.amazon.dcp.metrics.OFFLOAD_FAILED"));
                            final CharSequence finishText = getText(R.string.offload_finished);
                            Log.i(TAG, finishText.toString());
                            new Handler(Looper.getMainLooper()).post(new Runnable(){
                                @Override
                                public void run() {
                                    Toast.makeText(OffloadLogsService.this, finishText, Toast.LENGTH_LONG).show();
                                }
                            });
                        } finally {
                            mProcessing.set(false);
                        }
                    }
                });
            }
        }
        
        // Sticky, so the system may restart the service with a null intent, which the null check
        // ignores.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

}
