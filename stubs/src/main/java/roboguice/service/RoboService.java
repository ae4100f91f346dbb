/*
 * Stand-in for RoboGuice 2.0's roboguice.service.RoboService (relocated to com.amazon.roboguice),
 * adding the RoboService(String) constructor that the app's services call and RoboGuice 2.0 lacks.
 * The rest of the relocated RoboGuice 2.0 is the real library.
 */
package roboguice.service;

import android.app.Service;

import com.google.inject.Key;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;
import roboguice.util.RoboContext;

public abstract class RoboService extends Service implements RoboContext {
    protected final String name;
    protected final HashMap<Key<?>, Object> scopedObjects = new HashMap<Key<?>, Object>();

    public RoboService(String name) {
        this.name = name;
    }

    @Override
    public void onCreate() {
        RoboGuice.getInjector(this).injectMembers(this);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        try {
            RoboGuice.destroyInjector(this);
        } finally {
            super.onDestroy();
        }
    }

    @Override
    public Map<Key<?>, Object> getScopedObjectMap() {
        return scopedObjects;
    }
}
