/*
 * A mutable pair of downloaded bytes and a status code, built by DownloadImageLoader from a
 * ServiceResult. Both values can be changed after it is built.
 */
package com.garrolor.cloud.android.business.loaders;

public class DownloadImageResult {

	private byte[] _data = null;
	
	private int _status = 0;
	
	public DownloadImageResult(byte[] data, int status){
		_data = data;
		_status = status;
	}
	
	public byte[] getData() {
		return _data;
	}

	public void setData(byte[] data) {
		this._data = data;
	}

	public int getStatus() {
		return _status;
	}

	public void setStatus(int status) {
		this._status = status;
	}
	
}
