// Stands in for the device credential/signing service of the sign-in component (binder
// com.amazon.dcp.sso.IRequestAuthenticationMethod, action com.amazon.dcp.sso.action.GET_DEVICE_CREDENTIALS):
// a fixed ADP token, request parameters as headers, and SHA256withRSA signatures with a key it makes.
// Runs register it with the Robolectric host for the bind intents the app uses.
package peers;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.amazon.dcp.sso.IRequestAuthenticationMethod;
import com.amazon.dcp.sso.ReturnValueOrError;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public class CredentialServicePeer extends IRequestAuthenticationMethod.Stub {
    public static final String ACTION = "com.amazon.dcp.sso.action.GET_DEVICE_CREDENTIALS";
    public static final String TOKEN = "peer-adp-token";
    public static final String PACKAGE = "com.amazon.sso";
    public final KeyPair keys;

    /**
     * Each instance makes a new RSA pair, so its digests verify only with this instance's keys.
     */
    public CredentialServicePeer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    /**
     * Installs the service as package com.amazon.sso and makes binds reach it: binds aimed at that
     * component, and binds of the given intents.
     */
    public CredentialServicePeer register(Intent... otherBindIntents) {
        ComponentName component = new ComponentName(PACKAGE, "com.amazon.dcp.sso.AuthenticatedRequestService");
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(component);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setComponent(component), component, this);
        for (Intent intent : otherBindIntents) {
            Shadows.shadowOf(RuntimeEnvironment.getApplication())
                    .setComponentNameAndServiceForBindServiceForIntent(intent, component, this);
        }
        return this;
    }

    public String sign(byte[] data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data);
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    /**
     * Ignores the account, type, headers and body: every request gets TOKEN and "<verb> <uri>".
     */
    @Override
    public ReturnValueOrError getAuthenticationParametersForRequest(String authenticationType, String accountType,
            String accountName, Uri uri, String httpVerb, Map<String, String> headers, byte[] body) {
        Bundle parameters = new Bundle();
        parameters.putString("x-adp-token", TOKEN);
        parameters.putString("x-adp-request", httpVerb + " " + uri);
        return new ReturnValueOrError(parameters);
    }

    /**
     * Ignores the algorithm and always signs with SHA256withRSA; a failure returns error code 1
     * with the exception's text.
     */
    @Override
    public ReturnValueOrError signCorpus(String algorithm, String accountType, String accountName, byte[] corpus) {
        try {
            Bundle result = new Bundle();
            result.putString("token", TOKEN);
            result.putString("digest", sign(corpus));
            return new ReturnValueOrError(result);
        } catch (Exception e) {
            return new ReturnValueOrError(1, e.toString());
        }
    }

    /**
     * TOKEN for any account.
     */
    @Override
    public String getAdpToken(String accountType, String accountName) {
        return TOKEN;
    }
}
