package com.amazon.dcp.metrics;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A DeviceEventCollector that writes all state entries matching any of the supplied patterns to the
 * detlog.
 */
public class StateCollector extends DeviceEventCollector
  {
  private final StateDB mDb;
  private final Date mDate;
  private final Pattern[] mPatterns;

  /**
   * Creates a new instance.
   *
   * @param context the application context
   * @param date only state values as of this date will be written to the log.
   * @param stateKeys patterns that are matched against every state key. Only matching keys are
   *           logged.
   */
  public StateCollector(Context context, Date date, Pattern... stateKeys)
    {
    super( "StateCollector", context);
    mDb = new StateDB( context);
    mDate = (Date)date.clone();
    mPatterns = new Pattern[ stateKeys.length];
    System.arraycopy( stateKeys, 0, mPatterns, 0, stateKeys.length);
    }

  /**
   * Gets "key = value" lines. Keys that match any of the supplied patterns are included. Results
   * are sorted in ascending order.
   *
   * @return the lines described above.
   */
  public String[] getLines()
    {
    List<String> result = new ArrayList<String>();
    for ( String current : mDb.getKeysAtTime( mDate))
      {
      for ( Pattern currentPattern : mPatterns)
        {
        if ( currentPattern.matcher( current).matches())
          {
          result.add( String.format( "%s = %s", current, mDb.getStateAtTime( current, mDate)));
          break;
          }
        }
      }
    return result.toArray( new String[ result.size()]);
    }

  /**
   * Writes "key = value" lines for all matching state entries. Keys are sorted in ascending order.
   * Each line becomes its own detlog entry with type State.
   */
  @Override
  protected DeviceEventUploadCache.EntryInfo writeEventRecords( DetLogWriter writer)
    throws IOException
    {
    for (String current : getLines())
      {
      writer.writeLine( "State", current);
      }
    return null;
    }
  }
