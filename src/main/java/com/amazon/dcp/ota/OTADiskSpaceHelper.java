package com.amazon.dcp.ota;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.framework.StorageHelper;
import com.amazon.dcp.settings.SettingLong;

/** Whether the data partition has the room an OS update's install needs. */
public class OTADiskSpaceHelper {
    static final SettingLong MIN_FREE_SPACE_FOR_OS_UPDATE =
            new SettingLong("ota.min_free_space_for_os_update_bytes", 100L * 1024 * 1024);

    private final StorageHelper mStorageHelper;

    @Inject
    public OTADiskSpaceHelper(StorageHelper storageHelper) {
        mStorageHelper = storageHelper;
    }

    public boolean hasSufficientSpaceForOSUpdate() {
        return mStorageHelper.getAvailableInternalMemorySizeInBytes() >= MIN_FREE_SPACE_FOR_OS_UPDATE.getValue();
    }
}
