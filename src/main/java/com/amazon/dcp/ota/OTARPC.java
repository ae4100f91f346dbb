/*
 * The update service's RPC. Its base URL comes from a setting, and requests are signed for the
 * device's current account, which Factory looks up. errorFor reclassifies the base class's errors
 * by HTTP status so callers can tell service, client and throttling failures apart. Factory
 * refuses with OTAMissingCredentialsException when no account is present.
 */
package com.amazon.dcp.ota;

import android.accounts.Account;
import android.content.Context;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.framework.webrpc.RPC;
import com.amazon.dcp.framework.webrpc.ServiceThrottlingException;
import com.amazon.dcp.settings.SettingString;
import com.amazon.dcp.sso.AmazonAccountManager;
import com.amazon.dcp.sso.AuthenticationMethodFactory;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The update service's RPC: requests go to the URL of setting {@link #UPDATE_SERVICE_URL}, signed for
 * the device's account; 5xx answers are {@link OTAServiceErrorException}s, 4xx {@link OTAClientErrorException}s.
 */
public class OTARPC extends RPC {
    /**
     * The URL is read from this setting, which falls back to the built-in default when it is not
     * set.
     */
    static final SettingString UPDATE_SERVICE_URL =
            new SettingString("ota.update_service_url", "https://device-software-tracking.example");

    OTARPC(String baseUrl, AuthenticationMethodFactory signer) {
        super(baseUrl, signer);
    }

    @Override
    protected IOException errorFor(int status, String body, Map<String, List<String>> headers) {
        // The base class builds the error first. Throttling is kept whatever the status: a
        // throttled 503 stays ServiceThrottlingException, any other 503 becomes
        // OTAServiceErrorException(503), a 404 becomes OTAClientErrorException(404), and statuses
        // below 400 keep the base error.
        IOException error = super.errorFor(status, body, headers);
        if (error instanceof ServiceThrottlingException) {
            return error;
        } else if (status >= 500) {
            return new OTAServiceErrorException(error.getMessage(), status);
        } else if (status >= 400) {
            return new OTAClientErrorException(error.getMessage(), status);
        }
        return error;
    }

    /** The device has no account to sign the update check for. */
    public static class OTAMissingCredentialsException extends IOException {
        private static final long serialVersionUID = 1L;

        public OTAMissingCredentialsException(String message) {
            super(message);
        }
    }

    public static class Factory {
        private final Context mContext;

        @Inject
        public Factory(Context context) {
            mContext = context;
        }

        /**
         * The account and setting are read on each call, so every new RPC uses the current account
         * and URL. With no account, this fails before any request is made.
         */
        public RPC createWithCurrentAccount() throws OTAMissingCredentialsException {
            Account account = AmazonAccountManager.getAmazonAccount(mContext);
            if (account == null) {
                throw new OTAMissingCredentialsException("No account to sign the update check with");
            }
            return new OTARPC(UPDATE_SERVICE_URL.getValue(), new AuthenticationMethodFactory(mContext, account));
        }
    }
}
