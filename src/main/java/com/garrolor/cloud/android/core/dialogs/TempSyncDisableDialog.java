/*
 * Shows a one-button informational dialog explaining that auto sync is temporarily disabled, that
 * manual sync still works, and that data can be lost without syncing. It reads and stores nothing,
 * so recreation rebuilds the same dialog.
 */
package com.garrolor.cloud.android.core.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Explain temp sync disable
 */
public class TempSyncDisableDialog extends DialogFragment {

    public TempSyncDisableDialog() {
        super();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Temp Sync Disable");
        builder.setMessage("You have disabled sync temporarily. You can still manually sync, but you won't auto sync until you re-enable sync. If you fail to sync, you WILL lose data if something happens to your device.");

        // The empty listener exists only to add an OK button; the dialog dismisses itself when it
        // is clicked.
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        return builder.create();
    }
}
