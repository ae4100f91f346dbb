/*
 * Shows the OS update install prompt over the lock screen and decides what happens when the user
 * does not answer in time. Each onStart shows the dialog fragment unless one already exists, marks
 * the dialog active and schedules a timer task; onStop clears the flag and cancels the task.
 * Accepting broadcasts the install-now intent, declining increments a decline counter, and both
 * finish the activity. When the timer fires on the UI thread, an active dialog triggers the
 * install. An inactive one counts a missed prompt in shared preferences, and once that count
 * reaches a remotely set limit it forces the install.
 */
package com.amazon.dcp.ota.installdialog;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.factories.IntentFactory;
import com.amazon.dcp.framework.SharedPreferencesFactory;
import com.amazon.dcp.ota.OTAInstallScheduler;
import com.amazon.dcp.ota.RemoteSettingsFactory;
import com.amazon.roboguice.activity.RoboActivity;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 *
 * The class displays the OS update install dialog, allowing the user to choose if an
 * OS update can begin immediately or not, and installs automatically on timeout.
 */
public class DeferOTADialogActivity extends RoboActivity implements DeferOTADialogFragment.DeferOTADialogListener {

    private static final String TAG = DeferOTADialogActivity.class.getName();
    
    @Inject
    IntentFactory mIntentFactory;
    
    @Inject
    SharedPreferencesFactory mSharedPreferencesFactory;
    /**
     * Opened in onCreate on the install scheduler's preferences file; holds both the inactivity
     * counter and the decline counter.
     */
    private SharedPreferences mSharedPreferences;
    
    private static final String DIALOG_TIMEOUT_KEY = "ota_install_dialog_timeout_millis";
    /**
     * 60 seconds expressed as 60000 ms, used when the remote timeout setting is absent.
     */
    private static final long DIALOG_TIMEOUT_DEFAULT_VALUE = TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS);
    private static final String INSTALL_DIALOG_KEEPS_SCREEN_ON_KEY = "ota_install_dialog_keeps_screen_on";
    
    private static final String NUMBER_OF_PROMPTS_BEFORE_FORCED_INSTALL_KEY = 
            "number_of_prompts_before_forced_install";
    private static final long NUMBER_OF_PROMPTS_BEFORE_FORCED_INSTALL_DEFAULT_VALUE = 3;
    
    /**
     * Preference key counting timer expiries that found the dialog inactive.
     */
    public static final String NUMBER_OF_TIMES_PROMPT_NO_LONGER_ACTIVE_PREF = 
            "number_of_times_prompt_no_longer_active_pref";

    private TimerTask mTask;
    /**
     * Daemon timer, so a pending task does not keep the process alive; its tasks run off the UI
     * thread.
     */
    private Timer mTimer = new Timer("DeferOTADialogActivityTimer", true);
    /** Indicates whether the dialog is still active, i.e. no user input was made yet */
    private volatile boolean mIsDialogActive = false;
    
    @Inject
    RemoteSettingsFactory mSettingsFactory;

    public DeferOTADialogActivity() {
        super("com.amazon.dcp.ota.installdebug");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setTheme();
        addWindowFlags();
        
        mSharedPreferences = mSharedPreferencesFactory.create(
                OTAInstallScheduler.INSTALL_SCHEDULER_SHARED_PREFS);
    }

    private void setTheme() {
        // Use the euclid theme resource when its classes are present, otherwise fall back
        // to the platform full screen theme.
        try {                                          
        	Class.forName("euclid.R$style");               
        	setTheme(2063925314);                    
        }                                            
        catch(ClassNotFoundException ex ) {            
        	setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);   
        }
    }

    private void addWindowFlags() {
        //Always show dialog over other possible activities
        //(e.g. the lock screen) and wake screen if necessary
        Window window = getWindow();                    
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED); 
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Defaults to true when the remote setting is absent, so the screen stays on while the
        // prompt is up unless turned off remotely.
        boolean keepScreenOn = mSettingsFactory.createSettingBoolean(INSTALL_DIALOG_KEEPS_SCREEN_ON_KEY,
                true).getValue();
        
        if(keepScreenOn) {
            //NOTE:  turn on the screen will instantly wakeup the screen regardless of lock screen...
            // then keeping the screen on will prevent the lock screen after showing the dialog
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        
        // Marks the prompt inactive before cancelling. A timeout runnable already posted to the UI
        // thread still runs after cancel and then takes the inactive branch.
        mIsDialogActive = false;
        mTask.cancel();
    }
    
    /**
     * Every start shows the dialog and restarts the full timeout. mTask must be set here,
     * because onStop cancels it.
     */
    @Override
    public void onStart() {
        super.onStart();
        showDeferOTADialog();
        scheduleDialogTimeoutBehavior();
    }

    public void onDialogPositiveClick(DialogFragment dialog) {
        Log.i(TAG, "User accepted OTA install");
        launchInstallNowIntent();
        // finish leads to onStop, which cancels the pending timeout.
        finish();
    }

    public void onDialogNegativeClick(DialogFragment dialog) {
        Log.i(TAG, "User declined OTA install");
        incrementUserDeclined();
        finish();
    }

    private void showDeferOTADialog() {
        // A dialog restored with the activity, or kept while it was stopped, is shown again by
        // the fragment manager itself.
        if (getFragmentManager().findFragmentByTag(DeferOTADialogFragment.class.getSimpleName()) == null) {
            DialogFragment dialog = new DeferOTADialogFragment();
            // Not cancelable, so back or an outside tap cannot dismiss it; the user must pick a
            // button or let the timer decide.
            dialog.setCancelable(false);
            dialog.show(getFragmentManager(), DeferOTADialogFragment.class.getSimpleName());
        }
        // Set on every start, even when the fragment already existed.
        mIsDialogActive = true;
    }
    
    void scheduleDialogTimeoutBehavior() {
        // A fresh task is made on each start because a cancelled TimerTask cannot be scheduled
        // again.
        mTask = new TimerTask() {
            @Override
            public void run() {
                // The timer thread hands off to the UI thread before touching the activity.
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        handleDialogAfterTimerDelay();   
                    }
                });
            }
        };

        // The timeout is read from remote settings each time a task is scheduled.
        long dialogTimeout = mSettingsFactory.createSettingLong(DIALOG_TIMEOUT_KEY, DIALOG_TIMEOUT_DEFAULT_VALUE).getValue();
        mTimer.schedule(mTask, dialogTimeout);
    }
    
    void handleDialogAfterTimerDelay() {
        // True only while the activity is started and no button was pressed, so the install starts
        // at once.
        if(mIsDialogActive) {
            Log.i(TAG, "Closing dialog due to inactivity, auto installing");
            launchInstallNowIntent();
        } else {
            handleDialogNoLongerActive();
        }
        
        // Finishes in both branches, so a timeout always closes the prompt.
        finish();
    }
    
    @SuppressWarnings("boxing")
    private void handleDialogNoLongerActive() {
        long numberOfTimesDialogWasInactive = getNumberOfTimesDialogWasInactive();
        
        long promptsBeforeForcedInstall =
                mSettingsFactory.createSettingLong(NUMBER_OF_PROMPTS_BEFORE_FORCED_INSTALL_KEY, 
                        NUMBER_OF_PROMPTS_BEFORE_FORCED_INSTALL_DEFAULT_VALUE).getValue();
        // With the default limit of 3, the first three inactive timeouts raise the stored count to
        // 1, 2 and 3. The fourth sees 3 >= 3 and forces the install without incrementing. Nothing
        // here resets the count.
        if(numberOfTimesDialogWasInactive >= promptsBeforeForcedInstall) {
            Log.wtf(TAG, 
                    String.format("Dialog was not active for %d time(s); we allow this only %d time(s). Forcing OTA.",
                    numberOfTimesDialogWasInactive, promptsBeforeForcedInstall));
            launchInstallNowIntent();
        } else {
            numberOfTimesDialogWasInactive++;
            setNumberOfTimesDialogWasInactive(numberOfTimesDialogWasInactive);
            Log.w(TAG, 
                    String.format("Dialog is no longer active, recording as user decline. This happened %d time(s)", 
                    numberOfTimesDialogWasInactive));
        }
    }

    private long getNumberOfTimesDialogWasInactive() {
        return mSharedPreferences.getLong(NUMBER_OF_TIMES_PROMPT_NO_LONGER_ACTIVE_PREF, 0);
    }

    private void setNumberOfTimesDialogWasInactive(long numberOfTimesDialogWasInactive) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(NUMBER_OF_TIMES_PROMPT_NO_LONGER_ACTIVE_PREF, numberOfTimesDialogWasInactive);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    private void incrementUserDeclined() {
        // An int counter kept apart from the long inactivity counter, in the same preferences
        // file.
        int currentDeclines = mSharedPreferences.getInt("user_declined_install_times", 0);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("user_declined_install_times", ++currentDeclines);
        editor.apply();
    }

    /**
     * Method to launch install now intent
     */
    private void launchInstallNowIntent() {
        Intent installNowIntent = mIntentFactory.create("com.amazon.dcp.ota.action.INSTALL_NOW");
        // Only receivers holding the install permission get the broadcast.
        sendBroadcast(installNowIntent, "com.android.amazon.dcp.ota.permission.INSTALL_OS");
    }
}
