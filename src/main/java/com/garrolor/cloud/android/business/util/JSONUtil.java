/*
 * Wraps org.json puts and reads so that a JSONException is printed instead of thrown. Dates are
 * stored as seconds since the epoch in a double; they are written through TimeController and read
 * back by getDate.
 */
package com.garrolor.cloud.android.business.util;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

	public static void addIntValue(JSONObject object, int value, String property){
		try {
			object.put(property, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void addBOOLValue(JSONObject object, boolean value, String property){
		try {
			object.put(property, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void addDoubleValue(JSONObject object, double value, String property){
		try {
			object.put(property, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void addStringValue(JSONObject object, String value, String property){
		try {
			// In org.json, putting null removes the key, so a null value leaves the property
			// absent rather than set to JSON null.
			if (value != null) object.put(property, value); else  object.put(property, null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void addDateValue(JSONObject object, java.util.Date value, String property){
		try {
			if (value != null) object.put(property, TimeController.convertJavaDateToDatabaseTime(value)); else  object.put(property, null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Seconds are scaled to milliseconds and truncated, e.g. 1.2345 becomes 1234 ms.
	 */
	public static Date convertDatabaseTimeToJavaDate(double inSeconds) {
		Date javaDate = new Date();
		javaDate.setTime((long) (inSeconds * 1000));			
		return javaDate;
	}

	public static Date getDate(JSONObject object, String property){
		if( !object.has(property) ){
			return null;
		}

		try {
			// getString returns numbers as text too, so a stored 1.5 parses to 1.5 seconds; a
			// non-numeric value gives null.
			double ticks = Double.parseDouble(object.getString(property));
			return convertDatabaseTimeToJavaDate(ticks);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String getString(JSONObject object, String property){
		// isNull is true both for a missing key and for JSON null, so either case returns null.
		if( object.isNull(property) ) return null;
		
		try {
			return object.getString(property);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * defaultValue is returned when the key is missing, null or not a boolean.
	 */
	public static boolean getBoolean(JSONObject object, String property, boolean defaultValue){
		if( object.isNull(property) ) return defaultValue;
		
		try {
			return object.getBoolean(property);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return defaultValue;
	}

}
