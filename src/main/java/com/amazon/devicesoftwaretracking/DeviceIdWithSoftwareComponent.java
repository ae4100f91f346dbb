/*
 * Pairs a device ID with a software component ID and hashes, compares and orders such pairs field
 * by field. equals is defined as compareTo returning 0. compareTo checks the device ID first and
 * the component ID only when the device IDs tie.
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
@XmlName("DeviceIdWithSoftwareComponent")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.devicesoftwaretracking/")
public class DeviceIdWithSoftwareComponent implements Comparable<DeviceIdWithSoftwareComponent> {
	
	@Required
	public DeviceId getDeviceId() {
		return deviceId;
	}
	
	public void setDeviceId(DeviceId deviceId) {
		this.deviceId = deviceId;
	}
	
	/**
	 * Required, 1 to 64 characters with no whitespace.
	 */
	@Documentation("Unique ID of the software component.")
	@MaxLength(64)
	@MinLength(1)
	@Pattern("\\S+")
	@Required
	public String getSoftwareComponentId() {
		return softwareComponentId;
	}
	
	public void setSoftwareComponentId(String softwareComponentId) {
		this.softwareComponentId = softwareComponentId;
	}
	
	/**
	 * Prime 1 makes the hash 1 plus the sum of both field hashes, with null counting 0; swapping
	 * the two values between objects leaves the hash unchanged.
	 */
	@Override
	public int hashCode() {
		final int prime = 1;
		int __result = 1;
		__result = prime * __result + (getDeviceId() == null ? 0 : getDeviceId().hashCode());
		__result = prime * __result + (getSoftwareComponentId() == null ? 0 : getSoftwareComponentId().hashCode());
		return __result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof DeviceIdWithSoftwareComponent)) {
			return false;
		}
		return compareTo((DeviceIdWithSoftwareComponent) obj) == 0;
	}
	
	/**
	 * Compares two DeviceIdWithSoftwareComponents
	 */
	@Override
	public int compareTo(final DeviceIdWithSoftwareComponent that) {
		// A null argument sorts this instance first.
		if (that == null) {
			return -1;
		}
		if (that == this) {
			return 0;
		}
		int compa;
		{DeviceId thisVal = this.getDeviceId();
		DeviceId thatVal = that.getDeviceId();
		// Identical references, including both null, skip to the next field; otherwise a null
		// device ID sorts first.
		if (thisVal != thatVal) {
			if (thisVal == null) {
				return -1;
			}
			if (thatVal == null) {
				return 1;
			}
			// A DeviceId that is not Comparable is ordered by hash code when unequal; unequal IDs
			// with the same hash code then fall through to the component ID.
			if (thisVal instanceof Comparable<?>) {
				compa = ((Comparable<DeviceId>)thisVal).compareTo(thatVal);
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
		{String thisVal = this.getSoftwareComponentId();
		String thatVal = that.getSoftwareComponentId();
		if (thisVal != thatVal) {
			if (thisVal == null) {
				return -1;
			}
			if (thatVal == null) {
				return 1;
			}
			if (thisVal instanceof Comparable<?>) {
				// Component IDs compare lexicographically by String.compareTo.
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
		// Reached only when both fields matched.
		return 0;
	}
	
	private DeviceId deviceId;
	private String softwareComponentId;
}
