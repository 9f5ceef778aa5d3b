/*
 * Shows a single name field for a new referrer. When the Save menu item is chosen with a non-empty
 * name, it hands that name back to the calling activity as the "name" extra with RESULT_SAVED and
 * closes. The field starts from the caller's "name" extra, or from the saved state after
 * recreation, and the result stays RESULT_NONE until a save succeeds.
 */
package com.garrolor.cloud.android.patient.referrers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.common.BaseCloudActivity;

public class ReferrerAddActivity extends BaseCloudActivity { 

	public final int RESULT_SAVED = 1;
	public final int RESULT_NONE = 2;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.drc4_activity_referrers_add);

		// Set first so that leaving by any route other than a successful save reports RESULT_NONE
		// to the caller.
		setResult(RESULT_NONE);
		
		EditText referrerField = (EditText) findViewById(R.id.drc_referrer_name_field);
		// A saved state wins over the launch extra, so text typed before a rotation is kept rather
		// than reset to the caller's value.
		if (savedInstanceState != null) {
			referrerField.setText(savedInstanceState.getString("name"));
		} else {
			referrerField.setText(getIntent().getStringExtra("name"));
		}
	}

	/*********************************************************/
	/** START: Top Level Navigation                         **/
	/*********************************************************/

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.drc_menu_single_item, menu);

		final MenuItem item = menu.findItem(R.id.drc_menu_single_item_menu);
		// The shared single-item menu is relabelled as the Save action that onOptionsItemSelected
		// routes to doAddReferrer.
		item.setTitle("Save");

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.drc_menu_single_item_menu:
			doAddReferrer();
			return (true);
		default:
			return (super.onOptionsItemSelected(item));
		}
	}

	/*********************************************************/
	/** END: Top Level Navigation                           **/
	/*********************************************************/

	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// The current field text is stored under the same "name" key that onCreate reads back from
		// the saved state.
		String name = ((EditText)findViewById(R.id.drc_referrer_name_field)).getText().toString();
		outState.putString("name", name);
	}

	public static Intent getIntentToStartActivity(Context context) {
		Intent toLaunch = new Intent(context, ReferrerAddActivity.class);

		return (toLaunch);
	}
	
	private void doAddReferrer() {
		EditText referrerField = (EditText) findViewById(R.id.drc_referrer_name_field);
	
		String val = referrerField.getText().toString();
		// An empty name returns without touching the result, so the activity stays open and still
		// reports RESULT_NONE if left.
		if (val.length() == 0) {
			//TODO: Toast to alert user something is wrong
			return;
		}
		
		// A fresh Intent carries only the typed name back to the caller together with
		// RESULT_SAVED.
		Intent data = new Intent();
		data.putExtra("name", val);
		setResult(RESULT_SAVED, data);
		finish();
	}
}
