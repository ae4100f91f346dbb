package com.amazon.dcp.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/** Tables of the pending OTA updates provider (PendingUpdatesProvider). */
public final class PendingUpdatesContract {
    public static final String AUTHORITY = "com.amazon.dcp.provider.pendingupdates";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    private PendingUpdatesContract() {
    }

    /** Insert-only: a manifest text the provider turns into an update manifest and its updates. */
    public static final class DownloadManifests implements BaseColumns {
        public static final String TABLE = "download_manifests";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE);
        public static final String MANIFEST_IDENTIFIER = "ManifestIdentifier";
        public static final String MANIFEST_CONTENT = "ManifestContent";
    }

    public static final class UpdateManifests implements BaseColumns {
        public static final String TABLE = "update_manifests";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE);
        public static final String MANIFEST_IDENTIFIER = "ManifestIdentifier";
        public static final String CHECK_REASON = "CheckReason";
        public static final String PAUSE_WHEN_METERED = "PauseWhenMetered";
    }

    public static final class Updates implements BaseColumns {
        public static final String TABLE = "updates";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE);
        public static final String MANIFEST_ID = "ManifestID";
        public static final String UPDATE_TYPE = "UpdateType";
        public static final String STATE = "State";
        public static final String PACKAGE_NAME = "PackageName";
        public static final String PACKAGE_VERSION_CODE = "PackageVersionCode";
        public static final String PACKAGE_VERSION_NAME = "PackageVersionName";
        public static final String NETWORK_TYPE = "NetworkType";
        public static final String ALLOW_SILENT_DOWNLOAD_OVER_WAN = "AllowSilentDownloadOverWan";
        public static final String RELEASE_NOTES = "ReleaseNotes";
        public static final String FORCE_INSTALL = "ForceInstall";
        public static final String INSTALL_ORDER = "InstallOrder";
        public static final String BINARY_TYPE = "BinaryType";
        public static final String REMOTE_URI = "RemoteURI";
        public static final String LOCAL_URI = "LocalURI";
        public static final String FILE_SIZE = "FileSize";
        public static final String USER_MADE_WAN_DECISION = "UserMadeWANDecision";
        public static final String USER_APPROVED_WAN = "UserApprovedWan";
        public static final String FAILURE = "Failure";
    }
}
