/*
 * Stores and reads key/value state through the state content provider, using the context's
 * ContentResolver. Writes go to the states URI, and reads go to a snapshot URI built from a date,
 * so each lookup sees, per key, the latest value recorded at or before that date.
 */
package com.amazon.dcp.metrics;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.amazon.dcp.framework.DBHelpers;

import java.util.Date;

/**
 * Basic key/value storage for app state information.
 *
 * <p>
 * The state db also provides snapshots of its materialized state at a given time.
 * </p>
 *
 */
public class StateDB {

   final ContentResolver mResolver;

   public StateDB(Context context){
      mResolver = context.getContentResolver();
   }

   /**
    * Each call adds a history record that the provider stamps with its own current date, rather
    * than overwriting earlier values for the key.
    */
   public void setState(String key, String value){
      ContentValues values = new ContentValues();
      values.put(StateProviderContract.State.KEY, key);
      values.put(StateProviderContract.State.VALUE, value);

       mResolver.insert(StateProviderContract.State.CONTENT_URI, values);
   }

   public String getStateAtTime(String key, Date time){

       Cursor cursor = mResolver.query(StateProviderContract.StateSnapshot.getContentUri(time),
               new String[]{StateProviderContract.State.VALUE },
               StateProviderContract.State.KEY + " = ?",
               new String[]{key},
               null);

       try{
           // Zero rows means the key had no value recorded at or before the given time; a stored
           // null value also comes back as null.
           if(cursor.getCount() == 0){
               return null;
           }

           cursor.moveToFirst();
           final String result = DBHelpers.getString(cursor, StateProviderContract.State.VALUE);
           return result;
       } finally{
           cursor.close();
       }
   }

   public String[] getKeysAtTime(Date time){

       Cursor cursor = mResolver.query(StateProviderContract.StateSnapshot.getContentUri(time),
               new String[]{StateProviderContract.State.KEY},
               null, null,
               StateProviderContract.State.KEY + " ASC");

       String[] keys = null;
       try{
           // The snapshot returns at most one row per key, so the keys are distinct and come back
           // in ascending order; an empty snapshot gives an empty array, not null.
           keys = new String[cursor.getCount()];
           if(keys.length > 0){
               final int keyColumnIndex = cursor.getColumnIndex(StateProviderContract.State.KEY);
               cursor.moveToFirst();
               for(int i = 0; i < keys.length; i++){
                   keys[i] = cursor.getString(keyColumnIndex);
                   cursor.moveToNext();
               }
           }
       } finally{
           cursor.close();
       }
       return keys;
   }
}
