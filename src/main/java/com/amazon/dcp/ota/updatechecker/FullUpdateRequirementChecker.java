package com.amazon.dcp.ota.updatechecker;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.SettingBooleanFactory;
import com.amazon.dcp.framework.SharedPreferencesFactory;
import com.amazon.dcp.ota.OSUpdateInstaller;

/**
 * Used to determine if the device should perform a full-os update or not. See {@link #shouldRequireOsFullUpdate()}.
 */
public class FullUpdateRequirementChecker
{
    private static final String SHOULD_FORCE_FULL_OS_UPDATE = "ota.force_require_full_os_update";
    private static final String SHOULD_FORCE_DELTA_OS_UPDATE = "ota.force_require_delta_os_update";
    private final SettingBooleanFactory mSettingBooleanFactory;
    private final SharedPreferencesFactory mSharedPreferencesFactory;

    @Inject
    public FullUpdateRequirementChecker(final SettingBooleanFactory settingBooleanFactory,
                                        final SharedPreferencesFactory sharedPreferencesFactory)
    {
        mSettingBooleanFactory = settingBooleanFactory;
        mSharedPreferencesFactory = sharedPreferencesFactory;
    }

    /**
     * This function determines if the device should require a full-os update or a delta-os update.
     *
     * @see OSUpdateInstaller#SHARED_PREFS
     * @return true if shared prefs reported the device needs a full os update or if a full update has been forced via the settings
     *         service.
     */
    public boolean shouldRequireOsFullUpdate()
    {
        // Forcing a full update takes precedence when both force settings are true. The flag saved
        // under the installer's shared prefs decides only when neither force setting is on. If
        // that flag is absent, a delta update is requested.
        if  (mSettingBooleanFactory.create(SHOULD_FORCE_FULL_OS_UPDATE, false).getValue()) {
            return true;
        } else if (mSettingBooleanFactory.create(SHOULD_FORCE_DELTA_OS_UPDATE, false).getValue()) {
            return false;
        } else {
            return mSharedPreferencesFactory.create(OSUpdateInstaller.SHARED_PREFS).getBoolean(
                    "osFullUpdateRequired", false);
        }
    }
}
