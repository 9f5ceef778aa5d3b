/*
 * Starts and stops the four background services as a group. Before starting each one, it asks
 * ActivityManager whether a running service already has that class name, and skips it if so.
 * Stopping sends a stop request to all four whether they are running or not. Start failures are
 * swallowed one service at a time, so one failure does not keep the others from starting.
 */
package com.garrolor.cloud.android.business.backgroundservices;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CoreServices {


	/**
	 * Any exception from startService is ignored, so startServices still tries the next service.
	 */
	private static void _startService(Context context,Intent intent){
        try
        {
            context.startService(intent);
        }
        catch (Exception ex)
        {
        }
	}
    public static void startServices(Context context) {
    	Log.i("Dr. Rounds","Start Services Called...");
        if (!isServiceRunning(context,SyncService.class.getName()))
            _startService(context,new Intent(context, SyncService.class));

        if (!isServiceRunning (context,DownloadService.class.getName()))
        	_startService(context,new Intent(context, DownloadService.class));

        if (!isServiceRunning(context,UploadService.class.getName()))
        	_startService(context,new Intent(context, UploadService.class));

        if (!isServiceRunning(context,ReferenceDatabaseDownloadService.class.getName()))
        	_startService(context,new Intent(context, ReferenceDatabaseDownloadService.class));

    }
    public static void stopServices (Context context) {
        context.stopService(new Intent(context, SyncService.class));
    	context.stopService(new Intent(context, DownloadService.class));
    	context.stopService(new Intent(context, UploadService.class));
        context.stopService(new Intent(context, ReferenceDatabaseDownloadService.class));
    }

    /**
     * Scans every running service the system reports and matches on the fully qualified class
     * name. Passing Integer.MAX_VALUE means the list is not cut short.
     */
    public static boolean isServiceRunning(Context context,String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }
}
