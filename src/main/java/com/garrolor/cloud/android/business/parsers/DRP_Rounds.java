/*
 * Maps server JSON objects onto reference-data, sign-off and round DTOs, each method reading fixed
 * keys through DRP_Base helpers with a default per field when a key is absent. parseRefData and
 * parseRound start with DRP_Base.parseBase, while parseSignoff fills every field itself. None of
 * the three wraps its reads in a try block.
 */
package com.garrolor.cloud.android.business.parsers;

import com.garrolor.cloud.android.business.dto.DRDTO_RefData;
import com.garrolor.cloud.android.business.dto.DRDTO_Round;
import com.garrolor.cloud.android.business.dto.DRDTO_Signoff;
import com.garrolor.cloud.android.business.dto.RefDataTypePreciseEnum;

import org.json.JSONObject;

public class DRP_Rounds {
	
	/**
	 * The precise data type comes from the caller, because nothing in the JSON is read for it
	 * here.
	 */
	public static DRDTO_RefData parseRefData(JSONObject aJsonObj, RefDataTypePreciseEnum aDataType) {
		DRDTO_RefData retVal = new DRDTO_RefData();
		DRP_Base.parseBase(retVal, aJsonObj);
		retVal.setPreciseDataType(aDataType);
		retVal.setRoundItemGuid(DRP_Base.parseString(aJsonObj, "roundClientGuid"));
		retVal.setGuid(DRP_Base.parseString(aJsonObj, "guid"));
		retVal.setShortName(DRP_Base.parseString(aJsonObj, "shortName"));
		retVal.setMediumName(DRP_Base.parseString(aJsonObj, "mediumName"));
		retVal.setCode(DRP_Base.parseString(aJsonObj, "code"));
		retVal.setModifierJSON(DRP_Base.parseString(aJsonObj, "modifierJSON"));
		// The one "deleted" flag sets both the server and the local deletion state, so a record
		// deleted on the server is also marked as locally deleted.
		retVal.setServerDeleted(DRP_Base.parseBOOL(aJsonObj, "deleted", false));
		retVal.setLocallyDeleted(DRP_Base.parseBOOL(aJsonObj, "deleted", false));
		// Without an "order" key the order id is -1.
		retVal.setOrderId(DRP_Base.parseInt(aJsonObj, "order", -1));
		retVal.setNeedsSync(false);
		retVal.setFromReferenceDatabase(false);
		
		return retVal;
	}

	
	/**
	 * The key "hosptial" is read exactly as spelled, and a missing "type" becomes 0.
	 */
	public static DRDTO_Signoff parseSignoff(JSONObject aJsonObj) {
		DRDTO_Signoff retVal = new DRDTO_Signoff();
		
		retVal.setMrn(DRP_Base.parseString(aJsonObj, "mrn"));
		retVal.setDoa(DRP_Base.parseDate(aJsonObj, "doa"));
		retVal.setRoom(DRP_Base.parseString(aJsonObj, "room"));
		retVal.setType(DRP_Base.parseInt(aJsonObj, "type", 0));
		retVal.setHosptial(DRP_Base.parseString(aJsonObj, "hosptial"));
		retVal.setDob(DRP_Base.parseDate(aJsonObj, "dob"));
		retVal.setName(DRP_Base.parseString(aJsonObj, "name"));
		retVal.setSsn(DRP_Base.parseString(aJsonObj, "ssn"));
		retVal.setReferrer(DRP_Base.parseString(aJsonObj, "referrer"));
		retVal.setGuid(DRP_Base.parseString(aJsonObj, "guid"));
		retVal.setJson(DRP_Base.parseString(aJsonObj, "json"));
		
		return retVal;
	}
	
	
	public static DRDTO_Round parseRound(JSONObject aJsonObj) {
		DRDTO_Round retVal = new DRDTO_Round();
		DRP_Base.parseBase(retVal, aJsonObj);
		retVal.setHospitalizationServerGuid(DRP_Base.parseString(aJsonObj, "hospitalizationServerGuid"));
		retVal.setHospitalizationClientGuid(DRP_Base.parseString(aJsonObj, "hospitalizationClientGuid"));
		// The physician fields are filled from the payload's "accountGuid" and "accountFullName"
		// keys.
		retVal.setPhysicianGuid(DRP_Base.parseString(aJsonObj, "accountGuid"));
		retVal.setPhysicianName(DRP_Base.parseString(aJsonObj, "accountFullName"));
		retVal.setServerDeleted(DRP_Base.parseBOOL(aJsonObj, "deleted", false));
		retVal.setStatusId(DRP_Base.parseInt(aJsonObj, "status", 0));
		retVal.setRoundDate(DRP_Base.parseDate(aJsonObj, "date"));
		// Unlike the other flags, a missing "isActive" defaults to true.
		retVal.setActive(DRP_Base.parseBOOL(aJsonObj, "isActive", true));
		retVal.setTimeSeen(DRP_Base.parseDate(aJsonObj, "timeSeen"));
		retVal.setWasManuallySet(DRP_Base.parseBOOL(aJsonObj, "manuallySet", false));
		// An absent key and an explicit JSON null are both stored as no rollup. Otherwise the flag
		// is true only for a non-empty string, so "rollup": "" leaves hasRollupJson false.
		if ((!aJsonObj.has("rollup")) || aJsonObj.isNull("rollup")) {
			retVal.setRollupJson(null);
			retVal.setHasRollupJson(false);
		} else {
			retVal.setRollupJson(DRP_Base.parseString(aJsonObj, "rollup"));
			retVal.setHasRollupJson( (retVal.getRollupJson() != null) && (retVal.getRollupJson().length() > 0));
		}
		
		retVal.setSignoffRequired(DRP_Base.parseBOOL(aJsonObj, "signoffRequired", false));
		// The three sign-off details are read only when a sign-off is required; otherwise they
		// keep the DTO's initial values.
		if (retVal.isSignoffRequired()) {
			retVal.setSignoffPhysicianGuid(DRP_Base.parseString(aJsonObj, "signoffPhysicianGuid"));
			retVal.setSignoffStatus(DRP_Base.parseInt(aJsonObj, "signoffStatus", 0));
			retVal.setSignoffDone(DRP_Base.parseBOOL(aJsonObj, "signoffDone", false));
		}
		
		
		return retVal;
	}

}
