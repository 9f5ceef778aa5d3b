/*
 * Reference data kinds (0 and 1); find returns the matching constant, and its fallback UNKNOWN
 * uses -10000.
 */
package com.garrolor.cloud.android.business.dto;

public enum RefDataTypeEnum {
	RefDataCPT(0),
	RefDataICD(1),
	UNKNOWN(-10000);

	private final int	id;
	public int id() {
		return id;
	}
	
    private RefDataTypeEnum(final int id) {
    	this.id = id;
    }
    
    public static RefDataTypeEnum find(final int id) {
    	for (RefDataTypeEnum rdte : RefDataTypeEnum.values()) {
    		if (rdte.id() == id) {
    			return rdte;
    		}
    	}
    	
    	return UNKNOWN;
    }
}
