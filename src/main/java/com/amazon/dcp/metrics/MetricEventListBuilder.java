package com.amazon.dcp.metrics;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.DraroRa.Metrics.LogLevel;
import com.DraroRa.Metrics.MetricEvent;
import com.amazon.dcp.framework.DBHelpers;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.dcp.framework.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Handles building a list of {@link MetricEvent}'s from a database cursor.  Each MetricEvent represents
 * the contents of a single row from the metrics database.
 */
public class MetricEventListBuilder {
	
	/**
	 * Log tag shared by every message from this class.
	 */
	private static final String TAG = MetricEventListBuilder.class.getName();

	private final SQLiteDatabase mDb;

	public MetricEventListBuilder() {
		this(null);
	}

	/** For {@link #collectEvents()}, which reads from this database. */
	public MetricEventListBuilder(SQLiteDatabase db) {
		mDb = db;
	}

	/** All metric events in the database, in insertion order. */
	public List<MetricEvent> collectEvents() {
		List<MetricEvent> events = new ArrayList<MetricEvent>();
		Cursor cursor = queryForMetricEvents(new SQLiteDatabaseWrapper(mDb, null));
		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				events.addAll(collectEventsForSingleMetric(cursor));
			}
		} finally {
			cursor.close();
		}
		return events;
	}

	/**
	 * Query the MetricsDb for the set of {@link MetricEvent}'s to be returned. Returned
	 * cursor contains data from both counters and timers.  Returned result is sorted by {@code _ID} 
	 * so that ordering will be in the same as the order data was inserted into the database
	 * @param db database to query
	 * @return cursor over all {@link MetricEvent}'s in database
	 */
       public Cursor queryForMetricEvents(SQLiteDatabaseWrapper db) {
        final String counterQuery = metricEventQueryString(MetricsDB.TableID.Counters);
        final String timerQuery = metricEventQueryString(MetricsDB.TableID.Timers);
               // Ordering the union by metrics._id keeps the rows of one metric next to each
               // other, which collectEventsForSingleMetric relies on when it groups rows by _id.
               String metricsQuery =  new SQLiteQueryBuilder().buildUnionQuery(new String[] { counterQuery, timerQuery },
                       "metrics._id ASC", null);
               return db.rawQuery(metricsQuery, null);
       }
	
	private String metricEventQueryString(MetricsDB.TableID table) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		// Each select joins the metrics table with either the counters or the timers table.
		builder.setTables(MetricsDB.innerJoinMetricsOn(table));
		HashMap<String, String> projectionMap = new HashMap<String, String>();
		
		// Both halves of the union must produce the same columns in the same order, so every
		// column is aliased to a fixed name.
		projectionMap.put("_id", "metrics._id as _id");
		projectionMap.put("timeStamp", "metrics.timeStamp as timeStamp");
		projectionMap.put("domain", "metrics.domain as domain");
		projectionMap.put("component", "metrics.component as component");
		projectionMap.put("package", "metrics.package as package");
		projectionMap.put("metric_name", "metrics.metric_name as metric_name");
		projectionMap.put("sw_ver", "metrics.sw_ver as sw_ver");
		projectionMap.put("sw_inv_header_id", "sw_inventory._id as sw_inv_header_id");
		projectionMap.put("level", "metrics.level as level");
		// Counter rows supply counter_name/counter_value and timer rows supply
		// timer_name/elapsed_time, both under the shared metric_event_key/metric_event_value
		// names.
		String metricEventKey = MetricsDB.tableNameForTable(table) + ".";
		String metricEventValue = MetricsDB.tableNameForTable(table) + ".";
		switch(table) {
		case Counters:
			metricEventKey += "counter_name";
			metricEventValue += "counter_value";
			break;
		case Timers:
			metricEventKey += "timer_name";
			metricEventValue += "elapsed_time";
			break;
		default:
			throw new IllegalArgumentException("Unrecognized table id");
		}
		metricEventKey += " as metric_event_key";
		metricEventValue += " as metric_event_value";
		projectionMap.put("metric_event_key", metricEventKey);
		projectionMap.put("metric_event_value", metricEventValue);
		// the union takes its column names from the counters query, so only that one needs the alias
		String isTimercolumn;
		// Timer rows get 1 and counter rows get 0, so is_timer tells which table a row came from.
		if(table == MetricsDB.TableID.Timers) {
			isTimercolumn = "1";
		} else {
			isTimercolumn = "0 as is_timer";
		}
		projectionMap.put("is_timer", isTimercolumn);
		builder.setProjectionMap(projectionMap);
		
		// This column list fixes the column order for both halves of the union.
		String metricsQuery =  builder.buildQuery(
				new String[] { "_id", "timeStamp", "domain",
								"component", "package", "metric_name",
								"sw_ver", "sw_inv_header_id", "level",
								"metric_event_key", "metric_event_value", "is_timer"},
								null, null, null, null, null, null);
		return metricsQuery;
	}

	/**
	 * Return a list holding the {@link MetricEvent} for the metric at the cursor's position.  Any timer/counter values
	 * associated with the metric will be added as extras and the cursor is moved past them.  Cursor must be at the
	 * position of the next unused value in the cursor
	 * @param cursor cursor containing data returned by {@link #queryForMetricEvents(SQLiteDatabaseWrapper)} 
	 * @return list containing the metric's {@link MetricEvent}, or an empty list if the metric is invalid
	 */
	public List<MetricEvent> collectEventsForSingleMetric(Cursor cursor) {
		List<MetricEvent> events = new ArrayList<MetricEvent>();
		
		// create new metric event and add corresponding fields to it
		MetricEvent metric = new MetricEvent();
		// The setters short-circuit; if any returns false the metric is dropped and an empty list
		// is returned.
		if (metric.setDomain(DBHelpers.getString(cursor, "domain"))
		        && metric.setComponent(DBHelpers.getString(cursor, "component"))
		        && metric.setPackage(DBHelpers.getString(cursor, "package"))
		        && metric.setName(DBHelpers.getString(cursor, "metric_name"))
		        && metric.setSoftwareVersion(DBHelpers.getInt(cursor, "sw_ver"))
		        && metric.setSoftwareInventoryHeaderId(DBHelpers.getLong(cursor, "sw_inv_header_id"))) {
		    // The stored timestamp text is parsed with the pattern "yyMMdd:HHmmss".
		    metric.setTime(TimeUtils.stringToStructTm(DBHelpers.getString(cursor, "timeStamp"), "yyMMdd:HHmmss"));
    		MetricIdentifier.Level level = MetricIdentifier.Level.fromCode(DBHelpers.getInt(cursor, "level"));
    		// A level code with no LogLevel counterpart throws rather than sending a metric with
    		// no level.
    		switch(level) {
    		case INFO:
    			metric.setLevel(LogLevel.LogLevelInfo);
    			break;
    		case WARN:
    			metric.setLevel(LogLevel.LogLevelWarn);
    			break;
    		case ERROR:
    			metric.setLevel(LogLevel.LogLevelError);
    			break;
    		case CRITICAL:
    			metric.setLevel(LogLevel.LogLevelCritical);
    			break;
    		default:
    			throw new IllegalArgumentException();
    		}
    		events.add(metric);
    		
    		// add all counts/timers that came with this metric as extras to metric object
    		int firstId = DBHelpers.getInt(cursor, "_id");
    		// isAfterLast is checked first so no column is read past the end. The loop leaves the
    		// cursor on the next metric's first row or after the last row.
    		while(!cursor.isAfterLast() && DBHelpers.getInt(cursor, "_id") == firstId) {
    			String key = DBHelpers.getString(cursor, "metric_event_key");
    			String value = DBHelpers.getString(cursor, "metric_event_value");

    			metric.addExtendedData(key, value);
    			cursor.moveToNext();
    		}
		} else {
		    Log.e(TAG, "Skipping invalid metric: " + DBHelpers.getString(cursor, "metric_name"));
		    int invalidId = DBHelpers.getInt(cursor, "_id");
		    while (!cursor.isAfterLast() && DBHelpers.getInt(cursor, "_id") == invalidId) {
		        cursor.moveToNext();
		    }
		}
		return events;
	}
}
