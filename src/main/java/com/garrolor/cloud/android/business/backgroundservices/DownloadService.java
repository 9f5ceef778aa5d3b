/*
 * Reacts only to bus events. Cancel-all and app-locked messages cancel any current call through
 * the base class; file-download messages are only logged.
 */
package com.garrolor.cloud.android.business.backgroundservices;

import com.garrolor.cloud.android.business.otto.ApplicationLockedMessage;
import com.garrolor.cloud.android.business.otto.CancelHttpCallsMessage;
import com.garrolor.cloud.android.business.otto.FileDownloadMessage;
import com.garrolor.cloud.android.business.util.DRLog;
import com.squareup.otto.Subscribe;

public class DownloadService extends BaseHttpService {

	@Subscribe
	public void handleCancelAllHttpCalls(CancelHttpCallsMessage message) {
		cancelRequest();
	}

	@Subscribe
	public void handleAppLockedMessage(ApplicationLockedMessage message) {
		DRLog.log("Dr. Rounds","Download Canceled, App locked");
		cancelRequest();
	}
	
	/**
	 * Only logs. It never sets _service, so isCallInProgress stays false for this service.
	 */
	@Subscribe
	public void handleFileDownloadMessage(FileDownloadMessage message) {
		DRLog.log("Dr. Rounds", "File Download");
		
	}

}
