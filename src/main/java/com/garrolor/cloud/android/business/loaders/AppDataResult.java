/*
 * Generic holder for a loader's outcome: a payload, the status code of the request and an optional
 * exception. Subclasses fix the payload type and pass their arguments straight up to these
 * constructors.
 */
package com.garrolor.cloud.android.business.loaders;

public abstract class AppDataResult<T> {

	protected T mData;

	/** Error from the last load, if any */
	protected Exception mException;
	
	private int _statusCode = 0;
	
	private boolean mWasLoggedIn = false;

	public AppDataResult(T data, int statusCode, Exception e) {
		mData = data;
		mException = e;
		_statusCode = statusCode;
	}

	public AppDataResult(T data, int statusCode, boolean wasLoggedIn, Exception e) {
		mData = data;
		mException = e;
		_statusCode = statusCode;
		mWasLoggedIn = wasLoggedIn;
	}

	public AppDataResult(T data, int statusCode) {
		this(data, statusCode, null);
	}	

	public int getStatusCode() {
		return _statusCode;
	}

	/**
	 * Success depends only on whether an exception is present, so a failing status code with no
	 * exception still counts as successful.
	 */
	public boolean wasSuccessful() {
		return mException == null;
	}

	public Exception getException() {
		return mException;
	}

	@Override
	public String toString() {
		return "LoadResult [data=" + mData + ", exception=" + mException + "]";
	}

	public T getData() {
		return mData;
	}
}
