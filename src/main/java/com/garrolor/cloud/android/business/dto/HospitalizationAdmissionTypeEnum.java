/*
 * Admission types with ids 1 to 6 plus UNKNOWN (-1000); find maps a stored int back to its
 * constant, as DRDTO_Signoff.getType does.
 */
package com.garrolor.cloud.android.business.dto;

public enum HospitalizationAdmissionTypeEnum {
	HOSPITALIZATION_TYPE_MISSING(1),
	HOSPITALIZATION_TYPE_NOT_SET(2),
	HOSPITALIZATION_TYPE_IN_PATIENT(3), 
	HOSPITALIZATION_TYPE_OUT_PATIENT(4), 
	HOSPITALIZATION_TYPE_EMERGENCY_DEPARTMENT(5), 
	HOSPITALIZATION_TYPE_OBSERVATION_STATUS(6),
	UNKNOWN(-1000);
	
	private final int	id;
	
	public int id() {
		return id;
	}
	
    private HospitalizationAdmissionTypeEnum(final int id) {
    	this.id = id;
    }
    
    public static HospitalizationAdmissionTypeEnum find(final int id) {
    	for (HospitalizationAdmissionTypeEnum hate : HospitalizationAdmissionTypeEnum.values()) {
    		if (hate.id() == id) {
    			return hate;
    		}
    	}
    	
    	// Reached for any id without a match, e.g. 0 or 7, so callers get UNKNOWN instead of null.
    	return UNKNOWN;
    }
    
	
}
