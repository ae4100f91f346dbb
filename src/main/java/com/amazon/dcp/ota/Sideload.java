package com.amazon.dcp.ota;

import com.amazon.dcp.framework.DeviceInfo;

import java.io.File;
import java.util.Properties;

/** An OS update file found on external storage, with the build properties it carries. */
public class Sideload {
    private File mFile;
    private final Properties mProperties;

    public Sideload(File file, Properties properties) {
        mFile = file;
        mProperties = properties;
    }

    public File getFile() {
        return mFile;
    }

    public void setFile(File file) {
        mFile = file;
    }

    public boolean isPropertiesEmpty() {
        return mProperties.isEmpty();
    }

    /** @return the update's OS build number (read as the device reads its own), or null */
    public Integer getVersionNumber() {
        DeviceInfo.VersionInfo info = new DeviceInfo().parseVersionString(mProperties.getProperty("ro.build.version.number"));
        return info == null ? null : info.buildNumber;
    }

    /** @return the signing keys of the update's build, e.g. "release" for release-keys, or null */
    public String getSignatureType() {
        return DeviceInfo.signatureTypeOf(mProperties.getProperty("ro.build.tags"));
    }

    public String getProductDevice() {
        return mProperties.getProperty("ro.product.device");
    }

    public String getBuildType() {
        return mProperties.getProperty("ro.build.type");
    }
}
