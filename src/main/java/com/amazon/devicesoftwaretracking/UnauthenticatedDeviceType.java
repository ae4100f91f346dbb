/*
 * Wraps a single device type code, with hashing, equality and ordering based only on that code;
 * equals means compareTo returns 0.
 */
package com.amazon.devicesoftwaretracking;

import com.amazon.coral.annotation.Documentation;
import com.amazon.coral.annotation.MaxLength;
import com.amazon.coral.annotation.MinLength;
import com.amazon.coral.annotation.Pattern;
import com.amazon.coral.annotation.Required;
import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

@Shape
@Wrapper
@XmlName("UnauthenticatedDeviceType")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.devicesoftwaretracking/")
public class UnauthenticatedDeviceType implements Comparable<UnauthenticatedDeviceType> {
	
	/**
	 * Required, 1 to 32 ASCII letters or digits.
	 */
	@Documentation("DeviceType represents the deviceType code. This is used to distinguish PUBLIC\n        groups of different devices as well(since PUBLIC groups have OTA-Group Name as null)")
	@MaxLength(32)
	@MinLength(1)
	@Pattern("[a-zA-Z0-9]+")
	@Required
	public String getDeviceType() {
		return deviceType;
	}
	
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	
	/**
	 * Prime 1 makes the hash 1 plus the code's hash, or 1 when the code is null.
	 */
	@Override
	public int hashCode() {
		final int prime = 1;
		int __result = 1;
		__result = prime * __result + (getDeviceType() == null ? 0 : getDeviceType().hashCode());
		return __result;
	}
	
	/**
	 * Any object that is not an UnauthenticatedDeviceType, including null, is unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof UnauthenticatedDeviceType)) {
			return false;
		}
		return compareTo((UnauthenticatedDeviceType) obj) == 0;
	}
	
	/**
	 * Compares two UnauthenticatedDeviceTypes
	 */
	@Override
	public int compareTo(final UnauthenticatedDeviceType that) {
		// A null argument sorts this instance first.
		if (that == null) {
			return -1;
		}
		if (that == this) {
			return 0;
		}
		int compa;
		{String thisVal = this.getDeviceType();
		String thatVal = that.getDeviceType();
		// Identical references, including both null, compare as 0; otherwise a null code sorts
		// before any code.
		if (thisVal != thatVal) {
			if (thisVal == null) {
				return -1;
			}
			if (thatVal == null) {
				return 1;
			}
			if (thisVal instanceof Comparable<?>) {
				// Non-null codes compare lexicographically by String.compareTo, so code "A1" sorts
				// before "B1".
				compa = ((Comparable<String>)thisVal).compareTo(thatVal);
				if (compa != 0) {
					return compa;
				}
			} else if (!thisVal.equals(thatVal)) {
				compa = thisVal.hashCode();
				int compb = thatVal.hashCode();
				if (compa < compb) {
					return -1;
				} else if (compa > compb) {
					return 1;
				}
			}
		}
		}
		// Reached when the codes are equal or both null.
		return 0;
	}
	
	private String deviceType;
}
