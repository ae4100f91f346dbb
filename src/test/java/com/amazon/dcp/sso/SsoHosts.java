/*
 * Prepares the Robolectric package manager, application and settings provider for the SSO tests.
 * Every package it installs, and the app itself after signApp, gets the same one-signature set,
 * written both to signingInfo and to the older signatures field. installService and
 * installActivity register a component with an intent filter for one action and create its package
 * on first use; a service also gets the binder that bindService hands back. await is the shared
 * way to wait for an asynchronous answer while letting main-looper work run.
 */
package com.amazon.dcp.sso;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.amazon.dcp.settings.SettingsContract;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Registers the peer stand-ins with the Robolectric host, signed like the app. */
final class SsoHosts {
    /**
     * One fixed signature shared by every package signed here.
     */
    private static final Signature SIGNATURE = new Signature("cafe");

    private SsoHosts() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowPackageManager pm() {
        return shadowOf(app().getPackageManager());
    }

    /**
     * Both the signingInfo and signatures fields are set, so code reading either one sees the same
     * single signature.
     */
    private static void sign(PackageInfo info) {
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(signingInfo)).setSignatures(new Signature[] {SIGNATURE});
        info.signingInfo = signingInfo;
        info.signatures = new Signature[] {SIGNATURE};
    }

    static void signApp() {
        // Signs the app's own package record in place.
        sign(pm().getInternalMutablePackageInfo(app().getPackageName()));
    }

    /**
     * Creates and signs the package only if it is absent, so several components in one package
     * share one record and an existing package is not re-signed.
     */
    private static PackageInfo installPackage(String pkg) {
        if (pm().getInternalMutablePackageInfo(pkg) == null) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            sign(info);
            pm().installPackage(info);
        }
        // Returns the package manager's stored record, not a copy made here.
        return pm().getInternalMutablePackageInfo(pkg);
    }

    /** A bindable service answering the action, with the binder the run gives. */
    static ComponentName installService(String pkg, String cls, String action, Bundle metaData, IBinder binder)
            throws PackageManager.NameNotFoundException {
        ServiceInfo info = new ServiceInfo();
        info.packageName = pkg;
        info.name = cls;
        // May be null; only sub-authenticators are given metadata in these tests.
        info.metaData = metaData;
        info.applicationInfo = installPackage(pkg).applicationInfo;
        pm().addOrUpdateService(info);
        ComponentName component = new ComponentName(pkg, cls);
        // The filter holds just the action, no category.
        pm().addIntentFilterForService(component, new IntentFilter(action));
        // bindService to this component then yields the given binder, which may be null.
        shadowOf(app()).setComponentNameAndServiceForBindService(component, binder);
        return component;
    }

    static void installActivity(String pkg, String cls, String action) throws PackageManager.NameNotFoundException {
        ActivityInfo info = new ActivityInfo();
        info.packageName = pkg;
        info.name = cls;
        info.applicationInfo = installPackage(pkg).applicationInfo;
        pm().addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter(action);
        // The DEFAULT category lets the activity match implicit intents when they are resolved for
        // starting an activity.
        filter.addCategory("android.intent.category.DEFAULT");
        pm().addIntentFilterForActivity(new ComponentName(pkg, cls), filter);
    }

    /** Points an app-local setting (e.g. a service URL) at the value, through the settings provider. */
    static void setting(String key, String value) {
        ContentValues values = new ContentValues();
        // Settings are stored under the app's package name as their namespace.
        values.put("namespace", app().getPackageName());
        values.put("key", key);
        values.put("value", value);
        app().getContentResolver().insert(SettingsContract.VALUES_CONTENT_URI, values);
    }

    /** Runs the main looper until the queue gives an answer (20 s at most). */
    static <T> T await(BlockingQueue<T> answers) throws InterruptedException {
        // Up to 2000 rounds of a 10 ms poll, about 20 seconds plus idle time; idling before each
        // poll runs posted main-looper work that may produce the answer.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T answer = answers.poll(10, TimeUnit.MILLISECONDS);
            if (answer != null) {
                return answer;
            }
        }
        // Fails the calling test.
        throw new AssertionError("no answer");
    }
}
