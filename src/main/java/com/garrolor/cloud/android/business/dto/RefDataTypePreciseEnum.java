/*
 * Finer reference data kinds keyed by 0 to 2; find returns the constant with the given id or
 * UNKNOWN, whose id here is -10000.
 */
package com.garrolor.cloud.android.business.dto;

public enum RefDataTypePreciseEnum {
	RefDataTypeProcedure(0),
	RefDataTypeDiagnosis(1),
	RefDataTypeTreatment(2),
	UNKNOWN(-10000);

	private final int	id;
	public int id() {
		return id;
	}
	
    private RefDataTypePreciseEnum(final int id) {
    	this.id = id;
    }
    
    public static RefDataTypePreciseEnum find(final int id) {
    	for (RefDataTypePreciseEnum rdtpe : RefDataTypePreciseEnum.values()) {
    		if (rdtpe.id() == id) {
    			return rdtpe;
    		}
    	}
    	
    	return UNKNOWN;
    }
}
