/*
 * Stores code templates in DRC_CODE_TEMPLATE, matched for sync by a lower-cased client guid.
 * commit looks up the local id by guid and deletes that row. Unless the template is marked
 * server-deleted, commit then inserts the template again. An update therefore becomes a delete
 * plus an insert, and the template receives a new CODE_TEMPLATE_ID. Rows are read back into DTOs
 * through readTemplate.
 */
package com.garrolor.cloud.android.business.bo;

import android.content.ContentValues;
import android.database.Cursor;

import com.garrolor.cloud.android.business.dto.DRDTO_CodeTemplate;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class DRBO_CodeTemplates
{
  /**
   * Maps one cursor row. A missing id column gives Integer.MIN_VALUE, and missing text columns
   * give empty strings.
   */
  private static DRDTO_CodeTemplate readTemplate( Cursor cur )
  {
    DRDTO_CodeTemplate item = new DRDTO_CodeTemplate();

    item.setTemplateId( DRBO_Base.readInt( cur , "CODE_TEMPLATE_ID" ) );
    item.setGuid( DRBO_Base.readString( cur , "CLIENT_GUID" ) );

    item.setJson( DRBO_Base.readString( cur , "CODE_TEMPLATE_JSON" ) );
    item.setName( DRBO_Base.readString( cur , "CODE_TEMPLATE_NAME" ) );
    item.setDescription( DRBO_Base.readString( cur , "CODE_TEMPLATE_DESCRIPTION" ) );

    return item;
  }

  public static int getCount()
  {
    return DRBO_Base.readInteger( "SELECT COUNT(*) COUNTED FROM DRC_CODE_TEMPLATE" , "COUNTED" );
  }

  public static List< DRDTO_CodeTemplate > getAll()
  {
    return DRBO_Base.executeSelectStatement( "SELECT * FROM DRC_CODE_TEMPLATE" , new DRBO_IDataReader< DRDTO_CodeTemplate >()
    {
      @Override
      public DRDTO_CodeTemplate readDTO( Cursor cur )
      {
        return DRBO_CodeTemplates.readTemplate( cur );
      }
    } );
  }

  /**
   * Returns -1 when no row has this guid. The guid is compared as given, so callers pass it
   * through checkGuid to match the lower-cased stored value.
   */
  public static int getId( String clientGuid )
  {
    // escape quotes so the guid cannot break out of the SQL literal
    String safeGuid = clientGuid == null ? null : clientGuid.replace( "'" , "''" );
    String statement = String.format( "SELECT CODE_TEMPLATE_ID FROM DRC_CODE_TEMPLATE WHERE CLIENT_GUID = '%s'" , safeGuid );

    return DRBO_Base.readInteger( statement , "CODE_TEMPLATE_ID" );
  }

  public static void commit( DRDTO_CodeTemplate template )
  {
    // Stores the looked-up id on the DTO first. An unknown guid gives -1, so the > 0 checks below
    // skip the delete.
    template.setTemplateId( getId( DRBO_Base.checkGuid( template.getGuid() ) ) );

    if ( template.isServerDeleted() )
    {
      if ( template.getTemplateId() > 0 )
      {
        delete( template.getTemplateId() );
      }
    }
    else
    {
      // Deleting before add keeps a single row per guid; without the delete, a template sent again
      // would be inserted a second time.
      if ( template.getTemplateId() > 0 )
      {
        delete( template.getTemplateId() );
      }
      add( template );
    }
  }

  public static void add( DRDTO_CodeTemplate item )
  {
    SQLiteDatabase db = SqlController.getDatabase();

    ContentValues cv = new ContentValues();
    cv.put( "CLIENT_GUID" , DRBO_Base.checkGuid( item.getGuid() ) );
    cv.put( "CODE_TEMPLATE_JSON" , DRBO_Base.checkString( item.getJson() ) );

    cv.put( "CODE_TEMPLATE_DELETED" , DRBO_Base.checkBOOL( item.isServerDeleted() ) );
    cv.put( "CODE_TEMPLATE_NAME" , DRBO_Base.checkString( item.getName() ) );
    cv.put( "CODE_TEMPLATE_DESCRIPTION" , DRBO_Base.checkString( item.getDescription() ) );

    // Reads the new id back through ROWID and writes it into the DTO, so the caller sees the id
    // assigned by the database.
    long rowId = db.insert( "DRC_CODE_TEMPLATE" , null , cv );
    int id = (int) DRBO_Base.getInsertedIdFromRowId( "DRC_CODE_TEMPLATE" , "CODE_TEMPLATE_ID" , rowId );
    item.setTemplateId( id );
  }

  public static void delete( int templateId )
  {
    String statement = String.format( "DELETE FROM DRC_CODE_TEMPLATE WHERE CODE_TEMPLATE_ID = %d" , templateId );
    DRBO_Base.executeUpdate( statement );
  }
}
