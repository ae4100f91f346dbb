package com.amazon.dcp.ota;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.amazon.android.support.v4.app.FragmentActivity;
import com.amazon.dcp.settings.SettingBoolean;
import com.amazon.dcp.settings.SettingLong;

import java.util.concurrent.TimeUnit;

/**
 * An Activity that contains an OTA install option Dialog.
 */
public class DeferOTADialogActivity extends FragmentActivity
    implements DeferOTADialogFragment.DeferOTADialogListener {
    /**
     * Key in the install scheduler's shared preferences that counts timeouts which fired while
     * this activity was paused or stopped.
     */
    public static final String NUMBER_OF_TIMES_PROMPT_NO_LONGER_ACTIVE_PREF =
        "number_of_times_prompt_no_longer_active_pref";

    private static final String TAG = "DeferOTADialogActivity";

    /**
     * The default is 60 seconds, which is 60000 ms.
     */
    private static final SettingLong INSTALL_DIALOG_TIMEOUT_MILLIS = new SettingLong(
        "ota_install_dialog_timeout_millis", TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS));

    private static final SettingBoolean INSTALL_DIALOG_KEEPS_SCREEN_ON = new SettingBoolean(
        "ota_install_dialog_keeps_screen_on", true);

    /**
     * With the default of 3, the first three timeouts that find the activity inactive only finish
     * it. The fourth, when the stored count is already 3, forces the install.
     */
    private static final SettingLong NUMBER_OF_PROMPTS_BEFORE_FORCED_INSTALL = new SettingLong(
        "number_of_prompts_before_forced_install", 3);

    private SharedPreferences mSharedPreferences;

    /**
     * Volatile because the lifecycle callbacks write it and the delayed timeout reads it. It is
     * true after onCreate, onStart and onResume, and false after onPause and onStop.
     */
    private volatile boolean mIsDialogActive = false;

    private final Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mIsDialogActive = true;
        super.onCreate(savedInstanceState);
        setTheme();

        // Allow dialog to show up on top of keyguard
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        //This will turn the screen on if it was off
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // keeps the device screen on as long as the app is in view.
        if (INSTALL_DIALOG_KEEPS_SCREEN_ON.getValue()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Build the dialog fragment and show it by default.
        if (savedInstanceState == null) {
            DialogFragment dialog = new DeferOTADialogFragment();
            dialog.show(getFragmentManager(), "DeferOTADialogFragment");
            // Not cancelable, so back presses and outside taps cannot dismiss it. It ends only through
            // a button, the timeout, or the activity finishing.
            dialog.setCancelable(false);
        }

        timerDelayRemoveDialog(INSTALL_DIALOG_TIMEOUT_MILLIS.getValue(), this);
        // Both users of these preferences run from main-thread Handler posts, which cannot run
        // before this onCreate returns, so assigning them here still happens before any use.
        mSharedPreferences = getSharedPreferences(OTAInstallScheduler.INSTALL_SCHEDULER_SHARED_PREFS, Context.MODE_PRIVATE);
    }

    private void setTheme() {
        try {
            Class.forName("euclid.R$style");
            //
            // In Euclid projects R.style resources should always exist and be accessable.
            // The theme id is inlined so that this setTheme still works on non-Euclid devices.
            //
            setTheme(0x7b050042);
        } catch (ClassNotFoundException ex) {
            //
            // In non-Euclid projects this class will, hopefully, not exist.  Use the default
            // theme.
            //
            setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        Log.i(TAG, "User accepted OTA install");
        launchInstallNowIntent();
        finish();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        Log.i(TAG, "User declined OTA install");
        recordUserDeclined();
        finish();
    }

    @Override
    public void onResume() {
        mIsDialogActive = true;
        super.onResume();
    }

    @Override
    public void onPause() {
        mIsDialogActive = false;
        super.onPause();
    }

    @Override
    public void onStop() {
        mIsDialogActive = false;
        super.onStop();
    }

    @Override
    public void onStart() {
        mIsDialogActive = true;
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public boolean isDialogActive() {
        return mIsDialogActive;
    }

    /**
     * Removes the dialog after INSTALL_DIALOG_TIMEOUT_MILLIS as install dialog activity is not meant to stay active forever.
     * This time limit allows for normal use to perhaps resume with OTA install.
     * 
     * @param time 
     *            - when to remove the dialog after the firing of the intent
     */
    private void timerDelayRemoveDialog(long time, final DeferOTADialogActivity dialogActivity) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Still in the foreground when time runs out, so no answer is treated as consent.
                // The install goes ahead and the inactivity count is left unchanged.
                if (dialogActivity.isDialogActive()) {
                    Log.i(TAG, "Closing dialog due to inactivity, auto installing");
                    launchInstallNowIntent();
                    dialogActivity.finish();
                } else {
                    handleDialogNoLongerActive(dialogActivity);
                }
            }
        }, time);
    }

    /**
     * Since the user is not responding, automatically install if the number of times the user didn't respond is above
     * the configured threshold
     * 
     * @param activity
     *            - The activity the user didn't respond to.
     */
    private void handleDialogNoLongerActive(DeferOTADialogActivity activity) {
        long numberOfTimeDialogWasInactive = getNumberOfTimesDialogWasInactive();
        long promptsBeforeForcedInstall = NUMBER_OF_PROMPTS_BEFORE_FORCED_INSTALL.getValue();
        // Compares the count from before this timeout. With a threshold of 3, stored counts 0, 1
        // and 2 become 1, 2 and 3, and a stored 3 forces the install.
        if (numberOfTimeDialogWasInactive >= promptsBeforeForcedInstall) {
            Log.wtf(TAG, String.format(
                "Dialog was not active for %d time(s); we allow this only %d time(s). "
                    + "Forcing OTA.", numberOfTimeDialogWasInactive, promptsBeforeForcedInstall));
            launchInstallNowIntent();
        } else {
            numberOfTimeDialogWasInactive++;
            setNumberOfTimeDialogWasInactive(numberOfTimeDialogWasInactive);
            Log.w(TAG, String.format(
                "Dialog is no longer active, recording as user decline. This happened %d time(s)",
                numberOfTimeDialogWasInactive));
            activity.finish();
        }
    }

    private long getNumberOfTimesDialogWasInactive() {
        return mSharedPreferences.getLong(NUMBER_OF_TIMES_PROMPT_NO_LONGER_ACTIVE_PREF, 0);
    }

    private void setNumberOfTimeDialogWasInactive(long newDialogTimeoutCount) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(NUMBER_OF_TIMES_PROMPT_NO_LONGER_ACTIVE_PREF, newDialogTimeoutCount);
        editor.apply();
    }

    private void recordUserDeclined() {
        final SharedPreferences sharedPreferences = mSharedPreferences;
        // The increment is posted, so it runs after the current click callback returns. It uses
        // the preferences captured above.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // This is an int counter under its own key, separate from the long inactivity
                // count.
                int currentDeclines = sharedPreferences.getInt(
                    "user_declined_install_times", 0);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                currentDeclines++;
                editor.putInt("user_declined_install_times", currentDeclines);
                editor.apply();
            }
        });
        finish();
    }

    private void launchInstallNowIntent() {
        // This only sends a broadcast. The install is carried out by whichever receiver handles
        // this action.
        Intent installNowIntent = new Intent("com.amazon.dcp.ota.action.INSTALL_NOW");
        sendBroadcast(installNowIntent);
    }

}
