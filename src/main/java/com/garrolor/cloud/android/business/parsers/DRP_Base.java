/*
 * Static helpers that read typed values from a JSONObject without throwing. Each one first checks
 * that the key exists and is not JSON null, then calls the matching org.json getter. A missing key
 * or a null value returns null or the caller's default. A JSONException prints its stack trace and
 * returns the same fallback. parseBase uses these helpers to fill the four sync fields that every
 * DTO shares.
 */
package com.garrolor.cloud.android.business.parsers;

import com.garrolor.cloud.android.business.dto.DRDTO_Base;
import com.garrolor.cloud.android.business.util.TimeController;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DRP_Base 
{
	/**
	 * True only for a present, non-null key; a key mapped to JSON null counts as absent.
	 */
	public static boolean hasKey(JSONObject jo, String key)
	{
		return jo.has(key) && jo.isNull(key) == false;
	}
	
	/**
	 * Returns the nested object serialized back to JSON text; a key holding a non-object value,
	 * such as a string or array, ends in the catch and yields null.
	 */
	public static String parseDictionary(JSONObject jo, String key)
	{
		if(jo.has(key) && jo.isNull(key) == false)
		{
			try 
			{
				return jo.getJSONObject(key).toString();
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	public static String parseString(JSONObject jo, String key)
	{
		if(jo.has(key) && jo.isNull(key) == false)
		{
			try 
			{
				return jo.getString(key);
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		
		return null;
	}

	public static double parseDouble(JSONObject jo, String key, double defaultValue) 
	{
		if(jo.has(key) && jo.isNull(key) == false)
		{
			try 
			{
				return jo.getDouble(key);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		
		return defaultValue;
	}
	
	/**
	 * org.json coerces numeric values here, so "7" and 7.9 both give 7; text that cannot convert
	 * falls back to defaultValue.
	 */
	public static int parseInt(JSONObject jo, String key, int defaultValue)
	{
		if(jo.has(key) && jo.isNull(key) == false)
		{
			try 
			{
				return jo.getInt(key);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		
		return defaultValue;
	}	
	
	public static long parseLong(JSONObject jo, String key, long defaultValue)
	{
		if(jo.has(key) && jo.isNull(key) == false)
		{
			try 
			{
				return jo.getLong(key);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		
		return defaultValue;
	}		

	public static boolean parseBOOL(JSONObject jo, String key, boolean defaultValue)
	{
		if(jo.has(key) && jo.isNull(key) == false)
		{
			try 
			{
				return jo.getBoolean(key);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		
		return defaultValue;
	}	

	/**
	 * The value is read as a number and converted by TimeController; an absent, null or
	 * non-numeric value gives null.
	 */
	public static Date parseDate(JSONObject jo, String key)
	{
		if(jo.has(key) && jo.isNull(key) == false)
		{
			try 
			{
				return TimeController.convertDatabaseTimeToJavaDate(jo.getDouble(key));
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		
		return null;
	}	

	
	/**
	 * The JSON key lastUpdated feeds the server timestamp, while clientLastUpdated feeds the
	 * client one; absent guids and dates are set as null.
	 */
	public static void parseBase(DRDTO_Base data, JSONObject jo)
	{
		data.setServerGuid(DRP_Base.parseString(jo, "serverGuid"));
		data.setClientGuid(DRP_Base.parseString(jo, "clientGuid"));
		data.setServerLastUpdated(DRP_Base.parseDate(jo, "lastUpdated"));
		data.setClientLastUpdated(DRP_Base.parseDate(jo, "clientLastUpdated"));
	}
}
