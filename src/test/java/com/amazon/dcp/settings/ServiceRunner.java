package com.amazon.dcp.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Starts an intent service as the host would and waits until its worker thread has handled the intent. */
public final class ServiceRunner {
    private ServiceRunner() {
    }

    public static <T extends IntentService> T run(Class<T> service, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(service, intent).create().startCommand(0, 1);
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        return controller.get();
    }
}
