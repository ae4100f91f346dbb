/*
 * Dialog fragment that builds the install prompt and reports button presses to its host activity
 * through DeferOTADialogListener. The install button is always present. The later button is added
 * only when the host was started with the optional-install action, so any other action leaves
 * install as the only choice.
 */
package com.amazon.dcp.ota.installdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.amazon.dcp.R;

public class DeferOTADialogFragment extends DialogFragment {

    DeferOTADialogListener mDeferOTADialogListener;
    
    public interface DeferOTADialogListener {

        public void onDialogPositiveClick(DialogFragment dialog);
        public void onDialogNegativeClick(DialogFragment dialog);
        
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        builder.setTitle(R.string.network_lost_notification_title)
        .setMessage(R.string.os_update_ready_dialog_text)
        .setPositiveButton(R.string.install_button_text, new DialogInterface.OnClickListener() {
                           
                       public void onClick(DialogInterface dialog, int id) {
                           mDeferOTADialogListener.onDialogPositiveClick(DeferOTADialogFragment.this);
                       }
                   });
            
 
        
        // Reads the action from the host activity's intent, so one fragment serves both mandatory
        // and optional prompts.
        String action = getActivity().getIntent().getAction();
        if( "com.amazon.dcp.ota.action.SHOW_INSTALL_DIALOG_OPTIONAL".equals(action) ) {
            builder.setNegativeButton(R.string.install_later_button_text, 
                    new DialogInterface.OnClickListener() {
                               
                           public void onClick(DialogInterface dialog, int id) {
                               mDeferOTADialogListener.onDialogNegativeClick(DeferOTADialogFragment.this);
                           }
                       });
            
        }
        
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement DeferOTADialogListener, or this cast throws ClassCastException
        // on attach.
        mDeferOTADialogListener = (DeferOTADialogListener)activity;
    }
}
