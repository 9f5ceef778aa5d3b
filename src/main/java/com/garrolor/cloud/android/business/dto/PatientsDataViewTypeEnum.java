/*
 * Patient list filters keyed by ints 1 to 6; find scans values() and returns the constant whose id
 * equals the argument, or UNKNOWN (-1000) if none does.
 */
package com.garrolor.cloud.android.business.dto;

public enum PatientsDataViewTypeEnum {
	PatientsDataViewAll(1),
	PatientsDataViewMine(2),
	PatientsDataViewUnseen(3),
	PatientsDataViewSnoozed(4),
	PatientsDataViewAssignedToMe(5),
	PatientsDataViewHidden(6),
	UNKNOWN(-1000);

	private final int	id;
	public int id() {
		return id;
	}
	
    private PatientsDataViewTypeEnum(final int id) {
    	this.id = id;
    }
    
    public static PatientsDataViewTypeEnum find(final int id) {
    	for (PatientsDataViewTypeEnum pdvte : PatientsDataViewTypeEnum.values()) {
    		if (pdvte.id() == id) {
    			return pdvte;
    		}
    	}
    	
    	return UNKNOWN;
    }
}
