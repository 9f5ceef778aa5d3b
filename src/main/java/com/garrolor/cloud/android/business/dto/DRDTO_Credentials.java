/*
 * Holds account data for login and sign-up on top of the sync fields of DRDTO_Base: names, email
 * and password with their re-entered copies, a group identifier and approval flags, an account id,
 * a physician flag, a sign-off type and two tokens. The parcel constructor and writeToParcel move
 * the base fields first and then these fields in one fixed order, and the re-entered values travel
 * too. isValidForLogin needs a well-formed email and a password of at least six characters.
 * isValidForAccountCreation also needs non-empty first and last names and matching re-entered
 * email and password.
 */
package com.garrolor.cloud.android.business.dto;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Patterns;

public class DRDTO_Credentials extends DRDTO_Base implements Parcelable {

	protected String fullName;
	protected String firstName;
	protected String lastName;
	protected String password;
	protected String email;
	protected String passwordReentered;
	protected String emailReentered;
	protected String groupGuid;
	protected boolean isGroupMembershipApproved;
	protected boolean isApproved;
	protected boolean isDeleted;
	protected int accountId;
	protected boolean physician;
	protected String sharedToken;
	protected String privateToken;
	
	
	/**
	 * Defaults to 0. signsOff tests for 1 and needsSignOff tests for 2, so 0 and any other value
	 * make both return false.
	 */
	private int signoffType = 0;
	
	
	/**
	 * Starts with accountId -1 and the listed strings null. The re-entered strings and signoffType
	 * keep their field defaults of null and 0.
	 */
	public DRDTO_Credentials() {
		this.fullName = null;
		this.firstName = null;
		this.lastName = null;
		this.password = null;
		this.email = null;

		this.isApproved = false;
		this.groupGuid = null;
		this.isGroupMembershipApproved = false;
		this.isDeleted = false;
		this.accountId = -1;
		this.physician = false;

		this.sharedToken = null;
		this.privateToken = null;

	}
	
	/**
	 * Reads eight strings, three flags, accountId, the physician flag, signoffType and the two
	 * tokens. This must stay in step with writeToParcel, which writes them in the same order after
	 * the base fields.
	 */
	private DRDTO_Credentials(Parcel in) {
		super(in);

		this.fullName = in.readString();
		this.firstName = in.readString();
		this.lastName = in.readString();
		this.password = in.readString();
		this.email = in.readString();
		this.passwordReentered = in.readString();
		this.emailReentered = in.readString();
		this.groupGuid = in.readString();

		
		boolean[] isGroupMembershipApproved = new boolean[1];
		in.readBooleanArray(isGroupMembershipApproved);
		this.isGroupMembershipApproved = isGroupMembershipApproved[0];

		
		boolean[] isApproved = new boolean[1];
		in.readBooleanArray(isApproved);
		this.isApproved = isApproved[0];

		
		boolean[] isDeleted = new boolean[1];
		in.readBooleanArray(isDeleted);
		this.isDeleted = isDeleted[0];

		this.accountId = in.readInt();

		boolean[] physician = new boolean[1];
		in.readBooleanArray(physician);
		this.physician = physician[0];

		this.signoffType = in.readInt();
		
		
		this.sharedToken = in.readString();
		this.privateToken = in.readString();

	}

	public void writeToParcel(Parcel dest, int flags) {
		// The base fields go first because the parcel constructor reads them through super(in)
		// before reading the fields below.
		super.writeToParcel(dest, flags);

		dest.writeString(this.fullName);
		dest.writeString(this.firstName);
		dest.writeString(this.lastName);
		dest.writeString(this.password);
		dest.writeString(this.email);
		dest.writeString(this.passwordReentered);
		dest.writeString(this.emailReentered);
		dest.writeString(this.groupGuid);
		
		dest.writeBooleanArray(new boolean[] { this.isGroupMembershipApproved });
		dest.writeBooleanArray(new boolean[] { this.isApproved });
		dest.writeBooleanArray(new boolean[] { this.isDeleted });

		dest.writeInt(this.accountId);

		dest.writeBooleanArray(new boolean[] { this.physician });

		
		dest.writeInt(this.signoffType);
		
		// A null or empty token is written as "", so after a round trip through a Parcel a null
		// token comes back as an empty string, not null.
		if (this.sharedToken != null && this.sharedToken.length() > 0) {
			dest.writeString(this.sharedToken);
		}
		else {
			dest.writeString("");
		}
		
		if (this.privateToken != null && this.privateToken.length() > 0) {
			dest.writeString(this.privateToken);
		}
		else {
			dest.writeString("");
		}
		
	}

	public int describeContents() {
		return 0;
	}

	public static final Creator<DRDTO_Credentials> CREATOR = new Creator<DRDTO_Credentials>() {

		public DRDTO_Credentials createFromParcel(Parcel in) {
			return new DRDTO_Credentials(in);
		}

		public DRDTO_Credentials[] newArray(int size) {
			return new DRDTO_Credentials[size];
		}

	};

	public String getSharedToken() {
		return sharedToken;
	}

	public void setSharedToken(String sharedToken) {
		this.sharedToken = sharedToken;
	}

	public String getPrivateToken() {
		return privateToken;
	}

	public void setPrivateToken(String privateToken) {
		this.privateToken = privateToken;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPasswordReentered() {
		return passwordReentered;
	}

	public void setPasswordReentered(String passwordReentered) {
		this.passwordReentered = passwordReentered;
	}

	public String getEmailReentered() {
		return emailReentered;
	}

	public void setEmailReentered(String emailReentered) {
		this.emailReentered = emailReentered;
	}

	public String getGroupGuid() {
		return groupGuid;
	}

	public void setGroupGuid(String groupGuid) {
		this.groupGuid = groupGuid;
	}

	public boolean isGroupMembershipApproved() {
		return isGroupMembershipApproved;
	}

	public void setGroupMembershipApproved(boolean isGroupMembershipApproved) {
		this.isGroupMembershipApproved = isGroupMembershipApproved;
	}

	public boolean isApproved() {
		return isApproved;
	}

	public void setApproved(boolean isApproved) {
		this.isApproved = isApproved;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public boolean isPhysician() {
		return physician;
	}

	public void setPhysician(boolean physician) {
		this.physician = physician;
	}

	/**
	 * Both checks must pass. isEmailValid also trims the stored email as a side effect.
	 */
	public boolean isValidForLogin() {
		return isEmailValid() && isPasswordValid();
	}

	public boolean isEmailValid() {

		if (this.email == null) {
			return false;
		}

		this.email = this.email.trim();

		if (this.email.length() == 0) {
			return false;
		}

		if (this.email.length() < 6) {
			return false;
		}
		
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public boolean isPasswordValid() {

		if (this.password == null) {
			return false;
		}

		if (this.password.length() == 0) {
			return false;
		}

		// Only the length is checked: any password of six or more characters passes, whatever it
		// contains.
		if (this.password.length() < 6) {
			return false;
		}

		return true;
	}

	/**
	 * All null checks come before the length checks, so length() is never called on a null field.
	 * fullName is not part of this check.
	 */
	public boolean areAllFieldsFilledOut() {
		if (this.firstName == null) {
			return false;
		}

		if (this.lastName == null) {
			return false;
		}

		if (this.email == null) {
			return false;
		}

		if (this.password == null) {
			return false;
		}

		if (this.firstName.length() == 0) {
			return false;
		}

		if (this.lastName.length() == 0) {
			return false;
		}

		if (this.email.length() == 0) {
			return false;
		}

		if (this.password.length() == 0) {
			return false;
		}

		return true;
	}

	/**
	 * Equivalent to the login checks plus non-empty first and last names.
	 */
	public boolean isValid() {
		return areAllFieldsFilledOut() && isPasswordValid() && isEmailValid();
	}

	public boolean isValidForAccountCreation() {
		boolean emailMatches = false;
		if (this.email != null && this.email.equals(this.emailReentered)) {
			emailMatches = true;
		}

		boolean passwordMatches = false;
		// passwordMatches can only become true once the email has matched, so a mismatched email
		// fails even when the passwords agree. Both comparisons use case-sensitive String.equals
		// on the values as currently stored.
		if (emailMatches && this.password != null && this.password.equals(passwordReentered)) {
			passwordMatches = true;
		}

		return areAllFieldsFilledOut() && isPasswordValid() && isEmailValid() && emailMatches && passwordMatches;
	}

	
	
	public int getSignoffType() {
		return signoffType;
	}

	public void setSignoffType(int signoffType) {
		this.signoffType = signoffType;
	}

	// convenience methods for signoff type
	
	public boolean signsOff() {
		return this.signoffType == 1;
	}
	
	public boolean needsSignOff() {
		return this.signoffType == 2;
	}


}
