/*
 * A result type for loaders whose reply is a plain JSON object with no extra checks, used by the
 * feedback and users loaders.
 */
package com.garrolor.cloud.android.business.loaders;

import org.json.JSONObject;

public class JSONDataResult extends AppDataResult<JSONObject>{

	public JSONDataResult(JSONObject data, int statusCode, boolean wasLoggedIn,	Exception e) {
		super(data, statusCode, wasLoggedIn, e);
	}

	public JSONDataResult(JSONObject data, int statusCode, Exception e) {
		super(data, statusCode, e);
	}

	public JSONDataResult(JSONObject data, int statusCode) {
		super(data, statusCode);
	}

	/**
	 * Same as the four-argument constructor, with no exception.
	 */
	public JSONDataResult(JSONObject data, int statusCode, boolean wasLoggedIn) {
		super(data, statusCode, wasLoggedIn, null); 
	}

	
}
