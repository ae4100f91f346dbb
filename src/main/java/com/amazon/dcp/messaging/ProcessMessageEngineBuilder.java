package com.amazon.dcp.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.format.DateUtils;
import android.util.Log;

import com.DraroRa.Common.IWebRequestEngineDelegate;
import com.DraroRa.Common.SoftwareVersion;
import com.DraroRa.DCP.Authentication.StandardWebRequestEngineDelegate;
import com.DraroRa.Messaging.IProcessMessagesEngineDelegate;
import com.DraroRa.Messaging.ProcessMessagesEngine;
import com.DraroRa.Todo.PullReason;
import com.amazon.dcp.R;
import com.amazon.dcp.framework.AsyncAmazonWebserviceCaller;
import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.dcp.framework.DeviceInfoHolder;
import com.amazon.dcp.framework.TrustedPackageManager;
import com.amazon.dcp.framework.YellAtDeveloper;
import com.amazon.dcp.ota.OTAUpdateMessageHandler;
import com.amazon.dcp.ota.PendingUpdatesDb;
import com.amazon.dcp.ota.ResetOTAMessageHandler;
import com.amazon.dcp.ota.Update;
import com.amazon.dcp.ota.UpdateManifest;
import com.amazon.dcp.ota.UpdateState;
import com.amazon.dcp.ota.UpdateType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessMessageEngineBuilder {
    private static final String TAG = ProcessMessageEngineBuilder.class.getName();

    /**
     * Static table of built-in handlers, filled once in the static block; getRegisteredHandlers
     * returns it unless a subclass overrides it.
     */
    public static final Map<TodoItemFilter, AndroidIntentDescription> HANDLING_COMPONENTS_MAP = new HashMap<>();

    private final Context mContext;
    private final DeviceInfo mDeviceInfo;

    /**
     * Handed to the engine delegate, which posts it at most once when the pull finishes, fails or
     * times out.
     */
    private final Runnable mCompletionRunnable;

    /**
     * Filled in initializeEngine and shared with the engine delegate; it stays empty when a
     * conflict stops initialization.
     */
    private final ArrayList<IAndroidMessageHandler> mHandlers;

    /**
     * Stays null if initializeEngine returns early on a conflict, so getEngine callers must handle
     * null.
     */
    private ProcessMessagesEngine mEngine;

    static {
        // The OTA update filter is handled by a service component in this package.
        HANDLING_COMPONENTS_MAP.put(OTAUpdateMessageHandler.TODO_ITEM_FILTER,
            new AndroidIntentDescription(AndroidIntentDescription.ComponentType.SERVICE, "com.amazon.dcp",
                OTAUpdateMessageHandler.class.getName()
            ));
        // The reset-OTA filter is handled by a broadcast receiver rather than a service.
        HANDLING_COMPONENTS_MAP.put(ResetOTAMessageHandler.TODO_ITEM_FILTER,
            new AndroidIntentDescription(AndroidIntentDescription.ComponentType.RECEIVER, "com.amazon.dcp",
                ResetOTAMessageHandler.class.getName()
            ));
    }

    public ProcessMessageEngineBuilder(Context context, PullReason pullReason, Runnable onCompleteRunnable) {
        mContext = context;
        mDeviceInfo = DeviceInfoHolder.getInstance(mContext);
        mCompletionRunnable = onCompleteRunnable;
        mHandlers = new ArrayList<>();

        initializeEngine(context, pullReason);
    }

    /**
     * Runs once from the constructor. On a handler conflict it logs and returns before creating
     * the engine, leaving mEngine null and mHandlers empty.
     */
    private void initializeEngine(Context context, PullReason pullReason) {

        // Check if there are any conflicting message handlers
        Map<TodoItemFilter, AndroidIntentDescription> messagingComponentsMap = getRegisteredHandlers();
        boolean conflictingHandlerExists = false;

        // Flattens every filter pair into its intent action; a later entry with the same action
        // overwrites an earlier one, so each action is checked once.
        Map<String, String> registeredActionToPackage = new HashMap<String, String>();

        for (Map.Entry<TodoItemFilter, AndroidIntentDescription> entry : messagingComponentsMap.entrySet()) {
            for (TodoItemFilter.IndividualTodoItemFilter todoItemFilter : entry.getKey().getTodoItemFilters()) {
                registeredActionToPackage.put(MessagingContract.getMessagingHandlerIntentAction(
                        todoItemFilter.itemType, todoItemFilter.itemAction),
                    entry.getValue().getHandlingPackage());
            }
        }

        TrustedPackageManager trustedPackageManager = new TrustedPackageManager(mContext);
        for (Map.Entry<String, String> registeredActionPackageEntry : registeredActionToPackage.entrySet()) {
            String actionName = registeredActionPackageEntry.getKey();
            // Looks up installed services that answer this action through TrustedPackageManager
            // rather than the raw package manager.
            List<ResolveInfo> availableHandlersPackagesForActionName = trustedPackageManager
                .queryIntentServices(new Intent(actionName), 0);
            // Any result at all counts as a conflict, because the action is already owned by the
            // package registered in the map.
            if (availableHandlersPackagesForActionName.size() != 0) {
                StringBuilder conflictMessage = new StringBuilder(String.format(
                        "Multiple Message Handlers Registered to the intent %s. They are %s", actionName,
                        registeredActionPackageEntry.getValue()));

                for (ResolveInfo resolveInfo : availableHandlersPackagesForActionName) {
                    // The message lists the registered package followed by each resolved service
                    // package, e.g. "... They are com.amazon.dcp, p1, p2".
                    conflictMessage.append(", " + resolveInfo.serviceInfo.packageName);
                }
                YellAtDeveloper.yell(mContext, R.string.Central_Todo_Conflicting_Message_Handlers_Docs,
                    conflictMessage.toString());

                // The loop keeps going after a conflict so that every conflicting action is
                // reported before giving up.
                conflictingHandlerExists = true;
            }
        }

        if (conflictingHandlerExists) {
            Log.e(TAG, "Failing Todo Check because there are duplicate message handlers with ");
            return;
        }
        // Create the message engine, and it's helpers.
        mEngine = createProcessMessagesEngine();

        // Each filter is wrapped in its own AndroidMessageHandler and added both to the engine and
        // to mHandlers, so later timeout and finish calls reach it.
        for (Map.Entry<TodoItemFilter, AndroidIntentDescription> mappingEntry : messagingComponentsMap.entrySet()) {
            TodoItemFilter itemFilter = mappingEntry.getKey();
            AndroidIntentDescription intentDefinition = mappingEntry.getValue();

            AndroidMessageHandler handler = new AndroidMessageHandler(context, itemFilter, intentDefinition);
            mEngine.addMessageHandler(handler);
            mHandlers.add(handler);
        }

        // This is the default message handler.
        GenericMessageHandler genericHandler = new GenericMessageHandler(mContext);
        // Added after every filter-specific handler.
        mEngine.addMessageHandler(genericHandler);
        mHandlers.add(genericHandler);

        // Builds a new delegate on each call; engineDelegate also posts its timeout at this point,
        // so the five-minute clock starts during construction.
        mEngine.setWebRequestEngineDelegate(webRequestDelegate());
        mEngine.setProcessMessagesEngineDelegate(engineDelegate());

        mEngine.setPullReason(pullReason);
        // The patch number is set only when a downloaded OS update exists, so the engine otherwise
        // keeps whatever default it has.
        mEngine.setVersionNumber(mDeviceInfo.getSoftwareVersion());

        final SoftwareVersion patchNumber = getPatchNumber();
        if (patchNumber != null) {
            mEngine.setPatchNumber(patchNumber);
        }
    }

    /**
     * Returns the version code of the first pending OS update that has been downloaded and is ready to be
     * installed, or null if there is none.
     */
    SoftwareVersion getPatchNumber() {
        // Scans manifests in the order the database returns them and stops at the first OS update
        // in Downloaded state. For example, version code 12345 becomes SoftwareVersion("12345").
        final List<UpdateManifest> pendingUpdateManifests = new PendingUpdatesDb(mContext).getManifests();
        for (final UpdateManifest manifest : pendingUpdateManifests) {
            for (final Update update : manifest.getUpdates()) {
                if (update.getUpdateType() == UpdateType.OS &&
                        update.getState() == UpdateState.Downloaded) {
                    return new SoftwareVersion(String.valueOf(update.getPackageVersionCode()));
                }
            }
        }

        return null;
    }

    /**
     * Factory method for the engine; subclasses may override.
     */
    ProcessMessagesEngine createProcessMessagesEngine() {
        // Overridable so tests or subclasses can supply their own engine.
        return new ProcessMessagesEngine();
    }

    public ProcessMessagesEngine getEngine() {
        return mEngine;
    }

    /**
     * Call after processing; it asks each handler, the generic one included, to send its
     * after-processing intent.
     */
    public void sendFinishedIntents() {
        for (IAndroidMessageHandler handler : mHandlers) {
            handler.sendAfterProcessingIntent();
        }
    }

    /**
     * Each call builds a new delegate that shares mHandlers and posts its own timeout, so calling
     * it again adds another timer.
     */
    public IProcessMessagesEngineDelegate engineDelegate() {
        StandardProcessMessageEngineDelegate standardProcessMessageEngineDelegate =
            new StandardProcessMessageEngineDelegate(mHandlers, mCompletionRunnable);
        // The timeout is measured from this call, not from when the engine starts pulling.
        standardProcessMessageEngineDelegate.setTimeout(handlerTimeout());
        return standardProcessMessageEngineDelegate;
    }

    protected IWebRequestEngineDelegate webRequestDelegate() {
        AsyncAmazonWebserviceCaller webserviceCaller = new AsyncAmazonWebserviceCaller(mContext);
        return new StandardWebRequestEngineDelegate(webserviceCaller);
    }

    protected long handlerTimeout() {
        // 5 × 60,000 ms = 300,000 ms.
        return DateUtils.MINUTE_IN_MILLIS * 5;
    }

    protected Map<TodoItemFilter, AndroidIntentDescription> getRegisteredHandlers() {
        return HANDLING_COMPONENTS_MAP;
    }
}
