/*
 * Lists sign-offs in a ListView, grouped under hospital header rows. The constructor walks the
 * sign-offs in order and builds a HospitalizationContainerList, inserting a header each time the
 * hospital differs from the previous sign-off's, so adapter positions mix headers and sign-offs.
 * getItemViewType reports which kind each position is, and getView inflates and fills the matching
 * layout: a header with the hospital name, or a card with the name, visit-type pill, room,
 * hospital and date. Grouping follows input order, so a hospital that reappears after another one
 * gets a second header.
 */
package com.garrolor.cloud.android.patient;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.dto.DRDTO_Signoff;
import com.garrolor.cloud.android.business.dto.HospitalizationAdmissionTypeEnum;
import com.garrolor.cloud.android.business.util.TimeController;

import java.util.ArrayList;
import java.util.Date;

public class SignoffAdapter extends BaseAdapter {
	private Date tomorrow = TimeController.transformDateToLocalDate(TimeController.addDay(TimeController.now(), 1));
	
	private ArrayList<DRDTO_Signoff> rawHospitalizations = null;
	private HospitalizationContainerList containers = null;
	
	/**
	 * View type values must lie in 0 to getViewTypeCount() minus 1, and that count is 2.
	 */
	public final int HOSPITAL_TYPE = 0x00;
	public final int HOSPITALIZATION_TYPE = 0x01;	
	
	/**
	 * The header-and-row list is built only here, so later changes to the passed list do not
	 * change the positions shown.
	 */
	public SignoffAdapter(ArrayList<DRDTO_Signoff> hospitalizations) {
		this.rawHospitalizations = hospitalizations;

		// A header starts whenever the hospital differs from the previous sign-off's.
		containers = new HospitalizationContainerList();
		HospitalizationHospital previousHospital = null;
		for (DRDTO_Signoff signoff : rawHospitalizations) {
			// The id is String.valueOf of the hospital name, so a null name becomes "null" and
			// still compares. For example, hospitals A, A, B, A give header A, row, row, header B,
			// row, header A, row, which is 7 positions.
			HospitalizationHospital hospital = new HospitalizationHospital(signoff.getHosptial(), String.valueOf(signoff.getHosptial()));
			// For the first sign-off previousHospital is null, and equals returns false for null,
			// so the list always opens with a header.
			if (!hospital.equals(previousHospital)) {
				containers.add(hospital);
				previousHospital = hospital;
			}
			containers.add(signoff);
		}
	}
	
	
	public boolean isHospitalization(int i) {
		return containers.isHospitalization(i);
	}

	@Override
	public int getItemViewType(int i) {
		if (containers.isHospital(i)) {
			return HOSPITAL_TYPE;
		}
		
		return HOSPITALIZATION_TYPE;
	}
	
	public int getCount() {
		return containers.size();
	}

	@Override
	public Object getItem(int position) {
		return containers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row, header or sign-off, reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		boolean isHospitalization = getItemViewType(position) == HOSPITALIZATION_TYPE ? true : false;
		
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		
		// A recycled view is reused as it is, which relies on the list passing back only views of
		// the same type, as set by getItemViewType and getViewTypeCount.
		if (view == null) {					
			if (isHospitalization) {
				view = inflater.inflate(R.layout.drc4_view_hospitalization_item, null);
			} else {
				view = inflater.inflate(R.layout.drc4_view_patient_listing_hospital_header, null);
			}
		}
		
		if (isHospitalization) {
			DRDTO_Signoff patientInfo = (DRDTO_Signoff) getItem(position);

			// patient name
			String name = patientInfo.getName();
			TextView patientNameTextView = (TextView) view.findViewById(R.id.drc_hospitalization_card_patient_name);

			// Optional parts of the card are hidden first because a recycled card may still show
			// them from an earlier row. The pill and admission type are shown again below only
			// when the visit type is known.
			view.findViewById(R.id.drc_hospitalization_card_future).setVisibility(View.GONE);

			view.findViewById(R.id.drc_hospitalization_card_hospital_discharged).setVisibility(View.GONE);
			view.findViewById(R.id.drc_hospitalization_card_pill_items).setVisibility(View.GONE);
			view.findViewById(R.id.drc_hospitalization_card_admission_type).setVisibility(View.GONE);
			view.findViewById(R.id.drc_hospitalization_card_insurance_status).setVisibility(View.GONE);

			patientNameTextView.setTextColor(parent.getResources().getColor(R.color.card_color_title_text_color));
			view.findViewById(R.id.drc_hospitalization_card_hospital_new_notes).setVisibility(View.GONE);

			// NOT_SET and MISSING keep the pill hidden, and the four known types map to ED, OBS,
			// IP or OP. Any other type shows the pill with empty text.
			if (patientInfo.getType() != HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_NOT_SET && patientInfo.getType() != HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_MISSING) {
				String visitType = "";
				
				if (patientInfo.getType() == HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_EMERGENCY_DEPARTMENT) {
					visitType = "ED";
				} else if (patientInfo.getType() == HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_OBSERVATION_STATUS) {
					visitType = "OBS";
				} else if (patientInfo.getType() == HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_IN_PATIENT) {
					visitType = "IP";
				} else if (patientInfo.getType() == HospitalizationAdmissionTypeEnum.HOSPITALIZATION_TYPE_OUT_PATIENT) {
					visitType = "OP";
				}
				
				view.findViewById(R.id.drc_hospitalization_card_pill_items).setVisibility(View.VISIBLE);
				view.findViewById(R.id.drc_hospitalization_card_admission_type).setVisibility(View.VISIBLE);
				((TextView)view.findViewById(R.id.drc_hospitalization_card_admission_type)).setText(visitType);
			}

			view.findViewById(R.id.drc_hospitalization_card_insurance_status).setVisibility(View.GONE);
			
			String hospitalName = patientInfo.getHosptial();
			
			// An empty or missing hospital or room gets placeholder text; a room "12B" with no
			// hospital reads "12B @ No Hospital".
			if (hospitalName == null || hospitalName.length() == 0) {
				hospitalName = "No Hospital";
			}
			
			String roomName = patientInfo.getRoom();
			if (roomName == null || roomName.length() == 0) {
				roomName = "No Room";
			}

			TextView nameTextView = (TextView) view.findViewById(R.id.drc_hospitalization_card_patient_name);

			nameTextView.setText(name);

			TextView roomHospitalTextView = (TextView) view.findViewById(R.id.drc_hospitalization_card_room_hospital);

			roomHospitalTextView.setText(roomName + " @ " + hospitalName);
			
			// The date from getDoa is formatted in GMT and followed by " - ".
			String lastActivity = TimeController.formatDateInGMT(patientInfo.getDoa()) + " - ";

			TextView lastActivityDateDocTextView = (TextView) view.findViewById(R.id.drc_hospitalization_card_last_seen_date_doc);

			lastActivityDateDocTextView.setText(lastActivity);												

			TextView summaryNotesTextView = (TextView) view.findViewById(R.id.drc_hospitalization_card_summary);

			summaryNotesTextView.setVisibility(View.GONE);
		} else {
			HospitalizationHospital hospital = (HospitalizationHospital) getItem(position);
			
			TextView textView = (TextView) view.findViewById(R.id.drc4_view_hospital_name_header_text);
			
			textView.setText(hospital.getHospitalName());
		}
								
		return view;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	/**
	 * A header row. Two headers are equal when their ids match; the hospital name itself is not
	 * compared.
	 */
	public class HospitalizationHospital {
		private String hospitalName = null;
		private String id = null;
		
		public HospitalizationHospital(String hospitalName, String id) {
			this.hospitalName = hospitalName;
			this.id = id;
		}
		
		public String getId() {
			return id;
		}
		
		public String getHospitalName() {
			return hospitalName;
		}
		
		@Override
		public boolean equals(Object oSelf) {
			boolean rc = false;
			
			if (oSelf instanceof HospitalizationHospital) {
				HospitalizationHospital rhs = (HospitalizationHospital) oSelf;
				
				// getId is never null here, because the constructor call above passes
				// String.valueOf, which never returns null.
				rc = rhs.getId().equals(getId()) ? true : false;
			}
			
			return rc;
		}
	}
	
	/**
	 * Ordered mixed list whose index equals the adapter position. Only hospital headers and
	 * sign-offs can be added.
	 */
	public class HospitalizationContainerList {
		private ArrayList<Object> items = new ArrayList<Object>();
		
		public int size() {
			return items.size();
		}
		
		public void add(HospitalizationHospital hospital) {
			items.add(hospital);
		}
	
		public void add(DRDTO_Signoff signoff) {
			items.add(signoff);
		}
		
		public boolean isHospital(int i) {
			return items.get(i) instanceof HospitalizationHospital;
		}
		
		public boolean isHospitalization(int i) {
			return items.get(i) instanceof DRDTO_Signoff;
		}
		
		public Object get(int i) {
			return items.get(i);
		}		
	}
}
