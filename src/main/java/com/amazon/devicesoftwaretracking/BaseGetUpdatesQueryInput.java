/*
 * Holds the query fields common to get-updates requests: build dimensions, whether a full OS
 * binary is required, marketplace, country of residence and the software component types to ask
 * about. The annotations carry the service's validation rules and XML naming, while the getters
 * and setters only store and return the fields. equals, hashCode and compareTo all work field by
 * field in the same order. equals is defined as compareTo returning 0, so a subclass that
 * overrides compareTo changes equality too.
 */
package com.amazon.devicesoftwaretracking;

import com.amazon.coral.annotation.Documentation;
import com.amazon.coral.annotation.EnumValues;
import com.amazon.coral.annotation.ListMemberConstraint;
import com.amazon.coral.annotation.MapKeyConstraint;
import com.amazon.coral.annotation.MapValueConstraint;
import com.amazon.coral.annotation.MinLength;
import com.amazon.coral.annotation.NestedConstraints;
import com.amazon.coral.annotation.Pattern;
import com.amazon.coral.annotation.Required;
import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

import java.util.List;
import java.util.Map;

@Shape
@Wrapper
@XmlName("BaseGetUpdatesQueryInput")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.devicesoftwaretracking/")
public class BaseGetUpdatesQueryInput implements Comparable<BaseGetUpdatesQueryInput> {
	
	/**
	 * Keys and values must match their patterns; the value pattern also allows '=', which keys may
	 * not contain.
	 */
	@Documentation("Represents dimensions associated with devices. Binaries differ based on the Build Dimensions they work on.\n        For example, software-powered refrigerator might have a 'model' and 'manufacturer' dimension.\n        'Platform' is a mandatory member of BuildDimensions.")
	@MapKeyConstraint(@NestedConstraints(pattern=@Pattern("[A-Za-z0-9!@#$%^*+.?_-]+")))
	@MapValueConstraint(@NestedConstraints(pattern=@Pattern("[A-Za-z0-9!@#$%^=*+.?_-]+")))
	public Map<String, String> getBuildDimensions() {
		return buildDimensions;
	}
	
	public void setBuildDimensions(Map<String, String> buildDimensions) {
		this.buildDimensions = buildDimensions;
	}
	
	@Documentation("This specifies whether a devices requires a full update binary\n        to be retrieved, instead of a diff update.")
	public boolean isOsFullUpdateRequired() {
		return osFullUpdateRequired;
	}
	
	public void setOsFullUpdateRequired(boolean osFullUpdateRequired) {
		this.osFullUpdateRequired = osFullUpdateRequired;
	}
	
	@Documentation("Marketplace of device")
	public String getMarketplace() {
		return marketplace;
	}
	
	public void setMarketplace(String marketplace) {
		this.marketplace = marketplace;
	}
	
	@Documentation("The country of residence is an opaque string provided by the client and is\n        used for reporting purposes only.")
	public String getCountryOfResidence() {
		return countryOfResidence;
	}
	
	public void setCountryOfResidence(String countryOfResidence) {
		this.countryOfResidence = countryOfResidence;
	}
	
	/**
	 * Required, with at least one entry, and each entry must be one of OS, APPLICATION or ACX.
	 */
	@ListMemberConstraint(@NestedConstraints(enumValues=@EnumValues({"OS", "APPLICATION", "ACX"})))
	@MinLength(1)
	@Required
	public List<String> getSoftwareComponentTypes() {
		return softwareComponentTypes;
	}
	
	public void setSoftwareComponentTypes(List<String> softwareComponentTypes) {
		this.softwareComponentTypes = softwareComponentTypes;
	}
	
	/**
	 * With a prime of 1 the hash is 1 plus the sum of the field hashes, where a null counts 0 and
	 * a true flag counts 1. For example, flag true and every other field null gives 2. Field order
	 * therefore does not change the result.
	 */
	@Override
	public int hashCode() {
		final int prime = 1;
		int __result = 1;
		__result = prime * __result + (getBuildDimensions() == null ? 0 : getBuildDimensions().hashCode());
		__result = prime * __result + (isOsFullUpdateRequired() ? 1 : 0);
		__result = prime * __result + (getMarketplace() == null ? 0 : getMarketplace().hashCode());
		__result = prime * __result + (getCountryOfResidence() == null ? 0 : getCountryOfResidence().hashCode());
		__result = prime * __result + (getSoftwareComponentTypes() == null ? 0 : getSoftwareComponentTypes().hashCode());
		return __result;
	}
	
	/**
	 * Equality is delegated to compareTo, so two instances are equal exactly when every field
	 * compares as 0 there.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof BaseGetUpdatesQueryInput)) {
			return false;
		}
		return compareTo((BaseGetUpdatesQueryInput) obj) == 0;
	}
	
	/**
	 * Compares two BaseGetUpdatesQueryInputs
	 */
	@Override
	public int compareTo(final BaseGetUpdatesQueryInput that) {
		// A null argument sorts this instance first rather than throwing.
		if (that == null) {
			return -1;
		}
		if (that == this) {
			return 0;
		}
		// Fields are compared in declaration order and the first difference decides. A null field
		// sorts before a non-null one, and identical references, including both null, skip to the
		// next field.
		int compa;
		{Map<String, String> thisVal = this.getBuildDimensions();
		Map<String, String> thatVal = that.getBuildDimensions();
		if (thisVal != thatVal) {
			if (thisVal == null) {
				return -1;
			}
			if (thatVal == null) {
				return 1;
			}
			// A map that is not Comparable is ordered by hash code when unequal; unequal maps with
			// the same hash code fall through to the next field.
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
		{boolean thisVal = this.isOsFullUpdateRequired();
		boolean thatVal = that.isOsFullUpdateRequired();
		// False sorts before true.
		if (thisVal != thatVal) {
			return thisVal? 1 : -1;
		}
		}
		{String thisVal = this.getMarketplace();
		String thatVal = that.getMarketplace();
		if (thisVal != thatVal) {
			if (thisVal == null) {
				return -1;
			}
			if (thatVal == null) {
				return 1;
			}
			if (thisVal instanceof Comparable<?>) {
				// Strings are Comparable, so marketplace and country compare lexicographically by
				// String.compareTo.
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
		{String thisVal = this.getCountryOfResidence();
		String thatVal = that.getCountryOfResidence();
		if (thisVal != thatVal) {
			if (thisVal == null) {
				return -1;
			}
			if (thatVal == null) {
				return 1;
			}
			if (thisVal instanceof Comparable<?>) {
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
		{List<String> thisVal = this.getSoftwareComponentTypes();
		List<String> thatVal = that.getSoftwareComponentTypes();
		if (thisVal != thatVal) {
			if (thisVal == null) {
				return -1;
			}
			if (thatVal == null) {
				return 1;
			}
			// A list that is not Comparable is ordered like the map, by hash code when unequal.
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
		// Reached only when every field matched, so the two compare as equal.
		return 0;
	}
	
	/**
	 * The fields sit after the accessors; all may be null except the primitive flag, which
	 * defaults to false.
	 */
	private Map<String, String> buildDimensions;
	private boolean osFullUpdateRequired;
	private String marketplace;
	private String countryOfResidence;
	private List<String> softwareComponentTypes;
}
