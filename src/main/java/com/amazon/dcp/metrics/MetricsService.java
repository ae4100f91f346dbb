/*
 * Background service that turns metric and log-capture intents into work on the process-wide
 * MetricsDB and the log collectors. onStartCommand reads the action and its extras, checks them,
 * and queues each database write or capture change on one static single-thread executor. All such
 * work therefore runs one task at a time, in the order it was requested, even across service
 * instances. Log-capture state lives in an atomic flag that both the intent path and the bound
 * Transport interface change. Transport also accepts crash reports over a file descriptor and
 * passes them to CrashEventHandler.
 */
package com.amazon.dcp.metrics;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.dcp.framework.StreamHelpers;
import com.amazon.dcp.settings.SettingBoolean;

import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class MetricsService extends Service {
    
    static final String TAG = MetricsService.class.getName();
    
    /**
     * The intent path and the log-capture path share this executor across every instance, and it
     * runs tasks in order; for example, a startTimer queued before a stopTimer for the same timer
     * runs first.
     */
    private static final ExecutorService SINGLE_THREAD_EXECUTOR = Executors
            .newSingleThreadExecutor();
    /**
     * Both switches default to on. METRICS_ON gates the four metric actions, and LOGS_ON gates
     * only the start of log capture, not its stop.
     */
    private static final SettingBoolean METRICS_ON = new SettingBoolean(
            "internal.test.metrics.switch", true);
    private static final SettingBoolean LOGS_ON = new SettingBoolean(
            "internal.test.logs.switch", true);
    
    /**
     * Package-visible so setMetricsDB can replace it; queued tasks read this field when they run,
     * not when they are created.
     */
    MetricsDB mMetricsDb;
    
    /**
     * Set on the calling thread as soon as a start or stop is accepted, before the queued work
     * runs, so it shows the requested state rather than the finished one.
     */
    private final AtomicBoolean mLogCaptureStarted = new AtomicBoolean(false);
    private PlatformMetricsCollector mPlatformMetricsCollector;
    private Transport mTransport = new Transport();
    private LogEventCollector mLogEventCollector;
    
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent arrives, for example, when the system restarts this sticky service; it is
        // only logged.
        if (intent == null) {
            Log.i(TAG, "Received null intent");
        } else if ("com.amazon.dcp.metrics.action.START_LOG_CAPTURE".equals(intent.getAction()) && LOGS_ON.getValue()) {
            final String[] filters = intent.getStringArrayExtra("com.amazon.dcp.metrics.LOGCAT_FILTER");
            final String[] bufferNames = intent.getStringArrayExtra("com.amazon.dcp.metrics.LOGCAT_BUFFERS");
            final LogcatCommand.LogCatBuffer[] buffers = LogcatCommand.LogCatBuffer.getBuffers(bufferNames);
            startLogCapture(filters, buffers);
        } else if ("com.amazon.dcp.metrics.action.STOP_LOG_CAPTURE".equals(intent.getAction())) {
            stopLogCapture();
        } else if (METRICS_ON.getValue()) {
            if ("com.amazon.dcp.metrics.action.INCREMENT_COUNTER".equals(intent.getAction())) {
                final MetricIdentifier metricId = metricIdFromIntent(intent);
                final Bundle extraCounters = intent.getBundleExtra("com.amazon.dcp.metrics.METRIC_COUNTERS");
                if (metricId == null) {
                    Log.e(TAG, "IncrementCounter failed, metricId cannot be null");
                } else {
                    new SimpleAsyncTask(new Runnable(){
                        @Override
                        public void run() {
                            // The bundle is converted inside the queued task, off the calling
                            // thread. Each value becomes its String.valueOf form, so an Integer 3
                            // becomes "3". Null values are logged and dropped, and a missing
                            // bundle passes null extra data.
                            final HashMap<String, String> extraData;
                            if (extraCounters == null) {
                                extraData = null;
                            } else {
                                extraData = new HashMap<String, String>();
                                for (final String key : extraCounters.keySet()) {
                                    final Object rawValue = extraCounters.get(key);
                                    final String value = rawValue == null ? null : String.valueOf(rawValue);
                                    if (value == null) {
                                        Log.e(TAG, "Invalid extra counter value: " + key);
                                    } else {
                                        extraData.put(key, value);
                                    }
                                }
                            }
                            mMetricsDb.incrementCounterWithExtraData(metricId, extraData);
                        }
                    }).execute();
                }
            } else if ("com.amazon.dcp.metrics.action.RECORD_TIMING".equals(intent.getAction())) {
                final MetricIdentifier metricId = metricIdFromIntent(intent);
                final String timerName = intent.getStringExtra("com.amaozn.dcp.metrics.TIMER_NAME");
                // A missing extra defaults to -1 so it fails the < 0 check below; zero is accepted
                // as an elapsed time.
                final long elapsedTime = intent.getLongExtra("com.amazon.dcp.metrics.ELAPSED_TIME_MS", -1);
                if (metricId == null || timerName == null || elapsedTime < 0) {
                    Log.w(TAG, "Invalid record timing intent extras, ignoring");
                } else {
                    new SimpleAsyncTask(new Runnable(){
                        @Override
                        public void run() {
                            mMetricsDb.recordTiming(metricId, timerName, elapsedTime);
                        }
                    }).execute();
                }
            } else if ("com.amazon.dcp.metrics.action.START_TIMER".equals(intent.getAction())) {
                final MetricIdentifier metricId = metricIdFromIntent(intent);
                final String timerName = intent.getStringExtra("com.amaozn.dcp.metrics.TIMER_NAME");
                // As with elapsed time, -1 marks a missing start time, and a start time of 0 is
                // accepted.
                final long startTime = intent.getLongExtra("com.amazon.dcp.metrics.START_TIME", -1);
                if (metricId == null || timerName == null || startTime < 0) {
                    Log.w(TAG, "Invalid start timer intent extras, ignoring");
                } else {
                    new SimpleAsyncTask(new Runnable(){
                        @Override
                        public void run() {
                            mMetricsDb.startTimer(metricId, timerName, startTime);
                        }
                    }).execute();
                }
            } else if ("com.amazon.dcp.metrics.action.STOP_TIMER".equals(intent.getAction())) {
                final MetricIdentifier metricId = metricIdFromIntent(intent);
                final String timerName = intent.getStringExtra("com.amaozn.dcp.metrics.TIMER_NAME");
                final long stopTime = intent.getLongExtra("com.amazon.dcp.metrics.STOP_TIME", -1);
                // counterNames is not checked and is null when the extra is absent; it is passed
                // through to stopTimer as is.
                final String[] counterNames = intent.getStringArrayExtra("com.amazon.dcp.metrics.NAMES");
                if (metricId == null || timerName == null || stopTime < 0) {
                    Log.w(TAG, "Invalid stop timer intent extras, ignoring");
                } else {
                    new SimpleAsyncTask(new Runnable(){
                        @Override
                        public void run() {
                            mMetricsDb.stopTimer(metricId, timerName, counterNames, stopTime);                        
                        }
                    }).execute();
                }
            }
        }
        // Asks the system to recreate the service after it is killed, which is what produces the
        // null intents handled above.
        return START_STICKY;
    }
    
    /**
     * Returns null when the identifier extra is absent or reads as null. Otherwise it sets the
     * package from the PACKAGE extra, replacing any package the parcel carried, or null if that
     * extra is absent.
     */
    private MetricIdentifier metricIdFromIntent(final Intent intent) {
        MetricIdentifier metricId = null;
        if (!intent.hasExtra("com.amazon.dcp.metrics.METRIC_IDENTIFIER")) {
            Log.w(TAG, "Metric ID missing from increment intent, ignoring.");
        } else {
            metricId = intent.getParcelableExtra("com.amazon.dcp.metrics.METRIC_IDENTIFIER");
            if (metricId == null) {
                Log.w(TAG, "Unexpected intent extra type for com.amazon.dcp.metrics.METRIC_IDENTIFIER");
            } else {
                metricId.setPackage(intent.getStringExtra("com.amazon.dcp.metrics.PACKAGE"));
            }
        }
        return metricId;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return mTransport;
    }
    
    @Override
    public void onCreate() {
        // Android calls this before any onStartCommand or onBind, so every field the queued tasks
        // use is set before a task can be queued.
        mMetricsDb = MetricsDBHolder.getInstance(this);
        mPlatformMetricsCollector = new PlatformMetricsCollector(this);
        mLogEventCollector = new LogEventCollector(this);        
    }
    
    @Override
    public void onDestroy() {
        // Does nothing if capture was never started. The stop is queued behind any start, so the
        // queue is waited for: the capture is released before the service is gone.
        stopLogCapture();
        try {
            // The empty task can only finish after every task queued before it, so get() blocks
            // the main thread until the queued stop work is done; an interrupt or failure is only
            // logged.
            SINGLE_THREAD_EXECUTOR.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get();
        } catch (Exception e) {
            Log.w(TAG, "Log capture may still be stopping: " + e.getMessage());
        }
    }

    private void startLogCapture(final String[] filters, @SuppressWarnings("hiding") final LogcatCommand.LogCatBuffer... buffers) {
        
        // getAndSet lets only the first start since the last stop through. Repeated starts,
        // whether from intents or from Transport, are logged and ignored.
        if (mLogCaptureStarted.getAndSet(true)) {
            Log.i(TAG, "Log capture already started, ignoring");
        } else {
            Log.i(TAG, "Starting log capture");
            // Starting and stopping both run on the executor, in request order.
            new SimpleAsyncTask(new Runnable() {
                @Override
                public void run() {
                    mPlatformMetricsCollector.startAlarm();
                    mLogEventCollector.startLogCaptureProcess(filters, buffers);
                }
            }).execute();
        }
    }
    
    private void stopLogCapture() {
        // Mirrors the start check: a stop with no capture running does nothing, which lets
        // onDestroy call it unconditionally.
        if (!mLogCaptureStarted.getAndSet(false)) {
            Log.i(TAG, "Log capture already stopped, ignoring");
        } else {
            Log.i(TAG, "Stopping log capture");
            new SimpleAsyncTask(new Runnable() {
                @Override
                public void run() {
                    mPlatformMetricsCollector.cancelAlarm();
                    mLogEventCollector.stopLogCaptureProcess();
                }
            }).execute();
        }
    }
    
    /**
     * Queues its runnable on the shared executor and returns nothing, so a caller cannot wait on
     * or cancel a single task.
     */
    private static class SimpleAsyncTask {
        private final Runnable mRunnable;
        
        public SimpleAsyncTask(Runnable runnable) {
            mRunnable = runnable;
        }
        
        public void execute() {
            SINGLE_THREAD_EXECUTOR.execute(mRunnable);
        }
    }
    
    /* package */void setMetricsDB(MetricsDB metricsDb) {
        // Affects every task that runs after this call, including tasks already queued, because
        // they read the field at run time.
        mMetricsDb = metricsDb;
    }
    
    /**
     * Binder calls arrive on binder threads rather than the main thread, and they use the same
     * flag and executor as the intent path.
     */
    private class Transport extends IMetricsService.Stub {

        @Override
        public boolean isLogCaptureStarted() throws RemoteException {
            // Can report true before the queued start work has actually run.
            return mLogCaptureStarted.get();
        }
        
        @Override
        public void startLogCapture() throws RemoteException {
            // Starts capture with no filters and the default buffer set.
            MetricsService.this.startLogCapture(null, LogcatCommand.LogCatBuffer.getAmazonDefaultBuffers());
        }
        
        @Override
        public void stopLogCapture() throws RemoteException {
            MetricsService.this.stopLogCapture();
        }

        @Override
        public boolean sendCrashReport(final ParcelFileDescriptor pfd, final String logSource) {
            // The crash handler runs under this service's identity instead of the caller's, and
            // the finally block restores the caller's identity.
            final long id = Binder.clearCallingIdentity();
            FileReader reader = null;
            try {
                reader = new FileReader(pfd.getFileDescriptor());
                new CrashEventHandler(MetricsService.this).handleCrash(logSource, reader);
            } catch (final IOException e) {
                Log.e(TAG, "IO Exception reading crash report.");
            } finally {
                StreamHelpers.closeReader(reader);
                // The reader and the descriptor are closed on every path, including when
                // handleCrash throws.
                StreamHelpers.closeParcelFileDescriptor(pfd);
                Binder.restoreCallingIdentity(id);
            }
            // Also returns true after an IOException has been logged.
            return true;
        }
    }
}
