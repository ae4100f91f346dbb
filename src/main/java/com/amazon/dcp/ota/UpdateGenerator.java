/*
 * Builds an Update from an AvailableUpdatesContainer by copying the component id, target version,
 * download URL, description, force flag and install order. Server strings for component type and
 * allowed transport are mapped to UpdateType and NetworkType, and either mapping yielding Unknown
 * is rejected through Checks.checkNotEquals, which stops the conversion. Binary type comes from
 * optional metadata and is upper-cased.
 */
package com.amazon.dcp.ota;

import android.net.Uri;

import com.amazon.dcp.framework.Checks;
import com.amazon.dcp.framework.StringUtils;
import com.amazon.devicesoftwaretracking.AvailableUpdatesContainer;
import com.amazon.devicesoftwaretracking.DeliveryRestrictions;
import com.amazon.devicesoftwaretracking.SoftwareComponent;

import java.util.Map;

/**
 * Generates an update object from a {@link AvailableUpdatesContainer}.
 */
public class UpdateGenerator {

    private static final String BINARY_TYPE_EMPTY = "EMPTY";

    private static final String BINARY_TYPE_METADATA_KEY = "binaryType";

    /**
     * Converts from the supplied {@link AvailableUpdatesContainer}
     * to an {@link Update}.
     * @param updateContainer the {@link AvailableUpdatesContainer}
     * @return an {@link Update} that is based on the supplied {@link AvailableUpdatesContainer}
     */
    public Update generateUpdate(AvailableUpdatesContainer updateContainer) {
        SoftwareComponent softwareInfo = updateContainer.getSoftwareComponent();
        // The type is resolved first because the Update constructor takes it, so an unknown
        // component type fails before any other field is read.
        Update update = new Update(convertToUpdateType(softwareInfo.getSoftwareComponentType()));

        update.setPackageName(softwareInfo.getSoftwareComponentId());
        update.setPackageVersionCode(updateContainer.getTargetSoftwareComponentVersionCode().intValue());
        update.setPackageVersionName(updateContainer.getTargetSoftwareComponentVersionName());
        update.setRemoteUri(Uri.parse(updateContainer.getUrl()));

        DeliveryRestrictions restrictions = updateContainer.getDeliveryRestrictions();
        update.setNetworkType(convertAllowedTransportToNetworkType(restrictions.getAllowedTransport()));
        // Set to false here whatever the delivery restrictions say.
        update.setAllowSilentDownloadOverWan(false);

        // A null or empty description leaves release notes at whatever Update defaults to.
        if (!StringUtils.isNullOrEmpty(updateContainer.getDescription())) {
            update.setReleaseNotes(updateContainer.getDescription());
        }

        update.setForceInstall(updateContainer.isForce());

        update.setInstallOrder(updateContainer.getInstallOrder());

        update.setBinaryType(extractBinaryType(updateContainer));

        return update;
    }

    private String extractBinaryType(final AvailableUpdatesContainer updateContainer) {
        final Map<String, String> binaryMetadata = updateContainer.getBinaryMetadata();
        final String binaryType;

        // Both a null map and a missing key fall back to "EMPTY"; a value such as "zip" becomes
        // "ZIP".
        if (binaryMetadata != null && binaryMetadata.get(BINARY_TYPE_METADATA_KEY) != null) {
            binaryType = binaryMetadata.get(BINARY_TYPE_METADATA_KEY).toUpperCase();
        } else {
            binaryType = BINARY_TYPE_EMPTY;
        }

        return binaryType;
    }

    private UpdateType convertToUpdateType(final String componentType) {
        final UpdateType result = UpdateType.fromServerString(componentType);
        // Unknown is the mapping's result for any server string it does not recognize, so this
        // check rejects such strings.
        Checks.checkNotEquals(UpdateType.Unknown, result, IllegalStateException.class, "Unknown component type: %s", componentType);
        return result;
    }

    private NetworkType convertAllowedTransportToNetworkType(final String allowedTransport) {
        final NetworkType result = NetworkType.fromServerString(allowedTransport);
        Checks.checkNotEquals(NetworkType.Unknown, result, IllegalStateException.class, "Unknown transport: %s", allowedTransport);
        return result;
    }
}
