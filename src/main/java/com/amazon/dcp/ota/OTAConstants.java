package com.amazon.dcp.ota;

/** Constants shared by the OTA broadcasts. */
public final class OTAConstants {
    private OTAConstants() {
    }

    /** Error codes sent as com.amazon.dcp.ota.UPDATE_ERROR_CODE with com.amazon.dcp.ota.action.UPDATE_ERROR. */
    public enum UpdateError {
        NO_UPDATE_FOUND(1), BATTERY_TOO_LOW(2), INSUFFICIENT_DISK_SPACE(3), USER_INTERACTION_REQUIRED(4),
        UNEXPECTED_UPDATE_ERROR(5);

        private final int mValue;

        UpdateError(int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }
    }
}
