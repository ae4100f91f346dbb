/*
 * Debug dashboard activity that switches a content area between three views picked from a spinner:
 * active manifests through a ManifestManager, recent status messages read from the OTA status
 * content provider, and buttons that fire sample OTA notifications. The layout is inflated in
 * onStart, not onCreate, so each start rebuilds the screen, recreates the ManifestManager if
 * onStop cleared it, and shows the manifest view first. Status messages load on an AsyncTask: a
 * loading view goes in, the provider is queried off the UI thread, and the result replaces the
 * loading view. Clearing messages deletes them through the provider and then reloads the same
 * view.
 */
package com.amazon.dcp.ota.debug;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.R;
import com.amazon.dcp.framework.ConnectivityManagerWrapper;
import com.amazon.dcp.framework.NotificationManagerWrapper;
import com.amazon.dcp.framework.SystemPropertiesWrapper;
import com.amazon.dcp.ota.OTASystemNotifications;
import com.amazon.roboguice.activity.RoboActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Activity for viewing information about the status of OTA.
 */
public class OTAStatusActivity extends RoboActivity implements AdapterView.OnItemSelectedListener {

    private static final String TAG = OTAStatusActivity.class.getName();

    /**
     * Used only by the paused and connection-lost test buttons; the other notification buttons
     * call static methods on OTASystemNotifications.
     */
    @Inject
    OTASystemNotifications mOTASystemNotifications;
    
    /**
     * Created in onStart when null and set to null in onStop, so it is usable only while the
     * activity is started; showOtaManifestWatcherView depends on that.
     */
    private ManifestManager mManifestManager;
    
    /**
     * Fixed id passed to showConnectionLost by its test button.
     */
    private static final int DUMMY_DOWNLOAD_ID = 1230;
    
    public OTAStatusActivity() {
        super("com.amazon.dcp.ota.debug");
    }
    
    /**
     * Positions must match the order of entries in the layout's spinner; onItemSelected maps each
     * of these to a view and does nothing for any other position.
     */
    private static final int SPINNER_POSITION_ACTIVE_MANIFESTS = 0;
    private static final int SPINNER_POSITION_STATUS_MESSAGES = 1;
    private static final int SPINNER_POSITION_NOTIFICATION_TEST = 2;
    
    public void onItemSelected(AdapterView<?> parent, View view, 
            int pos, long id) {
        parent.getItemAtPosition(pos);
        
        // Only the message and notification views are drawn into this container; the manifest view
        // is handled by ManifestManager.
        LinearLayout fragmentArea =
                (LinearLayout) this.findViewById(R.id.fragmentArea);

        switch (pos) {
            case SPINNER_POSITION_ACTIVE_MANIFESTS:
                showOtaManifestWatcherView();
                break;
            case SPINNER_POSITION_STATUS_MESSAGES:
                showOtaStatusMessageView(fragmentArea);
                break;
            case SPINNER_POSITION_NOTIFICATION_TEST:
                showOtaNotificationTestView(fragmentArea);
                break;
        }
    }
    
    public void onNothingSelected(AdapterView<?> parent) {
        //Ignored
    }
    
    /**
     * Method to provide custom implementations of the notification and
     * connectivity managers that can be used by the OTA code.
     * @param name String name of service the user wants to get; 
     * "dcp_notification" or "dcp_connectivity" return wrappers, 
     * any other value is passed to the super
     */
    @Override
    public Object getSystemService(String name) {
        // Each request for either custom name fetches the platform manager and wraps it in a new
        // wrapper object, so callers get a fresh instance every time. For example,
        // "dcp_connectivity" returns a ConnectivityManagerWrapper around CONNECTIVITY_SERVICE,
        // while "connectivity" goes straight to the platform.
        Object retVal;
        if ("dcp_notification".equals(name)) {
            android.app.NotificationManager superNotify = (android.app.NotificationManager) 
                super.getSystemService(Context.NOTIFICATION_SERVICE);
            retVal = new NotificationManagerWrapper( superNotify );
        } else if ("dcp_connectivity".equals(name)) {
            android.net.ConnectivityManager superConnectivityManager =
                (android.net.ConnectivityManager) super.getSystemService(Context.CONNECTIVITY_SERVICE);
            retVal = new ConnectivityManagerWrapper(superConnectivityManager);
        } else {
            retVal = super.getSystemService(name);
        }
        return retVal;
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No UI setup here; initUI runs from onStart, so the content is rebuilt on every start.
        super.onCreate(savedInstanceState);
    }

    /**
     * The layout may lack either field, hence the null checks. The version reads as the release
     * followed by the incremental build in parentheses, and the date is Build.TIME formatted with
     * the user's date format.
     */
    private void setVersionAndDateFields() {
        TextView versionField = (TextView) findViewById(R.id.versionValue);
        if (versionField != null) {
            String versionFormat = String.format("%s (%s)", Build.VERSION.RELEASE, Build.VERSION.INCREMENTAL);
            versionField.setText(versionFormat);
        }

        TextView buildDateField = (TextView) findViewById(R.id.buildDateValue);
        if (buildDateField != null) {
        	String lastOSInstallDate = DateFormat.getDateFormat(this).format(Build.TIME);
        	buildDateField.setText(lastOSInstallDate);
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // onStop nulls the manager, so a restart after a stop creates a fresh one before initUI
        // needs it.
        if (null == mManifestManager) {
            mManifestManager = new ManifestManager(this);
        }
        
        initUI();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Releases the list view the manager populated before dropping the reference; the next
        // onStart builds a new manager.
        mManifestManager.tearDownManifestListView();
        mManifestManager = null;
    }

    
    /**
     * setContentView replaces the whole view tree, so the spinner listener must be attached again
     * each time, and the manifest view is shown as the default.
     */
    protected void initUI() {
        setTitle("OTA Dashboard");
        setContentView(R.layout.ota_status_activity_main);

        Spinner spinner = (Spinner) findViewById(R.id.OTAStatusActivityViewSpinner);
        spinner.setOnItemSelectedListener(this);
        
        showOtaManifestWatcherView();
        setVersionAndDateFields();
    }

    /**
     * Builds a content URI on the OTA status provider authority that carries the row cap as a
     * limit query parameter, e.g. limit=250 from getMessages.
     */
    private Uri buildStatusProviderUriWithLimit(String limit) {

        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority("com.amazon.dcp.ota.otastatusprovider")
                .appendQueryParameter("limit", limit).build();
    }
    
    /**
     * Delete requests use the same authority with a delete path segment instead of a query
     * parameter.
     */
    private Uri buildStatusProviderDeleteUri() {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
            .authority("com.amazon.dcp.ota.otastatusprovider").appendPath("delete").build();
    }
    
    /**
     * Needs mManifestManager to be set, which holds between onStart and onStop; a cancellation is
     * logged rather than propagated.
     */
    private void showOtaManifestWatcherView() {
        try {
            mManifestManager.populateManifestListView();
        } catch (CancellationException e) {
            Log.e(TAG, "GetActiveUpdates was cancelled.", e);
        }
    }
    
    public void showOtaStatusMessageView(final ViewGroup fragmentArea) {
        try {
            // A new task is built per call because an AsyncTask instance can run only once;
            // clearMessages relies on calling this method again to reload.
            class GetMessagesTask extends AsyncTask<Void, Void, ArrayList<TimeMessagePair>> {
                @Override
                public void onPreExecute() {
                    //Add loading to the UI
                    LinearLayout loadingIndicator = (LinearLayout) getLayoutInflater().inflate(R.layout.ota_status_activity_loading,
                                null,
                                true);
                    // onPreExecute runs on the UI thread, so the container shows the loading view
                    // before the query starts.
                    fragmentArea.removeAllViews();
                    fragmentArea.addView(loadingIndicator);

                }

                @Override
                public ArrayList<TimeMessagePair> doInBackground(Void... params) {
                    ArrayList<TimeMessagePair> messagesList;
                    // Runs on a worker thread so the provider query does not block the UI.
                    messagesList = getMessages();
                    return messagesList;
                }

                @Override
                public void onPostExecute(ArrayList<TimeMessagePair> messages) {

                    LinearLayout otaStatusWatcherView;
                    // Back on the UI thread: builds the message view, wires the clear button and
                    // replaces the loading indicator.
                    otaStatusWatcherView = (LinearLayout) getLayoutInflater().inflate(R.layout.ota_status_activity_message_view, null, false);

                    Button clearMessagesButton = (Button) otaStatusWatcherView.findViewById(R.id.clearMessageButton);
                    clearMessagesButton.setOnClickListener(new View.OnClickListener(){
                        public void onClick(View v) {
                            clearMessages(fragmentArea);
                        }
                    });

                    ListView messageArea = (ListView) otaStatusWatcherView.findViewById(R.id.messageListView);
                    // An empty list, as when the provider returned no cursor, shows an empty list
                    // view.
                    messageArea.setAdapter(new OTAStatusMessageAdapter(getApplicationContext(), R.id.otaMessageText, messages));
                    fragmentArea.removeAllViews();
                    fragmentArea.addView(otaStatusWatcherView);
                }
            }

            new GetMessagesTask().execute();

        } catch (CancellationException e) {
            Log.e(TAG, "Show OTA Messages was cancelled while getting OTA messages and building TableRow views. ", e);
        }
    }
    
    /**
     * Each button posts one sample notification; the test view replaces whatever the container
     * held.
     */
    public void showOtaNotificationTestView(ViewGroup fragmentArea) {
        LinearLayout otaNotificationTestView = (LinearLayout) getLayoutInflater().inflate(R.layout.ota_notification_test_view, null, false);
        Button testNotificationButton = (Button) otaNotificationTestView.findViewById(R.id.testOsUpdateNotificationButton);
        testNotificationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passes the build version read from a system property; the next button passes
                // null to exercise the no-version path.
                OTASystemNotifications.showOSUpdateSuccessNotification(OTAStatusActivity.this, new SystemPropertiesWrapper().get("ro.build.version.fireos"));
            }
        });
        
        Button testNotificationNoVersionButton = (Button) otaNotificationTestView.findViewById(R.id.testOsUpdateNotificationNoVersionButton);
        testNotificationNoVersionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OTASystemNotifications.showOSUpdateSuccessNotification(OTAStatusActivity.this, null);
            }
        });
        
        Button testDownloadPausedNotification = (Button) otaNotificationTestView.findViewById(R.id.testDownloadPausedNotification);
        testDownloadPausedNotification.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A fixed sample string is given as the second argument.
                mOTASystemNotifications.showOSUpdatePaused(OTAStatusActivity.this, "123456.12.1");
            }
        });
        
        Button testConnectionLostNotification = (Button) otaNotificationTestView.findViewById(R.id.testConnectionLostNotification);
        testConnectionLostNotification.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mOTASystemNotifications.showConnectionLost(OTAStatusActivity.this, DUMMY_DOWNLOAD_ID);
            }
        });
        
        Button testUpdateReadyToInstallNotification = (Button) otaNotificationTestView.findViewById(R.id.testOsUpdateReadyToInstallNotification);
        testUpdateReadyToInstallNotification.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OTASystemNotifications.showOSUpdateReadyToBeInstalled(OTAStatusActivity.this);
            }
        });
        
        
        fragmentArea.removeAllViews();
        fragmentArea.addView(otaNotificationTestView);
    }
    
    private void clearMessages(final ViewGroup fragmentArea) {
        // Asks for confirmation first; Cancel has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setMessage("All status messages will be deleted. Are you sure?")
                .setTitle("Delete Messages")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Null selection and arguments, so the provider receives the request with
                        // no row filter.
                        getContentResolver().
                            delete( buildStatusProviderDeleteUri(), null, null);
                        // Reloads the message view so the list reflects the deletion.
                        showOtaStatusMessageView(fragmentArea);

                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
    
    /**
     * Returns at most 250 messages, or an empty list when the provider gives no cursor or no rows.
     */
    private ArrayList<TimeMessagePair> getMessages()
    {
        ArrayList<TimeMessagePair> messages =
            new ArrayList<TimeMessagePair>();
        
        //Get messages in descending order (newest first)
        String orderBy = "_id DESC";

        // The provider sorts by _id descending and caps at 250 rows, so the cursor holds the 250
        // newest messages.
        Cursor result = getContentResolver().
                query(buildStatusProviderUriWithLimit("250"),
                        null, null, null, orderBy);
        if (result != null) {
            try {
                if (result.getCount() > 0) {
                    // Walks the cursor backwards, so the list ends up oldest-first among those
                    // rows: for ids 10, 9, 8 in cursor order, the list gets 8, 9, 10. The getCount
                    // check keeps the do-while from reading an empty cursor.
                    result.moveToLast();
                    do {
                        String message =
                                result.getString(result.getColumnIndex("otaMessage"));
                        String timeStamp = result.getString(result.getColumnIndex("timeStamp"));

                        TimeMessagePair newMessage = new TimeMessagePair(timeStamp, message);
                        messages.add(newMessage);
                        result.moveToPrevious();
                    } while (!result.isBeforeFirst());
                }
            } finally {
                // Closed in finally so an exception while reading rows does not leak the cursor.
                result.close();                
            }
        }
        
        return messages;
    }

    /**
     * Reloads the manifest view on demand; the clicked View argument is not used.
     */
    public void refreshButtonOnClick(View v) {
        showOtaManifestWatcherView();
    }

    /**
     * Immutable holder for one provider row, keeping the timestamp and message text as the
     * provider's strings.
     */
    private static class TimeMessagePair {
        private String mTimeStamp;
        private String mMessage;

        public TimeMessagePair(String timeStamp, String message) {
            this.mTimeStamp = timeStamp;
            this.mMessage = message;
        }
        
        public String getTimeStamp() {
            return mTimeStamp;
        }

        public String getMessage() {
            return mMessage;
        }

    }

    /**
     * Keeps its own reference to the list given to the superclass so getView can read rows by
     * position.
     */
    private static class OTAStatusMessageAdapter extends ArrayAdapter<TimeMessagePair> {
        Context mContext; 
        List<TimeMessagePair> mData;
        
        public OTAStatusMessageAdapter(Context context, int textViewResourceId, 
                List<TimeMessagePair> objects) {
            super(context, textViewResourceId, objects);
            mContext = context;
            mData = objects;
        }
                
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {           
            View row;
                        
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates a new row on every call without reusing convertView; parent supplies layout
            // parameters, but the row is not attached because the list view attaches it.
            row = inflater.inflate(R.layout.ota_status_activity_message_row, parent, false);
            
            TextView tv0 = (TextView) row.findViewById(R.id.otaTimeStampTimeText);    
            TextView tv1 = (TextView) row.findViewById(R.id.otaMessageText);
            
            tv0.setText(mData.get(position).getTimeStamp());
            tv1.setText(mData.get(position).getMessage());

            return row;
        }
    }
    
}
