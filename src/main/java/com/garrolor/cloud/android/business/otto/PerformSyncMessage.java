/*
 * Message built in one of two exclusive ways: the string constructor sets only the guid and leaves
 * isAuto false, while the boolean constructor leaves the guid null.
 */
package com.garrolor.cloud.android.business.otto;

public class PerformSyncMessage 
{	 
	private boolean _isAuto = false;
	private String _lazyLoadHospitalizationGuid = null;
	
	public PerformSyncMessage(String lazyLoadHospitalizationGuid) 
	{
		_lazyLoadHospitalizationGuid = lazyLoadHospitalizationGuid;
	}
	
	public PerformSyncMessage(boolean isAuto)
	{
		_isAuto = isAuto;
	}

	public boolean isAuto() { return _isAuto;  }
	public String lazyLoadHospitalizationGuid() { return _lazyLoadHospitalizationGuid; }
}
