/*
 * Shows one hospitalization's encounter in up to four action-bar tabs (encounter info, historical
 * encounters, media, notes) and applies what those fragments and dialogs send back to the
 * in-memory hospitalization, its current round and the patient. onCreate loads the hospitalization
 * and patient from the saved-state bundle or the DRBO_ layer, and finishLoadingData attaches the
 * round. Only the first tab exists until the record is fully downloaded; until then a sync request
 * is posted. Code edits, pictures and notes change the in-memory objects and refresh the matching
 * fragment, and save commits the round and leaves. Marking as seen and taking pictures each run as
 * a chain of dialog callbacks that ends in save or in a delayed static call through the shared
 * instance.
 */
package com.garrolor.cloud.android.patient;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBar.Tab;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.bo.DRBO_Credentials;
import com.garrolor.cloud.android.business.bo.DRBO_Followup;
import com.garrolor.cloud.android.business.bo.DRBO_HospitalizationNote;
import com.garrolor.cloud.android.business.bo.DRBO_Hospitalizations;
import com.garrolor.cloud.android.business.bo.DRBO_Media;
import com.garrolor.cloud.android.business.bo.DRBO_Patients;
import com.garrolor.cloud.android.business.bo.DRBO_RefData;
import com.garrolor.cloud.android.business.bo.DRBO_Rounds;
import com.garrolor.cloud.android.business.bo.DRBO_Settings;
import com.garrolor.cloud.android.business.dto.DRDTO_CodeTemplate;
import com.garrolor.cloud.android.business.dto.DRDTO_Followup;
import com.garrolor.cloud.android.business.dto.DRDTO_Hospitalization;
import com.garrolor.cloud.android.business.dto.DRDTO_HospitalizationNote;
import com.garrolor.cloud.android.business.dto.DRDTO_Media;
import com.garrolor.cloud.android.business.dto.DRDTO_Patient;
import com.garrolor.cloud.android.business.dto.DRDTO_RefData;
import com.garrolor.cloud.android.business.dto.DRDTO_Round;
import com.garrolor.cloud.android.business.dto.MediaDataSyncTypeEnum;
import com.garrolor.cloud.android.business.otto.CancelSyncMessage;
import com.garrolor.cloud.android.business.otto.PerformSyncMessage;
import com.garrolor.cloud.android.business.util.DRLog;
import com.garrolor.cloud.android.business.util.FileUtil;
import com.garrolor.cloud.android.business.util.GeneralUtilities;
import com.garrolor.cloud.android.business.util.TimeController;
import com.garrolor.cloud.android.business.util.Util;
import com.garrolor.cloud.android.common.BaseFragmentCloudActivity;
import com.garrolor.cloud.android.common.DRCTabListener;
import com.garrolor.cloud.android.core.PatientListingActivity;
import com.garrolor.cloud.android.core.camera.V2CameraActivity;
import com.garrolor.cloud.android.core.dialogs.FollowupDialogFragment;
import com.garrolor.cloud.android.core.dialogs.SignoffPhysicianFilterDialogFragment;
import com.garrolor.cloud.android.core.dialogs.SignoffTypeSelectionDialogFragment;
import com.garrolor.cloud.android.core.pin.PinManager;
import com.garrolor.cloud.android.patient.dialogs.CloseoutEncounterDialogFragment;
import com.garrolor.cloud.android.patient.dialogs.CodeTemplateSelectionDialogFragment;
import com.garrolor.cloud.android.patient.dialogs.ConfirmMarkAsSeenDialogFragment;
import com.garrolor.cloud.android.patient.dialogs.MarkAnotherDateSelectorDialogFragment;
import com.garrolor.cloud.android.patient.dialogs.MediaNoteDialogFragment;
import com.garrolor.cloud.android.patient.dialogs.NoProceduresDialogFragment;
import com.garrolor.cloud.android.patient.dialogs.NoWiFiForMediaUploadDialogFragment;
import com.garrolor.cloud.android.patient.dialogs.PictureTypeDialogFragment;
import com.garrolor.cloud.android.patient.dialogs.PostToBillerDialogFragment;
import com.garrolor.cloud.android.patient.historical.ListHistoricalEncountersFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HospitalizationInformationActivity extends BaseFragmentCloudActivity implements
        DRCTabListener.DRCTabListenerTabChanged, EncounterInformationFragment.HospitalizationInformationFragmentHandler {

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate so a recreated activity
     * keeps the last picture GUID and picture type.
     */
    private static final String LAST_MEDIA_GUID = "LAST_MEDIA_GUID";
    private static final String PICTURE_TYPE_ID = "PICTURE_TYPE_ID";
    private static final int POST_TO_BILLER_DIALOG = 32;
    private static final int CLOSEOUT_HOSPITALIZATION_DIALOG = 48;
    public static final int VIEW_HOSPITALIZATION = 2;
    public static final int HOSPITALIZATION_NEEDS_REFRESH = 2;
    public static final int PERSON_RECORD_EDITOR_DELETED = 0;
    public static final int PERSON_RECORD_EDITOR_SAVED = 1;
    public static final int EDIT_PATIENT_INFORMATION = 6176;
    private static final String PATIENT_DATA = "PATIENT_DATA";
    private static final int MOVE_CPT_DIALOG = 1;

    /**
     * One listener per tab; each one's getFragment is cast to its type to call refresh. Tabs are
     * placed at indexes 0 (info), 1 (historical list), 2 (media) and 3 (notes), and setMenuTitles
     * and onOptionsItemSelected depend on those indexes.
     */
    private DRCTabListener<EncounterInformationFragment> infoTabListener = null;
    private DRCTabListener<ListHistoricalEncountersFragment> listListener = null;
    private DRCTabListener<HospitalizationMediaFragment> mediaListener = null;
    private DRCTabListener<HospitalizationNotesFragment> notesListener = null;

    /**
     * Written only by updateDate when a date is picked for mark-as-seen.
     */
    private int year = 2013;
    private int month = 1;
    private int day = 1;
    /**
     * Set by markAsSeen; finishMarkAsSeen passes its negation as wasSetManually, so a date picked
     * in the selector is recorded as manually set.
     */
    private boolean isSeenToday = false;
    /**
     * Filled with the current time or the picked date just before finishMarkAsSeen reads it.
     */
    private Date markAsSeenDate = null;

    /**
     * Set just before the camera activity starts so that returning from it skips one automatic PIN
     * check.
     */
    private boolean isGrabbingPicture = false;
    /**
     * While this stays -1, finishLoadingData looks up the active round for the hospitalization
     * instead of loading a specific round.
     */
    private int roundId = -1;
    /**
     * GUID of the picture saved most recently; exposed through getLastMediaGuid and kept in the
     * saved-state bundle.
     */
    private String lastMediaGuid = "";

    private DRDTO_Hospitalization hospitalization = null;
    private DRDTO_Patient patient = null;
    /**
     * Taken from the launching intent in onCreate and used every time the hospitalization is read
     * again from the database.
     */
    private int viewingHospitalizationId = 0;
    /**
     * Picture type chosen before the camera starts; saveMedia stores it on the new media item as
     * its media type.
     */
    private int _pictureType = 1;
    /**
     * Set in onCreate to the newest instance. The static saveImageReturned, which runs from a
     * delayed Handler post, reaches the activity only through this field.
     */
    private static HospitalizationInformationActivity instance;
    private boolean wasOKButton = false;
    private static final int MY_PERMISSION_ACCESS_CAMERA = 514;
    private static final int CAMERA_PIC_REQUEST = 1;

    @Override
    protected boolean checkPINAutomatically() {
        // The flag is cleared as it is read, so the skip applies once; the next resume checks the
        // PIN again.
        if (isGrabbingPicture == true) {
            isGrabbingPicture = false;
            return false;
        }
        return true;
    }

    private static final String RESTART_MAIN_ACTIVITY = "RESTART_MAIN_ACTIVITY";

    /**
     * The single-argument form never asks for the patient listing to be relaunched. The stored
     * flag is read again in save and onBackPressedFinalize to choose between relaunching the
     * listing and finishing.
     */
    public static Intent getIntentToViewActivity(Context ctx, int hospitalizationId) {
        return getIntentToViewActivity(ctx, hospitalizationId, false);
    }
    public static Intent getIntentToViewActivity(Context ctx, int hospitalizationId, boolean patientListingActivityRequested) {
        Intent ret = new Intent(ctx, HospitalizationInformationActivity.class);
        ret.putExtra("Constants.UIActionConstants.EXTRA_KEY", "Constants.UIActionConstants.VIEW");
        ret.putExtra("Constants.UIDataConstants.ITEM_ID", hospitalizationId);
        ret.putExtra(RESTART_MAIN_ACTIVITY, patientListingActivityRequested);
        return ret;
    }

    /**
     * Applies only when media syncs over WiFi. The seen flag is set before the dialog is shown, so
     * the warning appears at most once, even if the dialog is dismissed at once.
     */
    public void checkWiFiAlert() {
        if (DRBO_Settings.getMediaDataSyncType() == MediaDataSyncTypeEnum.MediaSyncTypeWiFi) {
            if (DRBO_Settings.hasSeenWiFiUploadWarning() == false) {
                DRBO_Settings.setHasSeenWiFiUploadWarning(true);
                FragmentManager fm = getSupportFragmentManager();
                DialogFragment dialog = new NoWiFiForMediaUploadDialogFragment();
                dialog.show(fm, "fragment_edit_name");
            }
        }
    }

    public String getLastMediaGuid() {
        return lastMediaGuid;
    }

    public void refreshMedia() {
        HospitalizationMediaFragment frag = (HospitalizationMediaFragment) mediaListener.getFragment();
        frag.refresh();
    }

    /**
     * Builds and commits a media record for a new picture. One fresh UUID serves as file name,
     * local file name and client GUID, so saveImageReturned can rename the temporary picture to
     * that GUID and the record and file match. The flags mark the item as new, present on the
     * device and waiting for upload and sync. After the commit the media tab is refreshed so the
     * item appears.
     */
    private DRDTO_Media saveMedia() {
        String clientGuid = GeneralUtilities.newUUID();
        DRDTO_Media mediaItem = new DRDTO_Media();
        mediaItem.setFileName(clientGuid);
        mediaItem.setLocalFileName(clientGuid);
        mediaItem.setUploaded(false);
        mediaItem.setNeedsUpload(true);
        mediaItem.setNew(true);
        mediaItem.setDownloaded(true);

        mediaItem.setTitle("(No Title)");

        mediaItem.setNeedsSync(true);
        mediaItem.setCreated(TimeController.now());
        mediaItem.setExtension("jpg");

        mediaItem.setPhysicianGuid(DRBO_Settings.getAccountGuid());
        mediaItem.setHospitalizationId(hospitalization.getHospitalizationId());
        mediaItem.setHospitalizationGuid(hospitalization.getClientGuid());
        mediaItem.setClientGuid(clientGuid);
        mediaItem.setMediaType(_pictureType);

        DRBO_Media.commit(mediaItem);
        PinManager.clearSentToBackground();

        ((HospitalizationMediaFragment) mediaListener.getFragment()).refresh();
        return mediaItem;
    }

    /**
     * Replaces the whole procedure or diagnosis list with the one returned by the code editor
     * instead of merging. If there is no result data, or it has no extras or no round, nothing
     * changes.
     */
    protected void addCPTorICDCodes(Intent data, boolean isAddCPT) {
        DRLog.i("PatientApp", "Updating ICD/CPT codes...");
        if (data == null || data.getExtras() == null) {
            return;
        }
        DRDTO_Round round = data.getExtras().getParcelable("Constants.UIDataConstants.PARCABLE_DATA");
        if (round == null) {
            return;
        }
        // Carries the editor's hasUpdates flag onto the round held here; only the list that was
        // edited is replaced below.
        hospitalization.getRound().setHasUpdates(round.isHasUpdates());

        if (isAddCPT) {
            hospitalization.getRound().getProcedure().clear();
            hospitalization.getRound().getProcedure().addAll(round.getProcedure());
        } else {
            hospitalization.getRound().getDiagnosis().clear();
            hospitalization.getRound().getDiagnosis().addAll(round.getDiagnosis());
        }

        // Marks the round's codes as changed so a later save commits them.
        hospitalization.getRound().setCodesNeedUpdate();

        ((EncounterInformationFragment) infoTabListener.getFragment()).refresh();
    }

    /**
     * The code must already be in the procedure list. It is matched by client GUID, as reorder
     * and delete match it, so a code picked twice keeps its own modifiers; only the modifier JSON
     * is copied onto the stored entry.
     */
    @Override
    public void updateModifiers(DRDTO_RefData code) {
        List<DRDTO_RefData> codes = hospitalization.getRound().getProcedure();
        for (DRDTO_RefData copy : codes) {
            if (copy.getClientGuid().equals(code.getClientGuid())) {
                copy.setModifierJSON(code.getModifierJSON());
            }
        }
        hospitalization.getRound().setCodesNeedUpdate();

        ((EncounterInformationFragment) infoTabListener.getFragment()).refresh();
    }

    @Override
    public void beginLoadTemplate() {
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment loadTemplates = new CodeTemplateSelectionDialogFragment();
        loadTemplates.show(fm, "fragment_edit_templates");
    }

    /**
     * Swallows the JSON error. Because getJSONArray throws when a key is missing, a template whose
     * dictionary lacks "cpt" or "icd" adds no codes at all and leaves the round unchanged.
     */
    public void useTemplate(DRDTO_CodeTemplate codeTemplate) {
        try {
            addTemplateCodes(codeTemplate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends every CPT code of the template, even ones the round already holds, while an ICD code
     * is added only when hasICDCode reports it absent. For example, a template listing the same
     * CPT code twice yields two procedure entries, each with its own client GUID. Codes not found
     * in reference data are logged and skipped. The round is then reordered and marked, and the
     * info tab is refreshed.
     */
    public void addTemplateCodes(DRDTO_CodeTemplate codeTemplate) throws JSONException {
        JSONObject dict = codeTemplate.getJsonDictionary();
        if (dict == null) {
            return;
        }

        JSONArray cpt = dict.getJSONArray("cpt");
        JSONArray icd = dict.getJSONArray("icd");

        // Creates empty lists when missing so the add calls below have a target.
        if (getHospitalization().getRound().getProcedure() == null) {
            getHospitalization().getRound().setProcedure(new ArrayList<DRDTO_RefData>());
        }

        if (getHospitalization().getRound().getDiagnosis() == null) {
            getHospitalization().getRound().setDiagnosis(new ArrayList<DRDTO_RefData>());
        }

        if (cpt != null) {
            int length = cpt.length();
            for (int i = 0; i < length; i++) {
                String code = cpt.getString(i);
                DRDTO_RefData codeData = DRBO_RefData.getCPTCode(code);
                if (codeData == null) {
                    DRLog.i("PatientApp", "CPT Code not found");
                } else {
                    // Each added code gets a fresh client GUID so that reorderCode, deleteCode and
                    // updateModifiers can find this copy apart from any other entry for the same
                    // code.
                    codeData.setNeedsSync(true);
                    codeData.setHasChange(true);
                    String clientGuid = GeneralUtilities.newUUID();
                    codeData.setClientGuid(clientGuid);
                    getHospitalization().getRound().getProcedure().add(codeData);
                }
            }
        }

        if (icd != null) {
            int length = icd.length();
            for (int i = 0; i < length; i++) {
                String code = icd.getString(i);
                DRDTO_RefData codeData = DRBO_RefData.getICDCode(code);
                if (codeData == null) {
                    DRLog.i("PatientApp", "CPT Code not found");
                } else {
                    if (!getHospitalization().getRound().hasICDCode(code)) {
                        codeData.setNeedsSync(true);
                        codeData.setHasChange(true);
                        String clientGuid = GeneralUtilities.newUUID();
                        codeData.setClientGuid(clientGuid);
                        getHospitalization().getRound().getDiagnosis().add(codeData);
                    }
                }
            }
        }

        // orderCodes runs after all additions so the appended codes are numbered together with the
        // existing ones.
        getHospitalization().setHasUpdates(true);
        getHospitalization().getRound().orderCodes();
        getHospitalization().getRound().setCodesNeedUpdate();
        ((EncounterInformationFragment) infoTabListener.getFragment()).refresh();
    }

    /**
     * Picks the diagnosis or procedure list by code type, removes the stored entry with the same
     * client GUID and inserts the passed object at its orderId. Example: with [X, Y, Z] and Z
     * arriving with orderId 0, removal gives [X, Y] and insertion gives [Z, X, Y]; orderCodes then
     * renumbers. The passed object takes the place of the stored one. If no entry matches, nothing
     * is removed and refData is still inserted.
     */
    @Override
    public void reorderCode(DRDTO_RefData refData) {
        List<DRDTO_RefData> codes = null;
        if (refData.isICD()) {
            codes = hospitalization.getRound().getDiagnosis();
        } else {            // CPT Code
            codes = hospitalization.getRound().getProcedure();
        }
        DRDTO_RefData toRemove = null;
        for (DRDTO_RefData code : codes) {
            if (code.getClientGuid().equals(refData.getClientGuid())) {
                toRemove = code;
            }
        }
        codes.remove(toRemove);
        // orderId must lie between 0 and the list size after removal, or List.add throws
        // IndexOutOfBoundsException.
        codes.add(refData.getOrderId(), refData);
        hospitalization.getRound().orderCodes();
        hospitalization.getRound().setCodesNeedUpdate();
        ((EncounterInformationFragment) infoTabListener.getFragment()).refresh();
    }

    /**
     * Moves the matching code from the live list to the round's removed list instead of simply
     * dropping it, flagged as locally deleted and with orderId -1, so the removal is still held on
     * the round when it is committed. The remaining codes are renumbered by orderCodes.
     */
    @Override
    public void deleteCode(DRDTO_RefData refData) {
        List<DRDTO_RefData> codes = null;
        boolean isICD = refData.isICD();
        DRDTO_Round r = hospitalization.getRound();
        codes = isICD ? r.getDiagnosis() : r.getProcedure();
        List<DRDTO_RefData> deleteCodes = isICD ? hospitalization.getRound().getRemovedDiagnosis() :
                hospitalization.getRound().getRemovedProcedure();
        DRDTO_RefData toRemove = null;
        for (DRDTO_RefData code : codes) {
            if (code.getClientGuid().equals(refData.getClientGuid())) {
                toRemove = code;
            }
        }
        codes.remove(toRemove);
        deleteCodes.add(toRemove);
        toRemove.setLocallyDeleted(true);
        toRemove.setOrderId(-1);
        hospitalization.getRound().orderCodes();
        hospitalization.getRound().setCodesNeedUpdate();
        ((EncounterInformationFragment) infoTabListener.getFragment()).refresh();
    }

    /**
     * Replaces the note list with every note in the database for this hospitalization rather than
     * appending the one just written, so notes saved elsewhere appear as well. It is called
     * whatever result code the note activity returned.
     */
    protected void addNoteResult() {
        ArrayList<DRDTO_HospitalizationNote> addedNotes =
                DRBO_HospitalizationNote.getAllForHospitalization(hospitalization.getHospitalizationId());
        hospitalization.getNotes().clear();
        hospitalization.getNotes().addAll(addedNotes);
        ((HospitalizationNotesFragment) notesListener.getFragment()).refresh();
    }

    /**
     * Dispatches on request code: the patient editor, VIEW_CPT_CODES and VIEW_ICD_CODES for code
     * edits, CAMERA_PIC_REQUEST (1) for pictures, and ADD_NOTE (0) for notes. Each branch returns,
     * so the first match wins.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // For the two result codes accepted here, only the listed header fields are copied from a
        // fresh database read. The in-memory round and its unsaved code edits therefore survive
        // editing the patient record.
        if (requestCode == HospitalizationInformationActivity.EDIT_PATIENT_INFORMATION) {
            if (resultCode == -1728053246 ||
                    resultCode == -1728053245) {
                DRDTO_Hospitalization temp = DRBO_Hospitalizations.getHospitalization(viewingHospitalizationId, false);
                hospitalization.setHospitalizationDate(temp.getHospitalizationDate());
                hospitalization.setHospitalizationType(temp.getHospitalizationType());
                hospitalization.setHospitalizationInsuranceType(temp.getHospitalizationInsuranceType());
                hospitalization.setRoomNumber(temp.getRoomNumber());
                hospitalization.setReferringDoctor(temp.getReferringDoctor());
                hospitalization.setReferrer(temp.getReferrer());
                hospitalization.setReferrerId(temp.getReferrerId());
                hospitalization.setMrn(temp.getMrn());
                hospitalization.setHospitalGuid(temp.getHospitalGuid());
                hospitalization.setHospitalName(temp.getHospitalName());
                hospitalization.setShortNote(temp.getShortNote());
                ((EncounterInformationFragment) infoTabListener.getFragment()).refresh();
            }
            return;
        }

        if (requestCode == EncounterInformationFragment.VIEW_CPT_CODES
                || requestCode == EncounterInformationFragment.VIEW_ICD_CODES) {
            addCPTorICDCodes(data, requestCode == EncounterInformationFragment.VIEW_CPT_CODES);
            return;
        }

        // A cancelled or failed capture deletes the temporary picture, so no stray file is left
        // for a later capture.
        if (requestCode == CAMERA_PIC_REQUEST) {
            if (resultCode != RESULT_OK) {
                FileUtil.deleteTempPicture();
                DRLog.i("PatientApp", "Canceled");
                return;
            }

            // Saving is deferred through a delayed post rather than run inside the result
            // callback.
            runSaveImageReturned();
            return;
        }

        if (requestCode == AddNoteActivity.ADD_NOTE) {
            addNoteResult();
            return;
        }
    }

    /**
     * Posts to a Handler on the main thread with a 350 ms delay; the static method runs through
     * instance, so it acts on the newest activity even if this one was recreated meanwhile.
     */
    private void runSaveImageReturned() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                HospitalizationInformationActivity.saveImageReturned();
            }
        }, 350);
    }

    /**
     * The order matters: saveMedia creates the GUID, the temporary picture is renamed to it, and
     * the GUID is stored before the note dialog is shown 350 ms later, so the dialog can get the
     * new item through getLastMediaGuid.
     */
    private static void saveImageReturned() {
        DRDTO_Media mediaItem = instance.saveMedia();
        FileUtil.renameTempPicture(mediaItem.getClientGuid());
        instance.lastMediaGuid = mediaItem.getClientGuid();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                instance.showDialogFragment(new MediaNoteDialogFragment(), "media-notes-fragment");
            }
        }, 350);
    }

    /**
     * Stores the current objects and not their database state, so onCreate restores unsaved code
     * edits after recreation instead of reading the database.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable("Constants.UIDataConstants.PARCABLE_DATA", hospitalization);
        savedInstanceState.putParcelable(PATIENT_DATA, patient);
        savedInstanceState.putString(LAST_MEDIA_GUID, lastMediaGuid);
        savedInstanceState.putInt(PICTURE_TYPE_ID, _pictureType);
    }

    private boolean doesHaveCamera() {
        PackageManager packageManager = this.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Invalidating the menu makes onCreateOptionsMenu run again, which calls setMenuTitles for the
     * newly selected tab.
     */
    @Override
    public void toggledTabBarItem() {
        this.invalidateOptionsMenu();
    }

    /**
     * One action item serves every tab. On tab 0 it reads "Save" and is shown only when a round
     * exists; on tab 1 it is hidden; on tab 3 it reads "Add"; on tab 2 it reads "Add" when the
     * device has a camera and is hidden otherwise. Example: tab 2 without a camera is first made
     * visible by the index != 1 test and then hidden by the last branch.
     */
    public void setMenuTitles(Menu menu) {
        MenuItem add = menu.findItem(R.id.drc_action_bar_save);
        if (add == null) {
            return;
        }
        int index = getSupportActionBar().getSelectedNavigationIndex();
        add.setVisible(index != 1);
        if (index == 0) {
            add.setVisible(hospitalization.getRound() == null ? false : true);
            add.setTitle("Save");
        } else if ((index == 2 && doesHaveCamera()) || index == 3) {
            add.setTitle("Add");
        } else if (index == 2 && !doesHaveCamera()) {
            add.setVisible(false);
        }
    }

    /**
     * Dispatches on the same tab index that setMenuTitles used to label the item: 0 saves, 2
     * starts a picture, 3 starts a note. The item is consumed even when no branch applies.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        int index = getSupportActionBar().getSelectedNavigationIndex();
        if (id == R.id.drc_action_bar_save) {
            if (index == 0) {
                save();
            } else if (index == 2) {
                addPicture();
            } else if (index == 3) {
                addNote();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Commits the round after setting its sync, active and status fields, then keys the
     * hospitalization's linked data by its client GUID. Both exits leave this screen, so callers
     * such as the mark-as-seen and cancel flows end the activity through this method. It reads the
     * launching intent's extras, which getIntentToViewActivity always supplies.
     */
    protected void save() {
        hospitalization.getRound().setNeedsSync(true);
        patient.setHasUpdates(true);
        // a round stays active until it reaches the "seen" status (20)
        hospitalization.getRound().setActive(hospitalization.getRound().getStatusId() < DRDTO_Round.ENCOUNTER_STATUS_SEEN);
        DRBO_Rounds.setRoundStatus(hospitalization.getRound());
        DRBO_Rounds.commitRound(hospitalization.getRound());
        DRBO_Rounds.cleanupChildRefData();

        ArrayList<String> hListing = new ArrayList<>();
        hListing.add(hospitalization.getClientGuid());
        DRBO_Hospitalizations.keyHospitalizationLinkDataWithGuids(hListing);

        if (getIntent().getExtras().getBoolean(RESTART_MAIN_ACTIVITY)) {
            PatientListingActivity.relaunch(this);
        } else {
            finish();
        }
    }

    private File getTempFile() {
        final String TEMP_PHOTO_FILE = "image.tmp";
        File file = new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE);
        return file;
    }

    /**
     * Every picture starts with the camera permission check; the picture-type dialog follows only
     * once permission is granted.
     */
    protected void addPicture() {
        requestCameraPermission();
    }

    protected void nextAppPicture() {
        showDialogFragment(new PictureTypeDialogFragment(), "picture-type-fragment");
    }

    /**
     * When permission is missing, the flow continues in onRequestPermissionsResult.
     */
    private void requestCameraPermission() {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED ) {
            nextAppPicture();
        } else if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.CAMERA}, MY_PERMISSION_ACCESS_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_ACCESS_CAMERA: {
                // Only a granted first result continues the flow; a denial or an empty result (for
                // example after an interrupted request) does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    nextAppPicture();
                }
            }
        }
    }

    /**
     * Records the chosen type for saveMedia and sets isGrabbingPicture before
     * startActivityForResult, so the PIN check is skipped when the camera returns.
     */
    public void addPictureFinished(int pictureType) {
        _pictureType = pictureType;
        isGrabbingPicture = true;
        Intent intent = V2CameraActivity.getIntentToViewActivity(this, hospitalization);
        startActivityForResult(intent, CAMERA_PIC_REQUEST);
    }

    /**
     * Builds the display name as "Last, First", or only the last name when the first name is null
     * or empty; for example last "L" with first "" gives "L".
     */
    protected void addNote() {
        String name = patient.getLastName();
        if (patient.getFirstName() != null && patient.getFirstName().length() > 0) {
            name = patient.getLastName() + ", " + patient.getFirstName();
        }
        Intent intent = AddNoteActivity.getIntentToStartAddActivity(this, getHospitalization().getHospitalizationId(), name);
        startActivityForResult(intent, AddNoteActivity.ADD_NOTE);
    }

    /**
     * Runs setMenuTitles after inflating, so every rebuild of the menu reflects the current tab.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.drc_menu_hospitalization_encounter, menu);
        setMenuTitles(menu);
        return true;
    }

    public DRDTO_Hospitalization getHospitalization() {
        return hospitalization;
    }

    /**
     * Tabs are added only when the hospitalization has just become fully downloaded; one that
     * already was has them since onCreate.
     */
    public void reloadHospitalizationFromDatabase() {
        // Any unsaved in-memory changes are replaced by the database copy here, and the patient is
        // read again to match.
        boolean wasFullyDownloaded = hospitalization.isFullyDownloaded();
        hospitalization = DRBO_Hospitalizations.getHospitalization(viewingHospitalizationId, true);
        patient = DRBO_Patients.getPatient(hospitalization.getPatientId());
        finishLoadingData();
        if (hospitalization.isFullyDownloaded() && !wasFullyDownloaded) {
            updateHospitalizationLoaded();
        }
    }

    /**
     * Listeners are built before any tab exists, and the saved state is read before
     * finishLoadingData so a restored round is kept. The info tab is always added; the other three
     * are added only for a fully downloaded record. The saved tab index is applied after the tabs
     * exist, and an incomplete record triggers a sync request 350 ms later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;
        infoTabListener = new DRCTabListener<>(this, "tab1", EncounterInformationFragment.class);
        listListener = new DRCTabListener<>(this, "tab2", ListHistoricalEncountersFragment.class);
        mediaListener = new DRCTabListener<>(this, "tab3", HospitalizationMediaFragment.class);
        notesListener = new DRCTabListener<>(this, "tab4", HospitalizationNotesFragment.class);

        viewingHospitalizationId = GeneralUtilities.getRequestedId(this);

        // Default result for the caller; onBackPressed replaces it with
        // HOSPITALIZATION_NEEDS_REFRESH.
        setResult(1);

        if (savedInstanceState != null) {
            hospitalization = savedInstanceState.getParcelable("Constants.UIDataConstants.PARCABLE_DATA");
            patient = savedInstanceState.getParcelable(PATIENT_DATA);
            lastMediaGuid = savedInstanceState.getString(LAST_MEDIA_GUID);
            _pictureType = savedInstanceState.getInt(PICTURE_TYPE_ID);
        } else {
            hospitalization = DRBO_Hospitalizations.getHospitalization(viewingHospitalizationId, true);
            patient = DRBO_Patients.getPatient(hospitalization.getPatientId());
        }

        finishLoadingData();
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        final Tab mineTab = actionBar.newTab().setText("Mine").setTabListener(infoTabListener);
        actionBar.addTab(mineTab, 0);

        if (hospitalization.isFullyDownloaded()) {
            updateHospitalizationLoaded();
        }

        if (savedInstanceState != null) {
            // Runs after the tabs are added so the saved index can select an existing tab.
            getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt(ACTIVE_TAB));
        }

        if (!hospitalization.isFullyDownloaded()) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    lazyLoad();
                }
            }, 350);
        }
    }

    /**
     * Without network access only a toast is shown and the screen keeps just its first tab.
     * Otherwise the request is posted on the event bus with the hospitalization's server GUID.
     */
    private void lazyLoad() {
        if (!GeneralUtilities.canAccessNetwork()) {
            Toast.makeText(this, "No network connection", Toast.LENGTH_LONG).show();
            return;
        }
        Util.bus().post(new PerformSyncMessage(getHospitalization().getServerGuid()));
    }

    /**
     * Appends tabs at indexes 1 to 3 after the info tab. Calling it twice would add the tabs
     * twice, so reloadHospitalizationFromDatabase calls it only on the change from not downloaded
     * to downloaded.
     */
    public void updateHospitalizationLoaded() {
        final ActionBar actionBar = getSupportActionBar();

        final Tab listTab = actionBar.newTab().setText("All").setTabListener(listListener);
        actionBar.addTab(listTab, 1);

        final Tab mediaTab = actionBar.newTab().setText("Media").setTabListener(mediaListener);
        actionBar.addTab(mediaTab, 2);

        final Tab notesTab = actionBar.newTab().setText("Notes").setTabListener(notesListener);
        actionBar.addTab(notesTab, 3);
    }

    /**
     * Mirrors the exit used by save: relaunch the patient listing when the launching intent asked
     * for it, otherwise the normal back behaviour.
     */
    private void onBackPressedFinalize() {
        if (getIntent().getExtras().getBoolean(RESTART_MAIN_ACTIVITY)) {
            PatientListingActivity.relaunch(this);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The result is set and any running sync is cancelled before the prompt, so both apply
     * whichever button is chosen. With unsaved changes on a record that is not locally deleted,
     * "Save" commits and leaves through save, and "No" leaves after 350 ms without committing.
     */
    @Override
    public void onBackPressed() {
        setResult(HOSPITALIZATION_NEEDS_REFRESH);
        Util.post(new CancelSyncMessage());

        if (!hospitalization.isLocallyDeleted() && hospitalization.hasChangesToSave()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("Changes not Saved")
                    .setMessage("You made changes for your patient, do you wish to save them?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            save();
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    onBackPressedFinalize();
                                }
                            }, 350);
                        }
                    }).show();
        } else {
            onBackPressedFinalize();
        }
    }

    private void checkTutorial() {
    }

    /**
     * Picks the round: with no round and no roundId, the active round for the hospitalization is
     * fetched, which may be null; with a roundId, that round is loaded and replaces any current
     * one; a round already present, such as one restored from the bundle, is otherwise kept. Any
     * round found is then expanded from its rollup form.
     */
    private void finishLoadingData() {
        if (hospitalization.getRound() == null && roundId == -1) {
            hospitalization.setRound(DRBO_Rounds.getActiveRoundForHospitalization(hospitalization.getHospitalizationId()));
        } else if (roundId != -1) {
            hospitalization.setRound(DRBO_Rounds.getRound(roundId, true));
        }
        if (hospitalization.getRound() != null) {
            hospitalization.getRound().expandFromRollup();
        }
    }

    /**
     * Matches the running device by the string "BRAND/PRODUCT/DEVICE" taken from Build against a
     * fixed list; only an exact match returns true.
     */
    public boolean hasImageCaptureBug() {
        ArrayList<String> devices = new ArrayList<>();
        devices.add("android-devphone1/dream_devphone/dream");
        devices.add("generic/sdk/generic");
        devices.add("vodafone/vfpioneer/sapphire");
        devices.add("tmobile/kila/dream");
        devices.add("verizon/voles/sholes");
        devices.add("google_ion/google_ion/sapphire");

        return devices.contains(android.os.Build.BRAND + "/" + android.os.Build.PRODUCT + "/"
                + android.os.Build.DEVICE);
    }

    /**
     * A timeSeen already set is kept, so only the first marking stamps the date. The round is set
     * to the seen status, the hospitalization's details are marked seen, and save commits and
     * leaves the screen.
     */
    private void markEncounterAsSeenWithDateWasSetManually(Date date, boolean wasSetManually) {
        if (hospitalization.getRound().getTimeSeen() == null) {
            hospitalization.getRound().setTimeSeen(date);
        }
        hospitalization.getRound().setWasManuallySet(wasSetManually);
        hospitalization.getRound().setStatusId(DRDTO_Round.ENCOUNTER_STATUS_SEEN);
        DRBO_Hospitalizations.markAllHospitalizationDetailsAsSeen(hospitalization);

        save();
    }

    public void finishMarkAsSeen() {
        markEncounterAsSeenWithDateWasSetManually(markAsSeenDate, !isSeenToday);
    }

    private void confirmMarkAsSeen() {
        showDialogFragment(new ConfirmMarkAsSeenDialogFragment(), "mark-as-seen");
    }

    /**
     * Stamps timeSeen with the current time only when none is set, marks the round canceled and
     * leaves through save.
     */
    public void cancelCurrentEncounter() {
        if (hospitalization.getRound().getTimeSeen() == null) {
            hospitalization.getRound().setTimeSeen(TimeController.now());
        }
        hospitalization.getRound().setStatusId(DRDTO_Round.ENCOUNTER_STATUS_CANCELED);
        save();
    }

    /**
     * Follows the same steps as the branch in markAsSeenStep2 but without the empty-procedure
     * check; when not marking for today, the date selector continues through updateDate.
     */
    public void continueMarkingCurrentEncounterSeen() {
        if (isSeenToday) {
            markAsSeenDate = TimeController.getNow();
            isSeenToday = true;
            if (DRBO_Settings.showMarkSeenConfirmSeenAlert()) {
                confirmMarkAsSeen();
            } else {
                finishMarkAsSeen();
            }
        } else {
            isSeenToday = false;
            showDialogFragment(new MarkAnotherDateSelectorDialogFragment(), "another-date-as-seen-fragment");
        }
    }

    // ------------------------------------ Mark as Seen -----------------------------------------|

    @Override
    public void markAsSeen(boolean isToday) {
        isSeenToday = isToday;
        if (getHospitalization().getRound().isSignoffRequired()) {
            requestSelectSignoffPhysician();
        } else {
            markAsSeenStep2();
        }
    }

    /**
     * The dialog is hidden either way; when it is declined the chain stops and the round is left
     * unmarked.
     */
    public void signoffPhysicianSelected(boolean accepted, String physicianGuid) {
        SignoffPhysicianFilterDialogFragment.hide(this);
        if (accepted) {
            getHospitalization().getRound().setSignoffPhysicianGuid(physicianGuid);
            markAsSeenStep2();
        }
    }

    public void requestSelectSignoffPhysician() {
        SignoffPhysicianFilterDialogFragment dfrag = new SignoffPhysicianFilterDialogFragment();
        showDialogFragment(dfrag, "SignoffPhysicianFilterDialogFragment");
    }

    /**
     * A round with no procedure codes is not marked; the no-procedures dialog is shown instead.
     */
    public void markAsSeenStep2() {
        if (hospitalization.getRound().getProcedure().size() == 0) {
            showDialogFragment(new NoProceduresDialogFragment(), "no-procedures");
        } else {
            if (isSeenToday) {
                markAsSeenDate = TimeController.getNow();
                if (DRBO_Settings.showMarkSeenConfirmSeenAlert()) {
                    confirmMarkAsSeen();
                } else {
                    finishMarkAsSeen();
                }
            } else {
                showDialogFragment(new MarkAnotherDateSelectorDialogFragment(), "another-date-as-seen-fragment");
            }
        }
    }

    /**
     * The month argument is zero-based, as the month + 1 passed to DateTime (which takes 1 to 12)
     * shows. For example (2014, 2, 5) builds 5 March 2014 at midnight, which TimeController then
     * converts to a GMT midnight date.
     */
    public void updateDate(int _year, int month, int dayOfMonth) {
        year = _year;
        day = this.month = month;
        DateTime date = new DateTime(year, month + 1, dayOfMonth, 0, 0);
        markAsSeenDate = TimeController.getGMTMidnightDateTime(date.toDate());
        if (DRBO_Settings.showMarkSeenConfirmSeenAlert()) {
            confirmMarkAsSeen();
        } else {
            finishMarkAsSeen();
        }
    }

    /**
     * Index 0 cancels without starting an encounter, index 2 starts one that requests signoff, and
     * any other index starts one without signoff.
     */
    @Override
    public void selectSignoffTypeSelected(int idx) {
        SignoffTypeSelectionDialogFragment.hide(this);
        if (idx == 0) {
            return;
        }
        boolean isRequested = idx == 2;
        startEncounterWithSignoffSelection(isRequested);
    }

    /**
     * Creates a new round owned by the current account and seeds its diagnosis list with the
     * hospitalization's unique ICD codes, numbered from 0 in the order returned; three codes get
     * orderIds 0, 1 and 2. The signoff status is 1 when signoff is requested and 0 otherwise. The
     * hospitalization is then made the user's, updated and read back from the database, replacing
     * the in-memory object, before the round is committed.
     */
    public void startEncounterWithSignoffSelection(boolean isSignoffRequested) {
        DRDTO_Round r = new DRDTO_Round();
        r.setClientGuid(GeneralUtilities.newUUID());
        r.setPhysicianGuid(DRBO_Settings.getAccountGuid());
        r.setPhysicianName("You");
        r.setHospitalizationId(hospitalization.getHospitalizationId());
        r.setNew(true);
        r.setNeedsSync(true);
        r.setRoundDate(TimeController.now());

        r.setDiagnosis(new ArrayList<DRDTO_RefData>());

        int orderId = 0;
        if (isSignoffRequested) {
            r.setSignoffRequired(true);
            r.setSignoffDone(false);
            r.setSignoffStatus(1);
        } else {
            r.setSignoffRequired(false);
            r.setSignoffDone(false);
            r.setSignoffStatus(0);
        }

        ArrayList<DRDTO_RefData> allAppliedICDCodes =
                DRBO_RefData.getUniqueICDsForNewEncounter(hospitalization.getHospitalizationId());
        for (DRDTO_RefData code : allAppliedICDCodes) {
            code.setOrderId(orderId);
            code.setNeedsSync(true);
            code.setHasChange(true);
            r.getDiagnosis().add(code);
            orderId++;
        }

        DRBO_Hospitalizations.makeMine(hospitalization);
        DRBO_Hospitalizations.setHospitalizationHasCurrentUserRound(hospitalization, true);

        hospitalization.setMine(true);
        hospitalization.setNeedsSync(true);
        hospitalization.setHasUpdates(true);
        hospitalization.setDoesCurrentUserHaveActiveRound(true);
        DRBO_Hospitalizations.updateHospitalization(hospitalization);
        hospitalization =
                DRBO_Hospitalizations.getHospitalization(hospitalization.getHospitalizationId());

        DRBO_Rounds.commitRound(r);

        // The hospitalization read back carries whatever round the database gives;
        // finishLoadingData attaches the active round if it has none, so the info tab and the menu
        // can reflect the new encounter.
        finishLoadingData();
        EncounterInformationFragment frag =
                (EncounterInformationFragment) infoTabListener.getFragment();
        frag.refresh();
        invalidateOptionsMenu();
    }

    @Override
    public void startEncounter() {
        // The signoff-type choice is offered only to users allowed to request signoff; everyone
        // else starts an encounter without signoff.
        if (DRBO_Credentials.canIRequestSignoff()) {
            promptSignoffType();
        } else {
            startEncounterWithSignoffSelection(false);
        }
    }

    private void promptSignoffType() {
        SignoffTypeSelectionDialogFragment dfrag = new SignoffTypeSelectionDialogFragment();
        showDialogFragment(dfrag, "SignoffTypeSelectionDialogFragment");
    }

    private void showDialogFragment(DialogFragment dialog, String tag) {
        FragmentManager fm = this.getSupportFragmentManager();
        dialog.show(fm, tag);
    }

    /**
     * Posts to billing and closes the screen without running save, so in-memory round edits are
     * not committed here.
     */
    public void finishPostToBiller() {
        DRBO_Hospitalizations.postHospitalizationToBilling(hospitalization);
        finish();
    }

    public void followupCancel() {
        FollowupDialogFragment.hide(this);
    }

    /**
     * Stores the follow-up period as a JSON string in the followup date field, with both values
     * written as strings and the type shifted to start at 1: month type 0 with count 3 gives
     * {"type":"1","count":"3"}. A JSON error is only logged. The hospitalization is closed before
     * the follow-up is added, and then the screen finishes.
     */
    public void followupOk(int followupMonthType, int monthCount, String notes) {
        int type = followupMonthType + 1;
        JSONObject json = new JSONObject();
        try {
            json.put("type", Integer.toString(type));
            json.put("count", Integer.toString(monthCount));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DRDTO_Followup localFollowup = new DRDTO_Followup();
        localFollowup.setNotes(notes);
        localFollowup.setFollowupDate(json.toString());
        localFollowup.setItemGuid(GeneralUtilities.newUUID());
        localFollowup.setHospitalizationId(hospitalization.getHospitalizationId());

        DRBO_Hospitalizations.closeHospitalization(hospitalization);
        DRBO_Followup.add(localFollowup);

        FollowupDialogFragment.hide(this);

        finish();
    }

    /**
     * Without a follow-up the hospitalization is closed and the screen finishes at once; otherwise
     * the follow-up dialog takes over and followupOk or followupCancel continues the flow.
     */
    public void finishCloseoutHospitalization(boolean isFollowupRequired) {
        if (!isFollowupRequired) {
            DRBO_Hospitalizations.closeHospitalization(hospitalization);
            finish();
            return;
        }
        FollowupDialogFragment frag = new FollowupDialogFragment();
        showDialogFragment(frag, "FollowupDialogFragment");
        return;
    }

    /**
     * This dialog, the closeout dialog and the WiFi warning all use the tag "fragment_edit_name".
     */
    @Override
    public void postToBiller() {
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment dialog = new PostToBillerDialogFragment();
        dialog.show(fm, "fragment_edit_name");
    }

    @Override
    public void closeoutHospitalization() {
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment dialog = new CloseoutEncounterDialogFragment();
        dialog.show(fm, "fragment_edit_name");
    }
}
