/*
 * A bare activity that supplies a launch intent and leaves all creation work to BaseCloudActivity,
 * setting no layout of its own.
 */
package com.garrolor.cloud.android.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garrolor.cloud.android.common.BaseCloudActivity;

public class SearchActivity extends BaseCloudActivity
{
	public static Intent getIntentToStartActivity(Context context)
	{
		return new Intent(context, SearchActivity.class);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
}
