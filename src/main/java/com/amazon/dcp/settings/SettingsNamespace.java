package com.amazon.dcp.settings;

/**
 * The settings namespaces an app reads: its own (named by its package) and the device-wide one.
 */
public enum SettingsNamespace {
    AppLocal,
    DeviceGlobal
}
