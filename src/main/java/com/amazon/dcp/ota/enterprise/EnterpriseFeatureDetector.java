package com.amazon.dcp.ota.enterprise;

import android.app.admin.DevicePolicyManager;

import com.amazon.com.google.inject.Inject;
import com.amazon.policy.AmazonPolicyManager;

/**
 * Enterprise feature detector which exposes interfaces to detect if a particular feature is enabled
 * on the device.
 *
 */
class EnterpriseFeatureDetector {

    private final DevicePolicyManager mDevicePolicyManager;
    private final AmazonPolicyManager mAmazonPolicyManager;

    @Inject
    public EnterpriseFeatureDetector(final DevicePolicyManager devicePolicyManager, final AmazonPolicyManager amazonPolicyManager) {
        mDevicePolicyManager = devicePolicyManager;
        mAmazonPolicyManager = amazonPolicyManager;
    }

    /**
     * Detects whether storage encryption is enabled or not on the device
     *
     * @return True if storage encryption is active or activating; false otherwise
     */
    public boolean isDeviceEncrypted() {
        // Starting at UNSUPPORTED makes a null DevicePolicyManager read as not encrypted instead
        // of failing.
        int encryptionStatus = DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED;
        if (mDevicePolicyManager != null) {
            encryptionStatus = mDevicePolicyManager.getStorageEncryptionStatus();
        }
        // ACTIVATING counts as encrypted, so a device that is still encrypting is treated the same
        // as a fully encrypted one.
        return (encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE)
                || (encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING);
    }

    /**
     * Detects whether a VPN profile is pushed to the AOSP VPN application
     *
     * @return True if a VPN profile is pushed; false otherwise
     */
    public boolean isNativeVpnProfilePresent() {
        return mAmazonPolicyManager.isNativeVpnProfilePresent();
    }

    /**
     * Detects if a third party MDM admin application sets the device or profile owner on the device
     * @return True if a third party MDM admin is present on the device; false otherwise
     */
    public boolean isManagedBy3PMDM() {
        return mAmazonPolicyManager.hasThirdPartyAdmin();
    }
}
