/*
 * Holds a referrer's numeric id and name as plain fields with getters and setters, added to what
 * DRDTO_Base carries.
 */
package com.garrolor.cloud.android.business.referrers;

import com.garrolor.cloud.android.business.dto.DRDTO_Base;

/**
 * A referring doctor, kept in the REFERRER table and synced.
 */
public class ReferrerDTO extends DRDTO_Base {

	private int referrerId;
	private String name;

	public int getReferrerId() {
		return referrerId;
	}

	public void setReferrerId(int referrerId) {
		this.referrerId = referrerId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
