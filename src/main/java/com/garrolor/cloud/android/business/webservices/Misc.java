package com.garrolor.cloud.android.business.webservices;

import com.garrolor.cloud.android.business.service.ServiceResult;

import org.json.JSONException;
import org.json.JSONObject;

public class Misc extends BaseWebService {

    /**
     * All three calls post to misc.ashx and differ only by action. A JSONException, including one
     * from an unparseable response, yields null.
     */
    public JSONObject getUsers() {
        ServiceResult obj = null;
        try {
            JSONObject request = getStandardRequestDictionary("users");

            obj = doRequest(request, "misc.ashx");

            JSONObject result = (JSONObject) new JSONObject(obj.getResultString());
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public JSONObject sendSupportRequest(String supportText) {
        ServiceResult obj = null;
        try {
            JSONObject request = getStandardRequestDictionary("support");
            // A null supportText omits the "text" key.
            addStringValue(request, supportText, "text");

            obj = doRequest(request, "misc.ashx");

            JSONObject result = (JSONObject) new JSONObject(obj.getResultString());
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }

    public JSONObject sendCrashReport(String crashReport) {
        ServiceResult result = null;
        try {
            JSONObject request = getStandardRequestDictionary("crash");
            // A null crashReport likewise omits the "crash" key.
            addStringValue(request, crashReport, "crash");

            result = doRequest(request, "misc.ashx");

            JSONObject resultObject = new JSONObject(result.getResultString());
            return resultObject;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

}
