/*
 * Message with one success flag: the no-argument constructor leaves it false, and setWasSuccess
 * can change it after construction.
 */
package com.garrolor.cloud.android.business.otto;

public class SyncFinishedMessage 
{	 
	private boolean wasSuccess = false;
	
	public SyncFinishedMessage() {}
	
	public SyncFinishedMessage(boolean wasSuccess) 
	{
		this.wasSuccess = wasSuccess;
	}
	
	public boolean wasSuccess()
	{
		return wasSuccess;		
	}
	
	public void setWasSuccess(boolean wasSuccess) {
		this.wasSuccess = wasSuccess;
	}
}
