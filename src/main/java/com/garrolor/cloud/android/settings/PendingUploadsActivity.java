/*
 * Hosts a PendingUploadsFragment in a blank frame and keeps the same fragment across recreation.
 * onSaveInstanceState stores it through the fragment manager under tag, and onCreate looks it up
 * in the bundle before it would create and add a new one.
 */
package com.garrolor.cloud.android.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.common.BaseFragmentCloudActivity;

public class PendingUploadsActivity extends BaseFragmentCloudActivity {
	private PendingUploadsFragment frag = null;
	private final static String tag = "PendingUploadsActivity.Frag";

	static public Intent getIntentToStartActivity(Context context) {
		Intent intent = new Intent(context, PendingUploadsActivity.class);
		intent.putExtra("Constants.UIActionConstants.EXTRA_KEY", "Constants.UIActionConstants.VIEW");
		return intent;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		getSupportFragmentManager().putFragment(outState, tag, frag);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mhcore_app_blank_activity);
		setTitle("Pending Uploads");

		// A new fragment is added only when none was saved; otherwise the restored one is reused
		// and assigned to frag.
		if (savedInstanceState != null && getSupportFragmentManager().getFragment(
				savedInstanceState, tag) != null) {

			frag = (PendingUploadsFragment) getSupportFragmentManager().getFragment(savedInstanceState,
					tag);
		} else {
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			frag = new PendingUploadsFragment();

			trans.replace(R.id.blank_frame, frag);
			trans.commit();
		}
	}
}
