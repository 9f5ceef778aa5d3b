/*
 * Marker message with no fields; its class alone is the signal.
 */
package com.garrolor.cloud.android.business.otto;

public class UploadQueuedMessage 
{	 
	public UploadQueuedMessage() {}
}
