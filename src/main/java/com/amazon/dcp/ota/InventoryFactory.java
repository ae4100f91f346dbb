package com.amazon.dcp.ota;

import com.amazon.devicesoftwaretracking.Inventory;

/**
 * Factory to abstract creation of the system inventory.
 *
 *
 */
public class InventoryFactory {

    /**
     * Creates a new instance of the device's system inventory.
     */
    public Inventory create() {
        return new Inventory();
    }

}
