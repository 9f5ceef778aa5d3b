/*
 * A fire-and-forget task that sends an error text to the server through Sync.sendError on a
 * background thread.
 */
package com.garrolor.cloud.android.business.loaders;

import android.os.AsyncTask;

import com.garrolor.cloud.android.business.webservices.Sync;

public class ErrorLoader extends AsyncTask<String, Void, Boolean> {

	@Override
	protected Boolean doInBackground(String... exceptions) {

		try {
			Sync sync = new Sync();
			sync.sendError(exceptions[0]).getStatusCode();
			return true;
		} catch (Exception e) {

			try {
				e.printStackTrace();
				return false;
			} catch (Exception ex) {
				return false;
			}
		}
	}

	protected void onPostExecute(Void unused) {

	}

}
