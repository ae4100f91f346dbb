package com.amazon.dcp.metrics;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.amazon.dcp.framework.BroadcastIntentFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Installed as the default uncaught exception handler. It writes one crash report to the private
 * file crashlog.amzcl, and the next setup sends any pending file to the metrics service.
 */
public final class CrashDetectionHelper implements Thread.UncaughtExceptionHandler {
    static final String TAG = CrashDetectionHelper.class.getName();

    /**
     * Thread pool with only one thread
     */
    static final ExecutorService SINGLE_THREADED_EXECUTOR = Executors.newSingleThreadExecutor();

    private final Context mContext;

    /**
     * The pre-existing default handler in case one existed before we set up detection
     */
    private Thread.UncaughtExceptionHandler mPreviousHandler;

    /**
     * The domain of the application where the crash occurred.
     */
    final String mDomain;

    static final String INTENT_ACTION_INCREMENT_ACTIVITY_COUNTER =
            "com.amazon.dcp.metrics.action.ACTIVITY_COUNTER";

    static final String INTENT_EXTRA_ACTIVITY_COUNTER_PACKAGE =
            "com.amazon.dcp.metrics.ACTIVITY_COUNTER_PACKAGE";

    /**
     * Setup crash detection for the application
     *
     * @param context The application context. Taken from the calling component.
     * @return The crash detection module for this app's domain. Use the return object to tear down
     * crash detection or send a report for caught exceptions.
     */
    public static CrashDetectionHelper setUpCrashDetection(Context context) {
        String domain = context.getPackageName();
        return setUpCrashDetection(context, domain);
    }

    public static CrashDetectionHelper setUpCrashDetection(Context context, String domain) {
        CrashDetectionHelper result;
        if (context == null) {
            Log.e(TAG, "Could not set up crash detection, context is null");
            result = null;
        } else if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashDetectionHelper)) {
            Log.i(TAG, "Setting up crash detector.");
            result = new CrashDetectionHelper(context, domain);
            // The earlier handler is captured before it is replaced so that uncaughtException can
            // chain to it. It may be null.
            result.mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(result);
            // Runs after installation. A report left by a previous run is sent at setup time.
            if (result.sendReportIfNeeded()) {
                Log.i(TAG, "Crash detected from previous execution, sending report...");
            }
        } else {
            Log.i(TAG, "Crash detector already set up.");
            result = (CrashDetectionHelper) Thread.getDefaultUncaughtExceptionHandler();
        }
        return result;
    }

    private CrashDetectionHelper(Context context, String domain) {
        mDomain = domain;
        // getApplicationContext gets the root context that references the application
        if (context.getApplicationContext() != null) {
            mContext = context.getApplicationContext();
        } else {
            mContext = context;
        }
    }

    /**
     * Send a broadcast to the MetricsService, increment its activity counter
     *
     * @param context     The context to use for the broadcast
     * @param packageName This is used so the MetricsService knows the package name
     */
    public static void incrementActivityCounter(Context context, String packageName) {

        Intent intent =
                BroadcastIntentFactory.createIntent(INTENT_ACTION_INCREMENT_ACTIVITY_COUNTER);
        intent.putExtra(INTENT_EXTRA_ACTIVITY_COUNTER_PACKAGE, packageName);
        // Only receivers that hold the metrics permission get this broadcast.
        context.sendBroadcast(intent, "com.amazon.dcp.metrics.permission.METRICS_PERMISSION");
    }

    /**
     * Saves a caught exception as the pending report. This replaces any earlier unsent report,
     * because the file is rewritten on each save.
     */
    public static void reportCrash(Throwable ex) {
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashDetectionHelper)) {
            throw new UnsupportedOperationException(
                    "Crash detection helper was not set up", ex);
        }

        ((CrashDetectionHelper) Thread.getDefaultUncaughtExceptionHandler()).saveCrash(ex);
    }

    /**
     * Turn off crash detection by removing the handler.
     * <p/>
     * <b>Limitations:</b> If crash detection has been set up multiple times,
     * it will be removed as the current uncaught exception handler even
     * if the code is called by an earlier call to setup.
     */
    public void tearDownCrashDetection() {
        if (Thread.getDefaultUncaughtExceptionHandler() instanceof CrashDetectionHelper) {
            Log.i(TAG, "Tearing down crash detector.");
            Thread.setDefaultUncaughtExceptionHandler(mPreviousHandler);
        } else {
            Log.i(TAG, "Crash detector already torn down.");
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The report is written to disk before the earlier handler runs, since that handler may
        // end the process.
        saveCrash(ex);
        if (mPreviousHandler != null) {
            mPreviousHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Saves the crash report in a private file. To be called when an uncaught exception happens.
     * The report is formatted properly so it can be sent directly to the MetricsService.
     *
     * @param ex The exception that was not caught.
     */
    private void saveCrash(Throwable ex) {
        Log.v(TAG, "=========================");
        Log.v(TAG, "CRASH HAS OCCURRED");
        Log.v(TAG, "Exception: " + ex.getMessage());
        Log.v(TAG, "Collecting details and saving to disk");
        Log.v(TAG, "=========================");

        // Each group of details has its own try, so one failure does not drop the others. The
        // outer catch keeps this method from throwing while a crash is being handled.
        try {
            HashMap<String, String> details = new HashMap<String, String>();

            try {
                details.put("crashTime", new Date().toString());
            } catch (Exception e) {
                Log.e(TAG, "Error while capturing time details", e);
            }

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                details.put("packageFilePath", mContext.getFilesDir().getAbsolutePath());
                details.put("packageName", packageInfo.packageName);
                details.put("packageVersionCode", Integer.toString(packageInfo.versionCode));
                details.put("packageVersionName", packageInfo.versionName);
            } catch (Exception e) {
                Log.e(TAG, "Error while capturing package details", e);
            }

            try {
                DeviceDetailsCollector.collect(mContext, details);
            } catch (Exception e) {
                Log.e(TAG, "Error while capturing device details", e);
            }

            collectStackTrace(ex, details);
            collectThreadDump(details);
            // Must run after collectStackTrace, because the ID is hashed from the "stackTrace"
            // entry.
            collectCrashID(details);
            String report = getFormattedReport(details);
            if (report != null && report.length() != 0) {
                String crashId = details.get("crashId");

                try {
                    Log.i(TAG, String.format("Saving crash %s to file: %s", crashId, mContext.getFileStreamPath("crashlog.amzcl").getAbsolutePath()));
                    // The class lock serializes writes from all helpers in this process.
                    // MODE_PRIVATE overwrites the file, so only the latest crash is kept.
                    synchronized (CrashDetectionHelper.class) {
                        FileOutputStream fileOutputStream = mContext.openFileOutput("crashlog.amzcl", Context.MODE_PRIVATE);
                        try {
                            fileOutputStream.write(report.getBytes());
                        } finally {
                            fileOutputStream.close();
                        }
                    }

                } catch (FileNotFoundException e) {
                    Log.e(TAG, "Could not save crash report to file", e);
                } catch (IOException e) {
                    Log.e(TAG, "Could not save crash report to file", e);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not handle uncaught exception", e);
        }
    }

    /**
     * "stackTrace" holds the top exception's trace. "stackTraceExtended" adds each cause's own
     * trace after a marker line.
     */
    private void collectStackTrace(Throwable ex, HashMap<String, String> details) {
        try {
            StringBuilder extendedStackTrace = new StringBuilder();
            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            ex.printStackTrace(printWriter);
            extendedStackTrace.append(writer.toString());
            details.put("stackTrace", extendedStackTrace.toString());
            Throwable cause = ex.getCause();
            while (cause != null) {
                printWriter.close();
                writer.close();

                // Each cause gets a fresh writer so that only its own trace is appended.
                writer = new StringWriter();
                printWriter = new PrintWriter(writer);
                extendedStackTrace.append("\nFull stack trace of next cause...\n");
                cause.printStackTrace(printWriter);
                cause = cause.getCause();
                extendedStackTrace.append(writer.toString());
            }
            printWriter.close();
            writer.close();
            details.put("stackTraceExtended", extendedStackTrace.toString());

        } catch (Exception e) {
            Log.e(TAG, "Error while capturing stack trace", e);
        }
    }

    /**
     * Records every thread's id, its name if it has one, alive, interrupted and daemon flags, and
     * its frames.
     */
    private void collectThreadDump(HashMap<String, String> details) {
        try {
            StringBuilder threadDump = new StringBuilder();
            Iterator<Map.Entry<Thread, StackTraceElement[]>> stackTracesEntrySets =
                    Thread.getAllStackTraces().entrySet().iterator();
            while (stackTracesEntrySets.hasNext()) {
                Map.Entry<Thread, StackTraceElement[]> entry = stackTracesEntrySets.next();
                Thread thread = entry.getKey();
                StackTraceElement[] stackTraces = entry.getValue();
                threadDump.append("\n\tThread : " + thread.getId());
                if (thread.getName() != null && !thread.getName().isEmpty()) {
                    threadDump.append("/" + thread.getName());
                }
                threadDump.append("\n");
                threadDump.append("\tisAlive : " + thread.isAlive() + "\n");
                threadDump.append("\tisInterrupted : " + thread.isInterrupted() + "\n");
                threadDump.append("\tisDaemon : " + thread.isDaemon() + "\n");
                for (int i = 0; i < stackTraces.length; i++) {
                    threadDump.append("\t\tat " + stackTraces[i] + "\n");
                }
            }
            details.put("threadDump", threadDump.toString());
        } catch (Exception e) {
            Log.e(TAG, "Error while capturing thread dump", e);
        }
    }

    /**
     * Hashes with SHA-1 the package name plus only the exception class names and "at ...(...)"
     * frames. Messages are left out, so the same crash with different messages gets the same ID. A
     * missing package name is hashed as the text "null".
     */
    private static void collectCrashID(HashMap<String, String> details) {
        try {
            StringBuilder hashStringBuilder = new StringBuilder();
            hashStringBuilder.append(details.get("packageName"));
            String stackTrace = details.get("stackTrace");
            if (stackTrace != null) {
                Pattern p = Pattern.compile("([a-zA-Z0-9_.]+(Exception|Error))|(at\\s.*\\(.*\\))");
                Matcher m = p.matcher(stackTrace);
                while (m.find()) {
                    hashStringBuilder.append(m.group());
                }
            }
            byte[] sha1 = MessageDigest.getInstance("SHA1").digest(hashStringBuilder.toString().getBytes("UTF-8"));
            // abs() on the signed value, printed in hex without leading zeros. A digest that
            // starts with a zero byte gives at most 38 hex digits instead of 40.
            String crashId = new BigInteger(sha1).abs().toString(16);
            details.put("crashId", crashId);

        } catch (Exception e) {
            Log.e(TAG, "Error while capturing crashId", e);
        }
    }

    /**
     * CrashEventHandler parses the "Crash ID: " and "Package Version: " header lines and the
     * "androidBuildVersion : " and "packageVersionCode : " detail lines, so these formats must not
     * change. Missing keys print as "null", and the header values appear again in the sorted list.
     */
    private String getFormattedReport(Map<String, String> details) {
        StringBuilder result = new StringBuilder();
        result.append("=== Crash Report ===\n\n");
        result.append("Crash ID: " + details.get("crashId")).append("\n");
        result.append("Crash Time: " + details.get("crashTime")).append("\n");
        result.append("Package Name: " + details.get("packageName")).append("\n");
        result.append("Package Version: " + details.get("packageVersionName")).append("\n");
        result.append("Android Build Version: " + details.get("androidBuildVersion")).append("\n");
        result.append("Stack Trace: " + details.get("stackTrace")).append("\n");
        result.append("=== Complete details ===\n\n");

        List<String> keyList = new ArrayList<String>(details.keySet());
        Collections.sort(keyList);
        for (String key : keyList) {
            result.append(String.format("%s : %s\n", key, details.get(key)));
        }
        return result.toString();
    }

    /**
     * Check whether the app has a pending crash report
     *
     * @return True, if the app has a pending crash report
     */
    public boolean hasCrashReport() {
        return mContext.getFileStreamPath("crashlog.amzcl").exists();
    }

    /**
     * Delete the crash report (since there's no need to look at it)
     */
    boolean deleteCrashReport() {
        return mContext.deleteFile("crashlog.amzcl");
    }

    /**
     * Check whether the app has a pending report, or not. If they do, try to send it off. If
     * sending fails, keep it around for another day.
     */
    private boolean sendReportIfNeeded() {
        // Check whether the app has a pending crash report. If it does, try to send it off. If
        // sending fails, keep it around for another day.
        boolean send = false;

        File crashFile = mContext.getFileStreamPath("crashlog.amzcl");
        // Returns true whenever the file exists and a service is found, even if opening or sending
        // threw IOException. Returns false when there is no file or no service.
        if (crashFile.exists()) {
            try {
                MetricsServiceIntentFactory intentFactory = MetricsServiceIntentFactory.findMetricsService(mContext);
                // With no metrics service the report is deleted, not kept for later.
                if (intentFactory == null) {
                    Log.i(TAG, "No Amazon Central Service to send crash reports to. Aborting crash report.");
                    if (!deleteCrashReport()) {
                        Log.e(TAG, "Couldn't delete old crash log " + "crashlog.amzcl");
                    }
                    return send;
                }

                final ParcelFileDescriptor pfd =
                        ParcelFileDescriptor.open(crashFile, ParcelFileDescriptor.MODE_READ_ONLY);
                new SendCrashReportRetryManager(mContext, intentFactory.buildIntent(), 1, pfd).call();
                deleteCrashReport(); // handed over (the open descriptor still reads it); kept if call() threw

            } catch (IOException e) {
                Log.e(TAG, "Could not send crash report", e);
            }

            // TODO: Can't really tell that the service sent the crash,
            // ParcelFileDescriptor feels like it needs an explicit disconnect
            send = true;
        }
        return send;
    }
}
