/*
 * Provides the Search tab for picking codes. Pressing the keyboard search action runs doSearch().
 * It refuses input shorter than three characters. Otherwise it asks DRBO_RefData for procedures or
 * diagnoses, chosen by the host's isCPT(), and loads the matches into CodeSearchAdapter. Tapping a
 * row passes the code to CodeSelectorActivity.useCode. A long press stores the row's code in _code
 * and starts an action mode, whose CodingCallback toggles that code's favorite state. Until a
 * first long press is recorded in DRBO_Settings, the adapter may put a help header at position 0,
 * which shifts every list position one past its item index. The host must be a
 * CodeSelectorActivity.
 */
package com.garrolor.cloud.android.patient.coding;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.bo.DRBO_RefData;
import com.garrolor.cloud.android.business.bo.DRBO_Settings;
import com.garrolor.cloud.android.business.dto.DRDTO_RefData;
import com.garrolor.cloud.android.business.dto.DRDTO_Round;
import com.garrolor.cloud.android.business.dto.RefDataTypePreciseEnum;
import com.garrolor.cloud.android.coding.CodingActionBarCallback;
import com.garrolor.cloud.android.common.BaseFragment;

import java.util.ArrayList;

public class CodeSearchFragment extends BaseFragment {


    /**
     * Bundle key under which onSaveInstanceState stores currentSearch and onCreateView reads it
     * back.
     */
    private static final String CURRENT_SEARCH_STRING = "CURRENT_SEARCH_STRING";
    /**
     * The string last passed to doSearch(String); it starts empty, so the first load shows no
     * results.
     */
    private String currentSearch = "";
    private CodeSearchAdapter adapter = null;
    private CodingActionBarCallback _actionBarCallback;
    private ActionMode mActionMode;
    /**
     * Code chosen by the latest long press, set in beginLongPress and read by the favorite and
     * unfavorite callbacks.
     */
    private DRDTO_RefData _code = null;
    /**
     * Position of the long-pressed row as the list numbers it, so it includes the header offset
     * when the header is shown.
     */
    private int _currentIndex = -1;

    /**
     * Handles a tap on a result row by adding that code to the round through useCode.
     */
    private class SelectFavoriteListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


            if(position < 0)
            {
                return;
            }

            // Ignores taps on row 0 while no long press has been recorded, because the header
            // occupies that row then.
            if(DRBO_Settings.hasDoneLongPressOnSearchedCode() == false)
            {
                if(position == 0)
                {
                    return;
                }
            }
            // The setting can turn true while this adapter still shows its header, since the
            // header flag is read only when the adapter is built, so getItem can still return null
            // here.
            DRDTO_RefData item = (DRDTO_RefData) parent.getAdapter().getItem(position);
            // the help header row has no code behind it
            if(item == null)
            {
                return;
            }
            useCode(item);
        }
    }

    /**
     * Both favorite and unfavorite toggle _code, the item saved at long press, not their argument.
     * The toggle flips whatever state the code has, so one path serves both actions. Each action
     * then closes the action mode.
     */
    private CodingActionBarCallback.CodingCallback _codingCallback = new CodingActionBarCallback.CodingCallback() {

        @Override
        public void favorite(DRDTO_RefData item) {
            toggleFavorite(_code);
            if (mActionMode != null) {
                mActionMode.finish();
            }
        }

        @Override
        public void unfavorite(DRDTO_RefData item) {
            toggleFavorite(_code);
            if(mActionMode != null)
            {
                mActionMode.finish();
            }
        }

        @Override
        public void rename(DRDTO_RefData item) {
            if(mActionMode != null)
            {
                mActionMode.finish();
            }
        }
        @Override
        public void callbackDismissed(CodingActionBarCallback callback) {}

        @Override
        public void callbackShown(CodingActionBarCallback callback) {}
    };

    /**
     * Restores the saved search text into the field, makes the keyboard search action run the
     * validated doSearch(), then builds the list through loadViewData.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            currentSearch = savedInstanceState.getString(CURRENT_SEARCH_STRING);
        }
        View view = inflater.inflate(R.layout.drc_fragment_code_search, container, false);
        EditText editText = (EditText) view.findViewById(R.id.drc_search_codes);
        editText.setText(currentSearch);

        ((CodeSelectorActivity) getActivity()).addOnTextChangedListener(editText);
        ((EditText) view.findViewById(R.id.drc_search_codes)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the search action; any other action returns false and
                // gets the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch();
                    return true;
                }
                return false;
            }
        });

        loadViewData(view);


        return view;

    }


    /**
     * Creates a new action bar callback and adapter each time the view is built, so the header
     * decision is taken again from DRBO_Settings at that point.
     */
    private void loadViewData(View view)
    {
        _actionBarCallback = new CodingActionBarCallback();
        _actionBarCallback.setCallback(_codingCallback);

        ListView listView = (ListView) view.findViewById(R.id.drc_list_view);
        adapter = new CodeSearchAdapter();
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(false);
        listView.setOnItemClickListener(new SelectFavoriteListener());
        // An empty search is at most two characters long, so it skips the query and leaves the
        // list empty.
        doSearch("");
        listView.setLongClickable(true);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Same header guard as the tap listener; returning true consumes the long press so
                // nothing else handles it.
                if(DRBO_Settings.hasDoneLongPressOnSearchedCode() == false)
                {
                    if(position == 0)
                    {
                        return true;
                    }
                }

                // the help header row has no code behind it
                if(CodeSearchFragment.this.adapter.getItem(position) == null)
                {
                    return true;
                }

                // Records the first long press; the header disappears only when a later adapter is
                // built.
                DRBO_Settings.setHasDoneLongPressOnSearchedCode(true);

                beginLongPress(position);
                return true;
            }
        });
    }

    /**
     * Closes any open action mode first, so only one is active at a time. Requires a position
     * whose getItem is non-null, which the long-press listener checks before calling. The code's
     * current favorite flag goes to the callback through setIsSearch.
     */
    private void beginLongPress(int position)
    {

        if (mActionMode != null)
        {
            mActionMode.finish();
        }

        DRBO_Settings.setHasDoneLongPressOnSearchedCode(true);
        _currentIndex = position;


        DRDTO_RefData item = (DRDTO_RefData) adapter.getItem(position);
        _code = item;

        _actionBarCallback.setIsSearch(true, item.isFavorite());

        mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(_actionBarCallback);

    }

    @Override
    public void onResume() {
        super.onResume();
        // doSearch(String) needs the adapter created in onCreateView, so nothing runs before a
        // view exists.
        if(getView() == null)
        {
            return;
        }
        // Clears the results on every resume; the text in the search field is left as it was.
        doSearch("");

    }

    /**
     * Delegates to the activity with needsFinish false, then redraws the rows so their use counts
     * and grey titles reflect the addition.
     */
    public void useCode(final DRDTO_RefData code)
    {

        ((CodeSelectorActivity) getActivity()).useCode(code, false);
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString(CURRENT_SEARCH_STRING, currentSearch);
    }

    /**
     * Counts the entries in the round's procedure or diagnosis list whose guid equals item's;
     * locally deleted entries count too. If two entries share item's guid, the result is 2; if
     * none do, it is 0.
     */
    public static int countUses(DRDTO_RefData item, DRDTO_Round round, boolean isCPT) {
        int count = 0;
        for (DRDTO_RefData code : (isCPT ? round.getProcedure() : round.getDiagnosis())) {
            if (code.getGuid().equals(item.getGuid())) {
                count += 1;
            }
        }
        return count;
    }

    public class CodeSearchAdapter extends BaseAdapter {

        /**
         * Fixed at construction: true only while no long press has been recorded.
         */
        private boolean showHelpHeader = false;
        /**
         * View type ids for getItemViewType; HELP_VIEW is returned only for row 0 while the header
         * is shown.
         */
        private static final int HELP_VIEW = 0;
        private static final int CODE_VIEW = 1;
        private boolean isEdit = false;
        private boolean isCPT = false;
        private ArrayList<DRDTO_RefData> items = new ArrayList<DRDTO_RefData>();

        public CodeSearchAdapter() {


            showHelpHeader = !DRBO_Settings.hasDoneLongPressOnSearchedCode();
        }

        public void setItems(ArrayList<DRDTO_RefData> items) {
            this.items.clear();
            this.items.addAll(items);
        }

        public void removeItem(DRDTO_RefData item) {
            this.items.remove(item);
        }

        @Override
        public int getCount() {
            // With no results the list is empty and the header is hidden as well.
            if (items.size() == 0) {
                return 0;
            }

            if(showHelpHeader)
            {
                // One extra row for the header, so 5 results give 6 rows.
                return items.size() + 1;
            }

            return items.size();
        }

        @Override
        public Object getItem(int position) {

            if(showHelpHeader)
            {
                if(position == 0)
                {
                    return null;
                }

                position -= 1;
            }

            return items.get(position);
        }

        @Override
        public long getItemId(int position) {

            // The header row gets id 0; other rows use the code's data id.
            if(showHelpHeader)
            {
                if(position == 0)
                {
                    return 0;
                }

                position -= 1;
            }

            return items.get(position).getDataId();
        }

        public int getViewTypeCount() {
            int count = 1;
            if(showHelpHeader)
            {
                count++;
            }
            return count;
        }

        public int getItemViewType(int position) {
            if (position == 0) {

                if(showHelpHeader)
                {
                    return HELP_VIEW;
                }
            }
            return CODE_VIEW;
        }

        /**
         * Reuses convertView when the list supplies one and inflates only otherwise. A code row
         * gets its use count from the host's round before CodeSelectorViewFormatter renders it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            int type = getItemViewType(position);
            View view = convertView;
            if (view == null) {
                switch (type) {
                    case CODE_VIEW:
                        view = inflater.inflate(R.layout.drc_card_selectable_code, null);
                        break;
                    case HELP_VIEW:
                        view = inflater.inflate(R.layout.drc4_view_help_header, null);
                        break;
                }
            }

            if (CODE_VIEW == type) {
                DRDTO_RefData item = (DRDTO_RefData) getItem(position);
                int uses = countUses(item, ((CodeSelectorActivity) getActivity()).getRound(), item.isCPT());
                CodeSelectorActivity.CodeSelectorViewFormatter.setView(view, getActivity(), item, item.isCPT(), isEdit, true, true, uses);
            }
            else if (type == HELP_VIEW)
            {
                TextView label = (TextView) view.findViewById(R.id.drc4_view_help_header_text);
                label.setText("Quick Tip: To favorite a code, long press a code below");
            }
            return view;
        }

    }

    /**
     * The activity persists the change and flips the flag on item; the refresh then redraws the
     * [Favorite] label.
     */
    private void toggleFavorite(final DRDTO_RefData item) {
        ((CodeSelectorActivity) getActivity()).toggleCodeAsFavorite(item);
        adapter.notifyDataSetChanged();
    }


    /**
     * Reads the field directly. "ab" shows an alert and returns without searching. "abc" hides the
     * current edit text and runs the search.
     */
    private void doSearch()
    {
        EditText editText = (EditText)getView().findViewById(R.id.drc_search_codes);
        String search = editText.getText().toString();
        if(search.length() < 3)
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setMessage("Please provide at least three characters");
            alertDialogBuilder.setTitle("Search to short");
            AlertDialog dialog = alertDialogBuilder.create();
            dialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                }
            });
            dialog.show();
            return;
        }
        ((CodeSelectorActivity)getActivity()).hideCurrentEditText();
        doSearch(search);
    }

    private void doSearch(String search) {
        currentSearch = search;
        boolean isCPT = ((CodeSelectorActivity)getActivity()).isCPT();

        ArrayList<DRDTO_RefData> searchItems = new ArrayList<DRDTO_RefData>();
        // Strings of two or fewer characters skip the query and leave searchItems empty, so the
        // adapter is cleared.
        if (currentSearch.length() > 2) {
            searchItems = DRBO_RefData.search(currentSearch, (isCPT ? RefDataTypePreciseEnum.RefDataTypeProcedure : RefDataTypePreciseEnum.RefDataTypeDiagnosis));
        }

        adapter.setItems(searchItems);
        adapter.notifyDataSetChanged();
    }
}
