/*
 * Parses a platform-metric cache file name into an optional software version, an optional
 * inventory id and an order number. Objects sort by that order number first and by version second,
 * so a SortedSet of them lists files in suffix order. getCurrentLogFileVersion supplies a default
 * software version when the name has none, and delete removes the file from disk.
 */
package com.amazon.dcp.metrics;

import com.amazon.dcp.framework.StringConversionHelpers;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class PlatformMetricFile implements Comparable<PlatformMetricFile> {
    /**
     * Example: "platform_metrics.swver12.swinv34.2" gives groups 12, 34 and 2, while a bare
     * "platform_metrics" also matches with all three groups null.
     */
    private static final Pattern PLATFORM_METRIC_FILE_NAME_PATTERN =         Pattern.compile(PlatformMetricsCollector.PLATFORM_METRICS_CACHE_FILE_NAME +
                                                                                             "(?:\\.swver(\\d+))?" +
                                                                                             "(?:\\.swinv(\\d+))?" +
                                                                                             "(?:\\.(\\d+))?");

    public File metricFile;
    private final LogFileVersion mVersion;
    public int fileOrder;

    public PlatformMetricFile(File metricFile) {
        this.metricFile = metricFile;
        final String fileName = metricFile.getName();
        Matcher matcher = PLATFORM_METRIC_FILE_NAME_PATTERN.matcher(fileName);
        if (matcher == null || !matcher.matches()) {
            // A name that does not fit the pattern is rejected outright rather than given a
            // default version.
            throw new IllegalArgumentException(
                    String.format("%s is not a valid platform metric file", fileName));
        } else {
            Integer softwareVersion = StringConversionHelpers.toInteger(matcher.group(1));
            Long swInventory = StringConversionHelpers.toLong(matcher.group(2));

            mVersion = new LogFileVersion(softwareVersion, swInventory);
            // With no trailing ".N" part the order falls back to 0, so such a file sorts ahead of
            // ".1", ".2" and so on.
            fileOrder = StringConversionHelpers.toInt(matcher.group(3), 0);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;

        result = prime * result + fileOrder;
        // Only version and order feed the hash, matching equals; the file path is ignored, so two
        // files with the same name parts compare equal.
        result = prime * result + ((mVersion == null) ? 0 : mVersion.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object r) {
        boolean result = false;

        if ((r instanceof PlatformMetricFile)) {
            PlatformMetricFile other = (PlatformMetricFile) r;
            if (mVersion.equals(other.mVersion)) {
                if (other.fileOrder == fileOrder) {
                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public int compareTo(PlatformMetricFile other) {
        // Order wins over version: a file with order 0 and version 20 sorts before one with order
        // 1 and version 5.
        if (fileOrder < other.fileOrder) {
            return -1;
        } else if (other.fileOrder < fileOrder) {
            return 1;
        } else {
            return mVersion.compareTo(other.mVersion);
        }
    }

    public LogFileVersion getCurrentLogFileVersion(int firstPlatformMetricsSoftwareVersion) {
        // A name without a swver part gets the caller's version and keeps its own inventory id, so
        // a ".swinv34" file given 5 reports version 5 with inventory 34.
        return mVersion.osVersion != null ?
               mVersion :
               new LogFileVersion(firstPlatformMetricsSoftwareVersion, mVersion.softwareInventoryHeaderId);
    }

    public Integer getOsVersion() {
        return mVersion.osVersion;
    }

    public void delete() {
        // Deletion failures are not reported; the merged collector calls this after reading each
        // file, even when reading threw.
        FileUtils.deleteQuietly(metricFile);
    }
}
