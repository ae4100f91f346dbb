package com.amazon.dcp.framework;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Picks implementation classes by key from the class configuration file, the asset
 * "class_configuration.properties" (lines key=fully.qualified.ClassName). A key without an entry,
 * or whose class can't be made, gets the default class.
 */
public class ClassConfigurationParser<T> {
    private static final String TAG = ClassConfigurationParser.class.getName();
    static final String CONFIGURATION_FILE = "class_configuration.properties";

    /** Static so the lookup also works through a raw-typed parser (the metrics callers). */
    private static Context sContext;

    public ClassConfigurationParser(Context context) {
        sContext = context;
    }

    /** Classes are made with their (Context) constructor if they have one, else the no-arg one. */
    public static <U> U getClassFromConfigurationFile(String key, Class<U> type, Class<? extends U> defaultClass) {
        String className = readConfiguration().getProperty(key);
        if (className != null) {
            try {
                return type.cast(newInstance(Class.forName(className.trim())));
            } catch (Exception e) {
                Log.e(TAG, "Cannot use " + className + " for " + key + "; using " + defaultClass.getName(), e);
            }
        }
        try {
            return newInstance(defaultClass);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static <C> C newInstance(Class<C> cls) throws Exception {
        try {
            return cls.getConstructor(Context.class).newInstance(sContext);
        } catch (NoSuchMethodException e) {
            return cls.newInstance();
        }
    }

    private static Properties readConfiguration() {
        Properties props = new Properties();
        InputStream in = null;
        try {
            in = sContext.getAssets().open(CONFIGURATION_FILE);
            props.load(in);
        } catch (IOException e) {
            // no configuration file: defaults everywhere
        } finally {
            StreamHelpers.closeStream(in);
        }
        return props;
    }
}
