/*
 * Message holding one file string, fixed at construction; it is null if the caller passes null.
 */
package com.garrolor.cloud.android.business.otto;

public class FileDownloadMessage 
{
	private String fileToDownload = null;
	
	public FileDownloadMessage(String fileToDownload) 
	{
		this.fileToDownload = fileToDownload;
	}

	public String getFileToDownload() {
		return fileToDownload;
	}
}
