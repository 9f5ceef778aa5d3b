/*
 * Callback that the filter dialogs invoke on their host activity after they write a new setting.
 */
package com.garrolor.cloud.android.core.dialogs;

public interface IDialogFragmentRefresh {
	public void dialogFinishedRefresh();
}
