/*
 * Client-side access to OTA work. It asks OTAService to process a manifest, lists unfinished
 * manifests from the pending updates database, and watches single manifests. Each listener is
 * wrapped in a ContentObserver on the updates URI and kept in a list, so close() can unregister
 * them all. Every change re-reads the watched manifest and passes it to the listener as a Status.
 * Failures to reach the service or the database surface as OTAUnavailableException.
 */
package com.amazon.dcp.ota;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import com.amazon.dcp.provider.PendingUpdatesContract.Updates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Client side of the OTA work: asks OTAService to process a manifest and follows manifests' progress. */
public class OTAController {
    private final Context mContext;
    private final List<ContentObserver> mObservers = new ArrayList<ContentObserver>();

    public OTAController(Context context) {
        // Holding the application context means the controller and its observers keep no activity
        // alive.
        mContext = context.getApplicationContext();
    }

    public void downloadManifestNow(String manifestIdentifier) throws OTAUnavailableException {
        Intent intent = new Intent(OTAService.ACTION_PROCESS_UPDATES).setClass(mContext, OTAService.class)
                .putExtra(OTAService.EXTRA_MANIFEST_ID, manifestIdentifier);
        try {
            // startService returns null when no service matches the intent. That case is thrown
            // here so the catch below wraps it like any other start failure.
            if (mContext.startService(intent) == null) {
                throw new IllegalStateException("OTAService not found");
            }
        } catch (RuntimeException e) {
            throw new OTAUnavailableException(e);
        }
    }

    /** The manifests not yet completed that hold an update of one of the types. */
    public List<UpdateManifest> getActiveUpdates(UpdateType[] types) throws OTAUnavailableException {
        List<UpdateManifest> result = new ArrayList<UpdateManifest>();
        try {
            for (UpdateManifest manifest : new PendingUpdatesDb(mContext).getManifests()) {
                for (Update update : manifest.getUpdates()) {
                    // Completed manifests are skipped whatever their types. The break adds a
                    // manifest only once: with types {OS}, an open manifest holding an App and an
                    // OS update appears once.
                    if (!manifest.isCompleted() && Arrays.asList(types).contains(update.getUpdateType())) {
                        result.add(manifest);
                        break;
                    }
                }
            }
        } catch (RuntimeException e) {
            throw new OTAUnavailableException(e);
        }
        return result;
    }

    /** Calls the listener with the manifest's status on each change of the stored updates, until close(). */
    public synchronized void registerUpdateListener(final UpdateManifest manifest, final UpdateStatusListener listener) {
        // The main-looper handler makes onChange, and so the listener, run on the main thread.
        ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                // The manifest is read again by identifier on each change. If it is no longer
                // stored (null), the listener is not called.
                UpdateManifest current = new PendingUpdatesDb(mContext).getManifest(manifest.getIdentifier());
                if (current != null) {
                    listener.onStatusUpdate(new UpdateStatusListener.Status(current));
                }
            }
        };
        mObservers.add(observer);
        // Descendants are observed too, so a change to any update row triggers onChange, even one
        // belonging to another manifest.
        mContext.getContentResolver().registerContentObserver(Updates.CONTENT_URI, true, observer);
    }

    /**
     * Observers stay registered until this is called. Because the list is cleared, a second close
     * does nothing.
     */
    public synchronized void close() {
        for (ContentObserver observer : mObservers) {
            mContext.getContentResolver().unregisterContentObserver(observer);
        }
        mObservers.clear();
    }

    public interface UpdateStatusListener {
        void onStatusUpdate(Status status);

        /** A manifest's state: Complete, Deduped or Failed once completed, else its first unfinished update's. */
        class Status {
            private final UpdateManifest mManifest;
            private final UpdateState mState;

            Status(UpdateManifest manifest) {
                mManifest = manifest;
                // The completed-manifest default puts Deduped first, then Complete when
                // successful, else Failed. The loop replaces it with the first update whose state
                // is not final: if the first update is final and the second is not, the second's
                // state is reported.
                UpdateState state = manifest.isDeduped() ? UpdateState.Deduped
                        : manifest.isSuccessful() ? UpdateState.Complete : UpdateState.Failed;
                for (Update update : manifest.getUpdates()) {
                    if (!update.getState().isFinal()) {
                        state = update.getState();
                        break;
                    }
                }
                mState = state;
            }

            public UpdateState getState() {
                return mState;
            }

            public UpdateManifest getManifest() {
                return mManifest;
            }
        }
    }
}
