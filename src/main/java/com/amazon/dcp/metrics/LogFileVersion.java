package com.amazon.dcp.metrics;

import com.amazon.dcp.framework.IntegerHelpers;
import com.amazon.dcp.framework.LongHelpers;

/**
 * A logcat log file version.
 *
 * We reference log files by the operating system version as well as the SW inventory revision.
 */
public class LogFileVersion implements Comparable<LogFileVersion> {
    /**
     * The operating system version.
     */
    public final Integer osVersion;

    /**
     * The SW inventory revision.
     */
    public final Long softwareInventoryHeaderId;

    /**
     * Creates a new instance of the {@link LogFileVersion} class.
     *
     * @param version The OS version.
     * @param headerId The SW inventory revision.
     */
    public LogFileVersion(Integer version, Long headerId) {
        osVersion = version;
        softwareInventoryHeaderId = headerId;
    }

    @Override
    public int hashCode() {
        int prime = 31;

        int result = 1;
        // Each field is folded in with the multiplier 31, so the two fields are not
        // interchangeable. Null fields hash as 0.
        result = prime * result + ((osVersion == null) ? 0 : osVersion.hashCode());
        result = prime * result + ((softwareInventoryHeaderId == null) ? 0 :
                softwareInventoryHeaderId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = true;
        if (this == other) {
            result = true;
        } else if ((other == null) || !(other instanceof LogFileVersion)) {
            result = false;
        } else {
            LogFileVersion version = (LogFileVersion) other;
            if (!IntegerHelpers.equals(osVersion, version.osVersion) ||
                    !LongHelpers.equals(softwareInventoryHeaderId, version.softwareInventoryHeaderId)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Compares this object to another {@link LogFileVersion} instance.  The OS versions are
     * compared first; the SW inventory revisions are only compared when the OS versions are
     * the same.  A null value sorts before a non-null value.
     *
     * @return A negative value (this is older), 0 (this is the same), or a
     * positive value (this is more recent) than the other object.
     */
    @Override
    public int compareTo(LogFileVersion another) {
        // Starts at -1 to cover the two branches that never assign it: our OS version is null and
        // theirs is not, or our header id is null and theirs is not. another must be non-null,
        // since it is dereferenced without a check.
        int result = -1;
        if (!IntegerHelpers.equals(osVersion, another.osVersion)) {
            // The OS versions are not the same. If ours is null, we sort first (-1).
            if (osVersion != null) {
                // For two non-null OS versions the raw difference is returned, so only its sign
                // carries meaning; 19 against 17 gives 2.
                if (another.osVersion == null) {
                    // We are not null, they're null.  Therefore we win.
                    result = 1;
                } else {
                    // We're both not null.  Return the difference.
                    result = osVersion - another.osVersion;
                }
            }
        } else if (softwareInventoryHeaderId == null) {
            if (another.softwareInventoryHeaderId == null) {
                // We're both definitely null, that doesn't mean we're the same.
                // However, if our OS versions are the same (checked above) and our
                // swinventory revisions are both null, then our installs can be in any order.
                result = 0;
            }
        } else if (another.softwareInventoryHeaderId == null) {
            // We're not null, they're null.  Therefore we win.
            result = 1;
        } else {
            // We're both not null.  Return the difference.
            result = Long.signum(
                    softwareInventoryHeaderId - another.softwareInventoryHeaderId);
        }
        // Header ids are reduced with Long.signum because their difference is a long; 5000000000
        // against 1 gives 1 rather than a truncated int.
        return result;
    }

    @Override
    public String toString() {
        return String.format("[SWVer: %s, SwInv: %s", osVersion, softwareInventoryHeaderId);
    }

}
