/*
 * Enterprise states a device can report: none, encryption, third-party management, VPN, or
 * management with VPN.
 */
package com.amazon.dcp.ota.enterprise;

public enum EnterpriseFeatureStatus {
    NO_ENTERPRISE_FEATURES_ENABLED,
    ENCRYPTION_ENABLED,
    MANAGED,
    MANAGED_AND_VPN_ENABLED,
    VPN_ENABLED;
}
