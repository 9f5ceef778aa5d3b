/*
 * Screen that lists the groups passed in its intent, above a line describing the search. Tapping a
 * row opens a confirmation, and confirming calls doJoinGroup. doJoinGroup gives the join loader
 * the group's guid and starts a load. onLoadFinished hides the loading view, restarts the loader,
 * and passes the response to createGroupRequestFinished, which stores the group settings and
 * routes the user on. The loader must be set up in onCreate before doJoinGroup can fetch it.
 * createGroupRequestFinished is static and takes any Activity, so other registration screens can
 * reuse it.
 */
package com.garrolor.cloud.android.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.bo.DRBO_Settings;
import com.garrolor.cloud.android.business.bo.DRBO_Subscription;
import com.garrolor.cloud.android.business.bo.DatabaseUtil;
import com.garrolor.cloud.android.business.dto.DRDTO_Credentials;
import com.garrolor.cloud.android.business.dto.DRDTO_Group;
import com.garrolor.cloud.android.business.loaders.AppLoginResult;
import com.garrolor.cloud.android.business.loaders.AppRegistrationLoader;
import com.garrolor.cloud.android.business.otto.LoginMessage;
import com.garrolor.cloud.android.business.parsers.DRP_Credentials;
import com.garrolor.cloud.android.business.util.DRLog;
import com.garrolor.cloud.android.business.util.GeneralUtilities;
import com.garrolor.cloud.android.business.util.UIUtil;
import com.garrolor.cloud.android.business.util.Util;
import com.garrolor.cloud.android.core.AppStartupActivity;
import com.garrolor.cloud.android.core.BaseNonPINActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the groups found for the user's search. Tapping a group asks to join it; the answer is
 * routed on like the other registration screens do.
 */
public class FoundGroupsActivity extends BaseNonPINActivity implements LoaderManager.LoaderCallbacks<AppLoginResult> {

	/**
	 * Intent extra keys, used by getIntentToStartActivity to write and by onCreate to read.
	 */
	private static final String FOUND_GROUPS = "FOUND_GROUPS";
	private static final String SEARCH_GROUP = "SEARCH_GROUP";
	/**
	 * Loader id; onCreateLoader and doJoinGroup must use the same value.
	 */
	private static final int JOIN_GROUP_LOADER = 1;

	/**
	 * Never null after onCreate, so the adapter and click listener can use it directly.
	 */
	private ArrayList<DRDTO_Group> groups = null;
	/**
	 * May be null when the intent has no search group; getSearchDescription checks for that.
	 */
	private DRDTO_Group searchGroup = null;

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, not only at creation.
		DatabaseUtil.checkForPrePINSetDatabases();
	}

	@Override
	public boolean disableBackButton() {
		// Back returns to the search screen.
		return false;
	}

	/**
	 * @param groups the groups found
	 * @param searchGroup the name and city that were searched for
	 */
	public static Intent getIntentToStartActivity(Context c, ArrayList<DRDTO_Group> groups, DRDTO_Group searchGroup) {
		Intent intent = new Intent(c, FoundGroupsActivity.class);
		// Both values travel as Parcelables in the intent.
		intent.putParcelableArrayListExtra(FOUND_GROUPS, groups);
		intent.putExtra(SEARCH_GROUP, searchGroup);
		return intent;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that onCreate can restore the loading view after the activity is recreated.
		UIUtil.saveIsViewLoading(this, outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DatabaseUtil.checkForPrePINSetDatabases();

		// The groups come from the intent, so they are there again after recreation.
		groups = getIntent().getParcelableArrayListExtra(FOUND_GROUPS);
		if (groups == null) {
			groups = new ArrayList<DRDTO_Group>();
		}
		searchGroup = getIntent().getParcelableExtra(SEARCH_GROUP);

		setTitle("Groups Found");

		// The base class has already set the blank layout; the explanation and the list are built
		// in code and placed in its frame.
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Converts 16 density-independent pixels to pixels; for example, density 2.0 gives 32.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);

		TextView message = new TextView(this);
		message.setText(getSearchDescription());
		message.setPadding(padding, padding, padding, padding);
		layout.addView(message, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		ListView list = new ListView(this);
		list.setAdapter(new FoundGroupsAdapter());
		list.setOnItemClickListener(new SelectGroupListener());
		// Height 0 with weight 1 makes the list take all the space left below the message.
		layout.addView(list, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		((ViewGroup) findViewById(R.id.blank_frame)).addView(layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// After recreation, shows the loading view again if it was showing when the state was
		// saved.
		UIUtil.checkLoadingViewVisibility(this, UIUtil.getLoadingText(savedInstanceState), UIUtil.getIsViewLoading(savedInstanceState));
		// Reconnects to the existing loader after recreation, or creates one through
		// onCreateLoader; doJoinGroup depends on the loader existing.
		getSupportLoaderManager().initLoader(JOIN_GROUP_LOADER, null, this);
	}

	private String getSearchDescription() {
		String name = searchGroup == null ? null : searchGroup.getGroupName();
		String city = searchGroup == null ? null : searchGroup.getGroupCity();
		String searched = "";
		if (name != null && name.length() > 0) {
			// For example, name N with city C gives " for "N" in C"; name N with no city gives "
			// for "N""; with no name nothing is added, even when a city is known.
			searched = (city != null && city.length() > 0) ?
					String.format(" for \"%s\" in %s", name, city) :
					String.format(" for \"%s\"", name);
		}
		return String.format("These groups were found%s. Tap your group to ask to join it.", searched);
	}

	/**
	 * Asks before joining, since the group's administrator is sent the request.
	 */
	private void promptToJoinGroup(final DRDTO_Group group) {
		// Cancelable, so Back closes the dialog without joining.
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setCancelable(true);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Join", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The dialog closes before the join begins and the loading view appears.
				alertDialog.dismiss();
				doJoinGroup(group);
			}
		});

		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
			}
		});

		alertDialog.setTitle("Join Group");
		alertDialog.setMessage(String.format("Would you like to join %s?", group.getGroupName()));

		alertDialog.show();
	}

	private void doJoinGroup(DRDTO_Group group) {
		// When offline, this returns before the loading view is shown.
		if (!GeneralUtilities.canAccessNetworkWithAlertIfNot(this)) return;

		// Stays visible until onLoadFinished hides it.
		UIUtil.checkLoadingViewVisibility(this, "Joining Group...", true);

		// The group is identified by its server guid.
		((AppRegistrationLoader)getSupportLoaderManager().<AppLoginResult>getLoader(JOIN_GROUP_LOADER)).setJoinGroup(group.getServerGuid());
		// Marks the loader's content as changed; a started loader then loads again, and the result
		// arrives in onLoadFinished.
		getSupportLoaderManager().getLoader(JOIN_GROUP_LOADER).onContentChanged();
	}

	/**
	 * Handles the answer to creating a group (and, from this screen, to joining one). Both answer
	 * with the user's account, now carrying the group. A non-200 status or a missing response shows
	 * the access error, and an answer for a user who is not logged in shows an alert. On code "S" the group and
	 * approval settings are stored and the user is routed on: to verify the account if that is
	 * still missing, to wait for the group's approval if that is still missing, and otherwise to
	 * the app's startup screen. Any other code shows an error.
	 */
	public static void createGroupRequestFinished(JSONObject result, int statusCode, boolean loggedIn, Activity activity) throws JSONException {
		// A null response (no connection, or a body that is not JSON) is treated as an access error.
		if (statusCode != 200 || result == null) {
			UIUtil.genericAccessError(activity, statusCode);
			return;
		}

		// The same check as for a group search.
		if (!loggedIn) {
			UIUtil.alertViewWithTitle("Not logged in", "", activity);
			return;
		}

		// A missing or JSON-null code falls through to the generic error. Only "S" counts as
		// success.
		String code = result.isNull("code") ? null : result.getString("code");
		// The credentials are parsed only for code "S"; any other code leaves them null.
		DRDTO_Credentials credentialData = "S".equals(code) ? DRP_Credentials.parseCredential(result) : null;
		if (credentialData == null) {
			UIUtil.alertViewWithTitle("Unknown Error", "Unknown Error", activity);
			return;
		}

		// All settings are stored before routing, because every branch below reads them back
		// from DRBO_Settings.
		DRBO_Settings.setGroupGuid(credentialData.getGroupGuid());
		DRBO_Settings.setGroupApproved(credentialData.isGroupMembershipApproved());
		DRBO_Settings.setIsAccountApproved(credentialData.isApproved());
		DRBO_Subscription.setSubscriptionJSONData(result);

		// The order matches the other registration screens: group, then account verification,
		// then group approval.
		if (!DRBO_Settings.isInGroup()) {
			UIUtil.alertViewWithTitle("Unknown Error", "Unknown Error", activity);
		} else if (!DRBO_Settings.isAccountApproved()) {
			// This activity is not finished, so Back from the verify screen returns here.
			activity.startActivityForResult(VerifyAccountActivity.getIntentToStartActivity(activity), SHOW);
		} else if (!DRBO_Settings.isGroupApproved()) {
			activity.startActivityForResult(AwaitingGroupMembershipApprovalActivity.getIntentToStartActivity(activity), SHOW);
		} else {
			AppStartupActivity.relaunch(activity);
			// Finished so that back does not return to the registration screens.
			activity.finish();
		}
	}

	@Override
	public Loader<AppLoginResult> onCreateLoader(int id, Bundle args) {
		if(id == JOIN_GROUP_LOADER){
			DRLog.i("GarroLor", "Create Join Group Loader...");
			// Any other id returns null; this screen only ever asks for JOIN_GROUP_LOADER.
			return new AppRegistrationLoader(this);
		} else {
			return null;
		}
	}

	@Override
	public void onLoadFinished(Loader<AppLoginResult> loader, AppLoginResult result) {
		try {
			UIUtil.checkLoadingViewVisibility(this, "", false);
			// May be null; createGroupRequestFinished treats a null response as an access error.
			JSONObject json = result.getData();

			// The data and status code are read from result before this restart. The restart swaps
			// in a fresh loader, so the next join configures a new instance and this result is not
			// delivered again.
			getSupportLoaderManager().restartLoader(JOIN_GROUP_LOADER, null, this);

			// A join is answered like a create, so the same handling routes the user on.
			createGroupRequestFinished(json, result.getStatusCode(), result.wasLoggedIn(), this);
		} catch (JSONException e) {
			// A JSON failure is only logged. The loading view is already hidden and the loader
			// already restarted, so the user can try the join again.
			e.printStackTrace();
		}

		// Posted after every finished load, even when the JSON failed to parse.
		Util.bus().post(new LoginMessage());
	}

	@Override
	public void onLoaderReset(Loader<AppLoginResult> loader) {
		// Nothing is held that needs releasing here.
		DRLog.i("GarroLor", "FoundGroupsActivity onLoaderReset");
	}

	private class SelectGroupListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions outside the groups list are ignored.
			if (position < 0 || position >= groups.size()) {
				return;
			}
			promptToJoinGroup(groups.get(position));
		}
	}

	/**
	 * One row per group: its name, then its city and administrator.
	 */
	private class FoundGroupsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the position in the groups list.
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			if (v == null) {
				v = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
			}

			DRDTO_Group group = groups.get(position);
			((TextView) v.findViewById(android.R.id.text1)).setText(group.getGroupName());

			String city = group.getGroupCity() == null ? "" : group.getGroupCity();
			String admin = group.getAdminName();
			if (admin != null && admin.length() > 0) {
				// For example, city C with admin A gives "C - Admin: A"; with no city it gives
				// "Admin: A"; with no admin only the city shows, which may be empty.
				city = city.length() == 0 ? String.format("Admin: %s", admin) : String.format("%s - Admin: %s", city, admin);
			}
			((TextView) v.findViewById(android.R.id.text2)).setText(city);

			return v;
		}
	}
}
