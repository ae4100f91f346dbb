package com.amazon.dcp.framework;

import java.io.File;

/**
 * Allows file helper functions to be used in dependency injection
 */
public class FileHelperFacade {
    /**
     * Recursively delete directories
     * @param file the file or directory to delete
     * @return true if all delete operations were successful, false otherwise
     */
    public boolean recursivelyDelete(final File file) {
        // Non-static, so it can be injected and replaced. The result is whatever
        // FileHelpers.recursiveDelete reports.
        return FileHelpers.recursiveDelete(file);
    }
}
