/*
 * Shows the current patient census, or the sign-off list, in one list view, and swaps it for a
 * loading view while a sync runs. Otto bus messages for sync start, sync finish and census refresh
 * set isLoading and call checkViewVisibility, and the finish and refresh handlers also call
 * loadViewData, which rebuilds the adapter from the database. A long press stores the pressed
 * patient in toggledPatient and opens a contextual action mode whose menu items act on that
 * patient. A tap finishes any open mode and opens the hospitalization screen. The handlers use
 * getView(), so they assume the view exists when a message arrives.
 */
package com.garrolor.cloud.android.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentManager;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.bo.DRBO_Block;
import com.garrolor.cloud.android.business.bo.DRBO_Media;
import com.garrolor.cloud.android.business.bo.DRBO_Patients;
import com.garrolor.cloud.android.business.bo.DRBO_Settings;
import com.garrolor.cloud.android.business.bo.DRBO_Signoff;
import com.garrolor.cloud.android.business.bo.DRBO_Subscription;
import com.garrolor.cloud.android.business.bo.SqlController;
import com.garrolor.cloud.android.business.dto.DRDTO_Patient;
import com.garrolor.cloud.android.business.dto.PatientsDataViewTypeEnum;
import com.garrolor.cloud.android.business.otto.CancelSyncMessage;
import com.garrolor.cloud.android.business.otto.CensusLoadedMessage;
import com.garrolor.cloud.android.business.otto.RefreshCensusMessage;
import com.garrolor.cloud.android.business.otto.SyncFinishedMessage;
import com.garrolor.cloud.android.business.otto.SyncingStartedMessage;
import com.garrolor.cloud.android.business.util.Util;
import com.garrolor.cloud.android.common.BaseFragment;
import com.garrolor.cloud.android.core.dialogs.SnoozeHideDialogFragment;
import com.garrolor.cloud.android.core.dialogs.SubscriptionExpiredDialogFragment;
import com.garrolor.cloud.android.patient.HospitalizationAdapter;
import com.garrolor.cloud.android.patient.HospitalizationInformationActivity;
import com.garrolor.cloud.android.patient.SignoffAdapter;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class PatientListingFragment extends BaseFragment
{
	//Member Variables
	private HospitalizationAdapter adapter;
	/**
	 * Non-null only while the contextual bar is open; it is cleared in onDestroyActionMode and
	 * again after an action item is clicked.
	 */
	private ActionMode mActionMode;
    /**
     * True from a SyncingStartedMessage until a finish or refresh message arrives;
     * checkViewVisibility uses it to choose between the list container and the loading view.
     */
    private boolean isLoading = false;
    /**
     * Patient last long-pressed; the action-mode callback reads it both when building the menu and
     * when an action is picked, and it is never cleared.
     */
    private DRDTO_Patient toggledPatient = null;

    //Constants
    private static final String IS_LOADING = "IS_LOADING";
	public HospitalizationAdapter getAdapter() { return adapter; }
    /**
     * Reuses the loading view with its own text but, unlike the syncing case in
     * checkViewVisibility, attaches no cancel button, and hides the action bar only if it is
     * showing.
     */
    public void showLoggingOff()
    {
        ((LoadingView) getView().findViewById(R.id.drc_loading_view)).setText("Logging Off...");
        getView().findViewById(R.id.drc_main_container).setVisibility(View.GONE);
        getView().findViewById(R.id.drc_loading_view).setVisibility(View.VISIBLE);

        if ((getActivity().getActionBar() != null) && (getActivity().getActionBar().isShowing()))
        {
            getActivity().getActionBar().hide();
        }
    }

    /**
     * Called by the Otto bus for each posted SyncingStartedMessage; it only switches views and
     * does not reload data.
     */
    @Subscribe
    public void handleSyncStarted(SyncingStartedMessage message)
    {
        isLoading = true;
        checkViewVisibility(getView());
    }

    /**
     * Treated like a finished sync, but without the activity checks, upload check or expiry dialog
     * of the SyncFinishedMessage handler.
     */
    @Subscribe
    public void handleSyncFinished(RefreshCensusMessage message)
    {
        isLoading = false;
        checkViewVisibility(getView());

        //And reload the patients
        loadViewData(getView());
    }

    @Subscribe
    public void handleSyncFinished(SyncFinishedMessage message)
    {
        isLoading = false;
        checkViewVisibility(getView());

        //And reload the patients
        loadViewData(getView());

        // Sync-status and location-permission checks run only when the host is a
        // PatientListingActivity.
        if (getActivity() instanceof PatientListingActivity)
        {
            ((PatientListingActivity) getActivity()).checkSyncStatus();
            ((PatientListingActivity) getActivity()).checkRequestLocationPermissions();
        }

        // Only a successful sync checks pending media uploads and queues the reference-database
        // check onto the UI thread through runOnUiThread.
        if (message.wasSuccess())
        {
            DRBO_Media.checkPendingUploads();

            final PatientListingActivity activity = (PatientListingActivity) getActivity();
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    activity.checkUpdateReferenceDatabases();
                }
            });
        }

        // Runs after every finished sync, whether or not it succeeded.
        checkExpiredMessage();
    }

    private void checkExpiredMessage()
    {
        // All four must hold: a physician is logged in, the subscription is invalid, the expired
        // message is due, and it has not been seen yet.
        if (DRBO_Settings.isPhysicianLoggedIn() && (!DRBO_Subscription.isSubscriptionValid()) && (DRBO_Subscription.shouldShowExpiredMessage()) && (!DRBO_Settings.hasSeenExpiredMessage()))
        {
            // Marked as seen before the dialog is shown, so it shows once until the subscription
            // turns valid again.
            DRBO_Settings.setSeenExpiredMessage(true);

            FragmentManager fm = getActivity().getSupportFragmentManager();
            SubscriptionExpiredDialogFragment renewDialog = new SubscriptionExpiredDialogFragment();
            renewDialog.show(fm, "fragment_expired");
        }
    }

    public void refresh()
    {
        loadViewData(getView());
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The first visible row goes into persistent settings rather than the bundle; loadViewData
        // reads it back through setSelection, so the scroll position also outlasts the process.
        ListView hospitalizationList = getView().findViewById(R.id.drc_activity_hospitalizations);
        if (hospitalizationList != null)
        {
            DRBO_Settings.setFirstVisibleHomescreenItem(hospitalizationList.getFirstVisiblePosition());
        }

        outState.putBoolean(IS_LOADING, isLoading);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        // With the instance retained, fields such as adapter and toggledPatient survive a
        // configuration change, while isLoading is still read back from the bundle below.
        setRetainInstance(true);

        // Without saved state the screen starts as not loading.
        if (savedInstanceState != null)
        {
            isLoading = savedInstanceState.getBoolean(IS_LOADING);
        }
        else
		{
            isLoading = false;
		}

        View rootView = inflater.inflate(R.layout.drc_activity_current_hospitalizations_list_layout, container, false);
        // Both calls take rootView because getView() does not yet return the new view while
        // onCreateView is still running.
        loadViewData(rootView);
        checkViewVisibility(rootView);
		return rootView;
	}

    /**
     * Only posts the cancel message; the views switch back only once a finish or refresh message
     * sets isLoading to false.
     */
    protected void cancelAction()
    {
        Util.post(new CancelSyncMessage());
    }

    protected void checkViewVisibility(View rootView)
    {
        if (isLoading)
        {
            ((LoadingView) rootView.findViewById(R.id.drc_loading_view)).setText("Syncing...");
            ((LoadingView) rootView.findViewById(R.id.drc_loading_view)).setButtonValue("Cancel");
            ((LoadingView) rootView.findViewById(R.id.drc_loading_view)).getButton().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    cancelAction();
                }
            });

            rootView.findViewById(R.id.drc_main_container).setVisibility(View.GONE);
            rootView.findViewById(R.id.drc_loading_view).setVisibility(View.VISIBLE);

            if ((getActivity().getActionBar() != null) && (getActivity().getActionBar().isShowing()))
            {
                getActivity().getActionBar().hide();
            }
        }
        else
        {
            rootView.findViewById(R.id.drc_main_container).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.drc_loading_view).setVisibility(View.GONE);

            // Shows the action bar whenever one exists, without checking whether it is already
            // showing.
            if ((getActivity().getActionBar() != null))
            {
                getActivity().getActionBar().show();
            }
        }
    }

	/**
	 * Started for a result, with request code 2.
	 */
	private void viewHospitalization(int hospitalizationId)
	{
		Intent intent = HospitalizationInformationActivity.getIntentToViewActivity(getActivity(), hospitalizationId);
		startActivityForResult(intent, 2);
	}

    /**
     * Each call builds a new adapter from the database and replaces the field, so rows removed
     * earlier with removeItem come back if the database still lists them.
     */
    private void loadViewData(View rootView)
    {
		final TextView noPatientsView = rootView.findViewById(R.id.drc_no_patients_view);
		final ListView hospitalizationList = rootView.findViewById(R.id.drc_activity_hospitalizations);

        // With the database closed, it returns before the adapter is rebuilt, so the list keeps
        // its previous contents.
        if (!SqlController.isDatabaseOpen())
        {
            return;
        }

        ArrayList<DRDTO_Patient> patients;
        SignoffAdapter signoffAdapter = null;
		// In sign-off mode, patients stays an empty list and the sign-offs get their own adapter.
		if (DRBO_Settings.isViewPatients() )
		{
            patients = DRBO_Patients.getAllPatientsForCurrent(true, null);
            adapter = new HospitalizationAdapter(patients);
		}
		else
		{
            // The sign-offs are listed by their own adapter; the patients adapter stays empty.
            patients = new ArrayList<>();
            signoffAdapter = new SignoffAdapter(new ArrayList<>(DRBO_Signoff.getSignoffs()));
		    adapter = new HospitalizationAdapter(patients);
		}

		// When the layout has no list view, only the adapter field is refreshed: no census message
		// is posted and no views change.
		if (hospitalizationList == null)
		{
			return;
		}

        // Posts the patient count, which is 0 in sign-off mode even when sign-offs are shown.
        Util.post(new CensusLoadedMessage(patients.size()));

        // The list is empty only if there are no patients and no sign-off rows. For example, the
        // hidden or snoozed filter with no patients shows the filter text, and any other view type
        // shows the '+' hint.
        if (patients.size() == 0 && (signoffAdapter == null || signoffAdapter.getCount() == 0))
        {
            hospitalizationList.setVisibility(View.GONE);
            noPatientsView.setVisibility(View.VISIBLE);
            PatientsDataViewTypeEnum dataViewType = DRBO_Settings.getPatientViewDataType();
            String noPatientMsg = "There are no patients, to add one tap the '+' button up top";
            if ((dataViewType == PatientsDataViewTypeEnum.PatientsDataViewHidden) || (dataViewType == PatientsDataViewTypeEnum.PatientsDataViewSnoozed)) {
                noPatientMsg = "There are no patients for this filter...";
            }
            noPatientsView.setText(noPatientMsg);
        }
        else
        {
            hospitalizationList.setVisibility(View.VISIBLE);
            noPatientsView.setVisibility(View.GONE);
        }

        if (signoffAdapter != null)
        {
            // Sign-offs are only listed; their rows take no clicks.
            hospitalizationList.setAdapter(signoffAdapter);
            hospitalizationList.setOnItemClickListener(null);
            hospitalizationList.setOnItemLongClickListener(null);
            return;
        }

        hospitalizationList.setAdapter(adapter);
		hospitalizationList.setLongClickable(true);

		hospitalizationList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Returning true consumes the long press, so no item click follows it.
				if (!adapter.isHospitalization(position))
				{
					//No float menu for non-hospitalization items
					return true;
				}

                // Stored before the mode starts, because onCreateActionMode reads it to build the
                // menu.
                toggledPatient = (DRDTO_Patient) adapter.getItem(position);
                toggleActionBarMode(position);
				return true;
			}
		});

        // Restores the position saved in onSaveInstanceState.
        hospitalizationList.setSelection(DRBO_Settings.getFirstVisibleHomescreenItem());
        hospitalizationList.setOnItemClickListener(new HospitalizationItemSelectedListener());
    }

    /**
     * finish() ends in onDestroyActionMode, which sets mActionMode back to null.
     */
    private void hideActionBarIfVisible()
	{
		if (mActionMode != null)
		{
			mActionMode.finish();
		}
	}

    /**
     * Any open mode is finished first so only one contextual bar exists at a time; the new
     * callback builds its menu for toggledPatient.
     */
    private void toggleActionBarMode(int position)
    {
        if (mActionMode != null)
        {
            mActionMode.finish();
        }

        mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionBarCallBack());
    }

	private void showSnoozeHiddenHelp(boolean isSnooze)
	{
		// Each tooltip kind is shown once; its seen flag is set before the dialog opens, so
		// dismissing it without reading still counts as seen.
		if ((isSnooze && DRBO_Settings.hasSeenSnoozedToolTip()) || (!isSnooze && DRBO_Settings.hasSeenHiddenToolTip()))
		{
			//Already seen demo
			return;
		}

		if (isSnooze)
		{
			DRBO_Settings.setHasSeenSnoozedToolTip(true);
		}
		else
		{
			DRBO_Settings.setHasSeenHiddenToolTip(true);
		}

		FragmentManager fm = getActivity().getSupportFragmentManager();
		SnoozeHideDialogFragment snoozeHideDialog = new SnoozeHideDialogFragment();

		Bundle bundle = new Bundle();
		bundle.putBoolean("IS_SNOOZE", isSnooze);

		snoozeHideDialog.setArguments(bundle);
		snoozeHideDialog.show(fm, "fragment_assign_providers_name");
	}

    /**
     * The row is removed locally instead of reloading the whole list. In the snoozed view the same
     * toggle backs the "Unsnooze" title. A full refresh runs only when the last row is gone, so
     * the empty-state text can appear.
     */
    protected void snoozeSelected(DRDTO_Patient item)
    {
        DRBO_Block.toggle(item.getHospitalization().getHospitalizationId());
        adapter.removeItem(item);

        showSnoozeHiddenHelp(true);

        if (adapter.getCount() == 0)
        {
            refresh();
        }
    }

    /**
     * Same flow as snoozeSelected, but uses the permanent block toggle, which also backs "Unhide"
     * in the hidden view.
     */
    protected void hideSelected(DRDTO_Patient item)
    {
        DRBO_Block.toggleForever(item.getHospitalization().getHospitalizationId());
        adapter.removeItem(item);

        showSnoozeHiddenHelp(false);

        if (adapter.getCount() == 0)
        {
            refresh();
        }
    }

    /**
     * Delegates to the host, so it needs a PatientListingActivity host.
     */
    protected void assignSelected(DRDTO_Patient item)
    {
        ((PatientListingActivity) getActivity()).assignSelected(item);
    }

    protected void closeoutSelected(DRDTO_Patient item)
    {
        ((PatientListingActivity) getActivity()).closeoutSelected(item);
    }

    public class HospitalizationItemSelectedListener implements android.widget.AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Only hospitalization rows open the detail screen.
            if (!adapter.isHospitalization(position))
            {
                //No clicking for non-hospitalization items
                return;
            }

            // Closes the contextual bar before leaving the screen.
            hideActionBarIfVisible();
            final DRDTO_Patient patient = ((DRDTO_Patient) parent.getAdapter().getItem(position));
            if (position >= 0)
            {
                viewHospitalization(patient.getHospitalization().getHospitalizationId());
            }
        }
    }

	public class ActionBarCallBack implements ActionMode.Callback
	{
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.drc_hospitaliztion_context_menu, menu);

            MenuItem snoozeMenuItem = menu.findItem(R.id.drc_action_bar_hospitalization_snooze);
            MenuItem hideMenuItem = menu.findItem(R.id.drc_action_bar_hospitalization_hide);
            MenuItem closeoutMenuItem = menu.findItem(R.id.drc_action_bar_hospitalization_closeout);

            // Closeout is also hidden when the patient has no hospitalization.
            if ((toggledPatient.getHospitalization() == null) || (toggledPatient.getHospitalization().isHasUnseenEncounter()))
            {
                //Can't close out with unseen encounters
                closeoutMenuItem.setVisible(false);
            }

            // The snoozed view offers "Unsnooze" and no Hide item, and the hidden view offers
            // "Unhide" and no Snooze item. Other views keep both items as inflated.
            if (DRBO_Settings.getPatientViewDataType() == PatientsDataViewTypeEnum.PatientsDataViewSnoozed)
            {
                snoozeMenuItem.setTitle("Unsnooze");
                hideMenuItem.setVisible(false);
            }
            else if (DRBO_Settings.getPatientViewDataType() == PatientsDataViewTypeEnum.PatientsDataViewHidden)
            {
                hideMenuItem.setTitle("Unhide");
                snoozeMenuItem.setVisible(false);
            }

            return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			// Clearing it here lets hideActionBarIfVisible and toggleActionBarMode skip a mode
			// that has already ended.
			mActionMode = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// Blanks the mode title and has the activity restore its own title; returning false
			// reports that the menu was not changed.
			mode.setTitle("");
            ((PatientListingActivity) getActivity()).setTitle();
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			// An unknown item id runs no action but still ends the mode below.
			switch (item.getItemId())
			{
				case R.id.drc_action_bar_hospitalization_snooze:
					snoozeSelected(toggledPatient);
					break;

				case R.id.drc_action_bar_hospitalization_hide:
					hideSelected(toggledPatient);
					break;

				case R.id.drc_action_bar_hospitalization_assign:
					assignSelected(toggledPatient);
					break;

                case R.id.drc_action_bar_hospitalization_closeout:
                    closeoutSelected(toggledPatient);
                    break;
			}

			// The mode ends after any item click, and the field is cleared here as well as in
			// onDestroyActionMode.
			mode.finish();
			mActionMode = null;
			return false;
		}
	}
}
