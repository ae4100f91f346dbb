/*
 * Counts and times account operations through a shared metrics collector. The operation name is
 * the metric, and details such as package, registration type or failure reason are attached as
 * data points. init must run first: it stores the component and collector in static fields that
 * every helper reads under the class lock. Before init, count drops the event and timer passes a
 * null collector and metric.
 */
package com.amazon.dcp.sso;

import android.accounts.AccountManager;
import android.content.Context;

import com.amazon.dcp.metrics.MetricIdentifier;
import com.amazon.dcp.metrics.MetricsCollector;
import com.amazon.dcp.metrics.MetricsCollectorHolder;
import com.amazon.dcp.metrics.MetricsComponent;
import com.amazon.dcp.metrics.MetricsTimer;

/**
 * Metrics of the account components. Each metric is counted with its details (package, type,
 * reason) as data points. Until init runs, counters are dropped and timers record nothing.
 */
public final class SSOMetrics {

    /**
     * Maps AccountManager error codes to constant names, so a failure code can be recorded as a
     * readable reason.
     */
    public enum AccountManagerFailure {
        RemoteException(AccountManager.ERROR_CODE_REMOTE_EXCEPTION),
        NetworkError(AccountManager.ERROR_CODE_NETWORK_ERROR),
        Canceled(AccountManager.ERROR_CODE_CANCELED),
        InvalidResponse(AccountManager.ERROR_CODE_INVALID_RESPONSE),
        UnsupportedOperation(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION),
        BadArguments(AccountManager.ERROR_CODE_BAD_ARGUMENTS),
        BadRequest(AccountManager.ERROR_CODE_BAD_REQUEST),
        BadAuthentication(AccountManager.ERROR_CODE_BAD_AUTHENTICATION),
        Unknown(-1);

        private final int mCode;

        AccountManagerFailure(final int code) {
            mCode = code;
        }

        /**
         * Searches values() linearly. A code that matches no constant, such as 0, gives Unknown,
         * and -1 also finds Unknown.
         */
        public static AccountManagerFailure getFromAccountManagerErrorCode(final int code) {
            for (AccountManagerFailure failure : values()) {
                if (failure.mCode == code) {
                    return failure;
                }
            }
            return Unknown;
        }
    }

    public enum CredentialActionFailureReason { RequestTimeOut, DidnotReturnAuthToken }

    public enum AccountProperties { General, DeviceName, DeviceEmail }

    public enum SetAccountPropertiesFailureReason { InvalidRequest, NoAmazonAccount }

    /**
     * Both stay null until init. They are written and read only under the class lock, because
     * every method that touches them is static synchronized.
     */
    private static MetricsCollector sCollector;
    private static MetricsComponent sComponent;

    private SSOMetrics() {
    }

    /**
     * Calling init again replaces both references, and later metrics use the new ones.
     */
    public static synchronized void init(final Context context) {
        sComponent = new MetricsComponent("SSO", context);
        sCollector = MetricsCollectorHolder.getInstance(context);
    }

    private static synchronized MetricIdentifier metric(final MetricIdentifier.Level level, final String name) {
        // Returns null before init, since no component exists yet to generate the metric.
        return sComponent == null ? null : sComponent.generateMetric(level, name);
    }

    /**
     * Before init the event is lost, not queued. Points reach the collector in the order given;
     * for example, GetAuthTokenFailure gets the package first, then the reason name.
     */
    private static synchronized void count(final MetricIdentifier.Level level, final String name, final String... points) {
        if (sCollector != null) {
            sCollector.incrementMetricCounter(metric(level, name), points);
        }
    }

    private static synchronized MetricsTimer timer(final String name, final String detail) {
        // Builds the timer even before init, with a null collector and metric. Its label joins
        // name and detail with a colon, giving for example GetAuthTokenTime: followed by the
        // package.
        return new MetricsTimer(sCollector, metric(MetricIdentifier.Level.INFO, name), name + ":" + detail);
    }

    public static void getAuthTokenSuccess(final String pkg) {
        count(MetricIdentifier.Level.INFO, "GetAuthTokenSuccess", pkg);
    }

    /**
     * reason may be any enum, such as AccountManagerFailure or CredentialActionFailureReason, and
     * is recorded by its constant name; a null reason throws NullPointerException.
     */
    public static void getAuthTokenFailure(final String pkg, final Enum<?> reason) {
        count(MetricIdentifier.Level.ERROR, "GetAuthTokenFailure", pkg, reason.name());
    }

    public static MetricsTimer getAuthTokenTimer(final String pkg) {
        return timer("GetAuthTokenTime", pkg);
    }

    /**
     * Uses a metric name distinct from getAuthTokenTimer's, so its readings are kept apart.
     */
    public static MetricsTimer getAuthTokenSuccessTimer(final String pkg) {
        return timer("GetAuthTokenSuccessTime", pkg);
    }

    public static void updateCredentialsSuccess(final String pkg) {
        count(MetricIdentifier.Level.INFO, "UpdateCredentialsSuccess", pkg);
    }

    public static void updateCredentialsFailure(final String pkg, final Enum<?> reason) {
        count(MetricIdentifier.Level.ERROR, "UpdateCredentialsFailure", pkg, reason.name());
    }

    public static MetricsTimer updateCredentialsTimer(final String pkg) {
        return timer("UpdateCredentialsTime", pkg);
    }

    public static MetricsTimer updateCredentialsSuccessTimer(final String pkg) {
        return timer("UpdateCredentialsSuccessTime", pkg);
    }

    /**
     * The detail is the text RegistrationType.getName returns, so registrations of different types
     * get separate timer labels.
     */
    public static MetricsTimer getRegistrationTimer(final AccountAuthenticator.RegistrationType type) {
        return timer("RegistrationTime", type.getName());
    }

    public static void registrationSuccess(final AccountAuthenticator.RegistrationType type) {
        count(MetricIdentifier.Level.INFO, "RegistrationSuccess", type.getName());
    }

    public static void registrationFailure(final AccountAuthenticator.RegistrationType type, final Enum<?> error) {
        count(MetricIdentifier.Level.ERROR, "RegistrationFailure", type.getName(), error.name());
    }

    /**
     * Carries no data points; only the count is recorded.
     */
    public static void couldnotFindSubAuth() {
        count(MetricIdentifier.Level.ERROR, "CouldNotFindSubAuthenticator");
    }

    public static void signatureCheckFailure() {
        count(MetricIdentifier.Level.ERROR, "SignatureCheckFailure");
    }

    public static void renameDeviceFailure(final AccountConstants.DeviceRenameError error) {
        count(MetricIdentifier.Level.ERROR, "RenameDeviceFailure", error.name());
    }

    public static void setAccountPropertiesSuccess(final AccountProperties property) {
        count(MetricIdentifier.Level.INFO, "SetAccountPropertiesSuccess", property.name());
    }

    public static void setAccountPropertiesFailure(final AccountProperties property,
            final SetAccountPropertiesFailureReason reason) {
        // Records two data points, the property name and then the reason name.
        count(MetricIdentifier.Level.ERROR, "SetAccountPropertiesFailure", property.name(), reason.name());
    }

    public static MetricsTimer setAccountPropertiesTimer(final AccountProperties property) {
        return timer("SetAccountPropertiesTime", property.name());
    }
}
