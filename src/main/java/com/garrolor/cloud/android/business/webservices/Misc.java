/*
 * Three calls to the misc.ashx endpoint, using the actions "users", "support" and "crash". Each
 * builds the standard request, optionally adds one text field, posts it with doRequest and parses
 * the reply as a JSON object. If building or parsing throws JSONException, the method logs it and
 * returns null.
 */
package com.garrolor.cloud.android.business.webservices;

import com.garrolor.cloud.android.business.service.ServiceResult;

import org.json.JSONException;
import org.json.JSONObject;

public class Misc extends BaseWebService {

    public JSONObject getUsers() {
        ServiceResult result = null;
        try {
            JSONObject request = getStandardRequestDictionary("users");

            result = doRequest(request, "misc.ashx");

            return new JSONObject(result.getResultString());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public JSONObject sendSupportRequest(String supportText) {
        ServiceResult result = null;
        try {
            JSONObject request = getStandardRequestDictionary("support");
            // A null supportText leaves "text" out of the request, since addStringValue drops null
            // values.
            addStringValue(request, supportText, "text");

            result = doRequest(request, "misc.ashx");

            return new JSONObject(result.getResultString());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }

    public JSONObject sendCrashReport(String crashReport) {
        ServiceResult result = null;
        try {
            JSONObject request = getStandardRequestDictionary("crash");
            // A null crashReport leaves the "crash" key out in the same way.
            addStringValue(request, crashReport, "crash");

            result = doRequest(request, "misc.ashx");

            return new JSONObject(result.getResultString());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

}
