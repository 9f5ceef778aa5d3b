/*
 * A result type for login calls that holds a JSON payload and adds a check of the server's login
 * flag.
 */
package com.garrolor.cloud.android.business.loaders;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLoginResult extends AppDataResult<JSONObject> {

	/**
	 * Returns true only when the payload exists, has a "login" key and that key reads as boolean
	 * true. A missing payload, a missing key or a value that can't be read as a boolean all give
	 * false.
	 */
	public boolean wasLoggedIn(){
		
		if (getData() == null)
			return false;
		try {
			return getData().has("login") && getData().getBoolean("login");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public AppLoginResult(JSONObject data, int statusCode, boolean wasLoggedIn,
			Exception e) {
		super(data, statusCode, wasLoggedIn, e);
	}

	public AppLoginResult(JSONObject data, int statusCode, Exception e) {
		super(data, statusCode, e);
	}

	public AppLoginResult(JSONObject data, int statusCode) {
		super(data, statusCode);
	}

	public AppLoginResult(JSONObject data, int statusCode, boolean wasLoggedIn) {
		super(data, statusCode, wasLoggedIn, null); 
	}

}
