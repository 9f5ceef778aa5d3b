/*
 * Keeps the device's push registration id in private SharedPreferences, stamped with the app
 * versionCode that saved it. getRegistrationId and getStaticRegistrationId return the stored id
 * only when that stamp equals the current versionCode, and an empty string otherwise; the instance
 * method also copies the result into DeviceInfo.setPush. registerInBackground requests a new id
 * from GoogleCloudMessaging on an AsyncTask and saves it through storeRegistrationId, so later
 * lookups find it until the app version changes.
 */
package com.garrolor.cloud.android.business.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.garrolor.cloud.android.business.service.DeviceInfo;
import com.garrolor.cloud.android.business.util.DRLog;
import com.garrolor.cloud.android.business.util.Util;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class GcmRegisterTask {
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String EXTRA_MESSAGE = "message";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	GoogleCloudMessaging gcm;
	AtomicInteger msgId = new AtomicInteger();
	String regid;

	
	public String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			DeviceInfo.setPush("");
			DRLog.i("ClinicApp", "Registration not found.");
			return "";
		}
		// A registration stored by another app version is treated as missing.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			DeviceInfo.setPush("");
			DRLog.i("ClinicApp", "App version changed.");
			return "";
		}
		DeviceInfo.setPush(registrationId);
		return registrationId;
	}
	
	/**
	 * Same checks as getRegistrationId, but static and without updating DeviceInfo, so it can be
	 * called without an instance.
	 */
	public static String getStaticRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			DRLog.i("ClinicApp", "Registration not found.");
			return "";
		}
		// A registration stored by another app version is treated as missing.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			DRLog.i("ClinicApp", "App version changed.");
			return "";
		}
		return registrationId;
	}
	private static int getAppVersion(Context context) {
		try {
			// Reads this app's own package info to get the versionCode that stamps saved ids.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Writes the id and current versionCode together so the lookup methods can later compare them;
	 * commit writes synchronously, which is fine here because it runs inside doInBackground.
	 */
	private void storeRegistrationId(Context context, String regId) {
		DeviceInfo.setPush(regId);
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		DRLog.i("ClinicApp", "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private static SharedPreferences getGCMPreferences(Context context) {
		// The preferences file name comes from Util.getApplicationInterface(), so every read and
		// write in this class uses the same file.
		return context.getSharedPreferences(Util.getApplicationInterface().getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	public void registerInBackground(final Context context) {
		@SuppressWarnings("unchecked")
		AsyncTask<Void, Object, String> task = new AsyncTask<Void, Object, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					// The GoogleCloudMessaging instance is created lazily and kept on this object
					// for later calls.
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					// register blocks on the network, which is why it runs inside doInBackground
					// rather than on the calling thread.
					regid = gcm.register("YOUR_GCM_SENDER_ID");
					msg = "Device registered, registration ID=" + regid;
					// Persist the regID - no need to register again.
					storeRegistrationId(context, regid);
				} catch (IOException ex) {
					// On IOException storeRegistrationId is skipped, so any previously stored id
					// and version stay as they were.
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {

			}
		};
		// Each call builds and starts a new task; none of the three parameters is read by
		// doInBackground.
		task.execute(null, null, null);
	}

	private void sendRegistrationIdToBackend() {
		
	}

}
