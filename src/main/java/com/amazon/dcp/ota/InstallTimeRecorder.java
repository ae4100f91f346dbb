/*
 * Stores, for each package, the time and version code of its last recorded install in one shared
 * preferences file. The keys are the package name plus ".time" or ".version". The Factory opens
 * that file through an injected SharedPreferencesFactory and binds a recorder to one package.
 */
package com.amazon.dcp.ota;

import android.content.SharedPreferences;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.framework.SharedPreferencesFactory;

/** Records when a package was last installed and at which version code. */
public class InstallTimeRecorder {
    static final String PREFS = "com.amazon.dcp.ota.InstallTimeRecorder";
    private final SharedPreferences mPrefs;
    private final String mPackageName;

    InstallTimeRecorder(SharedPreferences prefs, String packageName) {
        mPrefs = prefs;
        mPackageName = packageName;
    }

    public int getVersion() {
        // Returns -1 until updateTimeAndVersion has run for this package; getTime does the same.
        return mPrefs.getInt(mPackageName + ".version", -1);
    }

    public long getTime() {
        return mPrefs.getLong(mPackageName + ".time", -1);
    }

    public void updateTimeAndVersion(int versionCode) {
        // Time and version go in one edit, and commit writes synchronously, so both are stored
        // when this returns.
        mPrefs.edit().putLong(mPackageName + ".time", System.currentTimeMillis())
                .putInt(mPackageName + ".version", versionCode).commit();
    }

    public static class Factory {
        private final SharedPreferencesFactory mPrefsFactory;

        @Inject
        public Factory(SharedPreferencesFactory prefsFactory) {
            mPrefsFactory = prefsFactory;
        }

        public InstallTimeRecorder create(String packageName) {
            return new InstallTimeRecorder(mPrefsFactory.create(PREFS), packageName);
        }
    }
}
