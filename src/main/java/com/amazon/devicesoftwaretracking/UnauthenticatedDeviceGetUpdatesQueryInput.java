/*
 * Extends the base get-updates query with an inventory list and a device ID for unauthenticated
 * devices. hashCode, equals and compareTo check the two added fields first and then defer to the
 * base class, so base fields still take part in equality and ordering.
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

@Shape
@Wrapper
@XmlName("UnauthenticatedDeviceGetUpdatesQueryInput")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.devicesoftwaretracking/")
public class UnauthenticatedDeviceGetUpdatesQueryInput extends BaseGetUpdatesQueryInput {
	
	/**
	 * Required; the list may be empty and holds at most 32 entries.
	 */
	@MaxLength(32)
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
	
	/**
	 * Sums 1 and the two field hashes, then multiplies by 31 and adds the base hash. For example,
	 * both fields null and a base hash of 5 gives 1*31+5 = 36.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int __result = 1;
		__result = __result + (getInventory() == null ? 0 : getInventory().hashCode());
		__result = __result + (getDeviceId() == null ? 0 : getDeviceId().hashCode());
		return __result * prime + super.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof UnauthenticatedDeviceGetUpdatesQueryInput)) {
			return false;
		}
		return compareTo((UnauthenticatedDeviceGetUpdatesQueryInput) obj) == 0;
	}
	
	/**
	 * Compares two UnauthenticatedDeviceGetUpdatesQueryInputs
	 */
	@Override
	public int compareTo(final BaseGetUpdatesQueryInput that) {
		// A null argument sorts this instance first.
		if (that == null) {
			return -1;
		}
		if (that == this) {
			return 0;
		}
		// Any object that is not this subclass, including a plain base instance, sorts before this
		// one.
		if (!(that instanceof UnauthenticatedDeviceGetUpdatesQueryInput)) {
			return 1;
		}
		final UnauthenticatedDeviceGetUpdatesQueryInput __fsThat = (UnauthenticatedDeviceGetUpdatesQueryInput) that;
		
		int compa;
		{List<Inventory> thisVal = this.getInventory();
		List<Inventory> thatVal = __fsThat.getInventory();
		if (thisVal != thatVal) {
			if (thisVal == null) {
				return -1;
			}
			if (thatVal == null) {
				return 1;
			}
			// An inventory list that is not Comparable is ordered by hash code when unequal; equal
			// hash codes fall through to the device ID.
			if (thisVal instanceof Comparable<?>) {
				compa = ((Comparable)thisVal).compareTo(thatVal);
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
		{DeviceId thisVal = this.getDeviceId();
		DeviceId thatVal = __fsThat.getDeviceId();
		if (thisVal != thatVal) {
			if (thisVal == null) {
				return -1;
			}
			if (thatVal == null) {
				return 1;
			}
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
		// When both added fields tie, the base fields decide the order.
		return super.compareTo(that);
	}
	
	private List<Inventory> inventory;
	private DeviceId deviceId;
}
