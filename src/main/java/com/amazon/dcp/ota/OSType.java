package com.amazon.dcp.ota;

/** Kind of OS update last started, kept by {@link OSUpdateInstaller}. */
public enum OSType {
    OS_TYPE_UNINITIALIZED, OS_TYPE_OTA, OS_TYPE_SIDELOAD
}
