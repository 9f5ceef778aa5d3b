/*
 * Sync modes keyed by a stable int id; find scans values() in order and returns UNKNOWN (-1000)
 * when no constant has the given id.
 */
package com.garrolor.cloud.android.business.dto;

public enum DataSyncTypeEnum {
	SyncTypeAuto(0),
	SyncTypeOpen(1),
	SyncTypeManual(2),
	UNKNOWN(-1000);
	

	private final int	id;
	public int id() {
		return id;
	}
	
    private DataSyncTypeEnum(final int id) {
    	this.id = id;
    }
    
    public static DataSyncTypeEnum find(final int id) {
    	for (DataSyncTypeEnum dste : DataSyncTypeEnum.values()) {
    		if (dste.id() == id) {
    			return dste;
    		}
    	}
    	
    	return UNKNOWN;
    }
}
