/*
 * Lazily creates one MetricsDB per process on first call, bound to the application context, and
 * returns that same instance on every later call.
 */
package com.amazon.dcp.metrics;

import android.content.Context;

public final class MetricsDBHolder {
	
	private static MetricsDB sMetricsDB;
		
	private MetricsDBHolder() {
		
	}
	
	public static synchronized MetricsDB getInstance(Context context) {
		if(sMetricsDB == null) {
			sMetricsDB = new MetricsDB(context.getApplicationContext(), "com.amazon.dcp.metrics.metricsprovider");
		}
		return sMetricsDB;
	}
}
