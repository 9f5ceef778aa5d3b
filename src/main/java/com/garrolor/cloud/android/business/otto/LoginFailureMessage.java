/*
 * Message carrying one text value that is set at construction and never changed afterwards.
 */
package com.garrolor.cloud.android.business.otto;

public class LoginFailureMessage 
{
	private String _message = null;
	
	public LoginFailureMessage(String message)
	{
		_message = message;
	}
	
	public String getMessage() {
		return _message;
	}
}
