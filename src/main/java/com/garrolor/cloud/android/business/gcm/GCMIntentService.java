package com.garrolor.cloud.android.business.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, so the blocking
 * work here is off the main thread.
 */
public class GCMIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	Notification.Builder builder;

	private NotificationManager mNotificationManager;
	private static final int NOT_USED = 0;

	public GCMIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Intents with empty extras skip all branches but still reach the wake lock release below.
		if (!extras.isEmpty()) {
			/*
			 * Filter messages based on message type; unrecognized types are
			 * ignored.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				sendNotification("Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				sendNotification("Deleted messages on server: "
						+ extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				// Post notification of received message.
				if (extras.containsKey("alert")) {
					// The "alert" extra is used verbatim as the text. Other payloads fall back to
					// the whole Bundle's toString.
					sendNotification(extras.getString("alert"));
				} else {
					sendNotification("Received: " + extras.toString());
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendNotification(String msg) {
	
	}
}
