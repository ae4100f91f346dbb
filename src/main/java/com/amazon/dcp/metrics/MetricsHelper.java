package com.amazon.dcp.metrics;

/**
 * Helper methods for metrics. 
 */
final public class MetricsHelper {
	
	// prevent instantiation
	private MetricsHelper() {
	}

	/**
	 * Replaces all ':' w/ '_' so the string can be used in DET.
	 * @param s string to be sanitized for DET
	 * @return sanitized string
	 */
    public static String sanitizeForDET(final String s) {
        // A null input returns null. Only ':' changes, e.g. "a:b:c" becomes "a_b_c".
        return s == null ? null : s.replace(":", "_");
    }
}
