/*
 * One entry of a device's inventory: a component ID and the version code installed for it, the
 * element type of the inventory lists in the query inputs. Both fields are nullable reference
 * types compared with Objects.equals, so an entry with no version code equals only another entry
 * with none.
 */
package com.amazon.devicesoftwaretracking;

import com.amazon.coral.annotation.Documentation;
import com.amazon.coral.annotation.Required;
import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

import java.util.Objects;

/**
 * One installed software component and the version code the device has of it.
 */
@Shape
@Wrapper
@XmlName("Inventory")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.devicesoftwaretracking/")
public class Inventory {

	@Documentation("Unique ID of the software component.")
	@Required
	public String getSoftwareComponentId() {
		return softwareComponentId;
	}

	public void setSoftwareComponentId(String softwareComponentId) {
		this.softwareComponentId = softwareComponentId;
	}

	/**
	 * Boxed Long, so a missing version code is null, not 0; a caller that unboxes it must handle
	 * null.
	 */
	@Required
	public Long getSoftwareComponentVersionCode() {
		return softwareComponentVersionCode;
	}

	public void setSoftwareComponentVersionCode(Long softwareComponentVersionCode) {
		this.softwareComponentVersionCode = softwareComponentVersionCode;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals; the list comparisons in the query inputs depend on
		// both methods agreeing.
		return Objects.hash(softwareComponentId, softwareComponentVersionCode);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Inventory)) {
			return false;
		}
		Inventory that = (Inventory) obj;
		return Objects.equals(softwareComponentId, that.softwareComponentId)
				&& Objects.equals(softwareComponentVersionCode, that.softwareComponentVersionCode);
	}

	private String softwareComponentId;
	private Long softwareComponentVersionCode;
}
