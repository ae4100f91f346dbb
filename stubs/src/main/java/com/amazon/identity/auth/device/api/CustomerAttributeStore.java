// Stand-in for the vendor sign-in library's com.amazon.identity.auth.device.api.CustomerAttributeStore
// (per-account customer attributes such as the country of residence "COR"); members the app calls,
// answered from an in-process table that a run fills with put().
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class CustomerAttributeStore {
    private static final String KEY_VALUE = "value_or_default";
    private static final Map<String, String> sValues = new HashMap<String, String>();

    public static CustomerAttributeStore getInstance(Context context) {
        return new CustomerAttributeStore();
    }

    public static synchronized void put(String account, String key, String value) {
        sValues.put(account + "/" + key, value);
    }

    public MAPFuture<Bundle> getAttribute(String account, String key, Object callback) {
        Bundle bundle = new Bundle();
        synchronized (CustomerAttributeStore.class) {
            bundle.putString(KEY_VALUE, sValues.get(account + "/" + key));
        }
        return new MAPFuture<Bundle>(bundle);
    }

    public static String getValueOrAttributeDefault(Bundle bundle) {
        return bundle == null ? null : bundle.getString(KEY_VALUE);
    }
}
