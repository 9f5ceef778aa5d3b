/*
 * Hospitalization module kinds keyed by int (1 or 2); find returns the constant with that id, or
 * UNKNOWN (-1000) for anything else.
 */
package com.garrolor.cloud.android.business.dto;

public enum HospitalizationModuleType {
	Default(1),
	Nephrology(2),
	UNKNOWN(-1000);

	private final int	id;
	
	public int id() {
		return id;
	}
	
	private HospitalizationModuleType(final int id) {
    	this.id = id;
    }
    
    public static HospitalizationModuleType find(final int id) {
    	for (HospitalizationModuleType type : HospitalizationModuleType.values()) {
    		if (type.id() == id) {
    			return type;
    		}
    	}
    	
    	return UNKNOWN;
    }
	
}
