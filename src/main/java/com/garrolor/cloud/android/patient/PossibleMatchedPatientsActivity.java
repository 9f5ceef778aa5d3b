/*
 * Shows existing patients that may match a patient being added, and returns one patient to the
 * caller with result code COMMIT_PATIENT. The caller builds the start intent with
 * getIntentToStartActivity. onCreate reads the candidates and the search patient from that intent,
 * or from saved state on recreation, into the patients list that the adapter also holds. Tapping a
 * row records selectedIndex and asks for confirmation, and yes runs usePatient, which returns the
 * chosen patient with the search patient's hospitalization. The "New Patient" menu item runs
 * newPatient, which returns the search patient itself, and either path then finishes the activity.
 */
package com.garrolor.cloud.android.patient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.dto.DRDTO_Patient;
import com.garrolor.cloud.android.business.dto.DRDTO_RefData;
import com.garrolor.cloud.android.business.util.TimeController;
import com.garrolor.cloud.android.common.BaseCloudActivity;
import com.garrolor.cloud.android.patient.dialogs.AddPatientResultsDialogFragment;

import java.util.ArrayList;

public class PossibleMatchedPatientsActivity extends BaseCloudActivity {
	/**
	 * Both newPatient and usePatient pass this code to setResult, so the code alone does not tell
	 * the caller which path was taken.
	 */
	public static final int COMMIT_PATIENT = 270337;
	private static final String SELECTED_INDEX = "SELECTED_INDEX";
	private static final String SEARCH_PATIENT = "SEARCH_PATIENT";
	private ArrayList<DRDTO_Patient> patients = null;
	private DRDTO_Patient searchPatient = null;
	private FoundPatientsAdapter adapter = null;
	/**
	 * Position of the last tapped row, -1 until a row is tapped; kept across recreation under
	 * SELECTED_INDEX.
	 */
	private int selectedIndex = -1;
	/**
	 * Kept as a field so that onDestroy can remove the delayed dialog callback that onCreate posts
	 * on this handler.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	/**
	 * The candidates are stored as a Parcelable array under the key that onCreate reads, and each
	 * element must be a DRDTO_Patient because onCreate casts it back. An empty list gives an empty
	 * screen with only the menu action.
	 */
	public static Intent getIntentToStartActivity(Context context, ArrayList<DRDTO_Patient> patientInfos, DRDTO_Patient searchPatientInfo) {
		Intent intent = new Intent(context, PossibleMatchedPatientsActivity.class);
		intent.putExtra("Constants.UIActionConstants.EXTRA_KEY", "Constants.UIActionConstants.ADD");
		intent.putExtra("Constants.UIDataConstants.PARCABLE_DATA", patientInfos.toArray(new Parcelable[patientInfos.size()]));
		intent.putExtra(SEARCH_PATIENT, searchPatientInfo);
		return intent;
	}

	/**
	 * Saves the list, the selection and the search patient under the keys that onCreate checks
	 * first, so a recreated activity does not go back to the intent.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putParcelableArray("Constants.UIDataConstants.PARCABLE_DATA", patients.toArray(new Parcelable[patients.size()]));
		savedInstanceState.putInt(SELECTED_INDEX, selectedIndex);
		savedInstanceState.putParcelable(SEARCH_PATIENT, searchPatient);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    
	    getMenuInflater().inflate(R.menu.drc_menu_hospitalization_encounter, menu);
	    
	    // The save item of the shared menu resource is relabelled here; onOptionsItemSelected
	    // sends its id to newPatient.
	    MenuItem menuItem = menu.findItem(R.id.drc_action_bar_save);
	    
	    menuItem.setTitle("New Patient");
	    
	    return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		getSupportActionBar().getSelectedNavigationIndex();
	
		// Only the relabelled save item is handled; any other id goes to the superclass.
		switch (id) {
			case R.id.drc_action_bar_save:
				newPatient();
				return true;
		    }
		return super.onOptionsItemSelected(item);
	}	
	
	public void onCreate(Bundle savedInstanceState) {    	
		super.onCreate(savedInstanceState);

		
		setContentView(R.layout.drc_activity_possible_patient_matches);
		
		patients = new ArrayList<>();
		
		Parcelable[] patientInfos = null;
		
		// Saved state takes priority over the intent. On a fresh start selectedIndex keeps its
		// initial -1.
		if (savedInstanceState != null) {
			patientInfos = savedInstanceState.getParcelableArray("Constants.UIDataConstants.PARCABLE_DATA");
			selectedIndex = savedInstanceState.getInt(SELECTED_INDEX);
			searchPatient = savedInstanceState.getParcelable(SEARCH_PATIENT);
		} else {
			patientInfos = getIntent().getExtras().getParcelableArray("Constants.UIDataConstants.PARCABLE_DATA");
			searchPatient = getIntent().getExtras().getParcelable(SEARCH_PATIENT);
		}
		
		// The patients list is filled in place because the adapter created next holds this same
		// list instance.
		for(Parcelable parcelable : patientInfos) {
			DRDTO_Patient pInfo = (DRDTO_Patient) parcelable;
			patients.add(pInfo);
		}
		
		adapter = new FoundPatientsAdapter(patients);
		
		ListView listView = (ListView) findViewById(R.id.drc_activity_hospitalizations);
		
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new FoundPatientsListener());
		
		// Posted on the main looper, so the dialog appears 500 ms after onCreate returns rather
		// than during it. onDestroy drops it if it has not run by then.
        handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showDescriptionDialog();
			}	
		}, 500);        		
		
	}
	
	@Override
	protected void onDestroy() {
		// Clears every pending callback, including the 500 ms dialog post, so it cannot run after
		// the activity is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Shown once: a dialog restored with the activity is not shown again. Once the state is saved
	 * (the user left), it is added all the same and shows on return.
	 */
	private void showDescriptionDialog() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentByTag("fragment_possible_matches") != null) {
			return;
		}
		AddPatientResultsDialogFragment dialog = new AddPatientResultsDialogFragment();
		
		fm.beginTransaction().add(dialog, "fragment_possible_matches").commitAllowingStateLoss();
	}
	
	/**
	 * Used when none of the matches is accepted. The search patient and its hospitalization are
	 * marked new and needing sync, the hospitalization is also flagged new, and the patient is
	 * returned under the data key. searchPatient and its hospitalization must be non-null.
	 */
	private void newPatient() {
		searchPatient.setNew(true);
		searchPatient.setNeedsSync(true);
		searchPatient.getHospitalization().setNeedsSync(true);
		searchPatient.getHospitalization().setNew(true);
		searchPatient.getHospitalization().setFlaggedNew(true);

		Bundle bundle = new Bundle();
		
		bundle.putParcelable("Constants.UIDataConstants.PARCABLE_DATA", searchPatient);
		
		Intent intent = new Intent();

		intent.putExtras(bundle);
		
		setResult(COMMIT_PATIENT, intent);

		finish();
	}
	
	/**
	 * Returns the confirmed candidate at selectedIndex, not the search patient, after moving the
	 * search patient's hospitalization object onto it.
	 */
	private void usePatient() {
		DRDTO_Patient myPatient = (DRDTO_Patient) adapter.getItem(selectedIndex);
		
		DRDTO_Patient patient = searchPatient;
		
		patient.getHospitalization().getHospitalizationDate();
		patient = myPatient;
		
		// The matched record is marked new but not for sync; only the hospitalization attached
		// next is marked for sync.
		patient.setNeedsSync(false);

		patient.setNew(true);

		// This still reads the search patient's hospitalization, because searchPatient is not
		// reassigned until after this step.
		patient.setHospitalization(searchPatient.getHospitalization());
		patient.getHospitalization().setNeedsSync(true);
		patient.getHospitalization().setNew(true);

		searchPatient = patient;
		
		Bundle bundle = new Bundle();
		
		bundle.putParcelable("Constants.UIDataConstants.PARCABLE_DATA", searchPatient);
		
		Intent intent = new Intent();
				
		intent.putExtras(bundle);
		
		setResult(COMMIT_PATIENT, intent);
		
		finish();	
	}

	/**
	 * Confirms a tapped row before usePatient acts on it.
	 */
	private class FoundPatientsListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			if (position < 0) {
				return;
			}	
			
			DRDTO_Patient patientInfo = (DRDTO_Patient) adapter.getItem(position);

			// Set before the dialog opens, so the yes button's usePatient reads this row; tapping
			// another row first overwrites it.
			selectedIndex = position;
			
			String name = "";
			
			// A first name of "Sam" with the last name "Lee" shows "Lee, Sam"; a null or empty
			// first name shows just "Lee".
			if (patientInfo.getFirstName() == null || patientInfo.getFirstName().length() == 0) {
				name = patientInfo.getLastName();
			} else {
				name = String.format("%s, %s", patientInfo.getLastName(), patientInfo.getFirstName());
			}
			
	    	// The negative button has no listener, so "no" only dismisses the dialog and leaves
	    	// selectedIndex set.
	    	new AlertDialog.Builder(PossibleMatchedPatientsActivity.this).setTitle("Confirm Match").setMessage(String.format("Are you sure that %s is the patient you wish to match up?", name)).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {  
	    	    @Override
	    	    public void onClick(DialogInterface dialogInterface, int whichButton) { 
	    	    	usePatient();
	    	    }
	    	}).setNegativeButton(android.R.string.no, null).show();			
		}
	}
	
	/**
	 * Holds the list it is given rather than a copy, so here it shares the activity's patients
	 * list.
	 */
	public class FoundPatientsAdapter extends BaseAdapter {
		private ArrayList<DRDTO_Patient> items = null;

		public FoundPatientsAdapter(ArrayList<DRDTO_Patient> items) {
			this.items = items;
		}

		/**
		 * Clears and refills the held list in place. The argument must be a different list,
		 * because clearing first would empty both if they were the same list.
		 */
		public void setItems(ArrayList<DRDTO_Patient> items) {
			this.items.clear();
			this.items.addAll(items);
		}

		public void removeItem(DRDTO_RefData item) {
			this.items.remove(item);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the patient id of the item at that position.
			return items.get(position).getPatientId();
		}

		/**
		 * Only one row layout is used, so any recycled view can be refilled; a new card is
		 * inflated only when convertView is null.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			
			if (view == null) {					
				view = inflater.inflate(R.layout.drc_card_patient_info, null);
			}
			
			DRDTO_Patient patient = (DRDTO_Patient) getItem(position);

			TextView nameTextView = (TextView) view.findViewById(R.id.drc_hospitalization_patient_info_name);
			TextView describeTextView = (TextView) view.findViewById(R.id.drc_hospitalization_patient_info_room_hospital);
			TextView ssnMRNTextView = (TextView) view.findViewById(R.id.drc_hospitalization_patient_info_ssn_mrn);

			String ssn = patient.getLastFourOfSSN();
			
			String date = null;
			
			// A missing birth date shows fixed text instead of a formatted GMT date.
			if (patient.getBirthDate() == null) {
				date = "no date of birth";
			} else {
				date = TimeController.formatDateInGMT(patient.getBirthDate());
			}
			
			String name = "";
			
			if (patient.getFirstName() == null || patient.getFirstName().length() == 0) {
				name = patient.getLastName();
			} else {
				name = String.format("%s, %s", patient.getLastName(), patient.getFirstName());
			}
			
			nameTextView.setText(name);
			describeTextView.setText(date);
			
			// An empty or null value shows "not set"; otherwise the row shows "SSN: " followed by
			// the stored last four digits.
			if (ssn == null || ssn.length() == 0) {
				ssnMRNTextView.setText("not set");
			} else {
				ssnMRNTextView.setText("SSN: " + ssn);
			}
									
			return view;
		}
	}	
}
