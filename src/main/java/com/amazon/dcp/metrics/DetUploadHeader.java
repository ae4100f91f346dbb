package com.amazon.dcp.metrics;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.DraroRa.Common.SoftwareVersion;
import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.dcp.framework.ServiceWrappingContext;
import com.amazon.dcp.framework.StreamHelpers;
import com.amazon.dcp.framework.TimeUtils;
import com.amazon.dcp.framework.TrustedPackageManager;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DetUploadHeader {
    /**
     *
     * A Symbol type representing the upload file types which support DET
     * <p>currently supported types are
     * <ul>
     * <li> UploadType.Metric
     * <li> UploadType.Log
     * <li> UploadType.CrashReport
     *
     */
    public static enum UploadType {
        /**
         * The string value, not the constant name, is written as LogType. For example, Metric
         * becomes "LogType: Metrics".
         */
        Metric("Metrics"),
        Log("Log"),
        CrashReport("CrashReport");

        /**
         * Constructor
         * @param value Value of the UploadType
         */
        private UploadType(final String value) {
            this.mValue = value;
        }

        private final String mValue;

        /**
         * Gets a string representation of this UploadType
         */
        public String getValue() {
            return mValue;
        }
    }

    private final Map<String, String> mStates;
    private final DeviceInfo mDeviceInfo;
    private UploadType mUploadType;
    private String mDeviceType;
    private SoftwareVersion mVersion;
    private Date mStartTime;
    private Date mEndTime;
    private String mSoftwareInventoryHeader;

    /**
     * Constructor
     * @param context Caller's context
     * @param type Upload Type (e.g Metric, Log, CrashReport, etc)
     */
    public DetUploadHeader(final Context context, final UploadType type) {
        final ServiceWrappingContext serviceWrappingContext = new ServiceWrappingContext(
                context);
        mStates = new HashMap<String, String>();
        mUploadType = type;
        mDeviceInfo = (DeviceInfo) serviceWrappingContext
                .getSystemService("dcp_device_info");
        // Device type and version are captured once at construction. setSoftwareVerison can later
        // replace the version.
        mDeviceType = mDeviceInfo.getDeviceType();
        mVersion = mDeviceInfo.getSoftwareVersion();
    }

    /**
     * Sets the start time of the current file contents.
     * @param startTime The start time or <code>null</code> if the start time will not be set
     */
    public void setStartTime(final Date startTime) {
        if (startTime != null) {
            // Cloned so later changes to the caller's Date don't change the header.
            mStartTime = (Date) startTime.clone();
        } else {
            mStartTime = null;
        }
    }

    /**
     * Sets the end time of the current file contents.
     * @param endTime The end time or <code>null</code> if the end time will not be set
     */
    public void setEndTime(final Date endTime) {
        if (endTime != null) {
            mEndTime = (Date) endTime.clone();
        } else {
            mEndTime = null;
        }
    }

    /**
     * Sets the software version for this DET header.
     * @param softwareVersion Specific software version of the caller
     */
    public void setSoftwareVerison(final Integer softwareVersion) {
        if (softwareVersion == null) {
            // Null falls back to the device version instead of leaving it unset. An Integer such
            // as 42 becomes "42".
            mVersion = mDeviceInfo.getSoftwareVersion();
        } else {
            mVersion = new SoftwareVersion(Integer.toString(softwareVersion));
        }
    }

    /**
     * Sets the software version for this DET header.
     * @param softwareVersion Specific software version of the caller
     */
    public void setSoftwareVerison(final SoftwareVersion softwareVersion) {
        // This overload stores null as given, but writeHeader calls mVersion.getString() without a
        // check.
        mVersion = softwareVersion;
    }

    /**
     * @param softwareInventoryHeader Specific software inventory header
     */
    public void setSoftwareInventory(final String softwareInventoryHeader) {
        mSoftwareInventoryHeader = softwareInventoryHeader;
    }

    /**
     * Get current software inventory header.
     * @return Current software inventory header, or <code>null</code> if it has not been set
     */
    public String getSoftwareInventory() {
        return mSoftwareInventoryHeader;
    }

    /**
     * Add state (key-value pair) to the DET header.
     * @param key Key for the state to be added
     * @param value Value of the state to be added
     */
    public void addState(final String key, final String value) {
        mStates.put(key, value);
    }

    /**
     * Writes the header to the given output stream (use GZIPOutputStream for efficiency).
     * @param metricFileStream Output stream to write to
     */
    public void writeHeader(final OutputStream metricFileStream)
            throws IOException {
        // use default encoding to write the header
        final OutputStreamWriter writer = new OutputStreamWriter(
                metricFileStream);

        try {
            // add metadata properly
            writeLine(writer, "[Metadata]");

            // Start and end time lines are left out entirely when not set.
            if (mStartTime != null) {
                writeLine(writer, "StartTime: %s",
                        TimeUtils.toDetRepresentation(mStartTime));
            }

            if (mEndTime != null) {
                writeLine(writer, "EndTime: %s",
                        TimeUtils.toDetRepresentation(mEndTime));
            }

            writeLine(writer, "LogType: %s", mUploadType.getValue());

            // add device information
            writeLine(writer, "DeviceType: %s", mDeviceType);

            // add software version
            writeLine(writer, "SystemVersion: %s", mVersion.getString());

            // Add the List of software versions
            writer.write("\n");
            writeLine(writer, "[Software Versions]");
            final String softwareInventory = getSoftwareInventory();

            if (softwareInventory != null) {
                // The inventory is written as-is. It is already formatted as "package:
                // versionCode" lines.
                writeLine(writer, softwareInventory);
            }

            // add states to [States] section
            writer.write("\n");
            writeLine(writer, "[States]");
            // States come out in HashMap order, which is not defined. addState with an existing
            // key replaces the earlier value.
            writeMapToStream(writer, mStates);

            writer.write("\n");
            // [Events] must be the last section, because event lines are appended directly after
            // it.
            writeLine(writer, "[Events]");
        } finally {
            // The flush runs even if a write throws, so everything written so far reaches the
            // output stream.
            StreamHelpers.flushWriter(writer);
        }
    }

    private void writeMapToStream(final OutputStreamWriter writer,
            final Map<String, String> keyToValues) throws IOException {
        for (final Map.Entry<String, String> entry : keyToValues.entrySet()) {
            writeLine(writer, "%s: %s", entry.getKey(), entry.getValue());
        }
    }

    private void writeLine(final OutputStreamWriter writer, final String msg,
            final Object... args) throws IOException {
        // Lines always end in "\n", whatever the platform.
        writer.write(String.format(msg, args) + "\n");
    }

    /**
     * Generate a software inventory header string from the current environment
     * and return its value
     *
     * @param trustedPackageMan
     *            a trusted package manager used to retrieve the installed
     *            packages
     * @return Serialized softwareInventory line
     */
    public static String generateCurrentSoftwareInventoryHeader( final TrustedPackageManager trustedPackageMan ) {
        final List<PackageInfo> packages = trustedPackageMan
                .getInstalledPackages();
        // keep things sorted by package name
        Collections.sort(packages, new Comparator<PackageInfo>() {
            public int compare(final PackageInfo pkgInfo1,
                    final PackageInfo pkgInfo2) {
                int result;
                // A null first argument orders before any package.
                if (pkgInfo1 == null) {
                    if (pkgInfo2 == null) {
                        result = 0;
                    } else {
                        result = -1;
                    }
                } else {
                    final String otherName = (pkgInfo2 == null) ? null
                            : pkgInfo2.packageName;
                    result = pkgInfo1.packageName.compareTo(otherName);
                }
                return result;
            }
        });
        // Entries are separated by "\n" with no trailing newline. For example, two packages give
        // "a.b: 3\nc.d: 12", and no packages give "".
        boolean firstTime = true;
        final StringBuilder sb = new StringBuilder();
        for (final PackageInfo info : packages) {
            if (firstTime) {
                firstTime = false;
            } else {
                sb.append("\n");
            }
            sb.append(String.format("%s: %s", info.packageName,
                    Integer.toString(info.versionCode)));

        }

        return sb.toString();
    }
}
