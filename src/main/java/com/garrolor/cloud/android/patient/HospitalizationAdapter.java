/*
 * Feeds a ListView with a flat sequence of hospital header rows and patient cards, built from a
 * list of patients. rebuildStructuredList walks the raw list in order and inserts a
 * HospitalizationHospital header whenever the hospital guid differs from the previous header's.
 * figureCounts then sets each header's count to the number of patients that follow it, so the
 * input must already be grouped by hospital to get one header per hospital. removeItem drops a
 * patient by hospitalization id, rebuilds and notifies the list. getView chooses one of two
 * layouts by row type. For patient rows it sets the name colour, greying, status pills, admission
 * type, insurance and text lines.
 */
package com.garrolor.cloud.android.patient;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.dto.DRDTO_Hospitalization;
import com.garrolor.cloud.android.business.dto.DRDTO_Patient;
import com.garrolor.cloud.android.business.dto.HospitalizationAdmissionTypeEnum;
import com.garrolor.cloud.android.business.dto.HospitalizationInsuranceTypeEnum;
import com.garrolor.cloud.android.business.util.TimeController;

import java.util.ArrayList;
import java.util.Date;

public class HospitalizationAdapter extends BaseAdapter {

    /**
     * The two view types returned by getItemViewType. ListView requires them to lie in 0 to
     * getViewTypeCount() - 1, which is 0 and 1 here.
     */
    public final int HOSPITAL_TYPE = 0;
    public final int HOSPITALIZATION_TYPE = 1;

    //One day ahead of the current time; hospitalizations dated after this are shown as future.
    private Date tomorrow = TimeController.transformDateToLocalDate(TimeController.addDay(TimeController.now(), 1));
    /**
     * The caller's list, kept as passed to the constructor. removeItem removes entries from it
     * directly.
     */
    private ArrayList<DRDTO_Patient> rawHospitalizations = null;
    /**
     * Derived from rawHospitalizations and replaced wholesale on each rebuild, never edited in
     * place.
     */
    private HospitalizationContainerList containers = null;

    public HospitalizationAdapter(ArrayList<DRDTO_Patient> hospitalizations) {
        this.rawHospitalizations = hospitalizations;
        rebuildStructuredList();
    }

    public void removeItem(DRDTO_Patient hospitalization) {
        // The scan has no break, so if two entries share a hospitalization id the last one is
        // removed. Only one entry is removed per call. Example: with ids 5, 9, 5, removing 5 sets
        // foundIndex to 2 and leaves 5, 9.
        int foundIndex = -1;
        int counter = 0;
        for(DRDTO_Patient patient : rawHospitalizations) {
            if(patient.getHospitalization().getHospitalizationId() == hospitalization.getHospitalization().getHospitalizationId()) {
                foundIndex = counter;
            }

            counter++;
        }

        if(foundIndex >= 0) {
            rawHospitalizations.remove(foundIndex);
        }

        // Rebuilds and notifies even when no match was found.
        rebuildStructuredList();
        notifyDataSetChanged();
    }

    private void rebuildStructuredList() {
        containers = new HospitalizationContainerList();
        // An empty source list leaves containers empty, so getCount returns 0 and no header is
        // created.
        if(rawHospitalizations.size() == 0) {
            return;
        }

        // The first header is seeded from the first patient, so the loop's first pass matches it
        // and adds no duplicate header.
        DRDTO_Patient patient = rawHospitalizations.get(0);
        HospitalizationHospital previousHospital = new HospitalizationHospital(patient.getHospitalization().getHospitalName(), patient.getHospitalization().getHospitalGuid());
        containers.add(previousHospital);

        for(DRDTO_Patient hospitalization : rawHospitalizations) {
            // Only the previous header is compared, not all earlier ones. Example: guids A, A, B,
            // A give rows H(A), p, p, H(B), p, H(A), p, with counts 2, 1 and 1.
            if(previousHospital.getId().equals(hospitalization.getHospitalization().getHospitalGuid()) == false) {
                previousHospital = new HospitalizationHospital(hospitalization.getHospitalization().getHospitalName(), hospitalization.getHospitalization().getHospitalGuid());
                containers.add(previousHospital);
            }

            containers.add(hospitalization);
        }

        // Counts are computed once after all rows are added. Headers are new on each rebuild and
        // start at 0, so counts are not doubled.
        containers.figureCounts();

    }

    public boolean isHospitalization(int position) {
        return containers.isHospitalization(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Any row that is not a header, meaning any patient, maps to HOSPITALIZATION_TYPE.
        if (containers.isHospital(position) == true) {
            return HOSPITAL_TYPE;
        }

        return HOSPITALIZATION_TYPE;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        return containers.size();
    }

    @Override
    public Object getItem(int position) {
        return containers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        int type = getItemViewType(position);
        boolean isHospitalizationType = false;
        if(type == HOSPITALIZATION_TYPE) {
            isHospitalizationType = true;
        }

        // 1. Create/Reuse View
        if(v == null) {
            // A recycled v is reused as is. Because getViewTypeCount reports two types, ListView
            // hands back only a view of the same type, so a header layout never reaches the card
            // code below.
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if(isHospitalizationType) {
                v = inflater.inflate(R.layout.drc4_view_hospitalization_item, null);
            } else {
                v = inflater.inflate(R.layout.drc4_view_patient_listing_hospital_header, null);
            }
        }

        if(isHospitalizationType == false) {
            HospitalizationHospital h = (HospitalizationHospital) getItem(position);
            // Header text is the name followed by the patient count, for example "General (3)".
            String text = h.getHospitalName() + " (" + Integer.toString(h.getCountOfPatients()) + ")";
            TextView textView = (TextView) v.findViewById(R.id.drc4_view_hospital_name_header_text);
            textView.setText(text);

            return v;
        }

        //Load a model root object
        DRDTO_Patient patient = (DRDTO_Patient) getItem(position);
        DRDTO_Hospitalization hospitalization = patient.getHospitalization();

        //Setup name...
        String fullName = null;
        if(patient.getFirstName() == null || patient.getFirstName().length() == 0) {
            fullName = patient.getLastName();
        } else {
            fullName = String.format("%s, %s", patient.getLastName(), patient.getFirstName());
        }

        //Format...
        TextView nameView = (TextView) v.findViewById(R.id.drc_hospitalization_card_patient_name);


        // tomorrow is fixed when the adapter is built, so this boundary does not move while the
        // adapter is in use.
        boolean isFuture = patient.getHospitalization().getHospitalizationDate().after(tomorrow);
        // Any non-null external discharge date counts as discharged.
        boolean isDischarged = false;
        if(patient.getHospitalization().getExternalDischargeDate() != null) {
            isDischarged = true;
        }

        //Hide the recall bar and its items.
        v.findViewById(R.id.drc_hospitalization_card_future).setVisibility(View.GONE);
        // All pills start hidden because a recycled card keeps the visibility of the patient it
        // last showed. Each section below reopens only what applies.
        v.findViewById(R.id.drc_hospitalization_card_hospital_discharged).setVisibility(View.GONE);
        v.findViewById(R.id.drc_hospitalization_card_pill_items).setVisibility(View.GONE);
        v.findViewById(R.id.drc_hospitalization_card_admission_type).setVisibility(View.GONE);
        v.findViewById(R.id.drc_hospitalization_card_insurance_status).setVisibility(View.GONE);

        // The pill row is shown whenever any pill is shown. Later sections may also make it
        // visible, but nothing hides it again after the reset above.
        if(isFuture == true || isDischarged == true) {
            //Add the recall bar if there is something to show on the recall bar.
            v.findViewById(R.id.drc_hospitalization_card_pill_items).setVisibility(View.VISIBLE);

            if (isFuture == true) {
                v.findViewById(R.id.drc_hospitalization_card_future).setVisibility(View.VISIBLE);
            }

            if (isDischarged == true) {
                v.findViewById(R.id.drc_hospitalization_card_hospital_discharged).setVisibility(View.VISIBLE);
            }
        }

        // Decided by the branches below, in priority order. An unseen encounter wins and is never
        // greyed. A flagged-new patient is greyed only if a seen round exists. Otherwise an
        // unexpired seen flag always greys, and an expired one greys only if a seen round exists.
        boolean setGrey = false; //Used to grey out the whole item

        //Default color to the theme default.
        nameView.setTextColor(parent.getResources().getColor(R.color.card_color_title_text_color));

        if (hospitalization.isHasUnseenEncounter() == true) {
            nameView.setTextColor(parent.getResources().getColor(R.color.card_color_open));
        } else {
            if (hospitalization.isFlaggedNew() == true) {
                nameView.setTextColor(parent.getResources().getColor(R.color.card_color_new));
                if (patient.isDoesRoundExistWhichHasBeenSeen() != true) {
                    setGrey = false;
                } else {
                    setGrey = true;
                }
            } else {
                if (hospitalization.hasSeenFlagExpired() == false) {
                    nameView.setTextColor(parent.getResources().getColor(R.color.card_color_seen));
                    setGrey = true;
                } else {
                    if(patient.isDoesRoundExistWhichHasBeenSeen() != true) {
                        setGrey = false;
                    } else {
                        setGrey = true;
                    }
                }
            }
        }

        // Grey overrides the name colour chosen above. In the other branch the three detail lines
        // are reset to black for the same recycling reason, while the name keeps its chosen
        // colour.
        if(setGrey == true) {
            nameView.setTextColor(parent.getResources().getColor(R.color.grey));
            ((TextView) v.findViewById(R.id.drc_hospitalization_card_room_hospital)).setTextColor(parent.getResources().getColor(R.color.grey));
            ((TextView) v.findViewById(R.id.drc_hospitalization_card_last_seen_date_doc)).setTextColor(parent.getResources().getColor(R.color.grey));
            ((TextView) v.findViewById(R.id.drc_hospitalization_card_summary)).setTextColor(parent.getResources().getColor(R.color.grey));
        } else {
            ((TextView) v.findViewById(R.id.drc_hospitalization_card_room_hospital)).setTextColor(parent.getResources().getColor(R.color.black));
            ((TextView) v.findViewById(R.id.drc_hospitalization_card_last_seen_date_doc)).setTextColor(parent.getResources().getColor(R.color.black));
            ((TextView) v.findViewById(R.id.drc_hospitalization_card_summary)).setTextColor(parent.getResources().getColor(R.color.black));
        }

        /*
        * Show "new" note indicators */
        v.findViewById(R.id.drc_hospitalization_card_hospital_new_notes).setVisibility(View.GONE);
        // The new-notes pill was hidden just before this line, so a recycled card does not keep
        // it. It is shown with a green background only when there are new notes.
        if(hospitalization.isHasNewNotes()) {
            //Add the recall bar if there is something to show on the recall bar.
            v.findViewById(R.id.drc_hospitalization_card_pill_items).setVisibility(View.VISIBLE);
            v.findViewById(R.id.drc_hospitalization_card_hospital_new_notes).setBackgroundResource(R.drawable.rounded_item_green);
            v.findViewById(R.id.drc_hospitalization_card_hospital_new_notes).setVisibility(View.VISIBLE);
        }

        /*
        * Show encounter type information */
        if(hospitalization.getHospitalizationType() != HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_NOT_SET &&
            hospitalization.getHospitalizationType() != HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_MISSING) {

            // NOT_SET and MISSING leave the admission pill hidden. Any other type outside the four
            // mapped below still shows the pill, with empty text.
            String typeString = "";
            if(hospitalization.getHospitalizationType() == HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_EMERGENCY_DEPARTMENT) {
                typeString = "ED";
            } else if(hospitalization.getHospitalizationType() == HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_OBSERVATION_STATUS) {
                typeString = "OBS";
            } else if(hospitalization.getHospitalizationType() == HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_IN_PATIENT) {
                typeString = "IP";
            } else if(hospitalization.getHospitalizationType() == HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_OUT_PATIENT) {
                typeString = "OP";
            }

            v.findViewById(R.id.drc_hospitalization_card_pill_items).setVisibility(View.VISIBLE);
            v.findViewById(R.id.drc_hospitalization_card_admission_type).setVisibility(View.VISIBLE);

            ((TextView)v.findViewById(R.id.drc_hospitalization_card_admission_type)).setText(typeString);
        }

        /*
        * Load Insurance type information */
        String insuranceType = "";
        // INSURED gets a green pill. NONE, MEDICARE and MEDICADE get blue pills with their own
        // labels. Any other value leaves insuranceType empty and the pill hidden.
        if(hospitalization.getHospitalizationInsuranceType() == HospitalizationInsuranceTypeEnum.INSURED) {
            v.findViewById(R.id.drc_hospitalization_card_insurance_status).setBackgroundResource(R.drawable.rounded_item_green);
            insuranceType = "Insured";
        } else if(hospitalization.getHospitalizationInsuranceType() == HospitalizationInsuranceTypeEnum.NONE) {
            v.findViewById(R.id.drc_hospitalization_card_insurance_status).setBackgroundResource(R.drawable.rounded_item_blue);
            insuranceType = "Not Insured";
        } else if(hospitalization.getHospitalizationInsuranceType() == HospitalizationInsuranceTypeEnum.MEDICARE) {
            v.findViewById(R.id.drc_hospitalization_card_insurance_status).setBackgroundResource(R.drawable.rounded_item_blue);
            insuranceType = "Medicare";
        } else if(hospitalization.getHospitalizationInsuranceType() == HospitalizationInsuranceTypeEnum.MEDICADE) {
            v.findViewById(R.id.drc_hospitalization_card_insurance_status).setBackgroundResource(R.drawable.rounded_item_blue);
            insuranceType = "Medicaid";
        }

        if(insuranceType.length() > 0) {
            v.findViewById(R.id.drc_hospitalization_card_pill_items).setVisibility(View.VISIBLE);
            v.findViewById(R.id.drc_hospitalization_card_insurance_status).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.drc_hospitalization_card_insurance_status)).setText(insuranceType);
            // Cleared after use, so the room line below, which appends insuranceType, gets nothing
            // extra from it.
            insuranceType = "";
        }

        //Setup text views...
        String hospitalName = null;
        String roomName = null;
        String lastEncounterPhysicianName = null;
        hospitalName = hospitalization.getHospitalName();
        // Null or empty values fall back to fixed text. Example: room "12B" with an empty hospital
        // name shows "12B @ No Hospital".
        if(hospitalName == null || hospitalName.length() == 0) {
            hospitalName = "No Hospital";
        }
        roomName = hospitalization.getRoomNumber();
        if(roomName == null || roomName.length() == 0) {
            roomName = "No Room";
        }

        lastEncounterPhysicianName = hospitalization.getCurrentRoundPhysicianName();
        // With no current round physician, the date line reads like "<date> - unseen".
        if(lastEncounterPhysicianName == null || lastEncounterPhysicianName.length() == 0) {
            lastEncounterPhysicianName = "unseen";
        }

        ((TextView)v.findViewById(R.id.drc_hospitalization_card_patient_name)).setText(fullName);
        ((TextView)v.findViewById(R.id.drc_hospitalization_card_room_hospital)).setText(roomName + " @ " + hospitalName + insuranceType);
        ((TextView)v.findViewById(R.id.drc_hospitalization_card_last_seen_date_doc)).setText(TimeController.formatDateInGMT(hospitalization.getHospitalizationDate()) + " - " + lastEncounterPhysicianName);
        // Both branches set visibility, so a recycled card never keeps a summary from another
        // patient.
        if(hospitalization.getShortNote() == null || hospitalization.getShortNote().length() <= 0) {
            ((TextView) v.findViewById(R.id.drc_hospitalization_card_summary)).setVisibility(View.GONE);
        } else {
            ((TextView) v.findViewById(R.id.drc_hospitalization_card_summary)).setText(hospitalization.getShortNote());
            ((TextView) v.findViewById(R.id.drc_hospitalization_card_summary)).setVisibility(View.VISIBLE);
        }

        return v;
    }

    /*************************** Container Logic **********************************/

    public class HospitalizationContainerList {
        /**
         * Headers and patients in display order. Each header comes before the patients it counts.
         */
        private ArrayList<Object> items = new ArrayList<Object>();
        /**
         * Adds to existing counts rather than resetting them, so it is called only once per fresh
         * container. It assumes that the first item is a header, which rebuildStructuredList
         * guarantees.
         */
        public void figureCounts() {
            if(items.size() == 0) {
                return;
            }

            HospitalizationHospital parentHospital = (HospitalizationHospital) items.get(0);
            for(int i = 1; i < items.size(); i++) {
                if(items.get(i) instanceof  HospitalizationHospital) {
                    parentHospital = (HospitalizationHospital) items.get(i);
                } else {
                    parentHospital.setCountOfPatients(parentHospital.getCountOfPatients() + 1);
                }
            }

        }

        public int size() {
            return items.size();
        }

        /**
         * The two add overloads accept only the two row kinds that isHospital and
         * isHospitalization test for.
         */
        public void add(DRDTO_Patient patient) {
            items.add(patient);
        }

        public void add(HospitalizationHospital hospital) {
            items.add(hospital);
        }

        public boolean isHospital(int index) {
            return items.get(index) instanceof HospitalizationHospital;
        }

        public boolean isHospitalization(int index) {
            return items.get(index) instanceof DRDTO_Patient;
        }

        public Object get(int index) {
            return items.get(index);
        }
    }

    /**
     * Header row for one hospital guid, holding its display name and the patient count set by
     * figureCounts.
     */
    public class HospitalizationHospital {
        private int countOfPatients = 0;
        private String hospitalName = null;
        private String id = null;

        public HospitalizationHospital(String hospitalName, String id) {
            this.hospitalName = hospitalName;
            this.id = id;
        }

        public int getCountOfPatients() {
            return countOfPatients;
        }

        public void setCountOfPatients(int countOfPatients) {
            this.countOfPatients = countOfPatients;
        }

        public String getId() {
            return this.id;
        }

        public String getHospitalName() {
            return hospitalName;
        }

        @Override
        public boolean equals(Object o) {
            // Equality depends only on the guid, not on name or count.
            if(o instanceof HospitalizationHospital) {
                return ((HospitalizationHospital) o).getId().equals(this.getId());
            }

            return false;
        }
    }
}
