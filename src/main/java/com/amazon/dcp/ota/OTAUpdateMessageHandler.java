package com.amazon.dcp.ota;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.DraroRa.Messaging.MessageResult;
import com.amazon.dcp.framework.AmazonIntentService;
import com.amazon.dcp.framework.ServiceWrappingContext;
import com.amazon.dcp.messaging.AndroidTodoItem;
import com.amazon.dcp.messaging.MessageHandlerHelper;
import com.amazon.dcp.messaging.TodoItemFilter;
import com.amazon.dcp.provider.PendingUpdatesContract;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Handler for the importManifest command. When we get an importManifest that has a non-empty value,
 * we wait until the updates of the manifest reach a final state before responding.
 * 
 */
public class OTAUpdateMessageHandler extends AmazonIntentService {

	public final static TodoItemFilter TODO_ITEM_FILTER = new TodoItemFilter(
			"GET", "OTA");
	/**
	 * Guards sCursorMap and also pairs each observer's executor submit with its shutdown, so a
	 * notification is either queued before shutdown or rejected after it.
	 */
	public final static Object[] LOCKER = new Object[0];
	static final String TAG = OTAUpdateMessageHandler.class.getName();
	/**
	 * Keyed by the UpdateManifests content URI with the inserted row id appended; the value is the
	 * open cursor the observer is registered on, kept so it can be closed later.
	 */
	static HashMap<Uri, Cursor> sCursorMap = new HashMap<Uri, Cursor>();

	Context mContext = null;

	public OTAUpdateMessageHandler() {
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned here, so it is null until onCreate runs; all provider queries and message
		// callbacks go through this wrapper.
		mContext = new ServiceWrappingContext(this);
	}

	/**
	 * MessageRemoved needs no reply, while an Invalid intent is answered with a no-retry failure.
	 */
	@Override
	protected void protectedOnHandleIntent(Intent intent) {
		Log.i(TAG, "Processing import manifest todo item");
		MessageHandlerHelper messageHandlerHelper = new MessageHandlerHelper(
				TODO_ITEM_FILTER, intent);
		if (messageHandlerHelper.getIntentType() == MessageHandlerHelper.IntentType.Invalid) {
			Log.e(TAG,
					"Import manifest processing failed because it was given invalid information");
			failed(messageHandlerHelper);
		} else if (messageHandlerHelper.getIntentType() == MessageHandlerHelper.IntentType.HandleMessage) {
			Log.i(TAG, "Handle Message");
			processImportManifest(messageHandlerHelper);
		} else if (messageHandlerHelper.getIntentType() == MessageHandlerHelper.IntentType.MessageRemoved) {
			Log.i(TAG, "Message Removed");
			// nothing else to do here
		}
	}

	protected void processImportManifest(
			MessageHandlerHelper messageHandlerHelper) {
		AndroidTodoItem todoItem = messageHandlerHelper.getTodoItem();
		String importManifest = todoItem.getTitle();
		// If the importManifest is empty, the backend is indicating that the
		// device is up-to-date.
		if (importManifest == null || importManifest.isEmpty()) {
			Log.i(TAG, "Empty importManifest. No new updates.");
			succeeded(messageHandlerHelper);
		} else {
			String manifestIdentifier = todoItem.getKey();
			// The backend requires a manifest identifier
			if (manifestIdentifier == null || manifestIdentifier.isEmpty()) {
				Log.e(TAG, "No manifest identifier");
				failed(messageHandlerHelper);
			} else {
				ContentValues values = new ContentValues();
				values.put("ManifestIdentifier",
						manifestIdentifier);
				values.put(
						"ManifestContent",
						importManifest);
				// Insert the downloaded manifest into the content provider.
				Uri updateManifestUri = mContext
						.getContentResolver()
						.insert(PendingUpdatesContract.DownloadManifests.CONTENT_URI,
								values);
				if (updateManifestUri == null) {
					Log.e(TAG,
							"Failed to insert the download manifest into the PendingUpdatesProvider");
					failed(messageHandlerHelper);
				} else {
					// The row id of the inserted manifest, taken from the last segment of the
					// returned URI; for ".../42" it is 42, used both to select updates with
					// ManifestID = 42 and to find the manifest again in onChangeImpl.
					final long parseId = ContentUris
							.parseId(updateManifestUri);
					// Register a ContentObserver with all of the updates
					// associated with the manifest
					Cursor cursor = mContext.getContentResolver().query(
							PendingUpdatesContract.Updates.CONTENT_URI, null,
							"ManifestID= ?",
							new String[] { String.valueOf(parseId) }, null);
					if (cursor == null) {
						Log.e(TAG,
								"Unable to retrieve the updates associated with the manifest: "
										+ parseId);
						failed(messageHandlerHelper);
					} else {
						// For id 42 this is the UpdateManifests content URI ending in "/42", the
						// key under which this registration is tracked.
						final Uri uri = ContentUris.withAppendedId(
								PendingUpdatesContract.UpdateManifests.CONTENT_URI,
								parseId);
						// Attempt to register the ContentObserver and done if it fails
						synchronized (LOCKER) {
							// The check and the put sit in one synchronized block, so two handlers
							// for the same id cannot both register; the second closes its cursor
							// and returns without sending a callback for its item.
							if (sCursorMap.containsKey(uri)) {
								Log.e(TAG, "Already registered to manifest: "
										+ manifestIdentifier);
								cursor.close();
								return;
							} else {
								sCursorMap.put(uri, cursor);
							}
						}

						ContentObserver observer = new ContentObserver(
								new Handler(Looper.getMainLooper())) {
							// Each observer has its own single-thread executor, so onChangeImpl
							// runs one at a time and in order, off the main-looper handler that
							// delivers onChange.
							private ExecutorService mThreadQueue = Executors
									.newSingleThreadExecutor();

							/**
							 * Callback function that fires when the updates
							 * associated with the given manifest change.
							 */
							@Override
							public void onChange(boolean selfChange) {
								super.onChange(selfChange);
								/*
								 * Try to submit a job to the single thread
								 * executor. We catch the RejectedExecutionException
								 * because the executor could be shutdown after an
								 * incoming update from the provider.
								 */
								synchronized (LOCKER) {
									try {
										mThreadQueue.submit(new Runnable() {
											public void run() {
												onChangeImpl();
											}
										});
									} catch (RejectedExecutionException ex) {
										// Ignore this case
										if (!mThreadQueue.isShutdown()) {
											// A rejection is rethrown only while the executor is
											// still running; once shutdownObserver has run, late
											// notifications are dropped.
											throw ex;
										}
									}
								}
							}

							// Reloads all manifests through a new PendingUpdatesDb on each run and
							// picks the one with this id. Order matters: not completed gives
							// Pending, and deduped is tested before successful, so a completed
							// manifest that is both deduped and successful is reported as a
							// duplicate.
							public void onChangeImpl() {
								UpdateState updateState = null;
								List<UpdateManifest> manifestResults = new PendingUpdatesDb(
										mContext).getManifests();
								for (UpdateManifest m : manifestResults) {
									if (m.getID() == parseId) {
										if (!m.isCompleted()) {
											updateState = UpdateState.Pending;
										} else if (m.isDeduped()) {
											updateState = UpdateState.Deduped;
										} else if (m.isSuccessful()) {
											updateState = UpdateState.Complete;
										} else {
											updateState = UpdateState.Failed;
										}
										break;
									}
								}
								// The manifest row is gone, so the item fails and the observer is
								// removed rather than left waiting.
								if (updateState == null) {
									Log.e(TAG,
											"Can't locate manifest in database");
									shutdownObserver();
									failed(messageHandlerHelper);
								} else {
									switch (updateState) {
									case Complete:
										shutdownObserver();
										succeeded(messageHandlerHelper);
										break;
									case Deduped:
										shutdownObserver();
										performMessageHandledCallback(
												messageHandlerHelper,
												MessageResult.MessageResultDuplicate);
										break;
									case Failed:
										shutdownObserver();
										failed(messageHandlerHelper);
										break;
									// Keeps the observer registered so the next change to the
									// updates re-checks the state.
									case Pending:
										break;
									}
								}
							}

							// Unregisters before closing the cursor; the map removal and executor
							// shutdown happen under LOCKER so they cannot interleave with a submit
							// in onChange.
							private void shutdownObserver() {
								cursor.unregisterContentObserver(this);
								cursor.close();
								synchronized (LOCKER) {
									sCursorMap.remove(uri);
									mThreadQueue.shutdownNow();
								}
							}
						};
						/*
						 * Register the content observer and execute a single
						 * OnChange() call to process any pre-existing
						 * data before a registered cursor gets updated.
						 */
						cursor.registerContentObserver(observer);
						// One immediate pass covers updates that already reached a final state
						// before registration, since no later change notification would arrive for
						// them.
						observer.onChange(true);
					}
				}
			}
		}
	}

	final void succeeded(MessageHandlerHelper messageHandlerHelper) {
		performMessageHandledCallback(messageHandlerHelper,
				MessageResult.MessageResultSucceeded);
	}

	/**
	 * Uses the no-retry failure result for every failure path in this class.
	 */
	final void failed(MessageHandlerHelper messageHandlerHelper) {
		performMessageHandledCallback(messageHandlerHelper,
				MessageResult.MessageResultFailedNoRetry);
	}

	/**
	 * Success, failure and the duplicate result from the observer all reach the helper through
	 * here, using the wrapped context.
	 */
	protected void performMessageHandledCallback(
			MessageHandlerHelper messageHandlerHelper, MessageResult result) {
		messageHandlerHelper.performMessageHandledCallback(mContext, result);
	}

	/**
	 * Closes every tracked cursor and empties the map under LOCKER, so any manifest URI can be
	 * registered again afterwards.
	 */
	static void destroyActiveContentObservers() {
		synchronized (LOCKER) {
			for (Cursor cursor : sCursorMap.values()) {
				cursor.close();
			}
			sCursorMap.clear();
		}
	}
}
