/*
 * Binds PackageManager to the provider below, so each injection of it takes the package manager
 * from the injected Application.
 */
package com.amazon.dcp.framework;

import android.app.Application;
import android.content.pm.PackageManager;

import com.amazon.com.google.inject.AbstractModule;
import com.amazon.com.google.inject.Inject;
import com.amazon.com.google.inject.Provider;

/**
 * Bindings of platform types the app injects that RoboGuice's default module lacks.
 */
public class FrameworkModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(PackageManager.class).toProvider(PackageManagerProvider.class);
    }

    /**
     * Guice builds this provider and fills mApplication. An instance made with new would have it
     * null, and get would throw.
     */
    static class PackageManagerProvider implements Provider<PackageManager> {
        @Inject
        Application mApplication;

        @Override
        public PackageManager get() {
            return mApplication.getPackageManager();
        }
    }
}
