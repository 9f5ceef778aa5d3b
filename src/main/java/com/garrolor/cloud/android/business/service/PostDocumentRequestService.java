/*
 * An AsyncTask with the same type parameters as PostRequestService. Its background step returns
 * null for any input, so onPostExecute receives null, and its progress and completion hooks only
 * defer to AsyncTask.
 */
package com.garrolor.cloud.android.business.service;

import android.os.AsyncTask;

public class PostDocumentRequestService extends AsyncTask<RequestPackage, Double, ServiceResult> {

	public PostDocumentRequestService() {
	}

	@Override
	protected ServiceResult doInBackground(RequestPackage... params) {
		return null;
	}
	
	
	@Override
	protected void onProgressUpdate(Double... values) {
		super.onProgressUpdate(values);
	}


	@Override
	protected void onPostExecute(ServiceResult result) {
		super.onPostExecute(result);
	}
	
}
