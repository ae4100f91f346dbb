package com.amazon.dcp.ota.enterprise;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.ota.LegacyUpdate;
import com.amazon.dcp.ota.LegacyUpdateManifest;
import com.amazon.dcp.ota.OTASystemNotifications;

/**
 * High level enterprise feature manager which exposes interfaces to the caller to
 * check whether a particular feature is enabled on the device or not.
 *
 */
public class EnterpriseFeatureManager {
    // System notifications
    private final OTASystemNotifications mOTASystemNotifications;
    // Enterprise feature detector
    private final EnterpriseFeatureDetector mEnterpriseFeatureDetector;


    /**
     * Version codes at or above this value count as Fire OS 5. For example, 499999999 does not
     * count and 500000000 does.
     */
    static final int FIRE_OS_5_MIN_VERSION = 500000000;

    @Inject
    public EnterpriseFeatureManager(final EnterpriseFeatureDetector enterpriseFeatureDetector, final OTASystemNotifications otaSystemNotifications) {
        mEnterpriseFeatureDetector = enterpriseFeatureDetector;
        mOTASystemNotifications = otaSystemNotifications;
    }


    /**
     * The order of the checks sets precedence. Encryption wins outright, so an encrypted device
     * reports ENCRYPTION_ENABLED even when a VPN profile or a third-party admin is also present. A
     * VPN profile together with an admin gives MANAGED_AND_VPN_ENABLED, and an admin alone gives
     * MANAGED.
     */
    public EnterpriseFeatureStatus getEnterpriseFeatureStatus() {
        return mEnterpriseFeatureDetector.isDeviceEncrypted() ? EnterpriseFeatureStatus.ENCRYPTION_ENABLED :
               mEnterpriseFeatureDetector.isNativeVpnProfilePresent() ?
                       (mEnterpriseFeatureDetector.isManagedBy3PMDM() ?
                               EnterpriseFeatureStatus.MANAGED_AND_VPN_ENABLED:
                               EnterpriseFeatureStatus.VPN_ENABLED) :
               mEnterpriseFeatureDetector.isManagedBy3PMDM() ? EnterpriseFeatureStatus.MANAGED:
               EnterpriseFeatureStatus.NO_ENTERPRISE_FEATURES_ENABLED;
    }


    /**
     * Detects whether version code belongs to Fire OS 5 release
     */
    public boolean isFireOS5Update(final LegacyUpdateManifest manifest) {
        // The manifest must not be null, because it is dereferenced without a check.
        final LegacyUpdate onlyLegacyUpdate = manifest.getSystemUpdate();

        // When the manifest has no system update, the result is false rather than an error.
        if (onlyLegacyUpdate == null) return false;

        final int updateVersion = onlyLegacyUpdate.getPackageVersionCode();

        return isFireOS5VersionCode(updateVersion);
    }

    public boolean isFireOS5VersionCode(final int updateVersion) {
        // The bound is inclusive, so the minimum version itself counts as Fire OS 5.
        return updateVersion >= FIRE_OS_5_MIN_VERSION;
    }

    /**
     * Show enterprise feature enabled notification for download path
     *
     * @param enterpriseFeatureStatus Current {@link EnterpriseFeatureStatus} on the device
     */
    public void showEnterpriseFeatureNotificationForDownload(final EnterpriseFeatureStatus enterpriseFeatureStatus) {
        mOTASystemNotifications.showEnterpriseFeatureNotificationForDownload(enterpriseFeatureStatus);
    }

    /**
     * Show enterprise feature enabled notification for sideload path
     *
     * @param enterpriseFeatureStatus Current {@link EnterpriseFeatureStatus} on the device
     */
    public void showEnterpriseFeatureNotificationForSideload(final EnterpriseFeatureStatus enterpriseFeatureStatus) {
        mOTASystemNotifications.showEnterpriseFeatureNotificationForSideload(enterpriseFeatureStatus);
    }

    /**
     * Remove enterprise feature notification
     */
    public void hideEnterpriseFeatureNotification() {
        // 8 is the enterprise feature notification id
        mOTASystemNotifications.dismissNotification(8);
    }

}
