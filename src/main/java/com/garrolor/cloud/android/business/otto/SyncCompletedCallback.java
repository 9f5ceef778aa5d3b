/*
 * Holds a sync kind code, one of UNKNOWN (0), DATA_SYNC (1) or MEDIA_SYNC (2), that can be changed
 * later; the constructor and setter accept any int, not only these three.
 */
package com.garrolor.cloud.android.business.otto;

public class SyncCompletedCallback 
{
	public final static int UNKNOWN = 0;
	public final static int DATA_SYNC = 1;
	public final static int MEDIA_SYNC = 2;
	
	private int _type = 0;
	
	public SyncCompletedCallback(int type) 
	{
		_type = type;
	}
	
	public int getType() {
		return _type;
	}
	
	public void setType(int type) {
		this._type = type;
	}
}
