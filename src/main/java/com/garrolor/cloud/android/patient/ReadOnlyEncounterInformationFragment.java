/*
 * Shows the encounter information fragment with isReadOnly always returning true.
 */
package com.garrolor.cloud.android.patient;

public class ReadOnlyEncounterInformationFragment extends EncounterInformationFragment {

	@Override
	protected boolean isReadOnly() {
		return true;
	}
	
}
