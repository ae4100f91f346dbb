/*
 * Compares each downloaded update's version code with the installed version and marks the update
 * Deduped when installing it would not bring a newer version.
 */
package com.amazon.dcp.ota;

import android.util.Log;

import com.amazon.com.google.inject.Inject;

/** Marks updates whose version (or a newer one) is already installed as Deduped. */
public class OTADeduper {
    private static final String TAG = OTADeduper.class.getName();
    private final VersionCodeHelper mVersionCodeHelper;

    @Inject
    public OTADeduper(VersionCodeHelper versionCodeHelper) {
        mVersionCodeHelper = versionCodeHelper;
    }

    public void dedupeAgainstInstalledPackages(LegacyUpdateManifest manifest) {
        // Only updates in state Downloaded are checked. Updates still downloading or already final
        // are left alone.
        for (LegacyUpdate update : manifest.getUpdatesInStates(UpdateState.Downloaded)) {
            dedupeUpdateAgainstInstalledPackages(update);
        }
    }

    public void dedupeUpdateAgainstInstalledPackages(LegacyUpdate update) {
        // The comparison is inclusive. With installed version 42, an update with version 42 is
        // deduped; one with 43 is kept.
        if (mVersionCodeHelper.getInstalledVersionCode(update) >= update.getPackageVersionCode()) {
            Log.i(TAG, "Already installed: " + update);
            update.changeState(UpdateState.Deduped);
        }
    }
}
