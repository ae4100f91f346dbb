/*
 * Caches one map per SettingsNamespace, holding the key/value pairs read from the settings content
 * provider. getSettings fills each map on first use. When a broadcast names a namespace, a single
 * background thread replaces that namespace's map. setContext must come first; until then every
 * lookup sees an empty map. The namespace map and the pending future are only touched under the
 * instance lock, while provider queries run outside it.
 */
package com.amazon.dcp.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.amazon.dcp.contracts.Manifest;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Process-wide cache of the settings provider's values. A namespace is read on first use and read
 * again in the background when the provider broadcasts that it changed.
 */
public final class SettingsCache {
    private static final String TAG = SettingsCache.class.getName();
    static final String ACTION_SETTINGS_UPDATED = "com.amazon.dcp.settings.action.ACTION_SETTINGS_UPDATED";

    private static final SettingsCache INSTANCE = new SettingsCache();

    private final Map<SettingsNamespace, Map<String, String>> mSettings =
            new EnumMap<SettingsNamespace, Map<String, String>>(SettingsNamespace.class);
    private final ExecutorService mSyncExecutor = Executors.newSingleThreadExecutor();
    private Future<?> mPendingSync;
    private Context mContext;

    private SettingsCache() {
    }

    public static SettingsCache getInstance() {
        return INSTANCE;
    }

    public static void setContext(Context context) {
        // The application context is preferred because this process-wide object keeps the context.
        // The given context is the fallback when there is none.
        INSTANCE.attach(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    private synchronized void attach(Context context) {
        mContext = context;
        // Values read under an earlier context are dropped, so they are read again through the new
        // one.
        mSettings.clear();
        IntentFilter filter = new IntentFilter(ACTION_SETTINGS_UPDATED);
        // With a data scheme in the filter, only broadcasts that carry a content: URI match. That
        // URI names the changed namespace.
        filter.addDataScheme("content");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onSettingsUpdated(intent.getData());
            }
        };
        // From API 33 the call takes an export flag. RECEIVER_EXPORTED lets broadcasts from the
        // provider's app arrive, and the permission limits senders to holders of READ_SETTINGS.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Manifest.permission.READ_SETTINGS, null, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, Manifest.permission.READ_SETTINGS, null);
        }
    }

    private synchronized void onSettingsUpdated(Uri changed) {
        final Context context = mContext;
        if (context == null || changed == null) {
            return;
        }
        // The last URI segment is compared with each namespace's resolved name. If it matches the
        // device-wide name, only DeviceGlobal is read again; a segment that matches nothing is
        // ignored.
        final String namespace = changed.getLastPathSegment();
        for (final SettingsNamespace ns : SettingsNamespace.values()) {
            if (SettingsContract.getNamespace(context, ns).equals(namespace)) {
                // Only the newest future is kept. The executor has one thread and runs tasks in
                // order, so when that future completes, all earlier reloads have completed too.
                mPendingSync = mSyncExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        // The query runs without the lock so readers are not blocked. The finished
                        // map then replaces the old one whole.
                        Map<String, String> values = load(context, ns);
                        synchronized (SettingsCache.this) {
                            mSettings.put(ns, values);
                        }
                    }
                });
            }
        }
    }

    /**
     * Blocks until a read started by a change broadcast has finished.
     */
    public void waitForPendingSync() {
        // The future is copied under the lock but waited on outside it. Waiting under the lock
        // would deadlock, because the reload needs the lock for its put.
        Future<?> pending;
        synchronized (this) {
            pending = mPendingSync;
        }
        if (pending == null) {
            return;
        }
        try {
            pending.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // A failed reload is only logged, and the namespace keeps its previous map.
            Log.e(TAG, "Settings sync failed", e.getCause());
        }
    }

    public Map<String, String> getSettings(SettingsNamespace namespace) {
        Context context;
        synchronized (this) {
            Map<String, String> cached = mSettings.get(namespace);
            if (cached != null) {
                return cached;
            }
            context = mContext;
        }
        // This empty map is not stored, so a call after setContext still loads the real values.
        if (context == null) {
            return Collections.emptyMap();
        }
        // Two threads that miss at the same time may both query; the later put wins.
        Map<String, String> values = load(context, namespace);
        synchronized (this) {
            mSettings.put(namespace, values);
        }
        return values;
    }

    String get(String key) {
        String value = getSettings(SettingsNamespace.AppLocal).get(key);
        // The device-wide value is used only when the app namespace has no entry for the key at
        // all.
        return value != null ? value : getSettings(SettingsNamespace.DeviceGlobal).get(key);
    }

    private static Map<String, String> load(Context context, SettingsNamespace namespace) {
        Uri uri = Uri.withAppendedPath(SettingsContract.VALUES_CONTENT_URI,
                SettingsContract.getNamespace(context, namespace));
        Map<String, String> values = new HashMap<String, String>();
        Cursor cursor = context.getContentResolver().query(uri, new String[] {"key", "value"}, null, null, null);
        // A null cursor yields an empty map, which callers cache like any other result.
        if (cursor == null) {
            return Collections.unmodifiableMap(values);
        }
        try {
            // Device defaults come first, so an app's own value replaces the default.
            while (cursor.moveToNext()) {
                values.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return Collections.unmodifiableMap(values);
    }
}
