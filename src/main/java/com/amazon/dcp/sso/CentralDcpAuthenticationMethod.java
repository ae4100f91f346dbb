/*
 * Obtains authentication parameters for an HTTP request by binding to a central credential service
 * found on the device and asking it over a binder interface. getAuthenticationBundle refuses to
 * run on the main thread, locates the service through the nested intent factory, and hands a
 * SyncBoundServiceCaller an anonymous callback that makes the remote call. The callback stores its
 * answer in a shared AtomicReference, which the calling thread reads after run returns. A missing
 * answer, an error with code 2, and an error with any other code each become a different
 * exception.
 */
package com.amazon.dcp.sso;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.dcp.framework.SyncBoundServiceCaller;
import com.amazon.identity.auth.request.NoCredentialsException;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

class CentralDcpAuthenticationMethod
        extends AuthenticationMethod
{
    /**
     * Ten seconds expressed in milliseconds, which is 10000, the wait passed to the caller's run.
     */
    public static final long DEFAULT_CONNECT_TO_DCP_TIMEOUT = TimeUnit.MILLISECONDS
            .convert(10L, TimeUnit.SECONDS);

    private static final String TAG = CentralDcpAuthenticationMethod.class.getName();

    private final Context mContext;


    /**
     * Both constructors pass their arguments to the superclass unchanged and keep the context for
     * finding and binding the service. They differ only in whether the authentication type arrives
     * as the enum or as its string value.
     */
    CentralDcpAuthenticationMethod(Context applicationContext, String httpVerb, Account account,
            AuthenticationType authenticationType)
    {
        super(applicationContext, httpVerb, account, authenticationType);
        mContext = applicationContext;
    }

    CentralDcpAuthenticationMethod(Context applicationContext, String httpVerb, Account account,
            String authenticationType)
    {
        super(applicationContext, httpVerb, account, authenticationType);

        mContext = applicationContext;
    }

    @Override
    protected Bundle getAuthenticationBundle(final IRequestAdapter request) throws IOException
    {
        // Compares thread ids. A call from the main thread fails at once with
        // IllegalStateException, before any lookup or binding is attempted.
        long mainThreadId = Looper.getMainLooper().getThread().getId();
        boolean onMainThread = Thread.currentThread().getId() == mainThreadId;

        if (onMainThread) {
            throw new IllegalStateException(
                    "You cannot authenticate this request on the main thread!");
        }

        // A null factory means no matching service component was found on the device. That case is
        // reported as an IOException, the method's declared checked failure.
        AuthenticatedRequestServiceIntentFactory findAuthRequestService = AuthenticatedRequestServiceIntentFactory.findAuthRequestService(mContext);
        if (findAuthRequestService == null) {
            throw new IOException("A Central device credential location cannot be found");
        }

        // The callback writes this and the calling thread reads it after run returns. It stays
        // null if the remote call threw a RemoteException or was never made.
        final AtomicReference<ReturnValueOrError> requestAuthVal = new AtomicReference<ReturnValueOrError>();
        SyncBoundServiceCaller caller = new SyncBoundServiceCaller(mContext,
                findAuthRequestService.buildIntentForService(), Context.BIND_AUTO_CREATE)
        {
            @Override
            protected void useService(IBinder boundService)
            {
                IRequestAuthenticationMethod authClient = IRequestAuthenticationMethod.Stub
                        .asInterface(boundService);
                String authenticationType = CentralDcpAuthenticationMethod.this.getAuthenticationType();
                Account account = CentralDcpAuthenticationMethod.this.getAccount();
                // When the account is null, both the account type and the account name are sent to
                // the service as null.
                String accountType = null;
                if (account != null) {
                    accountType = account.type;
                }
                String accountName = null;
                if (account != null) {
                    accountName = account.name;
                }

                Uri serviceUri = request.getUri();
                String httpVerb = request.getHttpVerb();
                // OAuth requests send neither headers nor body.
                Map<String, String> headers = Collections.emptyMap();
                byte[] authBody = new byte[0];
                // For OAuth, the empty map and zero-length array set above are sent. Any other
                // type forwards the request's own headers and body.
                if (!AuthenticationType.OAuth.getValue().equals(authenticationType)) {
                    headers = request.getHeaders();
                    authBody = request.getBody();
                }
                try {
                    ReturnValueOrError result = authClient.getAuthenticationParametersForRequest(
                            authenticationType, accountType, accountName,
                            serviceUri, httpVerb, headers, authBody);
                    Log.v(TAG, "Received response from central credential store");
                    requestAuthVal.set(result);
                } catch (RemoteException rE) {
                    Log.e(TAG, "Could not receive request authentication from dcp!", rE);
                }
                // Called whether the remote call returned or threw a RemoteException, so the
                // service is released on both paths.
                doneUsingService();
            }
        };
        long timeout = DEFAULT_CONNECT_TO_DCP_TIMEOUT;
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;

        caller.run(Long.valueOf(timeout), timeUnit);

        // A null here covers both a connection that never delivered an answer and a
        // RemoteException inside the callback.
        ReturnValueOrError authResult = requestAuthVal.get();
        if (authResult == null) {
            throw new IOException("Connection to DCP timedout");
        }
        if (!authResult.isError()) {
            return authResult.getResponse();
        }

        String responseMessage = authResult.getResponseMessage();
        // An error with code 2 becomes a NoCredentialsException. Any other code, for example 1 or
        // 3, becomes an IllegalArgumentException carrying the service's message.
        switch (authResult.getResponseCode())
        {
            default:
                throw new IllegalArgumentException(responseMessage);
            case 2:
                throw new NoCredentialsException(responseMessage);
        }
    }

    /**
     * Wraps the component found under the service name and builds the intent used to bind it. The
     * constructor is private, so instances come only from findAuthRequestService, which returns
     * null instead of a factory with no component.
     */
    private static final class AuthenticatedRequestServiceIntentFactory
            extends DCPIntentFactory
    {
        public static AuthenticatedRequestServiceIntentFactory findAuthRequestService(
                Context context)
        {
            ComponentName authServiceComp = findDCPComponent(context,
                    "com.amazon.dcp.sso.AuthenticatedRequestService", SERVICE_FINDER);
            if (authServiceComp == null) {
                return null;
            }
            return new AuthenticatedRequestServiceIntentFactory(authServiceComp);
        }

        private AuthenticatedRequestServiceIntentFactory(ComponentName componentName)
        {
            super(componentName);
        }

        public Intent buildIntentForService()
        {
            return buildIntent("com.amazon.dcp.sso.action.GET_DEVICE_CREDENTIALS");
        }
    }
}
