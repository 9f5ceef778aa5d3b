/*
 * Sends an archive upload together with its JSON request dictionary and parses the reply. It also
 * offers a single-hospitalization sync request built the same way as Sync.syncSingle.
 */
package com.garrolor.cloud.android.business.webservices;

import com.garrolor.cloud.android.business.service.ServiceResult;
import com.garrolor.cloud.android.business.util.DRLog;
import com.garrolor.cloud.android.business.util.TimeController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upload requests; returns null when building the request or parsing the reply throws
 * JSONException, or when the reply has no text.
 */
public class Upload extends BaseWebService {
	
	public JSONObject upload(String type, byte[] archive) {
		
		try 
		{
			
			
			JSONObject json = this.getStandardRequestDictionary("upload");
			
			// The "file" field carries the type label, while the archive bytes travel as the third
			// doRequest argument.
			json.put("file", type);
			
			ServiceResult results = this.doRequest(json, "up2.ashx", archive);
			
			// Logged only when the reply has text; parseReply still runs either way.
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

}
