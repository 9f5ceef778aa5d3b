/*
 * Parses group search results: parseGroups walks the foundGroups array and maps each element
 * through parseGroup into a list.
 */
package com.garrolor.cloud.android.business.parsers;

import com.garrolor.cloud.android.business.dto.DRDTO_Group;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DRP_Groups 
{
	public static DRDTO_Group parseGroup(JSONObject jo)
	{		
		DRDTO_Group group = new DRDTO_Group();
		
		group.setGroupCity(DRP_Base.parseString(jo, "groupCity"));
		group.setGroupName(DRP_Base.parseString(jo, "groupName"));
		// The group's guid arrives as groupGuid and is stored as the server guid; no client guid
		// or timestamps are read.
		group.setServerGuid(DRP_Base.parseString(jo, "groupGuid"));
		group.setAdminName(DRP_Base.parseString(jo, "adminName"));
		
		return group;
	}
	
	public static ArrayList<DRDTO_Group> parseGroups(JSONObject jo)
	{		
		ArrayList<DRDTO_Group> result = new ArrayList<DRDTO_Group>();
		
		try 
		{
			// An absent or null foundGroups returns an empty list rather than null.
			if(jo.has("foundGroups") && jo.isNull("foundGroups") == false)
			{
				JSONArray groups = jo.getJSONArray("foundGroups");
		 		
		 		for(int i = 0; i < groups.length(); i++)
		 		{
		 			// A non-object element throws a JSONException, which ends the loop; groups
		 			// already added are kept and returned.
		 			result.add(parseGroup(groups.getJSONObject(i)));
		 		}
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		return result;
	}
}
