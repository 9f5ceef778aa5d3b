/*
 * Holds process-wide device facts in static fields: a random device id kept in private shared
 * preferences, the app version name, and a push value set from outside. init must run before
 * getDeviceInfo or getAppVersionName, which return null until then. Model and OS version are read
 * from android.os.Build on each call.
 */
package com.garrolor.cloud.android.business.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.garrolor.cloud.android.business.util.DRLog;

import java.security.MessageDigest;
import java.util.Random;

public class DeviceInfo {
	protected static String deviceID;
	protected static String versionName;
	protected static String _push;


	/**
	 * Ids are built from these 36 characters, the ten digits and the lowercase letters.
	 */
	private static final String ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm";

	public static void init(Context aContext) throws Exception {
		DeviceInfo.deviceID = DeviceInfo.getDeviceId(aContext);
		
		PackageInfo pInfo;
		pInfo = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0);
		
		DeviceInfo.versionName = pInfo.versionName;
		DRLog.i("Dr. Rounds", DeviceInfo.versionName);
	}

	public static String getDeviceInfo() {
		return deviceID;
	}

	public static String getModel() {
		return (android.os.Build.MODEL);
	}
	
	public static String getOsVersion() {
		return (android.os.Build.VERSION.RELEASE);
	}
	
	public static String getAppVersionName() {
		return DeviceInfo.versionName;
	}

	/**
	 * Each of the sizeOfRandomString positions picks one allowed character uniformly, using a new
	 * Random per call; with 20 positions there are 36^20 possible ids.
	 */
	private static String getRandomString(int sizeOfRandomString)
	{
		Random random = new Random();
		StringBuilder sb = new StringBuilder(sizeOfRandomString);
		for (int i=0; i<sizeOfRandomString; ++i) {
			sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
		}
		return sb.toString();
	}

	protected static String getDeviceId(Context aContext) throws Exception {
		SharedPreferences sp = aContext.getSharedPreferences("app-device-id", Context.MODE_PRIVATE);
		// A missing or empty stored id triggers a new 20-character id. commit writes it
		// synchronously, so the same id is read back on the next start.
		if ( (sp == null) || (sp.getString("app-device-id", "").length() == 0) ) {
			String newRandId = getRandomString(20);
			SharedPreferences.Editor spEditor = sp.edit();
			spEditor.putString("app-device-id", newRandId);
			spEditor.commit();
			return newRandId;
		}  else {
			return sp.getString("app-device-id", "");
		}
	}
	
	/**
	 * Returns the digest as lowercase hex, two characters per byte and 32 in total, with the input
	 * bytes taken in the platform default charset.
	 */
	protected static String md5(String s) throws Exception
    {
        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
        digest.update(s.getBytes());
        byte messageDigest[] = digest.digest();
        // Create Hex String
        StringBuffer hexString = new StringBuffer();
        for (int i=0; i<messageDigest.length; i++)
            hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
        return hexString.toString();
    }

	/**
	 * The push value lives only in memory and is gone when the process ends.
	 */
	public static void setPush(String aPush) {
		_push = aPush;
	}
	
	public static String getPush() {
		return _push;
	}

}
