/*
 * Lets the user change the app PIN in three stages on one text field: confirm the current PIN,
 * enter a new one, then re-enter it. Each menu tap runs doPINCheck, which reads and clears the
 * field, then advances or resets the stage held in hasConfirmedExistingPIN and timesPinChecked.
 * The hint and the menu title are picked from those two fields, and invalidateOptionsMenu makes
 * both refresh. When the two new entries match, the database is rekeyed from the new PIN and the
 * screen closes.
 */
package com.garrolor.cloud.android.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.bo.DRBO_Settings;
import com.garrolor.cloud.android.business.bo.DatabaseUtil;
import com.garrolor.cloud.android.business.bo.SqlController;
import com.garrolor.cloud.android.common.BaseFragmentCloudActivity;
import com.garrolor.cloud.android.core.pin.PinManager;

public class PINSettingsActivity extends BaseFragmentCloudActivity {
	private static final String HAS_CONFIRMED_PIN = "HAS_CONFIRMED_PIN";
	/**
	 * False until the current PIN is accepted; once true it stays true for the life of the screen,
	 * and later mismatches only move timesPinChecked.
	 */
	private boolean hasConfirmedExistingPIN = false;

	private static final String TIMES_PIN_CHECKED = "TIMES_PIN_CHECKED";
	/**
	 * Once the current PIN is confirmed, this is 0 when the new PIN is expected and 1 when its
	 * confirmation is expected; doPINCheck throws on any other value.
	 */
	private int timesPinChecked = 0;

	private static final String TEMP_PIN = "TEMP_PIN";
	/**
	 * First entry of the new PIN, held until the second entry is compared with it; reset to an
	 * empty string on a mismatch.
	 */
	private String tempPin = "";

	private static final String ENTERED_PIN = "ENTERED_PIN";

	static public Intent getIntentToStartActivity(Context context) {
		return new Intent(context, PINSettingsActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PinManager.sentToForeground(this);
		setContentView(R.layout.drc_activity_change_pin_layout);

		String enteredPIN = "";
		
		// Restores the stage and any half-typed text after a recreation such as a rotation, so the
		// user resumes at the same step.
		if (savedInstanceState != null) {
			enteredPIN = savedInstanceState.getString(ENTERED_PIN);
			this.timesPinChecked = savedInstanceState.getInt(TIMES_PIN_CHECKED);
			this.tempPin = savedInstanceState.getString(TEMP_PIN);
			this.hasConfirmedExistingPIN = savedInstanceState.getBoolean(HAS_CONFIRMED_PIN);
		}
		setPINEntryHint();
		
		((EditText) findViewById(R.id.drc_app_pin_text)).setText(enteredPIN);
	}

	private void setPINEntryHint() {
		// Same three-way test as in onCreateOptionsMenu, so the hint and the menu title always
		// name the same stage.
		if (!hasConfirmedExistingPIN) {
			((EditText) findViewById(R.id.drc_app_pin_text)).setHint("Enter Current PIN");
		} else if (timesPinChecked == 0) {
			((EditText) findViewById(R.id.drc_app_pin_text)).setHint("Enter New PIN");
		} else {
			((EditText) findViewById(R.id.drc_app_pin_text)).setHint("Confirm New PIN");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Inflate the menu from xml.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.drc_menu_single_item, menu);

		// This runs again on every invalidateOptionsMenu call from doPINCheck, so the hint is
		// refreshed together with the title.
		setPINEntryHint();

		if (!hasConfirmedExistingPIN) {
			menu.findItem(R.id.drc_menu_single_item_menu).setTitle("Confirm PIN");
		} else if (timesPinChecked == 0) {
			menu.findItem(R.id.drc_menu_single_item_menu).setTitle("Save PIN");
		} else {
			menu.findItem(R.id.drc_menu_single_item_menu).setTitle("Confirm PIN");
		}

		return true;
	}

	/**
	 * Event Handling for Individual menu item selected Identify single menu
	 * item by it's id
	 * */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		// The single menu item is the only action; every stage is driven from doPINCheck.
		case R.id.drc_menu_single_item_menu:
			doPINCheck();
			return true;

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the typed text along with the stage fields; onCreate puts it back into the field.
		String enteredPIN = ((EditText) findViewById(R.id.drc_app_pin_text)).getText().toString();
		outState.putString((ENTERED_PIN), enteredPIN);

		outState.putString(TEMP_PIN, this.tempPin);
		outState.putInt((TIMES_PIN_CHECKED), timesPinChecked);
		outState.putBoolean(HAS_CONFIRMED_PIN, hasConfirmedExistingPIN);
	}

	/**
	 * Applies the confirmed new PIN: the same hashed value is given to DatabaseUtil.rekey and
	 * SqlController, then the plain PIN is stored in settings. It always returns true.
	 */
	private boolean loginWithPIN(String pin) {
		((EditText) findViewById(R.id.drc_app_pin_text)).setText("");

		// The key is derived as the PIN screens derive it: hashPIN already gives the Base64 key.
		String key = DRBO_Settings.hashPIN(pin);
		DatabaseUtil.rekey(key);
		SqlController.setEncryptionKey(key);
		// Stored as AppPINFragment stores it, for its change screen to compare.
		DRBO_Settings.setAppPIN(pin);

		return true;
	}

	/**
	 * Shows a cancelable alert with one OK button; the button's listener does nothing, so tapping
	 * it only dismisses the dialog.
	 */
	private void message(String title, String text) {
		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(PINSettingsActivity.this).create();
		alertDialog.setCancelable(true);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		// Setting Dialog Title
		alertDialog.setTitle(title);

		// Setting Dialog Message
		alertDialog.setMessage(text);

		// Showing Alert Message
		alertDialog.show();
	}

	/**
	 * True when DatabaseUtil.isKey accepts the hashPIN value of the typed PIN, the same kind of
	 * value loginWithPIN installs as the key.
	 */
	private boolean isCurrentPINValid(String pin) {
		return DatabaseUtil.isKey(DRBO_Settings.hashPIN(pin));
	}

	private void doPINCheck() {
		// Trimmed, so " 1234 " counts as "1234"; the field is cleared right after, whatever the
		// outcome.
		String currentPIN = ((EditText) findViewById(R.id.drc_app_pin_text)).getText().toString().trim();
		((EditText) findViewById(R.id.drc_app_pin_text)).setText("");

		// A wrong current PIN only shows a dialog and leaves the stage unchanged.
		if (!hasConfirmedExistingPIN) {
			if (isCurrentPINValid(currentPIN)) {
				hasConfirmedExistingPIN = true;
				// Starts the new-PIN stage at its first entry; the menu rebuild then shows "Save
				// PIN" with the hint "Enter New PIN".
				this.timesPinChecked = 0;
				this.invalidateOptionsMenu();

			} else {
				message("PIN does not match", "The PIN you entered is not your current PIN");
			}

		} else {
			switch (this.timesPinChecked) {
			case 0:
				// This is the first PIN, just move it along to the next field.
				if (currentPIN.length() < 4) {
					// At least four characters are needed after trimming: "123" stays in this
					// stage with the dialog, while "1234" moves on.
					message("PIN too short", "The PIN you entered is too short.");
					setPINEntryHint();
				} else {
					this.timesPinChecked = 1;
					this.invalidateOptionsMenu();
					// Kept for the comparison; for example "1234" here followed by "1243" on the
					// next call fails and returns to this stage with tempPin cleared.
					tempPin = currentPIN;
					setPINEntryHint();
				}
				break;

			case 1:
				// Reset before comparing, so a mismatch restarts at the new-PIN entry, not at the
				// current-PIN check.
				this.timesPinChecked = 0;
				// Need to check against the first PIN
				
				if (!currentPIN.equals(tempPin)) {
					tempPin = "";
					// the two PINs do not match
					message("PIN does not match","The PIN you reentered does not match. Please retry");
					this.invalidateOptionsMenu();
					setPINEntryHint();
					
				} else {
					setPINEntryHint();
					// Rekeys with the confirmed PIN before finish closes the screen.
					loginWithPIN(currentPIN);
					
					this.finish();
				}
				break;

			default:
				// Only reachable if timesPinChecked holds a value other than 0 or 1, which nothing
				// in this class assigns.
				throw new RuntimeException();
			}
		}

	}
}
