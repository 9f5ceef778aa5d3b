/*
 * Moves records between two local databases and the server's JSON sync format. On the way out,
 * getSyncData fetches every kind of record flagged for sync and turns each one into a JSON object.
 * Each object carries a "type" string and, for most kinds, the record's client and server GUIDs,
 * and all of them go into one array. On the way back, storeSyncResults first applies account,
 * subscription and group settings from the response. It then hands the "data" array to
 * commitSyncDataToDatabase, which parses every entry by type and writes them in a fixed order
 * inside paired transactions on the main and reference databases. The last sync time is kept as a
 * settings string and is moved forward only after a write that committed. Small add*Value helpers
 * wrap JSONObject.put and log a JSONException rather than throw it.
 */
package com.garrolor.cloud.android.business.bo;

import com.garrolor.cloud.android.business.dto.DRDTO_Base;
import com.garrolor.cloud.android.business.dto.DRDTO_CodeTemplate;
import com.garrolor.cloud.android.business.dto.DRDTO_Credentials;
import com.garrolor.cloud.android.business.dto.DRDTO_Followup;
import com.garrolor.cloud.android.business.dto.DRDTO_Hospital;
import com.garrolor.cloud.android.business.dto.DRDTO_Hospitalization;
import com.garrolor.cloud.android.business.dto.DRDTO_HospitalizationNote;
import com.garrolor.cloud.android.business.dto.DRDTO_Media;
import com.garrolor.cloud.android.business.dto.DRDTO_Patient;
import com.garrolor.cloud.android.business.dto.DRDTO_RefData;
import com.garrolor.cloud.android.business.dto.DRDTO_RefDataFavorite;
import com.garrolor.cloud.android.business.dto.DRDTO_Round;
import com.garrolor.cloud.android.business.dto.DRDTO_Signoff;
import com.garrolor.cloud.android.business.dto.DataSyncTypeEnum;
import com.garrolor.cloud.android.business.dto.HospitalizationAdmissionTypeEnum;
import com.garrolor.cloud.android.business.dto.RefDataTypePreciseEnum;
import com.garrolor.cloud.android.business.parsers.DRP_Base;
import com.garrolor.cloud.android.business.parsers.DRP_Credentials;
import com.garrolor.cloud.android.business.parsers.DRP_Favorites;
import com.garrolor.cloud.android.business.parsers.DRP_Hospitalizations;
import com.garrolor.cloud.android.business.parsers.DRP_Patients;
import com.garrolor.cloud.android.business.parsers.DRP_Rounds;
import com.garrolor.cloud.android.business.referrers.ReferrerController;
import com.garrolor.cloud.android.business.referrers.ReferrerDTO;
import com.garrolor.cloud.android.business.util.DRLog;
import com.garrolor.cloud.android.business.util.TimeController;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so there is no instance state. The only state kept between calls is the
 * last sync time, which is persisted through DRBO_Settings.
 */
public class DRBO_Sync {
	
	/**
	 * Settings key for the last successful sync time. It is stored as a decimal string in database
	 * time units, written by setLastSyncDate and read back by getLastSyncDate.
	 */
	private static final String SETTING_DEVICE_LAST_SYNC_DATE = "setting.device.last-sync-date";
	
	/**
	 * Reports pending local changes by counting rows with NEEDS_SYNC = 1 across the listed tables.
	 * The tables are joined with UNION ALL, so every flagged row counts: two dirty patients and
	 * one dirty round give a count of 3.
	 */
	public static boolean needsSync() {
        int count = DRBO_Base.readInteger("SELECT COUNT(*) AS COUNTED FROM ( SELECT NEEDS_SYNC FROM REFERRER WHERE NEEDS_SYNC = 1 UNION ALL  SELECT NEEDS_SYNC FROM DRC_FOLLOWUP WHERE NEEDS_SYNC = 1 UNION ALL SELECT NEEDS_SYNC FROM DRC_FAVORITE_V2_CPT WHERE NEEDS_SYNC = 1 UNION ALL SELECT NEEDS_SYNC FROM DRC_FAVORITE_V2_ICD WHERE NEEDS_SYNC = 1 UNION ALL SELECT NEEDS_SYNC FROM DRC_HOSPITALIZATION WHERE NEEDS_SYNC = 1 UNION ALL SELECT NEEDS_SYNC FROM DRC_PATIENT WHERE NEEDS_SYNC = 1 UNION ALL SELECT NEEDS_SYNC FROM DRC_ROUND WHERE NEEDS_SYNC = 1 UNION ALL SELECT NEEDS_SYNC FROM DRC_ROUND_DIAGNOSIS WHERE NEEDS_SYNC = 1 UNION ALL SELECT NEEDS_SYNC FROM DRC_HOSPITALIZATION_MEDIA WHERE NEEDS_SYNC = 1 UNION ALL SELECT NEEDS_SYNC FROM DRC_HOSPITALIZATION_NOTE WHERE NEEDS_SYNC = 1 UNION ALL SELECT NEEDS_SYNC FROM DRC_ROUND_PROCEDURE WHERE NEEDS_SYNC = 1 UNION ALL SELECT NEEDS_SYNC FROM DRC_IAP WHERE NEEDS_SYNC = 1 UNION ALL SELECT NEEDS_SYNC FROM DRC_ROUND_TREATMENT WHERE NEEDS_SYNC = 1 )", "COUNTED");
        // Because || short-circuits, DRBO_RefData.needsSync is asked only when none of the counted
        // tables has a flagged row.
        if(count > 0 || DRBO_RefData.needsSync())
        {
            return true;
        }
        
        return false;
    }
	
	/**
	 * Logs a JSONException's stack trace instead of passing it on, so callers cannot tell whether
	 * the reset happened.
	 */
	public static void resetAccounts(JSONObject jsonObject)
	{
		try
		{
			_resetAccounts(jsonObject);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * All account entries are parsed before the stored credentials are wiped, so a parse failure
	 * leaves the existing credentials in place, as does a missing or null "data". Entries of other
	 * types are ignored.
	 */
	public static void _resetAccounts(JSONObject jsonObject) throws JSONException{
		
		JSONArray jsonArray;
		
		if(jsonObject.isNull("data"))
			return;
		else
			jsonArray = jsonObject.getJSONArray("data");
		
		List<DRDTO_Credentials> credentialSet = new ArrayList<DRDTO_Credentials>();
		JSONObject current;
		String type;

		for(int i=0; i < jsonArray.length(); i++)
		{
			current = jsonArray.getJSONObject(i);
			type = DRP_Base.parseString(current, "type");
			
			if("account".equals(type)){
				credentialSet.add(DRP_Credentials.parseCredential(current));
			}
		}
		
		DRBO_Credentials.wipeCredentials();
		for(DRDTO_Credentials credentials : credentialSet)
		{
			// Each parsed account is passed to sync in array order. This loop does not look for
			// repeated entries, so it hands on whatever the response contains.
			DRBO_Credentials.sync(credentials);
		}
	}
	
	/**
	 * This and the next two predicates each compare the stored sync type with one enum constant,
	 * so at most one of them is true for a given setting.
	 */
	public static boolean syncAutomatically()
	{
		return (DRBO_Settings.getDataSyncType() == DataSyncTypeEnum.SyncTypeAuto);
	}
	
	public static boolean syncOnOpen()
	{
		return (DRBO_Settings.getDataSyncType() == DataSyncTypeEnum.SyncTypeOpen);
	}
	
	public static boolean syncManually()
	{
		return (DRBO_Settings.getDataSyncType() == DataSyncTypeEnum.SyncTypeManual);
	}
	
	public static Date getLastSyncDate()
	{
		String timeString = DRBO_Settings.getSetting(SETTING_DEVICE_LAST_SYNC_DATE);
		// Both a missing setting and the empty string saved by setLastSyncDate(null) read back as
		// null. Any other text must parse as a double, or Double.parseDouble throws
		// NumberFormatException.
		if(timeString == null || timeString.length() == 0)
			return null;
		else
			return TimeController.convertDatabaseTimeToJavaDate(Double.parseDouble(timeString));
	}
	
	public static void setLastSyncDate(Date date)
	{
		// A null date clears the setting. Otherwise "%f" keeps six decimal places, so a database
		// time of 1234.5678912 is stored as "1234.567891".
		if(date == null)
			DRBO_Settings.saveSetting("", SETTING_DEVICE_LAST_SYNC_DATE);
		else
			// Locale-independent so the value can be read back with Double.parseDouble
			DRBO_Settings.saveSetting(String.format(Locale.ROOT, "%f", TimeController.convertJavaDateToDatabaseTime(date)), SETTING_DEVICE_LAST_SYNC_DATE);
	}
	
	/**
	 * Writes the three keys shared by most outgoing records. Follow-ups build their objects
	 * without it, so they carry no clientGuid or serverGuid.
	 */
	public static void setDefaultFields(JSONObject jsonObject, DRDTO_Base base, String typeString)
	{
		DRBO_Sync.addStringValue(jsonObject, typeString, "type");
		DRBO_Sync.addStringValue(jsonObject, base.getClientGuid(), "clientGuid");
		DRBO_Sync.addStringValue(jsonObject, base.getServerGuid() , "serverGuid");
	}
	
	public static void trySyncFiles(){
		
		// Same test as isAllowedToConnectToServer: the sync type must be automatic and the
		// subscription must allow auto sync, or nothing happens.
		if(DRBO_Sync.syncAutomatically() && DRBO_Subscription.canAutoSync()) {
			DRBO_Sync.syncFiles();
		}
	}

    public static void syncFiles() {
    }

    public static boolean isAllowedToConnectToServer()
	{
		return (DRBO_Sync.syncAutomatically() && DRBO_Subscription.canAutoSync());
	}
	
	/**
	 * Builds one flat array of outgoing records, grouped by kind in this order: patients,
	 * referrers, hospitalizations, rounds, round reference data, favorites, hospitals, hospital
	 * favorites, CPT modifier favorites, media, notes and follow-ups. Every source list is fetched
	 * before any serialisation begins. The receiver tells entries apart only by their "type"
	 * value.
	 */
	public static JSONArray getSyncData(){
		boolean isValidSubscription = DRBO_Subscription.isSubscriptionValid();
		if(!isValidSubscription){
			DRBO_Subscription.isWithinGraceWindow();
		}
		
		JSONArray jsonArray = new JSONArray();

		ArrayList<DRDTO_Patient> patientList = DRBO_Patients.getAllPatientsForSync();
		ArrayList<DRDTO_Hospitalization> hospitalizationList = DRBO_Hospitalizations.getAllHospitalizationsForSync();
		ArrayList<DRDTO_Round> roundList = DRBO_Rounds.getAllRoundsForSync();
		ArrayList<DRDTO_RefData> refDataList = DRBO_Rounds.getAllRoundChildDataForSync();
        ArrayList<DRDTO_RefDataFavorite> favoriteList = DRBO_RefDataFavorite.getAllForSync();
		ArrayList<DRDTO_Media> mediaList = DRBO_Media.getAllForSync();
		ArrayList<DRDTO_HospitalizationNote> noteList = DRBO_HospitalizationNote.getAllForSync();
		ArrayList<DRDTO_RefData> hospitalFavoritesList = DRBO_RefData.getHospitalFavoritesNeedingSync();
		ArrayList<DRDTO_RefData> cptModFavoritesList = DRBO_RefData.getCPTModifiersFavoritesNeedingSync();
		ArrayList<DRDTO_Hospital> hospitalsList = DRBO_RefData.getHospitalsNeedingSync();
		// Both casts need the returned List objects to be ArrayList instances; any other List
		// implementation throws ClassCastException here.
		ArrayList<DRDTO_Followup> followupList = (ArrayList<DRDTO_Followup>) DRBO_Followup.getAll();
		ArrayList<ReferrerDTO> referrerDTOList = (ArrayList<ReferrerDTO>) ReferrerController.getAllForSync();
		
		/*****************
		 * Patients
		 */
		for(DRDTO_Patient patient : patientList)
		{
			JSONObject jsonObject = new JSONObject();

            DRBO_Sync.setDefaultFields(jsonObject, patient, "patient");

			DRBO_Sync.addStringValue(jsonObject, patient.getFirstName(), "firstName");
			DRBO_Sync.addStringValue(jsonObject, patient.getLastName(), "lastName");
			DRBO_Sync.addDateValue(jsonObject, patient.getBirthDate(), "dateOfBirth");
			DRBO_Sync.addStringValue(jsonObject, patient.getLastFourOfSSN(), "lastFourOfSSN");
			DRBO_Sync.addBOOLValue(jsonObject, patient.isLocallyDeleted(), "deleted");
			
			jsonArray.put(jsonObject);
		}

	/*****************
	 * referrers
	 */
		for(ReferrerDTO referrerDTO : referrerDTOList)
		{
			JSONObject jsonObject = new JSONObject();

			DRBO_Sync.setDefaultFields(jsonObject, referrerDTO, "referrer");

			DRBO_Sync.addStringValue(jsonObject, referrerDTO.getName(), "name");
			DRBO_Sync.addBOOLValue(jsonObject, referrerDTO.isLocallyDeleted(), "deleted");

			jsonArray.put(jsonObject);
		}
		
		/*****************
		 * Hospitalizations
		 */
		for(DRDTO_Hospitalization hospitalization : hospitalizationList)
		{
			// The outgoing record names its patient by client GUID, looked up from the
			// hospitalization's local patient id, rather than by that local id.
			String patientClientGuid = DRBO_Patients.getPatientClientGuid(hospitalization.getPatientId());
			JSONObject jsonObject = new JSONObject();

            DRBO_Sync.setDefaultFields(jsonObject, hospitalization, "hospitalization");

			DRBO_Sync.addStringValue(jsonObject, hospitalization.getMrn(), "mrn");
			DRBO_Sync.addStringValue(jsonObject, hospitalization.getRoomNumber(), "roomNumber");
			DRBO_Sync.addDateValue(jsonObject, hospitalization.getHospitalizationDate(), "hospitalizationDate");
			DRBO_Sync.addStringValue(jsonObject, patientClientGuid, "patientClientGuid");
			DRBO_Sync.addIntValue(jsonObject, hospitalization.getBillingStatus(), "status");
			DRBO_Sync.addBOOLValue(jsonObject, hospitalization.isClosed(), "isClosed");
			DRBO_Sync.addStringValue(jsonObject, hospitalization.getHospitalGuid(), "hospitalGuid");
			DRBO_Sync.addStringValue(jsonObject, hospitalization.getShortNote(), "shortNote");
			DRBO_Sync.addStringValue(jsonObject, hospitalization.getReferringDoctor(), "referringDoctor");
			DRBO_Sync.addBOOLValue(jsonObject, hospitalization.isLocallyDeleted(), "deleted");
			DRBO_Sync.addStringValue(jsonObject, hospitalization.getReferrer(), "referrer");
			// The admission type is sent as its enum id only when one is set; a missing type
			// leaves the key out. The insurance type id is always sent.
			if(hospitalization.getHospitalizationType() != HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_MISSING) {
				DRBO_Sync.addIntValue(jsonObject, hospitalization.getHospitalizationType().id(), "hospitalizationType");
			}
			DRBO_Sync.addIntValue(jsonObject, hospitalization.getHospitalizationInsuranceType().id(), "insuranceType");

			// Physician GUIDs go out as a JSON array only when the list is non-null. An empty list
			// still produces an empty array.
			if(hospitalization.getAssignedPhysicians() != null){
				JSONArray assignedPhysicians = new JSONArray();
				for(String physicianGuid : hospitalization.getAssignedPhysicians()){
					assignedPhysicians.put(physicianGuid);
				}
				try {
					jsonObject.put("assignedPhysicians", assignedPhysicians);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			DRBO_Sync.addBOOLValue(jsonObject, false, "hasAssignedPhysicians");
			jsonArray.put(jsonObject);
		}
		
		/*****************
		 * Rounds
		 */
		for(DRDTO_Round round : roundList)
		{
			// Same lookup pattern as hospitalizations: the round names its hospitalization by
			// client GUID, resolved from the local hospitalization id.
			String hospitalizationClientGuid = DRBO_Hospitalizations.getHospitalizationClientGuid(round.getHospitalizationId());
			JSONObject jsonObject = new JSONObject();

            DRBO_Sync.setDefaultFields(jsonObject, round, "round");

			DRBO_Sync.addStringValue(jsonObject, round.getPhysicianGuid(), "physicianGuid");
			DRBO_Sync.addDateValue(jsonObject, round.getRoundDate(), "roundDate");
			DRBO_Sync.addStringValue(jsonObject, hospitalizationClientGuid, "hospitalizationClientGuid");
			DRBO_Sync.addIntValue(jsonObject, round.getStatusId(), "status");
			DRBO_Sync.addBOOLValue(jsonObject, round.isActive(), "isActive");
			DRBO_Sync.addDateValue(jsonObject, round.getTimeSeen(), "timeSeen");
			DRBO_Sync.addBOOLValue(jsonObject, round.isWasManuallySet(), "manuallySet");
			// The signoff physician is sent only when the GUID is non-empty, so both null and ""
			// leave the key out.
			if( round.getSignoffPhysicianGuid() != null && round.getSignoffPhysicianGuid().length() > 0 ) {
				DRBO_Sync.addStringValue(jsonObject, round.getSignoffPhysicianGuid(), "signoffPhysicianGuid");
			}
			DRBO_Sync.addBOOLValue(jsonObject, round.isSignoffRequired(), "signoffRequired");
			DRBO_Sync.addIntValue(jsonObject, round.getSignoffStatus(), "signoffStatus");
			DRBO_Sync.addBOOLValue(jsonObject, round.isSignoffDone(), "signoffDone");

			jsonArray.put(jsonObject);
		}
		
		/*****************
		 * ---> Ref data
		 */
		String type;
		for(DRDTO_RefData refData : refDataList)
		{
			JSONObject jsonObject = new JSONObject();

			// The type is reset for every item. A precise type other than the three checked below
			// keeps this empty value, and setDefaultFields then writes it as the type.
			type = "";
			if(refData.getPreciseDataType() == RefDataTypePreciseEnum.RefDataTypeDiagnosis)
				type = "diagnosis";
			else if(refData.getPreciseDataType() == RefDataTypePreciseEnum.RefDataTypeTreatment)
				type = "treatment";
			else if(refData.getPreciseDataType() == RefDataTypePreciseEnum.RefDataTypeProcedure)
			{
				// Only procedures carry modifierJSON. Writing it before setDefaultFields is fine
				// because key order in a JSONObject does not matter.
				DRBO_Sync.addStringValue(jsonObject, refData.getModifierJSON(), "modifierJSON");
				type = "procedure";
			}

            // Has to run after the type string is chosen, since the type key takes that value.
            DRBO_Sync.setDefaultFields(jsonObject, refData, type);

            DRBO_Sync.addStringValue(jsonObject, refData.getGuid(), "refGuid");
			DRBO_Sync.addStringValue(jsonObject, refData.getRoundItemGuid(), "roundClientGuid");
			// Order is the item's position within its round. Favorites below, by contrast, always
			// send -1.
			DRBO_Sync.addIntValue(jsonObject, refData.getOrderId(), "order");
			DRBO_Sync.addBOOLValue(jsonObject, refData.isLocallyDeleted(), "deleted");

			jsonArray.put(jsonObject);
		}	
		
		/**********************
		 * Favorites
		 */
		for(DRDTO_RefDataFavorite favorite : favoriteList)
		{
			JSONObject jsonObject = new JSONObject();

            DRBO_Sync.setDefaultFields(jsonObject, favorite, "favorite");

            // The favorite's kind goes out as the numeric id of its precise data type, not as a
            // type name.
            DRBO_Sync.addIntValue(jsonObject, favorite.getPreciseDataType().id(), "favoriteType");
			DRBO_Sync.addStringValue(jsonObject, favorite.getFavoriteCode(), "code");
			DRBO_Sync.addBOOLValue(jsonObject, favorite.isLocallyDeleted(), "deleted");
			DRBO_Sync.addStringValue(jsonObject, favorite.getCustomName(), "name");
			DRBO_Sync.addIntValue(jsonObject, -1, "order");
			DRBO_Sync.addIntValue(jsonObject, favorite.getCountUse(), "uses");
			
			jsonArray.put(jsonObject);
		}		
		
		/**********************
		 * Hospitals data
		 */
		for(DRDTO_Hospital hospital : hospitalsList)
		{
			JSONObject jsonObject = new JSONObject();

            DRBO_Sync.setDefaultFields(jsonObject, hospital, "hospital");

			DRBO_Sync.addStringValue(jsonObject, hospital.getHospitalName(), "name");
			DRBO_Sync.addStringValue(jsonObject, hospital.getHospitalShortName(), "shortName");
			DRBO_Sync.addStringValue(jsonObject, hospital.getCity(), "city");
			DRBO_Sync.addStringValue(jsonObject, hospital.getState(), "state");
			DRBO_Sync.addBOOLValue(jsonObject, hospital.isCustom(), "isCustom");
			// Coordinates are sent only when both differ from EMPTY_POSITION. If either one equals
			// that sentinel, neither key is written.
			if(hospital.getLatitude() != DRDTO_Hospital.EMPTY_POSITION && hospital.getLongitude() != DRDTO_Hospital.EMPTY_POSITION)
			{	
				DRBO_Sync.addDoubleValue(jsonObject, hospital.getLatitude(), "latitude");
				DRBO_Sync.addDoubleValue(jsonObject, hospital.getLongitude(), "longitude");
			}
			DRBO_Sync.addBOOLValue(jsonObject, hospital.isLocallyDeleted(), "deleted");

			jsonArray.put(jsonObject);
		}
		
		/**********************
		 * Hospitals favorites
		 */
		for(DRDTO_RefData hospitalFavorite : hospitalFavoritesList)
		{
			JSONObject jsonObject = new JSONObject();

            DRBO_Sync.setDefaultFields(jsonObject, hospitalFavorite, "favoriteHospital");

            DRBO_Sync.addStringValue(jsonObject, hospitalFavorite.getGuid(), "refGuid");
			DRBO_Sync.addBOOLValue(jsonObject, hospitalFavorite.isLocallyDeleted(), "deleted");

			jsonArray.put(jsonObject);
		}			
		
		/**********************
		 * CPT modifiers favourites
		 */
		for(DRDTO_RefData cptFavorite : cptModFavoritesList)
		{
			JSONObject jsonObject = new JSONObject();

            DRBO_Sync.setDefaultFields(jsonObject, cptFavorite, "favoriteCPTMod");

            DRBO_Sync.addStringValue(jsonObject, cptFavorite.getGuid(), "refGuid");
			DRBO_Sync.addBOOLValue(jsonObject, cptFavorite.isLocallyDeleted(), "deleted");

			jsonArray.put(jsonObject);		
		}		
		
		/*****************
		 * Media
		 */
		for(DRDTO_Media media : mediaList)
		{
			JSONObject jsonObject = new JSONObject();

            DRBO_Sync.setDefaultFields(jsonObject, media, "media");

            Date date = media.getCreated();
			// The cast drops the fractional part of the database time, so 1234.9 goes out as 1234.
			// The value must also fit in an int.
			int dbTime = (int) TimeController.convertJavaDateToDatabaseTime(date);
			DRBO_Sync.addIntValue(jsonObject, dbTime, "created");
			DRBO_Sync.addIntValue(jsonObject, media.getMediaType(), "mediaType");
			DRBO_Sync.addStringValue(jsonObject, media.getFileName(), "fileName");
			DRBO_Sync.addStringValue(jsonObject, media.getHospitalizationGuid(), "hospitalizationGuid");
			DRBO_Sync.addStringValue(jsonObject, media.getTitle(), "title");
			DRBO_Sync.addStringValue(jsonObject, media.getExtension(), "extension");
			DRBO_Sync.addBOOLValue(jsonObject, media.isLocallyDeleted(), "deleted");
			DRBO_Sync.addBOOLValue(jsonObject, media.isUploaded(), "uploaded");
			DRBO_Sync.addStringValue(jsonObject, media.getPhysicianGuid(), "physicianGuid");

			jsonArray.put(jsonObject);
		}
		
		/*****************
		 * Notes
		 */
		for(DRDTO_HospitalizationNote note : noteList)
		{
			JSONObject jsonObject = new JSONObject();

			DRBO_Sync.setDefaultFields(jsonObject, note, "note");

            Date date = note.getCreated();
			// Same truncation to a whole int as for media: a database time of 1234.9 is sent as
			// 1234.
			int created = (int) TimeController.convertJavaDateToDatabaseTime(date);
			
			DRBO_Sync.addIntValue(jsonObject, created, "created");
			DRBO_Sync.addStringValue(jsonObject, note.getText(), "text");
			DRBO_Sync.addStringValue(jsonObject, note.getHospitalizationGuid(), "hospitalizationCliendGuid");
			DRBO_Sync.addBOOLValue(jsonObject, note.isForBiller(), "isForBiller");

			jsonArray.put(jsonObject);
		}
		
		// Add all followups
		for(DRDTO_Followup followup : followupList){
			JSONObject jsonObject = new JSONObject();
			
			DRBO_Sync.addStringValue(jsonObject, "followup", "type");
			DRBO_Sync.addStringValue(jsonObject, followup.getHospitalizationClientGuid(), "hospitalizationClientGuid");
			DRBO_Sync.addStringValue(jsonObject, followup.getFollowupDate(), "date");
			DRBO_Sync.addStringValue(jsonObject, followup.getNotes(), "note");
			DRBO_Sync.addStringValue(jsonObject, followup.getItemGuid(), "itemGuid");
			
			jsonArray.put(jsonObject);
		}

		return jsonArray;
	}	

	/**
	 * Process and store the results of a favorites sync
	 * 
	 * @param json
	 */
    public static void storeFavoritesSyncResults(JSONObject json)
    {
		// prepForResync runs as soon as "data" is present, before parsing. If "data" is not an
		// array, the JSONException is logged and the prep has already happened. When "data" is
		// absent, nothing is touched.
		if(json.has("data"))
		{
			DRBO_RefDataFavorite.prepForResync();
			try {
				commitFavoritesDataToDatabase(json.getJSONArray("data"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Sync the JSON data to our local Dr. Rounds SQLite database
	 * 
	 * @param json
	 */
    public static void storeSyncResults(JSONObject json)
	{
        // Catches every Exception, including the one passed on from a rolled-back commit. Callers
        // therefore get no failure signal, and the last sync date is left as it was.
        try {
            _storeSyncResults(json);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    	
	/**
	 * The write decision is taken before setSubscriptionJSONData stores this response's
	 * subscription data, so it reflects the subscription as it stood before the response arrived.
	 * The steps run in this order: subscription data, credential migration, email, group settings,
	 * then the data commit.
	 */
	private static void _storeSyncResults(JSONObject json) throws JSONException {
		boolean writeData = DRBO_Subscription.isSubscriptionValid() || DRBO_Subscription.isWithinGraceWindow();

		DRBO_Subscription.setSubscriptionJSONData(json);

		// On first use of the newer login scheme, the response must contain eUsername and
		// ePassword. If either is missing, getString throws and the whole method stops before any
		// settings or data below are applied.
		if(!DRBO_Settings.usesUsernamePasswordV2()) {
			String email = json.getString("eUsername");
			String password = json.getString("ePassword");
			DRBO_Settings.loginPhysician(email, password);
			DRBO_Settings.setUsesUsernamePasswordV2();
		}

		// The placeholder is kept when "username" is missing or null. An empty username string
		// skips setEmail altogether.
		String email="Email Address";
		if(json.has("username") && json.isNull("username") == false ) {
			email = json.getString("username");
		}
		if(email != null && email.length() > 0)
			DRBO_Settings.setEmail(email);

		// go and gp are null unless present as non-null values. Only one source of group settings
		// is used: gp first, then go, then a top-level aptb.
		JSONObject go= json.isNull("go") == false && json.has("go") ? json.getJSONObject("go") : null;
		JSONObject gp = json.isNull("gp") == false && json.has("gp") ? json.getJSONObject("gp") : null;

		if(gp != null){
			// Each flag is true only when its value is the integer 1; an absent key takes the
			// default given here. For example, a missing "sd" or "std" counts as true, and a
			// missing "ll" counts as false.
			boolean onlyAssignedCanSee = checkBool(gp,"ll",false);
			boolean deleteAllowed = checkBool(gp,"sdh",false);
			boolean usesAutopost = checkBool(gp,"aptb",false);
			boolean autoSyncAllowed = checkBool(gp,"sd",true);
			boolean tempSyncDisable = checkBool(gp,"std",true);
			boolean cacheGuidValues = checkBool(gp,"civ",false);
			boolean usesInsuranceType = checkBool(gp,"ifv",false);

			// This default PIN rule is stored whenever "pin" is missing or null, replacing any
			// earlier value.
			String pinSettings = "{\"min\":4}";

			if(gp.has("pin") && gp.isNull("pin") == false)
				pinSettings = gp.getString("pin");

			DRBO_Settings.setIsGroupSyncOnlyAssigned(onlyAssignedCanSee);
			DRBO_Settings.setShowDeleteHospitalizationButton(deleteAllowed);
			DRBO_Settings.setGroupUsesAutoPostToBiller(usesAutopost);
			DRBO_Settings.setTempSyncDisableAllowed(tempSyncDisable);
			DRBO_Settings.setSyncDisableAllowed(autoSyncAllowed);
			DRBO_Settings.setUsesInsuranceType(usesInsuranceType);
			DRBO_Settings.setCacheGuidValues(cacheGuidValues);
			DRBO_Settings.setPINSettings(pinSettings);

			// When the std flag is 0, any active temporary sync block is switched off.
			if(!tempSyncDisable && DRBO_Settings.isTempSyncBlockEnabled()) {
				DRBO_Settings.setTempSyncBlockEnabled(false);
			}
			// When the sd flag, stored through setSyncDisableAllowed, is 0, a non-automatic sync
			// type is forced back to automatic.
			if(!autoSyncAllowed && DRBO_Settings.getDataSyncType() != DataSyncTypeEnum.SyncTypeAuto)
			{
				DRBO_Settings.setDataSyncType(DataSyncTypeEnum.SyncTypeAuto);
			}
		}
		else if( go != null ) {
			// In the go format, a and c count only when they equal 1. A missing d, or a d equal to
			// 1, turns auto-post on, as noted below.
			boolean onlyAssignedCanSee = go.has("a") && go.getInt("a") == 1;
			boolean deleteAllowed = go.has("c") && go.getInt("c") == 1;
			// Auto-post defaults to enabled when "d" is absent
			boolean usesAutopost = !go.has("d") || go.getInt("d") == 1;

			DRBO_Settings.setIsGroupSyncOnlyAssigned(onlyAssignedCanSee);
			DRBO_Settings.setShowDeleteHospitalizationButton(deleteAllowed);
			DRBO_Settings.setGroupUsesAutoPostToBiller(usesAutopost);
		}
		else if( json.has("aptb") )
		{
			// getInt throws JSONException if aptb cannot be read as an int, which stops the method
			// before any data is committed.
			boolean usesAutopost = json.getInt("aptb") == 1;
			DRBO_Settings.setGroupUsesAutoPostToBiller(usesAutopost);
		}

		if(json.has("data"))
		{
			// The new sync time is read before the commit. A missing updatedSyncTime throws here,
			// before anything is written.
			Date newLastSyncDate = TimeController.convertDatabaseTimeToJavaDate(json.getDouble("updatedSyncTime"));
			
			// With writeData false, nothing is written. Favorite ids are still refreshed inside
			// the call.
			commitSyncDataToDatabase(json.getJSONArray("data"), writeData);

			DRLog.i("Dr. Rounds", "Done");

			if(writeData)
			{
				// These follow-up steps and the new sync date are applied only after a commit that
				// did not throw. A failed commit passes its exception on and skips them.
				DRBO_Rounds.postSyncCleanup();
				DRBO_RefData.checkCPTFavoritesForNewYear();
				DRBO_Sync.setLastSyncDate(newLastSyncDate);
			}
		}
	}

	/**
	 * Only the integer 1 gives true; 0, 2 or any other number gives false. A present value that
	 * cannot be read as an int throws JSONException.
	 */
	private static boolean checkBool(JSONObject json, String key, boolean defaultValue) throws JSONException {
		boolean result = defaultValue;
		if(json.has(key)) {
				result = json.getInt(key) == 1;
		}
		return result;
	}

	public static void downloadMedia(String overrideTokenText)
    {
	}
	
	/**
	 * Commits without checking the subscription and leaves the last sync date unchanged. A missing
	 * "data" array throws, and the exception is logged.
	 */
	public static void storeLazyLoadSyncResults(JSONObject json)
	{	
		try
		{	
			commitSyncDataToDatabase(json.getJSONArray("data"), true);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs in two phases. First, every entry is parsed into a per-type list; then the lists are
	 * written in a fixed order inside one transaction on each database. A parse failure therefore
	 * throws before anything is written, and both transactions roll back.
	 */
	private static void commitSyncDataToDatabase(JSONArray jsonArray, boolean commitData) throws JSONException 
    {
		JSONObject currentObject = null;

		if(commitData)
		{
			// Both transactions are opened here and both are ended in the finally block, so the
			// two databases commit or roll back as a pair.
			SqlController.getDatabase().beginTransaction();
			DRSQL_RefDatabase.getDatabase().beginTransaction();
			try
			{

            Date lastSyncDate = DRBO_Sync.getLastSyncDate();
            // On a first sync no date is stored, so this is false. That stops incoming notes from
            // marking hospitalizations as having new notes.
            boolean isOnSyncAlready = lastSyncDate != null;

			ArrayList<DRDTO_Patient> patients = new ArrayList<DRDTO_Patient>();
			ArrayList<DRDTO_Hospitalization> hospitalizations = new ArrayList<DRDTO_Hospitalization>();
			ArrayList<DRDTO_Credentials> credentials = new ArrayList<DRDTO_Credentials>();
			ArrayList<DRDTO_Round> rounds = new ArrayList<DRDTO_Round>();
			ArrayList<DRDTO_RefDataFavorite> favorites = new ArrayList<DRDTO_RefDataFavorite>();
			ArrayList<DRDTO_Media> media = new ArrayList<DRDTO_Media>();
			ArrayList<DRDTO_HospitalizationNote> notes = new ArrayList<DRDTO_HospitalizationNote>();
			ArrayList<DRDTO_RefData> refdata = new ArrayList<DRDTO_RefData>();
			ArrayList<DRDTO_RefData> hospitalFavs = new ArrayList<DRDTO_RefData>();
			ArrayList<DRDTO_Hospital> hospitals = new ArrayList<DRDTO_Hospital>();
			ArrayList<DRDTO_RefData> cptModFavs = new ArrayList<DRDTO_RefData>();
			ArrayList<DRDTO_Followup> followups = new ArrayList<DRDTO_Followup>();
			ArrayList<ReferrerDTO> referrerList = new ArrayList<ReferrerDTO>();
			ArrayList<DRDTO_Signoff> signoffs = new ArrayList<DRDTO_Signoff>();
			ArrayList<DRDTO_CodeTemplate> codeTemplates = new ArrayList<DRDTO_CodeTemplate>();

			// Keyed by hospitalization client GUID. It holds rounds for the signed-in physician
			// that are active and below ENCOUNTER_STATUS_SEEN. A later round for the same
			// hospitalization replaces an earlier one, since only the key's presence is used.
			Map<String, DRDTO_Round> unseenRounds = new HashMap<String, DRDTO_Round>();
			
			String activePhysicianGuid = DRBO_Settings.getAccountGuid();

			for(int i= 0; i < jsonArray.length(); i ++)
			{
				currentObject = jsonArray.getJSONObject(i);
				String type = DRP_Base.parseString(currentObject, "type");
				// Entries whose type matches no branch below are skipped without error.
				if("patient".equals(type))
				{
					DRDTO_Patient dto = DRP_Patients.parsePatient(currentObject);
					patients.add(dto);
				}
				else if("referenceDatabaseVersion".equals(type))
				{
					// The version identifier is stored during the parsing pass, before any record
					// below is written.
					DRSQL_RefDatabase.setAvailableVersionIdentifier(DRP_Base.parseString(currentObject, "identifier"));
				}
				else if("referrer".equals(type))
				{
					ReferrerDTO referrerDTO = DRP_Hospitalizations.parseReferrer(currentObject);
					referrerList.add(referrerDTO);
				}
				else if("signoff".equals(type))
				{
					signoffs.add(DRP_Rounds.parseSignoff(currentObject));
				}
				else if("round".equals(type))
				{
					DRDTO_Round dto = DRP_Rounds.parseRound(currentObject);
					// Each round must carry a physician GUID. A null one throws
					// NullPointerException here, and the whole commit rolls back.
					if(dto.getPhysicianGuid().equals(activePhysicianGuid) && dto.isActive() && dto.getStatusId() < DRDTO_Round.ENCOUNTER_STATUS_SEEN) {
						unseenRounds.put(dto.getHospitalizationClientGuid(), dto);
					}
					rounds.add(dto);
				}
				else if("hospitalization".equals(type)){
					DRDTO_Hospitalization dto = DRP_Hospitalizations.parseHospitalization(currentObject);
					hospitalizations.add(dto);

				}
				else if("account".equals(type)){
					DRDTO_Credentials dto = DRP_Credentials.parseCredential(currentObject);
					credentials.add(dto);
				}

				// Rounds reference data - START -
				
				else if("treatment".equals(type)){
					DRDTO_RefData dto = DRP_Rounds.parseRefData(currentObject, RefDataTypePreciseEnum.RefDataTypeTreatment);
					refdata.add(dto);
				}
				else if("procedure".equals(type)){
					DRDTO_RefData dto = DRP_Rounds.parseRefData(currentObject, RefDataTypePreciseEnum.RefDataTypeProcedure);
					refdata.add(dto);
				}
				else if("diagnosis".equals(type)){
					DRDTO_RefData dto = DRP_Rounds.parseRefData(currentObject, RefDataTypePreciseEnum.RefDataTypeDiagnosis);
					refdata.add(dto);
				}
				
				// Rounds reference data - END -
				
				else if("favorite".equals(type)){
					DRDTO_RefDataFavorite dto = DRP_Favorites.parseRefDataFavorite(currentObject);
					favorites.add(dto);
				}
				else if("media".equals(type)){
					DRDTO_Media dto = DRP_Hospitalizations.parseHospitalizationMedia(currentObject);
					media.add(dto);
				}
				else if("note".equals(type)){
					DRDTO_HospitalizationNote dto = DRP_Hospitalizations.parseHospitalizationNote(currentObject);
					notes.add(dto);
				}
				else if("hospital".equals(type)){
					DRDTO_Hospital dto = DRP_Favorites.parseHospital(currentObject);
					hospitals.add(dto);
				}
				else if("favoriteHospital".equals(type)){
					DRDTO_RefData dto = DRP_Favorites.parseFavorite(currentObject);
					hospitalFavs.add(dto);
				}
				else if("favoriteCPTMod".equals(type)){
					DRDTO_RefData dto = DRP_Favorites.parseFavorite(currentObject);
					cptModFavs.add(dto);
				}
				else if("favoriteGroupHospital".equals(type)) {
					// Group hospital favorites share the list and sync call of personal ones, told
					// apart only by the non-personal flag.
					DRDTO_RefData dto = DRP_Favorites.parseFavorite(currentObject);
					dto.setPersonal(false);
					hospitalFavs.add(dto);
				}
				else if("codeTemplate".equals(type)) {
					DRDTO_CodeTemplate dto = DRP_Favorites.parseCodeTemplate(currentObject);
					codeTemplates.add(dto);
				}
				else if("followup".equals(type)){
					// Only the entry's "guid" is read, into itemGuid. Any other fields of an
					// incoming follow-up are ignored.
					DRDTO_Followup followup = new DRDTO_Followup();
					
					followup.setItemGuid(DRP_Base.parseString(currentObject, "guid"));
					
					followups.add(followup);
				}
			}
			
				// Writes run in a fixed order: credentials, patients, referrers, hospitalizations,
				// rounds, then the rest. Records later in the order refer to earlier ones by
				// client GUID, as a round does to its hospitalization.
				for(DRDTO_Credentials cred : credentials ){
					DRBO_Credentials.sync(cred);
				}
				DRLog.i("Dr. Rounds", "Before Patients");
				for(DRDTO_Patient patient : patients ){
					DRBO_Patients.sync(patient);
				}
				ReferrerController.sync(referrerList);
				
				DRLog.i("Dr. Rounds", "Before Hospitalizations");
				for(DRDTO_Hospitalization hospitalization : hospitalizations ){
					// The unseen flag is set on the object before it is synced, so it is stored
					// with the hospitalization. The rounds that decide it were gathered during
					// parsing, even though they are written after this loop.
					if(unseenRounds.containsKey(hospitalization.getClientGuid())) {
						hospitalization.setHasUnseenEncounter(true);
					}
					DRBO_Hospitalizations.sync(hospitalization);
				}
				DRLog.i("Dr. Rounds", "Before Rounds");
				for(DRDTO_Round round : rounds ){
					DRBO_Rounds.sync(round);
				}
				DRLog.i("Dr. Rounds", "Before RefData");
				for(DRDTO_RefData value : refdata ){
					DRBO_Rounds.syncRefData(value);
				}
				DRLog.i("Dr. Rounds", "Before Favorites");
				for(DRDTO_RefDataFavorite favorite : favorites ){
					DRBO_RefDataFavorite.sync(favorite);
				}

				DRLog.i("Dr. Rounds", "Before Notes");
				for(DRDTO_HospitalizationNote note : notes ){
					DRBO_HospitalizationNote.sync(note);
					// A hospitalization is marked as having new notes only for notes written by
					// another physician, and only when an earlier sync date exists. On a first
					// sync, no hospitalization is flagged.
					if(!note.getPhysicianGuid().equals(activePhysicianGuid) && isOnSyncAlready) {
						DRBO_Hospitalizations.setHospitalizationHasNewNotes(note.getHospitalizationId(), true);
					}
				}
				
				DRLog.i("Dr. Rounds", "Before CPT Favs");
				for(DRDTO_RefData cpt : cptModFavs ){
					DRBO_RefData.syncCPTModFavorite(cpt);
				}
				
				DRLog.i("Dr. Rounds", "Before Hospitals");
				for(DRDTO_Hospital hospital : hospitals ){
					DRBO_RefData.syncHospital(hospital);
				}
				
				DRLog.i("Dr. Rounds", "Before Fav Hospitals");
				for(DRDTO_RefData hosp : hospitalFavs ){
					DRBO_RefData.syncHospitalFavorite(hosp);
				}

				DRLog.i("Dr. Rounds", "Before Media");
				for(DRDTO_Media file : media ){
					DRBO_Media.sync(file);
				}


                for(DRDTO_CodeTemplate template : codeTemplates) {
                    DRBO_CodeTemplates.commit(template);
                }
				
				// Follow-ups and signoffs are handed over as whole lists rather than one record at
				// a time.
				DRBO_Followup.sync(followups);

				DRBO_Signoff.sync(signoffs);

				// Both databases are marked successful only after every write above has finished.
				// If anything throws, neither is marked, endTransaction rolls both back together,
				// and the exception goes on to the caller, so the last sync date is not advanced.
				SqlController.getDatabase().setTransactionSuccessful();
				DRSQL_RefDatabase.getDatabase().setTransactionSuccessful();
			} 
			catch (Exception e)
			{
				e.printStackTrace();	
				throw e;
			}
			finally
			{
				// If setTransactionSuccessful was not reached, endTransaction discards every write
				// made since beginTransaction.
				SqlController.getDatabase().endTransaction();
				DRSQL_RefDatabase.getDatabase().endTransaction();
			}
		}
		
		// Runs whether or not data was committed, but not after a failed commit.
		DRBO_RefData.refreshFavoriteIDValues();
		DRLog.i("Dr. Rounds", "Done");
	}

	/**
	 * Handles only procedure, diagnosis, favorite, hospital and the three hospital or CPT favorite
	 * types; treatment and every other type are skipped. Unlike commitSyncDataToDatabase,
	 * exceptions are logged and not passed on. A failure rolls both databases back, and favorite
	 * ids are still refreshed afterwards.
	 */
	private static void commitFavoritesDataToDatabase(JSONArray jsonArray) throws JSONException 
    {
		JSONObject currentObject = null;

		SqlController.getDatabase().beginTransaction();
		DRSQL_RefDatabase.getDatabase().beginTransaction();
		try
		{

		DRBO_Sync.getLastSyncDate();

		ArrayList<DRDTO_RefData> refdata = new ArrayList<DRDTO_RefData>();
		ArrayList<DRDTO_RefData> hospitalFavs = new ArrayList<DRDTO_RefData>();
		ArrayList<DRDTO_Hospital> hospitals = new ArrayList<DRDTO_Hospital>();
		ArrayList<DRDTO_RefData> cptModFavs = new ArrayList<DRDTO_RefData>();
		ArrayList<DRDTO_RefDataFavorite> favorites = new ArrayList<DRDTO_RefDataFavorite>();

		DRBO_Settings.getAccountGuid();

		for(int i= 0; i < jsonArray.length(); i ++)
		{
			currentObject = jsonArray.getJSONObject(i);
			String type = DRP_Base.parseString(currentObject, "type");
			// Rounds reference data - START -

			if("procedure".equals(type)){
				DRDTO_RefData dto = DRP_Rounds.parseRefData(currentObject, RefDataTypePreciseEnum.RefDataTypeProcedure);
				refdata.add(dto);
			}
			else if("diagnosis".equals(type)){
				DRDTO_RefData dto = DRP_Rounds.parseRefData(currentObject, RefDataTypePreciseEnum.RefDataTypeDiagnosis);
				refdata.add(dto);
			}
			// Rounds reference data - END -

			else if("favorite".equals(type)){
				DRDTO_RefDataFavorite dto = DRP_Favorites.parseRefDataFavorite(currentObject);
				favorites.add(dto);
			}
			else if("hospital".equals(type)){
				DRDTO_Hospital dto = DRP_Favorites.parseHospital(currentObject);
				hospitals.add(dto);
			}
			else if("favoriteHospital".equals(type)){
				DRDTO_RefData dto = DRP_Favorites.parseFavorite(currentObject);
				hospitalFavs.add(dto);
			}
			else if("favoriteCPTMod".equals(type)){
				DRDTO_RefData dto = DRP_Favorites.parseFavorite(currentObject);
				cptModFavs.add(dto);
			}
			else if("favoriteGroupHospital".equals(type)) {
                DRDTO_RefData dto = DRP_Favorites.parseFavorite(currentObject);
				dto.setPersonal(false);
                hospitalFavs.add(dto);
            }
		}

			DRLog.i("Dr. Rounds", "Before RefData");
			// Same write order as the full commit for these kinds: round reference data,
			// favorites, CPT modifier favorites, hospitals, then hospital favorites.
			for(DRDTO_RefData value : refdata ){
				DRBO_Rounds.syncRefData(value);
			}
			DRLog.i("Dr. Rounds", "Before Favorites");
			for(DRDTO_RefDataFavorite favorite : favorites ){
				DRBO_RefDataFavorite.sync(favorite);
			}

			DRLog.i("Dr. Rounds", "Before CPT Favs");
			for(DRDTO_RefData cpt : cptModFavs ){
				DRBO_RefData.syncCPTModFavorite(cpt);
			}

			DRLog.i("Dr. Rounds", "Before Hospitals");
			for(DRDTO_Hospital hospital : hospitals ){
				DRBO_RefData.syncHospital(hospital);
			}

			DRLog.i("Dr. Rounds", "Before Fav Hospitals");
			for(DRDTO_RefData hosp : hospitalFavs ){
				DRBO_RefData.syncHospitalFavorite(hosp);
			}



			SqlController.getDatabase().setTransactionSuccessful();
			DRSQL_RefDatabase.getDatabase().setTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Ends both transactions after a success or a logged failure. Because exceptions are
			// not passed on, the caller proceeds either way.
			SqlController.getDatabase().endTransaction();
			DRSQL_RefDatabase.getDatabase().endTransaction();
		}
		// Runs after both a committed and a rolled-back write, since the catch above does not pass
		// the exception on.
		DRBO_RefData.refreshFavoriteIDValues();
	}
	
	/**
	 * Like the other add*Value helpers, logs a JSONException and leaves the object without that
	 * key instead of throwing.
	 */
	public static void addIntValue(JSONObject jsonObject, int intValue, String fieldName)
	{
		try
		{
			jsonObject.put(fieldName, intValue);
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public static void addBOOLValue(JSONObject jsonObject, boolean boolValue, String fieldName)
	{
		try
		{
			jsonObject.put(fieldName, boolValue);
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public static void addDoubleValue(JSONObject jsonObject, double doubleValue, String fieldName)
	{
		try
		{
			// JSONObject.put rejects NaN and infinite doubles with JSONException, so such a value
			// is logged and the key is left out.
			jsonObject.put(fieldName, doubleValue);
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public static void addStringValue(JSONObject jsonObject, String stringValue, String fieldName)
	{
		try
		{
			// JSONObject.put with a null value removes the key, so a null string leaves the field
			// absent rather than sending JSON null.
			if (stringValue != null)
				jsonObject.put(fieldName, stringValue);
			else
				jsonObject.put(fieldName, null);
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Dates go out as database-time numbers from TimeController. A null date removes the key, just
	 * as a null string does.
	 */
	public static void addDateValue(JSONObject jsonObject, Date dateValue, String fieldName)
	{
		try
		{
			if (dateValue != null)
				jsonObject.put(fieldName, TimeController.convertJavaDateToDatabaseTime(dateValue));
			else
				jsonObject.put(fieldName, null);
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
}
