package com.amazon.dcp.framework;

import android.os.Build;

import com.DraroRa.Common.SoftwareVersion;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the device says about its OS build. Values come from system properties, falling back to
 * android.os.Build. Served as "dcp_device_info"; also injected.
 */
public class DeviceInfo {
    static final String BUILD_NUMBER_PROPERTY = "ro.build.version.number";
    static final String BUILD_NAME_PROPERTY = "ro.build.version.name";
    static final String DEVICE_TYPE_PROPERTY = "ro.product.device_type";
    static final String OS_PACKAGE_PROPERTY = "ro.build.os_package_name";
    static final String DEFAULT_OS_PACKAGE = "com.amazon.os";
    /** A version string's build number: all digits, or the digits after its last '_'. */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(?:^|.*_)(\\d+)$");

    private final SystemPropertiesWrapper mProperties = new SystemPropertiesWrapper();

    public enum BuildType {
        Release,
        Debug;

        public boolean isDebugBuild() {
            return this == Debug;
        }
    }

    public static class VersionInfo {
        public int buildNumber;
    }

    /** A DeviceInfo with nothing known; placeholder until the real one is set. */
    public static class NullDeviceInfo extends DeviceInfo {
        @Override
        public int getBuildNumber() {
            return 0;
        }

        @Override
        public String getBuildName() {
            return null;
        }

        @Override
        public BuildType getBuildType() {
            return BuildType.Release;
        }

        @Override
        public String getDeviceSerialNumber() {
            return null;
        }

        @Override
        public String getDeviceType() {
            return null;
        }
    }

    /** @return the OS build number, or 0 if the device names none */
    public int getBuildNumber() {
        VersionInfo info = parseVersionString(property(BUILD_NUMBER_PROPERTY, Build.VERSION.INCREMENTAL));
        return info == null ? 0 : info.buildNumber;
    }

    public String getBuildName() {
        return property(BUILD_NAME_PROPERTY, Build.DISPLAY);
    }

    /** userdebug and eng builds are debug builds. */
    public BuildType getBuildType() {
        return "user".equals(Build.TYPE) ? BuildType.Release : BuildType.Debug;
    }

    public String getDeviceSerialNumber() {
        return property("ro.serialno", Build.SERIAL);
    }

    public String getDeviceType() {
        return mProperties.get(DEVICE_TYPE_PROPERTY);
    }

    public String getOSPackageName() {
        return property(OS_PACKAGE_PROPERTY, DEFAULT_OS_PACKAGE);
    }

    public String getProductDevice() {
        return Build.DEVICE;
    }

    /** The signing keys of the build, e.g. "release" for release-keys. */
    public String getSignatureType() {
        return signatureTypeOf(Build.TAGS);
    }

    /** The signing keys named by a build's tags, e.g. "release" for release-keys; null for none. */
    public static String signatureTypeOf(String tags) {
        if (tags == null) {
            return null;
        }
        for (String tag : tags.split(",")) {
            if (tag.endsWith("-keys")) {
                return tag.substring(0, tag.length() - "-keys".length());
            }
        }
        return null;
    }

    public SoftwareVersion getSoftwareVersion() {
        return new SoftwareVersion(Integer.toString(getBuildNumber()));
    }

    /** @return the build number a version string carries, or null if it carries none */
    public VersionInfo parseVersionString(String version) {
        if (version == null) {
            return null;
        }
        Matcher m = VERSION_PATTERN.matcher(version.trim());
        if (!m.matches()) {
            return null;
        }
        try {
            VersionInfo info = new VersionInfo();
            info.buildNumber = Integer.parseInt(m.group(1));
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String property(String key, String fallback) {
        String value = mProperties.get(key);
        return StringUtils.isNullOrEmpty(value) ? fallback : value;
    }
}
