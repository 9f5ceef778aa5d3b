/*
 * Holds the sync bookkeeping shared by the parcelable data objects: server and client identifiers,
 * client and server update times, and flags for sync, newness, local or server deletion, edit mode
 * and pending updates. Subclasses call this class's parcel constructor and writeToParcel first, so
 * these fields always lead the parcel and each subclass appends its own fields after them. Reader
 * and writer must keep the same order. prepare fills in a missing client update time and client
 * identifier before the object is used.
 */
package com.garrolor.cloud.android.business.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrolor.cloud.android.business.bo.DRBO_Settings;
import com.garrolor.cloud.android.business.util.GeneralUtilities;

import java.util.Date;
import java.util.UUID;

public class DRDTO_Base implements Parcelable {

	protected boolean hasUpdates = false;
	protected String serverGuid = null;
	protected String clientGuid = null;
	protected Date clientLastUpdated = null;
	protected Date serverLastUpdated = null;
	protected boolean needsSync = false;
	/**
	 * A freshly constructed object counts as new until setNew(false) is called or a parcel
	 * supplies a different value.
	 */
	protected boolean isNew = true;
	protected boolean locallyDeleted = false;
	protected boolean isInEditMode = false;
	protected boolean serverDeleted = false;

	/**
	 * Can be called repeatedly, because each step only fills a value that is still missing and
	 * keeps an existing time or identifier.
	 */
	public void prepare() {
		checkClientLastUpdate();
		assignClientGuid();
	}

	public void checkClientLastUpdate() {
		if (clientLastUpdated == null) {
			// The fallback is the last sync time stored in settings, not the current time.
			clientLastUpdated = DRBO_Settings.getLastSyncTime();
		}
	}

	public void assignClientGuid() {
		// An empty string is treated like null, so "" is also replaced by a random UUID string.
		if (clientGuid == null || clientGuid.length() == 0) {
			clientGuid = UUID.randomUUID().toString();
		}
	}

	public DRDTO_Base() {

	}

	/**
	 * Reads in exactly the order writeToParcel writes: two strings, two dates, then six
	 * one-element boolean arrays. A change on one side must be mirrored on the other, or every
	 * later field shifts, including the fields a subclass reads after this constructor returns.
	 */
	protected DRDTO_Base(Parcel in) {
		this();
		this.serverGuid = in.readString();
		this.clientGuid = in.readString();
		
		this.clientLastUpdated = GeneralUtilities.parcelableDate(in);
		this.serverLastUpdated = GeneralUtilities.parcelableDate(in);

		// Each flag travels as a one-element boolean array, so it is read back into a fresh array
		// of length one and unwrapped.
		boolean[] needsSync = new boolean[1];
		in.readBooleanArray(needsSync);
		this.needsSync = needsSync[0];

		boolean[] isNew = new boolean[1];
		in.readBooleanArray(isNew);
		this.isNew = isNew[0];
		
		boolean[] locallyDeleted = new boolean[1];
		in.readBooleanArray(locallyDeleted);
		this.locallyDeleted = locallyDeleted[0];

		// serverDeleted is the fourth flag, read before isInEditMode to match the write order
		// rather than the order the fields are declared in.
		boolean[] isServerDeleted = new boolean[1];
		in.readBooleanArray(isServerDeleted);
		this.serverDeleted = isServerDeleted[0];

		boolean[] isInEditMode = new boolean[1];
		in.readBooleanArray(isInEditMode);
		this.isInEditMode = isInEditMode[0];

		boolean[] hasUpdates = new boolean[1];
		in.readBooleanArray(hasUpdates);
		this.hasUpdates = hasUpdates[0];

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(this.serverGuid);
		dest.writeString(this.clientGuid);
		
		GeneralUtilities.writeParcelableDate(dest, this.clientLastUpdated);
		GeneralUtilities.writeParcelableDate(dest, this.serverLastUpdated);
		
		dest.writeBooleanArray(new boolean[] {this.needsSync});
		dest.writeBooleanArray(new boolean[] {this.isNew});
		dest.writeBooleanArray(new boolean[] {this.locallyDeleted});
		dest.writeBooleanArray(new boolean[] {this.serverDeleted});
		dest.writeBooleanArray(new boolean[] {this.isInEditMode});
		dest.writeBooleanArray(new boolean[] {this.hasUpdates});

	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Rebuilds only a plain DRDTO_Base; each subclass declares its own CREATOR so that unparceling
	 * yields the subclass with its extra fields.
	 */
	public static final Creator<DRDTO_Base> CREATOR = new Creator<DRDTO_Base>() {

		public DRDTO_Base createFromParcel(Parcel in) {
			return new DRDTO_Base(in);
		}

		public DRDTO_Base[] newArray(int size) {
			return new DRDTO_Base[size];
		}

	};

	public String getServerGuid() {
		return serverGuid;
	}

	public void setServerGuid(String itemGuid) {
		this.serverGuid = itemGuid;
	}

	public String getClientGuid() {
		return clientGuid;
	}

	public void setClientGuid(String itemClientGuid) {
		this.clientGuid = itemClientGuid;
	}

	public Date getClientLastUpdated() {
		return clientLastUpdated;
	}

	public void setClientLastUpdated(Date clientLastUpdated) {
		this.clientLastUpdated = clientLastUpdated;
	}

	public Date getServerLastUpdated() {
		return serverLastUpdated;
	}

	public void setServerLastUpdated(Date serverLastUpdated) {
		this.serverLastUpdated = serverLastUpdated;
	}

	public boolean isNeedsSync() {
		return needsSync;
	}

	public void setNeedsSync(boolean needsSync) {
		this.needsSync = needsSync;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public boolean isLocallyDeleted() {
		return locallyDeleted;
	}

	public void setLocallyDeleted(boolean locallyDeleted) {
		this.locallyDeleted = locallyDeleted;
	}

	public boolean isServerDeleted() {
		return serverDeleted;
	}

	public void setServerDeleted(boolean serverDeleted) {
		this.serverDeleted = serverDeleted;
	}

	public boolean isInEditMode() {
		return isInEditMode;
	}

	public void setInEditMode(boolean isInEditMode) {
		this.isInEditMode = isInEditMode;
	}

	public boolean isHasUpdates() {
		return hasUpdates;
	}

	public void setHasUpdates(boolean hasUpdates) {
		this.hasUpdates = hasUpdates;
	}

}
