package com.amazon.dcp.sso;

import android.content.Context;

/**
 * Device credentials held without an Amazon account, in the shared preferences
 * "anonymous_credentials".
 */
public class AnonymousCredentialsStore {
    private final Context mContext;

    public AnonymousCredentialsStore(final Context context) {
        mContext = context;
    }

    public boolean hasCredentials() {
        return !mContext.getSharedPreferences("anonymous_credentials", Context.MODE_PRIVATE).getAll().isEmpty();
    }
}
