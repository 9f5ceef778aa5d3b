/*
 * Turns server JSON for code templates, hospitals and favourite reference entries into DTOs. Each
 * parser copies fields through DRP_Base, which supplies null or a default for absent keys. The
 * hospital and favourite parsers mark their results as not needing sync. They also write the JSON
 * deleted flag to both the server-deleted and locally-deleted fields, so a record deleted on the
 * server arrives deleted locally as well.
 */
package com.garrolor.cloud.android.business.parsers;

import com.garrolor.cloud.android.business.dto.DRDTO_CodeTemplate;
import com.garrolor.cloud.android.business.dto.DRDTO_Hospital;
import com.garrolor.cloud.android.business.dto.DRDTO_RefData;
import com.garrolor.cloud.android.business.dto.DRDTO_RefDataFavorite;
import com.garrolor.cloud.android.business.dto.RefDataTypePreciseEnum;

import org.json.JSONException;
import org.json.JSONObject;

public class DRP_Favorites 
{
	public static DRDTO_CodeTemplate parseCodeTemplate(JSONObject jo)
	{					
		DRDTO_CodeTemplate template = new DRDTO_CodeTemplate();
		template.setGuid(DRP_Base.parseString(jo, "guid"));
		template.setName(DRP_Base.parseString(jo, "name"));
		template.setDescription(DRP_Base.parseString(jo, "description"));
		template.setServerDeleted(DRP_Base.parseBOOL(jo, "deleted", false));
		
		try 
		{
			// A json key that is missing, null or not an object throws a JSONException; the catch
			// means the template is still returned, with its json unset.
			template.setJson(jo.getJSONObject("json").toString());
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	
		return template;
	}
	
	public static DRDTO_Hospital parseHospital(JSONObject jo)
	{					
		DRDTO_Hospital data = new DRDTO_Hospital();
		DRP_Base.parseBase(data, jo);
		data.setNeedsSync(false);
	    data.setServerDeleted(DRP_Base.parseBOOL(jo, "deleted", false));
	    data.setLocallyDeleted(DRP_Base.parseBOOL(jo, "deleted", false));
		data.setHospitalName(DRP_Base.parseString(jo, "name"));
		data.setHospitalShortName(DRP_Base.parseString(jo, "shortName"));
		data.setCity(DRP_Base.parseString(jo, "city"));		
		data.setState(DRP_Base.parseString(jo, "state"));	
		
		// Coordinates are read only when latitude has a value. Longitude then falls back to
		// EMPTY_POSITION if it alone is missing. Without latitude, both keep the DTO's defaults.
		if(DRP_Base.hasKey(jo, "latitude"))
		{
			data.setLatitude(DRP_Base.parseDouble(jo, "latitude", DRDTO_Hospital.EMPTY_POSITION));
			data.setLongitude(DRP_Base.parseDouble(jo, "longitude", DRDTO_Hospital.EMPTY_POSITION));
		}
		
		return data;
	}
	
	public static DRDTO_RefData parseFavorite(JSONObject jo)
	{					
		DRDTO_RefData data = new DRDTO_RefData();
		DRP_Base.parseBase(data, jo);
		// The reference entry's guid comes from refGuid, separate from the serverGuid and
		// clientGuid that parseBase fills.
		data.setGuid(DRP_Base.parseString(jo, "refGuid"));
		data.setNeedsSync(false);
	    data.setServerDeleted(DRP_Base.parseBOOL(jo, "deleted", false));
	    data.setLocallyDeleted(DRP_Base.parseBOOL(jo, "deleted", false));
		return data;
	}
	
	public static DRDTO_RefDataFavorite parseRefDataFavorite(JSONObject jo)
	{
		DRDTO_RefDataFavorite data = new DRDTO_RefDataFavorite();
		
		DRP_Base.parseBase(data, jo);
		
		// A missing or null favoriteType reads as 0, which keeps the procedure type chosen on the
		// next line.
		int type = DRP_Base.parseInt(jo, "favoriteType", 0);
		RefDataTypePreciseEnum newType = RefDataTypePreciseEnum.RefDataTypeProcedure;
		
		if(type == 1)
    	{
			newType = RefDataTypePreciseEnum.RefDataTypeDiagnosis;    		
    	}
    	else if(type != 0)
    	{
    		// Any code other than 0 and 1, for example 2 or -5, maps to treatment.
    		newType = RefDataTypePreciseEnum.RefDataTypeTreatment;         		
    	}
		
		data.setPreciseDataType(newType);
		
		data.setFavoriteCode(DRP_Base.parseString(jo, "code"));
		data.setNeedsSync(false);
		data.setServerDeleted(DRP_Base.parseBOOL(jo, "deleted", false));
		data.setLocallyDeleted(DRP_Base.parseBOOL(jo, "deleted", false));
		// A missing orderId or version becomes -1, and a missing use count becomes 0.
		data.setOrderId(DRP_Base.parseInt(jo, "orderId", -1));
		data.setVersion(DRP_Base.parseInt(jo, "version", -1));
		data.setCustomName(DRP_Base.parseString(jo, "customName"));
		data.setCountUse(DRP_Base.parseInt(jo, "uses", 0));            		
		
		return data;
	}
}
