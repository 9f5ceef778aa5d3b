/*
 * Shows the text of the privacy.txt asset, loaded through AssetUtil, in one TextView under the
 * title "Privacy Policy".
 */
package com.garrolor.cloud.android.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.util.AssetUtil;
import com.garrolor.cloud.android.common.BaseCloudActivity;

public class PrivacyPolicyActivity extends BaseCloudActivity {
	static public Intent getIntentToStartActivity(Activity activity) {
		return new Intent(activity, PrivacyPolicyActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle("Privacy Policy");
		
		setContentView(R.layout.drc4_activity_privacy);
		
		// Read on every onCreate, so the text always comes from the asset and never from saved
		// state.
		String s = AssetUtil.getString(this, "privacy.txt");
		
		((TextView) this.findViewById(R.id.privacy_text_view)).setText(s);
	}
}
