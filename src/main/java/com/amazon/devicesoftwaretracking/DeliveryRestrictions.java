/*
 * Holds the single transport string of an update's delivery rules, with equality and hashing based
 * on that one field.
 */
package com.amazon.devicesoftwaretracking;

import com.amazon.coral.annotation.Documentation;
import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

import java.util.Objects;

/**
 * How an update may be delivered.
 */
@Shape
@Wrapper
@XmlName("DeliveryRestrictions")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.devicesoftwaretracking/")
public class DeliveryRestrictions {

	@Documentation("The transport the update may be downloaded over, e.g. WAN or WIFI.")
	public String getAllowedTransport() {
		return allowedTransport;
	}

	public void setAllowedTransport(String allowedTransport) {
		this.allowedTransport = allowedTransport;
	}

	@Override
	public int hashCode() {
		// Objects.hashCode gives 0 for a null transport, so two restrictions with no transport set
		// hash alike and compare equal.
		return Objects.hashCode(allowedTransport);
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof is false for null, so equals(null) returns false without a separate check.
		return obj instanceof DeliveryRestrictions
				&& Objects.equals(allowedTransport, ((DeliveryRestrictions) obj).allowedTransport);
	}

	private String allowedTransport;
}
