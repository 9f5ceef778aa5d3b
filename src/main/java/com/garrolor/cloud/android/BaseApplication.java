/*
 * Loads the database native libraries, sets up device info, then gets a push registration id and
 * starts the core background services. A stored id is handed straight to DeviceInfo. If there is
 * none, registration runs in the background instead.
 */
package com.garrolor.cloud.android;

import android.app.Application;

import com.garrolor.cloud.android.business.backgroundservices.CoreServices;
import com.garrolor.cloud.android.business.bo.DatabaseUtil;
import com.garrolor.cloud.android.business.gcm.GcmRegisterTask;
import com.garrolor.cloud.android.business.service.DeviceInfo;

public class BaseApplication extends Application {
	
	private GcmRegisterTask gcmTask = null;
    @Override
    public void onCreate() {
        super.onCreate();
        DatabaseUtil.checkLoadLibs();
        try {
			// A failure here is printed and start-up goes on.
			DeviceInfo.init(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}   
        gcmTask = new GcmRegisterTask();
        String regid = gcmTask.getRegistrationId(this);
        // An empty id is treated like null, so either one starts a new background registration.
        if(regid == null || regid.length() == 0){
            gcmTask.registerInBackground(this);
        }else{
            DeviceInfo.setPush(regid);
        }
        CoreServices.startServices(this);
    }
   
}
