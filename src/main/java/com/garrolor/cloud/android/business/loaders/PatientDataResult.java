/*
 * A result type for the patient search and add-patient calls that holds the JSON reply and status
 * code. Each constructor passes its arguments unchanged to AppDataResult.
 */
package com.garrolor.cloud.android.business.loaders;

import org.json.JSONObject;

public class PatientDataResult extends AppDataResult<JSONObject>{
	
	public PatientDataResult(JSONObject data, int statusCode, boolean wasLoggedIn, Exception e) {
		super(data, statusCode, wasLoggedIn, e);
	}

	public PatientDataResult(JSONObject data, int statusCode, Exception e) {
		super(data, statusCode, e);
	}

	public PatientDataResult(JSONObject data, int statusCode) {
		super(data, statusCode);
	}

	/**
	 * A short form that records the login flag with no exception.
	 */
	public PatientDataResult(JSONObject data, int statusCode, boolean wasLoggedIn) {
		super(data, statusCode, wasLoggedIn, null);
	}
}
