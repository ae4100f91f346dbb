/*
 * Hands a manifest's identifier and content to the pending updates provider's download manifests
 * table as a single insert. The provider then builds the manifest and its updates from that row.
 */
package com.amazon.dcp.ota;

import android.content.ContentValues;
import android.content.Context;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.provider.PendingUpdatesContract.DownloadManifests;

/** Stores a manifest text in the pending updates provider, which creates the manifest and its updates. */
public class OTAManifestImporter {
    private final Context mContext;

    @Inject
    public OTAManifestImporter(Context context) {
        mContext = context;
    }

    public void importOTAManifest(String manifestIdentifier, String manifest) throws OTAException {
        ContentValues values = new ContentValues();
        values.put(DownloadManifests.MANIFEST_IDENTIFIER, manifestIdentifier);
        values.put(DownloadManifests.MANIFEST_CONTENT, manifest);
        // A null URI from insert means the provider refused the row. It is reported as
        // DownloadUpdatesFailure with the identifier, so the caller can fail that manifest.
        if (mContext.getContentResolver().insert(DownloadManifests.CONTENT_URI, values) == null) {
            throw new OTAException(OTAFailure.DownloadUpdatesFailure, "Manifest " + manifestIdentifier + " refused");
        }
    }
}
