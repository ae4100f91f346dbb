package com.amazon.dcp.ota;

import android.content.Intent;

/**
 * Represents the packages downloads over WAN.
 * Provides accessors for the data transmitted in the intent.
 */
public class WanDecisionIntent extends Intent {
    /**
     * Sender and receiver must use the same extra keys, so renaming these breaks intents built
     * elsewhere with the old names.
     */
    private final static String DOWNLOAD_IDENTIFIER = "DownloadIdentifier";
    private final static String FILE_SIZE = "FileSize";
    private final static String DID_USER_APPROVE_WAN = "DidUserApproveWan";
    private final static String MANIFEST_IDENTIFIERS = "ManifestIdentifiers";

    /**
     * Creates an intent without an action.
     */
    public WanDecisionIntent() {
    }

    /**
     * This is the default constructor for the intent.
     * @param action the action that will be bound to the intent.
     */
    public WanDecisionIntent(final String action) {
        super(action);
    }

    /**
     * @param defaultValue the default value; returned if the value was not set.
     * @return the download identifier associated with this download,
     */
    public long getDownloadIdentifier(final long defaultValue) {
        // Returns defaultValue when the extra was never set.
        return getLongExtra(DOWNLOAD_IDENTIFIER, defaultValue);
    }

    /**
     * @param defaultValue the default value; returned if the value was not set.
     * @return the file size for the download.
     */
    public long getFileSize(final long defaultValue) {
        return getLongExtra(FILE_SIZE, defaultValue);
    }

    /**
     * @return the approval state for the manifest were downloaded over wan
     */
    public boolean didUserApproveWan(final boolean defaultValue) {
        // Returns defaultValue when the extra is absent, so callers choose whether missing means
        // approved.
        return getBooleanExtra(DID_USER_APPROVE_WAN, defaultValue);
    }

    /**
     * Sets the download identifier associated with this intent.
     * @param id the download identifier
     */
    public void setDownloadIdentifier(final long id) {
        putExtra(DOWNLOAD_IDENTIFIER, id);
    }

    /**
     * Sets the file size for the download (in bytes).
     * @param fileSize the file size.
     */
    public void setFileSize(final long fileSize) {
        putExtra(FILE_SIZE, fileSize);
    }

    /**
     * Sets the state for the approval of the given manifest.
     * @param shouldDisablePrompt the prompt state for the manifest
     */
    public void setDidUserApproveWan(final boolean shouldDisablePrompt) {
        // The value is stored under the approval key, so true here is read back as approved.
        putExtra(DID_USER_APPROVE_WAN, shouldDisablePrompt);
    }

    /**
     * Sets the unique identifiers that should receive the decision.
     * @param packages the packages that this manifest should apply to.
     */
    public void setAppManifestIdentifiers(final String[] packages) {
        putExtra(MANIFEST_IDENTIFIERS, packages);
    }

    /**
     * Gets the manifest identifiers.
     * @return a list of manifest ids for which this WanDecisionIntent relates to
     */
    public String[] getAppManifestIdentifiers() {
        // Returns null when no identifiers were set.
        return getStringArrayExtra(MANIFEST_IDENTIFIERS);
    }
}
