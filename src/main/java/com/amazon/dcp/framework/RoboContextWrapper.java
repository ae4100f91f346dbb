package com.amazon.dcp.framework;

import android.content.Context;
import android.content.ContextWrapper;

import com.amazon.com.google.inject.Key;
import com.amazon.roboguice.util.RoboContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Lets RoboGuice inject with any context: it keeps the context-scoped objects RoboGuice asks a
 * RoboContext for.
 */
public class RoboContextWrapper extends ContextWrapper implements RoboContext {
    private final Map<Key<?>, Object> mScopedObjects = new HashMap<Key<?>, Object>();

    public RoboContextWrapper(Context base) {
        super(base);
    }

    @Override
    public Map<Key<?>, Object> getScopedObjectMap() {
        return mScopedObjects;
    }
}
