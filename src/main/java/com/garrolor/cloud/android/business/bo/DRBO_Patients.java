/*
 * Reads and writes patient rows in a SQLCipher database and builds the current-patient list shown
 * by the app. Incoming patients go through sync, which finds the local id by client GUID and lets
 * commitPatient choose delete, insert or update; inserting also commits the attached
 * hospitalization under the new patient id. The current list starts from one SQL string built by
 * getSelectCurrentPatientsQuery from settings. That string is reused with its select list
 * rewritten to load hospitalizations and matching patients, which are paired in memory and grouped
 * by hospital GUID. Every method is static and works through DRBO_Base helpers and the database
 * from SqlController.
 */
package com.garrolor.cloud.android.business.bo;

import android.content.ContentValues;
import android.database.Cursor;

import com.garrolor.cloud.android.business.dto.DRDTO_Hospital;
import com.garrolor.cloud.android.business.dto.DRDTO_Hospitalization;
import com.garrolor.cloud.android.business.dto.DRDTO_Patient;
import com.garrolor.cloud.android.business.dto.Mappings;
import com.garrolor.cloud.android.business.dto.PatientsDataViewTypeEnum;
import com.garrolor.cloud.android.business.dto.PatientsSortViewTypeEnum;
import com.garrolor.cloud.android.business.util.GeneralUtilities;
import com.garrolor.cloud.android.business.util.TimeController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

public class DRBO_Patients {

	/**
	 * Builds a subquery of hospitalizations of non-deleted patients that are open, or closed with
	 * an active ROUND_IS_MINE round, dated before today's local date, and returns the hospitals
	 * for the distinct GUIDs among them. When future dates are shown, the cutoff moves 7300 days
	 * ahead. Locale.US keeps %f with a dot decimal separator so the number parses as SQL. The list
	 * query in getSelectCurrentPatientsQuery uses tomorrow as its cutoff instead of today.
	 */
	public static List<DRDTO_Hospital> getHospitalsForCurrent() {
		Date now = TimeController.transformDateToLocalDate(TimeController.now());
		String hospitalizationsForHospitalGuid = String.format(Locale.US, "SELECT H.HOSPITALIZATION_ID FROM DRC_PATIENT P INNER JOIN DRC_HOSPITALIZATION H ON H.PATIENT_ID = P.PATIENT_ID WHERE (P.LOCAL_DELETED IS NULL OR P.LOCAL_DELETED = 0) AND (H.HOSPITALIZATION_CLOSED = 0 OR (H.HOSPITALIZATION_ID=(SELECT HOSPITALIZATION_ID FROM DRC_ROUND R WHERE R.HOSPITALIZATION_ID = H.HOSPITALIZATION_ID AND ROUND_IS_MINE = 1 AND ROUND_IS_ACTIVE = 1))) AND H.HOSPITALIZATION_DATE < %f AND H.PATIENT_ID <> -1 AND H.LOCAL_DELETED = 0 AND H.MODULE_TYPE = 1", TimeController.convertJavaDateToDatabaseTime(DRBO_Settings.showFutureDates() ? TimeController.addDay(now, 7300) : now));
		// The inner query is pasted as text into IN (...); DISTINCT keeps each hospital GUID once
		// when several hospitalizations share it.
		String query = String.format("SELECT DISTINCT HOSPITAL_GUID FROM DRC_HOSPITALIZATION WHERE HOSPITALIZATION_ID IN (%s)", hospitalizationsForHospitalGuid);
		return DRBO_RefData.getHospitalsByGuids(DRBO_Base.readListOfStrings(query, "HOSPITAL_GUID"));
	}

	public static DRDTO_Patient readPatient(Cursor cursor) {
		return readPatient(cursor, false);
	}

	/**
	 * Maps the row the cursor is already positioned on to a patient. LOCAL_DELETED is read with
	 * false as the default given to readBOOL.
	 */
	public static DRDTO_Patient readPatient(Cursor cursor, boolean readHospitalizationId) {
		DRDTO_Patient result = new DRDTO_Patient();
		DRBO_Base.readCommonData(result, cursor);
		result.setPatientId(DRBO_Base.readInt(cursor, "PATIENT_ID"));
		result.setFirstName(DRBO_Base.readString(cursor, "PATIENT_FIRST_NAME"));
		result.setLastName(DRBO_Base.readString(cursor, "PATIENT_LAST_NAME"));
		result.setBirthDate(DRBO_Base.readDate(cursor, "PATIENT_BIRTH_DATE"));
		result.setLastFourOfSSN(DRBO_Base.readString(cursor, "PATIENT_SSN_LAST_FOUR"));
		result.setLocallyDeleted(DRBO_Base.readBOOL(cursor, "LOCAL_DELETED", false));

		// Only joined queries such as getPatientsForHospitalizations select HOSPITALIZATION_ID;
		// plain DRC_PATIENT rows have no such column.
		if (readHospitalizationId) {
			result.setHospitalizationId(DRBO_Base.readInt(cursor, "HOSPITALIZATION_ID"));
		}

		return result;
	}

	/**
	 * Looks up the local id by client GUID, then commits. The patient is written with NEEDS_SYNC
	 * cleared, since needsSync is set to false before commitPatient runs.
	 */
	public static void sync(DRDTO_Patient patient) {
		String patientGuid = DRBO_Base.checkGuid(patient.getClientGuid());
		// Single quotes are doubled so the GUID stays one SQL literal; a null from checkGuid is
		// formatted as the text null inside the quotes.
		String patientIdStatement = String.format("SELECT PATIENT_ID FROM DRC_PATIENT WHERE ITEM_GUID = '%s'", patientGuid == null ? null : patientGuid.replace("'", "''"));

		int patientId = DRBO_Base.readInteger(patientIdStatement, "PATIENT_ID");

		patient.setNeedsSync(false);
		patient.setPatientId(patientId);
		// Only a negative id marks the patient new; any other value, zero included, takes the
		// update path in commitPatient.
		patient.setNew(patientId < 0);

		DRBO_Patients.commitPatient(patient);
	}

	/**
	 * Server deletion is checked first, so a patient both new and server-deleted is never
	 * inserted; it is deleted only when it has a positive local id, and otherwise nothing is
	 * written.
	 */
	public static void commitPatient(DRDTO_Patient patient) {
		if (patient.isServerDeleted()) {
			if (patient.getPatientId() > 0) {
				DRBO_Patients.deletePatient(patient.getPatientId());
			}
		} else if (patient.isNew()) {
			DRBO_Patients.addPatient(patient);
		} else {
			DRBO_Patients.updatePatient(patient);
		}
	}

	/**
	 * Avoids duplicate rows by server GUID: when a row already holds it (id above 0), the patient
	 * adopts that id and no insert runs. prepare() runs before any field is read so the stored
	 * values reflect it.
	 */
	public static void addPatient(DRDTO_Patient patient) {
		int existingId = getPatientIdFromServerGuid(patient.getServerGuid());
		if (existingId <= 0) {
			SQLiteDatabase db = SqlController.getDatabase();
			ContentValues val = new ContentValues();
			patient.prepare();
			val.put("ITEM_GUID", DRBO_Base.checkGuid(patient.getClientGuid()));
			val.put("SERVER_GUID", DRBO_Base.checkGuid(patient.getServerGuid()));
			val.put("LAST_UPDATED", DRBO_Base.checkDate(patient.getClientLastUpdated()));
			val.put("SERVER_LAST_UPDATED", DRBO_Base.checkDate(patient.getServerLastUpdated()));
			val.put("NEEDS_SYNC", DRBO_Base.checkBOOL(patient.isNeedsSync()));

			val.put("PATIENT_FIRST_NAME", DRBO_Base.checkString(patient.getFirstName()));
			val.put("PATIENT_LAST_NAME", DRBO_Base.checkString(patient.getLastName()));
			val.put("PATIENT_BIRTH_DATE", DRBO_Base.checkDate(patient.getBirthDate()));
			val.put("PATIENT_SSN_LAST_FOUR", DRBO_Base.checkString(patient.getLastFourOfSSN()));
			val.put("LOCAL_DELETED", DRBO_Base.checkBOOL(patient.isLocallyDeleted()));

			// insert returns the SQLite rowid, or -1 on error, not PATIENT_ID, so the id is looked
			// up from the rowid and narrowed to int.
			long rowId = db.insert("DRC_PATIENT", null, val);
			int newPatientId = (int) DRBO_Base.getInsertedIdFromRowId("DRC_PATIENT", "PATIENT_ID", rowId);

			patient.setPatientId(newPatientId);
		} else {
			patient.setPatientId(existingId);
		}

		// Runs for both the inserted and the adopted id, so the hospitalization always gets the
		// final patient id before it is committed.
		if (patient.getHospitalization() != null) {
			patient.getHospitalization().setPatientId(patient.getPatientId());
			// A hospitalization with no server GUID is marked to need sync; one that has a GUID is
			// stored as not needing it.
			patient.getHospitalization().setNeedsSync(patient.getHospitalization().getServerGuid() == null);
			patient.getHospitalization().prepare();
			DRBO_Hospitalizations.commitHospitalization(patient.getHospitalization());
		}
	}

	/**
	 * Overwrites every stored field except ITEM_GUID for the row with this PATIENT_ID, passed as a
	 * bound ? argument. If no row has that id, nothing changes and no row is inserted.
	 */
	public static void updatePatient(DRDTO_Patient patient) {
		SQLiteDatabase db = SqlController.getDatabase();
		ContentValues newRow = new ContentValues();

		patient.prepare();

		newRow.put("SERVER_GUID", DRBO_Base.checkGuid(patient.getServerGuid()));
		newRow.put("LAST_UPDATED", DRBO_Base.checkDate(patient.getClientLastUpdated()));
		newRow.put("SERVER_LAST_UPDATED", DRBO_Base.checkDate(patient.getServerLastUpdated()));
		newRow.put("NEEDS_SYNC", DRBO_Base.checkBOOL(patient.isNeedsSync()));

		newRow.put("PATIENT_FIRST_NAME", DRBO_Base.checkString(patient.getFirstName()));
		newRow.put("PATIENT_LAST_NAME", DRBO_Base.checkString(patient.getLastName()));
		newRow.put("PATIENT_BIRTH_DATE", DRBO_Base.checkDate(patient.getBirthDate()));
		newRow.put("PATIENT_SSN_LAST_FOUR", DRBO_Base.checkString(patient.getLastFourOfSSN()));
		newRow.put("LOCAL_DELETED", DRBO_Base.checkBOOL(patient.isLocallyDeleted()));

		db.update("DRC_PATIENT", newRow, "PATIENT_ID=?", new String[] { Integer.toString(patient.getPatientId()) });
	}

	/**
	 * Deletes rounds, then hospitalizations, then the patient. Rounds must go first because their
	 * subquery finds them through the patient's hospitalizations; once those rows are deleted it
	 * matches nothing and the rounds would stay.
	 */
	public static void deletePatient(int patientId) {
		String deletePatient = String.format("DELETE FROM DRC_PATIENT WHERE PATIENT_ID = %d ", patientId);
		String deleteHospitalizations = String.format("DELETE FROM DRC_HOSPITALIZATION WHERE PATIENT_ID = %d ", patientId);
		String deleteRounds = String.format("DELETE FROM DRC_ROUND WHERE HOSPITALIZATION_ID IN ( SELECT HOSPITALIZATION_ID FROM DRC_HOSPITALIZATION WHERE PATIENT_ID = %d )", patientId);

		DRBO_Base.executeUpdate(deleteRounds);
		DRBO_Base.executeUpdate(deleteHospitalizations);
		DRBO_Base.executeUpdate(deletePatient);
	}

	/**
	 * Returns 0 for a null GUID without querying. The GUID is lowercased before the comparison,
	 * and SQLite = on text is case-sensitive, so only lowercase stored ITEM_GUIDs match.
	 */
	public static int getPatientIdFromClientGuid(String patientGuid) {
		if (patientGuid == null) {
			return 0;
		}

		String patientIdStatement = String.format("SELECT PATIENT_ID FROM DRC_PATIENT WHERE ITEM_GUID = '%s'", patientGuid.toLowerCase().replace("'", "''"));
		int patientId = DRBO_Base.readInteger(patientIdStatement, "PATIENT_ID");
		return patientId;
	}

	/**
	 * Same lookup on SERVER_GUID; addPatient treats any result of 0 or below as no existing row.
	 */
	public static int getPatientIdFromServerGuid(String patientGuid) {
		if (patientGuid == null) {
			return 0;
		}

		String patientIdStatement = String.format("SELECT PATIENT_ID FROM DRC_PATIENT WHERE SERVER_GUID = '%s'", patientGuid.toLowerCase().replace("'", "''"));
		int patientId = DRBO_Base.readInteger(patientIdStatement, "PATIENT_ID");
		return patientId;
	}

	public static String getPatientClientGuid(int patientId) {
		String selectGuid = String.format("SELECT ITEM_GUID FROM DRC_PATIENT WHERE PATIENT_ID = %d", patientId);
		return DRBO_Base.selectString(selectGuid, "ITEM_GUID");
	}

	public static DRDTO_Patient getPatient(int patientId) {
		return getPatient(patientId, true);
	}

	/**
	 * Returns null unless exactly one row matches, so an id with no row, such as a failed GUID
	 * lookup, gives null.
	 */
	public static DRDTO_Patient getPatient(int patientId, boolean readHospitals) {
		String statement = String.format("SELECT * FROM DRC_PATIENT WHERE PATIENT_ID = %d", patientId);

		ArrayList<DRDTO_Patient> patients = DRBO_Base.executeSelectStatement(statement, new DRBO_IDataReader<DRDTO_Patient>() {
			@Override
			public DRDTO_Patient readDTO(Cursor cursor) {
				return readPatient(cursor);
			}
		});

		if (patients.size() == 1) {
			return patients.get(0);
		} else {
			return null;
		}
	}

	/**
	 * The GUID must be non-null, since toLowerCase is called on it directly; with no matching row
	 * the lookup result reaches getPatient, which returns null.
	 */
	public static DRDTO_Patient getPatientByServerGuid(String patientServerGuid) {
		String patientIdStatement = String.format("SELECT PATIENT_ID FROM DRC_PATIENT WHERE SERVER_GUID = '%s'", patientServerGuid.toLowerCase().replace("'", "''"));
		int patientId = DRBO_Base.readInteger(patientIdStatement, "PATIENT_ID");
		return getPatient(patientId);
	}

	public static DRDTO_Patient getPatientByLocalGuid(String patientClientGuid) {
		String patientIdStatement = String.format("SELECT PATIENT_ID FROM DRC_PATIENT WHERE ITEM_GUID = '%s'", patientClientGuid.toLowerCase().replace("'", "''"));
		int patientId = DRBO_Base.readInteger(patientIdStatement, "PATIENT_ID");
		return getPatient(patientId);
	}
	
	/**
	 * Builds the current-patient SQL from settings: the sort type picks the ORDER BY expression,
	 * the data view picks a base query plus a block condition, and hospital filter ids become a
	 * HOSPITAL_GUID condition. The base query leaves five format slots filled at the end: date
	 * cutoff, view condition, facility filter, a spacer and the sort. getAllPatientsForCurrent
	 * rewrites the leading SELECT H.* text, so that prefix must stay exactly as written.
	 */
	private static String getSelectCurrentPatientsQuery(){
		String sortViewType = " ";
		PatientsSortViewTypeEnum patientsSortViewTypeEnum = DRBO_Settings.getPatientViewSortType();
		if (patientsSortViewTypeEnum == PatientsSortViewTypeEnum.PatientsSortViewTypeUnsorted) {
			sortViewType = " H.HOSPITALIZATION_DATE DESC ";
		} else if (patientsSortViewTypeEnum == PatientsSortViewTypeEnum.PatientsSortViewTypeLastNameAsc) {
			sortViewType = " UPPER(P.PATIENT_LAST_NAME) ASC ";
		} else if (patientsSortViewTypeEnum == PatientsSortViewTypeEnum.PatientsSortViewTypeLastNameDesc) {
			sortViewType = " UPPER(P.PATIENT_LAST_NAME) DESC ";
		} else if (patientsSortViewTypeEnum == PatientsSortViewTypeEnum.PatientsSortViewTypeRoomNumberAsc) {
			sortViewType = " UPPER(H.HOSPITALIZATION_ROOM_NUMBER) ASC ";
		} else if (patientsSortViewTypeEnum == PatientsSortViewTypeEnum.PatientsSortViewTypeRoomNumberDesc) {
			sortViewType = " UPPER(H.HOSPITALIZATION_ROOM_NUMBER) DESC ";
		} else {
			// Any sort type not listed fails here rather than producing SQL with an empty ORDER
			// BY.
			throw new RuntimeException("Shouldn't be here...");
		}
		sortViewType = " " + sortViewType + " ";

		String filterByFacilities = "";
		String additionalWhere;
		PatientsDataViewTypeEnum patientsDataViewTypeEnum = DRBO_Settings.getPatientViewDataType();
		String facilitySearchString = " ";
		List<String> filterIds = DRBO_Settings.getHospitalFilterIds();
		// "0" in the filter stands for patients without a hospital
		boolean containsNone = filterIds.contains("0");
		if (filterIds.size() != 0) {
			// remove runs on the list returned by settings itself, so only real ids are resolved
			// to GUIDs.
			filterIds.remove("0");
			List<String> facilityGUIDs = DRBO_RefData.getHospitalGuidsById(filterIds);

			// Each GUID is quoted, inner quotes doubled, with a trailing comma that is cut off
			// below; GUIDs a and b give H.HOSPITAL_GUID IN ( 'a','b' ).
			StringBuilder buf = new StringBuilder();
			for (String hospitalGuid : facilityGUIDs) {
				buf.append(String.format("'%s',", hospitalGuid == null ? null : hospitalGuid.replace("'", "''")));
			}
			String tmp = buf.toString();
			if (tmp.length() > 0) {
				facilitySearchString = String.format(" H.HOSPITAL_GUID IN ( %s )", tmp.substring(0, tmp.length() - 1));
			}

			// With the none entry and one GUID g, the pieces join to H.HOSPITAL_GUID IS NULL OR
			// H.HOSPITAL_GUID IN ( 'g' ). The parentheses added below keep that OR from escaping
			// into the outer WHERE.
			if (containsNone) {
				filterByFacilities += " H.HOSPITAL_GUID IS NULL ";
			}

			if (buf.length() > 0 && containsNone) {
				filterByFacilities += " OR ";
			}

			if (buf.length() > 0) {
				filterByFacilities += facilitySearchString;
			}

			// Ids that match no hospital, without the none entry, leave no filter.
			filterByFacilities = filterByFacilities.length() == 0 ? "" : String.format("AND (%s)", filterByFacilities);
		}

		String statement = "";
		// All, Hidden and Snoozed share one base query and differ only in the block condition
		// added below. AssignedToMe adds ASSIGNED_TO_ME = 1. Mine requires an open hospitalization
		// with any ROUND_IS_MINE round, active or not. Every other view requires IS_NEW_FLAG = 1.
		if (patientsDataViewTypeEnum == PatientsDataViewTypeEnum.PatientsDataViewAll || patientsDataViewTypeEnum == PatientsDataViewTypeEnum.PatientsDataViewHidden || patientsDataViewTypeEnum == PatientsDataViewTypeEnum.PatientsDataViewSnoozed) {
			statement = "SELECT H.* FROM DRC_PATIENT P INNER JOIN DRC_HOSPITALIZATION H ON H.PATIENT_ID = P.PATIENT_ID WHERE (P.LOCAL_DELETED IS NULL OR P.LOCAL_DELETED = 0) AND (H.HOSPITALIZATION_CLOSED = 0 OR (H.HOSPITALIZATION_ID=(SELECT HOSPITALIZATION_ID FROM DRC_ROUND R WHERE R.HOSPITALIZATION_ID = H.HOSPITALIZATION_ID AND ROUND_IS_MINE = 1 AND ROUND_IS_ACTIVE = 1))) AND H.HOSPITALIZATION_DATE < %f AND H.PATIENT_ID <> -1 AND H.LOCAL_DELETED = 0 %s %s ORDER BY %s%s ";
		} else if (patientsDataViewTypeEnum == PatientsDataViewTypeEnum.PatientsDataViewAssignedToMe) {
			statement = "SELECT H.* FROM DRC_PATIENT P INNER JOIN DRC_HOSPITALIZATION H ON H.PATIENT_ID = P.PATIENT_ID WHERE (P.LOCAL_DELETED IS NULL OR P.LOCAL_DELETED = 0) AND (H.HOSPITALIZATION_CLOSED = 0 OR (H.HOSPITALIZATION_ID=(SELECT HOSPITALIZATION_ID FROM DRC_ROUND R WHERE R.HOSPITALIZATION_ID = H.HOSPITALIZATION_ID AND ROUND_IS_MINE = 1 AND ROUND_IS_ACTIVE = 1))) AND H.HOSPITALIZATION_DATE < %f AND H.PATIENT_ID <> -1 AND H.LOCAL_DELETED = 0 AND H.ASSIGNED_TO_ME = 1 %s %s ORDER BY %s%s ";
		} else if (patientsDataViewTypeEnum == PatientsDataViewTypeEnum.PatientsDataViewMine) {
			statement = "SELECT H.* FROM DRC_PATIENT P INNER JOIN DRC_HOSPITALIZATION H ON H.PATIENT_ID = P.PATIENT_ID WHERE (P.LOCAL_DELETED IS NULL OR P.LOCAL_DELETED = 0) AND (H.HOSPITALIZATION_CLOSED = 0 AND (H.HOSPITALIZATION_ID=(SELECT DISTINCT HOSPITALIZATION_ID FROM DRC_ROUND R WHERE R.HOSPITALIZATION_ID = H.HOSPITALIZATION_ID AND ROUND_IS_MINE = 1))) AND H.HOSPITALIZATION_DATE < %f AND H.PATIENT_ID <> -1 AND H.LOCAL_DELETED = 0 %s %s ORDER BY %s%s ";
		} else {
			statement = "SELECT H.* FROM DRC_PATIENT P INNER JOIN DRC_HOSPITALIZATION H ON H.PATIENT_ID = P.PATIENT_ID WHERE (P.LOCAL_DELETED IS NULL OR P.LOCAL_DELETED = 0) AND (H.HOSPITALIZATION_CLOSED = 0 OR (H.HOSPITALIZATION_ID=(SELECT HOSPITALIZATION_ID FROM DRC_ROUND R WHERE R.HOSPITALIZATION_ID = H.HOSPITALIZATION_ID AND ROUND_IS_MINE = 1 AND ROUND_IS_ACTIVE = 1))) AND H.HOSPITALIZATION_DATE < %f AND H.PATIENT_ID <> -1 AND H.LOCAL_DELETED = 0 AND H.IS_NEW_FLAG = 1 %s %s ORDER BY %s%s ";
		}

		// Hidden keeps only hospitalizations with an active forever block, Snoozed those with an
		// active non-forever block, and every other view drops any with an active block. The
		// MODULE_TYPE condition is appended in all cases.
		if (patientsDataViewTypeEnum == PatientsDataViewTypeEnum.PatientsDataViewHidden) {
			String forever = " AND H.HOSPITALIZATION_ID IN (SELECT HOSPITALIZATION_ID FROM DRC_BLOCK WHERE IS_ACTIVE = 1 AND IS_FOREVER = 1) ";
			additionalWhere = forever;
		} else if (patientsDataViewTypeEnum == PatientsDataViewTypeEnum.PatientsDataViewSnoozed) {
			String snoozed = " AND H.HOSPITALIZATION_ID IN (SELECT HOSPITALIZATION_ID FROM DRC_BLOCK WHERE IS_ACTIVE = 1 AND IS_FOREVER = 0) ";
			additionalWhere = snoozed;
		} else {
			String snoozed = " AND H.HOSPITALIZATION_ID NOT IN (SELECT HOSPITALIZATION_ID FROM DRC_BLOCK WHERE IS_ACTIVE = 1) ";
			additionalWhere = snoozed;
		}
		additionalWhere += " AND H.MODULE_TYPE = 1 ";

		// The cutoff is tomorrow's local date, so hospitalizations dated any time today are
		// included; with future dates shown it moves 7300 days further. The fourth argument only
		// adds spacing before the sort expression.
		Date tomorrow = TimeController.transformDateToLocalDate(TimeController.addDay(TimeController.now(), 1));
		statement = String.format(Locale.US, statement, TimeController.convertJavaDateToDatabaseTime(DRBO_Settings.showFutureDates() ? TimeController.addDay(tomorrow, 7300) : tomorrow), additionalWhere, filterByFacilities, "  ", sortViewType);

		return statement;
	}

	public static ArrayList<DRDTO_Patient> getAllPatientsForCurrent(String facility) {
		return getAllPatientsForCurrent(false, facility);
	}
	
	private static ArrayList<DRDTO_Patient> getPatientsForHospitalizations(String hospitalizationSql){

		String statement = String.format("SELECT P.* , H.HOSPITALIZATION_ID FROM DRC_PATIENT P INNER JOIN DRC_HOSPITALIZATION H ON H.PATIENT_ID = P.PATIENT_ID WHERE H.HOSPITALIZATION_ID IN (%s)", hospitalizationSql);

		ArrayList<DRDTO_Patient> myPatients = DRBO_Base.executeSelectStatement(statement, new DRBO_IDataReader<DRDTO_Patient>() {
			@Override
			public DRDTO_Patient readDTO(Cursor cursor) {
				return readPatient(cursor, true);
			}
		});
		
		return myPatients;
	}
	
	private static DRDTO_Patient findByHospitalizationId(ArrayList<DRDTO_Patient> patients, int hospitalizationId){
		for(DRDTO_Patient patient : patients){
			if(patient.getHospitalizationId() == hospitalizationId){
				return patient;
			}
		}
		
		return null;
	}

	/**
	 * Runs the view query to load full hospitalizations, and a copy selecting only ids inside an
	 * IN clause to load their patients, then pairs the two by hospitalization id. Each patient
	 * gets its hospitalization and a flag for a seen round since midnight. The result is then
	 * regrouped by hospital GUID: hospitals come in first-seen order and each group keeps query
	 * order, so hospitals A, B, A give A, A, B.
	 */
	public static ArrayList<DRDTO_Patient> getAllPatientsForCurrent(boolean add, String facility) {
		String statement = getSelectCurrentPatientsQuery();
		
		String hospitalizationsStatement = statement.replace("SELECT H.*", "SELECT H.HOSPITALIZATION_ID");
		String roundsStatement = statement.replace("SELECT H.*", "SELECT DISTINCT H.HOSPITALIZATION_ID");
		Date midnight = TimeController.getMidnightDate();
		
		ArrayList<DRDTO_Patient> myPatients = new ArrayList<DRDTO_Patient>();
		
		ArrayList<DRDTO_Hospitalization> hospitalizations = DRBO_Hospitalizations.getHospitalizations(statement);
		ArrayList<DRDTO_Patient> fullPatientList = getPatientsForHospitalizations(hospitalizationsStatement);
		for(DRDTO_Hospitalization hospitalization : hospitalizations){
			// Both lists come from the same conditions, so each hospitalization id is expected
			// among the patients. A patient with two listed hospitalizations appears as two
			// separate objects. The lookup is linear, so pairing grows quadratically with the list
			// size.
			DRDTO_Patient patient = findByHospitalizationId(fullPatientList, hospitalization.getHospitalizationId());
			
			boolean doesRoundExists = DRBO_Rounds.doesRoundExistWhichHasBeenSeen(hospitalization.getHospitalizationId(), midnight, 0.0);
			patient.setDoesRoundExistWhichHasBeenSeen(doesRoundExists);
			patient.setHospitalization(hospitalization);
			myPatients.add(patient);
		}

		// Group patients by hospital, keeping hospitals in first-seen order
		ArrayList<Mappings> hospitalGroups = new ArrayList<Mappings>();
		while (myPatients.size() > 0) {
			DRDTO_Patient thisPatient = myPatients.get(0);
			Mappings mappings = null;
			for (Mappings group : hospitalGroups) {
				// Linear search of the groups built so far; the first group with an equal GUID
				// takes the patient.
				if (group.getId().equals(thisPatient.getHospitalization().getHospitalGuid())) {
					mappings = group;
					break;
				}
			}

			if (mappings == null) {
				mappings = new Mappings(thisPatient.getHospitalization().getHospitalGuid());
				hospitalGroups.add(mappings);
			}

			mappings.getMaps().add(thisPatient);
			// Removing the head on each pass drains myPatients so it can be refilled in grouped
			// order below.
			myPatients.remove(0);
		}

		myPatients.clear();
		for (Mappings group : hospitalGroups) {
			myPatients.addAll(group.getMaps());
		}

		GeneralUtilities.getCurrentPosition();

		return myPatients;
	}

	/**
	 * Collects ids with NEEDS_SYNC = 1, then loads each patient with its own query, so the cost
	 * grows with the number of flagged rows.
	 */
	public static ArrayList<DRDTO_Patient> getAllPatientsForSync() {
		String statement = String.format("SELECT PATIENT_ID FROM DRC_PATIENT WHERE NEEDS_SYNC = 1");
		ArrayList<Integer> patientIds = DRBO_Base.readListOfIntegers(statement, "PATIENT_ID");
		ArrayList<DRDTO_Patient> patients = new ArrayList<DRDTO_Patient>();

		for (Integer i : patientIds) {
			DRDTO_Patient patient = getPatient(i, false);
			patients.add(patient);
		}

		return patients;
	}

	public static ArrayList<DRDTO_Patient> getAllPatientsForDate(Date date) {
		String statement = "";

		ArrayList<Integer> patientIds = DRBO_Base.readListOfIntegers(statement, "PATIENT_ID");
		ArrayList<DRDTO_Patient> patients = new ArrayList<DRDTO_Patient>();

		for (Integer i : patientIds) {
			DRDTO_Patient patient = getPatient(i, false);
			patients.add(patient);
		}

		return patients;
	}
}
