package com.amazon.dcp.metrics;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.DraroRa.Common.ParseError;
import com.DraroRa.Common.SoftwareVersion;
import com.DraroRa.Common.StringConversionHelpers;
import com.DraroRa.Common.WebRequest;
import com.DraroRa.DCP.Authentication.DefaultAmazonWebserviceCallListener;
import com.DraroRa.DCP.Authentication.HttpHeaderWebResponseParser;
import com.DraroRa.DCP.Authentication.IAmazonWebserviceCallListener;
import com.DraroRa.Messaging.MessageResult;
import com.DraroRa.Metrics.MetricsContentEncoding;
import com.DraroRa.Metrics.UploadMetricsRequest;
import com.amazon.dcp.framework.AmazonIntentService;
import com.amazon.dcp.framework.AmazonWebserviceCall;
import com.amazon.dcp.framework.AmazonWebserviceCaller;
import com.amazon.dcp.framework.BroadcastIntentFactory;
import com.amazon.dcp.framework.ClassConfigurationParser;
import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.dcp.framework.DeviceInfoHolder;
import com.amazon.dcp.framework.ServiceWrappingContext;
import com.amazon.dcp.framework.StreamHelpers;
import com.amazon.dcp.framework.WifiUtils;
import com.amazon.dcp.messaging.MessagingContract;
import com.amazon.dcp.messaging.MessagingHelper;
import com.amazon.dcp.messaging.Response;
import com.amazon.dcp.messaging.TodoItemHandledReceiver;
import com.amazon.dcp.messaging.TodoV1Message;
import com.amazon.dcp.metrics.MetricsAndLogsMetrics.UploadResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Receives upload metrics and logs TODO items, builds an {@link com.amazon.dcp.metrics.UploadMetricsMessageHandler.UploadInfo} to
 * describe the request and passes it along to an {@link com.amazon.dcp.metrics.UploadMetricsMessageHandler.UploadMetricsHelper}.
 */
public class UploadMetricsMessageHandler extends AmazonIntentService {
    public static final String TAG = UploadMetricsMessageHandler.class.getName();
    public static final String SYSLOG_TODO_TYPE = "CMND";
    public static final String SYSLOG_TODO_ACTION = "SND";
    private static final String SYSLOG_TODO_INTENT_ACTION = MessagingContract.getMessagingHandlerIntentAction(SYSLOG_TODO_TYPE, SYSLOG_TODO_ACTION);
    public static final String UPLOAD_LOGS_TODO_TYPE = "LOGS";
    public static final String UPLOAD_LOGS_TODO_ACTION = "UPLOAD";
    private static final String UPLOAD_LOGS_TODO_INTENT_ACTION = MessagingContract.getMessagingHandlerIntentAction(UPLOAD_LOGS_TODO_TYPE, UPLOAD_LOGS_TODO_ACTION);

    /** Whether the item asks for a metrics or logs upload (SND/CMND or UPLOAD/LOGS). */
    public static boolean canHandleTodoItem(com.amazon.dcp.messaging.AndroidTodoItem todoItem) {
        return (SYSLOG_TODO_TYPE.equals(todoItem.getType()) && SYSLOG_TODO_ACTION.equals(todoItem.getAction()))
                || (UPLOAD_LOGS_TODO_TYPE.equals(todoItem.getType()) && UPLOAD_LOGS_TODO_ACTION.equals(todoItem.getAction()));
    }

    public static final String DYN_CONFIG_DONT_UPLOAD_DEBUG_INFO = "internal.test.dont.upload.debug.info";

    private ServiceWrappingContext mContext;

    public UploadMetricsMessageHandler() {
        super("UploadMetricsMessageHandler");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // mContext is only available after onCreate. Helpers are built per intent, after it has
        // run.
        mContext = new ServiceWrappingContext(getApplicationContext());
    }


    @Override
    protected void protectedOnHandleIntent(Intent intent) {
        Log.i(TAG, "UploadMetricsMessageHandler received intent ");
        UploadInfo uploadInfo = null;
        String action = intent.getAction();
        if ("com.amazon.dcp.metrics.UPLOAD_LOGS".equals(action) || "com.amazon.dcp.metrics.UPLOAD_METRICS".equals(action)) {
            Log.i(TAG, "Processing upload logs intent");
            String key = intent.getStringExtra("com.amazon.dcp.metrics.UPLOAD_TAG");
            if (key == null) {
                // With no caller tag, a 32-character hex key is generated. It is echoed back in
                // the completion broadcast so the caller can match results.
                key = UUID.randomUUID().toString().replace("-", "");
            }
            if ("com.amazon.dcp.metrics.UPLOAD_LOGS".equals(action)) {
                // isLogUpload decides log versus metric purely by this prefix. Any key starting
                // with it is treated as a log upload, even one arriving on the metrics action. The
                // check avoids doubling the prefix when the caller already added it.
                if (!key.startsWith(UploadMetricsHelper.CUSTOMER_SERVICE_LOG_UPLOAD_PREFIX)) {
                    key = UploadMetricsHelper.CUSTOMER_SERVICE_LOG_UPLOAD_PREFIX + key;
                }
            }
            boolean isAnonymous = intent.getBooleanExtra("com.amazon.dcp.metrics.UPLOAD_ANONYMOUS", true);
            uploadInfo = new UploadInfo(
                "INTENT_INITIATED_UPLOAD." + key,
                "INTENT_INITIATED_UPLOAD",
                null,
                key,
                isAnonymous);
        } else if (UPLOAD_LOGS_TODO_INTENT_ACTION.equals(action)
                || SYSLOG_TODO_INTENT_ACTION.equals(action)) {
            Log.i(TAG, "Processing upload logs TODO item");
            TodoV1Message todo = TodoV1Message.constructMessageFromIntent(intent);
            uploadInfo = new UploadInfo(todo);
        } else {
            Log.e(TAG, "Unrecognized intent action: " + action);
        }

        // uploadInfo remains null only for unrecognized actions, which are logged and dropped
        // without a response or broadcast.
        if(uploadInfo == null) {
            Log.e(TAG, "Failed to construct message from intent.");
            return;
        }

        buildHelper(uploadInfo).processMessage();
    }

    /**
     * Overridable so a different helper can be supplied for a given UploadInfo.
     */
    protected UploadMetricsHelper buildHelper(UploadInfo uploadInfo) {
        return new UploadMetricsHelper(mContext, uploadInfo);
    }

    /**
     * This class is a wrapper around either a todo item for sending/uploading metrics, or an upload_metrics
     * intent with sufficient data to perform the upload.  The primary purpose is to abstract away the
     * differences between the intent vs the todo item.
     */
    static class UploadInfo {
        private String mId;
        private String mTopic;
        private String mType;
        private String mKey;
        private boolean mAnonymous;
        private String mUrl;

        public UploadInfo(String id, String topic, String type, String key, boolean anonymous) {
            this.mId = id;
            this.mTopic = topic;
            this.mType = type;
            this.mKey = key;
            this.mAnonymous = anonymous;
        }

        public UploadInfo(TodoV1Message todoItem) {
            this.mId = todoItem.getId();
            this.mTopic = todoItem.getTopic();
            this.mType = todoItem.getAttribute("type");
            this.mKey = todoItem.getAttribute("key");
            this.mAnonymous = StringConversionHelpers.convertToBoolean(todoItem.getValue("anonymous"));
            this.mUrl = todoItem.getAttribute("url");
        }
    }

    /**
     * Handles processing the upload.  This class should encapsulate all i/o operations other than the upload
     * and proper processing and cleanup of local data.
     *
     * Since this class must perform cleanup operations such as deleting the uploaded data, it's important for this
     * class's code to handle error within itself rather than rely upon exception handlers elsewhere.  Faulty
     * processing in this class has the possibility to leave stale data; appropriate cleanup must be done.
     */
    static class UploadMetricsHelper {
        public static final String CUSTOMER_SERVICE_LOG_UPLOAD_PREFIX = "CS";

        private static final String UPLOAD_METRICS_SHARED_PREFS = TAG + ".config";

        private final ServiceWrappingContext mContext;
        private final DeviceInfo mDeviceInfo;
        private final DeviceEventUploadSourceFactory mEventUploadSourceFactory;

        private final UploadInfo mUploadInfo;

        private Response mUploadResponse;
        boolean mIsDebug;

        public UploadMetricsHelper(ServiceWrappingContext context, UploadInfo uploadInfo) {
            this.mContext = context;
            this.mDeviceInfo = DeviceInfoHolder.getInstance(context);
            this.mUploadInfo = uploadInfo;
            // Read once at construction, so the debug decision is fixed for the lifetime of this
            // helper.
            this.mIsDebug = getBuildType().isDebugBuild();

            /*
             * DeviceEventUploadSourceFactory is selected from the class configuration file,
             * falling back to the default factory.
             */
            ClassConfigurationParser classParser = new ClassConfigurationParser(mContext);
            // The factory class comes from the class configuration file.
            // DefaultDeviceEventUploadSourceFactory is used when none is configured.
            mEventUploadSourceFactory = classParser.getClassFromConfigurationFile("DeviceEventUploadSourceFactory",
                    DeviceEventUploadSourceFactory.class, DefaultDeviceEventUploadSourceFactory.class);
        }

        /**
         * Orchestrates processing this upload message
         */
        public void processMessage() {
            Log.i(TAG, "UploadMetricsHelper processing message" + mUploadInfo.mTopic);

            if (!isWifiConnected()) {
                String message = "Cannot attempt metrics upload because there is no WiFi.";
                Log.w(TAG, message);
                mUploadResponse = new Response(mUploadInfo.mId, 2, message);
                broadcastResult();
                return;
            }

            // Set up upload sources/cache
            DeviceEventCollector[] eventSources = getUploadEventSources();
            DeviceEventUploadCache eventCache = buildUploadCache();
            if (eventCache != null) {
                // If the cache cannot be built or caching fails, nothing new is added, but
                // already-cached entries are still uploaded.
                try {
                    eventCache.cacheEvents(new DeviceEventUploadCache.EntryInfo(mUploadInfo.mKey, DeviceEventUploadCache.UploadPriority.High), eventSources);
                } catch (IOException e) {
                    // Swallow this error and still upload whatever is already cached
                    Log.e(TAG, "Error caching metric event data for upload: " + e.getMessage());
                }
            }

            // This uploads every entry in the cache, including ones kept from earlier failed runs,
            // not just the events cached above.
            uploadCachedEvents();
            broadcastResult();
        }

        private void uploadCachedEvents() {
            // Assume success until stated otherwise.
            int statusCode = 1;
            String message = "Upload metrics/logs succeeded";

            DeviceEventUploadCache uploadCache = buildUploadCache();
            if (uploadCache == null) {
                mUploadResponse = new Response(mUploadInfo.mId, 200, "Upload metrics/logs failed");
                return;
            }

            for (DeviceEventUploadCache.Entry uploadEntry : uploadCache.getCachedEntries()) {
                // Every entry is uploaded even if an earlier one failed.
                MetricsAndLogsMetrics.UploadResult result = performUpload(uploadEntry);

                if (!UploadResult.Success.equals(result)) {
                    statusCode = 200;
                    message = "Upload metrics/logs failed";
                }

                // Cleanup upload cache -- explicitly delete the entry if its data should not be retried
                boolean shouldDeleteSource = result == UploadResult.Success || result == UploadResult.BadRequest || result == UploadResult.BadResponse;
                if (shouldDeleteSource) {
                    uploadEntry.delete();
                }
            }

            mUploadResponse = new Response(mUploadInfo.mId, statusCode, message);
        }

        private MetricsAndLogsMetrics.UploadResult performUpload(DeviceEventUploadCache.Entry uploadEntry) {
            // The stream is opened before the try so the finally block closes it on every return
            // path, including the early BadRequest returns.
            InputStream uploadStream = uploadEntry.open();
            try {
                long streamLength = uploadEntry.streamLength();

                UploadMetricsRequest uploadRequest = buildUploadRequest(uploadEntry);
                WebRequest webRequest = uploadRequest.getWebRequest();
                if (webRequest != null) {
                    // The body header is built from the stream length before the checks below. Any
                    // of those checks returns BadRequest, which makes the caller delete the entry.
                    String bodyHeader = uploadRequest.getUploadRequestBodyHeader(
                            streamLength, MetricsContentEncoding.MetricEncodingGZIP);
                    webRequest.setBody(bodyHeader);
                }
                if (uploadStream == null) {
                    Log.w(TAG, "Could not open stream for " + uploadEntry.getTag());
                    return UploadResult.BadRequest;
                }
                // A zero-length entry is rejected here, so invokeWebRequest never attaches an
                // empty extra body.
                if (streamLength <= 0) {
                    Log.w(TAG, "Skipping empty stream: " + uploadEntry.getTag());
                    return UploadResult.BadRequest; // BadRequest makes the caller delete the upload cache entry
                }
                if (webRequest == null) {
                    Log.e(TAG, "Error building web request for " + uploadEntry.getTag());
                    return UploadResult.BadRequest;
                }

                return submitWebRequest(webRequest, uploadStream, streamLength);
            } finally {
                StreamHelpers.closeStream(uploadStream);
            }
        }

        private void broadcastResult() {
            performMessageHandledCallback();

            MessageResult result = TodoItemHandledReceiver.convertResponseToMessageResult(mUploadResponse);

            Intent intent = BroadcastIntentFactory.createIntent();
            intent.setAction("com.amazon.dcp.metrics.UPLOAD_COMPLETE");
            intent.putExtra("com.amazon.dcp.metrics.UPLOAD_RESULT", result.toString());
            // Carries the same key the caller supplied or that was generated, with any "CS" prefix
            // added.
            intent.putExtra("com.amazon.dcp.metrics.UPLOAD_TAG", mUploadInfo.mKey);
            mContext.sendBroadcast(intent);
        }

        /**
         * Return the list of sources based upon the type of upload
         */
        protected DeviceEventCollector[] getUploadEventSources() {
            return isLogUpload() ? getLogUploadEventSources() : getMetricUploadEventSources();
        }

        protected DeviceEventCollector[] getLogUploadEventSources() {
            return mEventUploadSourceFactory.getLogSources(shouldUploadAnonymously(), mUploadInfo.mKey);
        }

        protected DeviceEventCollector[] getMetricUploadEventSources() {
            return mEventUploadSourceFactory.getMetricSources(mUploadInfo.mKey);
        }

        /**
         * Determine if this upload should be anonymous or not.  User can instruct the device to upload logs
         * anonymously through properties of the upload logs todo.
         *
         * @return True if the upload should be anonymous
         */
        public boolean shouldUploadAnonymously() {
            if (mIsDebug) {
                // Debug builds never upload anonymously
                return false;
            }

            boolean isAnonymous = true;
            if (UPLOAD_LOGS_TODO_TYPE.equals(mUploadInfo.mType)) {
                // Logs todos are specified with the upload todo
                isAnonymous = mUploadInfo.mAnonymous;
            } else if(isLogUpload()) {
                // System log upload assumed to be not anonymous
                isAnonymous = false;
            }

            return isAnonymous;
        }

        /**
         * Decides if the upload is of logs or metric assuming that logs uploads use keys that start with the
         * customer  service log upload prefix.
         * @return True if the upload is of a log
         */
        public boolean isLogUpload() {
            return mUploadInfo.mKey.startsWith(CUSTOMER_SERVICE_LOG_UPLOAD_PREFIX);
        }

        public UploadMetricsRequest buildUploadRequest(DeviceEventUploadCache.Entry uploadEntry) {
            UploadMetricsRequest uploadRequest = new UploadMetricsRequest();
            uploadRequest.setKey(uploadEntry.getTag());

            // The entry's numeric software version is sent as its decimal string, for example 1234
            // becomes "1234".
            String softwareVersion = Integer.toString(uploadEntry.getSoftwareVersion());
            Log.v(TAG, String.format("Uploading %s with version %s", uploadEntry.getTag(), softwareVersion));

            uploadRequest.setSoftwareVersion(new SoftwareVersion(softwareVersion));

            // If the cache entry has no anonymous state yet, decide it for this upload and store it back
            // on the entry so that it will be known for future retries
            if(uploadEntry.getAnonymousState()  == DeviceEventUploadCache.AnonymousState.Undefined) {
                if (shouldUploadAnonymously()) {
                    uploadEntry.setAnonymousState(DeviceEventUploadCache.AnonymousState.Anonymous);
                } else {
                    uploadEntry.setAnonymousState(DeviceEventUploadCache.AnonymousState.NotAnonymous);
                }
            }

            String serialNumber = mDeviceInfo.getDeviceSerialNumber();
            if (uploadEntry.getAnonymousState()  == DeviceEventUploadCache.AnonymousState.Anonymous) {
                Log.i(TAG, "Uploading metrics or logs anonymously");
                // Anonymous uploads send a persisted random identifier in place of the device
                // serial. Non-anonymous uploads pass the real serial through the same setter.
                serialNumber = new MetricsPreferences(getMetricsPreferenceStore()).getAnonymousSerialNumber();
            } else {
                Log.i(TAG, "Uploading metrics or logs non-anonymously");
            }

            String url = mUploadInfo.mUrl;
            if (url != null && !url.isEmpty()) {
                uploadRequest.setUrl(url);
            }

            uploadRequest.setAnonymousSerialNumber(serialNumber);
            uploadRequest.setDeviceType(mDeviceInfo.getDeviceType());

            return uploadRequest;
        }

        /**
         * Return shared preferences used to store upload metrics properties such as anonymous serial number
         * @return Preferences for upload metrics
         */
        protected SharedPreferences getMetricsPreferenceStore() {
            return mContext.getSharedPreferences(UPLOAD_METRICS_SHARED_PREFS, android.content.Context.MODE_PRIVATE);
        }

        protected UploadResult submitWebRequest(WebRequest webRequest, InputStream extraBodyStream, long extraBodyLength) {
            MetricsUploadResponseListener listener = new MetricsUploadResponseListener();
            invokeWebRequest(webRequest, extraBodyStream, extraBodyLength, listener);
            // The result is read right after invokeWebRequest returns. It reflects whichever
            // listener callback ran last during the call.
            return listener.getUploadResult();
        }

        protected void invokeWebRequest(WebRequest webRequest, InputStream extraBodyStream, long extraBodyLength, IAmazonWebserviceCallListener listener) {
            AmazonWebserviceCaller caller = new AmazonWebserviceCaller(null);
            AmazonWebserviceCall call = caller.createCall(webRequest, new HttpHeaderWebResponseParser(), listener);
            if (extraBodyStream != null && extraBodyLength > -1) {
                // The cast keeps only the low 32 bits, so attached streams must stay below 2^31
                // bytes. Negative lengths skip the extra body entirely.
                call.setExtraBodyStream(extraBodyStream, (int)extraBodyLength);
            }
            call.call();
        }

        public void performMessageHandledCallback() {
            // Intent-initiated uploads have no todo item to respond to
            if(!"INTENT_INITIATED_UPLOAD".equals(mUploadInfo.mTopic)) {
                MessagingHelper.respondTo(mContext, mUploadResponse);
            }
        }

        protected DeviceEventUploadCache buildUploadCache() {
            DeviceEventUploadCache eventCache = null;
            try {
                eventCache = new DeviceEventUploadCache(mContext);
            } catch (IOException e) {
                Log.e(TAG, "Could not build upload cache");
            }
            return eventCache;
        }

        protected DeviceInfo.BuildType getBuildType() {
            return mDeviceInfo.getBuildType();
        }

        protected boolean isWifiConnected() {
            return WifiUtils.isWifiConnected(mContext);
        }
    }

    private static class MetricsUploadResponseListener extends DefaultAmazonWebserviceCallListener {
        /**
         * The result starts as BadRequest, so if no callback fires the upload counts as BadRequest
         * and its cache entry is deleted.
         */
        private UploadResult mUploadResult = UploadResult.BadRequest;

        public MetricsUploadResponseListener() {}

        @Override
        public void onAuthenticationFailed() {
            Log.w(TAG, "Metrics Upload failed because authentication failed");
            mUploadResult = UploadResult.AuthError;
            MetricsAndLogsMetrics.uploadMetricsFailure(mUploadResult);
        }

        @Override
        public void onNetworkFailure() {
            Log.e(TAG, "Metrics Upload failed because there was a network failure");
            mUploadResult = UploadResult.NetworkFailure;
            MetricsAndLogsMetrics.uploadMetricsFailure(mUploadResult);
        }

        @Override
        public void onParseError(ParseError error) {
            Log.e(TAG, "Metrics Upload failed because we received a bad response from the server");
            mUploadResult = UploadResult.BadResponse;
            MetricsAndLogsMetrics.uploadMetricsFailure(mUploadResult);
        }

        @Override
        public void onResponseComplete(Object unused) {
            Log.i(TAG, "Metrics Upload succeeded");
            // The success metric is recorded before the result is set. Each failure callback
            // records the failure metric with its own result.
            MetricsAndLogsMetrics.uploadMetricsSuccess();
            mUploadResult = UploadResult.Success;
        }

        public MetricsAndLogsMetrics.UploadResult getUploadResult() {
            return mUploadResult;
        }
    }

    /**
     * Simple class for managing access to metrics shared prefs store
     */
    static class MetricsPreferences {
        /**
         * Protects access to shared preferences object
         */
        private final static Object SHARED_PREFS_LOCK = new Object();

        private final static String ANONYMOUS_SERIAL_NUMBER = "AnonymousSerialNumber";
        private final SharedPreferences mPrefs;

        public MetricsPreferences(SharedPreferences prefs) {
            this.mPrefs = prefs;
        }

        public String getAnonymousSerialNumber() {
            String anonSerialNumber;

            // The lock is static so that concurrent MetricsPreferences instances cannot each
            // generate and store a different identifier.
            synchronized (SHARED_PREFS_LOCK) {
                if (mPrefs.contains(ANONYMOUS_SERIAL_NUMBER)) {
                    anonSerialNumber = mPrefs.getString(ANONYMOUS_SERIAL_NUMBER, null);
                } else {
                    // Generated once per preference store and reused afterwards. commit() writes
                    // it before the value is returned.
                    anonSerialNumber = UUID.randomUUID().toString().replace("-", "");
                    mPrefs.edit().putString(ANONYMOUS_SERIAL_NUMBER, anonSerialNumber).commit();
                }
            }

            return anonSerialNumber;
        }
    }
}
