/*
 * Patient lookups against search.ashx: searchForPatient sends action "findPatient" with patient
 * and stay fields, and search sends action "search" with five identifying fields. Both put their
 * fields at the top level of the standard request through the add*Value helpers. Null strings and
 * dates are therefore left out, while ints are always sent. The reply is parsed as a JSON object,
 * and null is returned on JSONException.
 */
package com.garrolor.cloud.android.business.webservices;

import com.garrolor.cloud.android.business.service.ServiceResult;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Search extends BaseWebService {

    /**
     * Several request keys differ from the parameter names: lastFourSocialSecurityDigits becomes
     * "lastFourOfSSN", shortNotes becomes "shortNote", and referenceGroupName and
     * referenceGroupGuid become "referrerName" and "referrerGuid".
     */
    public JSONObject searchForPatient(String firstName, String lastName, Date dob, String lastFourSocialSecurityDigits, Date hospitalizationDate, String mrn, String hospitalGuid, String roomNumber, String shortNotes, String referringDoctor, int hospitalizationType, int insuranceType, String referenceGroupName, String referenceGroupGuid ){
        
        ServiceResult result = null;
        try {
            JSONObject request = getStandardRequestDictionary("findPatient");
            
            addStringValue(request, firstName, "firstName");
            addStringValue(request, lastName, "lastName");
            addDateValue(request, dob, "dateOfBirth");
            addStringValue(request, lastFourSocialSecurityDigits, "lastFourOfSSN");
            addDateValue(request, hospitalizationDate, "hospitalizationDate");
            addStringValue(request, mrn, "mrn");
            addStringValue(request, hospitalGuid, "hospitalGuid");
            addStringValue(request, roomNumber, "roomNumber");
            addStringValue(request, shortNotes, "shortNote");
            // Int fields are always sent, so 0 goes out as 0; there is no way to leave them unset.
            addIntValue(request, hospitalizationType, "hospitalizationType");
            addIntValue(request, insuranceType, "insuranceType");
            addStringValue(request, referenceGroupName, "referrerName");
            addStringValue(request, referenceGroupGuid, "referrerGuid");
            addStringValue(request, referringDoctor, "referringDoctor");
            
            
            result = doRequest(request, "search.ashx");
            
            return new JSONObject(result.getResultString());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Uses the same keys as the matching fields of searchForPatient; a null argument leaves its
     * key out of the request.
     */
    public JSONObject search(String firstName, String lastName, Date dateOfBirth, String lastFourSSDigits, String mrn) {
        ServiceResult result = null;
        try {
            JSONObject request = getStandardRequestDictionary("search");

            addStringValue(request, firstName, "firstName");
            addStringValue(request, lastName, "lastName");
            addDateValue(request, dateOfBirth,"dateOfBirth");
            addStringValue(request, lastFourSSDigits, "lastFourOfSSN");
            addStringValue(request, mrn, "mrn");

            result = doRequest(request, "search.ashx");

            return new JSONObject(result.getResultString());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

}
