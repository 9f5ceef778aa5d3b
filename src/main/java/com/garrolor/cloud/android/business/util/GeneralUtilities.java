/*
 * Holds app-wide static state and small helpers. The rooted flag, last known location and main
 * activity are static fields that callers set and later read back. Other helpers read intent
 * extras, write and read Parcel data in matching pairs, build a device-info JSON string and report
 * network availability through Util.
 */
package com.garrolor.cloud.android.business.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.garrolor.cloud.android.business.dto.CLLocation;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

///<summary>
/// Miscellaneous java utility functions
/// </summary>
public class GeneralUtilities
{
	/**
	 * Stays false until setIsRooted is called.
	 */
	static private boolean _isRooted;
	/**
	 * None means no connection; canAccessNetwork treats every other value as connected.
	 */
	static public enum ConnectionType { None, WiFi, ThreeG };
	
	public static void setImageViewWithByteArray(ImageView imageView, byte[] byteArray)
	{
		Bitmap myBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

		imageView.setImageBitmap(myBitmap);		
	}
	
	public static String newUUID()
	{
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Null until setCurrentLocation is first called, so getCurrentPosition can return null.
	 */
	private static CLLocation location;
	
	public static void setCurrentLocation(double currentLatitude,
			double currentLongitude) {
		location = new CLLocation(currentLatitude, currentLongitude);
	}
	
	public static CLLocation getCurrentPosition(){
		return location;
	}
	
	/**
	 * Returns null instead of throwing when jsonString is not a valid JSON object.
	 */
	public static JSONObject parse( String jsonString )
	{
		JSONObject inJson = null;
				
		try {
			inJson = new JSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return inJson;
	}
	
	/* Determines whether the app is running in the emulator or on an actual phone.
	 */
	public static boolean isEmulator()
	{
	    return "google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT);
	}
	
	@SuppressWarnings("unchecked")
	public static void writeParcableArrayItems(ArrayList<?> theList, Parcel parcel, int flags)
	{
		// Writes a count followed by the items; a null or empty list, or one whose first item is
		// not Parcelable, writes only a count of 0. Only the first item is checked, so every other
		// item must also be Parcelable.
		if( theList == null || theList.size() == 0 || !(theList.get(0) instanceof Parcelable) ){
			parcel.writeInt(0);
		} else {
			parcel.writeInt(theList.size());
			for( Parcelable item : (ArrayList<Parcelable>)theList ){
				parcel.writeParcelable(item, flags);
			}
		}
	}
		
	@SuppressWarnings("unchecked")
	public static <T>ArrayList<T> readParcableArrayItems(Parcel parcel, ClassLoader loader)
	{
		// Must read from the same Parcel position that writeParcableArrayItems wrote to; a count
		// of 0 gives an empty list, never null.
		ArrayList<T> list = new ArrayList<T>();
		int itemCount = parcel.readInt();
		if( itemCount > 0 ){
			for( int i=0; i < itemCount; i++ ){
				list.add((T)parcel.readParcelable(loader));
			}
		}
		return list;
	}	
	
	public static String getDeviceInfo()
	{
		JSONObject object = new JSONObject();
		
		try {
			object.put("udid", android.os.Build.SERIAL);			
			object.put("deviceType", android.os.Build.MODEL);
			object.put("model", android.os.Build.MODEL);
			object.put("systemVersion", android.os.Build.VERSION.RELEASE);
			object.put("systemName", "Android");
			object.put("apns", "");
			object.put("name", "Not Set" );			
			object.put("bundleId", "com.garrolor.android" );
			// The puts run in order, so if the package lookup fails the string still holds every
			// field added before appVersion.
			object.put("appVersion", Util.getApplicationInterface().getContext().getPackageManager().getPackageInfo(Util.getApplicationInterface().getContext().getPackageName(), 0).versionName);			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}		
		
		return object.toString();
	}
	
	/**
	 * Holds the activity last passed to setMainActivity, and is null until then.
	 */
	private static Activity _ActivityContext;
	
	public static void setMainActivity(Activity activity)
	{
		_ActivityContext = activity;
	}
	
	public static Activity getMainActivity()
	{
		return _ActivityContext;
	}
	
	public static String getRequestedAction(Activity startActivity)
	{
		Bundle b = startActivity.getIntent().getExtras();
		
		// Returns "" both when there are no extras and when the value is missing or empty, so
		// callers test for zero length rather than null.
		if( b != null )
		{		
			String action = b.getString("Constants.UIActionConstants.EXTRA_KEY");
			
			if( action != null && action.length() != 0){
				return action;
			}
		}
		
		return "";
	}
	
	public static int getRequestedId(Activity startActivity)
	{
		return getRequestedIntentInteger(startActivity, "Constants.UIDataConstants.ITEM_ID");				
	}
		
	/**
	 * Returns 0 both for a missing key and when the intent has no extras.
	 */
	public static int getRequestedIntentInteger(Activity startActivity, String key)
	{
		Bundle b = startActivity.getIntent().getExtras();
		
		if( b != null )
		{
			return b.getInt(key, 0);
		}
		
		return 0;
	}
	
	public static void writeParcelableDate(Parcel outDest, java.util.Date inSource){
		// -1 stands for a null Date, and parcelableDate maps it back to null; writes and reads
		// must happen in the same order.
		if( inSource == null ) outDest.writeLong(-1);
		else outDest.writeLong(inSource.getTime());
	}
	
	public static java.util.Date parcelableDate(Parcel inDest){
		long rawDate = inDest.readLong();
		if( rawDate == -1 ) return null;
		else return new java.util.Date(rawDate);
	}
		
	public static boolean canAccessNetworkWithAlertIfNot(final Context context){
		// Shows the no-network alert as a side effect before returning false.
		if( !canAccessNetwork() ){
			UIUtil.showNoNetworkConnectivityAlert(context);
			return false;
		}
		return true;
	}
	
	public static boolean canAccessNetwork(){
		return networkConnectionType() != ConnectionType.None;
	}
	
	public static ConnectionType networkConnectionType(){
		return Util.networkConnectionType(Util.getApplicationInterface().getContext());
	}

	public static void setIsRooted(boolean isRooted) {
		_isRooted = isRooted;		
	}

	public static boolean isRooted() {
		return _isRooted;		
	}
}
