/*
 * Static helpers used by the business-object classes to talk to the local databases. Cursor
 * readers turn a missing or NULL column into a fixed fallback value, check* normalisers prepare
 * values for ContentValues, and the query and update runners execute SQL. Most runners have a
 * short overload that fetches the main encrypted database from SqlController and a longer overload
 * that takes it explicitly. Several of the longer overloads also accept a plain Android database
 * and use it only when the encrypted one is null. The scalar readers walk every row and keep the
 * value from the last one.
 */
package com.garrolor.cloud.android.business.bo;

import android.database.Cursor;

import com.garrolor.cloud.android.business.dto.DRDTO_Base;
import com.garrolor.cloud.android.business.util.TimeController;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class DRBO_Base
{
  /**
   * Fills the sync bookkeeping fields shared by the DTOs from the standard columns. Missing or
   * NULL flags become false, missing guids become empty strings, and a missing LAST_UPDATED
   * becomes null.
   */
  public static void readCommonData( DRDTO_Base dtoItem , Cursor cur )
  {
    dtoItem.setNeedsSync( readBOOL( cur , "NEEDS_SYNC" , false ) );
    dtoItem.setClientGuid( readString( cur , "ITEM_GUID" ) );
    dtoItem.setServerGuid( readString( cur , "SERVER_GUID" ) );
    dtoItem.setClientLastUpdated( readDate( cur , "LAST_UPDATED" ) );
    dtoItem.setLocallyDeleted( readBOOL( cur , "LOCAL_DELETED" , false ) );
  }

  /**
   * Returns defaultValue both when the column is absent from the result set (getColumnIndex gives
   * -1) and when the row holds NULL.
   */
  public static double readDouble( Cursor cur , String columnName , double defaultValue )
  {
    int colIdx = cur.getColumnIndex( columnName );

    if ( ( colIdx != -1 ) && ( !cur.isNull( colIdx ) ) )
    {
      return cur.getDouble( colIdx );
    }

    return defaultValue;
  }

  /**
   * Without a caller default the fallback is Double.MIN_VALUE, which is the smallest positive
   * double, not a negative number. Callers must compare against that exact value to detect a
   * missing column.
   */
  public static double readDouble( Cursor cur , String columnName )
  {
    int colIdx = cur.getColumnIndex( columnName );

    if ( ( colIdx != -1 ) && ( !cur.isNull( colIdx ) ) )
    {
      return cur.getDouble( colIdx );
    }

    return Double.MIN_VALUE;
  }

  /**
   * A missing or NULL blob comes back as an empty array rather than null, so callers can read its
   * length directly.
   */
  public static byte[] readBytes( Cursor cur , String columnName )
  {
    int colIdx = cur.getColumnIndex( columnName );

    if ( ( colIdx != -1 ) && ( !cur.isNull( colIdx ) ) )
    {
      return cur.getBlob( colIdx );
    }

    return new byte[ 0 ];
  }

  /**
   * Integer.MIN_VALUE marks a missing or NULL column, which keeps it distinct from a stored 0 or
   * -1.
   */
  public static int readInt( Cursor cur , String columnName )
  {
    int colIdx = cur.getColumnIndex( columnName );

    if ( ( colIdx != -1 ) && ( !cur.isNull( colIdx ) ) )
    {
      return cur.getInt( colIdx );
    }

    return Integer.MIN_VALUE;
  }

  /**
   * Missing or NULL text yields an empty string, so callers cannot tell a stored empty string from
   * NULL.
   */
  public static String readString( Cursor cur , String columnName )
  {
    int colIdx = cur.getColumnIndex( columnName );

    if ( ( colIdx != -1 ) && ( !cur.isNull( colIdx ) ) )
    {
      return cur.getString( colIdx );
    }
    return "";
  }

  /**
   * Dates are stored as REAL values and converted through TimeController. A missing or NULL column
   * yields null.
   */
  public static Date readDate( Cursor cur , String columnName )
  {
    int colIdx = cur.getColumnIndex( columnName );

    if ( ( colIdx != -1 ) && ( !cur.isNull( colIdx ) ) )
    {
      return TimeController.convertDatabaseTimeToJavaDate( cur.getDouble( colIdx ) );
    }
    return null;
  }

  /**
   * Only an integer value of exactly 1 counts as true, so 0, 2 or -1 all read as false. A missing
   * or NULL column returns defaultValue.
   */
  public static boolean readBOOL( Cursor cur , String columnName , boolean defaultValue )
  {
    int colIdx = cur.getColumnIndex( columnName );

    if ( ( colIdx != -1 ) && ( !cur.isNull( colIdx ) ) )
    {
      return cur.getInt( colIdx ) == 1;
    }
    return defaultValue;
  }

  /**
   * The primitive check methods return their argument unchanged, giving every ContentValues put
   * the same wrapper.
   */
  public static boolean checkBOOL( boolean val )
  {
    return val;
  }

  public static double checkDouble( double val )
  {
    return val;
  }

  public static int checkInt( int val )
  {
    return val;
  }

  public static long checkLong( long val )
  {
    return val;
  }

  /**
   * Trims leading and trailing whitespace. Null passes through, so the column is stored as NULL.
   */
  public static String checkString( String val )
  {
    if ( val == null )
    {
      return null;
    }
    return val.trim();
  }

  /**
   * Lower-cases guids so that stored values and lookups that also go through checkGuid compare
   * equal whatever case the input had. Null passes through.
   */
  public static String checkGuid( String val )
  {
    if ( val == null )
    {
      return null;
    }
    return val.toLowerCase();
  }

  /**
   * Returns a boxed Double so that a null date becomes a NULL column instead of a sentinel number.
   */
  public static Double checkDate( Date value )
  {
    if ( value == null )
    {
      return null;
    }
    return TimeController.convertJavaDateToDatabaseTime( value );
  }

  public static void executeUpdate( String sql )
  {
    executeUpdate( sql , SqlController.getDatabase() );
  }

  public static void executeUpdate( String sql , SQLiteDatabase sql_db )
  {
    executeUpdate( sql , sql_db , null );
  }

  /**
   * Runs one statement inside its own transaction. If execSQL throws, setTransactionSuccessful is
   * skipped and endTransaction in the finally block rolls the statement back. The encrypted
   * database is used whenever sql_db is non-null; ref_db is used only when sql_db is null.
   */
  public static void executeUpdate( String sql , SQLiteDatabase sql_db , android.database.sqlite.SQLiteDatabase ref_db )
  {
    if ( sql_db != null )
    {
      sql_db.beginTransaction();
      try
      {
        sql_db.execSQL( sql );
        sql_db.setTransactionSuccessful();
      }
      finally
      {
        sql_db.endTransaction();
      }
    }
    else
    {
      ref_db.beginTransaction();
      try
      {
        ref_db.execSQL( sql );
        ref_db.setTransactionSuccessful();
      }
      finally
      {
        ref_db.endTransaction();
      }
    }
  }
  
  public static < T > ArrayList< T > executeSelectStatement( String sql , DRBO_IDataReader< T > reader )
  {
    return executeSelectStatement( sql , reader , SqlController.getDatabase() );
  }

  /**
   * Passes null for the encrypted database, which routes the query to the plain Android reference
   * database.
   */
  public static < T > ArrayList< T > executeRefSelectStatement( String sql , DRBO_IDataReader< T > reader )
  {
    return executeSelectStatement( sql , reader , null , DRSQL_RefDatabase.getDatabase() );
  }

  public static < T > ArrayList< T > executeSelectStatement( String sql , DRBO_IDataReader< T > reader , SQLiteDatabase db )
  {
    return executeSelectStatement( sql , reader , db , null );
  }

  /**
   * Builds one DTO per row by handing the cursor, positioned on each row in turn, to
   * reader.readDTO. A reader that advanced the cursor itself would cause rows to be skipped. An
   * empty result gives an empty list.
   */
  public static < T > ArrayList< T > executeSelectStatement( String sql, DRBO_IDataReader< T > reader, SQLiteDatabase sql_db, android.database.sqlite.SQLiteDatabase ref_db)
  {
    ArrayList< T > result = new ArrayList();

    Cursor cur = null;
    
    if(sql_db != null)
    {
      cur = sql_db.rawQuery( sql, null );
    }
    else
    {
      cur = ref_db.rawQuery( sql, null );
    }
    
    while(cur.moveToNext())
    {
      T o = reader.readDTO( cur );

      result.add( o );
    }
    
    cur.close();
    
    return result;
  }

  /**
   * Reads only the first row. String columns go into the map as String and integer columns as
   * Integer; other types such as REAL, BLOB or NULL are left out. An empty result gives an empty
   * map.
   */
  public static Map< String, Object > readSetOfValues( String sql, SQLiteDatabase db, String[] columnNames)
  {
    Map< String, Object > result = new HashMap();

    Cursor cur = db.rawQuery( sql, null );
    
    if(cur.moveToFirst())
    {
      for( String columnName : columnNames )
      {
        int columnIndex = cur.getColumnIndex( columnName );
        
        if(cur.getType( columnIndex ) == Cursor.FIELD_TYPE_STRING)
        {
          result.put( columnName , cur.getString( cur.getColumnIndex( columnName ) ) );
        }
        else if(cur.getType( columnIndex ) == Cursor.FIELD_TYPE_INTEGER)
        {
          result.put( columnName , cur.getInt( cur.getColumnIndex( columnName ) ) );
        }
      }
    }
    
    cur.close();
      
    return result;
  }

  /**
   * Works like readSetOfValues, but reads every requested column of the first row as an int.
   */
  public static Map< String, Integer > readSetOfIntegers( String sql, SQLiteDatabase db, String[] columnNames)
  {
    Map< String, Integer > result = new HashMap();

    Cursor cur = db.rawQuery( sql, null );
    
    if(cur.moveToFirst())
    {
      for( String columnName : columnNames )
      {
        result.put( columnName , cur.getInt( cur.getColumnIndex( columnName ) ) );
      }
    }
    
    cur.close();
      
    return result;
  }

  public static long getInsertedIdFromRowId( String table , String typeId , long rowId )
  {
    return getInsertedIdFromRowId( table, typeId, rowId, SqlController.getDatabase() );
  }

  /**
   * Maps the ROWID returned by insert to the table's own id column. Returns -1 when no row has
   * that ROWID, which also covers a failed insert, since insert reports failure as -1.
   */
  public static long getInsertedIdFromRowId( String table , String typeId , long rowId , SQLiteDatabase db )
  {
    long latestId = -1;

    Cursor cur = db.rawQuery( "SELECT " + typeId + " FROM " + table + " WHERE ROWID = ?", new String[]{Long.toString( rowId )} );
    if(cur.moveToFirst())
    {
      latestId = cur.getLong( 0 );
    }
    cur.close();

    return latestId;
  }

  public static double readDouble( String sql , String colName )
  {
    return readDouble( sql , colName , SqlController.getDatabase() );
  }

  /**
   * Returns -1 when the query yields no rows. When there are several rows, the value from the last
   * row wins.
   */
  public static double readDouble( String sql , String colName , SQLiteDatabase db )
  {
    double returnValue = -1;

    Cursor cur = db.rawQuery( sql , null );

    while ( cur.moveToNext() )
    {
      returnValue = cur.getDouble( cur.getColumnIndex( colName ) );

    }
    cur.close();

    return returnValue;
  }

  public static String selectString( String sql , String colName )
  {
    return selectString( sql , colName , SqlController.getDatabase() );
  }

  /**
   * Returns an empty string when there are no rows; otherwise the last row's value wins.
   */
  public static String selectString( String sql , String colName , SQLiteDatabase db )
  {
    String returnValue = "";

    Cursor cur = db.rawQuery( sql , null );

    while ( cur.moveToNext() )
    {
      returnValue = cur.getString( cur.getColumnIndex( colName ) );
    }
    cur.close();

    return returnValue;
  }

  public static String readString( String sql, String colName)
  {
    return readString( sql, colName, SqlController.getDatabase(), null );
  }

  /**
   * Same as selectString, but queries the reference database when db is null.
   */
  public static String readString( String sql, String colName, SQLiteDatabase db, android.database.sqlite.SQLiteDatabase ref )
  {
    String returnValue = "";

    Cursor cur;
    
    if(db != null)
    {
      cur = db.rawQuery( sql , null );
    }
    else
    {
      cur = ref.rawQuery( sql, null );
    }

    while ( cur.moveToNext() )
    {
      returnValue = cur.getString( cur.getColumnIndex( colName ) );
    }
    cur.close();

    return returnValue;
  }

  public static int readInteger( String sql , String colName )
  {
    return readInteger( sql , colName , SqlController.getDatabase(), null );
  }

  /**
   * -1 stands both for no rows and for a failed query, because the catch block swallows every
   * exception.
   */
  public static int readInteger( String sql , String colName , SQLiteDatabase db, android.database.sqlite.SQLiteDatabase ref )
  {
    int returnValue = -1;

    try
    {
      Cursor cur;
      
      if(db != null)
      {
        cur = db.rawQuery( sql , null );
      }
      else
      {
        cur = ref.rawQuery( sql, null );
      }

      while ( cur.moveToNext() )
      {
        returnValue = cur.getInt( cur.getColumnIndex( colName ) );
      }
      cur.close();
    }
    catch ( Exception ex )
    {
    }

    return returnValue;
  }

  public static ArrayList< Double > readListOfDoubles( String sql , String columnName )
  {
    return readListOfDoubles( sql , columnName , SqlController.getDatabase() );
  }

  /**
   * Returns one entry per row in query order. An empty result gives an empty list.
   */
  public static ArrayList< Double > readListOfDoubles( String sql , String columnName , SQLiteDatabase db )
  {
    ArrayList< Double > result = new ArrayList();

    Cursor cur = db.rawQuery( sql , null );

    while ( cur.moveToNext() )
    {
      result.add( Double.valueOf(cur.getDouble( cur.getColumnIndex( columnName ))) );
    }
    cur.close();

    return result;
  }

  public static ArrayList< String > readListOfStrings( String sql , String columnName )
  {
    return readListOfStrings( sql , columnName , SqlController.getDatabase() );
  }

  public static ArrayList< String > readListOfStrings( String sql , String columnName , SQLiteDatabase db )
  {
    ArrayList< String > result = new ArrayList();

    Cursor cur = db.rawQuery( sql , null );

    while ( cur.moveToNext() )
    {
      result.add( cur.getString( cur.getColumnIndex( columnName ) ) );
    }
    cur.close();

    return result;
  }

  public static ArrayList< Integer > readListOfIntegers( String sql , String columnName )
  {
    return readListOfIntegers( sql , columnName , SqlController.getDatabase() );
  }

  public static ArrayList< Integer > readListOfIntegers( String sql , String columnName , SQLiteDatabase db )
  {
    ArrayList< Integer > result = new ArrayList();

    Cursor cur = db.rawQuery( sql , null );

    while ( cur.moveToNext() )
    {
      result.add( Integer.valueOf(cur.getInt( cur.getColumnIndex( columnName ) )) );
    }
    cur.close();

    return result;
  }
}
