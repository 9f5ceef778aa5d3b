/*
 * Lists every referrer from ReferrerController as a tappable row. The user can narrow the list by
 * a substring typed in the filter field, select or clear one referrer, or add a new one named by
 * the filter text. The selected id lives in selectedReferrerId: it starts from the "id" extra (or
 * -1), survives recreation through the saved state, and is drawn in bold italic by loadItems. Each
 * selection change, including an add, replaces the activity result with RESULT_OK through
 * setSelectionResult, so the caller receives the last choice whenever the activity closes.
 */
package com.garrolor.cloud.android.patient.referrers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.referrers.ReferrerController;
import com.garrolor.cloud.android.business.referrers.ReferrerDTO;
import com.garrolor.cloud.android.business.util.GeneralUtilities;

import java.util.List;

public class ReferrerSelectionActivity extends Activity {

	/**
	 * -1 means no referrer is selected; referrer ids are compared against it when rows are drawn
	 * and tapped.
	 */
	private int selectedReferrerId = -1;
	/**
	 * Filled by loadItems and searched by getReferrer, so getReferrer must only run after a load.
	 */
	private List<ReferrerDTO> referrers = null;
	
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.drc4_activity_referrers_select);

		
		if (savedInstanceState != null) {
			selectedReferrerId = savedInstanceState.getInt("selectedReferrerId");
		} else {
			selectedReferrerId = getIntent().getIntExtra("id", -1);
		}
		// Rows must be built before the selection is re-reported below, since getReferrer searches
		// the list loaded here.
		loadItems();
		// A selection changed before recreation is returned again, as it was when made.
		if (savedInstanceState != null && selectedReferrerId != getIntent().getIntExtra("id", -1)) {
			setSelectionResult(getReferrer(selectedReferrerId));
		}
	
		// Add Listener to referrer filter text box
		((EditText)findViewById(R.id.drc_referrer_filter_field)).addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				filterChanged(s.toString());
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
		});
		
		// Add button listener.
		((Button)findViewById(R.id.drc_referrer_add_button)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doAdd();
			}
			
		});
	}	
	
	
	// Populate list of referrers.
	private void loadItems() {
		LinearLayout items = (LinearLayout)findViewById(R.id.drc_referrer_filter_items);
				
		referrers = ReferrerController.getAll();
		// Clearing first lets loadItems be called again after an add without duplicating rows.
		items.removeAllViews();
		
		for (final ReferrerDTO referrer : referrers) {
            LinearLayout toAdd = (LinearLayout) getLayoutInflater().inflate(R.layout.drc4_view_selected_referrer,null);
            toAdd.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// The name view carries its ReferrerDTO as a tag, which referrerTapped reads
					// back.
					referrerTapped((TextView)view.findViewById(R.id.drc_view_referrer_name));
				}
			});
			TextView nameView = (TextView)toAdd.findViewById(R.id.drc_view_referrer_name);
				
			nameView.setTag(referrer);
			nameView.setText(referrer.getName());
			
			if (selectedReferrerId == referrer.getReferrerId()) {
				nameView.setTypeface(null, Typeface.BOLD_ITALIC);
			} else {
				nameView.setTypeface(null, Typeface.NORMAL);
			}
			
			items.addView(toAdd);
		}
	}
	
	/**
	 * Tapping the row already selected clears the selection to -1 and reports an empty result.
	 * Tapping another row unbolds every row, bolds the tapped one and reports it. For example,
	 * with 7 selected, tapping 7 gives id -1 and name "", while tapping 9 gives id 9 with its name
	 * and guid.
	 */
	protected void referrerTapped(TextView nameView) {
		ReferrerDTO referrer = (ReferrerDTO)nameView.getTag();
		if (referrer.getReferrerId() == selectedReferrerId) {
			selectedReferrerId = -1;
			nameView.setTypeface(null, Typeface.NORMAL);
			
			setSelectionResult(null);

		} else {
			
			LinearLayout items = (LinearLayout)findViewById(R.id.drc_referrer_filter_items);
			TextView editView = null;
			for (int i=0;i<items.getChildCount();i++) {
	           editView = (TextView)items.getChildAt(i).findViewById(R.id.drc_view_referrer_name);
	           editView.setTypeface(null, Typeface.NORMAL);
	        }
			
			selectedReferrerId = referrer.getReferrerId();
			nameView.setTypeface(null, Typeface.BOLD_ITALIC);

			setSelectionResult(referrer);
		}
	}

	/**
	 * Sets the selection as the result: its id, name and guid, or, with no referrer, the id alone
	 * and an empty name.
	 */
	private void setSelectionResult(ReferrerDTO referrer) {
		Intent intent = new Intent();
		// The id comes from selectedReferrerId rather than from the referrer, so callers update
		// that field before calling; after a clear it is -1.
		intent.putExtra("id", selectedReferrerId);
		intent.putExtra("name", referrer == null ? "" : referrer.getName());
		if (referrer != null) intent.putExtra("guid", referrer.getClientGuid());
		setResult(RESULT_OK, intent);
	}
	
	private ReferrerDTO getReferrer(int referrerId) {
		for(ReferrerDTO referrer : referrers) {
			if (referrer.getReferrerId() == referrerId) {
				return (referrer);
			}
		}
		return (null);
	}
	
	/**
	 * Hides each row whose name does not contain the filter text, and an empty filter shows every
	 * row again. The match is case-sensitive, so "smi" keeps "Blacksmith" but hides "Smith".
	 */
	public void filterChanged(String filterText) {
		// Get list items
		LinearLayout items = (LinearLayout)findViewById(R.id.drc_referrer_filter_items);
		
		if (filterText.length() == 0) {
			// Restore visibility.
			for(int i=0;i<items.getChildCount();i++) {
				View child = items.getChildAt(i);
				child.setVisibility(View.VISIBLE);
				
				if (child.getTag() instanceof ReferrerDTO) {
					ReferrerDTO referrerDTO = (ReferrerDTO)child.getTag();
					// No alteration to the user interface
				}

			}
		} else {
			for(int i=0;i<items.getChildCount();i++) {
				View child = items.getChildAt(i);
				// Each row is made visible first, so rows hidden by an earlier, longer filter come
				// back when text is deleted.
				child.setVisibility(View.VISIBLE);
				
				TextView nameView = ((TextView)child.findViewById(R.id.drc_view_referrer_name));
				if (nameView.getTag() instanceof ReferrerDTO) {
					ReferrerDTO referrerDTO = (ReferrerDTO)nameView.getTag();
					if(!referrerDTO.getName().contains(filterText)) {
						child.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	/**
	 * The new referrer gets one fresh UUID as both its client and server guid and is flagged for
	 * sync. Its name is the filter field's text, so a name typed to search can be added directly.
	 */
	public void doAdd() {
		EditText nameField = ((EditText)findViewById(R.id.drc_referrer_filter_field));
		ReferrerDTO item = new ReferrerDTO();
		item.setClientGuid(GeneralUtilities.newUUID());
		item.setServerGuid(item.getClientGuid());
		item.setName(nameField.getText().toString());
		item.setNeedsSync(true);
		
		String val = item.getName();
		if (val.length() == 0) {
			//TODO: Toast to alert user something is wrong
			return;
		}
		
		ReferrerController.add(item);
		// Clearing the field runs filterChanged through the watcher, and the rows rebuilt by
		// loadItems start visible, so the whole list shows after an add.
		nameField.setText("");
		// The new item is marked selected when loadItems rebuilds the list, using whatever id the
		// item holds after add, and is returned as a tapped one is.
		selectedReferrerId = item.getReferrerId();
		loadItems();
		
		setSelectionResult(item);
	}
	

	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the id is saved; the rows are reloaded from ReferrerController on recreation.
		outState.putInt("selectedReferrerId", selectedReferrerId);
	}

	public static Intent getIntentToStartActivity(Context context) {
		Intent toLaunch = new Intent(context, ReferrerSelectionActivity.class);

		return (toLaunch);
	}
}
