/*
 * Runs one update check. RequestBuilder builds the query, an RPC bound to the current account
 * sends it to the inventory path, and UpdateCheckResultProcessor turns the result into update
 * manifests. Missing credentials are retried at two levels: makeRPCRequest retries at once when an
 * IOException's cause is NoCredentialsException, and checkImpl re-runs the whole check after a
 * configured sleep when OTAMissingCredentialsException arrives. The other caught failures return
 * an empty list, and throttling, 4xx and 5xx errors also reschedule the next check through
 * CheckTimeManager. check wraps all of this in an "UpdateChecker" log tag.
 */
package com.amazon.dcp.ota.updatechecker;

import android.content.Context;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.framework.DCPGuiceHelper;
import com.amazon.dcp.framework.DCPLog;
import com.amazon.dcp.framework.RoboContextWrapper;
import com.amazon.dcp.framework.StringUtils;
import com.amazon.dcp.framework.webrpc.ExecutionResult;
import com.amazon.dcp.framework.webrpc.RPC;
import com.amazon.dcp.framework.webrpc.ServiceThrottlingException;
import com.amazon.dcp.ota.OTACallMetadata;
import com.amazon.dcp.ota.OTAClientErrorException;
import com.amazon.dcp.ota.OTARPC;
import com.amazon.dcp.ota.OTAServiceErrorException;
import com.amazon.dcp.ota.SettingIntegerFactory;
import com.amazon.dcp.ota.SettingLongFactory;
import com.amazon.dcp.ota.UpdateCheckReason;
import com.amazon.dcp.ota.UpdateManifest;
import com.amazon.dcp.ota.UpdateType;
import com.amazon.dcp.ota.checktime.CheckTimeManager;
import com.amazon.devicesoftwaretracking.AuthenticatedDeviceGetUpdatesQueryInput;
import com.amazon.devicesoftwaretracking.GetUpdateContainer;
import com.amazon.identity.auth.request.NoCredentialsException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Upon construction, this will construct all of the dependencies for the {@link #check(UpdateCheckReason, UpdateType...)}
 * function.
 */
public class OTAUpdateChecker
{
    /**
     * Service path that every update-check RPC is sent to.
     */
    static final String REQUEST_PATH = "/software/inventory";

    // The update checker should explicitly handle missing credentials cases by checking for updates soon
    // after the configured time has passed.
    static final String SLEEP_TIME_MILLIS_BETWEEN_MISSING_CREDENTIALS_RETRIES =
            "ota.sleep_time_millis_between_missing_credentials_retries";
    /**
     * Settings key for how many times makeRPCRequest tries the RPC within one check.
     */
    static final String NO_CREDENTIALS_RETRY_ATTEMPTS = "update_checker_no_credentials_retry_attempts";
    /**
     * Settings key for how many times the whole check is re-run after a sleep when credentials are
     * missing.
     */
    static final String NUMBER_OF_ALLOWED_RETRIES_FOR_MISSING_CREDENTIALS =
            "ota.number_of_allowed_retries_for_missing_credentials";
    /**
     * Two seconds, in milliseconds, between whole-check retries.
     */
    private static final long SLEEP_TIME_DEFAULT = 2 * 1000;
    private static final int NO_CREDENTIALS_RETRY_ATTEMPTS_DEFAULT = 5;

    private final DCPLog mLog;
    private final CheckTimeManager mCheckTimeManager;
    private final RequestBuilder mRequestBuilder;
    private final OTARPC.Factory mOTARPCFactory;
    private final UpdateCheckResultProcessor mUpdateCheckResultProcessor;
    private final SettingIntegerFactory mSettingIntegerFactory;
    private final SettingLongFactory mSettingLongFactory;

    /**
     * Resolves each dependency from the injector for this context, then runs member injection on a
     * RoboContextWrapper around the context.
     */
    public OTAUpdateChecker(Context context)
    {
        this(DCPGuiceHelper.getInstance(context, DCPLog.class),
             DCPGuiceHelper.getInstance(context, CheckTimeManager.class),
             DCPGuiceHelper.getInstance(context, RequestBuilder.class),
             DCPGuiceHelper.getInstance(context, OTARPC.Factory.class),
             DCPGuiceHelper.getInstance(context, UpdateCheckResultProcessor.class),
             DCPGuiceHelper.getInstance(context, SettingIntegerFactory.class),
             DCPGuiceHelper.getInstance(context, SettingLongFactory.class));
        DCPGuiceHelper.injectMembers(new RoboContextWrapper(context), this);
    }

    /**
     * @param log provides logging
     * @param checkTimeManager
     * @param requestBuilder
     * @param OTARPCFactory
     * @param updateCheckResultProcessor is responsible for processing the output of
     * {@link RPC#makeRequest}
     * @see UpdateCheckResultProcessor
     */
    @Inject
    public OTAUpdateChecker(final DCPLog log, final CheckTimeManager checkTimeManager,
                            final RequestBuilder requestBuilder, final OTARPC.Factory OTARPCFactory,
                            final UpdateCheckResultProcessor updateCheckResultProcessor,
                            final SettingIntegerFactory integerSettingFactory,
                            final SettingLongFactory longSettingFactory)
    {
        mLog = log;
        mCheckTimeManager = checkTimeManager;
        mRequestBuilder = requestBuilder;
        mOTARPCFactory = OTARPCFactory;
        mUpdateCheckResultProcessor = updateCheckResultProcessor;
        mSettingIntegerFactory = integerSettingFactory;
        mSettingLongFactory = longSettingFactory;
    }

    /**
     * @param reason The reason for the update check.
     * @param types The update types that should be checked for.
     * @return an empty list if there are no updates or the check failed.
     */
    public List<UpdateManifest> check(UpdateCheckReason reason, UpdateType... types)
    {
        mLog.pushThreadLocalTag("UpdateChecker");
        try {
            // Counting starts at 0, so the first pass through handleMissingCredentialsException
            // compares 0 with the allowed retry count.
            return checkImpl(reason, 0, types);
        } finally {
            mLog.popThreadLocalTag("UpdateChecker");
        }
    }

    private List<UpdateManifest> checkImpl(UpdateCheckReason reason, int attemptNumber, UpdateType... types)
    {
        mLog.i("Checking for updates (%s) because %s", StringUtils.join(", ", types), reason.name());
        final ExecutionResult<GetUpdateContainer> updateResult;
        try {
            updateResult = makeRPCRequest(types);
        } catch (ServiceThrottlingException e) {
            mLog.i(e, "Failed to check for updates, due to the service throttling the request.");
            // Since we were throttled we need to reset the next check time to at least wait for the throttle to expire.
            mCheckTimeManager.setNextCheckTimeUsingOffset(e.getTimeoutMillis());
            return new ArrayList<UpdateManifest>();
        } catch (OTARPC.OTAMissingCredentialsException e) {
            // The returned list comes from the recursive retry, or is empty once the retries are
            // used up.
            return handleMissingCredentialsException(reason, attemptNumber, e, types);
        } catch (OTAServiceErrorException e) {
            mLog.i(e, "Failed to check for updates due to a service (5xx) error.");
            // Since there was a service error we need to reset the next check time to the default interval.
            mCheckTimeManager.setNextCheckTimeUsingDefaultOffset();
            return new ArrayList<UpdateManifest>();
        } catch (OTAClientErrorException e) {
            mLog.wtf(e, "Failed to check for updates due to a client (4xx) error.");
            // there was a client error, we need to reset the next check time to the default interval so we don't
            // consistently fail every time.
            mCheckTimeManager.setNextCheckTimeUsingDefaultOffset();
            return new ArrayList<UpdateManifest>();
        } catch (IOException e) {
            mLog.i(e, "Failed to check for updates, due to a network error");
            return new ArrayList<UpdateManifest>();
        }

        // Only a request that returned normally reaches the result processor.
        final List<UpdateManifest> updates = mUpdateCheckResultProcessor.processResult(reason, updateResult);

        if (updates.isEmpty()) {
            mLog.i("No updates found");
        }

        return updates;
    }

    private ExecutionResult<GetUpdateContainer> makeRPCRequest(UpdateType[] types) throws IOException {
        // Re-read on every call, so a changed setting takes effect on the next check.
        final int totalAllowedAttempts =
                mSettingIntegerFactory.create(NO_CREDENTIALS_RETRY_ATTEMPTS, NO_CREDENTIALS_RETRY_ATTEMPTS_DEFAULT)
                                      .getValue();
        // The request is built once and sent again on each attempt, so retries do not regenerate
        // the inventory or dimensions.
        final AuthenticatedDeviceGetUpdatesQueryInput request =  mRequestBuilder.build(types);
        // Example with the default of 5: attempts 1 to 4 log a warning and retry at once with no
        // sleep, and attempt 5 logs an error and rethrows.
        for (int attempt = 1; attempt <= totalAllowedAttempts; ++attempt) {
            try {
                // A new RPC is created on each attempt, so each attempt binds to the account that
                // is current at that moment.
                RPC rpc = mOTARPCFactory.createWithCurrentAccount();
                final ExecutionResult<GetUpdateContainer> updateResult =
                        rpc.makeRequest(REQUEST_PATH, request, OTACallMetadata.GET_UPDATES, null);
                return updateResult;
            } catch (IOException e) {
                // Some other fatal error
                if (!(e.getCause() instanceof NoCredentialsException)) {
                    throw e;
                }

                if (attempt < totalAllowedAttempts) {
                    mLog.w(String.format("Received no credentials exception, attempt number %d, retrying",
                                         attempt));
                } else {
                    mLog.e(e, String.format("Received no credentials exception, attempt number %d, final attempt " +
                                            "failing check", attempt));
                    throw e;
                }
            }
        }
        // Every loop pass returns or throws, so this is reached only when the attempt setting is
        // zero or negative.
        throw new IllegalStateException("makeRPCRequest loop should either return or throw");
    }

    private List<UpdateManifest> handleMissingCredentialsException(UpdateCheckReason reason, int attemptNumber,
                                                                   OTARPC.OTAMissingCredentialsException failure,
                                                                   UpdateType... types)
    {
        // Retry the whole check after the configured sleep, up to the configured number of retries.
        final int totalAllowedAttempts =
                mSettingIntegerFactory.create(NUMBER_OF_ALLOWED_RETRIES_FOR_MISSING_CREDENTIALS, 1).getValue();

        // Example with 1 allowed: attempt 0 sleeps and re-runs as attempt 1, and then 1 >= 1 gives
        // up and returns an empty list.
        if (attemptNumber >= totalAllowedAttempts) {
            mLog.wtf(failure, "Failed to check for updates due to missing credentials (%d retry attempts " +
                              "made out of %d allowed).", attemptNumber, totalAllowedAttempts);
            return new ArrayList<UpdateManifest>();
        } else {
            try {
                final long retrySleepMillis =
                        mSettingLongFactory.create(SLEEP_TIME_MILLIS_BETWEEN_MISSING_CREDENTIALS_RETRIES,
                                                   SLEEP_TIME_DEFAULT).getValue();
                mLog.i(failure, "Cannot check for updates due to missing credentials (%d retry attempts " +
                                 "made out of %d allowed). Retrying in %d seconds.", attemptNumber, totalAllowedAttempts,
                       TimeUnit.SECONDS.convert(retrySleepMillis, TimeUnit.MILLISECONDS));
                Thread.sleep(retrySleepMillis);
                // Recursion depth is bounded by the retry setting, and each level rebuilds the
                // request from scratch.
                return checkImpl(reason, attemptNumber + 1, types);
            } catch (InterruptedException ex) {
                mLog.wtf(failure, "InterruptedException while processing missing credentials case.");
                // Restores the interrupt flag, which catching InterruptedException cleared, so
                // code further up still sees the interruption.
                Thread.currentThread().interrupt();
                return new ArrayList<UpdateManifest>();
            }
        }
    }
}
