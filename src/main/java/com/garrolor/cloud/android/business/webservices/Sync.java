/*
 * Builds each sync request by taking the standard request dictionary for a mode, adding endpoint
 * fields and sending it with doRequest to an .ashx endpoint. signoff, sync and syncSingle pass the
 * reply through parseReply, while downloadMedia and sendError hand back the raw ServiceResult.
 * sync gathers pending local data from DRBO_Sync and sends timestamps based on the last sync date
 * stored there.
 */
package com.garrolor.cloud.android.business.webservices;

import com.garrolor.cloud.android.business.bo.DRBO_Sync;
import com.garrolor.cloud.android.business.service.ServiceResult;
import com.garrolor.cloud.android.business.util.DRLog;
import com.garrolor.cloud.android.business.util.TimeController;

import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds JSON requests for the sync endpoints. Each method returns null if building the request or
 * parsing the reply throws JSONException; those that parse the reply also when it has no text.
 */
public class Sync extends BaseWebService {
	
	
	public JSONObject signoff(String id, String rollup) {
		
		
		try {
		
			JSONObject json = this.getStandardRequestDictionary("individual");
			
			json.put("guid", id);
			json.put("rollup", rollup);
			
			ServiceResult results = this.doRequest(json, "signoff.ashx");
			
			JSONObject fromServer = parseReply(results);
			
			
			return fromServer;
			
		}
		catch (JSONException e) {
			
			e.printStackTrace();
			
			return null;
			
			
		}
		
		
	}
	
	
	public JSONObject sync() {
				
		
		try
		{
			
			JSONObject json = this.getStandardRequestDictionary("login");
			
			Date lastSync = DRBO_Sync.getLastSyncDate();
			String updatedLocalized = "";
			String updated = "";
			
			
			json.put("currentDate", TimeController.nowTicks());
			
			
			// With no stored last-sync date, only freshInstall true is sent and both updated
			// fields are omitted.
			if (lastSync != null) {
				
				// Locale.US keeps a dot as the decimal separator whatever the device locale; %f
				// writes six decimals, so 1234.5 becomes "1234.500000", and both values go out as
				// strings.
				updatedLocalized = 		String.format(Locale.US, "%f",TimeController.convertJavaDateToDatabaseTime( TimeController.transformDateToLocalDate(TimeController.now())));
				updated =  	String.format(Locale.US, "%f", TimeController.convertJavaDateToDatabaseTime( lastSync));
				json.put("updatedLocalized", updatedLocalized);
				json.put("updated", updated);
				json.put("freshInstall", false);
				
			}
			else {
				
				json.put("freshInstall", true);
				
			}
			
			
			// Pending local data from DRBO_Sync, sent under "data" in the same request.
			JSONArray data = DRBO_Sync.getSyncData();
			
			
			json.put("data", data);
			
			ServiceResult results  = this.doRequest(json, "sync.ashx");
			
			if (results.getResultString() != null) {
				DRLog.i("ClinicApp", results.getResultString());
			}
			
			return parseReply(results);
			
		}
		catch (JSONException e) {
			
			e.printStackTrace();
			
			return null;
			
			
		}
	
		
		
	}
	
	public JSONObject syncSingle(String hospGuid) {
				
		
		try
		{
			
			JSONObject json = this.getStandardRequestDictionary("individual");
			
			
			json.put("currentDate", TimeController.nowTicks());
			
			// Sends no local data and no updated timestamps, only the hospitalization guid with
			// freshInstall false.
			JSONArray data = new JSONArray();
			
			json.put("data", data);
			
			json.put("freshInstall", false);
			
			json.put("hospitalizationGuid", hospGuid);
			
			ServiceResult results  = this.doRequest(json, "sync.ashx");
			
			return parseReply(results);
			
		}
		catch (JSONException e) {
			
			e.printStackTrace();
			
			return null;
			
			
		}
	
		
		
	}
	
	/**
	 * Requests a media download from the server.
	 * @param guid The guid to download
	 * @return The server response
	 */
	
	public ServiceResult downloadMedia(String guid) {
		
		try {
		
			JSONObject json = getStandardRequestDictionary("download");
			
			json.put("mediaGuid", guid);
			
			// Returned unparsed so the caller can read resultData or resultString, whichever the
			// reply filled.
			ServiceResult results = doRequest(json, "down.ashx?v=2");
			
			return results;
			
		}
		catch (JSONException e) {
			
			e.printStackTrace();
			
			return null;
			
			
		}
		
		
	}
	
	public ServiceResult sendError(String crashReport) {
		
		try
		{
			
			JSONObject json = this.getStandardRequestDictionary("crash");
			
			// The crash report text goes out as a single field to misc.ashx, and the raw
			// ServiceResult is returned.
			json.put("crash", crashReport);
			
			ServiceResult results  = this.doRequest(json, "misc.ashx");
			
			return results;
			
		}
		catch (JSONException e) {
			
			e.printStackTrace();
			
			return null;
			
			
		}
		
	}
	

}
