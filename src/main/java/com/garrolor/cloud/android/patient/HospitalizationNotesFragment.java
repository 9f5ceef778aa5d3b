/*
 * Shows the notes of the hospitalization held by the host HospitalizationInformationActivity, in a
 * list built in code. onCreateView builds a frame holding the list and an empty-state text, then
 * calls loadViewData. loadViewData reads the hospitalization from the activity and gives the list
 * a new adapter. refresh repeats that load on the existing view, which the host needs after the
 * notes change. The inner adapter works on the notes list it receives when it is built.
 */
package com.garrolor.cloud.android.patient;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garrolor.cloud.android.business.dto.DRDTO_Hospitalization;
import com.garrolor.cloud.android.business.dto.DRDTO_HospitalizationNote;
import com.garrolor.cloud.android.business.util.TimeController;
import com.garrolor.cloud.android.common.BaseFragment;

import java.util.ArrayList;

/**
 * Lists the notes of the host activity's hospitalization, each with its text and date. The notes
 * are the ones the hospitalization already holds; the host reloads them after a note is added
 * and then calls refresh.
 */
public class HospitalizationNotesFragment extends BaseFragment {

    /**
     * The adapter set by the latest load; each load replaces it.
     */
    private HospitalizationNotesAdapter adapter = null;

    public HospitalizationNotesFragment() {
        super();
    }

    /**
     * Rebuilds the adapter, so the fragment's view must already exist; before that, nothing
     * happens.
     */
    public void refresh() {
        View v = getView();
        if (v == null) {
            // getView is null before onCreateView and after the view is destroyed.
            return;
        }
        loadViewData(v);
    }

    /**
     * The view is built in code: a list, with a text shown in its place while there are no notes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());

        ListView list = new ListView(inflater.getContext());
        root.addView(list, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView empty = new TextView(inflater.getContext());
        empty.setText("There are no notes for this hospitalization");
        empty.setGravity(Gravity.CENTER);
        root.addView(empty, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The ListView shows this text in place of the list whenever its adapter has no rows.
        list.setEmptyView(empty);

        // The list is the first child; loadViewData finds it there.
        loadViewData(root);
        return root;
    }

    private void loadViewData(View v) {
        // Depends on the view built in onCreateView: a ViewGroup whose child 0 is the ListView.
        ListView list = (ListView) ((ViewGroup) v).getChildAt(0);
        // The host activity has to be a HospitalizationInformationActivity for this cast.
        DRDTO_Hospitalization h = ((HospitalizationInformationActivity) getActivity()).getHospitalization();

        // A new adapter is made on every load, so the list always shows the notes held right now.
        adapter = new HospitalizationNotesAdapter(h);
        // Setting a new adapter makes the list lay out its rows again from the new data.
        list.setAdapter(adapter);
    }

    public class HospitalizationNotesAdapter extends BaseAdapter {

        /**
         * Never null after construction.
         */
        private ArrayList<DRDTO_HospitalizationNote> notes = null;

        public HospitalizationNotesAdapter(DRDTO_Hospitalization hospitalization) {
            // A missing list becomes an empty one so that getCount never meets null.
            this.notes = hospitalization == null ? null : hospitalization.getNotes();
            if (this.notes == null) {
                this.notes = new ArrayList<DRDTO_HospitalizationNote>();
            }
        }

        @Override
        public int getCount() { return notes.size(); }

        @Override
        public Object getItem(int position) {
            // position runs from 0 to getCount() - 1.
            return notes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the note id.
            return notes.get(position).getNoteId();
        }

        /**
         * The first line is the note's text, the second its date, with the author when known.
         */
        @Override
        public View getView(int position, View v, ViewGroup parent) {

            //1. Create/Reuse View
            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                // This platform layout provides the text1 and text2 views used below.
                v = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            }

            DRDTO_HospitalizationNote note = (DRDTO_HospitalizationNote) getItem(position);

            ((TextView) v.findViewById(android.R.id.text1)).setText(note.getText() == null ? "" : note.getText());

            // Left empty when the note has no creation date.
            String date = note.getCreated() == null ? "" : TimeController.formatDateInLocal(note.getCreated());
            String author = note.getPhysicianFullName();
            if (author != null && author.length() > 0) {
                // Author A with date D gives "A on D"; author A with no date gives just A; with no
                // author, the date stands alone and may be empty.
                date = date.length() == 0 ? author : String.format("%s on %s", author, date);
            }
            ((TextView) v.findViewById(android.R.id.text2)).setText(date);

            // The view is returned whether it was reused or newly inflated.
            return v;
        }
    }
}
