// Stand-in for the vendor device-policy service com.amazon.policy.AmazonPolicyManager, which can't be had:
// members the app calls only; a device without VPN profile or third-party admin.
package com.amazon.policy;

public class AmazonPolicyManager {
    public boolean isNativeVpnProfilePresent() {
        return false;
    }

    public boolean hasThirdPartyAdmin() {
        return false;
    }
}
