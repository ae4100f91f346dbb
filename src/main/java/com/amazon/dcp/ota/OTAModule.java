/*
 * Guice module that makes IAmazonDownloadManager and DevicePolicyManager injectable, each resolved
 * through a SystemServiceProvider that looks up the system service registered under the given
 * name.
 */
package com.amazon.dcp.ota;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.amazon.android.app.IAmazonDownloadManager;
import com.amazon.com.google.inject.AbstractModule;
import com.amazon.roboguice.inject.SystemServiceProvider;

public class OTAModule extends AbstractModule {
        @Override
	protected void configure() {
		bind(IAmazonDownloadManager.class).toProvider(new SystemServiceProvider("amazon_download"));
		bind(DevicePolicyManager.class).toProvider(
                    new SystemServiceProvider(Context.DEVICE_POLICY_SERVICE));
	}
}
