package com.amazon.dcp.ota;

import android.content.Context;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.settings.SettingLong;

/** Whether the data partition (where the app's files live) has the room an OS update's install needs. */
public class OTADiskSpaceHelper {
    static final SettingLong MIN_FREE_SPACE_FOR_OS_UPDATE =
            new SettingLong("ota.min_free_space_for_os_update_bytes", 100L * 1024 * 1024);

    private final Context mContext;

    @Inject
    public OTADiskSpaceHelper(Context context) {
        mContext = context;
    }

    public boolean hasSufficientSpaceForOSUpdate() {
        return mContext.getFilesDir().getUsableSpace() >= MIN_FREE_SPACE_FOR_OS_UPDATE.getValue();
    }
}
