/*
 * Base for unbound background services that run one web-service call at a time and listen for
 * messages on the application bus. A non-null _service marks a call in flight. Subclasses set it
 * when they start work and clear it when done. cancelRequest sets the cancel flag and stops the
 * current call on a separate thread.
 */
package com.garrolor.cloud.android.business.backgroundservices;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.garrolor.cloud.android.business.util.DRLog;
import com.garrolor.cloud.android.business.util.Util;
import com.garrolor.cloud.android.business.webservices.BaseWebService;

public abstract class BaseHttpService extends Service {

	protected volatile BaseWebService _service = null;
	protected Thread workerThread = null;
	/**
	 * Set by cancelRequest. Workers read it after their call returns to decide whether to discard
	 * the result.
	 */
	protected boolean _wasCanceled = false;
	protected Thread runnerThread = null;

	public boolean wasCanceled(){
		return _wasCanceled;
	}
	
	/**
	 * Creates a Thread with no task the first time and returns that same instance afterwards.
	 */
	protected Thread getRunnerThread() {
		if (runnerThread == null) {
			runnerThread = new Thread();
		}
		return runnerThread;
	}



	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public boolean isCallInProgress() {
		return _service != null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if its process is killed.
		Util.getApplicationInterface().getBus().register(this);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		DRLog.log("Dr. Rounds", "onDestroy " + this.getClass().getName());
		try {
			// Cancelling comes before unregistering. Any exception is swallowed so that
			// super.onDestroy still runs.
			cancelRequest();
			Util.getApplicationInterface().getBus().unregister(this);
		} catch (Exception ioex) {

		}
		super.onDestroy();
	}

	public void cancelRequest() {
		DRLog.log("Dr. Rounds","Cancel All App Sync");
		_wasCanceled = true;
		final BaseWebService service = _service;
		if (service != null) {
			// Cancel runs on its own thread, so this method returns without waiting. _service is
			// cleared only once cancel returns, and only if no newer call has replaced it.
			new Thread(new Runnable() {
				public void run() {
					service.cancel();
					if (_service == service) _service = null;
				}
			}).start();
		}
	}

}
