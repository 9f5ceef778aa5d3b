/*
 * Lets the user search for a group by name and city and, when none is found, offers to create it;
 * both requests go through the registration loader. doSearchGroup and doCreateGroup copy the two
 * fields into groupData through flush, set the loader's mode and start a load. onLoadFinished
 * records which action ran, restarts the loader, then calls requestFinished. A search with results
 * opens FoundGroupsActivity, an empty result asks whether to create the group, and create results
 * are handed to FoundGroupsActivity.createGroupRequestFinished. groupData and the loading state
 * survive recreation through the saved bundle.
 */
package com.garrolor.cloud.android.registration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.bo.DatabaseUtil;
import com.garrolor.cloud.android.business.dto.DRDTO_Group;
import com.garrolor.cloud.android.business.loaders.AppLoginResult;
import com.garrolor.cloud.android.business.loaders.AppRegistrationLoader;
import com.garrolor.cloud.android.business.otto.LoginMessage;
import com.garrolor.cloud.android.business.parsers.DRP_Groups;
import com.garrolor.cloud.android.business.util.DRLog;
import com.garrolor.cloud.android.business.util.GeneralUtilities;
import com.garrolor.cloud.android.business.util.UIUtil;
import com.garrolor.cloud.android.business.util.Util;
import com.garrolor.cloud.android.core.BaseNonPINActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FindGroupActivity extends BaseNonPINActivity implements LoaderManager.LoaderCallbacks<AppLoginResult> {

	@Override
	protected void onResume() {
		super.onResume();
		DatabaseUtil.checkForPrePINSetDatabases();
	}
	
	
	private static final int TAG_SERVICE_CREATE_GROUP = 2;
	private static final int CREATE_ACCOUNT_LOADER = 1;
	/**
	 * Form state for both search and create; onCreate always sets it because it has no early
	 * return, so flush can always write to it.
	 */
	private DRDTO_Group groupData = null;

	public static Intent getIntentToStartActivity(Context c) {
		return new Intent(c, FindGroupActivity.class);
	}
	
	@Override
	public boolean goToHomeScreenOnBack() {
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// Flushes unconditionally so the bundle holds the text currently in the fields.
		flush();
		
		savedInstanceState.putParcelable("Constants.UIDataConstants.PARCABLE_DATA", groupData);
		UIUtil.saveIsViewLoading(this, savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.drc_activity_find_groups);
		DatabaseUtil.checkForPrePINSetDatabases();
		
		if(savedInstanceState != null){
			groupData = savedInstanceState.getParcelable("Constants.UIDataConstants.PARCABLE_DATA");
		} else {
			// Empty strings rather than nulls, so the fields start blank and isValid sees empty
			// values until the user types.
			groupData = new DRDTO_Group();
			groupData.setGroupCity("");
			groupData.setGroupName("");
		}

		((EditText)findViewById(R.id.drc_find_group_name)).setText(groupData.getGroupName());
		((EditText)findViewById(R.id.drc_find_group_city)).setText(groupData.getGroupCity());

		((Button)findViewById(R.id.drc_create_account_button)).setOnClickListener(
				new View.OnClickListener() {
			public void onClick(View v) {
				doSearchGroup();
			}
		});
		
		// Restores the loading overlay on recreation; on first launch the bundle is null.
		UIUtil.checkLoadingViewVisibility(this, UIUtil.getLoadingText(savedInstanceState), UIUtil.getIsViewLoading(savedInstanceState));
		
		getSupportLoaderManager().initLoader(CREATE_ACCOUNT_LOADER, null, this);
		
	}

	protected void flush() {
		String groupName = ((EditText)findViewById(R.id.drc_find_group_name)).getText().toString();
		String groupCity = ((EditText)findViewById(R.id.drc_find_group_city)).getText().toString();
				
		groupData.setGroupCity(groupCity);
		groupData.setGroupName(groupName);
	}

	/**
	 * wasCreate and loggedIn come from onLoadFinished, which reads them from the loader and the
	 * result.
	 */
	protected void requestFinished(JSONObject result, int statusCode, boolean wasCreate, boolean loggedIn) throws JSONException {
		boolean successful = statusCode == 200;

		if(wasCreate) {
			// Create results are delegated whatever the status; FoundGroupsActivity receives the
			// status code and the login flag.
			FoundGroupsActivity.createGroupRequestFinished(result, statusCode, loggedIn, this);
		} else if(!wasCreate) { //group search
			if(successful) {
				if(!loggedIn) {
					UIUtil.alertViewWithTitle("Not logged in", "", this);
					return;
				}
				
				String code = result.isNull("code") ? null : result.getString("code");
				// On a 200 search with any code other than "S", nothing is shown; the loading view
				// is already hidden by onLoadFinished.
				if("S".equals(code)) {	
					ArrayList<DRDTO_Group> groups = DRP_Groups.parseGroups(result);
					// An empty list asks whether to create a group from the same name and city.
					if(groups.size() == 0) { //no groups found, ask to create group
						promptToCreateGroup();
					} else {
						// Passes both the groups found and the search criteria to the results
						// screen.
						startActivityForResult(
								FoundGroupsActivity.getIntentToStartActivity(this, groups, groupData), 
								SHOW);
					}
				}
			} else {
				UIUtil.genericAccessError(this, statusCode);
			}
		}
	}

	public void promptToCreateGroup(){
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setCancelable(true);
	    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	    		alertDialog.dismiss();
	    		// Creates the group from whatever the name and city fields hold now, because
	    		// doCreateGroup flushes them again.
	    		doCreateGroup();
    		}
		});
	    
	    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	    		alertDialog.dismiss();
    		}
		});
		
		alertDialog.setTitle("Group Not Found");
		alertDialog.setMessage("Would you like to create this group?");
		
		alertDialog.show();
	}


	private void doSearchGroup() {
		// With no network the helper shows its alert and the fields are not flushed.
		if (!GeneralUtilities.canAccessNetworkWithAlertIfNot(this)) return;
		
		flush();
		
		hideCurrentEditText(this);
		
		UIUtil.checkLoadingViewVisibility(this, "Searching Groups...", true);
		
		((AppRegistrationLoader)getSupportLoaderManager().<AppLoginResult>getLoader(CREATE_ACCOUNT_LOADER)).setSearchGroup(groupData);
		getSupportLoaderManager().getLoader(CREATE_ACCOUNT_LOADER).onContentChanged();
	}

	private void doCreateGroup() {
		if (!GeneralUtilities.canAccessNetworkWithAlertIfNot(this)) return;
		
		flush();
		
		hideCurrentEditText(this);
		
		// Only a valid group shows the loading view and sends the request; an invalid one only
		// shows the alert.
		if(groupData.isValid()){
			UIUtil.checkLoadingViewVisibility(this, "Creating Group...", true);
			
			((AppRegistrationLoader)getSupportLoaderManager().<AppLoginResult>getLoader(CREATE_ACCOUNT_LOADER)).setRegisterGroup(groupData);
			// The mode is set before onContentChanged so the reload registers this group.
			getSupportLoaderManager().getLoader(CREATE_ACCOUNT_LOADER).onContentChanged();
		} else {
			UIUtil.alertViewWithTitle("Invalid Group", "Please provide a group name and city.", this);
		}
	}

	@Override
	public Loader<AppLoginResult> onCreateLoader(int id, Bundle args) {
		if(id == CREATE_ACCOUNT_LOADER){
			DRLog.i("Dr. Rounds", "Create Login Loader...");
			return new AppRegistrationLoader(this);
		} else {
			return null;
		}
	}

	@Override
	public void onLoadFinished(Loader<AppLoginResult> loader, AppLoginResult result) {
		try {	
			UIUtil.checkLoadingViewVisibility(this, "Searching Groups...", false);
			JSONObject json = result.getData();			
			// The action must be read before restartLoader replaces this loader with a new
			// instance from onCreateLoader.
			boolean wasCreate = ((AppRegistrationLoader)getSupportLoaderManager().<AppLoginResult>getLoader(CREATE_ACCOUNT_LOADER)).getAction() == AppRegistrationLoader.RegistrationAction.CreateGroup;
			
			getSupportLoaderManager().restartLoader(CREATE_ACCOUNT_LOADER, null, this);
			
			// The restart happens first; requestFinished works only from the saved json, status
			// code and flags.
			requestFinished(json, result.getStatusCode(), wasCreate, result.wasLoggedIn());
		} catch (JSONException e) {
			// A JSONException is only printed; the login message below is still posted.
			e.printStackTrace();
		}
		
		// Posted after every finished search or create, including failures.
		Util.bus().post(new LoginMessage()); 
		
	}

	@Override
	public void onLoaderReset(Loader<AppLoginResult> loader) {
		DRLog.i("Dr. Rounds", "AppLoginActivity onLoaderReset");
	}

}
