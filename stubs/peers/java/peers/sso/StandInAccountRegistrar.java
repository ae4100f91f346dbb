// Stand-in for the account registrar peer app (action com.amazon.dcp.sso.action.AmazonAccountRegistrar):
// answers register/updateCredentials with the account and user data the run gives, or a failure code,
// and deregister with success. Records the calls it gets.
package peers.sso;

import android.os.Bundle;
import android.os.RemoteException;

import com.amazon.dcp.sso.IAccountRegistrar;
import com.amazon.dcp.sso.IAccountRegistrarAuthenticator;
import com.amazon.dcp.sso.IAccountRegistrarResponse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInAccountRegistrar extends IAccountRegistrar.Stub {
    public final List<String> calls = new CopyOnWriteArrayList<String>();
    public String accountName = "device-1";
    public Bundle userData = new Bundle();
    /** Non-zero: answer failure(code) instead. */
    public int failureCode;

    @Override
    public void register(IAccountRegistrarResponse response, Bundle options, IAccountRegistrarAuthenticator authenticator)
            throws RemoteException {
        calls.add("register");
        // Ignores options and the authenticator, and always names the account type
        // com.amazon.account with accountName.
        answer(response, "com.amazon.account", accountName);
    }

    @Override
    public void updateCredentials(IAccountRegistrarResponse response, String accountType, String accountName, Bundle options,
            IAccountRegistrarAuthenticator authenticator) throws RemoteException {
        calls.add("updateCredentials " + accountName);
        answer(response, accountType, accountName);
    }

    @Override
    public void deregister(IAccountRegistrarResponse response, String accountType, String accountName,
            IAccountRegistrarAuthenticator authenticator) throws RemoteException {
        calls.add("deregister " + accountName);
        answer(response, accountType, accountName);
    }

    /**
     * Answers on the caller's thread with a copy of userData.
     */
    private void answer(IAccountRegistrarResponse response, String type, String name) throws RemoteException {
        if (failureCode != 0) {
            response.failure(failureCode);
        } else {
            response.success(type, name, new Bundle(userData));
        }
    }
}
