/*
 * Passes an authenticator's result or error straight through to the wrapped system response.
 * Subclasses can override onResult or onError to observe or change the answer before it reaches
 * the inner response, which getInner still exposes.
 */
package com.amazon.dcp.sso;

import android.accounts.AccountAuthenticatorResponse;
import android.os.Bundle;

/**
 * Overridable front of an AccountAuthenticatorResponse, so callers can hook the answer.
 */
public class AccountAuthenticatorResponseWrapper {
    private final AccountAuthenticatorResponse mInner;

    public AccountAuthenticatorResponseWrapper(final AccountAuthenticatorResponse inner) {
        mInner = inner;
    }

    public AccountAuthenticatorResponse getInner() {
        return mInner;
    }

    public void onResult(final Bundle result) {
        mInner.onResult(result);
    }

    public void onError(final int errorCode, final String errorMessage) {
        mInner.onError(errorCode, errorMessage);
    }
}
