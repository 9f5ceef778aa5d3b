/*
 * Downloads one media item by its GUID through Sync.downloadMedia on a background thread, and
 * returns the raw bytes and status code as a DownloadImageResult.
 */
package com.garrolor.cloud.android.business.loaders;

import android.content.Context;

import com.garrolor.cloud.android.business.service.ServiceResult;
import com.garrolor.cloud.android.business.webservices.Sync;

public class DownloadImageLoader extends ServerLoader<DownloadImageResult>{

	private String mediaGuid = null;
	
	public DownloadImageLoader(Context context) {
		super(context);

		forceLoad = false;
	}

	public void setMediaGuid(String mediaGuid){
		this.mediaGuid = mediaGuid;
	}
	
	@Override
	public DownloadImageResult loadInBackground() {
		
		Sync sync = new Sync(); 
		// mediaGuid is passed exactly as set, so it is null if setMediaGuid was never called.
		ServiceResult res = sync.downloadMedia(mediaGuid);
		
		return new DownloadImageResult(res.getResultData(), res.getStatusCode());
	}

}
