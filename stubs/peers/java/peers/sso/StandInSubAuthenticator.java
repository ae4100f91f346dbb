// Stand-in for a sub-authenticator peer app (action com.amazon.dcp.sso.AccountSubAuthenticator): gets a
// token by posting the token type to the token exchange URL the run gives, through the app's
// IAmazonAccountAuthenticator; stores and returns the answer's body as the token.
package peers.sso;

import android.accounts.AccountManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.amazon.dcp.sso.IAmazonAccountAuthenticator;
import com.amazon.dcp.sso.ISubAuthenticator;
import com.amazon.dcp.sso.ISubAuthenticatorResponse;
import com.amazon.dcp.sso.IWebserviceCallback;

import java.util.HashMap;
import java.util.Map;

public class StandInSubAuthenticator extends ISubAuthenticator.Stub {
    private final String mExchangeUrl;

    public StandInSubAuthenticator(String exchangeUrl) {
        mExchangeUrl = exchangeUrl;
    }

    @Override
    public void getAuthToken(final ISubAuthenticatorResponse response, String accountType, String accountName,
            final String tokenType, Bundle options, final IAmazonAccountAuthenticator authenticator) throws RemoteException {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("x-token-type", tokenType);
        // Ignores the account and options; each token type is fetched by the same post of the
        // bytes of "exchange", differing only in its x-token-type header.
        authenticator.callGetCredentialsWebservice(Uri.parse(mExchangeUrl), "post", headers, "exchange".getBytes(),
                new IWebserviceCallback.Stub() {
                    @Override
                    public void onResponseReceived(long statusCode, Map headers, byte[] body) throws RemoteException {
                        String token = new String(body);
                        authenticator.storeToken(tokenType, token);
                        Bundle result = new Bundle();
                        result.putString(AccountManager.KEY_AUTHTOKEN, token);
                        response.onResult(result);
                    }

                    @Override
                    public void onNetworkError() throws RemoteException {
                        response.onError(AccountManager.ERROR_CODE_NETWORK_ERROR, "network");
                    }

                    @Override
                    public void onAuthenticationFailed() throws RemoteException {
                        response.onError(AccountManager.ERROR_CODE_BAD_AUTHENTICATION, "authentication");
                    }

                    @Override
                    public void onBadResponse() throws RemoteException {
                        response.onError(AccountManager.ERROR_CODE_INVALID_RESPONSE, "bad response");
                    }

                    @Override
                    public void onInvalidRequest() throws RemoteException {
                        response.onError(AccountManager.ERROR_CODE_BAD_REQUEST, "invalid request");
                    }
                });
    }

    @Override
    public void updateAuthToken(ISubAuthenticatorResponse response, String accountType, String accountName,
            String tokenType, Bundle options, IAmazonAccountAuthenticator authenticator) throws RemoteException {
        authenticator.invalidateAuthTokenByTokenType(tokenType);
        getAuthToken(response, accountType, accountName, tokenType, options, authenticator);
    }

    @Override
    public void getAccountRemovalAllowed(ISubAuthenticatorResponse response, String accountType, String accountName)
            throws RemoteException {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        response.onResult(result);
    }
}
