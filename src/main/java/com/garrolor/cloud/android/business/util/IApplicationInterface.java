/*
 * Declares what the hosting app supplies: a Context, an event bus, an error check and a name.
 */
package com.garrolor.cloud.android.business.util;

import android.content.Context;

import com.squareup.otto.Bus;

public interface IApplicationInterface {

	public Context getContext();
	public Bus getBus();
	public void checkErrors(Context context);
	public String getSimpleName();
}
