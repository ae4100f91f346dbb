/*
 * Finds sub-authenticator services installed on the device, keeps those whose package signature
 * matches this app's, and answers which one issues a given token type. rescan queries the package
 * manager for the action with meta-data, builds a fresh list and swaps it in whole. Because of
 * that swap, lookups need no lock and see either the old list or the new one. Until the first
 * rescan the list is empty, so every lookup returns null.
 */
package com.amazon.dcp.sso;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The installed sub-authenticators: services for the action com.amazon.dcp.sso.AccountSubAuthenticator
 * whose meta-data "com.amazon.dcp.sso.tokentypes" lists their token types (comma separated) and
 * whose boolean "com.amazon.dcp.sso.dms" marks a DMS one. Only packages signed like this app count.
 */
public class SubAuthenticatorRegistry {
    private static final String TAG = SubAuthenticatorRegistry.class.getName();
    static final String ACTION = "com.amazon.dcp.sso.AccountSubAuthenticator";

    private final Context mContext;
    /**
     * Replaced wholesale and never changed in place; volatile makes the new list visible to other
     * threads as soon as it is assigned.
     */
    private volatile List<SubAuthenticatorDescription> mSubAuthenticators = new ArrayList<SubAuthenticatorDescription>();

    public SubAuthenticatorRegistry(final Context context) {
        mContext = context;
    }

    public void rescan() {
        List<SubAuthenticatorDescription> found = new ArrayList<SubAuthenticatorDescription>();
        List<ResolveInfo> infos = mContext.getPackageManager().queryIntentServices(new Intent(ACTION),
                PackageManager.GET_META_DATA);
        for (ResolveInfo info : infos) {
            ServiceInfo service = info.serviceInfo;
            Bundle meta = service.metaData;
            String types = meta == null ? null : meta.getString("com.amazon.dcp.sso.tokentypes");
            // A service with no meta-data, or without the token-type key, is logged and skipped
            // rather than failing the scan.
            if (types == null) {
                Log.w(TAG, service.packageName + " declares no token types");
                continue;
            }
            SubAuthenticatorDescription desc = new SubAuthenticatorDescription(service.packageName, service.name,
                    meta.getBoolean("com.amazon.dcp.sso.dms", false), Arrays.asList(types.split("\\s*,\\s*")));
            try {
                // A signature mismatch only logs and drops this service; the scan goes on with the
                // rest.
                checkSignature(desc);
                found.add(desc);
            } catch (InvalidSubAuthenticatorDefinitionException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        Log.i(TAG, "Found " + found.size() + " sub-authenticators");
        // Assigned last, so readers never see a half-built list.
        mSubAuthenticators = found;
    }

    public List<SubAuthenticatorDescription> getSubAuthenticators() {
        return mSubAuthenticators;
    }

    /** The first sub-authenticator that issues the token type, or null. */
    public SubAuthenticatorDescription getSubAuthenticatorForTokenType(final String tokenType) {
        // Query order settles ties: if two services list the same type, the first one found wins.
        for (SubAuthenticatorDescription desc : mSubAuthenticators) {
            if (desc.tokenTypes.contains(tokenType)) {
                return desc;
            }
        }
        return null;
    }

    public void checkSignature(final SubAuthenticatorDescription desc) throws InvalidSubAuthenticatorDefinitionException {
        // Any result other than SIGNATURE_MATCH fails, including the one for a package that isn't
        // installed.
        if (mContext.getPackageManager().checkSignatures(desc.packageName, mContext.getPackageName())
                != PackageManager.SIGNATURE_MATCH) {
            throw new InvalidSubAuthenticatorDefinitionException(desc.packageName + " is not signed like "
                    + mContext.getPackageName());
        }
    }
}
