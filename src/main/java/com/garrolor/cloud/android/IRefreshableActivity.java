/*
 * Contract for an activity that can reload itself when a server refresh is requested.
 */
package com.garrolor.cloud.android;

public interface IRefreshableActivity {

	void refreshFromServerRequest ();
}
