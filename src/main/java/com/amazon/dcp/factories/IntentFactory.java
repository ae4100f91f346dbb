/*
 * Hands out android.content.Intent objects through instance methods. Each overload passes its
 * arguments straight to the matching Intent constructor and returns the new object; nothing is
 * kept between calls.
 */
package com.amazon.dcp.factories;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentFactory {

    public Intent create() {
        return new Intent();
    }

    /**
     * The result is a separate Intent built from a copy of other's contents.
     */
    public Intent create(final Intent other) {
        return new Intent(other);
    }

    public Intent create(final String action) {
        return new Intent(action);
    }

    public Intent create(final String action, final Uri uri) {
        return new Intent(action, uri);
    }

    public Intent create(final Context packageContext, final Class<?> cls) {
        return new Intent(packageContext, cls);
    }

    public Intent create(final String action, final Uri uri, final Context packageContext,
            final Class<?> cls) {
        return new Intent(action, uri, packageContext, cls);
    }
}
