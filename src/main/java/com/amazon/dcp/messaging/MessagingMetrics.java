/*
 * Collects messaging metrics through static state: init fetches the collector and creates every
 * metric identifier under one "Messaging" component, and each public report method turns its
 * arguments into string extras or a map of extras before passing them to one of three private
 * helpers. The helpers check only sCollector, so reports made before init are dropped without
 * error. The scheduler calls connectivityChanged and checkForUpdate, and other callers report
 * queueing, flushing and processing outcomes through the same shared identifiers.
 */
package com.amazon.dcp.messaging;

import android.content.Context;

import com.DraroRa.Messaging.ProcessMessagesError;
import com.DraroRa.Todo.PullReason;
import com.amazon.dcp.metrics.MetricIdentifier;
import com.amazon.dcp.metrics.MetricsCollector;
import com.amazon.dcp.metrics.MetricsCollectorHolder;
import com.amazon.dcp.metrics.MetricsComponent;

import java.util.HashMap;
import java.util.Map;

/**
 * Public API for methods relating to metrics collection for the Messaging
 * executable.
 */
public final class MessagingMetrics {

    /**
     * The constant's toString name becomes the string extra in queueMessageFailure, so renaming a
     * constant changes what gets reported.
     */
    public enum QueueMessageFailureReason {
        NoTokenId,
        DBInsertFailure,
        NoAlgorithmId,
        DBUpdateFailure,
        DBIsFull,
        NullTopicOrPayload
    }

    /**
     * As with the queue reasons, flushMessagesFailure reports the constant's toString name, so
     * renaming one changes the reported extra.
     */
    public enum FlushMessagesFailureReason {
        AuthenticationFailure,
        NetworkFailure,
        ParseError,
        NullResponse,
        IdNotFound,
        NumMessagesMismatch,
        DBQueryFailure,
        AddMessageFailure,
        NullWebRequest,
        InvalidRequestObject
    }

    // Messaging Metrics Component
    private static MetricsComponent sMessagingMetricComp;

    /**
     * Stays null until init runs; every helper uses it as the single gate for reporting.
     */
    private static MetricsCollector sCollector;

    /**
     * Each identifier is null until init assigns it; the helpers never dereference one while
     * sCollector is still null.
     */
    private static MetricIdentifier sProcessMessagesSync;
    private static MetricIdentifier sProcessMessagesSuccess;
    private static MetricIdentifier sProcessMessagesFailure;
    private static MetricIdentifier sConnectivityChanged;
    private static MetricIdentifier sCheckForUpdate;
    private static MetricIdentifier sQueueMessageSuccess;
    private static MetricIdentifier sQueueMessageFailure;
    private static MetricIdentifier sFlushMessagesSuccess;
    private static MetricIdentifier sFlushMessagesFailure;
    private static MetricIdentifier sOdotMessagesEnqueued;
    private static MetricIdentifier sTodoItemsDownloaded;
    private static MetricIdentifier sSphPhoneHome;


    private MessagingMetrics() {
        //no-op constructor for util class
    }

    /**
     * Initializes the necessary components for the Metrics Infrastructure.
     */
    public static void init(Context context) {

        // Assigning the collector is what turns reporting on, because the helpers test only this
        // field.
        sCollector = MetricsCollectorHolder.getInstance(context);
        sMessagingMetricComp = new MetricsComponent("Messaging", context);

        // Event counts use INFO level, while the three failure identifiers use ERROR.
        sProcessMessagesSync = sMessagingMetricComp.generateMetric(MetricIdentifier.Level.INFO,
                "ProcessMessagesSync");

        sProcessMessagesSuccess = sMessagingMetricComp.generateMetric(MetricIdentifier.Level.INFO,
                "ProcessMessagesSuccess");
        sProcessMessagesFailure = sMessagingMetricComp.generateMetric(MetricIdentifier.Level.ERROR,
                "ProcessMessagesFailure");

        sConnectivityChanged = sMessagingMetricComp.generateMetric(MetricIdentifier.Level.INFO,
                "ConnectivityChanged");

        sCheckForUpdate = sMessagingMetricComp.generateMetric(MetricIdentifier.Level.INFO,
                "CheckForUpdate");
        sQueueMessageSuccess = sMessagingMetricComp.generateMetric(
                MetricIdentifier.Level.INFO,
                "QueueMessageSuccess");
        sQueueMessageFailure = sMessagingMetricComp
                .generateMetric(MetricIdentifier.Level.ERROR,
                        "QueueMessageFailure");
        sFlushMessagesSuccess = sMessagingMetricComp.generateMetric(
                MetricIdentifier.Level.INFO,
                "FlushMessagesSuccess");
        sFlushMessagesFailure = sMessagingMetricComp
                .generateMetric(MetricIdentifier.Level.ERROR,
                        "FlushMessagesFailure");
        sTodoItemsDownloaded = sMessagingMetricComp.generateMetric(
                MetricIdentifier.Level.INFO,
                "TodoItemsDownloaded");
        sSphPhoneHome = sMessagingMetricComp.generateMetric(MetricIdentifier.Level.INFO,
                "SphPhoneHome");
        sOdotMessagesEnqueued = sMessagingMetricComp.generateMetric(MetricIdentifier.Level.INFO,
                "OdotMessagesEnqueued");
    }

    /**
     * Maps each known PullReason to a short name, and constants not listed fall to "Unrecognized";
     * a null argument throws NullPointerException at the enum switch.
     */
    public static void processMessagesSync(PullReason pullReason) {
        String pullReasonName;
        switch (pullReason) {
            case PullReasonManualSync:
                pullReasonName = "ManualSync";
                break;
            case PullReasonNetworkStartup:
                pullReasonName = "NetworkStartup";
                break;
            case PullReasonPoll:
                pullReasonName = "Poll";
                break;
            case PullReasonScheduled:
                pullReasonName = "Scheduled";
                break;
            case PullReasonTPH:
                pullReasonName = "TPH";
                break;
            default:
                pullReasonName = "Unrecognized";
                break;
        }
        // The name goes in as a single string extra, so a PullReasonPoll sync is counted with the
        // extra "Poll".
        incrementMetricCounter(sProcessMessagesSync, pullReasonName);
    }

    public static void processMessagesSuccess() {
        incrementMetricCounter(sProcessMessagesSuccess);
    }

    /**
     * Timeouts reuse the failure identifier with a "TimedOut" extra, so they are counted next to
     * the error-typed failures from processMessagesFailure.
     */
    public static void processMessagesTimeout() {
        incrementMetricCounter(sProcessMessagesFailure, "TimedOut");
    }

    /**
     * Only three errors get their own names; every other ProcessMessagesError is reported as
     * "Unrecognized", and a null error throws at the switch.
     */
    public static void processMessagesFailure(ProcessMessagesError error) {
        String errorName;
        switch (error) {
            case ProcessMessagesErrorAuthenticationFailed:
                errorName = "AuthenticationFailed";
                break;
            case ProcessMessagesErrorNetworkError:
                errorName = "NetworkError";
                break;
            case ProcessMessagesErrorServerError:
                errorName = "ServerError";
                break;
            default:
                errorName = "Unrecognized";
                break;
        }
        incrementMetricCounter(sProcessMessagesFailure, errorName);
    }

    public static void connectivityChanged(boolean connected) {
        if (connected) {
            incrementMetricCounter(sConnectivityChanged, "Connected");
        } else {
            incrementMetricCounter(sConnectivityChanged, "Disconnected");
        }
    }

    /**
     * The map holds flags only for the conditions that failed: connected but too soon gives
     * {"NotReady": 1}, both failing gives two entries, and both passing sends an empty map that
     * still counts the check.
     */
    public static void checkForUpdate(boolean connected, boolean enoughTimeBetweenProcessing) {
        Map<String, Integer> metricExtras = new HashMap<String, Integer>();
        if (!connected) {
            metricExtras.put("NotConnected", 1);
        }
        if (!enoughTimeBetweenProcessing) {
            metricExtras.put("NotReady", 1);
        }
        incrementMetricCounter(sCheckForUpdate, metricExtras);
    }

    /**
     * Uses the state counter with string extras, so the app and topic travel as named map entries
     * rather than positional strings.
     */
    public static void queueMessageSuccess(String appId, String topic) {
        Map<String, String> metricExtras = new HashMap<String, String>();
        metricExtras.put("App", appId);
        metricExtras.put("Topic", topic);
        incrementStateMetricCounter(sQueueMessageSuccess, metricExtras);
    }

    public static void queueMessageFailure(QueueMessageFailureReason reason, String appId) {
        // The reason name and the app id are passed as two positional string extras, in that
        // order.
        incrementMetricCounter(sQueueMessageFailure, reason.toString(), appId);
    }

    /**
     * Zero messages gives {"EmptyFlush": 1}, while five gives {"NumMessages": 5}, so empty flushes
     * stay separate from counted ones.
     */
    public static void flushMessagesSuccess(int numMessages) {
        Map<String, Integer> metricExtras = new HashMap<String, Integer>();
        if (numMessages == 0) {
            metricExtras.put("EmptyFlush", 1);
        } else {
            metricExtras.put("NumMessages", numMessages);
        }
        incrementMetricCounter(sFlushMessagesSuccess, metricExtras);
    }

    public static void flushMessagesFailure(FlushMessagesFailureReason reason) {
        incrementMetricCounter(sFlushMessagesFailure, reason.toString());
    }

    /**
     * Besides the fixed "size" and "topic" keys, the topic itself is used as a key: total 3 with
     * topic "news" gives {size: "3", topic: "news", news: "3"}. A topic equal to "size" or "topic"
     * overwrites that fixed entry.
     */
    public static void reportTodoItemDownloaded(int total, String topic) {
        Map<String, String> messagingCountMap = new HashMap<String, String>();
        messagingCountMap.put("size", String.valueOf(total));
        messagingCountMap.put("topic", topic);
        messagingCountMap.put(topic, String.valueOf(total));
        incrementStateMetricCounter(sTodoItemsDownloaded, messagingCountMap);
    }

    public static void reportSphPhoneHome() {
        incrementMetricCounter(sSphPhoneHome);
    }

    /**
     * The app and the topic are also used as keys holding the size, so size 10, app "a", topic "t"
     * adds a: "10" and t: "10". If app equals topic, only one such entry remains, and a name
     * matching a fixed key overwrites it.
     */
    public static void reportOdotMessagesSize(int size, String app, String topic, int msgCount) {
        Map<String, String> messagingCountMap = new HashMap<String, String>();
        messagingCountMap.put("size", String.valueOf(size));
        messagingCountMap.put("app", app);
        messagingCountMap.put("topic", topic);
        messagingCountMap.put("msgCount", String.valueOf(msgCount));
        messagingCountMap.put(app, String.valueOf(size));
        messagingCountMap.put(topic, String.valueOf(size));
        incrementStateMetricCounter(sOdotMessagesEnqueued, messagingCountMap);
    }

    /**
     * All three helpers skip the call when init has not run; this one forwards its strings as
     * varargs, and an empty array is possible, as in processMessagesSuccess.
     */
    private static void incrementMetricCounter(final MetricIdentifier id, final String... extras) {

        if (sCollector != null) {
            sCollector.incrementMetricCounter(id, extras);
        }
    }

    /**
     * Used for the counters whose extras carry integer values, such as checkForUpdate and
     * flushMessagesSuccess.
     */
    private static void incrementMetricCounter(final MetricIdentifier id,
            final Map<String, Integer> extras) {
        if (sCollector != null) {
            sCollector.incrementMetricCounter(id, extras);
        }
    }

    /**
     * Routes string-valued maps to the collector's state counter rather than the plain counter.
     */
    private static void incrementStateMetricCounter(final MetricIdentifier id,
            final Map<String, String> extras) {
        if (sCollector != null) {
            sCollector.incrementStateMetricCounter(id, extras);
        }
    }
}
