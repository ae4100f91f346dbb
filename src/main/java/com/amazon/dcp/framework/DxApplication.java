package com.amazon.dcp.framework;

import android.app.Application;

import com.amazon.dcp.settings.SettingsCache;

/**
 * Application class for common initialization objects.  This class will be initialized
 * as the app starts.
 */
public class DxApplication extends Application {

    @Override
    public void onCreate() {
        // Runs before any other app component is created, so settings reads find a context.
        SettingsCache.setContext(this);
    }

}
