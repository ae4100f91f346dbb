package com.amazon.dcp.metrics;

import android.net.Uri;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Contract for the state provider.
 */
public final class StateProviderContract
  {

  /**
   * Has column constants for states
   */
  public static final class State
    {

    /** Name/path of the states table */
    public static final String PATH = "state";

    /** Column specifying the date <code>key</code> was changed. */
    public static final String DATE_CHANGED = "date_changed";

    /** Column for state key. */
    public static final String KEY = "key";

    /** Column for state value. */
    public static final String VALUE = "value";

    /**
     * The content URI for states.
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(StateProviderContract.AUTHORITY_URI, PATH);

    //Not intended to be constructed.
    private State()
      {
      }
    }

  /**
   * Provides states at a given date.
   */
  public static final class StateSnapshot
    {

    /**
     * Name/path of the snapshot table
     */
    static final String PATH = "snapshot";

    /**
     * The content URI for snapshots.
     */
    static final Uri CONTENT_URI = Uri.withAppendedPath( StateProviderContract.AUTHORITY_URI, PATH);

    // Date format with millisecond precision.
    static final String DATE_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    // Not intended to be constructed.
    private StateSnapshot()
      {
      // Intentionally empty.
      }

    /**
     * Getter for the content URI.
     *
     * @param date The date of the snapshot
     * @return The URI for the content
     */
    public static Uri getContentUri( Date date)
      {
      return Uri.withAppendedPath( CONTENT_URI, Uri.encode( formatDate( date)));
      }

    /**
     * Converts date to ISO-8601 style string.
     */
    static String formatDate( Date date)
      {
      return (new SimpleDateFormat( DATE_FORMAT_STRING, Locale.US)).format( date);
      }

    /**
     * Parses date string in ISO-8601 style format.
     */
    static Date parseDate( String dateText)
            throws ParseException
      {
      return (new SimpleDateFormat( DATE_FORMAT_STRING, Locale.US)).parse( dateText);
      }
    }

  /**
   * The authority of all tables.
   */
  public static final String AUTHORITY = "com.amazon.dcp.metrics.StateDB";

  /**
   * The URI of all tables.
   */
  public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

  /**
   * Prevents StateProviderContract from being constructed.
   */
  private StateProviderContract()
    {
    // Intentionally empty.
    }
  }
