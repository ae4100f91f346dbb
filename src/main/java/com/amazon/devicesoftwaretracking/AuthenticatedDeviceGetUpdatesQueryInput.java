/*
 * Request shape for a get-updates query that adds the device's list of installed components to the
 * fields of BaseGetUpdatesQueryInput. Equality and hashing fold in the base class's result, so two
 * inputs match only when both the inherited fields and the inventory lists match.
 */
package com.amazon.devicesoftwaretracking;

import com.amazon.coral.annotation.MaxLength;
import com.amazon.coral.annotation.MinLength;
import com.amazon.coral.annotation.Required;
import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

import java.util.List;
import java.util.Objects;

/**
 * Adds the device inventory to the base query fields; the device itself is known from the
 * request's signature.
 */
@Shape
@Wrapper
@XmlName("AuthenticatedDeviceGetUpdatesQueryInput")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.devicesoftwaretracking/")
public class AuthenticatedDeviceGetUpdatesQueryInput extends BaseGetUpdatesQueryInput {

	/**
	 * The size bounds of 0 to 1000 entries and the required mark are annotations only; the getter
	 * returns the stored list as it is, including null.
	 */
	@MaxLength(1000)
	@MinLength(0)
	@Required
	public List<Inventory> getInventory() {
		return inventory;
	}

	public void setInventory(List<Inventory> inventory) {
		this.inventory = inventory;
	}

	@Override
	public int hashCode() {
		// Mixes the base hash with the list hash, just as equals combines super.equals with the
		// list comparison; a field added to one method must be added to the other.
		return 31 * super.hashCode() + Objects.hashCode(inventory);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof AuthenticatedDeviceGetUpdatesQueryInput && super.equals(obj)
				&& Objects.equals(inventory, ((AuthenticatedDeviceGetUpdatesQueryInput) obj).inventory);
	}

	private List<Inventory> inventory;
}
