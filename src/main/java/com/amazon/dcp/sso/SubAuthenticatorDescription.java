package com.amazon.dcp.sso;

import android.content.ComponentName;

import java.util.List;

/**
 * One sub-authenticator service and the token types it issues. A DMS one is served in process.
 */
public class SubAuthenticatorDescription {
    public final String packageName;
    public final String className;
    public final boolean isDMS;
    public final List<String> tokenTypes;

    public SubAuthenticatorDescription(final String packageName, final String className, final boolean isDMS,
            final List<String> tokenTypes) {
        this.packageName = packageName;
        this.className = className;
        this.isDMS = isDMS;
        this.tokenTypes = tokenTypes;
    }

    public ComponentName getComponentName() {
        return new ComponentName(packageName, className);
    }
}
