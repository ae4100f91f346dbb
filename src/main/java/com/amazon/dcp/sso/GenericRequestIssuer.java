/*
 * Builds an authenticated web request from a caller-supplied URI, verb string, header map and
 * body, sends it asynchronously, and reports the outcome to an IWebserviceCallback.
 * issueGenericWebRequest wraps the callback and validates and builds the request through
 * generateWebRequest. Only when that succeeds does it hand the request and a new
 * GenericWebResponseParser to invokeWebRequest. The listener holds that same parser instance, so
 * on completion it can read the headers and status code the parser recorded. The listener maps
 * each call outcome onto one callback method, and the wrapper logs and swallows runtime exceptions
 * thrown by the callback's own implementation.
 */
package com.amazon.dcp.sso;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.DraroRa.Common.HttpVerb;
import com.DraroRa.Common.IWebResponseParser;
import com.DraroRa.Common.ParseError;
import com.DraroRa.Common.WebRequest;
import com.DraroRa.Common.WebResponseHeaders;
import com.DraroRa.DCP.Authentication.DefaultAmazonWebserviceCallListener;
import com.DraroRa.DCP.Authentication.IAmazonWebserviceCallListener;
import com.amazon.dcp.framework.AsyncAmazonWebserviceCaller;
import com.amazon.dcp.framework.GenericWebResponseParser;

import java.util.HashMap;
import java.util.Map;

public class GenericRequestIssuer {

    /**
     * The fully qualified class name, shared by the nested classes so all log lines carry one tag.
     */
    private static final String TAG = GenericRequestIssuer.class.getName();

    private final Context mContext;
    /**
     * Null when the one-argument constructor is used; it is passed unchanged to every caller that
     * invokeWebRequest creates.
     */
    private final Account mAccount;

    public GenericRequestIssuer(Context context) {
        this(context, null);
    }

    public GenericRequestIssuer(Context context, Account account) {
        this.mContext = context;
        this.mAccount = account;
    }

    /**
     * Returns as soon as the call is started, and the result arrives later through the callback; a
     * RemoteException here can only come from reporting an invalid request.
     */
    public void issueGenericWebRequest(final Uri serviceUri, final String verb, Map headers, byte[] body,
            IWebserviceCallback callback) throws RemoteException {
        Log.i(TAG, "Making a request to webservice: " + serviceUri.toString());

        final WebserviceCallbackWrapper callbackWrapper = new WebserviceCallbackWrapper(callback);

        final WebRequest genericWebRequest = generateWebRequest(serviceUri, verb, headers, body, callback);

        // Null means generateWebRequest has already sent onInvalidRequest, so nothing is sent and
        // no other callback fires.
        if (genericWebRequest != null) {
            final GenericWebResponseParser responseParser = new GenericWebResponseParser();
            invokeWebRequest(genericWebRequest, responseParser,
                    new GetCredentialsWebserviceListener(callbackWrapper, responseParser));
        }
    }

    private WebRequest generateWebRequest(final Uri serviceUri, final String verb, final Map headers, final byte[] body,
            IWebserviceCallback callback) throws RemoteException {
        WebRequest genericWebRequest = new WebRequest();
        genericWebRequest.setAuthenticationRequired(true);
        genericWebRequest.setUrl(serviceUri.toString());

        // The verb is matched without regard to case, so "post" becomes HttpVerbPost, while any
        // verb other than POST or GET (for example "PUT") rejects the whole request.
        if ("POST".equalsIgnoreCase(verb)) {
            genericWebRequest.setVerb(HttpVerb.HttpVerbPost);
        } else if ("GET".equalsIgnoreCase(verb)) {
            genericWebRequest.setVerb(HttpVerb.HttpVerbGet);
        } else {
            Log.e(TAG, String.format("Generate WebRequest failed because %s is an unrecongized verb", verb));
            callback.onInvalidRequest();
            return null;
        }

        // Each entry needs both a String key and a String value. For example, with {"Accept"="x",
        // "Retries"=3}, Accept is set and then the request is abandoned at Retries. Headers that
        // were already set are dropped along with the request.
        for (Object entryObj : headers.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObj;
            if (entry.getKey() instanceof String && entry.getValue() instanceof String) {
                genericWebRequest.setHeader((String) entry.getKey(), (String) entry.getValue());
            } else {
                Log.e(TAG, "Generate WebRequest failed because the key is or value is not a String");
                callback.onInvalidRequest();
                return null;
            }
        }

        // The body must be non-null because its length is read; an empty array gives a zero-length
        // body.
        genericWebRequest.setBody(body, body.length);
        return genericWebRequest;
    }

    /**
     * Protected, so a subclass can replace how the built request is dispatched.
     */
    protected void invokeWebRequest(WebRequest genericWebRequest, IWebResponseParser responseParser,
            IAmazonWebserviceCallListener callListener) {
        // A new caller is created for each request and bound to this issuer's context and account.
        AsyncAmazonWebserviceCaller caller = new AsyncAmazonWebserviceCaller(mContext, mAccount);

        // The legacy authentication flag is set before createCall, so it applies to the call that
        // is created.
        caller.setUseLegacyAuthentication(true);
        caller.createCall(genericWebRequest, responseParser, callListener).call();
    }

    /**
     * Non-static because its constructor reads the outer instance's mContext.
     */
    public class WebserviceCallbackWrapper implements IWebserviceCallback {

        private final IWebserviceCallback mCallback;
        private final String mCallingPackageName;

        WebserviceCallbackWrapper(IWebserviceCallback callback) {
            this.mCallback = callback;
            // Resolved once at construction and used only to name the caller in log messages.
            this.mCallingPackageName = ServiceHelper.getPackageNameFromUID(mContext);
        }

        @Override
        public IBinder asBinder() {
            // No binder is returned; this wrapper is only handed to the in-process listener, not
            // passed across processes.
            return null;
        }

        @Override
        public void onResponseReceived(long statusCode, Map headers, byte[] body) throws RemoteException {
            // A RuntimeException from the callback is logged and swallowed, while a
            // RemoteException still propagates to the listener, which logs it.
            try {
                mCallback.onResponseReceived(statusCode, headers, body);
            } catch (RuntimeException e) {
                Log.e(TAG, mCallingPackageName
                        + " caused the following exception in it's onResponseReceived implementation", e);
            }
        }

        @Override
        public void onNetworkError() throws RemoteException {
            try {
                mCallback.onNetworkError();
            } catch (RuntimeException e) {
                Log.e(TAG, mCallingPackageName + " caused the following exception in it's onNetworkError implementation",
                        e);
            }
        }

        @Override
        public void onAuthenticationFailed() throws RemoteException {
            try {
                mCallback.onAuthenticationFailed();
            } catch (RuntimeException e) {
                Log.e(TAG, mCallingPackageName
                        + " caused the following exception in it's onAuthenticationFailed implementation", e);
            }
        }

        @Override
        public void onBadResponse() throws RemoteException {
            try {
                mCallback.onBadResponse();
            } catch (RuntimeException e) {
                Log.e(TAG, mCallingPackageName + " caused the following exception in it's onBadResponse implementation",
                        e);
            }
        }

        @Override
        public void onInvalidRequest() throws RemoteException {
            try {
                mCallback.onInvalidRequest();
            } catch (RuntimeException e) {
                Log.e(TAG, mCallingPackageName + " caused the following exception in it's onInvalidRequest implementation",
                        e);
            }
        }
    }

    /**
     * Static, so it holds only what it is given. It translates caller events into callback
     * methods: authentication failure goes to onAuthenticationFailed, a parse error to
     * onBadResponse, completion to onResponseReceived, and network failure to onNetworkError.
     */
    private static class GetCredentialsWebserviceListener extends DefaultAmazonWebserviceCallListener {
        private final IWebserviceCallback mCallback;
        private final GenericWebResponseParser mResponseParser;

        public GetCredentialsWebserviceListener(IWebserviceCallback callback, GenericWebResponseParser responseParser) {
            this.mCallback = callback;
            this.mResponseParser = responseParser;
        }

        @Override
        public void onAuthenticationFailed() {
            try {
                mCallback.onAuthenticationFailed();
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to notify the sub-authenticator of exchange token's authentication failure");
            }
        }

        @Override
        public void onParseError(ParseError error) {
            try {
                mCallback.onBadResponse();
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to notify the sub-authenticator of exchange token's parsing failure");
            }
        }

        @Override
        public void onResponseComplete(Object response) {
            // The cast assumes the parser's result is the raw response body as bytes.
            byte[] responseBytes = (byte[]) response;

            WebResponseHeaders responseHeaders = mResponseParser.getWebResponseHeaders();
            Log.i(TAG, "Successfully completed request to generated web request");
            Map handlerResponseHeaders = new HashMap();
            // Headers are copied by index into a plain map, so a repeated header name keeps only
            // its last value. For example, two Set-Cookie headers yield one entry.
            for (int i = 0; i < responseHeaders.getNumHeaders(); i++) {
                handlerResponseHeaders.put(responseHeaders.getHeaderName(i), responseHeaders.getHeaderValue(i));
            }

            try {
                // The status code comes from the headers the shared parser recorded, not from the
                // response object.
                mCallback.onResponseReceived(responseHeaders.getStatusCode(), handlerResponseHeaders, responseBytes);
            } catch (RemoteException e) {
                Log.e(TAG, "On response received remote callback failed");
            }
        }

        @Override
        public void onNetworkFailure() {
            try {
                mCallback.onNetworkError();
            } catch (RemoteException e) {
                Log.e(TAG, "On network error remote callback failed");
            }
        }
    }
}
