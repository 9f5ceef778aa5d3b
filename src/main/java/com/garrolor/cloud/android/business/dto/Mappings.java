/*
 * Groups DRDTO_Patient entries under one string id. equals compares by id, against either another
 * Mappings or a plain String holding the id.
 */
package com.garrolor.cloud.android.business.dto;

import java.util.ArrayList;

public class Mappings {

	public Mappings(String id) {
		this.id = id;
	}

	/**
	 * getMaps hands out this list itself, so callers add entries to it directly.
	 */
	private ArrayList<DRDTO_Patient> maps = new ArrayList<DRDTO_Patient>();

	private String id = null;

	public ArrayList<DRDTO_Patient> getMaps() {
		return maps;
	}

	public String getId() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Mappings) {
			Mappings m = (Mappings) o;
			return m.getId().equals(this.getId());
		} else if (o instanceof String) {
			String id = (String) o;
			return id.equals(this.getId());
		}
		return false;
	}

}
