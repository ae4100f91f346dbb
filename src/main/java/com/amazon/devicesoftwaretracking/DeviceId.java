/*
 * Value object that pairs a device type string with a serial number. Both fields are marked
 * required, but nothing here enforces it. Two IDs are equal when both strings match, with null
 * matching null, and hashCode uses the same pair so an ID can key a map.
 */
package com.amazon.devicesoftwaretracking;

import com.amazon.coral.annotation.Required;
import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

import java.util.Objects;

/**
 * Names one device: its device type and its serial number.
 */
@Shape
@Wrapper
@XmlName("DeviceId")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.devicesoftwaretracking/")
public class DeviceId {

	@Required
	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	@Required
	public String getDeviceSerialNumber() {
		return deviceSerialNumber;
	}

	public void setDeviceSerialNumber(String deviceSerialNumber) {
		this.deviceSerialNumber = deviceSerialNumber;
	}

	@Override
	public int hashCode() {
		return Objects.hash(deviceType, deviceSerialNumber);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DeviceId)) {
			return false;
		}
		DeviceId that = (DeviceId) obj;
		// Type and serial are compared separately, so the same serial under a different type is a
		// different device.
		return Objects.equals(deviceType, that.deviceType) && Objects.equals(deviceSerialNumber, that.deviceSerialNumber);
	}

	private String deviceType;
	private String deviceSerialNumber;
}
