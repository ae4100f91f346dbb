/*
 * Serves a SQLite table of timestamped key/value records as a content provider that only supports
 * inserts and queries. An insert stamps the record with the date from the "dcp_system" service,
 * replaces any record with the same key and date, and notifies observers of the new row URI. A
 * query is routed by URI type: snapshot URIs add a filter that keeps, for each key, only its
 * newest record at or before the date in the URI, and single-row URIs add a ROWID filter.
 * QueryArgs merges these filters with the caller's selection and rejects projections naming
 * columns outside the readable set.
 */
package com.amazon.dcp.metrics;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.amazon.dcp.framework.ServiceWrappingContext;
import com.amazon.dcp.framework.SystemWrapper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Content provider for the statedb.
 *
 */
public class StateProvider extends ContentProvider {

   private static final String TAG = StateProvider.class.getName();

   /**
    * Columns a query projection may name; any other name makes QueryArgs throw, so a null
    * projection is the only way to get all columns.
    */
   private static final Set<String> READABLE_COLUMNS = new HashSet<String>();
   private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

   private static final int SNAPSHOT = 1;
   private static final int STATES = 2;
   private static final int STATE = 3;

   static {
      // A snapshot URI ends in the encoded date text produced by getContentUri, and a single state
      // URI ends in a numeric row id.
      URI_MATCHER.addURI(StateProviderContract.AUTHORITY, StateProviderContract.StateSnapshot.PATH + "/*", SNAPSHOT);
      URI_MATCHER.addURI(StateProviderContract.AUTHORITY, StateProviderContract.State.PATH, STATES);
      URI_MATCHER.addURI(StateProviderContract.AUTHORITY, StateProviderContract.State.PATH + "/#", STATE);

      READABLE_COLUMNS.add(StateProviderContract.State.KEY);
      READABLE_COLUMNS.add(StateProviderContract.State.VALUE);
      READABLE_COLUMNS.add(StateProviderContract.State.DATE_CHANGED);
   }

   private SQLiteOpenHelper mOpenHelper;

   private ContentResolver mResolver;

   private SystemWrapper mSystem;

   @Override
   public boolean onCreate() {
      // Version 1 with an empty onUpgrade, so the schema built in onCreate is the only one this
      // helper creates.
      mOpenHelper = new SQLiteOpenHelper(getContext(), "StateDB", null, 1) {

         @Override
         public void onCreate(SQLiteDatabase db) {
            Log.i(TAG, "Creating state db.");
            // The primary key on date and key allows many records per key, one per distinct date
            // string, which keeps the full history that snapshot queries read from.
            db.execSQL("CREATE TABLE states( "
                  + StateProviderContract.State.DATE_CHANGED + " TEXT NOT NULL, "
                  + StateProviderContract.State.KEY + " TEXT NOT NULL, "
                  + StateProviderContract.State.VALUE + " TEXT, "
                  + "PRIMARY KEY ( " + StateProviderContract.State.DATE_CHANGED + ", " + StateProviderContract.State.KEY + ") "
                  + ");");

            db.execSQL("CREATE INDEX StatesDateIndex ON states( "
                  + StateProviderContract.State.DATE_CHANGED
                  + ");");
            db.execSQL("CREATE INDEX StatesKeyIndex ON states( "
                  + StateProviderContract.State.KEY
                  + ");");
            Log.i(TAG, "Created state db.");
         }

         @Override
         public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
         }
      };

      mResolver = getContext().getContentResolver();
      // Both fields are set here and used by insert, so insert relies on onCreate having run
      // first.
      mSystem = (SystemWrapper)new ServiceWrappingContext(getContext())
            .getSystemService("dcp_system");

      return true;
   }

   @Override
   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      int type = getUriType(uri);

      QueryArgs queryArgs;
      if(type == SNAPSHOT) {
         String lastSegment = uri.getLastPathSegment();
         Date date;
         try{
            // The last segment is the decoded date text, which must match the millisecond format
            // exactly or the query fails with IllegalArgumentException.
            date = StateProviderContract.StateSnapshot.parseDate(lastSegment);
         } catch(ParseException e) {
            throw new IllegalArgumentException("Invalid date passed to provider.");
         }

         queryArgs = new QueryArgs(projection, selection, selectionArgs,
               date);
      } else if(type == STATE) {
         // parseId reads the final numeric segment, which becomes the ROWID argument.
         long id = ContentUris.parseId(uri);
         if(id < 0) {
            throw new IllegalArgumentException();
         }

         queryArgs = new QueryArgs(projection, selection, selectionArgs,
               id);
      } else if(type == STATES) {
         queryArgs = new QueryArgs(projection, selection, selectionArgs);
      } else {
         throw new IllegalArgumentException();
      }

      SQLiteDatabase db = mOpenHelper.getReadableDatabase();
      // Caller sort order goes straight through; StateDB passes ascending key order for key
      // listings.
      Cursor cursor = db.query("states", queryArgs.getProjection(), queryArgs.getSelection(),
            queryArgs.getSelectionArgs(), null, null, sortOrder);

      return cursor;
   }

   @Override
   public String getType(Uri uri) {
      throw new UnsupportedOperationException();
   }

   @Override
   public Uri insert(Uri uri, ContentValues values) {
      int type = getUriType(uri);

      // Only the states collection URI accepts inserts; row and snapshot URIs are rejected.
      if(type != STATES) {
         throw new IllegalArgumentException();
      }

      // Exactly the key and value entries are required, so callers cannot set the date themselves;
      // a value of null is accepted because the value column allows null.
      if(!values.containsKey( StateProviderContract.State.KEY)
            || !values.containsKey( StateProviderContract.State.VALUE)) {
         throw new IllegalArgumentException("Must supply key and value.");
      } else if(values.size() > 2) {
         throw new IllegalArgumentException("Must ONLY supply key and value.");
      }

      ContentValues stateDbRecord = new ContentValues();
      stateDbRecord.put( StateProviderContract.State.KEY, values
            .getAsString(StateProviderContract.State.KEY));
      stateDbRecord.put( StateProviderContract.State.VALUE, values
            .getAsString(StateProviderContract.State.VALUE));
      // Dates are stored as fixed-width text in the same format snapshot URIs use, so text
      // comparison in the snapshot filter orders them chronologically.
      stateDbRecord.put(StateProviderContract.State.DATE_CHANGED,
            StateProviderContract.StateSnapshot.formatDate(mSystem.newDate()));

      long row;

      SQLiteDatabase db = mOpenHelper.getWritableDatabase();
      db.beginTransaction();
      // Two writes of one key within the same millisecond would collide on the primary key, so the
      // earlier record is removed and the latest write for that millisecond wins, all inside one
      // transaction.
      try {
         // Delete any states that had this key at this date.
         db.delete("states", String.format("%s = ? AND %s = ?", StateProviderContract.State.DATE_CHANGED, StateProviderContract.State.KEY),
               new String[] { stateDbRecord.getAsString( StateProviderContract.State.DATE_CHANGED), stateDbRecord.getAsString( StateProviderContract.State.KEY)});

         row = db.insertOrThrow("states", null, stateDbRecord);
         if(row == -1) {
            throw new SQLiteException();
         }
         db.setTransactionSuccessful();
         Log.i(TAG, String.format("%s = %s", stateDbRecord.getAsString( StateProviderContract.State.KEY),
               stateDbRecord.getAsString( StateProviderContract.State.VALUE)));
      } finally {
         db.endTransaction();
      }

      // The returned URI uses the new ROWID and can be queried directly through the single state
      // URI.
      Uri newUri = ContentUris.withAppendedId(StateProviderContract.State.CONTENT_URI, row);
      mResolver.notifyChange(newUri, null);
      return newUri;
   }

   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs) {
      // The value column accepts null, so a key's removal can be recorded as a new record instead
      // of deleting history.
      throw new UnsupportedOperationException("Just insert a new state with null value.");
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      throw new UnsupportedOperationException("Just insert a new state.");
   }

   private int getUriType(Uri uri) {
      // Unmatched URIs are rejected here, before any database is opened.
      int type = URI_MATCHER.match(uri);
      switch(type) {
         case UriMatcher.NO_MATCH:
            throw new IllegalArgumentException();

         case STATE:
            break;

         case STATES:
            break;

         case SNAPSHOT:
            break;

         default:
            throw new UnsupportedOperationException();
      }
      return type;
   }

   /**
    * Builds the final projection, selection and arguments for a query, appending type-specific
    * filters after the caller's own so the argument list stays in placeholder order.
    */
   private static class QueryArgs {

      private String mSelection;
      private final List<String> mProjection = new ArrayList<String>();
      private final List<String> mSelectionArgs = new ArrayList<String>();

      public QueryArgs( String[] projection, String selection, String[] selectionArgs) {
         if( projection != null) {
            mProjection.addAll( Arrays.asList( projection));
         }

         mSelection = selection;

         if( selectionArgs != null) {
            mSelectionArgs.addAll( Arrays.asList( selectionArgs));
         }

         // Validation runs in the base constructor, so every query type gets the column check
         // before its filter is added.
         if( projectionContainsInaccessibleColumns()) {
            throw new IllegalArgumentException("Attempted to access columns that may not be accessed.");
         }
      }

      public QueryArgs( String[] projection, String selection, String[] selectionArgs, Date date) {
         this( projection, selection, selectionArgs);

         // For each row, the subquery finds the newest date for the same key that is not after the
         // snapshot date, and keeps the row only if its date equals it. Example: key a recorded at
         // 10:00 and 12:00; a snapshot at 11:00 returns only the 10:00 record, and one at 09:00
         // returns nothing for a.
         mSelection = concatWhere( mSelection, "date_changed IN ( SELECT date_changed FROM states AS states2 WHERE states2.key = states.key AND date_changed <= ? ORDER BY date_changed DESC LIMIT 1)");
         // With caller selection key = ? and arguments [a], the result is (key = ?) AND
         // (date_changed IN ...) with arguments [a, the formatted snapshot date].
         mSelectionArgs.add( StateProviderContract.StateSnapshot.formatDate( date));
      }

      public QueryArgs( String[] projection, String selection, String[] selectionArgs, long rowNumber) {
         this(projection, selection, selectionArgs);
         // ROWID is the id that insert placed in the returned URI.
         mSelection = concatWhere( mSelection, "ROWID = ?");
         mSelectionArgs.add( Long.toString( rowNumber));
      }

      private boolean projectionContainsInaccessibleColumns() {

         // Any single column outside the readable set fails the whole projection; an empty
         // projection passes.
         for(int i = mProjection.size() - 1; i >= 0; i--) {
            if(!StateProvider.READABLE_COLUMNS.contains(mProjection.get(i))) {
               return true;
            }
         }
         return false;
      }

      public String[] getProjection() {
         return createArray( mProjection);
      }

      public String getSelection() {
         return mSelection;
      }

      public String[] getSelectionArgs() {
         return createArray( mSelectionArgs);
      }

      private String[] createArray( List<String> list) {
         String[] retval = new String[ list.size()];
         return list.toArray( retval);
      }

      private String concatWhere( String where1, String where2) {
         // When one clause is null the other is used alone, and when both are null the result is
         // null, which selects every row.
         return where1 == null ? where2 : where2 == null ? where1 : String.format("(%s) AND (%s)", where1, where2);
      }
   }
}
