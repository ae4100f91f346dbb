package com.amazon.dcp.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName receiver = new ComponentName(app, BootReceiver.class);

    private List<Intent> bootAndCollect() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        for (int i = 0; i < 50 && app.getPackageManager().getComponentEnabledSetting(receiver)
                != PackageManager.COMPONENT_ENABLED_STATE_DISABLED; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void bootWithOtaDatabaseReportsInstallSuccessAndDisables() throws Exception {
        File db = app.getDatabasePath("com.amazon.dcp.ota.otastatusprovider.db");
        db.getParentFile().mkdirs();
        assertTrue(db.createNewFile());

        List<Intent> sent = bootAndCollect();

        assertEquals("com.amazon.device.software.ota.INSTALL_SUCCESS", sent.get(sent.size() - 1).getAction());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(receiver));
    }

    @Test
    public void bootWithoutOtaDatabaseOnlyDisables() throws Exception {
        List<Intent> sent = bootAndCollect();

        for (Intent intent : sent) {
            assertTrue(!"com.amazon.device.software.ota.INSTALL_SUCCESS".equals(intent.getAction()));
        }
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(receiver));
    }
}
