/*
 * Exposes collected metrics as read-only cursors from two MetricsDB instances, one for the main
 * authority and one for the test authority. query picks the database whose name equals the URI
 * authority, then uses the shared UriMatcher to turn the path into the counters or timers table
 * before delegating to MetricsDB.query. getType maps the same match codes to MIME types, and
 * insert, update and delete always throw.
 */
package com.amazon.dcp.metrics;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A content provider which allows access to collected metrics data.
 */
public class MetricsProvider extends ContentProvider
{
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Construct an {@link UriMatcher} to reduce calculations later.
     */
    static
    {
        Map<String, Integer> mapCounterURLTypes = new HashMap<String, Integer>();

        // Codes 1 and 3 are directory paths for a whole table and 2 and 4 are item paths with
        // three extra segments; query and getType both branch on these numbers, so they must
        // change together.
        mapCounterURLTypes.put("counters", 1);
        mapCounterURLTypes.put("counters/*/*/*", 2);

        mapCounterURLTypes.put("timers", 3);
        mapCounterURLTypes.put("timers/*/*/*", 4);

        for (Map.Entry<String, Integer> entry : mapCounterURLTypes.entrySet())
        {
            // Each pattern is registered under both authorities, so a path yields the same code
            // whichever database the authority names.
            URI_MATCHER.addURI("com.amazon.dcp.metrics.metricsprovider", entry.getKey(),
                    entry.getValue());
            URI_MATCHER.addURI("com.amazon.dcp.metrics.metricsprovider.test", entry.getKey(),
                    entry.getValue());
        }
    }

    private final List<MetricsDB> mDatabaseList = new ArrayList<MetricsDB>();

    /**
     * Initialize the list of databases to interact with.
     */
    @Override
    public boolean onCreate()
    {
        // These names must equal the authorities registered above, because query finds the
        // database by comparing getName() with the URI authority; MetricsDB also opens the file as
        // the name plus ".db".
        mDatabaseList.add(new MetricsDB(getContext(), "com.amazon.dcp.metrics.metricsprovider"));
        mDatabaseList.add(new MetricsDB(getContext(), "com.amazon.dcp.metrics.metricsprovider.test"));
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder)
    {
        MetricsDB database = null;

        // Identify which database the query is for.
        for (MetricsDB db : mDatabaseList)
        {
            if (db.getName().equals(uri.getAuthority()))
            {
                database = db;
                break;
            }
        }

        if (null == database)
        {
            throw new IllegalArgumentException("Unrecognized uri authority");
        }

        MetricsDB.TableID tabletype;
        int type = URI_MATCHER.match(uri);
        if (type == 1)
        {
            tabletype = MetricsDB.TableID.Counters;
        }
        else if (type == 3)
        {
            tabletype = MetricsDB.TableID.Timers;
        }
        else if (type == 4 || type == 2)
        {
            // Item paths are recognised by the matcher, but no row selection is built from their
            // segments, so only directory queries are served.
            throw new IllegalArgumentException("Item type provided, expected dir type");
        }
        else
        {
            throw new IllegalArgumentException("Unrecognized metric type");
        }

        // MetricsDB.query reads the projection's length to append the joined table's rowid as _id,
        // so a null projection fails there.
        return database.query(tabletype, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public String getType(Uri uri)
    {
        int type = URI_MATCHER.match(uri);
        if (type == 1)
        {
            return "vnd.android.cursor.dir/vnd.amazon.dcp.metric.counter";
        }
        else if (type == 2)
        {
            return "vnd.android.cursor.item/vnd.amazon.dcp.metric.counter";
        }
        else if (type == 3)
        {
            return "vnd.android.cursor.dir/vnd.amazon.dcp.metric.timer";
        }
        else if (type == 4)
        {
            return "vnd.android.cursor.item/vnd.amazon.dcp.metric.timer";
        }
        else
        {
            throw new IllegalArgumentException("Unrecognized metric type");
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException("Inserting metrics is not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("Updating metrics is not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs)
    {
        throw new UnsupportedOperationException("Updating metrics is not supported");
    }
}
