package com.amazon.dcp.ota;

/** Kind of update; toString() is the software component type the update service uses. */
public enum UpdateType {
    App("APPLICATION"), OS("OS"), Unknown("UNKNOWN");

    private final String mServerString;

    UpdateType(String serverString) {
        mServerString = serverString;
    }

    public static UpdateType fromServerString(String value) {
        for (UpdateType type : values()) {
            if (type.mServerString.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return Unknown;
    }

    @Override
    public String toString() {
        return mServerString;
    }
}
