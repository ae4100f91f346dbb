/*
 * Tests how EnterpriseFeatureManager ranks enterprise features and shows or hides their
 * notification. An EnterpriseFeatureDetector reads the shadow DevicePolicyManager for encryption
 * and an AmazonPolicyManager stub for VPN and third-party admin. The manager combines these into
 * an EnterpriseFeatureStatus and posts the result through OTASystemNotifications as notification
 * 8.
 */
package com.amazon.dcp.ota.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.amazon.dcp.ota.OTASystemNotifications;
import com.amazon.policy.AmazonPolicyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EnterpriseFeatureManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void encryptionOutranksVpnAndManagementAndIsShownAsNotification8() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The stub reports both a native VPN profile and a third-party admin. It overrides only
        // these two checks.
        AmazonPolicyManager vpnAndAdmin = new AmazonPolicyManager() {
            @Override
            public boolean isNativeVpnProfilePresent() {
                return true;
            }

            @Override
            public boolean hasThirdPartyAdmin() {
                return true;
            }
        };
        EnterpriseFeatureManager manager = new EnterpriseFeatureManager(new EnterpriseFeatureDetector(dpm, vpnAndAdmin),
                new OTASystemNotifications(app));
        // With encryption not yet active, the VPN and admin flags together give
        // MANAGED_AND_VPN_ENABLED.
        assertEquals(EnterpriseFeatureStatus.MANAGED_AND_VPN_ENABLED, manager.getEnterpriseFeatureStatus());
        shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
        // Once encryption is active it takes precedence, even though VPN and admin are still
        // reported.
        assertEquals(EnterpriseFeatureStatus.ENCRYPTION_ENABLED, manager.getEnterpriseFeatureStatus());

        manager.showEnterpriseFeatureNotificationForDownload(manager.getEnterpriseFeatureStatus());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download notification is posted under ID 8 with this title in its android.title
        // extra.
        assertEquals("System update needs attention",
                shadowOf(notifications).getNotification(8).extras.getString("android.title"));
        manager.hideEnterpriseFeatureNotification();
        // Hiding cancels that same ID, so no notification 8 is left.
        assertNull(shadowOf(notifications).getNotification(8));
    }
}
