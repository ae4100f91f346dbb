/*
 * Stand-in for RoboGuice 2.0's roboguice.activity.RoboActivity (relocated to com.amazon.roboguice),
 * adding the RoboActivity(String) constructor that the app's activities call and RoboGuice 2.0 lacks.
 * The rest of the relocated RoboGuice 2.0 is the real library.
 */
package roboguice.activity;

import android.app.Activity;
import android.os.Bundle;

import com.google.inject.Key;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;
import roboguice.util.RoboContext;

public class RoboActivity extends Activity implements RoboContext {
    protected final String name;
    protected final HashMap<Key<?>, Object> scopedObjects = new HashMap<Key<?>, Object>();

    public RoboActivity(String name) {
        this.name = name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        RoboGuice.getInjector(this).injectMembersWithoutViews(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        RoboGuice.getInjector(this).injectViewMembers(this);
    }

    @Override
    protected void onDestroy() {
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
