package com.amazon.dcp.ota;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses an install manifest and adds updates to our local database.
 */
public class InstallManifestParser {
    private static final String TAG = InstallManifestParser.class.getName();

    private final String mKey;
	private final InputStream mManifestStream;
    private final Bundle mFileMap;
    private final PendingUpdatesDb mUpdatesDb;

    /**
     * fileMap maps manifest file names to URI strings. The key identifies the manifest for
     * duplicate detection.
     */
    public InstallManifestParser(String key, InputStream manifestStream, Bundle fileMap, PendingUpdatesDb updatesDb) {
    	this.mKey = key;
        this.mManifestStream = manifestStream;
        this.mFileMap = fileMap;
        this.mUpdatesDb = updatesDb;
    }

    /**
     * Adds the updates listed in the install manifest into the local database.
     * These updates can be later downloaded and installed.
     * @return the new manifest, or null if a manifest with the same key already exists
     */
    public UpdateManifest addUpdates() throws JSONException, IOException, OTAException {
    	// Read manifest JSON from its InputStream
    	String jsonString = getContentString(mManifestStream);
        // The whole stream is read and parsed before the database is touched, so malformed JSON
        // throws with nothing added.
        JSONObject manifest = new JSONObject(jsonString);

        // Ensure that this manifest has not already been processed.
        mUpdatesDb.syncWithDatabase();
        for (UpdateManifest existingManifest : mUpdatesDb.getManifests()){
        	// Duplicates are matched on the key only; manifest contents are not compared.
        	if (existingManifest.getIdentifier().equals(mKey)){
        		Log.i(TAG, String.format("Install manifest with ID %s already exists; ignoring new manifest.", existingManifest.getIdentifier()));
        		return null;
        	}
        }

        // Build the manifest object.
        UpdateManifest.Builder manifestBuilder = mUpdatesDb.addManifest();
        manifestBuilder.setIdentifier(mKey);

        final String JSON_INSTALL_ITEMS = "installItems";
        final String JSON_INSTALL_ORDER = "installOrder";
        final String JSON_PACKAGE_NAME = "packageName";
        final String JSON_PACKAGE_VERSION_NAME = "packageVersionName";
        final String JSON_PACKAGE_VERSION_CODE = "packageVersionCode";
        final String JSON_FILE_NAME = "fileName";
        final String JSON_INSTALL_TYPE = "installType";
        final String JSON_FORCE_INSTALL = "forceInstall";

        // installItems and every field read with get* are required; a missing one throws
        // JSONException, and build() is then never reached.
        JSONArray installItemsJSON = manifest.getJSONArray(JSON_INSTALL_ITEMS);
        int installItemCount = installItemsJSON.length();
        for (int i = 0; i < installItemCount; i++) {
        	JSONObject itemJObject = installItemsJSON.getJSONObject(i);

        	Update.Builder update = manifestBuilder.addUpdate();
        	update.setInstallOrder(itemJObject.getInt(JSON_INSTALL_ORDER));
        	update.setPackageName(itemJObject.getString(JSON_PACKAGE_NAME));
        	update.setPackageVersionName(itemJObject.getString(JSON_PACKAGE_VERSION_NAME));
        	update.setPackageVersionCode(itemJObject.getInt(JSON_PACKAGE_VERSION_CODE));

            // forceInstall is optional and defaults to true.
            if (itemJObject.has(JSON_FORCE_INSTALL)) {
                update.setForceInstall(itemJObject.getBoolean(JSON_FORCE_INSTALL));
            } else {
                update.setForceInstall(true);
            }

        	// Find file corresponding to this update.
        	String fileName = itemJObject.getString(JSON_FILE_NAME);
        	// One missing file aborts the whole manifest with an OTAException.
        	String fileUri = mFileMap.getString(fileName);

        	if (fileUri == null) {
        		// If we didn't find the update file, abort processing this manifest.
        		Log.e(TAG, String.format("Install manifest includes an update file named %s, but that file could not be found in the updates folder.", fileName));
        		throw new OTAException(OTAFailure.InstallManifestUpdateFileNotFound);
        	} else {
                update.setRemoteURI(Uri.parse(fileUri));
        	}

        	final String JSON_INSTALL_TYPE_VALUE_APPLICATION = "Application";
        	final String JSON_INSTALL_TYPE_VALUE_OS = "OS";

        	// Determine the update type
        	String updateType = itemJObject.getString(JSON_INSTALL_TYPE);
        	// Matched case-insensitively, so "os" or "APPLICATION" are accepted. Any other value
        	// throws.
        	if (updateType.equalsIgnoreCase(JSON_INSTALL_TYPE_VALUE_APPLICATION)) {
        		update.setUpdateType(UpdateType.App);
        	} else if (updateType.equalsIgnoreCase(JSON_INSTALL_TYPE_VALUE_OS)) {
        		update.setUpdateType(UpdateType.OS);
        	} else {
        		Log.e(TAG, "Update type is invalid!");
        		throw new OTAException(OTAFailure.InstallManifestInvalidUpdateType);
        	}
        }

        return manifestBuilder.build();
    }

    /**
     * Given the InputStream object for the install manifest that we store in the
     * updates bundle, retrieves a string containing the install manifest json.
     */
    private String getContentString(InputStream inputStream) throws IOException {
		StringBuilder contentString = new StringBuilder();
		// Each line gets the platform line separator appended, including the last. The manifest
		// stream is closed in finally, so a second addUpdates call reads a closed stream.
		String receiveString = "";
		InputStreamReader inputStreamReader = null;
		BufferedReader bufferedReader = null;

		try {
			// Read the install manifest JSON string.
			inputStreamReader = new InputStreamReader(inputStream);
			bufferedReader = new BufferedReader(inputStreamReader);

            while ((receiveString = bufferedReader.readLine()) != null) {
				contentString.append(receiveString);
				contentString.append(System.getProperty("line.separator"));
            }
		} finally {
			// Close all open streams.
			if (bufferedReader != null) {
				// Close failures are only logged, so they cannot replace an exception thrown while
				// reading.
				try {
					bufferedReader.close();
				} catch (IOException ex) {
					Log.e(TAG, "Failed to close buffered reader.");
				}
			}

			if (inputStreamReader != null) {
				try {
					inputStreamReader.close();
				} catch (IOException ex) {
					Log.e(TAG, "Failed to close stream reader.");
				}
			}

			try {
				mManifestStream.close();
			} catch (IOException ex) {
				Log.e(TAG, "Failed to close input stream.");
			}
		}

		return contentString.toString();
    }
}
