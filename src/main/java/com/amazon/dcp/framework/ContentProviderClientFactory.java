package com.amazon.dcp.framework;

import android.content.ContentProviderClient;
import android.content.Context;

import com.amazon.com.google.inject.Inject;

public class ContentProviderClientFactory {
    private final Context mContext;

    @Inject
    public ContentProviderClientFactory(Context context) {
        mContext = context;
    }

    /** @return a client for the provider, or null if there is none; the caller releases it */
    public ContentProviderClient acquire(String authority) {
        return mContext.getContentResolver().acquireContentProviderClient(authority);
    }
}
