/*
 * Adapter for the codes already on a round: it takes the procedure or diagnosis list, chosen by
 * isCPT, without the locally deleted entries. Each row shows a title built by titleForItem and,
 * when present, the code's modifiers.
 */
package com.garrolor.cloud.android.patient.coding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.dto.DRDTO_RefData;
import com.garrolor.cloud.android.business.dto.DRDTO_Round;

import java.util.ArrayList;

public class SelectedCodeAdapter extends BaseAdapter
{

	private boolean isCPT = false;
	private  ArrayList<DRDTO_RefData> items = new ArrayList<DRDTO_RefData>();

	/**
	 * Copies the non-deleted entries into this adapter's own list at construction. Entries later
	 * added to or removed from the round appear only in a new adapter, though the code objects
	 * themselves are shared.
	 */
	public SelectedCodeAdapter(DRDTO_Round source, boolean isCPT)
	{
		this.isCPT = isCPT;

		ArrayList<DRDTO_RefData> codes = (isCPT ? source.getProcedure() : source.getDiagnosis());
		for(DRDTO_RefData code : codes)
		{

			if(code.isLocallyDeleted())
			{
				continue;
			}
			items.add(code);
		}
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
		return items.get(position).getDataId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = convertView;
        if (view == null) {
        		view = inflater.inflate(R.layout.drc_card_selected_code, null);      	
        }

        DRDTO_RefData code = (DRDTO_RefData) getItem(position);
        
        TextView name = (TextView) view.findViewById(R.id.drc_card_selectable_code_name);
        TextView description = (TextView) view.findViewById(R.id.drc_card_selectable_code_description);

        name.setText(titleForItem(code, isCPT));

        // Expects a non-null modifiers string; an empty one hides the description line.
        String modifiers = code.getModifiers();
        if((modifiers.length() > 0))
        {
            description.setVisibility(View.VISIBLE);
            description.setText(modifiers);
        }
        else
        {
            description.setVisibility(View.GONE);
        }

        
        return view;
	}
	
	/**
	 * Same title rules as CodeSelectorViewFormatter: custom name, then the short name for
	 * diagnoses, or for procedures the long name with the medium name as fallback.
	 */
	public static String titleForItem(DRDTO_RefData code, boolean isCPT) {

		String customName = code.getCustomName();
		String title = "";
		if(customName != null && customName.length() > 0)
		{
			title = String.format("%s - %s", code.getCode(), customName);
		}
		else if (isCPT == false) {
			title = String.format("%s - %s", code.getCode(), code.getShortName());
		}
		else if (code.getLongName() != null && code.getLongName().length() > 0) {
			title =  String.format("%s - %s", code.getCode(), code.getLongName());
		}
		else
		{
			title =  String.format("%s - %s", code.getCode(), code.getMediumName());
		}

		return title;
	}
}
