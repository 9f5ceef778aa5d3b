/*
 * Patient list sort orders keyed by ints 0 to 4, with 0 meaning unsorted; find turns a stored int
 * back into its constant and falls back to UNKNOWN (-1000).
 */
package com.garrolor.cloud.android.business.dto;

public enum PatientsSortViewTypeEnum {
	PatientsSortViewTypeUnsorted(0),
	PatientsSortViewTypeLastNameAsc(1),
	PatientsSortViewTypeLastNameDesc(2),
	PatientsSortViewTypeRoomNumberAsc(3),
	PatientsSortViewTypeRoomNumberDesc(4),
	UNKNOWN(-1000);

	private final int	id;
	public int id() {
		return id;
	}
	
    private PatientsSortViewTypeEnum(final int id) {
    	this.id = id;
    }
    
    public static PatientsSortViewTypeEnum find(final int id) {
    	for (PatientsSortViewTypeEnum psvte : PatientsSortViewTypeEnum.values()) {
    		if (psvte.id() == id) {
    			return psvte;
    		}
    	}
    	
    	return UNKNOWN;
    }
}
