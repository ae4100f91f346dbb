/*
 * Request shape for a get-updates query that names the device through a DeviceId and carries its
 * list of installed components, on top of BaseGetUpdatesQueryInput. equals requires the base
 * fields, the inventory list and the device ID all to match, and hashCode combines the same three.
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
 * Adds the device ID and its inventory to the base query fields.
 */
@Shape
@Wrapper
@XmlName("DeviceGetUpdatesQueryInput")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.devicesoftwaretracking/")
public class DeviceGetUpdatesQueryInput extends BaseGetUpdatesQueryInput {

	/**
	 * The bounds of 0 to 1000 entries and the required mark are annotation metadata; setInventory
	 * stores any list, null included.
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

	@Required
	public DeviceId getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(DeviceId deviceId) {
		this.deviceId = deviceId;
	}

	@Override
	public int hashCode() {
		// Objects.hash over the two local fields, added after the base hash times 31; a field that
		// equals compares must be added here too.
		return 31 * super.hashCode() + Objects.hash(inventory, deviceId);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DeviceGetUpdatesQueryInput && super.equals(obj)
				&& Objects.equals(inventory, ((DeviceGetUpdatesQueryInput) obj).inventory)
				&& Objects.equals(deviceId, ((DeviceGetUpdatesQueryInput) obj).deviceId);
	}

	private List<Inventory> inventory;
	private DeviceId deviceId;
}
