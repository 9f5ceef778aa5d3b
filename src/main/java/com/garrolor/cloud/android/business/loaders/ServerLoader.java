/*
 * Base class for the server loaders here. It logs lifecycle events and adds a forceLoad flag that
 * decides whether starting the loader also begins a load.
 */
package com.garrolor.cloud.android.business.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.garrolor.cloud.android.business.util.DRLog;

public abstract class ServerLoader<T> extends AsyncTaskLoader<T>{
	
	protected boolean forceLoad = false;

	public ServerLoader(Context context) {
		super(context);
	}
	
	@Override
	public void deliverResult(T data) {
		DRLog.i("MedCloud", "ServerLoader deliverResult");
		super.deliverResult(data);
	}
	
	@Override
	protected void onStartLoading() {
		DRLog.i("MedCloud", "ServerLoader onStartLoading");
		super.onStartLoading();
		// The base onStartLoading starts no work. With the flag false, as every subclass here sets
		// it, a load runs only when forceLoad() is called elsewhere.
		if (forceLoad) forceLoad();
	}
	
	@Override
	protected void onStopLoading() {
		DRLog.i("MedCloud", "ServerLoader onStopLoading");
		// Stopping asks to cancel any load still running instead of letting it finish.
		cancelLoad();
	}
	
	@Override
	protected void onReset() {
		super.onReset();
		DRLog.i("MedCloud", "ServerLoader onReset");
		// Reset goes through the stop path, so a load still running is cancelled.
		onStopLoading();
	}

}
