/*
 * A list adapter for hospital rows that keeps its own copy of the hospital list and shows each
 * hospital's name and its city and state. Favorite hospitals are greyed out unless
 * changeColorsOnSelected is turned off. Removing by index redraws the list right away, while
 * setItems leaves the redraw to the caller.
 */
package com.garrolor.cloud.android.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.dto.DRDTO_Hospital;

import java.util.ArrayList;

public class HospitalListingAdapter extends BaseAdapter 
{
	/**
	 * When true, rows for favorite hospitals are drawn in grey.
	 */
	private boolean changeColorsOnSelected = true;
	
	private Context _context = null;
	private ArrayList<DRDTO_Hospital> items = new ArrayList<DRDTO_Hospital>();
	
	public HospitalListingAdapter(Context context, ArrayList<DRDTO_Hospital> collection)
	{
		this._context = context;
		// Copies the caller's list, so later changes to that list are not seen until setItems is
		// called.
		this.items.addAll(collection);
	}
	
	/**
	 * Removes by position and redraws; an index outside 0 to count minus 1 throws
	 * IndexOutOfBoundsException.
	 */
	public void deleteItemAtIndex(int i)
	{
		this.items.remove(i);

		this.notifyDataSetChanged();
	}
	
	/**
	 * Replaces the contents without notifying the list; callers must call notifyDataSetChanged for
	 * the change to show.
	 */
	public void setItems(ArrayList<DRDTO_Hospital> list)
	{
		items.clear();
		items.addAll(list);
	}
	
	@Override
	public int getCount()
	{
		return items.size();
	}
	
	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return items.get(position).getHospitalId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		
		// A recycled row keeps its old state; both color branches below set every color, so a row
		// that was grey does not stay grey.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.drc_card_selectable_hospital, null);
		
		DRDTO_Hospital hospital = (DRDTO_Hospital)getItem(position);
		TextView name = convertView.findViewById(R.id.drc_card_selectable_hospital_name);
		TextView location = convertView.findViewById(R.id.drc_card_selectable_hospital_description);
		
		// City and state are joined with a comma, e.g. Austin and TX give "Austin, TX".
		location.setText(String.format("%s, %s", hospital.getCity(), hospital.getState()));
		name.setText(hospital.getHospitalName());

		if (hospital.isFavorite() && this.changeColorsOnSelected)
		{
			name.setTextColor(this._context.getResources().getColor(R.color.grey));
			location.setTextColor(this._context.getResources().getColor(R.color.grey));
		}
		else
		{
			name.setTextColor(this._context.getResources().getColor(R.color.card_title_text_color));
			location.setTextColor(this._context.getResources().getColor(R.color.black));
		}
		
		return convertView;
	}

	public boolean isChangeColorsOnSelected()
	{
		return changeColorsOnSelected;
	}

	public void setChangeColorsOnSelected(boolean changeColorsOnSelected)
	{
		this.changeColorsOnSelected = changeColorsOnSelected;
	}
}
