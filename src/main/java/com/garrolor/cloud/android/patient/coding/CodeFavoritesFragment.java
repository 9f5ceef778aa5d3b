/*
 * Lists the saved favorite CPT or ICD codes, with the type taken from the host
 * CodeSelectorActivity's isCPT, and shows an optional help row on top until the user has
 * long-pressed a favorite once. A tap hands the code to the activity and records the use. A long
 * press starts an action mode whose CodingCallback either deletes the favorite or starts a rename.
 * Rename is a round trip: editCodeTitle stores the favorite's index and asks the activity for a
 * title, then the activity's later call to updateCode saves it and rebuilds the list. The host
 * must be a CodeSelectorActivity, since every step casts getActivity() to it.
 */
package com.garrolor.cloud.android.patient.coding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.bo.DRBO_RefData;
import com.garrolor.cloud.android.business.bo.DRBO_RefDataFavorite;
import com.garrolor.cloud.android.business.bo.DRBO_Settings;
import com.garrolor.cloud.android.business.dto.DRDTO_RefData;
import com.garrolor.cloud.android.business.dto.DRDTO_Round;
import com.garrolor.cloud.android.business.dto.RefDataTypeEnum;
import com.garrolor.cloud.android.business.dto.RefDataTypePreciseEnum;
import com.garrolor.cloud.android.coding.CodingActionBarCallback;
import com.garrolor.cloud.android.common.BaseFragment;

import java.util.ArrayList;

public class CodeFavoritesFragment extends BaseFragment {


    /**
     * Bundle key under which currentEditTitlePosition survives recreation, so a rename started
     * before a rotation still finds its favorite.
     */
    private static final String CURRENT_EDIT_TITLE_POSITION = "CURRENT_EDIT_TITLE_POSITION";
    /**
     * -1 means no rename has been started yet.
     */
    private int currentEditTitlePosition = -1;

    /**
     * Expects editCodeTitle, or restored state, to have set currentEditTitlePosition first. The
     * new title goes onto the in-memory favorite and into storage keyed by its code, and refresh
     * then reloads the list from storage.
     */
    public void updateCode(String title){

        // currentEditTitlePosition is a position among the favorites, help header not counted, set
        // by editCodeTitle and restored after recreation, when the header may be gone.
        DRDTO_RefData code = adapter.items.get(currentEditTitlePosition);
        code.setCustomName(title);
        boolean isCPT = ((CodeSelectorActivity) getActivity()).isCPT();
        DRBO_RefDataFavorite.updateRefDataFavoriteTitle(code.getCode(), code.getCustomName(), isCPT);
        refresh();

    }

    /**
     * Rebuilds the adapter from storage, so it only works after onCreateView, while getView() is
     * non-null; the new adapter also re-reads whether the help header is still shown.
     */
    public void refresh(){
        View view  = getView();
        loadViewData(view);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_EDIT_TITLE_POSITION, currentEditTitlePosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // Inflate the layout for this fragment

        if(savedInstanceState != null){

            // Only the pending rename index is restored; the list itself is reloaded from storage
            // below.
            currentEditTitlePosition = savedInstanceState.getInt(CURRENT_EDIT_TITLE_POSITION);

        }

        View view = inflater.inflate(R.layout.drc_fragment_code_listing, container, false);

        loadViewData(view);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        getView();

    }

    /**
     * Runs on every create and refresh and replaces both the action-mode callback and the adapter,
     * so positions always refer to the freshly loaded list.
     */
    private void loadViewData(View view){

        // The callback forwards the action-mode buttons to _codingCallback below.
        _actionBarCallback = new CodingActionBarCallback();
        _actionBarCallback.setCallback(_codingCallback);

        ListView listView = (ListView) view.findViewById(R.id.drc_list_view);

        DRDTO_Round currentRound =  ((CodeSelectorActivity) getActivity()).getRound();
        boolean isCPT = ((CodeSelectorActivity) getActivity()).isCPT();

        adapter = new CodeFavoritesAdapter(currentRound, isCPT);
        listView.setAdapter(adapter);

        listView.setItemsCanFocus(false);
        listView.setOnItemClickListener(new SelectFavoriteListener());

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // the first row is the help header while this adapter shows it
                if(!adapter.showHelpHeader || position != 0)
                {
                    beginLongPress(position);
                    // Once this is set, later adapters start with showHelpHeader false, so the tip
                    // disappears at the next reload rather than immediately.
                    DRBO_Settings.setHasDoneLongPressFavorites(true);

                }

                // Returning true consumes the long press, including on the header row, so no click
                // follows it.
                return true;

            }
        });

    }

    /**
     * Rows are the favorites in the order the lookup returns them, shifted down by one while the
     * help header is shown: with 3 favorites and the header, getCount is 4 and row 1 maps to
     * items[0].
     */
    public class CodeFavoritesAdapter extends BaseAdapter {

        private ArrayList<DRDTO_RefData> items = new ArrayList<>();
        private static final int CODE_VIEW = 1;
        private static final int HELP_VIEW = 0;

        private boolean showHelpHeader = false;
        private boolean isEdit = false;
        private boolean isCPT = false;

        public CodeFavoritesAdapter(DRDTO_Round currentRound, boolean isCPT)
        {

            ArrayList<DRDTO_RefData> selectedItems = new ArrayList<>();

            String caseSearchId = "";

            if(isCPT)
            {
                selectedItems = DRBO_RefData.getCPTFavorites(RefDataTypePreciseEnum.RefDataTypeProcedure, caseSearchId);
            }
            else
            {
                selectedItems = DRBO_RefData.getICDFavorites(caseSearchId);
            }

            this.isCPT = isCPT;

            this.items.clear();

            this.items.addAll(selectedItems);

            // The header is shown only until the user has long-pressed a favorite once.
            showHelpHeader = !DRBO_Settings.hasDoneLongPressFavorites();

        }

        /**
         * Removes the first element equal to the given code; the caller must notify the adapter
         * afterwards.
         */
        public void removeItem(DRDTO_RefData currentCode){
            this.items.remove(currentCode);
        }



        @Override
        public int getCount() {
            // With no favorites the count is 0, so the help header never appears on an empty list.
            if(items.size()==0) return 0;
            return items.size() + (showHelpHeader ? 1 : 0);
        }

        @Override
        public Object getItem(int i) {

            if(showHelpHeader && i==0) return null;

            return items.get(i + (showHelpHeader ? -1 : 0));

        }

        @Override
        public long getItemId(int i) {

            // The header row gets id 0; code rows use their data id.
            if(showHelpHeader && i==0) return  0;
            return items.get(i + (showHelpHeader ? -1 : 0)).getDataId();

        }

        //item view types
        @Override
        public int getViewTypeCount() {
            return 1 + (showHelpHeader ? 1 : 0);
        }

        @Override
        public int getItemViewType(int i) {

            // Only row 0 can be the header; every other row is a code card.
            if(i==0 && showHelpHeader) return HELP_VIEW;

            return CODE_VIEW;
        }

        @Override
        public View getView(int i, View listItemView, ViewGroup viewGroup) {

            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            int type = getItemViewType(i);

            // A recycled view is reused as is, because the list only passes back a view of the
            // type this row reports.
            if (listItemView == null){

                switch (type) {

                    case HELP_VIEW:
                        listItemView = inflater.inflate(R.layout.drc4_view_help_header, null);
                        break;

                    case CODE_VIEW:
                        listItemView = inflater.inflate(R.layout.drc_card_selectable_code, null);
                        break;
                }

            }

            if(CODE_VIEW == type)
            {

                // getItem already applies the header offset, so the raw row index is passed
                // straight in.
                DRDTO_RefData code = (DRDTO_RefData) getItem(i);

                // The use count is recomputed against the host's current round on every bind;
                // isEdit stays false in this class.
                CodeSelectorActivity.CodeSelectorViewFormatter.setView(listItemView, getActivity(), code, isCPT, isEdit, true,
                        false, CodeSearchFragment.countUses(code,  ((CodeSelectorActivity) getActivity()).getRound(), isCPT));

            }
            else if(HELP_VIEW == type)
            {
                TextView helpHeaderText = (TextView) listItemView.findViewById(R.id.drc4_view_help_header_text);

                helpHeaderText.setText("Quick Tip: To modify a favorite, long press a code below");

            }


            return listItemView;
        }
    }

    private ActionMode mActionMode;

    private class SelectFavoriteListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            if(position < 0){
                return;
            }

            if(adapter.showHelpHeader)
            {

                // While the adapter shows it, row 0 is the help header, so a click on it does
                // nothing.
                if(position==0)
                {
                    return;
                }

            }

            // The adapter's getItem maps the row to its favorite, skipping the header.
            DRDTO_RefData code = (DRDTO_RefData) adapterView.getAdapter().getItem(position);

            useCode(code);

        }
    }

    /**
     * Hold the favorite picked by the last long press; the action-mode callbacks act on these
     * rather than on the code they are handed.
     */
    private DRDTO_RefData _code = null;
    private int _currentIndex = -1;

    /**
     * Ends any open action mode first so only one is active, then remembers both the raw row
     * position (header included) and the favorite at that row.
     */
    private void beginLongPress(int position){

        if(mActionMode != null){
           mActionMode.finish();
        }

         _actionBarCallback.setIsFavorites(true);

        mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(_actionBarCallback);

        _currentIndex = position;

        _code = (DRDTO_RefData) adapter.getItem(position);

    }

    /**
     * Takes a raw row position and stores it minus the header offset, e.g. row 2 with the header
     * shown becomes index 1, which updateCode later reads from items. The activity gets the
     * current custom name to prefill the prompt.
     */
    private void editCodeTitle(int position){

        this.currentEditTitlePosition = position - (adapter.showHelpHeader ? 1 : 0);
        DRDTO_RefData code = (DRDTO_RefData) adapter.getItem(position);

        ((CodeSelectorActivity) getActivity()).editTitle(code.getCustomName());

    }


    /**
     * Hands the code to the activity, records the use against its code and type, and redraws the
     * rows so their use counts are recomputed.
     */
    public void useCode(DRDTO_RefData currentCode){
        ((CodeSelectorActivity) getActivity()).useCode(currentCode, true);

        boolean isCPT = ((CodeSelectorActivity) getActivity()).isCPT();
        DRBO_RefDataFavorite.useRefDataFavorite(currentCode.getCode(), isCPT ? RefDataTypeEnum.RefDataCPT :  RefDataTypeEnum.RefDataICD);

        adapter.notifyDataSetChanged();

    }


    /**
     * Removes the favorite from the list and from storage and tells the activity so it can update
     * that code in the current collection. It then clears the long-press selection, whose index no
     * longer matches the shortened list.
     */
    public void removeFavorite(DRDTO_RefData currentCode){

        boolean isCPT = ((CodeSelectorActivity) getActivity()).isCPT();

        adapter.removeItem(currentCode);

        DRBO_RefDataFavorite.deleteRefDataFavoriteByCode(currentCode.getCode(), isCPT ? RefDataTypePreciseEnum.RefDataTypeProcedure :  RefDataTypePreciseEnum.RefDataTypeDiagnosis);
        ((CodeSelectorActivity) getActivity()).checkFavoritedRefInCurrentCollectionForFavorites(currentCode);

        adapter.notifyDataSetChanged();

        _code = null;
        _currentIndex = -1;

    }


    private CodeFavoritesAdapter adapter = null;

    private CodingActionBarCallback _actionBarCallback;

    /**
     * Only unfavorite and rename do anything, and both depend on an earlier beginLongPress having
     * set _code and _currentIndex.
     */
    private CodingActionBarCallback.CodingCallback _codingCallback = new CodingActionBarCallback.CodingCallback() {

        @Override
        public void callbackShown(CodingActionBarCallback callback) {}

        @Override
        public void callbackDismissed(CodingActionBarCallback callback) {}

        @Override
        public void favorite(DRDTO_RefData code) {}

        @Override
        public void unfavorite(DRDTO_RefData code) {
            // Uses _code from the long press, not the code argument.
            removeFavorite(_code);
            if(mActionMode != null){
                mActionMode.finish();
            }

        }

        @Override
        public void rename(DRDTO_RefData code) {

            // The action mode is closed before the title prompt opens. _currentIndex is still the
            // raw row position here, and editCodeTitle removes the header offset.
            if(mActionMode != null){
                mActionMode.finish();
            }

            editCodeTitle(_currentIndex);
        }

    };

}
