package com.amazon.dcp.framework;

import android.accounts.Account;
import android.content.Context;

import com.DraroRa.Common.IWebResponseParser;
import com.DraroRa.Common.WebRequest;
import com.DraroRa.DCP.Authentication.IAmazonWebserviceCallListener;
import com.amazon.dcp.sso.AmazonAccountManager;
import com.amazon.dcp.sso.AuthenticationMethodFactory;
import com.amazon.dcp.sso.AuthenticationType;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asynchronous web service caller: call() returns at once; the call (signing included, which must stay off
 * the main thread) runs on a worker thread, which also calls the listener. Requests that need authentication
 * are signed for the account: OAuth, or the legacy ADP scheme after setUseLegacyAuthentication(true).
 */
public class AsyncAmazonWebserviceCaller {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final AuthenticationMethodFactory mSigner;
    private boolean mUseLegacyAuthentication;

    /** Signs for the primary Amazon account. */
    public AsyncAmazonWebserviceCaller(Context context) {
        this(context, AmazonAccountManager.getAmazonAccount(context));
    }

    public AsyncAmazonWebserviceCaller(Context context, Account account) {
        mSigner = new AuthenticationMethodFactory(context, account);
    }

    public void setUseLegacyAuthentication(boolean useLegacyAuthentication) {
        mUseLegacyAuthentication = useLegacyAuthentication;
    }

    public AmazonWebserviceCall createCall(WebRequest request, IWebResponseParser parser,
            IAmazonWebserviceCallListener listener) {
        AuthenticationType type = mUseLegacyAuthentication ? AuthenticationType.ADPAuthenticator : AuthenticationType.OAuth;
        return new AmazonWebserviceCall(request, parser, listener, mSigner, type) {
            @Override
            public void call() {
                EXECUTOR.execute(super::call);
            }
        };
    }
}
