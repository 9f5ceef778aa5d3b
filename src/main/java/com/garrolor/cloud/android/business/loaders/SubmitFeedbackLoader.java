/*
 * Sends the stored feedback text through Misc.sendSupportRequest on a background thread, and
 * returns the JSON reply and status code as a JSONDataResult.
 */
package com.garrolor.cloud.android.business.loaders;

import android.content.Context;

import com.garrolor.cloud.android.business.webservices.Misc;

import org.json.JSONObject;

public class SubmitFeedbackLoader extends ServerLoader<JSONDataResult> {

	private String feedback = null;

	public SubmitFeedbackLoader(Context ct) {
		super(ct);

		forceLoad = false;
	}

	public void setFeedback(String feedback) {
		this.feedback = feedback;
	}

	@Override
	public JSONDataResult loadInBackground() {
		Misc m = new Misc();

		// feedback is sent exactly as stored, so it is null if setFeedback was not called first.
		JSONObject response = m.sendSupportRequest(feedback);

		return new JSONDataResult(response, m.getRequest().getStatusCode());
	}
}
