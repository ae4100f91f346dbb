package com.amazon.dcp.settings;

/**
 * This exception is thrown when CloudSettingsUpdater encounters error while downloading and updating settings from cloud. 
 */
public class CloudSettingsUpdateException extends Exception {
    
    public static final long serialVersionUID = 1;
    
    /**
     * @see Exception#Exception(String)
     */
    public CloudSettingsUpdateException(SettingsMetrics.CloudSettingsUpdateFailureReason failure, String detailMessage, int responseCode) {
        super(detailMessage);
        
        mFailure = failure;
        mResponseCode = responseCode;
    }
    
    /**
     * @see Exception#Exception(String, Throwable)
     */
    public CloudSettingsUpdateException(SettingsMetrics.CloudSettingsUpdateFailureReason failure, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        
        mFailure = failure;
    }
    
    public SettingsMetrics.CloudSettingsUpdateFailureReason getFailure() {
        return mFailure;
    }
    
    public int getResponseCode() {
        return mResponseCode;
    }
    
    private SettingsMetrics.CloudSettingsUpdateFailureReason mFailure = null; // The reason why the update failed
    
    private int mResponseCode = -1; // If the update failed with an erroneous response code, this field stores the response code.
}
