/*
 * Request shape for a companion update query, holding the companion device ID and an inventory
 * list on top of the fields inherited from the base query input. Hashing and ordering each combine
 * these two fields with the base class's own result. Equality is defined as compareTo returning
 * zero, so equals, compareTo and the base comparison have to stay consistent with one another.
 */
package com.amazon.devicesoftwaretracking;

import com.amazon.coral.annotation.MaxLength;
import com.amazon.coral.annotation.MinLength;
import com.amazon.coral.annotation.Required;
import com.amazon.coral.annotation.Shape;
import com.amazon.coral.annotation.Wrapper;
import com.amazon.coral.annotation.WrapperType;
import com.amazon.coral.annotation.XmlName;
import com.amazon.coral.annotation.XmlNamespace;

import java.util.List;

/**
 * Input object for get updates for companion call.
 */
@Shape
@Wrapper({ WrapperType.INPUT, WrapperType.OUTPUT })
@XmlName("GetUpdatesForCompanionQueryInput")
@XmlNamespace("http://internal.amazon.com/coral/com.amazon.devicesoftwaretracking/")
public class GetUpdatesForCompanionQueryInput
    extends BaseGetUpdatesQueryInput
{

    /**
     * <p>
     * The ID of the companion the update is checking for.
     * </p>
     *
     */
    private DeviceId companionDeviceId;

    /**
     * <p>
     * The inventory of the device on which the update is checked for.
     * </p>
     *
     */
    private java.util.List<Inventory> inventory;

    /**
     * <p>
     * The ID of the companion the update is checking for.
     * </p>
     *
     * @return The ID of the companion the update is checking for.
     */
    @Required
    public DeviceId getCompanionDeviceId() {
        // Returns the stored reference unchanged. The required marker is a declared constraint
        // only, and nothing in this class rejects a null value here.
        return companionDeviceId;
    }

    /**
     * <p>
     * The ID of the companion the update is checking for.
     * </p>
     *
     */
    public void setCompanionDeviceId(DeviceId companionDeviceId) {
        // Stores the value without any checks, so null is accepted even though the getter is
        // marked required.
        this.companionDeviceId = companionDeviceId;
    }

    /**
     * <p>
     * The inventory of the device on which the update is checked for.
     * </p>
     *
     * @return The inventory of the device on which the update is checked for.
     */
    @MaxLength(1000)
    @MinLength(0)
    @Required
    public List<Inventory> getInventory() {
        // The length bounds (0 to 1000 elements) are declared on the getter. The list returned is
        // the stored reference itself.
        return inventory;
    }

    /**
     * <p>
     * The inventory of the device on which the update is checked for.
     * </p>
     *
     */
    public void setInventory(List<Inventory> inventory) {
        // Keeps the caller's list by reference, so later changes to that list show through the
        // getter and shift hashCode and compareTo results.
        this.inventory = inventory;
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    @Override
    public int hashCode() {
        // Starts from 1 and adds each field's hash, counting null as 0. For example, a companion
        // hash of 10 and an inventory hash of 5 give 1 + 10 + 5 = 16.
        int hashCode = ((1)+((getCompanionDeviceId()== null)? 0 :getCompanionDeviceId().hashCode()));
        // The two field hashes are added rather than mixed, so exchanging the two values between
        // the fields yields the same sum.
        hashCode = ((hashCode)+((getInventory()== null)? 0 :getInventory().hashCode()));
        {
            // Continuing the example, 16 * 31 = 496, and the base class hash is then added.
            // Overflow wraps silently in int arithmetic.
            hashCode = ((hashCode* 31)+super.hashCode());
        }
        return hashCode;
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    @Override
    public boolean equals(Object o) {
        boolean returnValue;
        // Identity shortcut: an object is always equal to itself without comparing fields.
        if (o == this) {
            returnValue = true;
        } else {
            // The instanceof check is false for null and for unrelated types, so both yield false.
            // Subclass instances pass the check and go on to the field comparison.
            if (o instanceof GetUpdatesForCompanionQueryInput) {
                // Equal exactly when the full ordering in compareTo, including the base fields,
                // finds no difference.
                returnValue = ((compareTo(((GetUpdatesForCompanionQueryInput) o))) == 0);
            } else {
                returnValue = false;
            }
        }
        return returnValue;
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    @Override
    public int compareTo(@Deprecated
    BaseGetUpdatesQueryInput o) {
        int returnValue;
        // A null argument ranks after this object, so this returns -1.
        if (o == null) {
            returnValue = -1;
        } else {
            if (o == this) {
                returnValue = 0;
            } else {
                // Field-by-field comparison applies only when the other object is also this
                // subtype.
                if (o instanceof GetUpdatesForCompanionQueryInput) {
                    {
                        GetUpdatesForCompanionQueryInput other = ((GetUpdatesForCompanionQueryInput) o);
                        {
                            DeviceId thisCompanionDeviceId = getCompanionDeviceId();
                            DeviceId otherCompanionDeviceId = other.getCompanionDeviceId();
                            // Identical references, including both being null, skip this field and
                            // move on to the inventory.
                            if (thisCompanionDeviceId != otherCompanionDeviceId) {
                                // A null companion ID ranks before any non-null one.
                                if (thisCompanionDeviceId == null) {
                                    return -1;
                                }
                                if (otherCompanionDeviceId == null) {
                                    return 1;
                                }
                                // When the ID type is Comparable, its own ordering is used, and
                                // the first nonzero result decides the comparison.
                                if (thisCompanionDeviceId instanceof Comparable) {
                                    Comparable<DeviceId> c1 = ((Comparable<DeviceId>) thisCompanionDeviceId);
                                    int cv = c1.compareTo(otherCompanionDeviceId);
                                    if (cv!= 0) {
                                        return cv;
                                    }
                                } else {
                                    // Otherwise, unequal IDs are ordered by their hash codes. When
                                    // those hashes are equal, the comparison falls through to the
                                    // next field.
                                    if (!thisCompanionDeviceId.equals(otherCompanionDeviceId)) {
                                        int c1 = thisCompanionDeviceId.hashCode();
                                        int c2 = otherCompanionDeviceId.hashCode();
                                        if (c1 < c2) {
                                            return -1;
                                        }
                                        if (c1 > c2) {
                                            return 1;
                                        }
                                    }
                                }
                            }
                        }
                        {
                            // The inventory is compared only when the companion IDs tie, using the
                            // same null, Comparable and hash rules.
                            List<Inventory> thisInventory = getInventory();
                            List<Inventory> otherInventory = other.getInventory();
                            if (thisInventory != otherInventory) {
                                if (thisInventory == null) {
                                    return -1;
                                }
                                if (otherInventory == null) {
                                    return 1;
                                }
                                // For a list, this check decides between the list's own ordering
                                // and the equals-then-hash fallback below.
                                if (thisInventory instanceof Comparable) {
                                    Comparable<List<Inventory> > c1 = ((Comparable<List<Inventory> >) thisInventory);
                                    int cv = c1.compareTo(otherInventory);
                                    if (cv!= 0) {
                                        return cv;
                                    }
                                } else {
                                    if (!thisInventory.equals(otherInventory)) {
                                        int c1 = thisInventory.hashCode();
                                        int c2 = otherInventory.hashCode();
                                        if (c1 < c2) {
                                            return -1;
                                        }
                                        if (c1 > c2) {
                                            return 1;
                                        }
                                    }
                                }
                            }
                        }
                        // A tie on both fields defers to the base comparison, whose result also
                        // becomes the answer of equals.
                        returnValue = super.compareTo(other);
                    }
                } else {
                    // A base instance that is not this subtype ranks before this one, so this
                    // returns 1.
                    returnValue = 1;
                }
            }
        }
        return returnValue;
    }

}
