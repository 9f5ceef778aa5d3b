/*
 * Immutable message carrying a single count, fixed once by the constructor.
 */
package com.garrolor.cloud.android.business.otto;

public class CensusLoadedMessage 
{	 
	private int _count = 0;
	
	public CensusLoadedMessage(int count)
	{
		_count = count;
	}

	public int getCount() {
		return _count;
	}
	
}
