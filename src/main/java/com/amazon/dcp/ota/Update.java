/*
 * Holds one update's fields in memory and maps them to and from a row of the Updates table.
 * fromCursor reads a row, and toContentValues writes one under a given manifest id. Enum fields
 * are stored by name and booleans as 0 or 1. mId stays -1 until a row is read or
 * UpdateManifest.insert sets it. The nested Builder fills an update that starts with Unknown type
 * and Pending state.
 */
package com.amazon.dcp.ota;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.amazon.dcp.provider.PendingUpdatesContract.Updates;

/** One update of an {@link UpdateManifest}, as offered by the update service or an install manifest. */
public class Update {
    /**
     * Package-private so UpdateManifest can set it after inserting the row; -1 marks an update
     * that was never stored.
     */
    long mId = -1;
    private UpdateType mUpdateType;
    private UpdateState mState = UpdateState.Pending;
    private String mPackageName;
    private int mPackageVersionCode;
    private String mPackageVersionName;
    private Uri mRemoteUri;
    /**
     * WIFI and Pending are the defaults only for updates built in memory; fromCursor overwrites
     * both from the row.
     */
    private NetworkType mNetworkType = NetworkType.WIFI;
    private boolean mAllowSilentDownloadOverWan;
    private String mReleaseNotes;
    private boolean mForceInstall;
    private int mInstallOrder;
    private String mBinaryType;

    public Update(UpdateType updateType) {
        mUpdateType = updateType;
    }

    static Update fromCursor(Cursor c) {
        // Enum columns are parsed with valueOf, so a null or unknown name in the row throws
        // instead of loading.
        Update u = new Update(UpdateType.valueOf(c.getString(c.getColumnIndexOrThrow(Updates.UPDATE_TYPE))));
        u.mId = c.getLong(c.getColumnIndexOrThrow(Updates._ID));
        u.mState = UpdateState.valueOf(c.getString(c.getColumnIndexOrThrow(Updates.STATE)));
        u.mPackageName = c.getString(c.getColumnIndexOrThrow(Updates.PACKAGE_NAME));
        u.mPackageVersionCode = c.getInt(c.getColumnIndexOrThrow(Updates.PACKAGE_VERSION_CODE));
        u.mPackageVersionName = c.getString(c.getColumnIndexOrThrow(Updates.PACKAGE_VERSION_NAME));
        String remote = c.getString(c.getColumnIndexOrThrow(Updates.REMOTE_URI));
        // A null remote URI column stays null instead of being parsed.
        u.mRemoteUri = remote == null ? null : Uri.parse(remote);
        u.mNetworkType = NetworkType.valueOf(c.getString(c.getColumnIndexOrThrow(Updates.NETWORK_TYPE)));
        // Booleans are stored as integers, and any non-zero value reads as true.
        u.mAllowSilentDownloadOverWan = c.getInt(c.getColumnIndexOrThrow(Updates.ALLOW_SILENT_DOWNLOAD_OVER_WAN)) != 0;
        u.mReleaseNotes = c.getString(c.getColumnIndexOrThrow(Updates.RELEASE_NOTES));
        u.mForceInstall = c.getInt(c.getColumnIndexOrThrow(Updates.FORCE_INSTALL)) != 0;
        u.mInstallOrder = c.getInt(c.getColumnIndexOrThrow(Updates.INSTALL_ORDER));
        u.mBinaryType = c.getString(c.getColumnIndexOrThrow(Updates.BINARY_TYPE));
        return u;
    }

    /** The row of this update in the Updates table of the given manifest. */
    public ContentValues toContentValues(long manifestId) {
        // Every field except mId is written, so the provider assigns the row id;
        // toContentValues(3) puts 3 into MANIFEST_ID to link the row to manifest 3.
        ContentValues v = new ContentValues();
        v.put(Updates.MANIFEST_ID, manifestId);
        v.put(Updates.UPDATE_TYPE, mUpdateType.name());
        v.put(Updates.STATE, mState.name());
        v.put(Updates.PACKAGE_NAME, mPackageName);
        v.put(Updates.PACKAGE_VERSION_CODE, mPackageVersionCode);
        v.put(Updates.PACKAGE_VERSION_NAME, mPackageVersionName);
        v.put(Updates.REMOTE_URI, mRemoteUri == null ? null : mRemoteUri.toString());
        v.put(Updates.NETWORK_TYPE, mNetworkType.name());
        v.put(Updates.ALLOW_SILENT_DOWNLOAD_OVER_WAN, mAllowSilentDownloadOverWan ? 1 : 0);
        v.put(Updates.RELEASE_NOTES, mReleaseNotes);
        v.put(Updates.FORCE_INSTALL, mForceInstall ? 1 : 0);
        v.put(Updates.INSTALL_ORDER, mInstallOrder);
        v.put(Updates.BINARY_TYPE, mBinaryType);
        return v;
    }

    public long getID() { return mId; }
    public UpdateType getUpdateType() { return mUpdateType; }
    public UpdateState getState() { return mState; }
    public String getPackageName() { return mPackageName; }
    public int getPackageVersionCode() { return mPackageVersionCode; }
    public String getPackageVersionName() { return mPackageVersionName; }
    public NetworkType getNetworkType() { return mNetworkType; }
    public int getInstallOrder() { return mInstallOrder; }

    public void setUpdateType(UpdateType type) { mUpdateType = type; }
    public void setState(UpdateState state) { mState = state; }
    public void setPackageName(String name) { mPackageName = name; }
    public void setPackageVersionCode(int code) { mPackageVersionCode = code; }
    public void setPackageVersionName(String name) { mPackageVersionName = name; }
    public void setRemoteUri(Uri uri) { mRemoteUri = uri; }
    public void setNetworkType(NetworkType type) { mNetworkType = type; }
    public void setAllowSilentDownloadOverWan(boolean allow) { mAllowSilentDownloadOverWan = allow; }
    public void setReleaseNotes(String notes) { mReleaseNotes = notes; }
    public void setForceInstall(boolean force) { mForceInstall = force; }
    public void setInstallOrder(int order) { mInstallOrder = order; }
    public void setBinaryType(String binaryType) { mBinaryType = binaryType; }

    @Override
    public String toString() {
        // Formats as, for example, "Update[App com.example 12 (1.2) Pending]".
        return String.format("Update[%s %s %d (%s) %s]", mUpdateType, mPackageName, mPackageVersionCode,
                mPackageVersionName, mState);
    }

    /** Fills an update that {@link UpdateManifest.Builder#build()} stores. */
    public static class Builder {
        /**
         * Package-private so UpdateManifest.Builder takes this same instance on build, not a copy.
         */
        final Update mUpdate = new Update(UpdateType.Unknown);

        public Builder setInstallOrder(int order) { mUpdate.setInstallOrder(order); return this; }
        public Builder setPackageName(String name) { mUpdate.setPackageName(name); return this; }
        public Builder setPackageVersionName(String name) { mUpdate.setPackageVersionName(name); return this; }
        public Builder setPackageVersionCode(int code) { mUpdate.setPackageVersionCode(code); return this; }
        public Builder setForceInstall(boolean force) { mUpdate.setForceInstall(force); return this; }
        public Builder setRemoteURI(Uri uri) { mUpdate.setRemoteUri(uri); return this; }
        public Builder setUpdateType(UpdateType type) { mUpdate.setUpdateType(type); return this; }
    }
}
