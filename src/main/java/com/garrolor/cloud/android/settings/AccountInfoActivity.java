/*
 * Shows the subscription type and how many days remain or have passed since expiry, in the account
 * settings layout under the title Account Info. When there is no subscription data, the type and
 * expiry views are hidden and a no-subscription notice is shown. Their texts are still set
 * afterwards but stay hidden.
 */
package com.garrolor.cloud.android.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.bo.DRBO_Subscription;
import com.garrolor.cloud.android.common.BaseCloudActivity;
import com.garrolor.cloud.android.core.SeparatedListAdapter;

public class AccountInfoActivity extends BaseCloudActivity
{
	private static final int DATA_SYNC_DIALOG = 1;
	private static final int MEDIA_SYNC_DIALOG = 2;
	
	private SeparatedListAdapter adapter = null;
	
	public static Intent getIntentToStartActivity(Context context)
	{
		Intent i = new Intent(context, AccountInfoActivity.class);
		
		return i;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.drc_activity_account_settings);
		this.setTitle("Account Info");
		
		TextView subTypeTV = (TextView)findViewById(R.id.drc_activity_account_settings_sub_type);
		TextView subExp = (TextView)findViewById(R.id.drc_activity_account_settings_sub_expires);
		TextView subNone = (TextView)findViewById(R.id.drc_activity_account_settings_sub_none);

		if (!DRBO_Subscription.hasSubscriptionData())
		{
			((TextView)findViewById(R.id.drc_activity_account_settings_sub_expires)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.drc_activity_account_settings_sub_type_header)).setVisibility(View.GONE);
			subExp.setVisibility(View.GONE);
			subTypeTV.setVisibility(View.GONE);
			
			subNone.setVisibility(View.VISIBLE);
		}
		else
			subNone.setVisibility(View.GONE);
		
		// Set in both cases; when there is no subscription data, the view was hidden above, so the
		// text does not appear.
		subTypeTV.setText(DRBO_Subscription.subscriptionType());

		int tr = DRBO_Subscription.timeRemaining();
		// The absolute value lets a negative count read as a number of days, so -3 gives "3 Day",
		// which becomes "3 Days" below.
		String biGTemplateType = String.format("%d Day", Math.abs(tr));
		
		// Only a count of exactly one stays singular; 0 becomes "0 Days".
		if (Math.abs(tr) != 1)
			biGTemplateType += "s";
		
		// Expired wording needs both an invalid subscription and a negative count, so -3 gives
		// "Expired 3 Days ago"; every other case, including a valid subscription with a negative
		// count, reads "Remaining: ...".
		if (!DRBO_Subscription.isSubscriptionValid() && tr < 0)
			subExp.setText(String.format("%s %s ago", "Expired", biGTemplateType));
		else
			subExp.setText(String.format("Remaining: %s", biGTemplateType));
	
	}
}
