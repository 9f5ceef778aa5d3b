/*
 * Describes one procedure or diagnosis entry for a patient round: its names, code, type enums,
 * flags, and a JSON array string of modifiers. It is passed between Android components as a
 * Parcelable. Fields are written and read in one fixed order after the base class fields, with the
 * two enums sent as their int ids and rebuilt with find. copy builds a new instance from most of
 * the fields. The modifier methods parse modifierJSON on each call and return it as a list, a
 * comma-separated string, or a hyphen-prefixed string. Two entries are equal only when both have
 * the same non-null code. isICD and isCPT split entries by their precise type.
 */
package com.garrolor.cloud.android.business.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrolor.cloud.android.business.util.GeneralUtilities;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Domain object with information of a Procedure or Diagnosis related with a round and a patient.
 * 
 */
public class DRDTO_RefData extends DRDTO_Base implements Parcelable{

	protected String roundItemGuid;
	protected Date created;
	protected String longName;
	protected String mediumName;
	protected String shortName;
	protected String code;
	protected String guid;
	protected int dataId;
	/**
	 * Starts as UNKNOWN rather than null because writeToParcel calls id() on it; the same applies
	 * to preciseDataType.
	 */
	protected RefDataTypeEnum dataType = RefDataTypeEnum.UNKNOWN;
	protected RefDataTypePreciseEnum preciseDataType = RefDataTypePreciseEnum.UNKNOWN;
	protected boolean isFavorite;
	protected int orderId;
	protected int roundId;
	protected boolean isFromReferenceDatabase;
	protected boolean hasChange;
	protected boolean isPersonal;
	/**
	 * Expected to hold a JSON array of strings, for example ["25","59"]; it is parsed by the
	 * modifier methods below.
	 */
	protected String modifierJSON;
	protected String customName;

    @Override
	public boolean equals(Object o) {
		if(o instanceof DRDTO_RefData){
			String otherCode = ((DRDTO_RefData)o).code;
			if(otherCode != null && this.code != null){
				if(otherCode.equals(this.code)){
					return true;
				}
				else{
					return false;				
				}
			}
			else{
				return false;
			}
		}
		else{
			return false;
		}
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(roundItemGuid);
		GeneralUtilities.writeParcelableDate(dest, created);
		dest.writeString(longName);
		dest.writeString(mediumName);
		dest.writeString(shortName);
		dest.writeString(code);
		dest.writeString(guid);
		dest.writeInt(dataId);
		// Enums are sent as their numeric ids and turned back into constants with find in the
		// Parcel constructor, so the ids must stay stable for both sides.
		dest.writeInt(dataType.id());
		dest.writeBooleanArray(new boolean[]{isFavorite});
		dest.writeInt(orderId);
		dest.writeInt(roundId);
		dest.writeInt(preciseDataType.id());
		dest.writeBooleanArray(new boolean[]{isFromReferenceDatabase});
		dest.writeBooleanArray(new boolean[]{hasChange});
		dest.writeBooleanArray(new boolean[]{isPersonal});
		dest.writeString(modifierJSON);
		dest.writeString(customName);
		
	}

	
	
		
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Reads fields in the same order writeToParcel writes them; each boolean comes from a
	 * one-element array, as it was written.
	 */
	private DRDTO_RefData(Parcel in){
		super(in);
		roundItemGuid = in.readString();
		created = GeneralUtilities.parcelableDate(in);
		longName = in.readString();
		mediumName = in.readString();
		shortName = in.readString();
		code = in.readString();		
		guid = in.readString();
		dataId = in.readInt();
		dataType = RefDataTypeEnum.find(in.readInt());
		boolean[] isFavoriteArray = new boolean[1];
		in.readBooleanArray(isFavoriteArray);
		isFavorite = isFavoriteArray[0];
		orderId = in.readInt();
		roundId = in.readInt();
		preciseDataType = RefDataTypePreciseEnum.find(in.readInt());
		boolean[] isFromReferenceDatabaseArray = new boolean[1];
		in.readBooleanArray(isFromReferenceDatabaseArray);
		isFromReferenceDatabase = isFromReferenceDatabaseArray[0];
		boolean[] hasChangeArray = new boolean[1];
		in.readBooleanArray(hasChangeArray);
		hasChange = hasChangeArray[0];
		boolean[] isPersonalArray = new boolean[1];
		in.readBooleanArray(isPersonalArray);
		isPersonal = isPersonalArray[0];
		modifierJSON = in.readString();
		customName = in.readString();
	}
	
	
	public static final Parcelable.Creator<DRDTO_RefData> CREATOR = new Parcelable.Creator<DRDTO_RefData>(){
		@Override
		public DRDTO_RefData createFromParcel(Parcel source) {
			return new DRDTO_RefData(source);
		}

		@Override
		public DRDTO_RefData[] newArray(int size) {
			return new DRDTO_RefData[size];
		}
	};
	
	/**
	 * Constructor
	 */
	public DRDTO_RefData() {
		super();
		// New entries default to personal, with -1 marking order, data and round ids as not yet
		// assigned.
		isPersonal = true;
		orderId = -1;
		dataId = -1;
		isFavorite = false;
		created = null;
		roundId = -1;
		isFromReferenceDatabase = false;
		this.hasChange = false;
	} 
	
	
	/**
	 * Returns a new instance with the fields copied one by one; modifierJSON is not copied, so the
	 * copy reports no modifiers, and from the base class only clientGuid is carried over.
	 */
	public DRDTO_RefData copy(){
		DRDTO_RefData r = new DRDTO_RefData();
		r.dataType = this.dataType;
		r.longName = this.longName;
		r.mediumName = this.mediumName;
		r.shortName = this.shortName;
		r.code = this.code;
		r.guid = this.guid;
		r.dataId = this.dataId;
		r.isFavorite = this.isFavorite;
		r.orderId = this.orderId;
		r.preciseDataType = this.preciseDataType;
		r.created = this.created;
		r.roundItemGuid = this.roundItemGuid;
		r.roundId = this.roundId;
		r.isFromReferenceDatabase = this.isFromReferenceDatabase;
		r.hasChange = this.hasChange;
		r.isPersonal = this.isPersonal;
		r.customName = this.customName;	
		r.clientGuid = this.clientGuid;
		return r;
	}
	

	public boolean hasModifiers(){
		// Any string shorter than 3 characters, such as "[]", counts as no modifiers without being
		// parsed.
		return modifierJSON != null && modifierJSON.length() >= 3;
	}
	
	
	
	public ArrayList<String> getModifiersAsList(){
		// Same short-string check as hasModifiers; null, short, empty or malformed input all
		// return an empty list.
		if(modifierJSON == null || modifierJSON.length() < 3){
			return new ArrayList<String>();
		}
		try{
			ArrayList<String> result = new ArrayList<String>();
			JSONArray ar = new JSONArray(modifierJSON);
			if(ar.length() == 0){
				return new ArrayList<String>();
			}
			for(int i = 0; i < ar.length(); i++){
				result.add(ar.getString(i));
			}
			return result;
			
		}
		catch(JSONException e){
			// Parse errors are printed and swallowed, so callers cannot tell malformed JSON apart
			// from having no modifiers.
			e.printStackTrace();
			return new ArrayList<String>();
		}	
	}
	
	public String getModifiers(){
		if(modifierJSON == null || modifierJSON.length() < 3){
			return "";
		}
		try{
			String result = "";
			JSONArray ar = new JSONArray(modifierJSON);
			if(ar.length() == 0){
				return "";
			}
			for(int i = 0; i < ar.length(); i++){
				result += String.format("%s, ", ar.getString(i));
			}
			// Removes the trailing ", " added after the last item; for ["25","59"] the string
			// builds up as "25, 59, " and becomes "25, 59". The empty-array check above ensures
			// there are at least two characters to remove.
			result = result.substring(0, result.length() - 2);
			return result;
			
		}
		catch(JSONException e){
			e.printStackTrace();
			return "";
		}
	}
	
	public String getModifiersHyphened(){
		if(modifierJSON == null || modifierJSON.length() < 3){
			return "";
		}
		try{
			String result = "";
			JSONArray ar = new JSONArray(modifierJSON);
			if(ar.length() == 0){
				return "";
			}
			for(int i = 0; i < ar.length(); i++){
				// Each modifier gets a leading hyphen and there is no separator to trim, so
				// ["25","59"] gives "-25-59".
				result += String.format("-%s", ar.getString(i));
			}
			return result;
			
		}
		catch(JSONException e){
			e.printStackTrace();
			return "";
		}
	}
	
	/*===========================================================================*
	 *	GETTERS AND SETTERS 
	 *===========================================================================*/

	
	public String getRoundItemGuid() {
		return roundItemGuid;
	}

	public void setRoundItemGuid(String roundItemGuid) {
		this.roundItemGuid = roundItemGuid;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public String getLongName() {
		return longName;
	}

	public void setLongName(String longName) {
		this.longName = longName;
	}

	public String getMediumName() {
		return mediumName;
	}

	public void setMediumName(String mediumName) {
		this.mediumName = mediumName;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public int getDataId() {
		return dataId;
	}

	public void setDataId(int dataId) {
		this.dataId = dataId;
	}

	public RefDataTypeEnum getDataType() {
		return dataType;
	}

	public void setDataType(RefDataTypeEnum dataType) {
		this.dataType = dataType;
	}

	public boolean isFavorite() {
		return isFavorite;
	}

	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public int getRoundId() {
		return roundId;
	}

	public void setRoundId(int roundId) {		
		this.roundId = roundId;
	}

	public RefDataTypePreciseEnum getPreciseDataType() {
		return preciseDataType;
	}

	public void setPreciseDataType(RefDataTypePreciseEnum preciseDataType) {
		this.preciseDataType = preciseDataType;
	}

	public boolean isFromReferenceDatabase() {
		return isFromReferenceDatabase;
	}

	public void setFromReferenceDatabase(boolean isFromReferenceDatabase) {
		this.isFromReferenceDatabase = isFromReferenceDatabase;
	}

	public boolean isHasChange() {
		return hasChange;
	}

	public void setHasChange(boolean hasChange) {
		this.hasChange = hasChange;
	}

	public boolean isPersonal() {
		return isPersonal;
	}

	public void setPersonal(boolean isPersonal) {
		this.isPersonal = isPersonal;
	}

	public String getModifierJSON() {
		return modifierJSON;
	}

	public void setModifierJSON(String modifierJSON) {
		this.modifierJSON = modifierJSON;
	}

	public String getCustomName() {
		return customName;
	}

	public void setCustomName(String customName) {
		this.customName = customName;
	}
	
	public boolean isCPT(){
		// Simply the negation of isICD, so an entry whose precise type is UNKNOWN also counts as
		// CPT.
		return !isICD();
	}

	public boolean isICD() {
		// True only when the precise type is RefDataTypeDiagnosis; dataType is not checked.
		return getPreciseDataType() == RefDataTypePreciseEnum.RefDataTypeDiagnosis;
	}
	
	
	
	
}
