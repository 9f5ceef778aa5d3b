/*
 * Adds a new patient with a hospitalization, or edits an existing hospitalization together with
 * its patient, through one form. The `patient` field holds the shared state: `flush` copies the
 * form into it, `loadData` copies it back, and instance state carries it across recreation. In add
 * mode, Save validates the form and then does one of two things. With no network or sync
 * permission, it commits the patient locally with sync flags set. Otherwise it runs a server
 * duplicate search through a loader, and `requestFinished` either commits the server's patient or
 * opens a matched-patients screen, whose choice returns through `onActivityResult` and is
 * committed. In edit mode, Save validates and commits directly; dates, hospital and referrer are
 * chosen through a picker fragment, a managed dialog and a separate activity.
 */
package com.garrolor.cloud.android.patient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.bo.DRBO_Hospitalizations;
import com.garrolor.cloud.android.business.bo.DRBO_Patients;
import com.garrolor.cloud.android.business.bo.DRBO_RefData;
import com.garrolor.cloud.android.business.bo.DRBO_Settings;
import com.garrolor.cloud.android.business.bo.DRBO_Sync;
import com.garrolor.cloud.android.business.dto.DRDTO_Hospital;
import com.garrolor.cloud.android.business.dto.DRDTO_Hospitalization;
import com.garrolor.cloud.android.business.dto.DRDTO_Patient;
import com.garrolor.cloud.android.business.dto.HospitalizationAdmissionTypeEnum;
import com.garrolor.cloud.android.business.dto.HospitalizationInsuranceTypeEnum;
import com.garrolor.cloud.android.business.loaders.AddPatientLoader;
import com.garrolor.cloud.android.business.loaders.PatientDataResult;
import com.garrolor.cloud.android.business.otto.LoginMessage;
import com.garrolor.cloud.android.business.parsers.DRP_Patients;
import com.garrolor.cloud.android.business.util.DRLog;
import com.garrolor.cloud.android.business.util.GeneralUtilities;
import com.garrolor.cloud.android.business.util.TimeController;
import com.garrolor.cloud.android.business.util.UIUtil;
import com.garrolor.cloud.android.business.util.Util;
import com.garrolor.cloud.android.common.BaseCloudActivity;
import com.garrolor.cloud.android.core.LoadingView;
import com.garrolor.cloud.android.core.PatientListingActivity;
import com.garrolor.cloud.android.patient.dialogs.PatientInfromationDateSelectorDialogFragment;
import com.garrolor.cloud.android.patient.referrers.ReferrerSelectionActivity;
import com.garrolor.cloud.android.settings.ManageHospitalsActivity;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the callback for a single loader, created in `onCreate` and fed a patient only by
 * `doServerSearch`.
 */
@SuppressWarnings("deprecation")
public class PatientInformationActivity extends BaseCloudActivity implements LoaderManager.LoaderCallbacks<PatientDataResult> {

  /**
   * Ids of the two date fields. showDateDialog hands the id to the picker, which returns it to
   * setDateForItemTapped, so a picked date lands in the field that was tapped.
   */
  private static final int ADMISSION_DATE = 2;
  private static final int BIRTH_DATE = 1;
  /**
   * Id of the managed hospital dialog. The dialog is removed after every use so that `showDialog`
   * rebuilds it with the current list and selection.
   */
  private static final int HOSPITALS=3;
  /**
   * Request code for the referrer picker; its result is read in `onActivityResult`.
   */
  private static final int REQUEST_CODE_REFERRER = 49;

  /**
   * Public result and mode constants. `PERSON_RECORD_EDITOR_SAVED` and `ADD_PATIENT` both equal 1,
   * so a receiver cannot tell them apart by value.
   */
  public static final int PERSON_RECORD_EDITOR_DELETED = 0;
  public static final int PERSON_RECORD_EDITOR_SAVED = 1;
  public static final int ADD_PATIENT = 1;
  /**
   * Also used here as the request code when the hospitalization screen is opened after an add.
   */
  public static final int EDIT_PATIENT = 2;
  /**
   * Request code for the possible-matches screen opened when the server reports duplicates.
   */
  private static final int PATIENT_RESULTS_ACTIVITY = 48;

  /**
   * Loader id shared by `initLoader`, `getLoader` and `onCreateLoader`; all three must agree.
   */
  private static final int ADD_PATIENT_LOADER=1;
  private static final String IS_LOADING = "IS_LOADING";
  /**
   * True while the server search runs. It is saved in instance state so that a recreation during
   * the search shows the "Saving..." view again.
   */
  private boolean isLoading = false;

  /**
   * Holds the patient being edited and, through `getHospitalization`, the hospitalization. It is
   * null until `onCreate` assigns it, and every other method assumes it is set.
   */
  private DRDTO_Patient patient = null;

  /**
   * Only assigned here, so `canSaveForm` always requires an admission date.
   */
  private boolean showHospitalizationDateRow = true;

  /**
   * In edit mode this starts as the stored patient's needsSync flag. It is cleared when a matched
   * patient is accepted.
   */
  private boolean patientNeedsSyncBeforeEdit = false;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 270337 is the result (and request) code used when a matched patient is returned
    if ((resultCode == PossibleMatchedPatientsActivity.COMMIT_PATIENT) && ((requestCode == PATIENT_RESULTS_ACTIVITY) || (requestCode == PossibleMatchedPatientsActivity.COMMIT_PATIENT))) {
      // A matched patient from the possible-matches screen replaces the local one wholesale and is
      // committed at once. `data` and its extras must be non-null here.
      patientNeedsSyncBeforeEdit = false;
      patient = data.getExtras().getParcelable("Constants.UIDataConstants.PARCABLE_DATA");
      commitPatientInformationToDatabase();
    } else if (requestCode == REQUEST_CODE_REFERRER && resultCode == RESULT_OK) {// Referral
      // The referrer id defaults to -1 when the picker returns none; name and guid may come back
      // null.
      int preSetReferrerID =  data.getIntExtra("id", -1);
      String preSetReferrerName =  data.getStringExtra("name");
      String preSetReferrerGuid =  data.getStringExtra("guid");
      // Only the referrer text view is updated, not the whole form through `loadData`. Other
      // fields keep what the user typed but has not yet flushed.
      patient.getHospitalization().setReferrerId(preSetReferrerID);
      patient.getHospitalization().setReferringDoctor(preSetReferrerName);
      patient.getHospitalization().setReferrer(preSetReferrerGuid);
      ((TextView) findViewById(R.id.drc_patient_hospitalization_referrer)).setText(patient.getHospitalization().getReferringDoctor());
    }
  }

  /**
   * Builds an intent that carries the ADD action and no item id.
   */
  public static Intent getIntentToStartAddActivity(Context context) {
    Intent intent = new Intent(context, PatientInformationActivity.class);
    intent.putExtra("Constants.UIActionConstants.EXTRA_KEY", "Constants.UIActionConstants.ADD");
    return intent;
  }

  /**
   * The id is used in `onCreate` as a hospitalization id; the patient is then found through that
   * hospitalization.
   */
  public static Intent getIntentToEditActivity(Context context, int id) {
    Intent intent = new Intent(context, PatientInformationActivity.class);
    intent.putExtra("Constants.UIActionConstants.EXTRA_KEY", "Constants.UIActionConstants.EDIT");
    intent.putExtra("Constants.UIDataConstants.ITEM_ID", id);
    return intent;
  }

  /**
   * Edit-mode save. `flush` runs first so that validation sees the text currently typed, and no
   * server duplicate search is made.
   */
  protected void savePatient() {
    flush();
    if (!canSaveForm()) {
      UIUtil.alertViewWithTitle("Missing Fields", "Please ensure you fill out all required fields.", this);
    } else {
      commitPatientInformationToDatabase();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.drc_menu_patient_details_activity, menu);
    return true;
  }

  /**
   * In add mode Save goes through validation and the duplicate search; in edit mode it saves
   * directly.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.drc_action_bar_save:
        if (isAdd()) {
          beginSearchPatientCallback();
        } else {
          savePatient();
        }
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Copies every form field into `patient`, mirroring room number, MRN and note onto the
   * hospitalization. Each segmented group maps the index of its checked radio child to an enum by
   * position. If nothing is checked, the index stays 0 (NOT_SET). If the last checked child sits
   * at index 5 or beyond, the value is left unchanged.
   */
  protected void flush() {
    patient.setFirstName(((EditText) findViewById(R.id.drc_patient_first_name)).getText().toString());
    patient.setLastName(((EditText) findViewById(R.id.drc_patient_last_name)).getText().toString());
    patient.setLastFourOfSSN(((EditText) findViewById(R.id.drc_patient_ssn)).getText().toString());
    patient.setRoomNumber(((EditText) findViewById(R.id.drc_patient_hospitalization_room_number)).getText().toString());
    patient.setMrn(((EditText) findViewById(R.id.drc_patient_hospitalization_mrn)).getText().toString());
    patient.setShortNote(((EditText) findViewById(R.id.drc_patient_hospitalization_summary)).getText().toString());
    patient.getHospitalization().setRoomNumber(patient.getRoomNumber());
    patient.getHospitalization().setRoomNumber(patient.getRoomNumber());
    patient.getHospitalization().setMrn(patient.getMrn());
    patient.getHospitalization().setShortNote(patient.getShortNote());


    // The index counts all children, not only radio buttons. For example, a checked third child
    // gives index 2, which maps to HOSPITALIZATION_TYPE_OUT_PATIENT.
    SegmentedGroup group = (SegmentedGroup) findViewById(R.id.drc4_demo_button_admission);
    int potentialIndex = 0;
    for (int index = 0; index < group.getChildCount(); index++) {
      if (group.getChildAt(index) instanceof RadioButton && ((RadioButton) group.getChildAt(index)).isChecked()) {
        potentialIndex = index;
      }
    }
    if (potentialIndex == 0) {
      patient.getHospitalization().setHospitalizationType(HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_NOT_SET);
    } else if (potentialIndex == 1) {
      patient.getHospitalization().setHospitalizationType(HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_IN_PATIENT);
    } else if (potentialIndex == 2) {
      patient.getHospitalization().setHospitalizationType(HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_OUT_PATIENT);
    } else if (potentialIndex == 3) {
      patient.getHospitalization().setHospitalizationType(HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_EMERGENCY_DEPARTMENT);
    } else if (potentialIndex == 4) {
      patient.getHospitalization().setHospitalizationType(HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_OBSERVATION_STATUS);
    }

    // Same scan for insurance. For example, a checked fourth child gives index 3, which maps to
    // MEDICARE.
    group = (SegmentedGroup) findViewById(R.id.drc4_demo_button_insurance);
    potentialIndex = 0;
    for (int index = 0; index < group.getChildCount(); index++) {
      if (group.getChildAt(index) instanceof RadioButton && ((RadioButton) group.getChildAt(index)).isChecked()) {
        potentialIndex = index;
      }
    }
    if (potentialIndex == 0) {
      patient.getHospitalization().setHospitalizationInsuranceType(HospitalizationInsuranceTypeEnum.NOT_SET);
    } else if (potentialIndex == 1) {
      patient.getHospitalization().setHospitalizationInsuranceType(HospitalizationInsuranceTypeEnum.NONE);
    } else if (potentialIndex == 2) {
      patient.getHospitalization().setHospitalizationInsuranceType(HospitalizationInsuranceTypeEnum.INSURED);
    } else if (potentialIndex == 3) {
      patient.getHospitalization().setHospitalizationInsuranceType(HospitalizationInsuranceTypeEnum.MEDICARE);
    } else if (potentialIndex == 4) {
      patient.getHospitalization().setHospitalizationInsuranceType(HospitalizationInsuranceTypeEnum.MEDICADE);
    }

  }

  /**
   * Flushes first so that unsaved typing is part of the parcelled patient; `onCreate` reads both
   * values back.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    flush();
    savedInstanceState.putParcelable("Constants.UIDataConstants.PARCABLE_DATA", patient);
    savedInstanceState.putBoolean(IS_LOADING, isLoading);
  }

  /**
   * Returns eight random lowercase letters. `Math.random()*26` lies in [0,26), so the cast gives 0
   * to 25, which is added to 'a'.
   */
  private String getName() {
    StringBuffer  buf = new StringBuffer();
    for (int index = 0; index < 8; index++) {
      buf.append((char) (((int) (Math.random() * 26)) + 'a'));
    }
    return buf.toString();
  }

  /**
   * The birth date, admission date and hospital fields are made non-focusable, so a tap fires
   * their click listeners (pickers and dialog) instead of opening the keyboard.
   */
  private void setFocusableForEditViews(boolean editable) {
    ((EditText) findViewById(R.id.drc_patient_birth_date)).setFocusable(false);
    ((EditText) findViewById(R.id.drc_patient_hospitalization_doa)).setFocusable(false);
    ((EditText) findViewById(R.id.drc_patient_hospitalization_hospital)).setFocusable(false);
  }
  /**
   * The order matters here. `patient` must be assigned before `loadData` fills the views, and
   * `isLoading` must be restored before `checkViewVisibility` chooses between the form and the
   * loading view.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.drc4_activity_patient_details);
    TextView referrerTextView = (TextView) findViewById(R.id.drc_patient_hospitalization_referrer);
    Button deleteButton = (Button) findViewById(R.id.drc_delete_hospitalization_button);

    if (isAdd()) {
      setTitle("Add Patient");
      deleteButton.setVisibility(View.GONE);
    } else {
      setTitle("Update");
      // In edit mode the delete button appears only when the settings allow it.
      if (DRBO_Settings.isShowDeleteHospitalizationButton()) {
        deleteButton.setVisibility(View.VISIBLE);
      } else {
        deleteButton.setVisibility(View.GONE);
      }
    }



    // A restored patient takes precedence over the stored one, so edits made before recreation are
    // not lost.
    if (savedInstanceState != null) {
      patient = savedInstanceState.getParcelable("Constants.UIDataConstants.PARCABLE_DATA");
    } else {
      if (!isAdd()) {
        // The hospitalization is loaded first and its patient id is used to load the patient; the
        // hospitalization is then attached to that patient.
        DRDTO_Hospitalization h = DRBO_Hospitalizations.getHospitalization(GeneralUtilities.getRequestedId(this));
        patient = DRBO_Patients.getPatient(h.getPatientId());
        patient.setHospitalization(h);
      } else {
        patient = new DRDTO_Patient();
        patient.setHospitalization(new DRDTO_Hospitalization());
      }
    }

    if (!isAdd()) {
      // Read after the restore branch, so it reflects a restored patient as well as a freshly
      // loaded one.
      patientNeedsSyncBeforeEdit = patient.isNeedsSync();
    }

    referrerTextView.setClickable(true);
    referrerTextView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        loadReferrerField();
      }

    });
    deleteButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        promptDeleteHospitalization();
      }

    });
    setFocusableForEditViews(false);

    ((EditText) findViewById(R.id.drc_patient_birth_date)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showDateDialog(BIRTH_DATE);
      }
    });

    ((EditText) findViewById(R.id.drc_patient_hospitalization_doa)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showDateDialog(ADMISSION_DATE);
      }
    });

    ((EditText) findViewById(R.id.drc_patient_hospitalization_hospital)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        promptHospitals();
      }
    });

    ((EditText) findViewById(R.id.drc_patient_ssn)).setRawInputType(InputType.TYPE_CLASS_NUMBER);

    // Fills every view from `patient`; this overwrites any state the framework restored into the
    // views.
    loadData();

    if (savedInstanceState != null) {
      isLoading = savedInstanceState.getBoolean(IS_LOADING);
    } else {
      isLoading = false;
    }


    checkViewVisibility();
    // Connects to the existing loader after recreation or creates it through `onCreateLoader`.
    // Results arrive in `onLoadFinished`.
    getSupportLoaderManager().initLoader(ADD_PATIENT_LOADER, null, this);
  }

  /**
   * Passes the current referrer id to the picker; the choice comes back to `onActivityResult`
   * under `REQUEST_CODE_REFERRER`.
   */
  protected void loadReferrerField() {
    Intent referrerIntent = ReferrerSelectionActivity.getIntentToStartActivity(this);
    referrerIntent.putExtra("id", patient.getHospitalization().getReferrerId());
    startActivityForResult(referrerIntent, REQUEST_CODE_REFERRER);
  }

  /**
   * Deletion is a flag, not a removal. The hospitalization is marked locally deleted and needing
   * sync, then updated in the store; the listing is relaunched and this screen closes.
   */
  protected void deleteHospitalization() {
    patient.getHospitalization().setNeedsSync(true);
    patient.getHospitalization().setLocallyDeleted(true);
    DRBO_Hospitalizations.updateHospitalization(patient.getHospitalization());
    PatientListingActivity.relaunch(this);
    finish();
  }

  /**
   * Only the Delete button reaches `deleteHospitalization`; Cancel just dismisses.
   */
  protected void promptDeleteHospitalization() {
    new AlertDialog.Builder(this)
            .setTitle("Delete Hospitalization?")
            .setMessage("You are about to delete this hospitalization, are you sure you want to do so? This CANNOT be undone.")
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                deleteHospitalization();
              }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
              }
            })
            .show();

  }

  /**
   * Opens the managed dialog built in `onCreateDialog` under `HOSPITALS`.
   */
  @SuppressWarnings("deprecation")
  private void promptHospitals() {
    showDialog(HOSPITALS);
  }

  /**
   * Does the reverse of `flush`, mapping each enum to a segment index.
   * HOSPITALIZATION_TYPE_MISSING and UNKNOWN both map to index 0.
   */
  @SuppressWarnings("deprecation")
  protected void loadData() {
    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
    Date dateOfAdmission = patient.getHospitalization().getHospitalizationDate();
    Date dateOfBirth = patient.getBirthDate();

    ((EditText) findViewById(R.id.drc_patient_first_name)).setText(patient.getFirstName());
    ((EditText) findViewById(R.id.drc_patient_last_name)).setText(patient.getLastName());
    ((EditText) findViewById(R.id.drc_patient_ssn)).setText(patient.getLastFourOfSSN());
    ((EditText) findViewById(R.id.drc_patient_hospitalization_room_number)).setText(patient.getHospitalization().getRoomNumber());
    ((EditText) findViewById(R.id.drc_patient_hospitalization_mrn)).setText(patient.getHospitalization().getMrn());
    ((EditText) findViewById(R.id.drc_patient_hospitalization_summary)).setText(patient.getHospitalization().getShortNote());
    ((TextView) findViewById(R.id.drc_patient_hospitalization_referrer)).setText(patient.getHospitalization().getReferringDoctor());

    int potentialIndex = 0;
    if ((patient.getHospitalization().getHospitalizationType() == HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_NOT_SET) || (patient.getHospitalization().getHospitalizationType() == HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_MISSING)) {
      potentialIndex = 0;
    } else if (patient.getHospitalization().getHospitalizationType() == HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_IN_PATIENT) {
      potentialIndex = 1;
    } else if (patient.getHospitalization().getHospitalizationType() == HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_OUT_PATIENT) {
      potentialIndex = 2;
    } else if (patient.getHospitalization().getHospitalizationType() == HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_EMERGENCY_DEPARTMENT) {
      potentialIndex = 3;
    } else if (patient.getHospitalization().getHospitalizationType() == HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_OBSERVATION_STATUS) {
      potentialIndex = 4;
    }

    // The cast assumes the child at the chosen index, 0 to 4, is a RadioButton.
    SegmentedGroup group = (SegmentedGroup) findViewById(R.id.drc4_demo_button_admission);
    ((RadioButton) group.getChildAt(potentialIndex)).setChecked(true);

    // An unmatched insurance type keeps the admission index
    if ((patient.getHospitalization().getHospitalizationInsuranceType() == HospitalizationInsuranceTypeEnum.NOT_SET) || (patient.getHospitalization().getHospitalizationInsuranceType() == HospitalizationInsuranceTypeEnum.UNKNOWN)) {
      potentialIndex = 0;
    } else if (patient.getHospitalization().getHospitalizationInsuranceType() == HospitalizationInsuranceTypeEnum.NONE) {
      potentialIndex = 1;
    } else if (patient.getHospitalization().getHospitalizationInsuranceType() == HospitalizationInsuranceTypeEnum.INSURED) {
      potentialIndex = 2;
    } else if (patient.getHospitalization().getHospitalizationInsuranceType() == HospitalizationInsuranceTypeEnum.MEDICARE) {
      potentialIndex = 3;
    } else if (patient.getHospitalization().getHospitalizationInsuranceType() == HospitalizationInsuranceTypeEnum.MEDICADE) {
      potentialIndex = 4;
    }


    group = (SegmentedGroup) findViewById(R.id.drc4_demo_button_insurance);
    ((RadioButton) group.getChildAt(potentialIndex)).setChecked(true);

    // Dates are shown through `TimeController.formatDateInGMT`; a null date clears the field.
    if (dateOfAdmission != null) {
      ((EditText) findViewById(R.id.drc_patient_hospitalization_doa)).setText(TimeController.formatDateInGMT(dateOfAdmission));
    } else {
      ((EditText) findViewById(R.id.drc_patient_hospitalization_doa)).setText("");
    }
    if (dateOfBirth != null) {
      ((EditText) findViewById(R.id.drc_patient_birth_date)).setText(TimeController.formatDateInGMT(dateOfBirth));
    } else {
      ((EditText) findViewById(R.id.drc_patient_birth_date)).setText("");
    }
    ((EditText) findViewById(R.id.drc_patient_hospitalization_hospital)).setText(patient.getHospitalization().getHospitalName());
  }

  /**
   * Opens hospital management. The dialog's dismiss listener removes the dialog, so the next
   * `promptHospitals` lists any changes.
   */
  @SuppressWarnings("deprecation")
  private void editHospitals() {
    startActivity(ManageHospitalsActivity.getIntentToStartActivity(this));
  }

  /**
   * A null hospital clears both name and guid to "". `loadData` then redraws the form;
   * `onCreateDialog` flushed before the dialog opened, so typed text survives the redraw.
   */
  @SuppressWarnings("deprecation")
  private void setHospital(DRDTO_Hospital hospital) {
    patient.getHospitalization().setHasUpdates(true);
    patient.getHospitalization().setHospitalName(hospital == null? "" : hospital.getHospitalShortName());
    patient.getHospitalization().setHospitalGuid(hospital != null? hospital.getClientGuid() : "");
    loadData();
  }

  /**
   * Every id other than `BIRTH_DATE` edits the admission date. A missing date opens the picker at
   * the current time; the picker receives the id and returns it to `setDateForItemTapped`.
   */
  private void showDateDialog(int id) {
    Date date  = null;
    if (id == BIRTH_DATE) {
      date = patient.getBirthDate();
    } else {
      date = patient.getHospitalization().getHospitalizationDate();
    }
    if (date == null) {
      date = TimeController.getNow();
    }
    DateTime dt = new DateTime(date);
    PatientInfromationDateSelectorDialogFragment datePicker = new PatientInfromationDateSelectorDialogFragment();
    datePicker.setTypeOfView(id);

    datePicker.setCurrentDate(dt);
    // The same tag is used for both date fields.
    datePicker.show(getSupportFragmentManager(), "select-dob");
  }

  @SuppressWarnings("deprecation")
  @Override
  protected Dialog onCreateDialog(int id) {
    // Flushes before building so that the later `setHospital` then `loadData` does not overwrite
    // text typed into the form.
    flush();
    switch (id) {
      case HOSPITALS:
        // Stays -1 when no favorite matches the current guid, so no item starts checked. If
        // several share the guid, the last one wins.
        int selection = -1;
        ArrayList<CharSequence> names = new ArrayList<CharSequence>();
        ArrayList<DRDTO_Hospital> hospitals = DRBO_RefData.getAllFavoriteHospitals();
        int index = 0;
        for (DRDTO_Hospital hospital : hospitals) {
          if ((patient.getHospitalization().getHospitalGuid() != null) && (hospital.getClientGuid().equals(patient.getHospitalization().getHospitalGuid()))) {
            selection = index;
          }
          index++;
          names.add(hospital.getHospitalShortName());
        }
        AlertDialog d = new AlertDialog.Builder(this)
                .setTitle("Select Hospital")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    ListView lw = ((AlertDialog) dialog).getListView();

                    // With nothing checked, OK does nothing more; the dismiss listener still
                    // removes the dialog.
                    if (lw.getCheckedItemPosition() < 0) {
                      return;
                    }
                    // The list is fetched again and indexed by the checked position. This relies
                    // on the favorites keeping the order they had when the dialog was built.
                    DRDTO_Hospital current = DRBO_RefData.getAllFavoriteHospitals().get(lw.getCheckedItemPosition());
                    setHospital(current);
                    // Removes the cached dialog so the next `showDialog` builds a fresh one with
                    // the new selection.
                    removeDialog(HOSPITALS);
                  }
                })
                .setNeutralButton("Edit", new DialogInterface.OnClickListener() {
                  @SuppressWarnings("deprecation")
                  public void onClick(DialogInterface dialog, int whichButton) {
                    editHospitals();
                  }
                }).setNegativeButton("Clear", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    setHospital(null);
                    removeDialog(HOSPITALS);
                  }
                })
                .setSingleChoiceItems(names.toArray(new CharSequence[names.size()]), selection, null)

                .create();
        // Removes the dialog on every dismiss, including Edit and back, so it is never reused with
        // a stale list.
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
          public void onDismiss(DialogInterface dialog) {
            removeDialog(HOSPITALS);
          }
        });
        return  d;
    }
    return null;
  }

  /**
   * Called back by the date picker with the id it was given. The form is flushed before the date
   * is set, because `loadData` redraws every field from `patient`. An unknown id only flushes.
   */
  public void setDateForItemTapped(Date toSave, int id) {
    flush();
    if (id == BIRTH_DATE) {
      patient.setBirthDate(toSave);
      loadData();
    } else if (id == ADMISSION_DATE) {
      patient.getHospitalization().setHospitalizationDate(toSave);
      loadData();
    }
  }

  /**
   * Add and edit apply the same rule: `patient.isValid()` and a non-null admission date.
   */
  protected boolean canSaveForm() {
    if (showHospitalizationDateRow) {
      if (isAdd()) {
        return patient.isValid() && (patient.getHospitalization().getHospitalizationDate() != null);
      } else {
        return patient.isValid() && (patient.getHospitalization().getHospitalizationDate() != null);
      }
    } else {
      return patient.isValid();
    }
  }

  /**
   * In add mode the hospitalization is marked as the user's own, and its billing status is set to
   * 10 when the group setting is on. In edit mode the patient and hospitalization are committed as
   * not new and needing sync.
   */
  protected void commitPatientInformationToDatabase() {
    if (isAdd() && patient.getHospitalization() != null) {
      patient.getHospitalization().setMine(true);
      if (DRBO_Settings.isGroupUsesAutoPostToBiller()) {
        patient.getHospitalization().setBillingStatus(10);
      }
    }
    if (!isAdd()) {
      patient.setNew(false);
      patient.setNeedsSync(true);
    }

    DRBO_Patients.commitPatient(patient);

    if (!isAdd()) {
      patient.getHospitalization().setNeedsSync(true);
      patient.getHospitalization().setNew(false);
      DRBO_Hospitalizations.commitHospitalization(patient.getHospitalization());
    }

    // True only when the patient is new and either the patient or its hospitalization needs sync.
    boolean toSync = patient.isNew() && (patient.isNeedsSync() || ((patient.getHospitalization() != null) && (patient.getHospitalization().isNeedsSync())));

    if (isAdd()) {
      // After an add, the new hospitalization opens in its own screen and this one finishes; in
      // edit mode only a result code is set.
      startActivityForResult(HospitalizationInformationActivity.getIntentToViewActivity(this, patient.getHospitalization().getHospitalizationId(), true), EDIT_PATIENT);
    } else if (toSync) {
      setResult(-1728053246);
    } else {
      setResult(-1728053245);
    }

    // Every path closes this screen.
    finish();
  }

  /**
   * Shows either the form or the loading view, never both. While loading, the action bar is hidden
   * so Save cannot be tapped again.
   */
  protected void checkViewVisibility() {
    View main = findViewById(R.id.drc_container_view);
    if (isLoading) {
      ((LoadingView) main.findViewById(R.id.drc_loading_view)).setText("Saving...");
      main.findViewById(R.id.drc_main_container).setVisibility(View.GONE);
      main.findViewById(R.id.drc_loading_view).setVisibility(View.VISIBLE);
      if ((getActionBar() != null) && getActionBar().isShowing()) {
        getActionBar().hide();
      }
    } else {
      main.findViewById(R.id.drc_main_container).setVisibility(View.VISIBLE);
      main.findViewById(R.id.drc_loading_view).setVisibility(View.GONE);
      if (getActionBar() != null) {
        getActionBar().show();
      }
    }
  }


  /**
   * Switches to the loading view, gives the loader the current patient and signals a content
   * change. A started loader then reloads and delivers to `onLoadFinished`.
   */
  private void doServerSearch() {
    isLoading = true;
    checkViewVisibility();
    ((AddPatientLoader) getSupportLoaderManager().<PatientDataResult>getLoader(ADD_PATIENT_LOADER)).setPatient(patient);
    getSupportLoaderManager().getLoader(ADD_PATIENT_LOADER).onContentChanged();
  }


  /**
   * Add-mode save. The form is validated after a flush; with no network, or when syncing is not
   * allowed, the patient and hospitalization are flagged new and needing sync and committed
   * locally with no server search.
   */
  protected void beginSearchPatientCallback() {
    flush();
    if (!canSaveForm()) {
      UIUtil.alertViewWithTitle("Missing Fields", "Please ensure you fill out all required fields.", this);
    } else {
      if (!GeneralUtilities.canAccessNetwork() || !DRBO_Sync.isAllowedToConnectToServer()) {
        patient.setNew(true);
        patient.setNeedsSync(true);
        patient.getHospitalization().setNeedsSync(true);
        patient.getHospitalization().setNew(true);
        patient.getHospitalization().setFlaggedNew(true);
        commitPatientInformationToDatabase();
      } else {
        // When `hideCurrentEditText` returns true, the search is posted 350 ms later; otherwise it
        // is posted with no delay on the main looper.
        int delay = hideCurrentEditText(this) ? 350 : 0;
        new Handler(Looper.getMainLooper())
                .postDelayed(
                        new Runnable() {
                          @Override
                          public void run() {
                            PatientInformationActivity.this.doServerSearch();
                          }
                        }, delay);
      }
    }
  }

  /**
   * Only status 200 with code "S" leads anywhere. Any other code at 200 does nothing, and a
   * non-200 status shows a generic access error.
   */
  protected void requestFinished(JSONObject json, int statusCode) throws JSONException {
    if (statusCode == 200) {
      String potentialCode = json.isNull("code") ? null : json.getString("code");
      if ("S".equals(potentialCode)) {
        JSONArray foundPatients = json.isNull("foundPatients") ? null : json.getJSONArray("foundPatients");
        // A missing or empty foundPatients means no duplicate. The server's newPatient replaces
        // the local one, with needsSync false and isNew true, and is committed. The server names
        // the referrer by guid only, so the local id of the one picked is kept.
        if ((foundPatients == null) || (foundPatients.length() == 0)) {
          int referrerId = patient.getHospitalization().getReferrerId();
          patient = DRP_Patients.parsePatient(json.getJSONObject("newPatient"));
          patient.getHospitalization().setReferrerId(referrerId);
          patient.setNeedsSync(false);
          patient.setNew(true);
          commitPatientInformationToDatabase();
        } else {
          // Duplicates open the possible-matches screen with the candidates and the local patient;
          // a commit there returns through `onActivityResult`.
          startActivityForResult(PossibleMatchedPatientsActivity.getIntentToStartActivity(this, DRP_Patients.parsePatientsFromArray(foundPatients), patient), PATIENT_RESULTS_ACTIVITY);
        }
      }

    } else {
      UIUtil.genericAccessError(this, statusCode);
    }
  }

  /**
   * Only `ADD_PATIENT_LOADER` gets a loader; any other id returns null.
   */
  @Override
  public Loader<PatientDataResult> onCreateLoader(int id, Bundle bundle) {
    switch (id) {
      case ADD_PATIENT_LOADER:
        DRLog.i("Dr. Rounds", "Create Login Loader...");
        return  new AddPatientLoader(this);
      default:
        break;
    }
    return null;
  }

  @Override
  public void onLoadFinished(Loader<PatientDataResult> patientDataResultLoader, PatientDataResult patientDataResult) {
    // The loading flag is cleared and the form shown before the result is handled, so the form
    // reappears whatever the outcome. A JSONException is printed and otherwise ignored, and a
    // `LoginMessage` is posted on the bus after every result.
    JSONObject json = patientDataResult.getData();
    isLoading = false;
    checkViewVisibility();
    try {
      requestFinished(json, patientDataResult.getStatusCode());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    Util.bus().post(new LoginMessage());
  }

  @Override
  public void onLoaderReset(Loader<PatientDataResult> appDataResultLoader) {
    DRLog.i("Dr. Rounds", "AppLoginActivity onLoaderReset");
  }
}
