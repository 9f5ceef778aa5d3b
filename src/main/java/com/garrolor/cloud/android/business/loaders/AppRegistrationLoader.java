/*
 * One loader that can run several account and group calls on Registration, chosen by the action
 * field. The caller invokes one setter, which stores that call's inputs and switches the action,
 * and then starts the load. loadInBackground dispatches on the action and wraps the JSON reply and
 * status code in an AppLoginResult. Inputs from earlier setters stay in their fields after the
 * action changes.
 */
package com.garrolor.cloud.android.business.loaders;

import android.content.Context;

import com.garrolor.cloud.android.business.dto.DRDTO_Credentials;
import com.garrolor.cloud.android.business.dto.DRDTO_Group;
import com.garrolor.cloud.android.business.webservices.Registration;

import org.json.JSONObject;

public class AppRegistrationLoader extends ServerLoader<AppLoginResult>{

	private DRDTO_Group group = null;
	private DRDTO_Credentials credentials = null;
	private String passwordResetEmail = null;
	private String joinGroupId = null;
	/**
	 * Starts as None, and for None no Registration call is made and the response is null.
	 */
	private RegistrationAction action = RegistrationAction.None;
	
	public AppRegistrationLoader(Context ct) {
		super(ct);
		
		forceLoad = false;
	}

	public enum RegistrationAction{
		None,
		CreateAccount,
		PasswordReset,
		CheckAuthentication,
		ResendVerifification,
		SearchForGroups,
		JoinGroup,
		CreateGroup
	}
	
	public RegistrationAction getAction() {
		return action;
	}

	@Override
	public AppLoginResult loadInBackground() {
		
		Registration r = new Registration();
		
		// Only the inputs for the current action are read. CreateAccount needs credentials, the
		// two group actions need group, JoinGroup needs joinGroupId, and CheckAuthentication and
		// ResendVerifification take no input.
		JSONObject response = 
			action == RegistrationAction.CreateAccount ? r.registerUserAccount(credentials.getFirstName(), credentials.getLastName(), credentials.getEmail(), credentials.getPassword()) :
			action == RegistrationAction.PasswordReset ? r.passwordReset(passwordResetEmail) :
			action == RegistrationAction.CheckAuthentication ? r.refreshCheckForAuthentication() :
			action == RegistrationAction.ResendVerifification ? r.resendVerificationEmail() :
			action == RegistrationAction.SearchForGroups ? r.searchForGroups(group.getGroupName(), group.getGroupCity()) :
			action == RegistrationAction.JoinGroup ? r.joinGroup(joinGroupId) :
			action == RegistrationAction.CreateGroup ? r.registerGroup(group.getGroupName(), group.getGroupCity()) :
			null;
		
		return new AppLoginResult(response, r.getRequest().getStatusCode());
	}

	public void setCreateAccount(DRDTO_Credentials accountToLogin) {

		credentials = accountToLogin;
		action = RegistrationAction.CreateAccount;
	}
	
	public void setPasswordReset(String email) {

		passwordResetEmail = email; 
		action = RegistrationAction.PasswordReset;
	}
	
	public void setCheckAuthentication() {
		action = RegistrationAction.CheckAuthentication;
	}

	public void setResendVerification() {
		action = RegistrationAction.ResendVerifification;
	}
	
	/**
	 * Group search and group creation share the group field, so calling one setter replaces the
	 * other's input.
	 */
	public void setSearchGroup(DRDTO_Group group){
		this.group = group;
		action = RegistrationAction.SearchForGroups;
	}
	
	public void setJoinGroup(String groupId){
		joinGroupId = groupId;
		action = RegistrationAction.JoinGroup; 
	}

	public void setRegisterGroup(DRDTO_Group group){
		this.group = group;
		action = RegistrationAction.CreateGroup;
	}
	
}
