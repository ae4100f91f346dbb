package com.amazon.dcp.metrics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.DraroRa.Metrics.MetricEvent;
import com.amazon.dcp.framework.DeviceInfoHolder;
import com.amazon.dcp.framework.SQLiteOpenHelperWrapper;
import com.amazon.dcp.framework.StringConversionHelpers;
import com.amazon.dcp.framework.TimeUtils;
import com.amazon.dcp.framework.TrustedPackageManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Access to the Framework Metrics database.
 */
public class MetricsDB
{
    private static final String TAG = MetricsDB.class.getName();
    /**
     * Static, so every MetricsDB instance shares this one lock whatever its file, and all writes
     * below are serialized through it.
     */
    private static final Object[] LOCK_OBJECT = new Object[0];

    private final String mDBName;
    private final Context mContext;
    private final MetricsDBOpenHelper mDBOpenHelper;

    /**
     * Identifiers for the type of items in the MetricsDB
     */
    public static enum TableID
    {
        /**
         * The Counters record holds extra named counters per metric.
         */
        Counters,
        /**
         * The Timers records hold invocations of a named timer for a metric.
         */
        Timers
    }


    /**
     * Create an instance of the MetricsDB
     * @param context Any context that can get application data storage
     * @param dbname The name of the database to open
     */
    public MetricsDB(Context context, String dbname)
    {
        mDBName = dbname;
        mContext = context;
        // Version 3 (metrics with time, package, versions and the software inventory). Opening a
        // file with an older version runs onUpgrade, which drops every table and its data.
        mDBOpenHelper = new MetricsDBOpenHelper(context, dbname + ".db", 3);
    }

    /**
     * Acquire the name of the database
     * @return The database name
     */
    public String getName()
    {
        return mDBName;
    }

    /**
     * Perform a query on the MetricsDB
     * @param metricTable The ID of the table to select from
     * @param projection The names of the columns, in order, to project.
     * @param selection An expression to limit which records will be matched.
     * This is function as the <code>WHERE</code> clause of a <code>SELECT</code>.
     * @param selectionArgs Optional placeholders in selection to be replaced by
     * these values.
     * @param sortBy A comma-delimited list of fields to sort by, with an optional
     * <code>ASC</code> or <code>DESC</code> as the last token.
     * @return A database cursor to be used to retrieve the rows and columns from
     * parts.
     */
    public Cursor query(TableID metricTable, String[] projection,
          String selection, String[] selectionArgs, String sortBy)
    {
        // projection must not be null, because its length is read to make room for the extra
        // column.
        SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
        // Manually add the joined table's rowid as _id to the query projection.
        // We are always joining the metrics table to another table.
        String[] newProjection = new String[projection.length + 1];
        System.arraycopy(projection, 0, newProjection, 0, projection.length);

        // The joined table's rowid is exposed as _id because extra_counters has no _id column of
        // its own. For Counters this appends "extra_counters._rowid_ as _id".
        newProjection[projection.length] = tableNameForTable(metricTable) + "._rowid_ as _id";

        return db.query(MetricsDB.innerJoinMetricsOn(metricTable), newProjection,
                selection, selectionArgs, null, null, sortBy);
    }

    /**
     * Add a timer result to a metric timing.<br>
     * <p>
     * If the metric doesn't already exist, it is also created.
     * @param metric The metric to add the timer to
     * @param timerName The name of the timer record to add
     * @param elapsedTime The amount of time associated with this timer.
     */
    public void recordTiming(MetricIdentifier metric, String timerName,
                                  long elapsedTime)
    {
        synchronized (LOCK_OBJECT)
        {
            SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
            long metricRowId = findOrCreateMetricRow(db, metric);
            insertCompletedTimer(db, metricRowId, timerName, elapsedTime);
        }
    }

    /**
     * Record the occurrence of a metric.<br>
     * <p>
     * This is recorded as an additional named occurrence.
     * <p>
     * If the metric doesn't already exist, it is also created.
     * @param metric The metric to increment
     */
    public void incrementCounter(MetricIdentifier metric)
    {
        incrementNamedCounter(metric, "counter", 1);
    }

    /**
     * Record the occurrence of a metric.<br>
     * <p>
     * This is recorded as an additional named occurrence.
     * <p>
     * If the metric doesn't already exist, it is also created.
     * @param metric The metric to increment
     * @param counterName The additional name of this metric occurrence.
     * @param countToIncrement Increment the count by this number
     */
    public void incrementNamedCounter(MetricIdentifier metric, String counterName, Integer countToIncrement)
    {
        synchronized (LOCK_OBJECT)
        {
            SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
            long metricRowId = findOrCreateMetricRow(db, metric);
            // Unboxing a null countToIncrement throws NullPointerException, after the metric row
            // may already have been created.
            int count = countToIncrement;
            if (findExtraCounterRowId(db, metricRowId, counterName) == -1)
            {
                ContentValues values = new ContentValues();
                values.put(MetricsDB.COLUMN_METRIC_ID, metricRowId);
                values.put(MetricsDB.COLUMN_COUNTER_NAME, counterName);
                values.put(MetricsDB.COLUMN_COUNTER_VALUE, count);
                // CONFLICT_FAIL together with UNIQUE(metric_id, counter_name) rejects a duplicate
                // row; the failure is only logged.
                if (-1 == db.insertWithOnConflict(TABLE_COUNTERS, null, values,
                              SQLiteDatabase.CONFLICT_FAIL))
                {
                    Log.e(TAG, "SQLError adding a new extra counter");
                }
            }
            else
            {
                StringBuilder sql = new StringBuilder();
                // Add as an atomic increment of the aggregate metric field by the given count.
                // The extra counters are fully aggregated.
                sql.append("UPDATE ").append(TABLE_COUNTERS).append(" SET ");
                sql.append(COLUMN_COUNTER_VALUE).append(" = ").append(COLUMN_COUNTER_VALUE).append(" + ?");
                sql.append(" WHERE ").append(COLUMN_METRIC_ID).append(" = ?");
                sql.append(" AND ").append(COLUMN_COUNTER_NAME).append(" = ?;");
                db.execSQL(sql.toString(), new Object[]{count, metricRowId, counterName});
            }
        }
    }

    /**
     * Counts one occurrence of the metric and adds its extra data: whole-number values are added
     * to the named counters, other values (states) replace the stored value.
     * @param extraData extra counters or states, may be null
     */
    public void incrementCounterWithExtraData(MetricIdentifier metric, Map<String, String> extraData)
    {
        synchronized (LOCK_OBJECT)
        {
            incrementNamedCounter(metric, "counter", 1);
            if (extraData == null)
            {
                return;
            }
            for (Map.Entry<String, String> extra : extraData.entrySet())
            {
                Integer count = StringConversionHelpers.toInteger(extra.getValue());
                if (count != null)
                {
                    incrementNamedCounter(metric, extra.getKey(), count);
                    continue;
                }
                SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(MetricsDB.COLUMN_METRIC_ID, findOrCreateMetricRow(db, metric));
                values.put(MetricsDB.COLUMN_COUNTER_NAME, extra.getKey());
                values.put(MetricsDB.COLUMN_COUNTER_VALUE, extra.getValue());
                db.insertWithOnConflict(TABLE_COUNTERS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }

    /**
     * The id of the inventory of installed packages as it is now, stored if new.
     */
    public long getCurrentSoftwareInventoryId()
    {
        String header = DetUploadHeader.generateCurrentSoftwareInventoryHeader(new TrustedPackageManager(mContext));
        synchronized (LOCK_OBJECT)
        {
            SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
            Cursor cursor = db.query(TABLE_SW_INVENTORY, new String[] { COLUMN_ID },
                    COLUMN_SW_INVENTORY_HEADER + " = ?", new String[] { header }, null, null, null);
            try
            {
                if (cursor.moveToFirst())
                {
                    return cursor.getLong(0);
                }
            }
            finally
            {
                cursor.close();
            }
            ContentValues values = new ContentValues();
            values.put(COLUMN_SW_INVENTORY_HEADER, header);
            return db.insertOrThrow(TABLE_SW_INVENTORY, null, values);
        }
    }

    /**
     * @return the inventory text stored under the id, or null for a null or unknown id
     */
    public String getSoftwareInventoryHeaderFromId(Long id)
    {
        if (id == null)
        {
            return null;
        }
        Cursor cursor = mDBOpenHelper.getReadableDatabase().query(TABLE_SW_INVENTORY,
                new String[] { COLUMN_SW_INVENTORY_HEADER }, COLUMN_ID + " = CAST(? AS INTEGER)",
                new String[] { id.toString() }, null, null, null);
        try
        {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
        finally
        {
            cursor.close();
        }
    }

    public MetricEventListBuilder createMetricEventListBuilder()
    {
        return new MetricEventListBuilder();
    }

    /**
     * The caller closes the databases it takes from the helper.
     */
    public SQLiteOpenHelperWrapper getOpenHelper()
    {
        return new SQLiteOpenHelperWrapper(mDBOpenHelper);
    }

    /**
     * Deletes the metrics recorded at or before the date (their counters and timers go with
     * them), except metrics with a running timer. A null date deletes nothing.
     */
    public void clearMetricsBeforeDate(Date date)
    {
        if (date == null)
        {
            return;
        }
        synchronized (LOCK_OBJECT)
        {
            mDBOpenHelper.getWritableDatabase().delete(TABLE_METRICS,
                    COLUMN_TIMESTAMP + " <= ? AND " + COLUMN_ID + " NOT IN (SELECT " + COLUMN_METRIC_ID
                            + " FROM " + TABLE_ACTIVE_TIMERS + ")",
                    new String[] { TimeUtils.toDetRepresentation(date) });
        }
    }

    /**
     * Deletes the stored inventories no metric refers to, except the newest one.
     */
    public void cleanPackageInventories()
    {
        synchronized (LOCK_OBJECT)
        {
            mDBOpenHelper.getWritableDatabase().delete(TABLE_SW_INVENTORY,
                    COLUMN_ID + " NOT IN (SELECT " + COLUMN_SW_INVENTORY_ID + " FROM " + TABLE_METRICS
                            + " WHERE " + COLUMN_SW_INVENTORY_ID + " IS NOT NULL) AND " + COLUMN_ID
                            + " < (SELECT MAX(" + COLUMN_ID + ") FROM " + TABLE_SW_INVENTORY + ")",
                    null);
        }
    }

    /**
     * Returns a list of all metrics collected in a form expected
     * for uploading and resets the metrics collected to start again.
     * @return The list of the metrics collected.
     */
    public List<MetricEvent> collectEventsAndClear()
    {
        synchronized (LOCK_OBJECT)
        {
            SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();

            // Collection and deletion run in one transaction under the lock, so no event can be
            // recorded between reading and clearing.
            db.beginTransaction();
            try
            {
                List<MetricEvent> events = new MetricEventListBuilder(db).collectEvents();


                Log.i(TAG, "Deleting all metric counters and timers except active timers.");

                db = mDBOpenHelper.getWritableDatabase();
                HashSet<String> activeTimingSet = getActiveTimerSet(db);

                // Delete all the metric rows unless we currently have an active timer.
                // We will recreate when the next event for the metric is fired.
                if (activeTimingSet.isEmpty())
                {
                    // NULL in the where clause deletes the full table.
                    db.delete(MetricsDB.TABLE_METRICS, null, null);
                }
                else
                {
                    // Metric rows with a running timer must stay, since deleting them would
                    // cascade to their active_timers rows and lose the start time.
                    Iterator<String> activeTimer = activeTimingSet.iterator();
                    // Builds a comma-separated ID list. Metric IDs 3 and 7 give "_id NOT IN
                    // (3,7)"; the set's iteration order does not matter.
                    StringBuilder ids = new StringBuilder(activeTimer.next());
                    while (activeTimer.hasNext())
                    {
                        String timer = activeTimer.next();
                        ids.append(",").append(timer);
                    }

                    // The cascade clears only the deleted metrics. The two deletes that follow
                    // empty the counters and timers of the kept metrics too, which no cascade
                    // reaches.
                    db.delete(MetricsDB.TABLE_METRICS, MetricsDB.COLUMN_ID + " NOT IN (" + ids + ")", null);
                    // Now also delete the counter and timer rows for all metrics.
                    db.delete(MetricsDB.TABLE_COUNTERS, null, null);
                    db.delete(MetricsDB.TABLE_TIMERS, null, null);
                }

                db.setTransactionSuccessful();
                return events;
            }
            finally
            {
                db.endTransaction();
            }
        }

    }

    /**
     * Initiate a new timer record
     * @param metric The metric to start a timer for
     * @param timerName The name of the timer to start
     * @param startval The value to use as the starting point will be subtracted
     * from the stop time value.
     */
    public void startTimer(MetricIdentifier metric, String timerName, long startval)
    {
        synchronized (LOCK_OBJECT)
        {
            SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
            long metricRowId = findOrCreateMetricRow(db, metric);
            Cursor cursor = findActiveTimerRow(db, metricRowId, timerName);
            try
            {
                ContentValues values = new ContentValues();
                values.put(MetricsDB.COLUMN_METRIC_ID, metricRowId);
                values.put(MetricsDB.COLUMN_TIMER_NAME, timerName);
                values.put(MetricsDB.COLUMN_START_TIME, startval);

                // Zero rows starts a new timer, one row restarts it, and anything else is only
                // logged.
                if (cursor.getCount() == 0) // No existing row add a new one
                {
                    db.insertWithOnConflict(TABLE_ACTIVE_TIMERS, null, values,
                            SQLiteDatabase.CONFLICT_FAIL);
                }
                else if (cursor.getCount() == 1 && cursor.moveToFirst())
                {
                    // If there is an existing matching row replace the start value.
                    //
                    // Note: If timers are nested and the timer name passed in here
                    // was already started for the metric we will reset the value.
                    // The result will be that we only record one value.
                    Log.w(TAG, String.format("An active timer (%s) already exists, "
                            + "updating with new start time.", timerName));

                    int idx = cursor.getColumnIndexOrThrow(MetricsDB.COLUMN_ID);
                    // Selection arguments bind as strings; the cast makes the comparison against
                    // the integer _id numeric.
                    db.update(TABLE_ACTIVE_TIMERS, values, MetricsDB.COLUMN_ID + "=CAST(? AS INTEGER)",
                            new String[] { String.valueOf(cursor.getInt(idx)) });
                }
                else
                {
                    Log.e(TAG, "SQL error finding activeTimer row");
                }
            }
            finally {
                cursor.close();
            }
        }
    }

    /**
     * Record a timing associated with a previous timer record
     * @param metric The metric to start a timer for
     * @param timerName The name of the timer to start
     * @param alsoTimers Optional array of other timer names to update with this result
     * @param stopval The value to use as the ending point for the timer
     */
    public void stopTimer(MetricIdentifier metric, String timerName, String[] alsoTimers,
            long stopval)
    {
        synchronized (LOCK_OBJECT)
        {
            SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
            long metricRowId = findOrCreateMetricRow(db, metric);
            Cursor cursor = findActiveTimerRow(db, metricRowId, timerName);

            try
            {
                if (cursor.getCount() == 1 && cursor.moveToFirst())
                {
                    // Elapsed time is stop minus start, in whatever unit the caller used for both:
                    // start 1000 and stop 1250 records 250.
                    long timerVal = stopval - cursor.getLong(
                            cursor.getColumnIndexOrThrow(MetricsDB.COLUMN_START_TIME));

                    // If for some reason the caller passed in a start value far larger than the end
                    // value just ignore the result.
                    if (timerVal < 0)
                    {
                        Log.e(TAG, String.format("Error calculating elapsed time for timer %s.",
                                timerName));
                        // Returning here leaves the active timer row in place, so a later
                        // stopTimer with a larger value can still complete it.
                        return;
                    }

                    // Each timer name, including each one in alsoTimers, is capped separately by
                    // insertCompletedTimer.
                    insertCompletedTimer(db, metricRowId, timerName, timerVal);

                    // If there are any other timer names passed in to use for the result record
                    // the same result in those named timers.
                    if (null != alsoTimers)
                    {
                        for (String timer : alsoTimers)
                        {
                            insertCompletedTimer(db, metricRowId, timer, timerVal);
                        }
                    }

                    // Once we are all done remove the active timer.
                    int idx = cursor.getColumnIndexOrThrow(MetricsDB.COLUMN_ID);
                    // The active row is removed only after the completed timings are written.
                    db.delete(TABLE_ACTIVE_TIMERS, MetricsDB.COLUMN_ID + "=CAST(? AS INTEGER)",
                            new String[] { String.valueOf(cursor.getInt(idx)) });
                }
                else
                {
                    Log.e(TAG, String.format("No active timer (%s) found to update!", timerName));
                }
            } finally
            {
                cursor.close();
            }
        }
    }

    /**
     * Find the active timer row for the given timer name and metric ID.
     * Caller is responsible for closing the returned Cursor.
     *
     * @param db The DB to query against
     * @param metricRowId The ID of the metric that this active timer is for
     * @param timerName The name of the timer that is active
     * @return a Cursor selecting the active timers that match
     */
    private Cursor findActiveTimerRow(SQLiteDatabase db, long metricRowId,
            String timerName)
    {
        String[] params = new String[] {
                String.valueOf(metricRowId),
                timerName };

        // Matches at most one row, because active_timers is UNIQUE on (metric_id, timer_name).
        return db.query(
                TABLE_ACTIVE_TIMERS,
                new String[] { MetricsDB.COLUMN_ID, MetricsDB.COLUMN_START_TIME },
                MetricsDB.COLUMN_METRIC_ID + " = CAST(? AS INT) AND " +
                        MetricsDB.COLUMN_TIMER_NAME + " = ? ",
                        params,
                null, null, null);
    }

    /**
     * Insert a new completed timer row
     * @param db The database to work with
     * @param metricRowId The ID of the metric row that this timer is for.
     * @param timerName The name of the timer
     * @param elapsedTime The value to record for this timer
     */
    private void insertCompletedTimer(SQLiteDatabase db, long metricRowId, String timerName,
                                      long elapsedTime)
    {
        // Check to make sure that the number of timings for this event has not
        // exceeded the max timings per timer. If it has, do not add the timing.
        if (countTimingsForTimer(db, metricRowId, timerName) >= getMaxTimingsPerTimer())
        {
            // With a limit of 100, the 101st timing for one metric and timer name is dropped until
            // collectEventsAndClear empties the table.
            Log.d(TAG, "Timings exceeded for timer: " + timerName);
        }
        else
        {
            ContentValues values = new ContentValues();
            values.put(MetricsDB.COLUMN_METRIC_ID, metricRowId);
            values.put(MetricsDB.COLUMN_TIMER_NAME, timerName);
            values.put(MetricsDB.COLUMN_ELAPSED_TIME, elapsedTime);
            if (-1 == db.insert(MetricsDB.TABLE_TIMERS, null, values))
            {
                Log.e(TAG, "Error adding metric timer record!");
            }
        }
    }

    /**
     * @return The maximum number of timings recorded for a specific timer
     * of a metric
     */
    public int getMaxTimingsPerTimer()
    {
        // Applies per metric and timer name, counted over rows not yet collected.
        return 100;
    }

    /**
     * Returns the number of occurrences of a timer for a specific timerName.
     * @param db The database to work with
     * @param metricRowID The {@link #COLUMN_ID} of the metric row that this
     * timer is for.
     * @param timerName The name of the timer
     * @return The number of times this timer name has a record for this
     * metric.
     */
    private int countTimingsForTimer(SQLiteDatabase db, long metricRowID, String timerName) {
        // The count covers one metric and one timer name together; another timer name on the same
        // metric has its own count.
        String sql = String.format("SELECT count(*) from %s WHERE %s = ? and %s = ?",
                TABLE_TIMERS, COLUMN_METRIC_ID, COLUMN_TIMER_NAME);
        String[] params = new String[2];
        params[0] = Long.toString(metricRowID);
        params[1] = timerName;
        Cursor cursor = db.rawQuery(sql, params);
        int count = 0;
        try {
            if (cursor.moveToFirst())
            {
                count = cursor.getInt(0);
            }
        }
        finally {
            cursor.close();
        }
        return count;
    }

    /**
     * Returns the IDs, as decimal strings, of metrics with at least one active timer. The set
     * folds several timers on one metric into one entry, and an empty result means no timer is
     * running.
     */
    private HashSet<String> getActiveTimerSet(SQLiteDatabase db)
    {
        HashSet<String> metricIDs = new HashSet<String>();
        Cursor cursor = db.query(TABLE_ACTIVE_TIMERS,
                new String[] { MetricsDB.COLUMN_METRIC_ID },
                MetricsDB.COLUMN_METRIC_ID, null, null, null, null);
        try
        {
            if (cursor.moveToFirst())
            {
                int idx = cursor.getColumnIndexOrThrow(MetricsDB.COLUMN_METRIC_ID);
                while (!cursor.isAfterLast())
                {
                    // Add to our set of active metric IDs.
                    metricIDs.add(String.valueOf(cursor.getInt(idx)));
                    cursor.moveToNext();
                }
            }
        }
        finally
        {
            cursor.close();
        }

            return metricIDs;
    }

    /**
     * Helper strings for queries to easily join with tables
     * @param table The table to query from.
     * @return The metrics table inner joined with the given table
     */
    static String innerJoinMetricsOn(TableID table)
    {
        // For Counters this yields "metrics INNER JOIN extra_counters ON (metrics._id =
        // extra_counters.metric_id)". Metrics without a counter or timer row do not appear in the
        // result.
        String tableName = tableNameForTable(table);

        StringBuilder query = new StringBuilder();
        query.append(TABLE_METRICS);
        query.append(" INNER JOIN ");

        // Table name
        query.append(tableName);

        // Add the clause to the query
        query.append(" ON (");
        query.append(TABLE_METRICS).append('.').append(COLUMN_ID);
        query.append(" = ");
        query.append(tableName).append('.').append(COLUMN_METRIC_ID);
        query.append(')');
        query.append(" LEFT JOIN ").append(TABLE_SW_INVENTORY).append(" ON (");
        query.append(TABLE_METRICS).append('.').append(COLUMN_SW_INVENTORY_ID).append(" = ");
        query.append(TABLE_SW_INVENTORY).append('.').append(COLUMN_ID).append(')');

        return query.toString();
    }

    /**
     * Database Table and Column name Constants
     */
    public final static String TABLE_METRICS = "metrics";
    public final static String COLUMN_ID = "_id"; // Mandatory column name for database queries.

    public final static String COLUMN_METRIC_DOMAIN = "domain";
    public final static String COLUMN_METRIC_COMPONENT = "component";
    public final static String COLUMN_METRIC_NAME = "metric_name";
    public final static String COLUMN_METRIC_LEVEL = "level";
    public final static String COLUMN_TIMESTAMP = "timeStamp";
    public final static String COLUMN_PACKAGE = "package";
    public final static String COLUMN_SW_VERSION = "sw_ver";
    public final static String COLUMN_SW_INVENTORY_ID = "sw_inv_id";
    public final static String TABLE_SW_INVENTORY = "sw_inventory";
    public final static String COLUMN_SW_INVENTORY_HEADER = "header";
    public final static String TABLE_COUNTERS = "extra_counters";
    public final static String COLUMN_METRIC_ID = "metric_id";
    public final static String COLUMN_COUNTER_NAME = "counter_name";
    public final static String COLUMN_COUNTER_VALUE = "counter_value";
    public final static String TABLE_TIMERS = "timers";
    public final static String COLUMN_TIMER_NAME = "timer_name";
    public final static String COLUMN_ELAPSED_TIME = "elapsed_time";
    public final static String TABLE_ACTIVE_TIMERS = "active_timers";
    public final static String COLUMN_START_TIME = "start_time";

    private static class MetricsDBOpenHelper extends SQLiteOpenHelper
    {

        public MetricsDBOpenHelper(Context context, String name,
                int version)
        {
            super(context, name, null, version);
        }

        @Override
        public void onOpen(SQLiteDatabase db)
        {
            super.onOpen(db);

            if (!db.isReadOnly())
            {
                // By default, Sqlite does NOT enforce foreign key constraints.
                // we'll enable this
                db.execSQL("PRAGMA foreign_keys=ON;");
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            Log.i(MetricsDB.TAG, "Creating metrics database.");
            db.execSQL("CREATE TABLE " + TABLE_SW_INVENTORY + "( " +
                    COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    COLUMN_SW_INVENTORY_HEADER + " TEXT NOT NULL UNIQUE);");
            // The UNIQUE key lets findOrCreateMetricRow count on at most one row per domain,
            // component, package and name; level is not part of the key.
            db.execSQL("CREATE TABLE " + MetricsDB.TABLE_METRICS + "( " +
                    COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    COLUMN_TIMESTAMP + " TEXT NOT NULL," +
                    COLUMN_METRIC_DOMAIN + " TEXT NOT NULL," +
                    COLUMN_METRIC_COMPONENT + " TEXT NOT NULL," +
                    COLUMN_PACKAGE + " TEXT," +
                    COLUMN_METRIC_NAME + " TEXT NOT NULL," +
                    COLUMN_SW_VERSION + " INTEGER," +
                    COLUMN_SW_INVENTORY_ID + " INTEGER REFERENCES " + TABLE_SW_INVENTORY + "(" + COLUMN_ID + ")," +
                    COLUMN_METRIC_LEVEL + " INTEGER NOT NULL DEFAULT 0," +
                    "UNIQUE(" +
                    COLUMN_METRIC_DOMAIN + "," +
                    COLUMN_METRIC_COMPONENT + "," +
                    COLUMN_PACKAGE + "," +
                    COLUMN_METRIC_NAME + "));");

            // The extra metrics use a secondary "Tag" for extra named counters per metric row.
            db.execSQL("CREATE TABLE " + MetricsDB.TABLE_COUNTERS + "(" +
                    COLUMN_METRIC_ID + " INTEGER NOT NULL REFERENCES " +
                    MetricsDB.TABLE_METRICS + "(" + COLUMN_ID +
                    ") ON DELETE CASCADE," +
                    COLUMN_COUNTER_NAME + " TEXT NOT NULL," +
                    COLUMN_COUNTER_VALUE + " INTEGER NOT NULL DEFAULT 0, " +
                    "UNIQUE (" + COLUMN_METRIC_ID + "," + COLUMN_COUNTER_NAME + "));");

            db.execSQL("CREATE TABLE " + MetricsDB.TABLE_TIMERS + "( " +
                    COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    COLUMN_METRIC_ID + " INTEGER NOT NULL REFERENCES " +
                    MetricsDB.TABLE_METRICS + "(" + COLUMN_ID + ") ON DELETE CASCADE," +
                    COLUMN_TIMER_NAME + " TEXT NOT NULL," +
                    COLUMN_ELAPSED_TIME + " INTEGER NOT NULL);");

            // The active timer table holds any pending or nested timers that would affect metrics
            db.execSQL("CREATE TABLE " + MetricsDB.TABLE_ACTIVE_TIMERS + "( " +
                    COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    COLUMN_METRIC_ID + " INTEGER NOT NULL REFERENCES " +
                    MetricsDB.TABLE_METRICS + "(" + COLUMN_ID + ") ON DELETE CASCADE," +
                    COLUMN_TIMER_NAME + " TEXT NOT NULL," +
                    COLUMN_START_TIME + " INTEGER NOT NULL DEFAULT 0 " +
                    ", UNIQUE (" + COLUMN_METRIC_ID + "," + COLUMN_TIMER_NAME + "));");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // An upgrade discards all collected metrics and rebuilds the schema from scratch.
            Log.w(MetricsDB.TAG, "Metrics DB version mismatch -- deleting.");
            db.execSQL("DROP TABLE IF EXISTS " + MetricsDB.TABLE_METRICS + ";");
            db.execSQL("DROP TABLE IF EXISTS " + MetricsDB.TABLE_COUNTERS + ";");
            db.execSQL("DROP TABLE IF EXISTS " + MetricsDB.TABLE_TIMERS + ";");
            db.execSQL("DROP TABLE IF EXISTS " + MetricsDB.TABLE_ACTIVE_TIMERS + ";");
            db.execSQL("DROP TABLE IF EXISTS " + MetricsDB.TABLE_SW_INVENTORY + ";");
            onCreate(db);
        }
    }


    /**
     * Get the metric ID for the given metric, creating it if it doesn't exist
     * already.
     *
     * @param db The SQLDatabase to work against
     * @param metric The name of the metric.
     * @return The metric ID
     */
    private long findOrCreateMetricRow(SQLiteDatabase db, MetricIdentifier metric)
    {
        ContentValues values = new ContentValues();
        values.put(MetricsDB.COLUMN_METRIC_DOMAIN, metric.getDomain());
        values.put(MetricsDB.COLUMN_METRIC_COMPONENT, metric.getComponent());
        values.put(MetricsDB.COLUMN_METRIC_NAME, metric.getName());
        values.put(MetricsDB.COLUMN_METRIC_LEVEL, metric.getLevel().code);
        values.put(MetricsDB.COLUMN_PACKAGE, metric.getPackage());

        long metricRowId;

        // The lookup uses domain, component, package and name only, so an existing row keeps its
        // stored level even if metric reports another.
        boolean noPackage = metric.getPackage() == null;
        Cursor cursor = db.query(MetricsDB.TABLE_METRICS,
                new String[] { MetricsDB.COLUMN_ID },
                MetricsDB.COLUMN_METRIC_DOMAIN + " = ? AND " +
                        MetricsDB.COLUMN_METRIC_COMPONENT + " = ? AND " +
                        MetricsDB.COLUMN_METRIC_NAME + " = ? AND " +
                        MetricsDB.COLUMN_PACKAGE + (noPackage ? " IS NULL" : " = ?"),
                        noPackage ? new String[] { metric.getDomain(), metric.getComponent(), metric.getName() }
                                : new String[] { metric.getDomain(), metric.getComponent(), metric.getName(), metric.getPackage() },
                null, null, null);

        try
        {
            if (cursor.getCount() == 0)
            {
                // No existing row add a new one, stamped with the time and versions of now
                values.put(MetricsDB.COLUMN_TIMESTAMP, TimeUtils.toDetRepresentation(new Date()));
                values.put(MetricsDB.COLUMN_SW_VERSION, DeviceInfoHolder.getInstance(mContext).getBuildNumber());
                values.put(MetricsDB.COLUMN_SW_INVENTORY_ID, getCurrentSoftwareInventoryId());
                metricRowId = db.insertWithOnConflict(MetricsDB.TABLE_METRICS, null, values,
                        SQLiteDatabase.CONFLICT_FAIL);
            }
            else if (cursor.getCount() == 1 && cursor.moveToFirst())
            {
                metricRowId = cursor.getInt(0);
            }
            else
            {
                // More than one match means the UNIQUE key did not hold; callers then get
                // IllegalStateException.
                throw new IllegalStateException("SQL error finding metric rowid");
            }
        }
        finally
        {
            cursor.close();
        }

        return metricRowId;
    }

    /**
     * Retrieve the rowid of the extra counter corresponding to the passed in metricRowID and name
     *
     * @param db The database connection to read from
     * @param metricRowId The metric rowid we are looking at.
     * @param name The name of the extra counter to retrieve. This can be null.
     * @return -1 if no such counter exists, or the rowid of the counter to use.
     */
    private long findExtraCounterRowId(SQLiteDatabase db, long metricRowId,
            String name)
    {
        StringBuilder selection = new StringBuilder();
        List<String> params = new ArrayList<String>(2);

        selection.append(MetricsDB.COLUMN_METRIC_ID).append(" = ? AND ")
        .append(MetricsDB.COLUMN_COUNTER_NAME);

        params.add(Long.toString(metricRowId));
        // SQL "= NULL" never matches, so a null name is compared with IS NULL instead of a bound
        // argument.
        if (name != null)
        {
            selection.append(" = ?");
            params.add(name);
        }
        else
        {
            selection.append(" is null");
        }

        String[] paramArray = new String[params.size()];
        paramArray = params.toArray(paramArray);

        // _rowid_ is used because extra_counters has no _id column.
        Cursor cursor = db.query(
                MetricsDB.TABLE_COUNTERS,
                new String[] { "_rowid_" },
                selection.toString(),
                paramArray,
                null, null, null);

        try
        {
            // One row gives its rowid, none gives -1, and more than one throws.
            if (cursor.getCount() == 1)
            {
                cursor.moveToFirst();
                return cursor.getInt(0);
            }
            else if (cursor.getCount() != 0)
            {
                throw new IllegalStateException("Multiple extra counter rows detected");
            }
        }
        finally
        {
            cursor.close();
        }
        return -1;
    }

    /**
     * Any other value, including null, throws IllegalArgumentException.
     */
    static String tableNameForTable(TableID table)
    {
        if (table == TableID.Counters)
        {
            return MetricsDB.TABLE_COUNTERS;
        }
        else if (table == TableID.Timers)
        {
            return MetricsDB.TABLE_TIMERS;
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Close the SQL database holding metrics
     */
    public void close()
    {
        mDBOpenHelper.close();
    }
}
