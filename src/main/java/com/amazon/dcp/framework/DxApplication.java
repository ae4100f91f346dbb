/*
 * Sets up app-wide state once per process: onCreate hands the application context to the settings
 * cache and to each metrics helper before any other component runs. getSystemService also serves a
 * shared metrics database holder under a custom service name.
 */
package com.amazon.dcp.framework;

import android.app.Application;

import com.amazon.dcp.messaging.MessagingMetrics;
import com.amazon.dcp.metrics.MetricsAndLogsMetrics;
import com.amazon.dcp.metrics.MetricsDBHolder;
import com.amazon.dcp.metrics.StateDBMetrics;
import com.amazon.dcp.ota.OTAMetrics;
import com.amazon.dcp.settings.SettingsCache;
import com.amazon.dcp.settings.SettingsMetrics;
import com.amazon.dcp.sso.SSOMetrics;
import com.amazon.dcp.tph.TPHMetrics;

/**
 * Application class for common initialization objects.  This class will be initialized
 * as the app starts.
 */
public class DxApplication extends Application {

    @Override
    public void onCreate() {
        SettingsCache.setContext(this);
        SettingsMetrics.init(this);
        MessagingMetrics.init(this);
        TPHMetrics.init(this);
        MetricsAndLogsMetrics.init(this);
        StateDBMetrics.init(this);
        SSOMetrics.init(this);
        OTAMetrics.init(this);
    }

    @Override
    public Object getSystemService(String name) {
        // App-wide services asked of the application context.
        if ("dcp_metric_db".equals(name)) {
            // The holder is built from this application context, so every caller of the
            // application context gets it; other names fall through to the platform.
            return MetricsDBHolder.getInstance(this);
        }
        return super.getSystemService(name);
    }

}
