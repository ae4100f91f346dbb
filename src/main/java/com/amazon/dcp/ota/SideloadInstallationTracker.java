package com.amazon.dcp.ota;

import android.content.SharedPreferences;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.framework.SharedPreferencesFactory;

/**
 * Tracks whether or not a sideload is in progress for a package.
 */
public class SideloadInstallationTracker {

    /**
     * The key is the package name plus this suffix, e.g. "com.example.app" becomes
     * "com.example.app_sideload_in_progress". This keeps packages that share one preferences file
     * apart.
     */
    private static final String SIDELOAD_PREF_SUFFIX = "_sideload_in_progress";

    private final SharedPreferences mPrefs;
    private final InstallTimeRecorder mInstallTimeRecorder;
    private final String mPackageName;

    /**
     * Constructs an SideloadInstallationTracker.
     * 
     * @param sharedPreferences
     *            The preferences holding the in-progress flag.
     * @param installTimeRecorder
     *            Records the install time and version.
     * @param packageName
     *            The package being tracked.
     */
    @Inject
    public SideloadInstallationTracker(
            final SharedPreferences sharedPreferences,
            final InstallTimeRecorder installTimeRecorder,
            final String packageName) {
        mPrefs = sharedPreferences;
        mInstallTimeRecorder = installTimeRecorder;
        mPackageName = packageName;
    }

    /**
     * Starts an sideload.
     */
    public void startSideload() {
        final SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(getPackageSideloadKey(), true);
        // commit writes synchronously, so the in-progress flag is stored before startSideload
        // returns.
        editor.commit();
    }

    /**
     * Ends an sideload and records the time and version if the version changed.
     * If an sideload is not currently in progress then this has no effect.
     * @param versionCode current app version code
     */
    public void finishSideload(final int versionCode) {
        // Without the flag, e.g. when startSideload was never called, nothing is recorded and
        // nothing is cleared.
        if (mPrefs.getBoolean(getPackageSideloadKey(), false)) {
            // Time and version are recorded only when the version code changed, so reinstalling
            // the same version keeps the earlier install time.
            if (mInstallTimeRecorder.getVersion() != versionCode) {
                mInstallTimeRecorder.updateTimeAndVersion(versionCode);
            }
            clearSideloadInProgressFlag();
        }
    }

    private void clearSideloadInProgressFlag() {
        final SharedPreferences.Editor editor = mPrefs.edit();
        editor.remove(getPackageSideloadKey());
        // apply clears the in-memory value at once and writes to disk in the background.
        editor.apply();
    }

    private String getPackageSideloadKey() {
        return mPackageName + SIDELOAD_PREF_SUFFIX;
    }

    public static class Factory {
        private final SharedPreferencesFactory mSharedPreferencesFactory;
        private final InstallTimeRecorder.Factory mInstallTimeRecorderFactory;

        @Inject
        public Factory(final SharedPreferencesFactory sharedPreferencesFactory,
                final InstallTimeRecorder.Factory installTimeRecorderFactory) {
            mSharedPreferencesFactory = sharedPreferencesFactory;
            mInstallTimeRecorderFactory = installTimeRecorderFactory;
        }

        /**
         * Every tracker uses the "install_time_recorder" preferences file, which is why the flag
         * key is per package.
         */
        public SideloadInstallationTracker create(final String packageName) {
            return new SideloadInstallationTracker(
                    mSharedPreferencesFactory.create("install_time_recorder"),
                    mInstallTimeRecorderFactory.create(packageName),
                    packageName);
        }
    }
}
