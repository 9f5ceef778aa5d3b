/*
 * Asks whether a new image is a face sheet or an ordinary picture and reports the choice to
 * HospitalizationInformationActivity.addPictureFinished as code 1 or 2. Any other host gets
 * nothing, and closing the dialog without pressing a button reports nothing either.
 */
package com.garrolor.cloud.android.patient.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.garrolor.cloud.android.patient.HospitalizationInformationActivity;

public class PictureTypeDialogFragment extends DialogFragment {

	
	public PictureTypeDialogFragment() {
	}
	
	/**
	 * Handle the selection of face sheet type is it appropriate... 
	 */
	protected void doFaceSheet() {
		// Code 1 means face sheet.
		if (getActivity() instanceof HospitalizationInformationActivity) {
			((HospitalizationInformationActivity) getActivity()).addPictureFinished(1);
		}
	}
	
	/**
	 * Handle the response of a picture...
	 */
	protected void doPicture() {
		// Code 2 means ordinary picture.
		if (getActivity() instanceof HospitalizationInformationActivity) {
			((HospitalizationInformationActivity) getActivity()).addPictureFinished(2);
		}
		
	}

	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setTitle("Picture Type");
		builder.setPositiveButton("Facesheet", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doFaceSheet();
			}
		});
		// The negative button carries the second choice here, not a cancel, so neither button
		// leaves the host without a result.
		builder.setNegativeButton("Picture", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doPicture();
			}
		});
		
		AlertDialog dlg = builder.create();
		return dlg;
	}
}
