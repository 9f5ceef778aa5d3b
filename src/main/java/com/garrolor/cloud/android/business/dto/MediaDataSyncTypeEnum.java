/*
 * Media sync settings keyed by int (0 for Wi-Fi, 1 for all); find returns the matching constant or
 * UNKNOWN (-1000) when none matches.
 */
package com.garrolor.cloud.android.business.dto;

public enum MediaDataSyncTypeEnum {
	MediaSyncTypeWiFi(0),
	MediaSyncTypeAll(1),
	UNKNOWN(-1000);
	

	private final int	id;
	public int id() {
		return id;
	}
	
    private MediaDataSyncTypeEnum(final int id) {
    	this.id = id;
    }
    
    public static MediaDataSyncTypeEnum find(final int id) {
    	for (MediaDataSyncTypeEnum mdste : MediaDataSyncTypeEnum.values()) {
    		if (mdste.id() == id) {
    			return mdste;
    		}
    	}
    	
    	return UNKNOWN;
    }
}
