/*
 * Searches for a patient on a background thread. It sends the stored patient's names, birth date,
 * last four SSN digits and MRN through Search.search and returns the JSON reply with the status
 * code as a PatientDataResult.
 */
package com.garrolor.cloud.android.business.loaders;

import android.content.Context;

import com.garrolor.cloud.android.business.dto.DRDTO_Patient;
import com.garrolor.cloud.android.business.webservices.Search;

import org.json.JSONObject;

public class CloudSearchLoader extends ServerLoader<PatientDataResult>{

	private DRDTO_Patient patient = null;
	
	public CloudSearchLoader(Context context) {
		super(context);
		forceLoad = false;
	}

	@Override
	public PatientDataResult loadInBackground() {
		
		Search s = new Search();
		// setPatient must be called before the load, because patient is used here with no null
		// check.
		JSONObject response = s.search(patient.getFirstName(), patient.getLastName(), patient.getBirthDate(), patient.getLastFourOfSSN(), patient.getMrn());
		
		return new PatientDataResult(response, s.getRequest().getStatusCode());
	}

	public void setPatient(DRDTO_Patient patient){
		this.patient = patient;
	}
	
}
