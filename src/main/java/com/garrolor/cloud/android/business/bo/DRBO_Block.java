/*
 * Keeps per-hospitalization block rows in DRC_BLOCK, each with an active flag, a forever flag and
 * an expiry time derived from the current GMT midnight. toggle and toggleForever delete an
 * existing row or insert a new one. update rewrites the flags and expiry of the existing row in
 * place, and cleanup removes rows whose expiry has been reached. All reads and writes go through
 * DRBO_Base against the main database.
 */
package com.garrolor.cloud.android.business.bo;

import android.content.ContentValues;

import com.garrolor.cloud.android.business.util.GeneralUtilities;
import com.garrolor.cloud.android.business.util.TimeController;

import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

public class DRBO_Block
{
  /**
   * COUNT(*) always returns one row, so readInteger yields the number of rows for this
   * hospitalization.
   */
  public static boolean exists( int hospitalizationId )
  {
    String statement = String.format( "SELECT COUNT(*) AS COUNTED FROM DRC_BLOCK WHERE HOSPITALIZATION_ID = %d", hospitalizationId );

    return DRBO_Base.readInteger( statement, "COUNTED" ) != 0;
  }

  public static boolean isActive( int hospitalizationId )
  {
    String statement = String.format( "SELECT IS_ACTIVE FROM DRC_BLOCK WHERE HOSPITALIZATION_ID = %d", hospitalizationId );

    return DRBO_Base.readInteger( statement, "IS_ACTIVE" ) == 1;
  }

  /**
   * The IS_FOREVER filter means a non-forever row produces no result rows, so readInteger gives -1
   * and the method returns false.
   */
  public static boolean isForever( int hospitalizationId )
  {
    String statement = String.format( "SELECT IS_ACTIVE FROM DRC_BLOCK WHERE HOSPITALIZATION_ID = %d AND IS_FOREVER = 1", hospitalizationId );

    return DRBO_Base.readInteger( statement, "IS_ACTIVE" ) == 1;
  }

  /**
   * Any existing row is removed whatever its forever flag, so calling toggle on a forever block
   * also clears it.
   */
  public static void toggle( int hospitalizationId )
  {
    if ( exists( hospitalizationId ) )
    {
      deleteBlock( hospitalizationId );
    }
    else
    {
      add( hospitalizationId, false );
    }
  }

  public static void toggleForever( int hospitalizationId )
  {
    if ( exists( hospitalizationId ) )
    {
      deleteBlock( hospitalizationId );
    }
    else
    {
      add( hospitalizationId, true );
    }
  }

  public static void deleteBlock( int hospitalizationId )
  {
    String statement = String.format( "DELETE FROM DRC_BLOCK WHERE HOSPITALIZATION_ID = %d", hospitalizationId );

    DRBO_Base.executeUpdate( statement );
  }

  /**
   * Flips the stored IS_ACTIVE value: a row reading 1 becomes 0, and anything else, including a
   * missing row, becomes 1.
   */
  public static void update( int hospitalizationId, boolean forever )
  {
    boolean isActive = !isActive( hospitalizationId );

    double expires = 0.0D;

    // Unlike in add and cleanup, this base time is not passed through transformDateToLocalDate.
    double now = TimeController.convertJavaDateToDatabaseTime( TimeController.getGMTMidnightDate() );

    expires += now;
    // forever blocks last 1000 days, others one day
    if ( forever )
    {
      expires += 86400000.0D;
    }
    else
    {
      expires += 86400.0D;
    }
    // NEEDS_SYNC follows the forever flag, so only forever blocks are marked for sync. Locale.US
    // keeps a dot as the decimal separator in %f.
    String statement = String.format( Locale.US, "UPDATE DRC_BLOCK SET IS_ACTIVE = %d , IS_DELETED = %d , NEEDS_SYNC = %d , EXPIRES = %f WHERE HOSPITALIZATION_ID = %d",
      isActive ? 1 : 0, 0, forever ? 1 : 0, expires, hospitalizationId );

    DRBO_Base.executeUpdate( statement );
  }

  public static void cleanup()
  {
    // Uses the same base time as add, so a row is removed once a day's midnight reaches or passes
    // its EXPIRES value.
    Double now = TimeController.convertJavaDateToDatabaseTime( TimeController.transformDateToLocalDate( TimeController.getGMTMidnightDate() ) );

    String statement = String.format( Locale.US, "DELETE FROM DRC_BLOCK WHERE EXPIRES <= %f", now );

    DRBO_Base.executeUpdate( statement );
  }

  public static void add( int hospitalizationId, boolean forever )
  {
    double expires = TimeController.convertJavaDateToDatabaseTime( TimeController.transformDateToLocalDate( TimeController.getGMTMidnightDate() ) );

    // forever blocks last 1000 days, others one day
    if ( forever )
    {
      expires += 86400000.0D;
    }
    else
    {
      expires += 86400.0D;
    }
    SQLiteDatabase db = SqlController.getDatabase();

    ContentValues cv = new ContentValues();
    cv.put( "HOSPITALIZATION_ID", DRBO_Base.checkInt( hospitalizationId ) );

    cv.put( "CLIENT_GUID", DRBO_Base.checkGuid( GeneralUtilities.newUUID() ) );

    // Forever blocks are flagged for sync and non-forever blocks are marked local, so on insert
    // IS_LOCAL is always the opposite of NEEDS_SYNC.
    cv.put( "NEEDS_SYNC", DRBO_Base.checkBOOL( forever ) );
    cv.put( "IS_ACTIVE", DRBO_Base.checkBOOL( true ) );

    cv.put( "EXPIRES", DRBO_Base.checkDouble( expires ) );

    cv.put( "IS_DELETED", DRBO_Base.checkBOOL( false ) );

    cv.put( "IS_LOCAL", DRBO_Base.checkBOOL( !forever ) );
    cv.put( "IS_FOREVER", DRBO_Base.checkBOOL( forever ) );

    db.insert( "DRC_BLOCK", null, cv );
  }
}
