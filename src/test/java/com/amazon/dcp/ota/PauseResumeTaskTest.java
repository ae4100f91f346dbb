package com.amazon.dcp.ota;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** J10: a manifest that asks to pause on metered networks pauses and resumes its downloads on network changes. */
@RunWith(RobolectricTestRunner.class)
public class PauseResumeTaskTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void meteredNetworkPausesAndUnmeteredResumesTheDownloads() throws Exception {
        final List<String> calls = new ArrayList<String>();
        shadowOf(mApp).setSystemService("amazon_download", new DeviceDownloadService(mApp, mApp.getCacheDir()) {
            @Override
            public int pause(long... ids) { calls.add("pause " + ids[0]); return 1; }
            @Override
            public int resume(long... ids) { calls.add("resume " + ids[0]); return 1; }
        });
        LegacyUpdate update = OtaTestSupport.store(mApp, "m-1", "{\"pauseWhenMetered\":true,"
                + OtaTestSupport.manifest("APPLICATION", "com.example.app", 2, "http://127.0.0.1:9/a.apk").substring(1))
                .getUpdates().get(0);
        update.setLocalURI(Uri.parse("content://downloads/my_downloads/5"));
        update.changeState(UpdateState.Downloading);

        networkChange(ConnectivityManager.TYPE_MOBILE);
        assertEquals(UpdateState.DownloadPaused, stored().getState());
        networkChange(ConnectivityManager.TYPE_WIFI);
        assertEquals(UpdateState.Downloading, stored().getState());
        assertEquals("[pause 5, resume 5]", calls.toString());
    }

    private void networkChange(int type) {
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    private LegacyUpdate stored() {
        return new LegacyPendingUpdatesDb(mApp).getNonCompletedManifest("m-1").getUpdates().get(0);
    }
}
