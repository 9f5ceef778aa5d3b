/*
 * Account and group calls against register.ashx. Each method starts from
 * getStandardRequestDictionary with its action name and adds its own object: userInfo, groupData
 * or groupInformation. It then posts the request with doRequest and parses the reply text as a
 * JSON object. If JSON building or parsing throws JSONException, the method returns null.
 */
package com.garrolor.cloud.android.business.webservices;

import com.garrolor.cloud.android.business.service.ServiceResult;

import org.json.JSONException;
import org.json.JSONObject;

public class Registration extends BaseWebService {

    public JSONObject login(String username, String password) {
        ServiceResult result = null;
        try {
            // The standard dictionary may already hold a userInfo built from stored settings; the
            // put below replaces it with the credentials typed in, plus isPhysician.
            JSONObject request = getStandardRequestDictionary("login");
            JSONObject userInfo = new JSONObject();
            userInfo.put("username", username);
            userInfo.put("password", password);
            userInfo.put("isPhysician", true);
            request.put("userInfo", userInfo);

            result = doRequest(request, "register.ashx");

            return new JSONObject(result.getResultString());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public JSONObject passwordReset(String username) {

        ServiceResult result = null;
        try {
            // The userInfo put below replaces any stored-credential userInfo; the password is sent
            // as an empty string alongside the username.
            JSONObject requestObject = getStandardRequestDictionary("passwordReset");
            JSONObject userInfo = new JSONObject();
            userInfo.put("username", username);
            userInfo.put("password", "");
            requestObject.put("userInfo", userInfo);

            result = doRequest(requestObject, "register.ashx");

            return new JSONObject(result.getResultString());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public JSONObject registerUserAccount(String firstName, String lastName, String username,
            String password) {
        ServiceResult result = null;
        try {
            // Same replacement of userInfo as in login, adding first and last name to the new
            // credentials.
            JSONObject requestObject = getStandardRequestDictionary("register");
            JSONObject userInfo = new JSONObject();
            userInfo.put("firstName", firstName);
            userInfo.put("lastName", lastName);
            userInfo.put("username", username);
            userInfo.put("password", password);
            userInfo.put("isPhysician", true);
            requestObject.put("userInfo", userInfo);

            result = doRequest(requestObject, "register.ashx");

            return new JSONObject(result.getResultString());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends only the standard dictionary, so credentials come from stored settings through
     * getUserInfo; with no physician logged in the request carries no userInfo at all.
     */
    public JSONObject refreshCheckForAuthentication() {
        ServiceResult result = null;
        try {
            JSONObject requestObject = getStandardRequestDictionary("ping");

            result = doRequest(requestObject, "register.ashx");

            return new JSONObject(result.getResultString());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Like the ping, this relies on the stored-credential userInfo from the standard dictionary.
     */
    public JSONObject resendVerificationEmail() {
        ServiceResult result = null;
        try {
            JSONObject requestObject = getStandardRequestDictionary("resendVerificationEmail");

            result = doRequest(requestObject, "register.ashx");

            return new JSONObject(result.getResultString());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The search term and location go under groupName and groupCity inside "groupData".
     */
    public JSONObject searchForGroups(String searchTerm, String searchLocation) {
        ServiceResult result = null;
        try {
            JSONObject requestObject = getStandardRequestDictionary("findGroup");

            JSONObject groupData = new JSONObject();
            groupData.put("groupName", searchTerm);
            groupData.put("groupCity", searchLocation);
            requestObject.put("groupData", groupData);

            result = doRequest(requestObject, "register.ashx");

            return new JSONObject(result.getResultString());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public JSONObject joinGroup(String groupIdentifier) {
        ServiceResult result = null;
        try {
            JSONObject requestObject = getStandardRequestDictionary("joinGroup");

            JSONObject groupData = new JSONObject();
            groupData.put("groupId", groupIdentifier);
            requestObject.put("groupData", groupData);

            result = doRequest(requestObject, "register.ashx");

            return new JSONObject(result.getResultString());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the same groupName and groupCity keys as searchForGroups, but wrapped under
     * "groupInformation" rather than "groupData".
     */
    public JSONObject registerGroup(String groupName, String groupLocation) {
        ServiceResult result = null;
        try {
            JSONObject requestObject = getStandardRequestDictionary("groupRegister");

            JSONObject groupInformation = new JSONObject();
            groupInformation.put("groupName", groupName);
            groupInformation.put("groupCity", groupLocation);
            requestObject.put("groupInformation", groupInformation);

            result = doRequest(requestObject, "register.ashx");

            return new JSONObject(result.getResultString());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

}
