/*
 * Creates a Sideload for a file, pairing it with build properties that the injected
 * BuildPropertiesFactory derives from that same file. Each sideload therefore carries properties
 * built from its own update.
 */
package com.amazon.dcp.ota;

import com.amazon.com.google.inject.Inject;

import java.io.File;

/**
 * Factory instances for {@link Sideload}. This nests BuildProperties creation.
 */
public class SideloadFactory {
    final private BuildPropertiesFactory mBuildPropertiesFactory;

    @Inject
    public SideloadFactory(
            final BuildPropertiesFactory buildPropertiesFactory) {
        mBuildPropertiesFactory = buildPropertiesFactory;
    }

    public Sideload create(final File file) {
        return new Sideload(file, mBuildPropertiesFactory.createFromOsUpdate(file));
    }
}
