package com.amazon.dcp.ota;

/** Transport an update may be downloaded over, as the update service names it. */
public enum NetworkType {
    WAN, WIFI, Unknown;

    public static NetworkType fromServerString(String value) {
        for (NetworkType type : values()) {
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return Unknown;
    }
}
