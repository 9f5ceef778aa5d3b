/*
 * Confirmation dialog for logging off. The positive button calls doLogoff, which passes the host
 * activity to PinManager.logoff; the negative button only closes the dialog.
 */
package com.garrolor.cloud.android.core.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.garrolor.cloud.android.core.pin.PinManager;

/**
 * Asks the user to confirm logging off. Confirm logs off through PinManager, which deletes the
 * local data and relaunches the app at its startup screen. Cancel does nothing.
 */
public class LogoffDialogFragment extends DialogFragment {

	public LogoffDialogFragment() {
		super();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Builds on the activity, so the dialog must be created while the fragment is attached.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Log Off?");
		builder.setMessage("Logging off removes all patient data from this device. Anything that has not been synced yet will be lost.");
		// Cancel only dismisses.
		builder.setNegativeButton(getString(android.R.string.cancel), null);
		builder.setPositiveButton("Log Off", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Runs on the main thread when the user taps the button.
				doLogoff();
			}
		});
		return builder.create();
	}

	/**
	 * The activity is the context handed to PinManager; logoff relaunches the startup screen in a
	 * new task, which replaces every screen of the old one.
	 */
	protected void doLogoff() {
		// getActivity is null if the fragment has been detached by the time of the tap; then
		// nothing happens.
		if (getActivity() != null) {
			PinManager.logoff(getActivity());
		}
	}
}
