/*
 * Keeps one file observer per registered callback so callers hear about sideloads in external
 * storage. register creates an observer on the external storage directory, stores it in a
 * concurrent map keyed by the callback and starts it. unregister stops the observer and removes
 * it. The class is marked @Singleton, so instances obtained through the injector share one map.
 */
package com.amazon.dcp.ota;

import android.content.Context;
import android.util.Log;

import com.amazon.com.google.inject.Inject;
import com.amazon.com.google.inject.Singleton;
import com.amazon.dcp.framework.DCPGuiceHelper;
import com.amazon.dcp.framework.EnvironmentWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Singleton
public class SideloadRegistry {

    private static final String TAG = SideloadRegistry.class.getName();

    private final Map<ISideloadCallback, SideloadFileObserver> mRegisteredCallbacks = new ConcurrentHashMap<ISideloadCallback, SideloadFileObserver>();
    private final SideloadFileObserver.Factory mSideloadFileObserverFactory;
    private final EnvironmentWrapper mEnvironmentWrapper;

    @Inject
    public SideloadRegistry(
            final SideloadFileObserver.Factory sideloadFileObserverFactory,
            final EnvironmentWrapper environmentWrapper) {
        mSideloadFileObserverFactory = sideloadFileObserverFactory;
        mEnvironmentWrapper = environmentWrapper;
    }

    public SideloadRegistry(final Context context) {
        this(DCPGuiceHelper.getInstance(context, SideloadFileObserver.Factory.class),
             DCPGuiceHelper.getInstance(context, EnvironmentWrapper.class));
        DCPGuiceHelper.injectMembers(context, this);
    }

    public void register(final ISideloadCallback callback) {
        Log.i(TAG, "Registering sideload callback");
        // The registry passes itself to each observer it creates.
        final SideloadFileObserver observer = mSideloadFileObserverFactory.create(mEnvironmentWrapper.getExternalStorageDirectory(), callback, this);
        // Registering the same callback again replaces its map entry; the earlier observer is not
        // stopped here.
        mRegisteredCallbacks.put(callback, observer);
        observer.startWatching();
    }

    public void unregister(final ISideloadCallback callback) {
        Log.i(TAG, "Unregistering sideload callback");
        final SideloadFileObserver observer = mRegisteredCallbacks.get(callback);
        // An unknown callback, including one that was already unregistered, only causes a warning.
        if (observer == null) {
            Log.w(TAG, "Tried to unregister a callback that is not registered");
        } else {
            observer.stopWatching();
            mRegisteredCallbacks.remove(callback);
        }
    }

}
