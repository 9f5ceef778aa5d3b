/*
 * Fetches the user list through Misc.getUsers on a background thread, with no input needed, and
 * returns the JSON reply and status code as a JSONDataResult.
 */
package com.garrolor.cloud.android.business.loaders;

import android.content.Context;

import com.garrolor.cloud.android.business.webservices.Misc;

import org.json.JSONObject;

public class UsersLoader extends ServerLoader<JSONDataResult>{

	public UsersLoader(Context context) {
		super(context);
		
		forceLoad = false;
	}

	@Override
	public JSONDataResult loadInBackground() {
		
		Misc m = new Misc();
		JSONObject response = m.getUsers();
		
		return new JSONDataResult(response, m.getRequest().getStatusCode());
	}

}
