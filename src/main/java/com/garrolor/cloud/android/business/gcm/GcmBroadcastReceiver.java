/*
 * Forwards an incoming push intent to GCMIntentService and holds a partial wake lock meanwhile, so
 * the device stays awake until the service finishes. onReceive stores each lock in the static map
 * under a fresh id and puts that id in the forwarded intent. completeWakefulIntent reads the id
 * back, releases the lock and drops the entry. Both methods lock the map, so the counter and the
 * map stay consistent across threads.
 */
package com.garrolor.cloud.android.business.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Receives a push message and hands it to GCMIntentService, keeping the device awake until the
 * service calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	private static final String EXTRA_WAKE_LOCK_ID = "com.garrolor.cloud.wakelockid";
	private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<PowerManager.WakeLock>();
	private static int nextId = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent).setComponent(new ComponentName(context.getPackageName(), GCMIntentService.class.getName()));
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "garrolor:push");
		synchronized (wakeLocks) {
			int id = nextId++;
			service.putExtra(EXTRA_WAKE_LOCK_ID, id);
			// Because of the 60-second timeout, the lock releases on its own if
			// completeWakefulIntent is never called.
			wakeLock.acquire(60 * 1000L);
			wakeLocks.put(id, wakeLock);
		}
		context.startService(service);
		setResultCode(android.app.Activity.RESULT_OK);
	}

	public static boolean completeWakefulIntent(Intent intent) {
		// An intent without the extra yields id 0, which onReceive never hands out because ids
		// start at 1, so the method returns false.
		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		synchronized (wakeLocks) {
			PowerManager.WakeLock wakeLock = wakeLocks.get(id);
			if (wakeLock == null) {
				return false;
			}
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
			wakeLocks.remove(id);
			return true;
		}
	}
}
