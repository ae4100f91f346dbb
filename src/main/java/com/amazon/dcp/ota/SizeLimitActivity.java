/*
 * Shows a dialog that asks the user whether to download an update over the mobile network or wait
 * for Wi-Fi. The message uses the size and queued app manifest identifiers carried in the
 * launching intent's extras. onResume rebuilds the dialog from the current intent, which
 * onNewIntent replaces, then shows it and dismisses a system notification. Depending on the
 * button, the activity may broadcast the user's network decision and opens Wi-Fi network selection
 * or the system updates screen. Every button press or cancel finishes the activity.
 */
package com.amazon.dcp.ota;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;

import com.amazon.dcp.R;

import java.util.Arrays;

public class SizeLimitActivity extends Activity implements
		DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

	private static final String TAG = SizeLimitActivity.class.getName();

	private long mSize;
	private Dialog mDialog;

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes the next onResume read the new extras instead of the
		// ones from the first launch.
		setIntent(intent);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies to the window the activity
		// creates.
		setTheme();
		super.onCreate(savedInstanceState);
	}

    private void setTheme() {
        try {
    		// Class.forName only probes whether the style class exists. When it does, the resource
    		// id used depends on whether any app updates are queued.
    		Class.forName("euclid.R$style");
			// theme resources provided outside this package
			if (getNumberOfQueuedAppUpdates() > 0) {
			    setTheme(2063925315);
			} else {
			    setTheme(2063925314);
			}
		} catch (final ClassNotFoundException e) {
			// if euclid package is not present, it is usually an indicator we are not running on a euclid based device
			// using fallback to system theme
			setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		final WanDecisionIntent intent = new WanDecisionIntent();
		intent.putExtras(getIntent());
		Log.d(TAG,"app manifests are " + ((intent.getAppManifestIdentifiers()==null)?"null":Arrays.toString(intent.getAppManifestIdentifiers())));

		if(getIntent() != null) {
			// When the size extra is missing, the value is -1, which createDialogMessage shows as
			// "0MB".
			mSize = intent.getFileSize(-1L);
			// createDialog dismisses any earlier dialog before replacing it, so repeated resumes
			// do not stack dialogs.
			createDialog();
		}

		// Only a dialog that is not already on screen is shown, and the notification is dismissed
		// at that point.
		if(mDialog != null && !mDialog.isShowing()) {
			mDialog.show();
			OTASystemNotifications.dismissNotification(this, 4);
		}	
	}

	private void createDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.wifi_recommended_title)
        .setMessage(createDialogMessage())
        .setPositiveButton(getString(R.string.wifi_settings_button_text),
                this)
        .setNegativeButton(getString(R.string.download_later_button),
                this)
        .setNeutralButton(getString(R.string.download_button),
                this);

		if (mDialog != null) {
			mDialog.dismiss();
		}
		mDialog = builder.setOnCancelListener(this).create();
	}

	/**
	 * Reads the identifiers from a fresh copy of the intent extras on each call. A missing array
	 * counts as zero.
	 */
	private int getNumberOfQueuedAppUpdates() {
		WanDecisionIntent intent = new WanDecisionIntent();
		intent.putExtras(getIntent());
		String [] appManifestIdentifiers = intent.getAppManifestIdentifiers();
		return (appManifestIdentifiers==null) ? 0 : appManifestIdentifiers.length;
	}

	private String createDialogMessage() {
		String sizeString = "0MB";
        if(mSize != -1) {
            sizeString = Formatter.formatFileSize(this, mSize);
        }

		String itemString;
		int queuedAppUpdates = getNumberOfQueuedAppUpdates();
		// The count chooses the message. 0 gives the plain update text and 1 gives the single-app
		// text. Otherwise the count is inserted; for example, 3 queued updates and a 150 MB size
		// give the multiple-updates text with 3 and the formatted size.
		switch (queuedAppUpdates) {
        case 0:
            itemString = String.format(getString(R.string.wifi_recommended_body), sizeString);
            break;
        case 1:
            itemString = String.format(getString(R.string.wifi_recommended_body_single_app_update), sizeString);
            break;
        default:
            itemString = String.format(getString(R.string.wifi_recommended_body_multiple_app_updates), queuedAppUpdates, sizeString);
            break;
        }
		return itemString;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		closeDialog();
	}

	private void closeDialog() {
        mDialog = null;
        finish();
	}

	@Override
	public void onClick(final DialogInterface dialog, final int clickedButton) {
		switch (clickedButton) {
		case DialogInterface.BUTTON_POSITIVE:
			Log.w(TAG, "You said download only on Wi-fi, times are tough, data doesn't grow on trees, ya know.");
			// The declined decision is broadcast only when no app updates are queued. Wi-Fi
			// network selection opens either way.
			if (getNumberOfQueuedAppUpdates() == 0) {
                handleWANDeclined();
            }
			launchSelectWiFiNetworkUI();
			break;

		// Download later sends no broadcast; the dialog just closes.
		case DialogInterface.BUTTON_NEGATIVE:
			Log.w(TAG, "You said download later. What does that even mean?");
			break;

		case DialogInterface.BUTTON_NEUTRAL:
			Log.w(TAG, "You said download on WAN, who needs money?");
			// The approval broadcast is sent before the system updates screen is launched.
			handleWANAllowed();
	        launchSystemUpdateUI();
			break;
		default:
			break;
		}
		// Every button ends here, so the activity always finishes after a choice.
		closeDialog();
	}


	private void launchSystemUpdateUI() {
	    final Intent launchUpdateUiIntent = new Intent("com.android.settings.SYSTEM_UPDATES");
	    // NEW_TASK is needed to start the screen from this activity into its own task, and
	    // RESET_TASK_IF_NEEDED brings that task to a clean state.
	    launchUpdateUiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	    startActivity(launchUpdateUiIntent);
	}

	private void launchSelectWiFiNetworkUI() {
        final Intent launchNetworkConnectionsIntent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
        launchNetworkConnectionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(launchNetworkConnectionsIntent);
    }

	private void handleWANAllowed() {
		launchUserMadeWANDecisionIntent(true);
	}

	private void handleWANDeclined() {
		launchUserMadeWANDecisionIntent(false);
	}

	/**
	 * Copies the launching intent's extras when there are any, adds the decision, and broadcasts
	 * the result only to receivers that hold the PROCESS_UPDATES permission.
	 */
	private void launchUserMadeWANDecisionIntent(final boolean userApprovedWan) {
        final WanDecisionIntent ignorePromptsIntent = new WanDecisionIntent(
                "com.amazon.dcp.ota.action.DISABLE_NETWORK_PROMPT");

        final Intent initialIntent = getIntent();
        if (initialIntent != null) {
            ignorePromptsIntent.putExtras(initialIntent);
        }

        ignorePromptsIntent.setDidUserApproveWan(userApprovedWan);
        sendBroadcast(ignorePromptsIntent, "com.amazon.dcp.ota.permission.PROCESS_UPDATES");
	}
}
