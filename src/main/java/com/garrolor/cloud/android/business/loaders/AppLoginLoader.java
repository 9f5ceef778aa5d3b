/*
 * Logs in on a background thread. It trims the stored email and password, sends them through
 * Registration.login, and returns the JSON reply with the request's status code as an
 * AppLoginResult.
 */
package com.garrolor.cloud.android.business.loaders;

import android.content.Context;

import com.garrolor.cloud.android.business.dto.DRDTO_Credentials;
import com.garrolor.cloud.android.business.webservices.Registration;

import org.json.JSONObject;

public class AppLoginLoader extends ServerLoader<AppLoginResult>{

	private DRDTO_Credentials accountToLogin = null;
	
	public AppLoginLoader(Context ct) {
		super(ct);
		
		forceLoad = false;
	}

	@Override
	public AppLoginResult loadInBackground() {
		
		Registration r = new Registration();
		
		// setAccount must run first, because a null account, email or password fails here.
		JSONObject response = r.login(accountToLogin.getEmail().trim(), accountToLogin.getPassword().trim());
		
		return new AppLoginResult(response, r.getRequest().getStatusCode());
	}

	public void setAccount(DRDTO_Credentials accountToLogin) {
		this.accountToLogin = accountToLogin;

	}

}
