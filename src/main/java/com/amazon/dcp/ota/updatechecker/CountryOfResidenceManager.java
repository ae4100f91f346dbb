/*
 * Looks up the current account's country of residence from the customer attribute store's "COR"
 * attribute, blocking until the store's future completes. A null result and the three checked
 * lookup failures are all turned into "unknown", so callers get a string in those cases. The store
 * access sits in a nested wrapper class that is injected, which keeps the static store API out of
 * the main logic.
 */
package com.amazon.dcp.ota.updatechecker;

import android.content.Context;
import android.os.Bundle;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.framework.DCPLog;
import com.amazon.dcp.framework.auth.DcpAccountManager;
import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.MAPCallbackErrorException;
import com.amazon.identity.auth.device.api.MAPFuture;

import java.util.concurrent.ExecutionException;

public class CountryOfResidenceManager
{
    /**
     * Value reported when the attribute is absent or the lookup fails.
     */
    private static final String DEFAULT_COUNTRY_OF_RESIDENCE = "unknown";

    private final DCPLog mLog;
    private final Context mContext;
    private final DcpAccountManager mDcpAccountManager;
    private final CustomerAttributeStoreWrapper mCustomerAttributeStoreWrapper;

    @Inject
    public CountryOfResidenceManager(final DCPLog log, final Context context, final DcpAccountManager dcpAccountManager,
                                     final CustomerAttributeStoreWrapper customerAttributeStoreWrapper)
    {
        mLog = log;
        mContext = context;
        mDcpAccountManager = dcpAccountManager;
        mCustomerAttributeStoreWrapper = customerAttributeStoreWrapper;
    }

    public String getCountryOfResidence()
    {
        try {
            // The account comes from the account manager and is passed straight to the attribute
            // lookup.
            String cor = mCustomerAttributeStoreWrapper.getCountryOfResidence(mContext,
                                                                              mDcpAccountManager.getAccount());
            if (cor == null) {
                cor = DEFAULT_COUNTRY_OF_RESIDENCE;
            }
            return cor;
        } catch (MAPCallbackErrorException e) {
            mLog.e("Failed to retrieve the CoR", e);
        } catch (InterruptedException e) {
            mLog.e("Failed to retrieve the CoR", e);
        } catch (ExecutionException e) {
            // An ExecutionException only wraps the real failure, so its cause is what gets logged.
            mLog.e("Failed to retrieve the CoR", e.getCause());
        }
        // If this code is executing, it means that this function encountered an error.
        // An 'unknown' CoR is sent as a result.
        return DEFAULT_COUNTRY_OF_RESIDENCE;
    }

    // wrapper around the CustomerAttributeStore API
    public static class CustomerAttributeStoreWrapper
    {
        /**
         * Blocks the calling thread until the attribute request finishes, and lets the store's
         * checked exceptions propagate to the caller.
         */
        public String getCountryOfResidence(final Context context, final String account)
                throws MAPCallbackErrorException, InterruptedException, ExecutionException
        {
            CustomerAttributeStore customerAttributeStore = CustomerAttributeStore.getInstance(context);
            // The "COR" attribute is requested for the given account, with no extra options.
            MAPFuture<Bundle> future = customerAttributeStore.getAttribute(account, "COR", null);
            Bundle bundle = future.get();
            // Pulls the attribute value out of the result bundle; the caller replaces a null here
            // with "unknown".
            return CustomerAttributeStore.getValueOrAttributeDefault(bundle);
        }
    }
}
