/*
 * Lists the accepted binary selection policy names as string constants and returns them as an
 * array from values(). The private constructor throws, so the class cannot be instantiated, even
 * by reflection.
 */
package com.amazon.devicesoftwaretracking;

import com.amazon.coral.annotation.Documentation;

@Documentation("Defines the type of binary selection policy for this update path. The acceptable values are:\n        * 'DeltaPreferred'\n        * 'DeltaRequired'\n        * 'FullRequired'\n        The default policy is DeltaPreferred.")
public class BinarySelectionPolicy {
	public static final String DeltaPreferred = "DeltaPreferred";
	public static final String DeltaRequired = "DeltaRequired";
	public static final String FullRequired = "FullRequired";
	
	private static final String[] values = {"DeltaPreferred", "DeltaRequired", "FullRequired", };
	
	private BinarySelectionPolicy() {
		throw new UnsupportedOperationException();
	}
	
	public static String[] values() {
		return values;
	}
}
