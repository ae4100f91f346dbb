/*
 * Compares the metadata carried by a sideload with the running device and rejects mismatches.
 * check runs the build number, signature type and product checks in that order, then the PVT
 * build-type check; the first failure stops the rest. A comparison is skipped with a warning when
 * a value it needs is missing. Each mismatch can be allowed by a boolean setting that defaults to
 * false. The three comparisons here throw OTASideloadExceptionUnrecoverable.
 */
package com.amazon.dcp.ota;

import android.util.Log;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.SettingBooleanFactory;
import com.amazon.dcp.framework.DeviceInfo;

public class SideloadMetadataChecker {

    private static final String TAG = SideloadMetadataChecker.class.getName();

    /**
     * These are setting keys read through SettingBooleanFactory with a default of false, so a
     * mismatch is rejected unless the matching setting is turned on.
     */
    static final String ALLOW_OS_VERSION_DOWNGRADE_KEY = "allow_os_version_downgrade";
    static final String ALLOW_OS_SIGNATURE_TRANSITION = "allow_os_signature_transition";
    static final String ALLOW_PRODUCT_TRANSITION = "allow_product_transition";

    private final DeviceInfo mDeviceInfo;
    private final SettingBooleanFactory mSettingBooleanFactory;
    private final SideloadPVTChecker mSideloadPVTChecker;

    @Inject
    public SideloadMetadataChecker(final DeviceInfo deviceInfo, final SettingBooleanFactory settingBooleanFactory, final SideloadPVTChecker sideloadPVTChecker) {
        mDeviceInfo = deviceInfo;
        mSettingBooleanFactory = settingBooleanFactory;
        mSideloadPVTChecker = sideloadPVTChecker;
    }

    public void check(final Sideload sideload) throws OTASideloadException {
        verifySideloadVersion(sideload);
        verifySignatureTransition(sideload);
        verifySideloadProduct(sideload);
        // This check runs last and throws the plain OTASideloadException, so a PVT rejection does
        // not trigger the file deletion that SideloadInstaller performs for unrecoverable errors.
        mSideloadPVTChecker.checkPVTGetsUserBuild(sideload);
    }

    /**
     * Equal numbers also count as a downgrade. With device build 500 and sideload version 500, the
     * test 500 >= 500 rejects the sideload unless the downgrade setting is true. A null sideload
     * version skips the check entirely.
     */
    void verifySideloadVersion(final Sideload sideload) throws OTASideloadExceptionUnrecoverable {
        final Integer sideloadVersionNumber = sideload.getVersionNumber();
        if (sideloadVersionNumber == null) {
            Log.w(TAG, "Unable to detect the version number of the sideload");
        } else {
            final int deviceBuildNumber = mDeviceInfo.getBuildNumber();
            if (deviceBuildNumber >= sideloadVersionNumber) {
                Log.e(TAG, String.format("Sideload is a downgrade: %d >= %d", deviceBuildNumber, sideloadVersionNumber));
                // The setting is created and read on every call, so a changed value applies to the
                // next sideload checked.
                if (!mSettingBooleanFactory.create(ALLOW_OS_VERSION_DOWNGRADE_KEY, false).getValue()) {
                    throw new OTASideloadExceptionUnrecoverable(OTASideloadException.ErrorType.Downgrade);
                } else {
                    Log.i(TAG, "Allowing OS version downgrade.");
                }
            }
        }
    }

    /**
     * Signature types are compared with exact, case-sensitive equals. A missing value on either
     * side lets the sideload through with only a warning.
     */
    void verifySignatureTransition(final Sideload sideload) throws OTASideloadExceptionUnrecoverable {
        final String sideloadSignatureType = sideload.getSignatureType();
        if (sideloadSignatureType == null) {
            Log.w(TAG, "Unable to detect the signature type of the sideload");
        } else {
            final String deviceSignatureType = mDeviceInfo.getSignatureType();
            if (deviceSignatureType == null) {
                Log.w(TAG, "Unable to detect the signature type of the device");
            } else if (!deviceSignatureType.equals(sideloadSignatureType)) {
                Log.e(TAG, String.format("Sideload is signed with the wrong signature: %s != %s", deviceSignatureType, sideloadSignatureType));
                if (!mSettingBooleanFactory.create(ALLOW_OS_SIGNATURE_TRANSITION, false).getValue()) {
                    throw new OTASideloadExceptionUnrecoverable(OTASideloadException.ErrorType.InvalidSignature);
                } else {
                    Log.i(TAG, "Allowing OS signature transition");
                }
            }
        }
    }

    /**
     * The product device name follows the same pattern. A mismatch is reported as InvalidFile
     * rather than as a dedicated error type.
     */
    void verifySideloadProduct(final Sideload sideload) throws OTASideloadExceptionUnrecoverable {
        final String productDeviceFromSideload = sideload.getProductDevice();
        if (productDeviceFromSideload == null) {
            Log.w(TAG, "Unable to detect the product (device) of the sideload");
        } else {
            final String productDeviceFromDevice = mDeviceInfo.getProductDevice();
            if (productDeviceFromDevice == null) {
                Log.w(TAG, "Unable to read the product (device) from the device");
            } else if (!productDeviceFromDevice.equals(productDeviceFromSideload)) {
                Log.e(TAG, String.format("Sideload is for wrong product (device): %s != %s", productDeviceFromDevice, productDeviceFromSideload));
                if (!mSettingBooleanFactory.create(ALLOW_PRODUCT_TRANSITION, false).getValue()) {
                    throw new OTASideloadExceptionUnrecoverable(OTASideloadException.ErrorType.InvalidFile);
                } else {
                    Log.i(TAG, "Allowing installation of update for different product");
                }
            }
        }
    }

}
