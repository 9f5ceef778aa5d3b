/*
 * Shows one hospitalization's encounter as a single ListView. The first row is the patient. With
 * no round, one lazy-load or closeout row follows; with a round come a mark-as-seen row, an
 * optional tip row, and CPT and ICD sections, each led by a header. PositionsOffset fixes the
 * view-type ids and the fixed row positions, InformationAdapter maps each list position to a type
 * and a code, and loadViewData rebuilds both on every refresh while keeping the scroll offset. A
 * long press on a code stores its position in selectedCodeIndex, which the action-mode callback
 * turns into currentItem and currentIndex for the delete, modifiers and reorder actions. Changes
 * to data go to the host activity through HospitalizationInformationFragmentHandler, and a
 * historical host makes the screen read-only.
 */
package com.garrolor.cloud.android.patient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentManager;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.bo.DRBO_CodeTemplates;
import com.garrolor.cloud.android.business.bo.DRBO_Patients;
import com.garrolor.cloud.android.business.bo.DRBO_Settings;
import com.garrolor.cloud.android.business.dto.DRDTO_Hospitalization;
import com.garrolor.cloud.android.business.dto.DRDTO_Patient;
import com.garrolor.cloud.android.business.dto.DRDTO_RefData;
import com.garrolor.cloud.android.business.dto.DRDTO_Round;
import com.garrolor.cloud.android.business.otto.SyncFinishedMessage;
import com.garrolor.cloud.android.business.util.DRLog;
import com.garrolor.cloud.android.business.util.TimeController;
import com.garrolor.cloud.android.common.BaseFragment;
import com.garrolor.cloud.android.patient.coding.CodeSelectorActivity;
import com.garrolor.cloud.android.patient.dialogs.CodeModifiersDialogFragment;
import com.garrolor.cloud.android.patient.dialogs.MoveCodeDialogFragment;
import com.garrolor.cloud.android.patient.historical.HistoricalEncounterInformationActivity;
import com.squareup.otto.Subscribe;

public class EncounterInformationFragment extends BaseFragment {

    /**
     * Bundle keys for the first visible row and the long-pressed position, written in
     * onSaveInstanceState and read back in onCreateView before the first loadViewData.
     */
    private static final String CURRENT_ITEM_INDEX = "CURRENT_ITEM_INDEX";
    private static final String SELECTED_INDEX = "SELECTED_INDEX";
    /**
     * Request codes for the code selector; because the host activity starts it, the result is
     * delivered to the activity rather than to this fragment.
     */
    public static final int VIEW_ICD_CODES = 257;
    public static final int VIEW_CPT_CODES = 513;

    private ListView drc_hospitalization_listing_view = null;
    private InformationAdapter adapter;
    /**
     * List position of the last long-pressed row, -1 until one is pressed; onCreateActionMode
     * reads it, so it has to be set before the action mode starts.
     */
    private int selectedCodeIndex = -1;
    /**
     * First visible position, cached before each rebuild and applied with setSelection so refresh
     * and recreation keep the scroll offset.
     */
    private int currentItemIndex = 0;
    private ActionMode mActionMode;
    /**
     * The code and list position the open action mode works on; set in onCreateActionMode and
     * reset to null and -1 in onDestroyActionMode, so each action must read them before the mode
     * finishes.
     */
    private DRDTO_RefData currentItem = null;
    private int currentIndex = -1;

    /**
     * Otto delivers this after a sync. The editable screen reloads the hospitalization first so
     * the adapter that refresh builds reads the new data; the historical screen keeps the round
     * it was opened with.
     */
    @Subscribe
    public void handleSyncFinished(SyncFinishedMessage m) {
        if (getActivity() instanceof HospitalizationInformationActivity) {
            ((HospitalizationInformationActivity) getActivity()).reloadHospitalizationFromDatabase();
        }
        refresh();
    }

    /**
     * Actions carried out by the host activity; the private forwarders check instanceof first, so
     * on a host without this interface those buttons do nothing, while deleteCode casts without a
     * check.
     */
    public interface HospitalizationInformationFragmentHandler {
        void startEncounter();
        void postToBiller();
        void closeoutHospitalization();
        void selectSignoffTypeSelected(int type);
        void deleteCode(DRDTO_RefData ref);
        void updateModifiers(DRDTO_RefData ref);
        void reorderCode(DRDTO_RefData ref);
        void markAsSeen(boolean isToday);
        void beginLoadTemplate();
    }

    /**
     * True under the historical screen, which turns off long press, the templates footer, the
     * header Add labels and the patient-row click, and hides the mark-as-seen row.
     */
    protected boolean isReadOnly() {
        return getActivity() instanceof HistoricalEncounterInformationActivity;
    }


    /**
     * Depends on the list field set by an earlier loadViewData and on the fragment's root view, so
     * it can only run after onCreateView.
     */
    public void refresh() {
        // cache the current offset..
        currentItemIndex = drc_hospitalization_listing_view.getFirstVisiblePosition();
        loadViewData(getView());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving scroll and selection lets onCreateView restore both fields before loadViewData
        // applies the offset with setSelection.
        outState.putInt(CURRENT_ITEM_INDEX, drc_hospitalization_listing_view.getFirstVisiblePosition());
        outState.putInt(SELECTED_INDEX, selectedCodeIndex);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only a recreated fragment has a bundle; a new one starts at the top with nothing
        // selected.
        if (savedInstanceState != null) {
            selectedCodeIndex = savedInstanceState.getInt(SELECTED_INDEX);
            currentItemIndex = savedInstanceState.getInt(CURRENT_ITEM_INDEX);
        }
        View v = inflater.inflate(R.layout.drc4_fragment_encounter_details, container, false);

        DRLog.i("Dr. Rounds", "EncounterInformationFragment::onCreateView");
        loadViewData(v);
        return v;
    }

    private void markAsSeen(boolean isToday) {
        if (this.getActivity() instanceof HospitalizationInformationFragmentHandler) {
            ((HospitalizationInformationFragmentHandler) this.getActivity()).markAsSeen(isToday);
        }
    }

    private void startEncounter() {
        if (this.getActivity() instanceof HospitalizationInformationFragmentHandler) {
            ((HospitalizationInformationFragmentHandler) this.getActivity()).startEncounter();
        }
    }

    private void postToBiller() {
        if (this.getActivity() instanceof HospitalizationInformationFragmentHandler) {
            ((HospitalizationInformationFragmentHandler) this.getActivity()).postToBiller();
        }
    }

    private void closeoutHospitalization() {
        if (this.getActivity() instanceof HospitalizationInformationFragmentHandler) {
            ((HospitalizationInformationFragmentHandler) this.getActivity()).closeoutHospitalization();
        }
    }

    private void viewICDCodes() {
        // The boolean is the only difference from viewCPTCodes, which passes true; the request
        // code tells the two results apart in the host.
        Intent intent = CodeSelectorActivity.getIntentToViewActivity(getActivity(), getHospitalization().getRound(), false);
        getActivity().startActivityForResult(intent, VIEW_ICD_CODES);
    }

    private void viewCPTCodes() {
        Intent intent = CodeSelectorActivity.getIntentToViewActivity(getActivity(), getHospitalization().getRound(), true);
        getActivity().startActivityForResult(intent, VIEW_CPT_CODES);
    }



    /**
     * Request code borrowed from the host activity so the patient editor's result is matched
     * there.
     */
    private static final int PatientEDITING = HospitalizationInformationActivity.EDIT_PATIENT_INFORMATION;

    /**
     * Any host other than the historical activity is cast to HospitalizationInformationActivity,
     * so a different host would throw ClassCastException; the adapter and PositionsOffset read the
     * hospitalization through here as well.
     */
    private DRDTO_Hospitalization getHospitalization() {
        if (this.getActivity() instanceof HistoricalEncounterInformationActivity) {
            return ((HistoricalEncounterInformationActivity) this.getActivity()).getHospitalization();
        } else {
            return ((HospitalizationInformationActivity) this.getActivity()).getHospitalization();
        }
    }

    protected void promptAddCPT() {
        viewCPTCodes();
    }

    protected void promptAddICD() {
        viewICDCodes();
    }


    private void editPatient() {
        // Editing is skipped until the hospitalization is fully downloaded.
        if (!getHospitalization().isFullyDownloaded()) return;
        Intent intent = PatientInformationActivity.getIntentToEditActivity(getActivity(), getHospitalization().getHospitalizationId());
        this.getActivity().startActivityForResult(intent, PatientEDITING);

    }


    private void loadViewData(View v) {
        // Each call builds a new adapter and PositionsOffset from the current hospitalization and
        // settings, so a round that has appeared or a retired help tip shows up only after this
        // runs.
        DRDTO_Hospitalization dto = getHospitalization();

        this.drc_hospitalization_listing_view = (ListView) v.findViewById(R.id.drc_hospitalization_listing_view);
        adapter = new InformationAdapter();
        this.drc_hospitalization_listing_view.setAdapter(adapter);

        // A missing round tints the list baby blue; a round gives white.
        if (dto.getRound() == null) {
            this.drc_hospitalization_listing_view.setBackgroundColor(getResources().getColor(R.color.baby_blue));
        } else {
            this.drc_hospitalization_listing_view.setBackgroundColor(getResources().getColor(R.color.white));
        }
        if (!isReadOnly()) {

            drc_hospitalization_listing_view.setLongClickable(true);
            drc_hospitalization_listing_view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View v, int i, long id) {
                    // The list's own adapter types the templates footer as a footer, not a code row.
                    int type = parent.getAdapter().getItemViewType(i);
                    // The position is stored even for non-code rows, but the action mode only
                    // starts for code rows, so only those positions reach onCreateActionMode.
                    selectedCodeIndex = i;
                    // CPT and Dignosis long click opens CPT and Diagnosis modes
                    if (type == adapter.offsets.CPTS_VIEW || type == adapter.offsets.ICDS_VIEW) {
                        // Recording the long press makes the next adapter drop the tip row; the
                        // current adapter keeps its snapshot, so its positions stay consistent
                        // until refresh rebuilds it.
                        DRBO_Settings.setHasDoneLongPressOnCode(true);
                        toggleActionBarMode(i);
                        return true;
                    }
                    // Returning false leaves the tap to the normal item-click listener.
                    return false;
                }
            });
        }

        drc_hospitalization_listing_view.setSelection(currentItemIndex);
        drc_hospitalization_listing_view.setOnItemClickListener(new CodeItemSelectedListener());

        // Templates footer, only added once
        if (getHospitalization().getRound() != null && !isReadOnly()) {
            // The same ListView survives refresh, so checking the footer count keeps repeated
            // loadViewData calls from stacking footers; the footer appears only when at least one
            // template exists.
            if (DRBO_CodeTemplates.getCount() > 0 && drc_hospitalization_listing_view.getFooterViewsCount() == 0) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View footerView = inflater.inflate(R.layout.drc4_view_code_templates, null, false);
                drc_hospitalization_listing_view.addFooterView(footerView);


                Button btnload = (Button) footerView.findViewById(R.id.drc_code_templates_button);

                btnload.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        useTemplates();
                    }
                });
            }

        }
    }

    // ================================================
    // ActionBar


    private void hideActionBarIfVisible() {
        // Finishing triggers onDestroyActionMode, which clears mActionMode and the current item.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    private void toggleActionBarMode(int position) {

        // Any open mode is finished first, clearing currentItem and currentIndex; the new mode's
        // onCreateActionMode then reloads them from selectedCodeIndex.
        if (mActionMode != null) {
            mActionMode.finish();
        }

        mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionBarCallBack());
    }


    public class ActionBarCallBack implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.drc4_menu_encounter_editing, menu);
            MenuItem modifiers = menu.findItem(R.id.drc_action_bar_modifiers);
            MenuItem reorder = menu.findItem(R.id.drc_action_bar_reorder);
            // getCode shifts the position past the fixed rows and, for ICD codes, the CPT section,
            // so selectedCodeIndex must point at a code row.
            currentItem = adapter.getCode(selectedCodeIndex);
            currentIndex = selectedCodeIndex;

            // Modifiers apply only to CPT rows, so the item is hidden for ICD codes.
            if (!adapter.isCPT(selectedCodeIndex)) {
                modifiers.setVisible(false);
            } else {
                modifiers.setVisible(true);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Blank title; returning false reports that the menu was not changed.
            mode.setTitle("");
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.drc_action_bar_delete:
                    deleteCode();
                    break;

                case R.id.drc_action_bar_modifiers:
                    modifiersCode();
                    break;

                case R.id.drc_action_bar_reorder:
                    reorderCode();
                    break;
            }
            // Each action above reads currentItem or currentIndex before this finish, because
            // onDestroyActionMode resets them to null and -1.
            mode.finish();
            mActionMode = null;
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
            currentItem = null;
            currentIndex = -1;
        }
    }


    /**
     * Reached only through the action mode, which only the editable screen's long press opens; the
     * cast assumes that host implements the handler.
     */
    protected void deleteCode() {
        ((HospitalizationInformationFragmentHandler) getActivity()).deleteCode(currentItem);
    }

    protected void modifiersCode() {

        FragmentManager fm = getActivity().getSupportFragmentManager();
        CodeModifiersDialogFragment dialog = new CodeModifiersDialogFragment();
        Bundle args = new Bundle();
        // The dialog receives the selected code under REF_ITEM; it and the reorder dialog use the
        // same fragment tag.
        args.putParcelable("REF_ITEM", currentItem);
        dialog.setArguments(args);

        dialog.show(fm, "fragment_edit_name");
    }


    protected void useTemplates() {
        if (this.getActivity() instanceof HospitalizationInformationFragmentHandler) {
            ((HospitalizationInformationFragmentHandler) this.getActivity()).beginLoadTemplate();
        }
    }


    protected void reorderCode() {

        FragmentManager fm = getActivity().getSupportFragmentManager();
        MoveCodeDialogFragment dialog = new MoveCodeDialogFragment();
        // The cast relies on reorder being reachable only from the editable screen, since the
        // historical screen never opens the action mode.
        DRDTO_Hospitalization dto = ((HospitalizationInformationActivity) getActivity()).getHospitalization();
        // TOTAL_ITEMS is the size of the list the code belongs to: with 3 diagnoses and 2
        // procedures, an ICD code sends 3 and a CPT code sends 2.
        int maxIndex = !adapter.isCPT(currentIndex) ? dto.getRound().getDiagnosis().size() : dto.getRound().getProcedure().size();
        Bundle args = new Bundle();
        args.putParcelable("REF_ITEM", currentItem);
        args.putInt("TOTAL_ITEMS", maxIndex);

        dialog.setArguments(args);
        dialog.show(fm, "fragment_edit_name");
    }

    public class CodeItemSelectedListener implements AdapterView.OnItemClickListener {

        public void onItemClick(AdapterView<?> listView, View itemView, int itemPosition, long itemId) {

            // Any open action mode is closed for every tap; only the two header rows act, opening
            // the matching code selector unless the screen is read-only.
            int type = adapter.getItemViewType(itemPosition);

            hideActionBarIfVisible();
            if (type == adapter.offsets.CPT_HEADER_VIEW) {
                if (!isReadOnly()) promptAddCPT();
            } else if (type == adapter.offsets.ICD_HEADER_VIEW) {
                if (!isReadOnly()) promptAddICD();
            }

        }
    }


    // If the round isn't retrieved or loaded, there is no index right off the bat
    public class PositionsOffset {

        /**
         * Each field is a view-type id and, for the rows before the codes, also a list position;
         * -1 marks a row this layout lacks and never matches a type the adapter returns.
         */
        public int DEMO_VIEW = -1;
        public int MARK_VIEW = -1;
        public int CPTS_VIEW = -1;
        public int ICDS_VIEW = -1;
        public int CPT_HEADER_VIEW = -1;
        public int ICD_HEADER_VIEW = -1;
        public int HELP_HEADER_VIEW = -1;
        public int DONE_VIEW = -1;
        public int LAZY_VIEW = -1;

        public PositionsOffset(DRDTO_Hospitalization dto) {

            // start at zero, 0 => 0, 1 => 1, 2 => (2+1)+countForHelpHeader, 3 => (countForheader() + countForHelpHeader..

            boolean isFullyDownloaded = getHospitalization().isFullyDownloaded();

            DEMO_VIEW = 0;

            DRDTO_Round round = getHospitalization().getRound();
            if (round == null) {
                // Without a round, row 1 is the lazy-load row until the hospitalization is fully
                // downloaded and the closeout row afterwards; DONE_VIEW 2 in the first case is
                // only a type id, since getCount stops at 2 rows.
                if (!isFullyDownloaded) {
                    LAZY_VIEW = 1;
                    DONE_VIEW = 2;
                } else {
                    DONE_VIEW = 1;
                }

            } else {
                // This must agree with InformationAdapter.showHelpHeader, which is computed the
                // same way when the adapter is built; otherwise types and positions would
                // disagree.
                int helpHeaderCount = (!DRBO_Settings.hasDoneLongPressOnCode() && !isReadOnly()) ? 1 : 0;
                int offset;

                MARK_VIEW = 1;
                if (helpHeaderCount != 0) {
                    HELP_HEADER_VIEW = 2;
                    offset = 3;
                } else {
                    offset = 2;
                }

                // Example: with the tip row, CPT header 3, CPT codes 4, ICD header 5, ICD codes 6;
                // without it 2, 3, 4, 5. Only CPT_HEADER_VIEW is also a fixed position, since the
                // ICD header moves with the procedure count.
                CPT_HEADER_VIEW = offset;
                CPTS_VIEW = offset + 1;
                ICD_HEADER_VIEW = CPTS_VIEW + 1;
                ICDS_VIEW = ICD_HEADER_VIEW + 1;
            }
        }
    }

    public class InformationAdapter extends BaseAdapter {

        private boolean isReadOnly = false;
        private boolean showHelpHeader = false;
        private boolean isFullyDownloaded = false;
        public PositionsOffset offsets = null;


        public InformationAdapter() {

            // These flags are snapshots; a changed setting or download state takes effect only
            // when refresh builds a new adapter.
            isReadOnly = isReadOnly();
            showHelpHeader = !DRBO_Settings.hasDoneLongPressOnCode() && !isReadOnly();
            isFullyDownloaded = getHospitalization().isFullyDownloaded();
            offsets = new PositionsOffset(getHospitalization());
        }
        private DRDTO_Hospitalization getHospitalization() {
            return EncounterInformationFragment.this.getHospitalization();
        }

        private int countForMarkHeader() {
            return 1;
        }

        @Override
        public int getItemViewType(int index) {

            // used for ListView, AdapterView (in onItemClickListener)
            // Headers VIews, ICD and CPT views, CPT COUNT, ICD COUNT
            if (index == 0) {
                return offsets.DEMO_VIEW;
            }
            // Without a round every row after the patient row takes the lazy or closeout type, and
            // getCount limits that to row 1.
            if (getHospitalization().getRound() == null && !isFullyDownloaded) {
                return offsets.LAZY_VIEW;
            }
            if (getHospitalization().getRound() == null) {
                return offsets.DONE_VIEW;
            }

            if (index == 1) {
                return offsets.MARK_VIEW;
            }
            if (showHelpHeader && index == 2) {
                return offsets.HELP_HEADER_VIEW;
            }
            // offset is the CPT header position, and the ICD header follows it and all procedures:
            // no tip and 2 procedures put it at 2+1+2 = 5. Every other later row, procedure or
            // diagnosis, is typed ICDS_VIEW, so isCPT tells the two kinds apart by position.
            int offset = 2 + (showHelpHeader ? 1 : 0);
            if (offset == index) {
                return offsets.CPT_HEADER_VIEW;
            } else if (offset + 1 + getHospitalization().getRound().getProcedure().size() == index) {
                return offsets.ICD_HEADER_VIEW;
            } else {
                return offsets.ICDS_VIEW;
            }
        }

        public DRDTO_RefData getCode(int index) {

            // Removes the patient, mark, CPT header and tip rows to get a procedure index, and
            // past the procedures also the ICD header. Example: tip shown, 2 procedures, position
            // 7 gives 7-3-1 = 3, not below 2, so diagnosis 3-3 = 0.
            index = index - 3 - (showHelpHeader ? 1 : 0);
            if (index < getHospitalization().getRound().getProcedure().size()) {
                return getHospitalization().getRound().getProcedure().get(index);
            } else {
                index = index - (getHospitalization().getRound().getProcedure().size() + 1);
                return getHospitalization().getRound().getDiagnosis().get(index);
            }
        }

        private boolean isCPT(int index) {
            // Same shift as getCode; true when the shifted index falls inside the procedures.
            index = index - 3 - (showHelpHeader ? 1 : 0);
            return index < getHospitalization().getRound().getProcedure().size();
        }

        @Override
        public int getViewTypeCount() {

            // The count has to exceed every type value returned: without a round the values stay
            // at 0 and 1, and with a round ICDS_VIEW reaches 5, or 6 with the tip row.
            if (getHospitalization().getRound() == null) {
                return isFullyDownloaded ? 3 : 2;
            }

            return 6 + (showHelpHeader ? 1 : 0);
        }

        @Override
        public int getCount() {
            // cpt header, icd header
            DRDTO_Hospitalization dto = getHospitalization();
            if (dto.getRound() == null) {
                return 2;
            }
            // Patient, mark and two header rows, plus each code and the optional tip: 2
            // procedures, 1 diagnosis and no tip give 7.
            return 4 + dto.getRound().getProcedure().size() + dto.getRound().getDiagnosis().size() + (showHelpHeader ? 1 : 0);
        }

        @Override
        public Object getItem(int i) {
            // No code objects come back from here; code rows are read through getCode.
            if (i == 0) {
                return null;
            }

            if (getHospitalization().getRound() == null) {
                return null;
            }

            if (i == 1) {
                return null;
            }
            if (i == 2) {
                return offsets.ICDS_VIEW;
            }

            if (i == 3) {
                return offsets.ICDS_VIEW;
            }



            return 0;
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int i, View existingView, ViewGroup viewGroup) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            int type = getItemViewType(i);

            View rowview = existingView;

            // Only a missing view is inflated; ListView recycles by the type from getItemViewType,
            // so a reused view already has this type's layout and the binding below refills it.
            if (existingView == null) {

                if (type == offsets.LAZY_VIEW) {
                    rowview = inflater.inflate(R.layout.drc4_view_encounter_lazy_load, null);
                }

                if (type == offsets.DEMO_VIEW) {
                    rowview = inflater.inflate(R.layout.drc4_view_patient_info, null);
                }

                if (type == offsets.MARK_VIEW) {
                    rowview = inflater.inflate(R.layout.drc4_view_encounter_mark_as_seen, null);
                }
                if (type == offsets.CPTS_VIEW) {
                    rowview = inflater.inflate(R.layout.drc4_view_selected_code, null);
                }
                if (type == offsets.ICDS_VIEW) {
                    rowview = inflater.inflate(R.layout.drc4_view_selected_code, null);
                }
                if (type == offsets.DONE_VIEW) {
                    rowview = inflater.inflate(R.layout.drc4_view_encounter_closeout_start, null);
                }
                if (type == offsets.CPT_HEADER_VIEW) {
                    rowview = inflater.inflate(R.layout.drc4_view_cpt_icd_header, null);
                }

                if (type == offsets.ICD_HEADER_VIEW) {
                    rowview = inflater.inflate(R.layout.drc4_view_cpt_icd_header, null);
                }
                if (type == offsets.HELP_HEADER_VIEW) {
                    rowview = inflater.inflate(R.layout.drc4_view_help_header, null);
                }
            }

            // Read-only hides the mark row rather than removing it, so row positions stay the
            // same.
            if (isReadOnly() && type == offsets.MARK_VIEW) {
                rowview.setVisibility(View.GONE);
            }
            else if (type == offsets.MARK_VIEW) {
                Button btnmarkDate = (Button) rowview.findViewById(R.id.drc_mark_as_seen_date_button);
                btnmarkDate.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        markAsSeen(false);
                    }
                });

                Button btnmark = (Button) rowview.findViewById(R.id.drc_mark_as_seen_button);
                btnmark.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        markAsSeen(true);
                    }
                });
            } else if (type == offsets.DONE_VIEW) {
                // Post to biller is hidden when the group posts automatically or the billing
                // status is 10 or higher; its listener is still attached below.
                if (DRBO_Settings.isGroupUsesAutoPostToBiller() || getHospitalization().getBillingStatus() >= 10) {
                    rowview.findViewById(R.id.drc_post_to_biller).setVisibility(View.GONE);
                }

                Button btnstart = (Button) rowview.findViewById(R.id.drc_start_encounter);
                btnstart.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        startEncounter();
                    }
                });
                Button btnpost = (Button) rowview.findViewById(R.id.drc_post_to_biller);
                btnpost.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        postToBiller();
                    }
                });

                Button btnclose = (Button) rowview.findViewById(R.id.drc_closeout_hospitalization);
                btnclose.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        closeoutHospitalization();
                    }
                });
            } else if (type == offsets.DEMO_VIEW) {
                TextView title = (TextView) rowview.findViewById(R.id.drc_hospitalization_patient_info_name);
                TextView details = (TextView) rowview.findViewById(R.id.drc_hospitalization_patient_info_room_hospital);

                TextView status = (TextView) rowview.findViewById(R.id.drc_hospitalization_patient_info_ssn_mrn);

                if (!isReadOnly()) {
                    rowview.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            editPatient();
                        }
                    });
                }

                DRDTO_Hospitalization dto = getHospitalization();
                DRDTO_Patient pto = DRBO_Patients.getPatient(dto.getPatientId());
                String mrn = dto.getMrn();


                String bdate = pto.getBirthDate() == null ? "" : TimeController.formatDateInGMT(pto.getBirthDate());
                String room = dto.getRoomNumber();
                String hospital = dto.getHospitalName();

                // Missing room or hospital becomes "No Room" or "No Hospital"; room 12 at hospital
                // H gives "12 @ H", which follows the birth date after a comma when one exists,
                // and a referring doctor D appends " (RD: D)".
                String roomHospital = String.format("%s @ %s", room == null || room.length() == 0 ? "No Room" : room, hospital == null || hospital.length() == 0 ? "No Hospital" : hospital);

                if (bdate.length() > 0) {
                    bdate = String.format("%s, %s", bdate, roomHospital);
                } else {
                    bdate = roomHospital;
                }
                if (dto.getReferringDoctor() != null && dto.getReferringDoctor().length() > 0) {
                    bdate = String.format("%s (RD: %s)", bdate, dto.getReferringDoctor());
                }

                String patientName = "";
                // With no first name only the last name shows; otherwise "Last, First".
                if (pto.getFirstName() == null || pto.getFirstName().length() == 0) {
                    patientName = pto.getLastName();
                } else {
                    patientName = String.format("%s, %s", pto.getLastName(), pto.getFirstName());
                }

                title.setText(patientName);
                details.setText(bdate);

                String ssn = "";
                String mrnPart = "";

                if (pto.getLastFourOfSSN() != null && pto.getLastFourOfSSN().length() > 0) {
                    ssn = ssn + String.format("%s: %s", "SSN", pto.getLastFourOfSSN());
                }

                // The comma goes in only when an SSN part already exists; with neither part the
                // status line is hidden.
                if (mrn != null && mrn.length() != 0) {
                    mrnPart = ssn.length() > 0 ? ", " : "";
                    mrnPart = mrnPart + String.format("%s: %s", "MRN", mrn);
                }

                String doneStatus = ssn + mrnPart;

                if (doneStatus.length() == 0) {
                    status.setVisibility(View.GONE);
                    status.setText("");
                } else {
                    status.setVisibility(View.VISIBLE);
                    status.setText(doneStatus);
                }
            } else if (type == offsets.CPTS_VIEW || type == offsets.ICDS_VIEW) {

                TextView shortLiteralDescription = (TextView) rowview.findViewById(R.id.drc_card_selectable_code_description);
                TextView title = (TextView) rowview.findViewById(R.id.drc_card_selectable_code_name);

                DRDTO_RefData code = getCode(i);
                title.setText(titleForItem(code, isCPT(i)));

                String codeText = code.getModifiers();
                // A non-empty modifiers string shows under the title; an empty one hides that
                // line.
                if (codeText.length() > 0) {
                    shortLiteralDescription.setVisibility(View.VISIBLE);
                    shortLiteralDescription.setText(codeText);
                } else {
                    shortLiteralDescription.setVisibility(View.GONE);
                }
            } else if (type == offsets.ICD_HEADER_VIEW || type == offsets.CPT_HEADER_VIEW) {
                TextView title = (TextView) rowview.findViewById(R.id.drc4_view_cpt_header_text);
                TextView add = (TextView) rowview.findViewById(R.id.drc4_view_cpt_header_add);
                // Uses the adapter's read-only snapshot to hide the Add label on both headers;
                // taps on headers are handled by CodeItemSelectedListener.
                if (isReadOnly) {
                    add.setVisibility(View.GONE);
                }
                if (type == offsets.ICD_HEADER_VIEW) {
                    title.setText("ICD Codes");
                } else {
                    title.setText("CPT Codes");
                }
            } else if (type == offsets.HELP_HEADER_VIEW) {
                TextView helper = (TextView) rowview.findViewById(R.id.drc4_view_help_header_text);
                // With no codes yet the tip points to Add; once any exist it points to long press.
                if (getHospitalization().getRound().getDiagnosis().size() + getHospitalization().getRound().getProcedure().size() == 0) {
                    helper.setText("Quick Tip: To add CPT or ICD codes, tap the 'Add' below");
                } else {
                    helper.setText("Quick Tip: To add modifiers, reorder, or delete a code, long press a code below");
                }
            }

            return rowview;
        }

        public String titleForItem(DRDTO_RefData code, boolean isCPT) {
            // A custom name wins for both kinds; otherwise ICD codes use the short name and CPT
            // codes the long name, falling back to the medium name when the long one is null or
            // empty.
            String codeText = code.getCustomName();
            if (codeText != null && codeText.length() > 0) {
                return String.format("%s - %s", code.getCode(), codeText);
            }
            if (!isCPT) {
                return String.format("%s - %s", code.getCode(), code.getShortName());
            } else {
                if (code.getLongName() != null && code.getLongName().length() > 0) {
                    return String.format("%s - %s", code.getCode(), code.getLongName());
                } else {
                    return String.format("%s - %s", code.getCode(), code.getMediumName());
                }
            }
        }

    }
}
