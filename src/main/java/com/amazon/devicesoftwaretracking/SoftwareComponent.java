/*
 * Identifies a software component by its ID and type, with the two compared and hashed as a pair.
 */
package com.amazon.devicesoftwaretracking;

import com.amazon.coral.annotation.EnumValues;
import com.amazon.coral.annotation.Required;
import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

import java.util.Objects;

/**
 * A software component: its ID (an OS or package name) and its type (OS, APPLICATION or ACX).
 */
@Shape
@Wrapper
@XmlName("SoftwareComponent")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.devicesoftwaretracking/")
public class SoftwareComponent {

	@Required
	public String getSoftwareComponentId() {
		return softwareComponentId;
	}

	public void setSoftwareComponentId(String softwareComponentId) {
		this.softwareComponentId = softwareComponentId;
	}

	/**
	 * The annotation lists OS, APPLICATION and ACX, but the field is a plain String and the setter
	 * stores any text. equals compares the text exactly, so "os" and "OS" count as different
	 * types.
	 */
	@EnumValues({"OS", "APPLICATION", "ACX"})
	@Required
	public String getSoftwareComponentType() {
		return softwareComponentType;
	}

	public void setSoftwareComponentType(String softwareComponentType) {
		this.softwareComponentType = softwareComponentType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(softwareComponentId, softwareComponentType);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SoftwareComponent)) {
			return false;
		}
		SoftwareComponent that = (SoftwareComponent) obj;
		// The same ID under two different types gives two components that are not equal.
		return Objects.equals(softwareComponentId, that.softwareComponentId)
				&& Objects.equals(softwareComponentType, that.softwareComponentType);
	}

	private String softwareComponentId;
	private String softwareComponentType;
}
