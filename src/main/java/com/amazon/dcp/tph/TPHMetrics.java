/*
 * Reports TPH events to a shared metrics collector through static methods. init(context) must run
 * first: it fetches the collector and creates one metric identifier per event under a "TPH"
 * component. Until init runs, every report call is dropped, because both increment helpers return
 * early while sCollector is null. Reports tied to a device type go through the state counter with
 * a map of extras. Goodbye and stop use the plain counter with no extras.
 */
package com.amazon.dcp.tph;

import android.content.Context;

import com.amazon.dcp.metrics.MetricIdentifier;
import com.amazon.dcp.metrics.MetricsCollector;
import com.amazon.dcp.metrics.MetricsCollectorHolder;
import com.amazon.dcp.metrics.MetricsComponent;
import com.amazon.dcp.metrics.MetricsTimer;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides the functionality to report TPH transaction metrics for monitoring purposes.
 * Generate the metrics and report them.
 */
public final class TPHMetrics {
	/**
	 * These strings are the metric names passed to generateMetric in init.
	 */
	public static final String TPH_PHONEHOME = "TphPhoneHome";
	public static final String TPH_STOP = "TphStop";
	public static final String TPH_HANDSHAKE_COMPLETE = "TphHandshakeHasCompleted";
	public static final String TPH_GOOBYE = "TphGoodBye";
	public static final String TPH_SESSION_EXCEPTION = "TphSessionException";
	public static final String TPH_HANDSHAKE_ATTEMPT = "TphHandshakeAttempt";
	public static final String TPH_DNS_LOOKUP_TIME = "TphDNSLookupTime";


	/**
	 * All of these static fields stay null until init runs.
	 */
	private static MetricsCollector sCollector;
	private static MetricsComponent sTphMetricComp;
	private static MetricIdentifier sTphPhoneHome;
	private static MetricIdentifier sTphStop;
	private static MetricIdentifier sTphHandshakeComplete;
	private static MetricIdentifier sTphGoodBye;
	private static MetricIdentifier sTphSessionException;
	private static MetricIdentifier sTphHandshakeAttempt;
	private static MetricIdentifier sDNSLookupTime;

	private TPHMetrics(){

	}

	/**
	 * Reports the TPH session exception
	 * @param e
	 */
	public static void reportTPHSessionException(TPHSessionException e, String deviceType){
		// Each call builds a new map, so the ExceptionType added below never carries over into
		// another report.
		Map<String, String> extras = getDeviceTypeAsExtra(deviceType);
		//Include the Exception type
		String exceptionType = e.getType();
		// The reported extras now hold two keys, DeviceType and ExceptionType.
		extras.put("ExceptionType", exceptionType);
		incrementMetricStateCounter(sTphSessionException, extras);
	}

	/**
	 * Reports the TPH Phone Home
	 */
	public static void reportTPHPhoneHome(String deviceType){
		incrementMetricStateCounter(sTphPhoneHome, getDeviceTypeAsExtra(deviceType));
	}

	/**
	 *
	 * Reports the TPH Goodbye
	 */
	public static void reportGoodBye(){
		incrementMetricCounter(sTphGoodBye);
	}

	/**
	 *
	 *  Reports the TPH stop
	 */
	public static void reportTPHStop(){
		incrementMetricCounter(sTphStop);
	}

	/**
	 * Reports the TPH client's attempt of handshake
	 * @param deviceType
	 */
	public static void reportTPHHandshakeAttempt(String deviceType){
		incrementMetricStateCounter(sTphHandshakeAttempt, getDeviceTypeAsExtra(deviceType));
	}

	/**
	 *
	 * Reports the completion of TPH handshake
	 */
	public static void reportTPHHandshakeComplete(String deviceType){
		incrementMetricStateCounter(sTphHandshakeComplete, getDeviceTypeAsExtra(deviceType));
	}

	/**
	 * The timer captures whatever sCollector holds at call time, so it should be created after
	 * init.
	 */
	public static MetricsTimer getDNSLookupTimer(String deviceType) {
		return new MetricsTimer(sCollector, sDNSLookupTime, deviceType);
	}





	/**
	 * Initialize the methods
	 * @param context The context
	 */
	public static void init(Context context) {
		// Calling init again replaces the collector and every identifier.
		sCollector = MetricsCollectorHolder.getInstance(context);
		sTphMetricComp = new MetricsComponent("TPH", context);

		sTphPhoneHome = sTphMetricComp.generateMetric(MetricIdentifier.Level.INFO, TPH_PHONEHOME);
		sTphStop = sTphMetricComp.generateMetric(MetricIdentifier.Level.INFO, TPH_STOP);
		sTphHandshakeComplete = sTphMetricComp.generateMetric(MetricIdentifier.Level.INFO, TPH_HANDSHAKE_COMPLETE);
		sTphGoodBye = sTphMetricComp.generateMetric(MetricIdentifier.Level.INFO, TPH_GOOBYE);
		// Only the session-exception metric is generated at ERROR level; all the others are INFO.
		sTphSessionException = sTphMetricComp.generateMetric(MetricIdentifier.Level.ERROR, TPH_SESSION_EXCEPTION);
		sTphHandshakeAttempt = sTphMetricComp.generateMetric(MetricIdentifier.Level.INFO, TPH_HANDSHAKE_ATTEMPT);
		sDNSLookupTime = sTphMetricComp.generateMetric(MetricIdentifier.Level.INFO, TPH_DNS_LOOKUP_TIME);
	}

	protected static void incrementMetricStateCounter(MetricIdentifier tphMetric,
			Map<String,String> extra){
		if(sCollector != null){
			sCollector.incrementStateMetricCounter(tphMetric, extra);
		}
	}

	protected static void incrementMetricCounter(MetricIdentifier tphMetric,
			String... extra){
		if(sCollector != null){
			sCollector.incrementMetricCounter(tphMetric, extra);
		}
	}

	/**
	 * For example, device type "X" yields a one-entry map {DeviceType=X}; a null device type is
	 * stored as a null value.
	 */
	protected static Map<String,String> getDeviceTypeAsExtra(String deviceType) {
		Map<String, String> extras = new HashMap<>();
		extras.put("DeviceType", deviceType);
		return extras;
	}
}
