/*
 * Insurance types identified by ints 1 to 5; find scans values() for the first matching id and
 * yields UNKNOWN (-1000) otherwise, so ids must stay unique.
 */
package com.garrolor.cloud.android.business.dto;

public enum HospitalizationInsuranceTypeEnum {
	NOT_SET(1),
	NONE(2), 
	INSURED(3), 
	MEDICARE(4), 
	MEDICADE(5),
	UNKNOWN(-1000);
	
	private final int	id;
	
	public int id() {
		return id;
	}
	
	private HospitalizationInsuranceTypeEnum(final int id) {
    	this.id = id;
    }
    
    public static HospitalizationInsuranceTypeEnum find(final int id) {
    	for (HospitalizationInsuranceTypeEnum hite : HospitalizationInsuranceTypeEnum.values()) {
    		if (hite.id() == id) {
    			return hite;
    		}
    	}
    	
    	return UNKNOWN;
    }
}
