/*
 * Turns server JSON into patient DTOs. parsePatient fills one patient and its hospitalizations
 * using the DRP_Base readers and DRP_Hospitalizations, and the two list methods pass each array
 * element to it. parsePatientsFromDictionary only takes the "foundGroups" array out of the object
 * and hands it to parsePatientsFromArray.
 */
package com.garrolor.cloud.android.business.parsers;

import com.garrolor.cloud.android.business.dto.DRDTO_Hospitalization;
import com.garrolor.cloud.android.business.dto.DRDTO_Patient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DRP_Patients {
	
	/**
	 * Any exception while filling the patient is printed and makes the whole result null rather
	 * than a partly filled DTO, and that includes a nested hospitalization that fails to parse.
	 */
	public static DRDTO_Patient parsePatient(JSONObject aJsonObj) {
		DRDTO_Patient retVal = null;
		
		try {
			retVal = new DRDTO_Patient();
			DRP_Base.parseBase(retVal, aJsonObj);
			retVal.setFirstName(DRP_Base.parseString(aJsonObj, "firstName"));
			retVal.setLastName(DRP_Base.parseString(aJsonObj, "lastName"));
			retVal.setMrn(DRP_Base.parseString(aJsonObj, "mrn"));
			retVal.setLastFourOfSSN(DRP_Base.parseString(aJsonObj, "lastFourOfSSN"));
			retVal.setBirthDate(DRP_Base.parseDate(aJsonObj, "dateOfBirth"));
			// A patient built from server JSON starts out as not needing sync.
			retVal.setNeedsSync(false);
			retVal.setServerDeleted(DRP_Base.parseBOOL(aJsonObj, "deleted", false));
			
			// The single "hospitalization" object and the "hospitalizations" array are read
			// separately, so a payload carrying both sets both fields.
			if (DRP_Base.hasKey(aJsonObj, "hospitalization")) {
				JSONObject jsonObjectHospitalization = aJsonObj.getJSONObject("hospitalization");
				DRDTO_Hospitalization hosp = DRP_Hospitalizations.parseHospitalization(jsonObjectHospitalization);
				retVal.setHospitalization(hosp);
			} 
			
			if (DRP_Base.hasKey(aJsonObj, "hospitalizations")) {
				JSONArray jsonArrayHospitalizations = aJsonObj.getJSONArray("hospitalizations");
				// A new list is assigned only when the array key is present; otherwise the
				// collection keeps whatever the DTO starts with.
				retVal.setHospitalizationCollection(new ArrayList<DRDTO_Hospitalization>());
				for (int i=0; i<jsonArrayHospitalizations.length(); i++) {
					JSONObject jsonObjectHospitalization = jsonArrayHospitalizations.getJSONObject(i);
					DRDTO_Hospitalization hosp = DRP_Hospitalizations.parseHospitalization(jsonObjectHospitalization);
					retVal.getHospitalizationCollection().add(hosp);
				}
			} 
			
		} catch (Exception ex) {
			ex.printStackTrace();
			retVal = null;
		}
		
		return retVal;
	}

	
	/**
	 * A JSONException from an element that is not an object propagates to the caller. A patient
	 * that fails inside parsePatient is still added, as null, so the list keeps one entry per
	 * array element in order and may hold nulls.
	 */
	public static ArrayList<DRDTO_Patient> parsePatientsFromArray(JSONArray aJsonArrayFoundPatients) throws JSONException {
		ArrayList<DRDTO_Patient> retVal = new ArrayList<DRDTO_Patient>();
		for (int i=0; i<aJsonArrayFoundPatients.length(); i++) {
			JSONObject jsonPatient = aJsonArrayFoundPatients.getJSONObject(i);
			DRDTO_Patient p = parsePatient(jsonPatient);
			retVal.add(p);
		}
		
		return retVal;
	}
	
	
	public static ArrayList<DRDTO_Patient> parsePatientsFromDictionary(JSONObject aJsonObj) throws JSONException {
		JSONArray jsonArrayFoundPatients = aJsonObj.getJSONArray("foundGroups");
		ArrayList<DRDTO_Patient> patients = parsePatientsFromArray(jsonArrayFoundPatients);
		
		return patients;
	}

}
