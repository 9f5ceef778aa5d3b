/*
 * Holds the outcome of one request: a string or a byte body as isBinaryResponse marks it, the
 * status code, and success and cancel flags. wasSuccess is true only when success was set and the
 * request was not canceled.
 */
package com.garrolor.cloud.android.business.service;

public class ServiceResult {
	private String resultString;
	private byte[] resultData;
	private int statusCode;
	private boolean wasSuccess = false;
	private boolean isBinaryResponse = false;
	private boolean wasCanceled = false;
	
	public String getResultString() {
		return resultString;
	}
	public void setResultString(String aResultString) {
		resultString = aResultString;
	}
	public int getStatusCode() {
		return statusCode;
	}
	public void setStatusCode(int aStatusCode) {
		statusCode = aStatusCode;
	}
	/**
	 * A canceled request never counts as a success, even after setWasSuccess(true).
	 */
	public boolean wasSuccess() {
		return (wasSuccess) && (!wasCanceled);
	}
	public void setWasSuccess(boolean wasSuccess) {
		this.wasSuccess = wasSuccess;
	}
	public byte[] getResultData() {
		return resultData;
	}
	public void setResultData(byte[] resultData) {
		this.resultData = resultData;
	}
	public boolean isBinaryResponse() {
		return isBinaryResponse;
	}
	public void setBinaryResponse(boolean isBinaryResponse) {
		this.isBinaryResponse = isBinaryResponse;
	}
	public boolean isWasCanceled() {
		return wasCanceled;
	}
	public void setWasCanceled(boolean wasCanceled) {
		this.wasCanceled = wasCanceled;
	}
}
