/*
 * Runs a server sync on a worker thread when a PerformSyncMessage arrives, one sync at a time. A
 * null guid requests a full sync; a guid requests a single hospitalization. The response is stored
 * only when its code is "S" and no cancel arrived. The worker posts SyncingStartedMessage, then a
 * SyncFinishedMessage that carries true only after the results are stored. Cancel-sync, cancel-all
 * and app-locked messages all go through cancelRequest.
 */
package com.garrolor.cloud.android.business.backgroundservices;

import android.content.Context;
import android.content.Intent;

import com.garrolor.cloud.android.business.bo.DRBO_Sync;
import com.garrolor.cloud.android.business.otto.ApplicationLockedMessage;
import com.garrolor.cloud.android.business.otto.CancelHttpCallsMessage;
import com.garrolor.cloud.android.business.otto.CancelSyncMessage;
import com.garrolor.cloud.android.business.otto.PerformSyncMessage;
import com.garrolor.cloud.android.business.otto.SyncFinishedMessage;
import com.garrolor.cloud.android.business.otto.SyncingStartedMessage;
import com.garrolor.cloud.android.business.util.DRLog;
import com.garrolor.cloud.android.business.util.Util;
import com.garrolor.cloud.android.business.webservices.Sync;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends BaseHttpService {

	/**
	 * Holds the running instance from its start command until onDestroy, and is null otherwise.
	 */
	private static SyncService _staticService = null;

	public static SyncService getService() {
		return _staticService;
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		_staticService = this;
		return super.onStartCommand(intent, flags, startId);
	}

	public void onDestroy() {
		_staticService = null;
		super.onDestroy();
	}

	@Subscribe
	public void handleDemandSync(PerformSyncMessage message) {
		beginSync(message.isAuto(), message.lazyLoadHospitalizationGuid());
	}

	private void beginSync(boolean isAuto, final String hospitalizationGuid) {
		// A non-null _service means a sync, or a cancel of one, is still pending. A second request
		// is dropped, not queued.
		if (isCallInProgress()) {
			DRLog.log("Dr. Rounds","Already Syncing...");
			return;
		}
		// Clears any earlier cancel so it does not apply to this new sync.
		_wasCanceled = false;
		Context c = this.getApplicationContext();
		// With no network nothing is posted, so listeners get neither a started nor a finished
		// message.
		if (!Util.canAccessNetwork(c)) {
			return;
		}
		
		DRLog.log("Dr. Rounds","Perform App Sync");
		// Set on the calling thread before the worker starts, so a request that arrives right away
		// already sees a call in progress.
		_service = new Sync();
		workerThread = new Thread(new Runnable() {
			public void run() {
				try {

					Util.post(new SyncingStartedMessage());

					JSONObject data=null;
					if (hospitalizationGuid == null)
						data=((Sync)_service).sync();
					else 
						data=((Sync)_service).syncSingle(hospitalizationGuid);

					// A cancel that lands during the call throws away whatever came back and
					// reports an unsuccessful finish.
					if (wasCanceled()){	
						Util.post(new SyncFinishedMessage());
					
					}
					else {
						try {
							String code=null;
							// Example: {"code":"S"} counts as success. A null response, a missing
							// or JSON-null code, or any other code stores nothing and posts an
							// unsuccessful finish.
							if (data != null && !data.isNull("code")) {
								code=data.getString("code");
							}

							if ("S".equals(code)) {
							
								DRLog.i("Dr. Rounds","Finished");
								if (hospitalizationGuid == null)
									DRBO_Sync.storeSyncResults(data);
								else 
									DRBO_Sync.storeLazyLoadSyncResults(data);
							
							
								Util.post(new SyncFinishedMessage(true));
							} 
							else {
								Util.post(new SyncFinishedMessage());
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Util.post(new SyncFinishedMessage());
						}
					}
				} catch (RuntimeException e) {
					// A failure in the call or in storing its results still ends the sync.
					e.printStackTrace();
					Util.post(new SyncFinishedMessage());
				}
				// Cleared only after the finished message is posted. Until then, isCallInProgress
				// still reports true.
				_service = null;

			}
		});
		workerThread.start();
	}

	@Subscribe
	public void handleCancelSyncCalls(CancelSyncMessage message) {
		DRLog.log("Dr. Rounds","Perform Sync Cancel");
		cancelRequest();
	}

	@Subscribe
	public void handleCancelAllHttpCalls(CancelHttpCallsMessage message) {
		DRLog.log("Dr. Rounds","Perform Sync Cancel");
		cancelRequest();
	}

	@Subscribe
	public void handleAppLockedMessage(ApplicationLockedMessage message) {
		DRLog.log("Dr. Rounds","Sync Canceled, App locked");
		cancelRequest();
	}

}
