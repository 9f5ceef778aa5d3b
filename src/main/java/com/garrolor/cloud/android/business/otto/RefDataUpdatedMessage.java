/*
 * Immutable message pairing a ref-data object with a kind code, REORDER (0) or MODIFIERS (1); the
 * constructor always replaces the -1 field default with its argument.
 */
package com.garrolor.cloud.android.business.otto;

import com.garrolor.cloud.android.business.dto.DRDTO_RefData;

public class RefDataUpdatedMessage 
{		
	public static final int REORDER = 0;
	public static final int MODIFIERS = 1;

	private DRDTO_RefData data = null;
	private int type = -1;
	
	
	public RefDataUpdatedMessage(DRDTO_RefData data, int type)
	{
		this.type = type;
		this.data = data;
	}
	
	public DRDTO_RefData getData() {
		return data;
	}
	
	public int getType() {
		return type;
	}
}
