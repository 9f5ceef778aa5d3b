/*
 * Shows a one-button alert warning that auto sync is still disabled and no sync has run for a
 * while. It holds no state and reads no settings, so recreation simply rebuilds the same text.
 */
package com.garrolor.cloud.android.core.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Warns that auto sync is still disabled
 */
public class TempSyncWarningDialog extends DialogFragment {

    public TempSyncWarningDialog() {
        super();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Temp Sync Block Enabled");
        builder.setMessage("Auto sync still disabled, you haven't synced in awhile!");

        // The listener does nothing; pressing OK only dismisses the dialog.
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        return builder.create();
    }
}
