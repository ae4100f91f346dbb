/*
 * Lazily loaded in-memory view of the update manifests held by the pending-updates provider. The
 * first read creates the list and fills it through UpdateManifest.syncManifestListWithDB; later
 * reads reuse that list until syncWithDatabase runs again, as deleteManifest does. The query
 * methods filter this cached list, and addManifest returns a builder bound to this instance.
 */
package com.amazon.dcp.ota;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.amazon.dcp.provider.PendingUpdatesContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PendingUpdatesDb {

	private ContentResolver mResolver;
	private Uri mBaseUri;
	private List<UpdateManifest> mManifests;

	public PendingUpdatesDb(Context context) {
		mResolver = context.getContentResolver();
		mBaseUri = PendingUpdatesContract.AUTHORITY_URI;
	}


	public ContentResolver getContentResolver() {
		return mResolver;
	}

	public Uri getBaseURI() {
		return mBaseUri;
	}


	public boolean areUpdatesPending() {
		return (getManifests().size() > 0);
	}

	public List<UpdateManifest> getManifests() {
		ensureInitialized();
		// Callers get a read-only view of the cached list, which reflects the provider only as of
		// the last sync.
		return Collections.unmodifiableList(mManifests);
	}


	public List<UpdateManifest> getCompletedManifests() {
		List<UpdateManifest> result = new ArrayList<UpdateManifest>();
		for (UpdateManifest mi : getManifests()) {
			if (mi.isCompleted()) {
				result.add(mi);
			}
		}
		return result;
	}

	public UpdateManifest getManifest(String identifier) {
		for (UpdateManifest update : getManifests()) {
			// Returns the first manifest whose identifier matches, or null when none does;
			// identifier must not be null.
			if (identifier.equals(update.getIdentifier())) {
				return update;
			}
		}

		return null;
	}

	public UpdateManifest.Builder addManifest() {
		ensureInitialized();

		return new UpdateManifest.Builder(this);
	}

	public void deleteManifest(UpdateManifest manifest) {
		manifest.delete();
		syncWithDatabase();
	}

	private void ensureInitialized() {
		if (null == mManifests) {
			// The list is assigned before syncing, so the ensureInitialized call inside
			// syncWithDatabase sees it set and does not recurse.
			mManifests = new ArrayList<UpdateManifest>();
			syncWithDatabase();
		}
	}

	void syncWithDatabase() {
		ensureInitialized();
		UpdateManifest.syncManifestListWithDB(mResolver, mBaseUri, mManifests);
	}

}
