/*
 * Callback through which a request task hands back its ServiceResult when it finishes.
 */
package com.garrolor.cloud.android.business.service;

public interface FinishedHandler {

	public void requestFinished(ServiceResult aResult);
	
}
