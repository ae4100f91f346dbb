/*
 * Wraps a single nullable version code, with equality and hashing based on that one value.
 */
package com.amazon.devicesoftwaretracking;

import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

import java.util.Objects;

/**
 * The version of one software component that a device last reported.
 */
@Shape
@Wrapper
@XmlName("SoftwareComponentVersion")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.devicesoftwaretracking/")
public class SoftwareComponentVersion {

	/**
	 * Null when nothing was set. The holder has no component ID of its own.
	 */
	public Long getSoftwareComponentVersionCode() {
		return softwareComponentVersionCode;
	}

	public void setSoftwareComponentVersionCode(Long softwareComponentVersionCode) {
		this.softwareComponentVersionCode = softwareComponentVersionCode;
	}

	@Override
	public int hashCode() {
		// Objects.hash over one value gives 31 plus that value's hash, not the value's own hash;
		// for a null code the result is 31. It still agrees with equals.
		return Objects.hash(softwareComponentVersionCode);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SoftwareComponentVersion)) {
			return false;
		}
		SoftwareComponentVersion that = (SoftwareComponentVersion) obj;
		return Objects.equals(softwareComponentVersionCode, that.softwareComponentVersionCode);
	}

	private Long softwareComponentVersionCode;
}
