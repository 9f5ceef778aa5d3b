/*
 * Converts server JSON for a hospitalization and its related referrer, note and media records into
 * DTOs. The note, media and hospitalization parsers first fill the shared guid and timestamp
 * fields through DRP_Base.parseBase. They also mark the result as not needing sync. Enumerated
 * hospitalization fields are read as ints and passed to each enum's find, with a chosen constant's
 * id as the fallback when the key is missing.
 */
package com.garrolor.cloud.android.business.parsers;

import com.garrolor.cloud.android.business.dto.DRDTO_Hospitalization;
import com.garrolor.cloud.android.business.dto.DRDTO_HospitalizationNote;
import com.garrolor.cloud.android.business.dto.DRDTO_Media;
import com.garrolor.cloud.android.business.dto.HospitalizationAdmissionTypeEnum;
import com.garrolor.cloud.android.business.dto.HospitalizationInsuranceTypeEnum;
import com.garrolor.cloud.android.business.dto.HospitalizationModuleType;
import com.garrolor.cloud.android.business.referrers.ReferrerDTO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DRP_Hospitalizations 
{
	public static ReferrerDTO parseReferrer(JSONObject jo)
	{					
		ReferrerDTO data = new ReferrerDTO();
		// refId supplies both the client and the server guid, so the two always hold the same
		// value.
		data.setClientGuid(DRP_Base.parseString(jo, "refId"));
		data.setServerGuid(DRP_Base.parseString(jo, "refId"));
		data.setName(DRP_Base.parseString(jo, "name"));
	    data.setServerDeleted(DRP_Base.parseBOOL(jo, "deleted", false));
		return data;
	}
	
	public static DRDTO_HospitalizationNote parseHospitalizationNote(JSONObject jo)
	{		
		DRDTO_HospitalizationNote data = new DRDTO_HospitalizationNote();
		
		DRP_Base.parseBase(data, jo);
		
	    data.setCreated(DRP_Base.parseDate(jo, "created"));
	    // Links the note to its hospitalization by the hospitalization's client guid; the author's
	    // guid comes from accountGuid.
	    data.setHospitalizationGuid(DRP_Base.parseString(jo, "hospitalizationClientGuid"));
	    data.setText(DRP_Base.parseString(jo, "text"));	    	    
	    data.setNeedsSync(false);
	    data.setPhysicianGuid(DRP_Base.parseString(jo, "accountGuid"));	    
	    data.setForBiller(DRP_Base.parseBOOL(jo, "isForBiller", false));
		
		return data;
	}
	
	public static DRDTO_Media parseHospitalizationMedia(JSONObject jo)
	{		
		DRDTO_Media data = new DRDTO_Media();
		
		DRP_Base.parseBase(data, jo);
		
	    data.setUploaded(DRP_Base.parseBOOL(jo, "uploaded", false));
	    data.setHospitalizationGuid(DRP_Base.parseString(jo, "hospitalizationClientGuid"));
	    data.setCreated(DRP_Base.parseDate(jo, "created"));
	    data.setExtension(DRP_Base.parseString(jo, "extension"));
	    data.setPhysicianGuid(DRP_Base.parseString(jo, "accountGuid"));	    
	    // An absent mediaType defaults to 1 and an absent size to 0.
	    data.setMediaType(DRP_Base.parseInt(jo, "mediaType", 1));	    	    
	    data.setSize(DRP_Base.parseLong(jo, "size", 0));
	    data.setTitle(DRP_Base.parseString(jo, "title"));
	    data.setNeedsSync(false);
			
		return data;
	}
	
	public static DRDTO_Hospitalization parseHospitalization(JSONObject jo)
	{		
		DRDTO_Hospitalization data = new DRDTO_Hospitalization();		
		DRP_Base.parseBase(data, jo);		
	    data.setCreated(DRP_Base.parseDate(jo, "created"));
	    // The JSON key date holds the hospitalization date; like every date here it passes through
	    // parseDate, so an absent value becomes null.
	    data.setHospitalizationDate(DRP_Base.parseDate(jo, "date"));	    
	    data.setExternalDischargeDate(DRP_Base.parseDate(jo, "externalDischargeDate"));
	    
	    data.setMrn(DRP_Base.parseString(jo, "mrn"));
	    data.setRoomNumber(DRP_Base.parseString(jo, "roomNumber"));
	    data.setPatientClientGuid(DRP_Base.parseString(jo, "patientClientGuid"));
	    data.setNeedsSync(false);
	    data.setServerDeleted(DRP_Base.parseBOOL(jo, "deleted", false));
	    data.setClosed(DRP_Base.parseBOOL(jo, "isClosed", false));	    	    
	    data.setMine(DRP_Base.parseBOOL(jo, "isMine", false));	    	    
	    data.setBillingStatus(DRP_Base.parseInt(jo, "billingStatus", 0));	    
	    // Unlike the other flags, this one defaults to true, so a record without isFullyDownloaded
	    // counts as fully downloaded.
	    data.setFullyDownloaded(DRP_Base.parseBOOL(jo, "isFullyDownloaded", true));
	    	    	    
	    data.setReferrer(DRP_Base.parseString(jo, "referrer"));
	    data.setReferringDoctor(DRP_Base.parseString(jo, "referrerName")); 
	    data.setShortNote(DRP_Base.parseString(jo, "shortNote"));
	    
	    data.setHospitalGuid(DRP_Base.parseString(jo, "hospitalGuid"));
	    data.setHospitalName(DRP_Base.parseString(jo, "hospitalName"));
	    
	    data.setFlaggedNew(DRP_Base.parseBOOL(jo, "isFlagNew", false));  
	    data.setDoesCurrentUserHaveActiveRound(DRP_Base.parseBOOL(jo, "hasRound", false)); 
	    
	    data.setSeenExpires(DRP_Base.parseDate(jo, "seenExpires"));
	    
	    // A missing or null hospitalizationType falls back to the id of
	    // HOSPITALIZATION_TYPE_MISSING before the find lookup; the insurance and module lines
	    // below follow the same pattern with NOT_SET and Default.
	    data.setHospitalizationType(HospitalizationAdmissionTypeEnum.find(DRP_Base.parseInt(jo, "hospitalizationType", HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_MISSING.id()))); 	    
	    data.setHospitalizationInsuranceType(HospitalizationInsuranceTypeEnum.find(DRP_Base.parseInt(jo, "insuranceType", HospitalizationInsuranceTypeEnum.NOT_SET.id())));
	    
	    data.setModuleType(HospitalizationModuleType.find(DRP_Base.parseInt(jo, "module", HospitalizationModuleType.Default.id())));
	    
	    if(data.getModuleType() == HospitalizationModuleType.Nephrology)
	    {
	    }
	    
	    try
	    {            		
            // The physician array is kept on the DTO as JSON text and then parsed back from that
            // text to fill the list.
            if(jo.has("assignedPhysicians") && jo.isNull("assignedPhysicians") == false)
            {
            	data.setAssignedPhysiciansJSON(jo.getJSONArray("assignedPhysicians").toString());
            }		 		
	 		
 			// This is null for a fresh DTO unless the line above stored the array, so an absent or
 			// null key leaves the list untouched.
 			if(data.getAssignedPhysiciansJSON() != null)
 			{
 				JSONArray arr = new JSONArray(data.getAssignedPhysiciansJSON());
 				
 				for(int q = 0; q < arr.length(); q++)
 				{
 					// A JSONException part way through leaves the elements appended so far in the
 					// list and the JSON text still set, and the hospitalization is still returned.
 					data.getAssignedPhysicians().add(arr.getString(q));
 				}
 			}                					           
		}
	    catch (JSONException e) 
		{
			e.printStackTrace();		 		
		}
		
		return data;
	}	
}
