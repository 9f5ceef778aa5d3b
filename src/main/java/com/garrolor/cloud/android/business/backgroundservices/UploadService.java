/*
 * Uploads queued media files one at a time and chains from one file to the next. A queued message,
 * or a finished message that reports success, triggers checkAppUploads. checkAppUploads needs an
 * open database, network access and no running upload; it then takes the next available file and
 * sends its picture data on a worker thread. Results are recorded through DRBO_Media.
 * UploadFinishedMessage(true) is posted after both a server success and a server-reported failure,
 * so either one moves on to the next file.
 */
package com.garrolor.cloud.android.business.backgroundservices;

import android.content.Context;

import com.garrolor.cloud.android.business.bo.DRBO_Media;
import com.garrolor.cloud.android.business.bo.DatabaseUtil;
import com.garrolor.cloud.android.business.dto.DRDTO_Media;
import com.garrolor.cloud.android.business.otto.ApplicationLockedMessage;
import com.garrolor.cloud.android.business.otto.CancelHttpCallsMessage;
import com.garrolor.cloud.android.business.otto.PINValidatedMessage;
import com.garrolor.cloud.android.business.otto.UploadFinishedMessage;
import com.garrolor.cloud.android.business.otto.UploadQueuedMessage;
import com.garrolor.cloud.android.business.otto.UploadStartedMessage;
import com.garrolor.cloud.android.business.util.DRLog;
import com.garrolor.cloud.android.business.util.FileUtil;
import com.garrolor.cloud.android.business.util.Util;
import com.garrolor.cloud.android.business.webservices.Upload;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends BaseHttpService {

	@Subscribe
	public void handleCancelAllHttpCalls(CancelHttpCallsMessage message) {
		cancelRequest();
	}

	@Subscribe
	public void handleUploadFinished(UploadFinishedMessage message) {
		// This is the chain: a finished message that reports success starts the next check.
		if (message.wasSuccess()) {
			DRLog.log("Dr. Rounds","Upload Queued");
			checkAppUploads();
		}
	}

	@Subscribe
	public void handleAppUnlockedMessage(PINValidatedMessage message) {
	}

	@Subscribe
	public void handleAppLockedMessage(ApplicationLockedMessage message) {
		DRLog.log("Dr. Rounds","Upload Canceled, App locked");
		cancelRequest();
	}

	@Subscribe
	public void handleUploadQueuedMessage(UploadQueuedMessage message) {
		DRLog.log("Dr. Rounds", "Upload Queued");
		checkAppUploads();
	}

	private void setCurrentUploadGuid(String guid) {
		DRLog.i("Dr. Rounds",
				"Current Upload Guid: " + ((guid == null) ? "<null>" : guid));
		_currentUploadGuid = guid;
	}

	/**
	 * True only while the worker is between setting this file's guid and the upload call
	 * returning. A DTO with a null client guid is never reported as uploading.
	 */
	public static boolean isUploading(DRDTO_Media dto) {
		return (dto.getClientGuid() != null && dto.getClientGuid().equals(_currentUploadGuid));
	}

	/**
	 * Static, so isUploading works without a service instance. Only one upload runs at a time.
	 */
	private static String _currentUploadGuid = null;
	protected void checkAppUploads() {
		final DRDTO_Media uploadFile;
		DRLog.log("Dr. Rounds","UploadService checkAppUploads");
		// Each early return leaves the queue as it is until the next queued or finished message.
		if (!DatabaseUtil.isDatabaseOpen()) {
			DRLog.log("Dr. Rounds","Database closed...");
			return;
		}
		Context c = this.getApplicationContext();
		if (!Util.canAccessNetwork(c)) {
			return;
		}

		if (isCallInProgress()) {
			DRLog.log("Dr. Rounds", "Already Uploading...");
			return;
		}

		// The file is chosen on the calling thread, before _service is set.
		uploadFile = DRBO_Media.getNextAvailableFileToSend();
		if (uploadFile == null) {
			return;
		}

		_service = new Upload();
		workerThread = new Thread(new Runnable() {
			public void run() {
				try {
					Util.post(new UploadStartedMessage());
					final String clientGuid = uploadFile.getClientGuid();
					setCurrentUploadGuid(clientGuid);

					byte[] data = FileUtil.getStandardPictureData(uploadFile.getClientGuid());
					JSONObject result = ((Upload)_service).upload(clientGuid, data);

					// Cleared as soon as the call returns, whatever the result, so isUploading is
					// false while the result is recorded.
					setCurrentUploadGuid(null);
					if (wasCanceled()) {
						DRLog.i("Dr. Rounds","Canceled");
						Util.post(new UploadFinishedMessage());
					}
					else {
						try {
							String code = null;
							if (result!= null && !result.isNull("code")) {
								code=result.getString("code");
							}
							// Example: {"code":"S"} marks the media uploaded. A null result or any
							// other code marks it failed. Both post a finished message with true,
							// so the next file is tried.
							if ("S".equals(code)) {
								DRLog.i("Dr. Rounds","Finished");
								setCurrentUploadGuid(null);
								DRBO_Media.mediaUploaded(uploadFile);
								_service = null; // OK to continue upload process if another is queued
								Util.post(new UploadFinishedMessage(true));
							}
							else {
								DRBO_Media.mediaUploadFailed(uploadFile);
								DRLog.i("Dr. Rounds","Upload Failed");
								setCurrentUploadGuid(null);
								_service = null;
								// Even though the upload failed, we want to continue uploading
								Util.post(new UploadFinishedMessage(true));
							}
						} catch (JSONException e) {
							// A JSON error records neither success nor failure for the file, and
							// posts the finished message without the true flag.
							e.printStackTrace();
							Util.post(new UploadFinishedMessage());
						}
					}
					// Cleared on every normal exit, including the cancel and JSON-error paths, so
					// a later trigger can start a new upload.
					_service = null;
				}
				catch (Exception ex) {
					ex.printStackTrace();
					setCurrentUploadGuid(null);
					_service = null;
					Util.post(new UploadFinishedMessage());
				}
			}
		});
		workerThread.start();
	}

}
