/*
 * Renames a device for an account: process rejects a null account or a name the request refuses,
 * otherwise builds a rename request and passes it with a response parser and an anonymous callback
 * to invokeWebRequest, which runs it asynchronously. The callback turns network, authentication,
 * parse and server-reported errors into DeviceRenameError values for the caller's Listener. On
 * success it saves the name returned by the server into the account's user data, then reports that
 * name to the listener.
 */
package com.amazon.dcp.sso;

import android.accounts.Account;
import android.content.Context;
import android.util.Log;

import com.DraroRa.Authentication.RenameDeviceError;
import com.DraroRa.Authentication.RenameDeviceRequest;
import com.DraroRa.Authentication.RenameDeviceResponse;
import com.DraroRa.Authentication.RenameDeviceResponseParser;
import com.DraroRa.Common.ParseError;
import com.DraroRa.Common.WebRequest;
import com.DraroRa.Common.WebResponseParser;
import com.DraroRa.DCP.Authentication.DefaultAmazonWebserviceCallListener;
import com.DraroRa.DCP.Authentication.IAmazonWebserviceCallListener;
import com.amazon.dcp.framework.AsyncAmazonWebserviceCaller;

public class RenameDeviceAction {
    /**
     * Log tag is the fully qualified class name, shared by every log line in this class.
     */
    private static final String TAG = RenameDeviceAction.class.getName();

    private final AccountManagerWrapper mAccountManager;

    private Context mContext;
    /**
     * Gets the wrapper from AccountManagerWrapper.get; if that returns null, the delegated
     * constructor throws.
     */
    public RenameDeviceAction(Context context) {
        this(context, AccountManagerWrapper.get(context));
    }

    /**
     * Both arguments are checked here, so later code never tests mContext or mAccountManager for
     * null; the listener passed to process is never checked.
     */
    public RenameDeviceAction(final Context context, final AccountManagerWrapper accountManager) {
        if (context == null || accountManager == null) {
            throw new IllegalArgumentException("One or more arguments are null");
        }
        mContext = context;
        mAccountManager = accountManager;
    }

    /**
     * Sends a rename device request and, on success, stores the new device name on the account.
     * The outcome is reported to the listener.
     * @param account
     * @param deviceName
     * @param listener
     */
    public void process(final Account account, final String deviceName, final Listener listener) {
        Log.i(TAG, "Start to process rename device request");
        // A missing account is reported at once, on the calling thread, and no request is sent.
        if (account == null) {
            Log.e(TAG, "No amazon Account.");
            listener.failure(AccountConstants.DeviceRenameError.NO_AMAZON_ACCOUNT);
        } else {
            RenameDeviceRequest request = new RenameDeviceRequest();
            // A false result means the request rejected the name, which gives the same
            // INVALID_INPUT code as the server's invalid-input error, so the caller cannot tell
            // the two apart.
            if (!request.setDeviceName(deviceName)) {
                Log.e(TAG, "The device name is invalid.");
                listener.failure(AccountConstants.DeviceRenameError.INVALID_INPUT);
            } else {
                // These callbacks run after process has returned, which is why account and
                // listener are final and captured here.
                DefaultAmazonWebserviceCallListener errorListener =
                        new DefaultAmazonWebserviceCallListener() {
                            @Override
                            public void onNetworkFailure() {
                                Log.e(TAG, "Network failure performing rename device request");
                                listener.failure(AccountConstants.DeviceRenameError.NETWORK_FAILURE);
                            }

                            @Override
                            public void onAuthenticationFailed() {
                                Log.e(TAG, "Authentication failure performing rename device request");
                                listener.failure(AccountConstants.DeviceRenameError.AUTHENTICATION_FAILED);
                            }

                            @Override
                            public void onParseError(ParseError parseError) {
                                Log.e(TAG, "Parsing failure performing rename device request");
                                listener.failure(AccountConstants.DeviceRenameError.PARSE_ERROR);
                            }

                            @Override
                            public void onResponseComplete(Object response) {
                                Log.i(TAG, "Complete the rename device request");
                                // A null response passes the cast and is handled below as
                                // UNRECOGNIZED; a response of any other type would throw
                                // ClassCastException here.
                                RenameDeviceResponse renameDeviceResponse = (RenameDeviceResponse) response;
                                if (renameDeviceResponse == null) {
                                    Log.e(TAG, "Rename device Error: Unrecognized response");
                                    listener.failure(AccountConstants.DeviceRenameError.UNRECOGNIZED);
                                } else if (renameDeviceResponse.getError() != null) {
                                    RenameDeviceError error = renameDeviceResponse.getError();
                                    // Only two server error types have their own codes; every
                                    // other type becomes UNRECOGNIZED.
                                    switch (error.getType()) {
                                        case RenameDeviceErrorTypeAlreadyUsed:
                                            Log.e(TAG, "Error: The name is already used.");
                                            listener.failure(AccountConstants.DeviceRenameError.NAME_ALREADY_USED);
                                            break;
                                        case RenameDeviceErrorTypeInvalidInput:
                                            Log.e(TAG, "Error: The name is invalid.");
                                            listener.failure(AccountConstants.DeviceRenameError.INVALID_INPUT);
                                            break;
                                        default:
                                            Log.e(TAG, "Error: Unrecognized response");
                                            listener.failure(AccountConstants.DeviceRenameError.UNRECOGNIZED);
                                            break;
                                    }
                                } else {
                                    Log.i(TAG, "Successfully completed the rename device request");
                                    // The stored value is the name in the response, not the
                                    // deviceName argument. It is written before success is called,
                                    // so the listener can already read the new name from the
                                    // account.
                                    mAccountManager.setUserData(account, "com.amazon.dcp.sso.property.devicename", renameDeviceResponse.getDeviceName());
                                    listener.success(renameDeviceResponse.getDeviceName());
                                }
                            }
                        };
                // The parser turns the server reply into the RenameDeviceResponse that
                // onResponseComplete casts; errorListener receives every outcome, not just errors.
                invokeWebRequest(request.getWebRequest(), new RenameDeviceResponseParser(), errorListener, this.mContext);
            }
        }
    }

    /**
     * Callback for the outcome: failure for local or remote errors, success with the name the
     * server confirmed.
     */
    public interface Listener {
        void success(String deviceName);
        void failure(AccountConstants.DeviceRenameError error);
    }

    /**
     * Performs the web request asynchronously.
     * @param webRequest an instance of the request.
     * @param parser the parser belonging to that request.
     * @param errorListener the handler for rename action.
     */
    protected void invokeWebRequest(WebRequest webRequest, WebResponseParser parser,
                                   IAmazonWebserviceCallListener errorListener, Context context) {
        // A new caller is made for each request. createCall binds the request, parser and
        // listener, and call starts it without blocking, so results arrive only through the
        // listener.
        final AsyncAmazonWebserviceCaller caller = new AsyncAmazonWebserviceCaller(context);
        caller.createCall(webRequest, parser, errorListener).call();
    }
}
