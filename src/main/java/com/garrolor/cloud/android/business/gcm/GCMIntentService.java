/*
 * Handles incoming push-message intents on a worker thread. onHandleIntent classifies each intent
 * with GoogleCloudMessaging.getMessageType and turns send errors, server-side deletions and
 * ordinary messages into text for sendNotification. An ordinary message shows its "alert" extra
 * when present, otherwise the whole extras bundle. Whatever the type, the intent is handed back to
 * GcmBroadcastReceiver.completeWakefulIntent when handling ends.
 */
package com.garrolor.cloud.android.business.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.core.AppStartupActivity;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMIntentService extends IntentService {
	/**
	 * The same id is passed to every notify call, so a new message replaces the previous
	 * notification instead of adding another.
	 */
	public static final int NOTIFICATION_ID = 1;
	Notification.Builder builder;

	private NotificationManager mNotificationManager;
	/**
	 * Used as the PendingIntent request code.
	 */
	private static final int NOT_USED = 0;
	private static final String CHANNEL_ID = "messages";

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

		// An empty bundle posts nothing, but control still reaches completeWakefulIntent below.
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
					sendNotification(extras.getString("alert"));
				} else {
					sendNotification("Received: " + extras.toString());
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Posts the message as this app's one notification; tapping it opens the app.
	 */
	private void sendNotification(String msg) {
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Tapping the notification starts AppStartupActivity; FLAG_IMMUTABLE stops the receiving
		// side from altering the intent and is required on newer Android releases.
		PendingIntent contentIntent = PendingIntent.getActivity(this, NOT_USED,
				new Intent(this, AppStartupActivity.class), PendingIntent.FLAG_IMMUTABLE);
		// From Android O on a notification needs a channel; creating it again with the same id on
		// later calls still leaves a single channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					"Messages", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		// The big-text style shows the full message when expanded, while the content text is the
		// collapsed single line.
		builder.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(getString(R.string.app_name))
				.setStyle(new Notification.BigTextStyle().bigText(msg))
				.setContentText(msg)
				.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, builder.build());
	}
}
