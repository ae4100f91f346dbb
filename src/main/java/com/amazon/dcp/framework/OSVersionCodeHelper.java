package com.amazon.dcp.framework;

import com.amazon.dcp.ota.BuildPropertiesFactory;

import java.io.File;

/**
 * Reads the OS version code an OS update file carries: the build number property
 * (the one DeviceInfo reads on the device) of the update's system/build.prop.
 * Served as "dcp_os_version_code_helper".
 */
public class OSVersionCodeHelper {
    /** @return the version code, or -1 if the file holds none */
    public long getOSVersionCode(File updateFile) {
        Long code = StringConversionHelpers.toLong(new BuildPropertiesFactory().createFromOsUpdate(updateFile)
                .getProperty(DeviceInfo.BUILD_NUMBER_PROPERTY));
        return code == null ? -1L : code;
    }
}
