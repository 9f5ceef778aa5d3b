/*
 * Information dialog with a title, a fixed message and a single OK button. It keeps no data of its
 * own, so rebuilding it through onCreateDialog gives the same dialog.
 */
package com.garrolor.cloud.android.patient.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Tells the user that media are uploaded over Wi-Fi only. Shows fixed text; the dialog holds no
 * state and the OK button just closes it.
 */
public class NoWiFiForMediaUploadDialogFragment extends DialogFragment {

	public NoWiFiForMediaUploadDialogFragment() {
		super();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the base class state is saved; this dialog has nothing of its own to keep.
		super.onSaveInstanceState(outState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The dialog is built on the host activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Wi-Fi Only Upload");
		builder.setMessage("Pictures are uploaded only when you are connected to Wi-Fi. Until then they stay on this device. You can allow uploads over mobile data in the Media Sync settings.");
		builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

			// Left empty because AlertDialog dismisses itself after any button tap, which is all
			// OK needs to do.
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		// The DialogFragment owns the created dialog and calls onCreateDialog again to rebuild it
		// when the fragment is recreated.
		return builder.create();
	}

}
