/*
 * Builds a credentials DTO from a login or account response. If the object wraps its data under a
 * non-null account key, parsing recurses into that inner object and ignores every outer field.
 * Otherwise each field is read through the DRP_Base helpers. Any exception prints a stack trace
 * and makes the method return null.
 */
package com.garrolor.cloud.android.business.parsers;

import com.garrolor.cloud.android.business.dto.DRDTO_Credentials;

import org.json.JSONObject;

public class DRP_Credentials
{
	public static DRDTO_Credentials parseCredential(JSONObject jo)
	{		
		try
		{
			if(DRP_Base.hasKey(jo, "account"))
			{
				return parseCredential(jo.getJSONObject("account"));
			}
			
			DRDTO_Credentials data = new DRDTO_Credentials();		    		    		    
	
		    DRP_Base.parseBase(data, jo);
		    
		    data.setFullName(DRP_Base.parseString(jo, "fullName"));
		    data.setFirstName(DRP_Base.parseString(jo, "firstName"));
		    data.setLastName(DRP_Base.parseString(jo, "lastName"));
		    data.setServerGuid(DRP_Base.parseString(jo, "serverGuid"));
		    data.setServerDeleted(DRP_Base.parseBOOL(jo, "deleted", false));
		    data.setPhysician(DRP_Base.parseBOOL(jo, "isPhysician", false));
	
		    //CUSTOM REST CRED DATA            
		    if(jo.has("authSharedKey"))
		    {
		    	// jo.has alone lets a key mapped to JSON null through; parseString then returns
		    	// null, so the token is set to null. The three checks below behave the same way.
		    	data.setSharedToken(DRP_Base.parseString(jo, "authSharedKey"));
		    }
		    
		    if(jo.has("authPrivateKey"))
		    {
		    	data.setPrivateToken(DRP_Base.parseString(jo, "authPrivateKey"));
		    }
		    
		    if(jo.has("eUsername"))
		    {
		    	data.setEmail(DRP_Base.parseString(jo, "eUsername"));
		    }
		    
		    if(jo.has("ePassword"))
		    {
		    	data.setPassword(DRP_Base.parseString(jo, "ePassword"));
		    }
		       
			//INFORMS THE APPLICATION IF THE PHYSICIAN WAS APPROVED
		    if(DRP_Base.hasKey(jo, "approved"))
		    {
		    	// Set only when the key holds a value; otherwise the DTO keeps its own default.
		    	data.setApproved(DRP_Base.parseBOOL(jo, "approved", false));
		    }
		    
		    //CHECK FOR GROUP MEMBERSHIP
		    if(DRP_Base.hasKey(jo, "groupGuid"))
		    {
		    	// A group guid makes membership count as approved unless isGroupMembershipApproved
		    	// says otherwise; without a group guid it is forced to false.
		    	data.setGroupGuid(DRP_Base.parseString(jo, "groupGuid"));
		    	
		    	if(DRP_Base.hasKey(jo, "isGroupMembershipApproved"))
		    	{
		    		data.setGroupMembershipApproved(DRP_Base.parseBOOL(jo, "isGroupMembershipApproved", false));
		    	}
		    	else
		    	{
		    		data.setGroupMembershipApproved(true);
		    	}
		    }
		    else
		    {	    	
		    	data.setGroupMembershipApproved(false);
		    }
		    
		    //SIGN OFF TYPE
		    if(DRP_Base.hasKey(jo, "signsoff"))
		    {
		    	// Only the key's presence matters, not its value, so "signsoff": false still
		    	// yields 1.
		    	data.setSignoffType(1);		    	
		    }		    
		    
		    if(DRP_Base.hasKey(jo, "needsSignsoff"))
		    {
		    	// Checked after signsoff, so when both keys are present the type ends as 2; when
		    	// neither is present, the type is left unset.
		    	data.setSignoffType(2);		    	
		    }
		    
		    return data;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
}
