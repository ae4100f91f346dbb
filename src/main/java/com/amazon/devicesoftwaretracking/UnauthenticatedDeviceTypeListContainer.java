/*
 * Wraps one list of UnauthenticatedDeviceType values and gives it value semantics. compareTo does
 * the actual comparison, equals reports equality when compareTo returns 0, and hashCode is derived
 * from the same list so that equal lists hash alike.
 */
package com.amazon.devicesoftwaretracking;

import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

import java.util.List;

@XmlName(value = "UnauthenticatedDeviceTypeListContainer")
@Wrapper
@Shape
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.devicesoftwaretracking/")
public class UnauthenticatedDeviceTypeListContainer implements Comparable<UnauthenticatedDeviceTypeListContainer> {
    /**
     * May be null, and compareTo orders a null list before any non-null one, including an empty
     * list.
     */
    private List<UnauthenticatedDeviceType> unauthenticatedDeviceTypeList;

    /**
     * @return Note that this getter returns the real, mutable list. Modifications to this list will affect the state of this object.
     */
    public List<UnauthenticatedDeviceType> getUnauthenticatedDeviceTypeList() {
        return unauthenticatedDeviceTypeList;
    }

    public void setUnauthenticatedDeviceTypeList(List<UnauthenticatedDeviceType> unauthenticatedDeviceTypeList) {
        this.unauthenticatedDeviceTypeList = unauthenticatedDeviceTypeList;
    }

    @Override
    public int hashCode() {
        // Seeded with 1, so a null list hashes to 1 and a list whose own hash is 5 hashes to 6.
        int hashCode = 1;
        hashCode = hashCode + ((getUnauthenticatedDeviceTypeList() == null) ? 0 : getUnauthenticatedDeviceTypeList().hashCode());
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof UnauthenticatedDeviceTypeListContainer)) return false;
        // Equality is defined through compareTo, so it follows the same null and hash ordering
        // rules.
        return compareTo((UnauthenticatedDeviceTypeListContainer) obj) == 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public int compareTo(UnauthenticatedDeviceTypeListContainer other) {
        // A null argument sorts after this container and does not raise an exception.
        if (other == null) return -1;
        if (other == this) return 0;
        int result;
        UnauthenticatedDeviceTypeListContainer that = other;
        {
            List<UnauthenticatedDeviceType> thisField = getUnauthenticatedDeviceTypeList();
            List<UnauthenticatedDeviceType> thatField = that.getUnauthenticatedDeviceTypeList();
            // The same list reference, or both lists null, falls through to 0 without further
            // checks.
            if (thisField != thatField) {
                if (thisField == null) return -1;
                else if (thatField == null) return 1;
                else if (thisField instanceof Comparable) {
                    result = ((Comparable) thisField).compareTo(thatField);
                    if (result != 0) return result;
                } else {
                    // A list that is not Comparable is ordered by hashCode once the lists are
                    // found unequal; for example, hashes 3 and 7 give -1.
                    if (!thisField.equals(thatField)) {
                        int thisHash = thisField.hashCode();
                        int thatHash = thatField.hashCode();
                        if (thisHash < thatHash) return -1;
                        else if (thisHash > thatHash) return 1;
                    }
                }
            }
        }
        return 0;
    }
}
