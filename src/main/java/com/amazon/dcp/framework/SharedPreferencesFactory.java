package com.amazon.dcp.framework;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.com.google.inject.Inject;

/**
 * Opens shared preferences by name, so the files can be replaced through injection.
 */
public class SharedPreferencesFactory {
    private final Context mContext;

    @Inject
    public SharedPreferencesFactory(Context context) {
        mContext = context;
    }

    public SharedPreferences create(String name) {
        return create(name, Context.MODE_PRIVATE);
    }

    public SharedPreferences create(String name, int mode) {
        return mContext.getSharedPreferences(name, mode);
    }
}
