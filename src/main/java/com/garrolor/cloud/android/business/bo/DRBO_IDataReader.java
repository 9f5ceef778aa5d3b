package com.garrolor.cloud.android.business.bo;

import android.database.Cursor;

/**
 * Maps one cursor row to a DTO; each BO class passes one to executeSelectStatement.
 */
public interface DRBO_IDataReader<T>
{
    /**
     * Reads a DTO object from a cursor:
     * @param cursor - the cursor that was built in response to the database query.
     * @return The object that has been built up from the query.
     */
    public T readDTO(Cursor cursor);
}
