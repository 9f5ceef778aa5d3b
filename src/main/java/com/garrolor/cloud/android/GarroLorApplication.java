/*
 * Application class that gives the rest of the app a single shared event bus, a static instance,
 * and a static location listener and manager. Its onCreate stores itself in _Instance and in Util
 * before running the base start-up, then creates the error reporter. Code elsewhere reaches the
 * bus through Util.getApplicationInterface().getBus(), as the background services do.
 */
package com.garrolor.cloud.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.garrolor.cloud.android.business.util.ErrorReporter;
import com.garrolor.cloud.android.business.util.GeneralUtilities;
import com.garrolor.cloud.android.business.util.IApplicationInterface;
import com.garrolor.cloud.android.business.util.Util;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class GarroLorApplication extends BaseApplication implements  IApplicationInterface {

	private static LocationManager mainLocationManager = null;

	public static ErrorReporter errReporter = null;
	/**
	 * Only onLocationChanged acts: it passes latitude and longitude to GeneralUtilities. The other
	 * callbacks ignore provider changes. It is static, so every caller of getLocationListener
	 * shares this one instance.
	 */
	private static final LocationListener locationListener = new LocationListener() {

		public void onLocationChanged(Location location) {
			double longitude = location.getLongitude();
			GeneralUtilities.setCurrentLocation(location.getLatitude(), longitude);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	public GarroLorApplication() {
		Log.i("Dr. Rounds", "App On Create");
		// ThreadEnforcer.MAIN makes Otto require register, unregister and post calls on the main
		// thread.
		_ThreadBus = new Bus(ThreadEnforcer.MAIN);

	}

	private Bus _ThreadBus = null;

	public Bus getBus() {
		return _ThreadBus;
	}

	public String getSimpleName() {
		return this.getClass().getSimpleName();
	}

	public static LocationListener getLocationListener() {
		return locationListener;
	}

	public static LocationManager getLocationManager() {
		return mainLocationManager;
	}

	public static void setLocationManager(LocationManager manager) {
		mainLocationManager = manager;
	}

	public static GarroLorApplication getInstance() {
		return _Instance;
	}

	public void checkErrors(Context context) {
	}

	public Context getContext() {
		return this;
	}
	private static GarroLorApplication _Instance = null;

	@Override
	public void onCreate() {
		// Both are set before super.onCreate, so base start-up code that looks up the application
		// through Util or getInstance already finds it.
		_Instance = this;

		Util.setApplicationInterface(this);

		super.onCreate();
		// The error reporter is created only after the base start-up has finished.
		errReporter =  new ErrorReporter();
		errReporter.init(this);
	}

}
