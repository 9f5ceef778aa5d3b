/*
 * Mutable message with one success flag, which stays false until setWasSuccessful is called with
 * true.
 */
package com.garrolor.cloud.android.business.otto;

public class LoginMessage
{
	private boolean wasSuccessful = false;
	
	public LoginMessage() 
	{ 
		
	}
	
	public boolean isWasSuccessful() {
		return wasSuccessful;
	}
	
	public void setWasSuccessful(boolean wasSuccessful) {
		this.wasSuccessful = wasSuccessful;
	}
}
