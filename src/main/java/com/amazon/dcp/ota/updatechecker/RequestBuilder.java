/*
 * Assembles the query input for an update check from the injected collaborators. These supply the
 * build dimensions, the inventory, the requested component types, the country of residence and the
 * full-OS-update flag. A new empty input comes from the nested InputFactory, and all the work runs
 * under a "Request" log tag that is popped in finally. Any exception from a collaborator, or from
 * rejecting an Unknown type, propagates out of build.
 */
package com.amazon.dcp.ota.updatechecker;

import com.amazon.com.google.inject.Inject;
import com.amazon.dcp.framework.Checks;
import com.amazon.dcp.framework.DCPLog;
import com.amazon.dcp.ota.UpdateType;
import com.amazon.devicesoftwaretracking.AuthenticatedDeviceGetUpdatesQueryInput;

import java.util.ArrayList;
import java.util.List;

public class RequestBuilder
{
    private final DCPLog mLog;
    private final InputFactory mInputFactory;
    private final CountryOfResidenceManager mCountryOfResidenceManager;
    private final BuildDimensionsGenerator mBuildDimensionsGenerator;
    private final InventoryGenerator mInventoryGenerator;
    private final FullUpdateRequirementChecker mFullUpdateRequirementChecker;

    @Inject
    public RequestBuilder(final DCPLog log, final InputFactory inputFactory,
                          final CountryOfResidenceManager countryOfResidenceManager,
                          final BuildDimensionsGenerator buildDimensionsGenerator,
                          final InventoryGenerator inventoryGenerator,
                          final FullUpdateRequirementChecker fullUpdateRequirementChecker)
    {
        mLog = log;
        mInputFactory = inputFactory;
        mCountryOfResidenceManager = countryOfResidenceManager;
        mBuildDimensionsGenerator = buildDimensionsGenerator;
        mInventoryGenerator = inventoryGenerator;
        mFullUpdateRequirementChecker = fullUpdateRequirementChecker;
    }

    public AuthenticatedDeviceGetUpdatesQueryInput build(UpdateType... types)
    {
        // Assigned only inside try, so it is definitely set whenever build returns normally.
        AuthenticatedDeviceGetUpdatesQueryInput input;
        mLog.pushThreadLocalTag("Request");
        try {
            input = mInputFactory.create();
            input.setBuildDimensions(mBuildDimensionsGenerator.generateBuildDimensions());
            input.setInventory(mInventoryGenerator.generateInventory());

            // The types are converted only after dimensions and inventory are generated, so an
            // Unknown type fails after that work has already been done.
            input.setSoftwareComponentTypes(convertToSoftwareComponentTypes(types));
            // Blocks until the attribute store answers, and yields "unknown" if that lookup fails.
            input.setCountryOfResidence(mCountryOfResidenceManager.getCountryOfResidence());
            // Settings that force a full or a delta update take precedence over the device's
            // shared-preference flag.
            input.setOsFullUpdateRequired(mFullUpdateRequirementChecker.shouldRequireOsFullUpdate());
        } finally {
            mLog.popThreadLocalTag("Request");
        }
        return input;
    }

    /**
     * Keeps the caller's order and any duplicates, and passing no types gives an empty list.
     */
    private List<String> convertToSoftwareComponentTypes(UpdateType... types)
    {
        List<String> converted = new ArrayList<String>();
        for (UpdateType type : types) {
            converted.add(convertToSoftwareComponentType(type));
        }
        return converted;
    }

    /**
     * The RPC requires component types which are passed as Strings.
     * This converts from the UpdateType enum, rejecting {@link UpdateType#Unknown}.
     */
    private String convertToSoftwareComponentType(UpdateType type)
    {
        // Throws IllegalStateException for Unknown, which aborts the whole build call.
        Checks.checkNotEquals(UpdateType.Unknown, type, IllegalStateException.class, "Invalid update type: %s",
                              type);
        return type.toString();
    }

    /**
     * Produces a new, empty query input for each build call.
     */
    public static class InputFactory
    {
        public AuthenticatedDeviceGetUpdatesQueryInput create(){
            return new AuthenticatedDeviceGetUpdatesQueryInput();
        }
    }
}
