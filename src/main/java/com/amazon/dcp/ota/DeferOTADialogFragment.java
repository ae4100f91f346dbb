package com.amazon.dcp.ota;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.amazon.dcp.R;

/**
 * Simple dialog fragment to display the install option
 * 
 */
public class DeferOTADialogFragment extends DialogFragment {
    /**
     * Provides a way to return the choice to the hosting activity
     */
    public interface DeferOTADialogListener {

        /**
         * Called when the user accepts the OTA install
         * 
         * @param dialog
         *            the dialog that is accepting install
         */
        public void onDialogPositiveClick(DialogFragment dialog);

        /**
         * Called when the user declines the OTA install
         * 
         * @param dialog
         *            the dialog that is declining install
         */
        public void onDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * Set to the host activity in onAttach. Both click handlers dereference it without a null
     * check.
     */
    DeferOTADialogListener mDeferOTADialogListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder
            .setTitle(R.string.network_lost_notification_title)
            .setMessage(R.string.os_update_ready_dialog_text)
            .setPositiveButton(R.string.install_button_text,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Hands the host this fragment, not the DialogInterface passed to onClick.
                        mDeferOTADialogListener.onDialogPositiveClick(DeferOTADialogFragment.this);
                    }
                });

        // The "later" button is added only when the launching intent has the optional action. For
        // any other action, install is the only button, and because the dialog is not cancelable,
        // install or the host's timeout are the only ways out.
        if ("com.amazon.dcp.ota.action.SHOW_INSTALL_DIALOG_OPTIONAL".equals(getActivity().getIntent().getAction())) {
            builder.setNegativeButton(R.string.install_later_button_text,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mDeferOTADialogListener.onDialogNegativeClick(DeferOTADialogFragment.this);
                    }
                });
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /** Create an instance of the dialog listener so we can send events to the host */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // DeferOTADialogListener.
        mDeferOTADialogListener = (DeferOTADialogListener) activity;
    }
}
