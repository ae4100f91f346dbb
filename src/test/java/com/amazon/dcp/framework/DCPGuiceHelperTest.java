package com.amazon.dcp.framework;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.pm.PackageManager;

import com.amazon.com.google.inject.Inject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DCPGuiceHelperTest {
    static class Target {
        @Inject PowerManagerWrapper mPower;
        @Inject SystemPropertiesWrapper mProperties;
    }

    @Test
    public void servesInjectConstructorsAndFieldsFromTheApplicationInjector() {
        Application app = RuntimeEnvironment.getApplication();
        // bound by the listed modules (FrameworkModule, OTAModule)
        assertNotNull(DCPGuiceHelper.getInstance(app, PackageManager.class));
        assertNotNull(DCPGuiceHelper.getInstance(app, DevicePolicyManager.class));

        assertNotNull(DCPGuiceHelper.getInstance(app, SharedPreferencesFactory.class).create("guice"));

        Target target = new Target();
        DCPGuiceHelper.injectMembers(new RoboContextWrapper(app), target);
        assertNotNull(target.mPower);
        assertNotNull(target.mProperties);
    }
}
