package com.amazon.dcp.settings;

import android.content.Context;
import android.util.Log;

import com.amazon.dcp.framework.ExponentialBackoffWaiter;
import com.amazon.dcp.framework.ServiceWrappingContext;
import com.amazon.dcp.framework.StreamHelpers;
import com.amazon.dcp.metrics.MetricsTimer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

/**
 * This class gets the settings file from the remote location, parses it and stores it in the Cloud config.  
 */
public class CloudSettingsUpdater {
    
    private static final String TAG = CloudSettingsUpdater.class.getName();
    
    public static final String CLOUD_SETTINGS_FETCHED_KEY = "is_settings_fetched";
    
    private static final long DEFAULT_MIN_RETRY_INTERVAL = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);
    
    private static final long DEFAULT_MAX_RETRY_INTERVAL = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
    
    private static final SettingString SETTING_URL  = new SettingString("cloud_settings_url", "http://cloud-settings.example/settings.txt");
    
    /**
     * Constructor for CloudSettingsUpdater. With default retry tolerance.
     */
    public CloudSettingsUpdater(Context context) {
        this(context, DEFAULT_MIN_RETRY_INTERVAL, DEFAULT_MAX_RETRY_INTERVAL);
    }
    
    /**
     * Constructor for CloudSettingsUpdater with a defined retry tolerance.
     */
    public CloudSettingsUpdater(Context context, long minRetryInterval, long maxRetryInterval) {
        if (context == null) {
            throw new IllegalArgumentException("One or more parameters are null");
        }
        mConnectedAttempts = 0;
        mPrefs = new DynamicConfigPreferences(context);
        mWaiter = new ExponentialBackoffWaiter(new ServiceWrappingContext(context), "CloudSettingsUpdater", minRetryInterval, maxRetryInterval);
        mUpdateTimer = SettingsMetrics.getCloudSettingsUpdateTimer();
        mUpdateSuccessTimer = SettingsMetrics.getCloudSettingsUpdateSuccessTimer();
    }
        
    /**
     * Downloads settings from remote URL and updates the setting file to the Cloud config.
     * @throws CloudSettingsUpdateException
     */
    public void updateSettings() throws CloudSettingsUpdateException {
        mUpdateTimer.start();
        mUpdateSuccessTimer.start();
        
        while (mConnectedAttempts <= MAX_RETRY_ATTEMPTS) { 
            try {
                // Prepend the flag marking that the settings have been fetched
                String downloadedSettings = INSERT_FLAG_STRING + downloadSettings();
                mPrefs.processDynamicConfigMessage(downloadedSettings);
                mUpdateTimer.stop();
                mUpdateSuccessTimer.stop();
                SettingsMetrics.reportCloudSettingsUpdateSuccess();
                return;
            } catch (CloudSettingsUpdateException e) {
                if (mConnectedAttempts == MAX_RETRY_ATTEMPTS) {
                    // if we have reached the max retry attempts give up
                    mConnectedAttempts = 0;
                    mWaiter.reset();
                    if (SettingsMetrics.CloudSettingsUpdateFailureReason.ErrorResponse == e.getFailure()) {
                        recordFailureMetrics(e.getFailure().toString(), String.valueOf(e.getResponseCode()));
                    } else {
                        recordFailureMetrics(e.getFailure().toString());
                    }
                    throw e;
                }
                mConnectedAttempts ++;
                Log.i(TAG, "Error occured when updating settings from cloud, waiting to retry. retryAttempts = " + mConnectedAttempts);
                try {
                    mWaiter.waitForNextInterval();
                } catch (InterruptedException e1) {
                    Log.e(TAG, "Error occurred when waiting to retry, update settinsg now", e1);
                }
            }
        }
    }

    private String downloadSettings() throws CloudSettingsUpdateException {
        HttpURLConnection conn = null;
        try {
            URL url = null;
            try {
                url = new URL(SETTING_URL.getValue());
            } catch (IOException e) {
                throw new CloudSettingsUpdateException(SettingsMetrics.CloudSettingsUpdateFailureReason.ConnectionError,
                        "Error occurred when connecting to " + url, e);
            }
            try {
                conn = getURLConnection(url);
                
                // Turn off caching so we can check for updated values
                conn.setUseCaches(false);
                conn.setDefaultUseCaches(false);
                conn.setRequestProperty("Cache-Control", "no-cache");

                conn.connect();
                int responseCode = conn.getResponseCode();
                if (HttpURLConnection.HTTP_OK > responseCode || responseCode > HttpURLConnection.HTTP_MULT_CHOICE - 1) {
                    String message = String.format("Received error response from %s, response code = %d", conn.getURL(),
                            responseCode);
                    throw new CloudSettingsUpdateException(SettingsMetrics.CloudSettingsUpdateFailureReason.ErrorResponse,
                            message, responseCode);
                }
                return readStream(conn);
            } catch (IOException e) {
                throw new CloudSettingsUpdateException(SettingsMetrics.CloudSettingsUpdateFailureReason.ConnectionError,
                        "Error occurred when connecting to " + url, e);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private String readStream(HttpURLConnection conn) throws CloudSettingsUpdateException {
        InputStream is = null;
        try {
            is = conn.getInputStream();
            return IOUtils.toString(is, "UTF-8");
        } catch (IOException e) {
            throw new CloudSettingsUpdateException(SettingsMetrics.CloudSettingsUpdateFailureReason.InputStreamIOException,
                    "Error occurred when reading resource " + conn.getURL(), e);
        } finally {
            StreamHelpers.closeStream(is);
        }
    }

    /**
     * Create an HTTP connection to a given URL.
     * 
     * @param url the URL to which this connection should be opened
     * @return the HttpURLConnection to the given URL
     * @throws IOException
     */
    protected HttpURLConnection getURLConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }
    
    private void recordFailureMetrics(String... faliureReason) {
        mUpdateTimer.stop();
        SettingsMetrics.reportCloudSettingsUpdateFailure(faliureReason);
    }
    
    
    private static final String INSERT_FLAG_STRING = "com.amazon.dcp/"
            + CLOUD_SETTINGS_FETCHED_KEY + "=true\n";

    
    // The number of times to try to re-download the config, in the event
    // of an error.
    private static final int MAX_RETRY_ATTEMPTS = 3;
    
    // Waits between retry attempts with exponential backoff.
    private ExponentialBackoffWaiter mWaiter;
    
    // The object used to write the downloaded settings 
    private DynamicConfigPreferences mPrefs;
    
    // The count of consecutive failed retry attempts to connect to the remote server
    private int mConnectedAttempts;
    
    // The MetricsTimer for the {@code updateSettings} method
    private MetricsTimer mUpdateTimer;
    
    // The MetricsTimer for {@code updateSettings} method.
    // It measures time spent only when the update succeeds.
    private MetricsTimer mUpdateSuccessTimer;    
}
