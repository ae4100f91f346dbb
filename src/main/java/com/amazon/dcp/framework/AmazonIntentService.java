package com.amazon.dcp.framework;

import android.app.IntentService;
import android.content.Intent;

/**
 * Base of the app's intent services. Subclasses handle each intent in
 * {@link #protectedOnHandleIntent(Intent)} on the worker thread. The service is sticky, so after
 * the process is killed it is restarted with a null intent.
 */
public abstract class AmazonIntentService extends IntentService {
    protected static final String TAG = AmazonIntentService.class.getName();

    public AmazonIntentService(String name) {
        super(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        protectedOnHandleIntent(intent);
    }

    protected abstract void protectedOnHandleIntent(Intent intent);
}
