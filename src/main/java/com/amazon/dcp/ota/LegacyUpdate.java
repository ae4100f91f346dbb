/*
 * Holds one row of the updates table, read from a cursor positioned on it, and writes each state
 * change straight back to that row by id through the content resolver. Type, state and network
 * type are stored as enum names and parsed with valueOf, flags as 0 or 1 integers, and URIs as
 * strings that may be null. Setters update the field first and then the row, except
 * setUserApprovedWan, which changes only the field.
 */
package com.amazon.dcp.ota;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.amazon.dcp.provider.PendingUpdatesContract.Updates;

/** One update of a {@link LegacyUpdateManifest}; state changes are written to the provider at once. */
public class LegacyUpdate {
    private final LegacyUpdateManifest mParent;
    private final ContentResolver mResolver;
    private final long mId;
    private final UpdateType mUpdateType;
    private UpdateState mState;
    private final String mPackageName;
    private final int mPackageVersionCode;
    private final String mPackageVersionName;
    private final NetworkType mNetworkType;
    private final boolean mForceInstall;
    private final int mInstallOrder;
    private final Uri mRemoteUri;
    private Uri mLocalUri;
    private long mFileSize;
    private boolean mUserMadeWANDecision;
    private boolean mUserApprovedWan;

    LegacyUpdate(LegacyUpdateManifest parent, ContentResolver resolver, Cursor c) {
        mParent = parent;
        mResolver = resolver;
        // Column lookups throw if a column is missing, and valueOf throws for a name not in its
        // enum, so a malformed row fails construction.
        mId = c.getLong(c.getColumnIndexOrThrow(Updates._ID));
        mUpdateType = UpdateType.valueOf(c.getString(c.getColumnIndexOrThrow(Updates.UPDATE_TYPE)));
        mState = UpdateState.valueOf(c.getString(c.getColumnIndexOrThrow(Updates.STATE)));
        mPackageName = c.getString(c.getColumnIndexOrThrow(Updates.PACKAGE_NAME));
        mPackageVersionCode = c.getInt(c.getColumnIndexOrThrow(Updates.PACKAGE_VERSION_CODE));
        mPackageVersionName = c.getString(c.getColumnIndexOrThrow(Updates.PACKAGE_VERSION_NAME));
        mNetworkType = NetworkType.valueOf(c.getString(c.getColumnIndexOrThrow(Updates.NETWORK_TYPE)));
        mForceInstall = c.getInt(c.getColumnIndexOrThrow(Updates.FORCE_INSTALL)) != 0;
        mInstallOrder = c.getInt(c.getColumnIndexOrThrow(Updates.INSTALL_ORDER));
        String remote = c.getString(c.getColumnIndexOrThrow(Updates.REMOTE_URI));
        mRemoteUri = remote == null ? null : Uri.parse(remote);
        String local = c.getString(c.getColumnIndexOrThrow(Updates.LOCAL_URI));
        mLocalUri = local == null ? null : Uri.parse(local);
        mFileSize = c.getLong(c.getColumnIndexOrThrow(Updates.FILE_SIZE));
        mUserMadeWANDecision = c.getInt(c.getColumnIndexOrThrow(Updates.USER_MADE_WAN_DECISION)) != 0;
        mUserApprovedWan = c.getInt(c.getColumnIndexOrThrow(Updates.USER_APPROVED_WAN)) != 0;
    }

    /**
     * Longs are stored as numbers and null as SQL NULL. Anything else, such as an enum name or a
     * Uri, is stored in its string form.
     */
    private void write(String column, Object value) {
        ContentValues values = new ContentValues();
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Long) {
            values.put(column, (Long) value);
        } else {
            values.put(column, value.toString());
        }
        // The row is addressed by id, so id 7 goes to the updates content URI with "/7" appended.
        // The count of changed rows is not checked.
        mResolver.update(ContentUris.withAppendedId(Updates.CONTENT_URI, mId), values, null, null);
    }

    public LegacyUpdateManifest getParent() { return mParent; }
    public UpdateType getUpdateType() { return mUpdateType; }
    public UpdateState getState() { return mState; }
    public String getPackageName() { return mPackageName; }
    public int getPackageVersionCode() { return mPackageVersionCode; }
    public String getPackageVersionName() { return mPackageVersionName; }
    public NetworkType getNetworkType() { return mNetworkType; }
    public boolean shouldForceInstall() { return mForceInstall; }
    int getInstallOrder() { return mInstallOrder; }
    public Uri getRemoteURI() { return mRemoteUri; }
    public Uri getLocalURI() { return mLocalUri; }
    public long getFileSize() { return mFileSize; }
    public boolean getUserMadeWANDecision() { return mUserMadeWANDecision; }

    /** Version name up to its first space, for notifications. */
    public String getShortPackageVersion() {
        // Example: "1.2.3 (build 45)" gives "1.2.3"; a name with no space, or a null name, comes
        // back unchanged.
        int space = mPackageVersionName == null ? -1 : mPackageVersionName.indexOf(' ');
        return space < 0 ? mPackageVersionName : mPackageVersionName.substring(0, space);
    }

    /** Id of the download (last segment of the local URI), or -1 before the download starts. */
    public long getDownloadID() {
        // Example: a local URI ending in "/42" gives 42. A last segment that is not a number makes
        // parseLong throw NumberFormatException.
        return mLocalUri == null ? -1 : Long.parseLong(mLocalUri.getLastPathSegment());
    }

    /**
     * An empty argument list returns false.
     */
    public boolean isInStates(UpdateState... states) {
        for (UpdateState s : states) {
            if (s == mState) {
                return true;
            }
        }
        return false;
    }

    public void changeState(UpdateState state) {
        mState = state;
        write(Updates.STATE, state.name());
    }

    public void setFileSize(long size) {
        mFileSize = size;
        // The value is autoboxed to Long, so write stores it as a number.
        write(Updates.FILE_SIZE, size);
    }

    public void setLocalURI(Uri uri) {
        mLocalUri = uri;
        // A null uri clears the column. A non-null uri is stored as its string, which
        // getDownloadID later parses.
        write(Updates.LOCAL_URI, uri);
    }

    public void setUserMadeWANDecision(boolean decided) {
        mUserMadeWANDecision = decided;
        // Booleans are passed as 1L or 0L so write stores numbers that match the != 0 reads in the
        // constructor.
        write(Updates.USER_MADE_WAN_DECISION, decided ? 1L : 0L);
    }

    /** Kept on this object only. */
    public void setUserApprovedWan(boolean approved) {
        mUserApprovedWan = approved;
    }

    void setFailure(OTAFailure failure) {
        write(Updates.FAILURE, failure.name());
    }

    @Override
    public String toString() {
        return String.format("LegacyUpdate[%s %s %d (%s) %s]", mUpdateType, mPackageName, mPackageVersionCode,
                mPackageVersionName, mState);
    }
}
