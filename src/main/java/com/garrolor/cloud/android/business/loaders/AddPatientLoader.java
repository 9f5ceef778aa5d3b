/*
 * Runs a server call on a background thread that sends one patient's identity and hospitalization
 * details through Search.searchForPatient. It wraps the JSON reply and the request's status code
 * in a PatientDataResult. setPatient must be called before the load starts, and forceLoad is
 * false, so starting the loader does not begin the load.
 */
package com.garrolor.cloud.android.business.loaders;

import android.content.Context;

import com.garrolor.cloud.android.business.dto.DRDTO_Patient;
import com.garrolor.cloud.android.business.webservices.Search;

import org.json.JSONObject;

public class AddPatientLoader extends ServerLoader<PatientDataResult>{

	private DRDTO_Patient patient = null;

	public AddPatientLoader(Context context) {
		super(context);
		forceLoad = false;
	}

	@Override
	public PatientDataResult loadInBackground() {
		
		Search s = new Search();
		// The patient and its hospitalization must both be non-null here, and so must the
		// hospitalization's type and insurance type, because id() is called on each of them.
		JSONObject response = s.searchForPatient(patient.getFirstName(), patient.getLastName(), patient.getBirthDate(), patient.getLastFourOfSSN(), patient.getHospitalization().getHospitalizationDate(), patient.getMrn(), patient.getHospitalization().getHospitalGuid(), patient.getHospitalization().getRoomNumber(), patient.getHospitalization().getShortNote(), patient.getHospitalization().getReferringDoctor(),patient.getHospitalization().getHospitalizationType().id(), patient.getHospitalization().getHospitalizationInsuranceType().id(), patient.getHospitalization().getReferringDoctor(), patient.getHospitalization().getReferrer());
		return new PatientDataResult(response, s.getRequest().getStatusCode());		
	}

	public void setPatient(DRDTO_Patient patient) {
		this.patient = patient;
	}

}
