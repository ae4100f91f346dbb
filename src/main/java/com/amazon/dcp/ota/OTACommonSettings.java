/*
 * Shared boolean settings, each one looked up by its string key and defaulting to false. The class
 * holds only static constants, and its private constructor prevents instances.
 */
package com.amazon.dcp.ota;

import com.amazon.dcp.settings.SettingBoolean;

/**
 * Boolean settings shared by the OTA components.
 */
public final class OTACommonSettings {

    private OTACommonSettings() {
        // Not instantiable.
    }

    public static final SettingBoolean DEVICE_QUEUES_SILENT_UPDATES_FOR_WIFI = new SettingBoolean("device_queues_silent_updates_for_wifi", false);
    public static final SettingBoolean QA_WAN_STRESS_TEST_ENABLE_WAN = new SettingBoolean("ota_qa_wan_stress_test_enable_wan", false);
    public static final SettingBoolean DEVICE_HAS_WAN_SOFT_LIMITS = new SettingBoolean("device_has_wan_soft_limits", false);
    public static final SettingBoolean SHOW_APP_UPDATES_NOTIFICATION = new SettingBoolean("show_app_updates_notification", false);
}
