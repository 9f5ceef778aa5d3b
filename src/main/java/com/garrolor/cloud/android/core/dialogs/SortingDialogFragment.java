/*
 * Lets the user pick one of five patient list sort orders in a single-choice dialog and saves the
 * choice to the settings. Each row index maps to one sort enum value: 0 is unsorted (labelled
 * Hospitalization Date), 1 and 2 are last name ascending and descending, 3 and 4 are room number
 * ascending and descending. The picked index is kept in a field that survives recreation through
 * the saved state bundle. It is written to settings only when OK is pressed, and the hosting
 * activity is then asked to refresh.
 */
package com.garrolor.cloud.android.core.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.garrolor.cloud.android.business.bo.DRBO_Settings;
import com.garrolor.cloud.android.business.dto.PatientsSortViewTypeEnum;

public class SortingDialogFragment extends DialogFragment {
    /**
     * A value of -1 leaves no row checked; it stays -1 if the stored sort type matches none of the
     * five values, and setSetting then changes nothing.
     */
    private int selectedIndex = -1;
    private static final String SELECTED_INDEX = "SELECTED_INDEX";

    public SortingDialogFragment() {
        super();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps an unconfirmed pick across recreation, so onCreateDialog restores it instead of
        // the stored setting.
        outState.putInt(SELECTED_INDEX, selectedIndex);
    }

    /**
     * Index 3, for example, stores RoomNumberAsc; an index outside 0 to 4 leaves the setting as it
     * was.
     */
    private void setSetting() {
        if (selectedIndex == 0)
            DRBO_Settings.setPatientViewSortType(PatientsSortViewTypeEnum.PatientsSortViewTypeUnsorted);

        if (selectedIndex == 1)
            DRBO_Settings.setPatientViewSortType(PatientsSortViewTypeEnum.PatientsSortViewTypeLastNameAsc);

        if (selectedIndex == 2)
            DRBO_Settings.setPatientViewSortType(PatientsSortViewTypeEnum.PatientsSortViewTypeLastNameDesc);

        if (selectedIndex == 3)
            DRBO_Settings.setPatientViewSortType(PatientsSortViewTypeEnum.PatientsSortViewTypeRoomNumberAsc);

        if (selectedIndex == 4)
            DRBO_Settings.setPatientViewSortType(PatientsSortViewTypeEnum.PatientsSortViewTypeRoomNumberDesc);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The label order must match the index mapping here and in setSetting, or a different sort
        // is saved than the one shown.
        final String[] choices = new String[]{"Hospitalization Date", "Last Name Asc", "Last Name Desc", "Room Number Asc", "Room Number Desc"};

        // A saved index takes priority over the stored setting, so a rotated dialog keeps the
        // user's unconfirmed pick.
        if (savedInstanceState != null)
            selectedIndex = savedInstanceState.getInt(SELECTED_INDEX);
        else if (DRBO_Settings.getPatientViewSortType() == PatientsSortViewTypeEnum.PatientsSortViewTypeUnsorted)
            selectedIndex = 0;
        else if (DRBO_Settings.getPatientViewSortType() == PatientsSortViewTypeEnum.PatientsSortViewTypeLastNameAsc)
            selectedIndex = 1;
        else if (DRBO_Settings.getPatientViewSortType() == PatientsSortViewTypeEnum.PatientsSortViewTypeLastNameDesc)
            selectedIndex = 2;
        else if (DRBO_Settings.getPatientViewSortType() == PatientsSortViewTypeEnum.PatientsSortViewTypeRoomNumberAsc)
            selectedIndex = 3;
        else if (DRBO_Settings.getPatientViewSortType() == PatientsSortViewTypeEnum.PatientsSortViewTypeRoomNumberDesc)
            selectedIndex = 4;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Sorting");
        // Tapping a row only updates the field; if the dialog is dismissed without OK, the setting
        // is unchanged.
        builder.setSingleChoiceItems(choices, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int choice) {
                selectedIndex = choice;
            }
        });

        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Saves first so the activity reads the new sort type when it refreshes.
                setSetting();
                doneWithRefresh();
            }
        });

        return builder.create();
    }

    /**
     * An activity that does not implement IDialogFragmentRefresh gets no callback.
     */
    public void doneWithRefresh() {
        if (getActivity() instanceof IDialogFragmentRefresh)
            ((IDialogFragmentRefresh) getActivity()).dialogFinishedRefresh();
    }
}
