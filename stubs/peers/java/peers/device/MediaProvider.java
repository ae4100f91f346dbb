// Stands in for the device's media provider (authority "media"): it keeps the path of each file whose row is deleted.
package peers.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class MediaProvider extends ContentProvider {
    public final List<String> mDeleted = new ArrayList<String>();

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        mDeleted.add(selectionArgs[0]);
        return 1;
    }
}
