/*
 * Base for the JSON web-service clients. getStandardRequestDictionary builds the shared request
 * envelope: action, stored credentials, a device description and an optional location. The
 * add*Value helpers put typed fields into a JSONObject and swallow JSONException. doRequest and
 * doGetRequest resolve a path against the configured base URL, wrap it in a RequestPackage and run
 * it on the calling thread through a new SimpleWebRequest. That latest request is kept in
 * requestWeb so cancel() and getRequest() reach it; each call replaces it, so an instance tracks
 * only its most recent request.
 */
package com.garrolor.cloud.android.business.webservices;

import android.util.Base64;

import com.garrolor.cloud.android.business.bo.DRBO_Settings;
import com.garrolor.cloud.android.business.service.DeviceInfo;
import com.garrolor.cloud.android.business.service.RequestPackage;
import com.garrolor.cloud.android.business.service.ServiceResult;
import com.garrolor.cloud.android.business.util.Config;
import com.garrolor.cloud.android.business.util.DRLog;
import com.garrolor.cloud.android.business.util.GeneralUtilities;
import com.garrolor.cloud.android.business.util.TimeController;

import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseWebService {

    /**
     * Null until the first doRequest or doGetRequest; each one overwrites it.
     */
    protected SimpleWebRequest requestWeb = null;

    /**
     * A JSONException is printed and swallowed, so the caller carries on with the key possibly
     * missing.
     */
    public void addIntValue(JSONObject info, int value, String keyName) {
        try {
            info.put(keyName, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Android's JSONObject.put with a null value removes the key, so a null string leaves the
     * field absent rather than sending JSON null.
     */
    public void addStringValue(JSONObject info, String value, String keyName) {
        try {
            if (value != null)
                info.put(keyName, value);
            else
                info.put(keyName, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The date is converted by TimeController before being stored; a null date leaves the key
     * absent, as in addStringValue.
     */
    public void addDateValue(JSONObject info, Date value, String keyName) {
        try {
            if (value != null)
                info.put(keyName, TimeController.convertJavaDateToDatabaseTime(value));
            else
                info.put(keyName, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public SimpleWebRequest getRequest() {
        return requestWeb;
    }

    public String getUrl() {
        return Config.getUrl();
    }

    /**
     * Joins with a single slash; for example a base of ".../svc" and "misc.ashx" give
     * ".../svc/misc.ashx".
     */
    private String buildUrl(String method) {
        return getUrl() + "/" + method;
    }

    /**
     * Computes HMAC-SHA256 over message, with key and message taken as bytes in the platform default
     * charset (UTF-8 on Android). The 32-byte digest gives 44 Base64 characters with no line
     * breaks. Any failure returns "".
     */
    public static String generateHMAC(String hmacKey, String message) {
        String hmacPass = "";
        try {
            SecretKey key = new SecretKeySpec(hmacKey.getBytes(), "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(key);
            byte[] resultHmac = mac.doFinal(message.getBytes());
            hmacPass = Base64.encodeToString(resultHmac, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Error");
        }
        return hmacPass;
    }

    public ServiceResult doRequest(JSONObject jsonRequest, String path) {
        // Same as the three-argument form with no file payload.
        return doRequest(jsonRequest, path, null);
    }

    /**
     * The reply parsed as a JSON object, or null when it has no text.
     */
    protected static JSONObject parseReply(ServiceResult results) throws JSONException {
        return results.getResultString() == null ? null : new JSONObject(results.getResultString());
    }

    public ServiceResult doGetRequest(JSONObject jsonRequest, String path) {
        String requestURLstring = "";
        if (!path.startsWith("https://")) {
            requestURLstring = buildUrl(path);
        } else {
            requestURLstring = path;
        }

        RequestPackage pkg = new RequestPackage();
        pkg.setPost(jsonRequest);
        pkg.setUrl(requestURLstring);
        pkg.setMethod("GET");

        requestWeb = new SimpleWebRequest();
        return requestWeb.doInBackground(pkg);
    }

    /**
     * The file bytes are attached only when non-null. The method is not set, so RequestPackage's
     * own default applies.
     */
    public ServiceResult doRequest(JSONObject jsonRequest, String path, byte[] data) {
        String requestURLstring = "";
        if (!path.startsWith("https://")) {
            requestURLstring = buildUrl(path);
        } else {
            requestURLstring = path;
        }

        RequestPackage pkg = new RequestPackage();
        pkg.setPost(jsonRequest);
        pkg.setUrl(requestURLstring);
        if (data != null)
            pkg.setPostFile(data);

        // The new request is stored before it runs, so cancel() called from another thread during
        // the call reaches this request.
        requestWeb = new SimpleWebRequest();
        return requestWeb.doInBackground(pkg);
    }

    /**
     * Nests the credentials under "account"; if a put throws, the account object is not attached
     * to info.
     */
    public void addAccountDictionary(JSONObject info, String userName, String password) {
        JSONObject accountDict = new JSONObject();
        try {
            accountDict.put("username", userName);
            accountDict.put("password", password);
            info.put("account", accountDict);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void cancel() {
        // Does nothing before any request has been made.
        if (requestWeb != null)
            requestWeb.cancel();
    }

    /**
     * Static, so it reads only global device and config state. The model is sent as both "model"
     * and "name". "udid" is the literal "emulator" when GeneralUtilities.isEmulator() is true. "e"
     * is "p" or "d" by Config.isProduction(), "apns" is added only for a non-null push value, and
     * "new" mirrors GeneralUtilities.isRooted(). The whole object is written to DRLog on every
     * call.
     */
    public static JSONObject getDeviceInfo() {
        final JSONObject deviceInfo = new JSONObject();

        try {
            deviceInfo.put("model", DeviceInfo.getModel());
            deviceInfo.put("name", DeviceInfo.getModel());
            deviceInfo.put("systemName", "Android");
            deviceInfo.put("systemVersion", DeviceInfo.getOsVersion());
            if(GeneralUtilities.isEmulator())
                deviceInfo.put("udid", "emulator");
            else                
                deviceInfo.put("udid", DeviceInfo.getDeviceInfo());
            deviceInfo.put("deviceType", "Android");
            if (Config.isProduction()) {
                deviceInfo.put("e", "p");
            } else {
                deviceInfo.put("e", "d");
            }
            String push = DeviceInfo.getPush();
            if (push != null)
            	deviceInfo.put("apns", push);

            deviceInfo.put("bundleId", "com.example.wardnotes");
            deviceInfo.put("appVersion", DeviceInfo.getAppVersionName());
            
            if (GeneralUtilities.isRooted()) {
                deviceInfo.put("new", true);
            } else {
                deviceInfo.put("new", false);
            }
            final JSONObject deviceInfoExtras = new JSONObject();
            deviceInfoExtras.put("rollup", true);
            deviceInfo.put("extras", deviceInfoExtras);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DRLog.i("Ward Notes", deviceInfo.toString());

        return deviceInfo;
    }

    /**
     * Returns null when no physician is logged in, which getStandardRequestDictionary treats as
     * "leave userInfo out"; otherwise it sends the stored username and password, adding
     * "version":"v2" only when that setting is on.
     */
    public JSONObject getUserInfo() {
        final JSONObject userInfo = new JSONObject();

        if (DRBO_Settings.isPhysicianLoggedIn()) {
            try {
                userInfo.put("username", DRBO_Settings.getUserName());
                userInfo.put("password", DRBO_Settings.getPassword());
                if(DRBO_Settings.usesUsernamePasswordV2()){
                    userInfo.put("version", "v2");
                }
                if (GeneralUtilities.isRooted()) {
                    userInfo.put("new", true);
                } else {
                    userInfo.put("new", false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            return null;
        }

        return userInfo;
    }

    public JSONObject getStandardRequestDictionary(String action) {
        // Default form: location is added when a current position exists.
        return getStandardRequestDictionary(action, true);
    }

    /**
     * Subclasses may overwrite keys set here afterwards; a second put to the same key replaces the
     * value.
     */
    public JSONObject getStandardRequestDictionary(String action, boolean addLocation) {
        final JSONObject standardRequest = new JSONObject();

        final JSONObject userInfo = getUserInfo();
        final JSONObject deviceInfo = BaseWebService.getDeviceInfo();

        try {
            standardRequest.put("action", action);

            if (userInfo != null) {
                standardRequest.put("userInfo", userInfo);
            }

            if (deviceInfo != null) {
                standardRequest.put("device", deviceInfo);
            }
            // These top-level fields repeat values that are also inside "device", so both copies
            // are sent on every request.
            standardRequest.put("systemName", "Android");
            standardRequest.put("appVersion", DeviceInfo.getAppVersionName());
            standardRequest.put("systemVersion", DeviceInfo.getOsVersion());
            if(GeneralUtilities.isEmulator())
                standardRequest.put("udid", "emulator");
            else                
                standardRequest.put("udid", DeviceInfo.getDeviceInfo());
            String push = DeviceInfo.getPush();
            if (push != null) { 
                standardRequest.put("apns", push);
            }

            // The location is included only when asked for and a current position is known.
            if(addLocation && GeneralUtilities.getCurrentPosition() != null){
                final JSONObject currentLocation = new JSONObject();
                currentLocation.put("lat", 	GeneralUtilities.getCurrentPosition().getLatitude());
                currentLocation.put("lng", 	GeneralUtilities.getCurrentPosition().getLongitude());
                standardRequest.put("location", currentLocation);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return standardRequest;
    }
}
