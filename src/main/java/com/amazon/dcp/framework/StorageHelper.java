package com.amazon.dcp.framework;

import android.os.Environment;

/**
 * This class is a helper to handle storage related operations.
 *
 */
public class StorageHelper {

    /**
     * This function will return the available internal memory size as the number
     * of bytes available to the data partition.
     * @return  internal memory size in bytes
     */
    public long getAvailableInternalMemorySizeInBytes() {
        // Usable space counts only bytes this process may write, so it can be less than the
        // partition's free space. It is 0 if the path names no partition.
        return Environment.getDataDirectory().getUsableSpace();
    }

    /**
     * This function will return the total internal memory size in bytes.
     * @return the total internal memory size.
     */
    public long getTotalInternalMemorySizeInBytes() {
        return Environment.getDataDirectory().getTotalSpace();
    }

    /**
     * This function will return the available cache memory size as the number
     * of bytes available to the cache partition.
     * @return  cache memory size in bytes
     */
    public long getAvailableCacheMemorySizeInBytes() {
        // This is the same directory that CacheCleaner empties, so cleaning it raises this figure.
        return Environment.getDownloadCacheDirectory().getUsableSpace();
    }

    /**
     * This function will return the total cache memory size in bytes.
     * @return the total cache memory size.
     */
    public long getTotalCacheMemorySizeInBytes() {
        return Environment.getDownloadCacheDirectory().getTotalSpace();
    }
}
