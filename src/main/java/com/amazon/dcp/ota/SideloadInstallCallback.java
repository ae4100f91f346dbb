package com.amazon.dcp.ota;

import android.content.Context;
import android.os.IBinder;
import android.util.Log;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.framework.DCPGuiceHelper;

/** Hands a sideload found on external storage to the {@link SideloadInstaller}. */
public class SideloadInstallCallback implements ISideloadCallback {
    private static final String TAG = SideloadInstallCallback.class.getName();

    private final SideloadInstaller mSideloadInstaller;

    @Inject
    public SideloadInstallCallback(SideloadInstaller sideloadInstaller) {
        mSideloadInstaller = sideloadInstaller;
    }

    /**
     * Boot-time start of the sideload watch: the one-shot check that removes a stale sideload, then this
     * callback, both on the app's one registry.
     */
    public static void watch(Context context) {
        SideloadRegistry registry = DCPGuiceHelper.getInstance(context, SideloadRegistry.class);
        registry.register(DCPGuiceHelper.getInstance(context, SideloadDeleterCallback.class));
        registry.register(DCPGuiceHelper.getInstance(context, SideloadInstallCallback.class));
    }

    @Override
    public void onSideloadFound(Sideload sideload) {
        try {
            mSideloadInstaller.ensureSideloadCanBeInstalled(sideload);
            mSideloadInstaller.installSideload(sideload);
        } catch (OTASideloadException e) {
            Log.w(TAG, "Sideload " + sideload.getFile() + " not installed: " + e.getErrorType(), e);
        }
    }

    @Override
    public void onSideloadLost() {
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
