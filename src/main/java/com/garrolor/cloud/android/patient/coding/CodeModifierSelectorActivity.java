/*
 * Lets the user tick CPT modifiers for one code passed in by intent, with one list section per
 * modifier group from DRBO_RefData. The ticked modifier codes live in selectedCodes, a list of
 * code strings that both row taps and checkboxes flip through toggleItem. That list is saved
 * alongside the code across recreation. Only when back is pressed does the selection become the
 * code's modifier JSON, and the edited code then goes back to the caller in the result intent.
 */
package com.garrolor.cloud.android.patient.coding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.bo.DRBO_RefData;
import com.garrolor.cloud.android.business.dto.DRDTO_CPTModifier;
import com.garrolor.cloud.android.business.dto.DRDTO_RefData;
import com.garrolor.cloud.android.common.BaseFragmentCloudActivity;
import com.garrolor.cloud.android.core.SeparatedListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class CodeModifierSelectorActivity extends BaseFragmentCloudActivity {

		/**
		 * The code being edited; it comes from the intent or from saved state, under the same
		 * literal key that is used for the result.
		 */
		private DRDTO_RefData code = null;
		private static final String CURRENT_SEARCH_STRING = "CURRENT_SEARCH_STRING";
		private String currentSearch = "";

	    public final static String ITEM_TITLE = "title"; 
	    public final static String ITEM_CAPTION = "caption"; 
	    private SeparatedListAdapter adapter = null; 
	    public final static String CURRENT_SELECTED_ITEMS= "CURRENT_SELECTED_ITEMS";
	    /**
	     * Modifier code strings currently ticked: the starting modifiers first, then newly ticked
	     * ones in the order they were ticked.
	     */
	    private ArrayList<String> selectedCodes = null;
	    /**
	     * True while code itself sets a checkbox, so the checkbox listener skips toggleItem;
	     * without it a sync would flip the selection straight back.
	     */
	    private boolean isManuallySettingCheckbox = false;

		
	    
	    private ArrayList<DRDTO_CPTModifier> modifierGroups = null;
	    
	    
		/**
		 * The extra keys are literal strings, and onCreate, onSaveInstanceState and onBackPressed
		 * use the same literal for the code, so all of them must stay in step.
		 */
		public static Intent getIntentToViewActivity(Context context, DRDTO_RefData code){

			Intent intent = new Intent(context, CodeModifierSelectorActivity.class);

			intent.putExtra("Constants.UIActionConstants.EXTRA_KEY", "Constants.UIActionConstants.VIEW");
			intent.putExtra("Constants.UIDataConstants.PARCABLE_DATA", code);

			return intent;

		}

		
		/**
		 * Back is the only path that applies the selection: ticking A then B writes ["A","B"] into
		 * the code. The result is set before super.onBackPressed() finishes the activity, so the
		 * caller receives it.
		 */
		@Override
		public void onBackPressed() {
			
	        // add the edits to the array

			JSONArray modifiersJson = new JSONArray();
			
			for(String modifier: selectedCodes){
				
				modifiersJson.put(modifier);
				
			}
			
			code.setModifierJSON(modifiersJson.toString());

	        // return the edited code to the caller

			Bundle bundle = new Bundle();
			
			bundle.putParcelable("Constants.UIDataConstants.PARCABLE_DATA", code);
			
			Intent returnIntent = new Intent();
			returnIntent.putExtras(bundle);
			
		    setResult(RESULT_CANCELED, returnIntent);
		    
		
			super.onBackPressed();
		}

		
		  /**
		   * Builds a two-entry map keyed by ITEM_TITLE and ITEM_CAPTION.
		   */
		  public Map<String,?> createItem(String title, String caption) { 
		        Map<String,String> item = new HashMap<String,String>(); 
		        item.put(ITEM_TITLE, title); 
		        item.put(ITEM_CAPTION, caption); 
		        return item; 
		    } 


        @Override
	    public void onCreate(Bundle savedInstanceState) {

	        super.onCreate(savedInstanceState);

			// Without saved state, the intent must carry the code in its extras as
			// getIntentToViewActivity sets them.
			if(savedInstanceState != null){
				code = savedInstanceState.getParcelable("Constants.UIDataConstants.PARCABLE_DATA");
			}
			else {
				code = getIntent().getExtras().getParcelable("Constants.UIDataConstants.PARCABLE_DATA");
			}

	        modifierGroups = DRBO_RefData.getCPTModifiersGroupFavorites();
	        
	        // The selection starts from the modifiers already on the code, or after recreation from
	        // the selection saved with it.
	        selectedCodes = savedInstanceState != null ? savedInstanceState.getStringArrayList(CURRENT_SELECTED_ITEMS) : code.getModifiersAsList();
	        
	        adapter = new SeparatedListAdapter(this); 
	        

	        // Each group becomes a titled section whose rows are that group's modifiers, fetched
	        // by group id.
	        for(DRDTO_CPTModifier modifier: modifierGroups){
	        	
	        	ArrayList<DRDTO_CPTModifier> modifierFavorites = DRBO_RefData.getCPTModifiersForGroup(modifier.getGroupId());

	    		adapter.addSection(modifier.getGroupName(), new CodeModifierAAdapter(modifierFavorites));
	    	    
	        	
	        }
	        
	       
	        ListView view = new ListView(this);
	 
	        view.setAdapter(adapter);
	   
	        setContentView(view);
	       
	     	view.setOnItemClickListener(new SelectFavoriteListener());
	        
	    }

        public boolean isCodeSelected(DRDTO_CPTModifier modifer){
        	
        	// Matching is by modifier code string, so two modifier objects with the same code
        	// count as one.
        	return selectedCodes.contains(modifer.getCode());
        	
        }
        
        /**
         * Flips membership; add only runs when the code is absent, so toggling never creates a
         * duplicate.
         */
        public void toggleItem(DRDTO_CPTModifier modifer){

        if(isCodeSelected(modifer)){
        	selectedCodes.remove(modifer.getCode());
        }
        else {
        	selectedCodes.add(modifer.getCode());
        }


        }

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);

			outState.putString(CURRENT_SEARCH_STRING, currentSearch);
			// The working selection is saved separately from the code, whose modifier JSON is not
			// updated until back is pressed.
			outState.putStringArrayList(CURRENT_SELECTED_ITEMS, selectedCodes);
			outState.putParcelable("Constants.UIDataConstants.PARCABLE_DATA", code);

		}


	    private class SelectFavoriteListener implements AdapterView.OnItemClickListener {

	        @Override
	        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

				// Only modifier rows carry a tag, set in getView, so untagged rows such as section
				// headers are ignored.
				if(view.getTag() == null) return;


					DRDTO_CPTModifier modifier = (DRDTO_CPTModifier) view.getTag();

					toggleItem(modifier);

				// sync the checkbox without triggering its listener

				CheckBox drc_modifier_selected = (CheckBox) view.findViewById(R.id.drc_modifier_selected);

				// Example: a tap adds A, and then setChecked(true) fires the listener, which
				// without this guard would remove A again.
				isManuallySettingCheckbox = true;
				drc_modifier_selected.setChecked(isCodeSelected(modifier));
				isManuallySettingCheckbox = false;

	        }
	    }

		/**
		 * Rows for one section. Each row view and its checkbox are tagged with their modifier so
		 * the click and checked listeners can find it.
		 */
		public class CodeModifierAAdapter extends BaseAdapter  {

			private ArrayList<DRDTO_CPTModifier> names = new ArrayList<DRDTO_CPTModifier>();

			public CodeModifierAAdapter(ArrayList<DRDTO_CPTModifier> _names)
			{

                this.names = _names;

			}

			@Override
			public int getCount() {
				return names.size();
			}

			@Override
			public Object getItem(int i) {
				return names.get(i);
			}

			@Override
			public long getItemId(int i) {
				// Ids are not used; every row returns 0.
				return 0;
			}

			@Override
			public View getView(int i, View listItemView, ViewGroup viewGroup) {

				LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

				if (listItemView == null){

					listItemView = inflater.inflate(R.layout.list_item_v2, null);

				}

				DRDTO_CPTModifier modifier = names.get(i);

				listItemView.setTag(modifier);

				TextView list_item_title = (TextView) listItemView.findViewById(R.id.list_item_title);

				list_item_title.setText(modifier.getCombinedModifier());


				CheckBox drc_modifier_selected = (CheckBox) listItemView.findViewById(R.id.drc_modifier_selected);

				drc_modifier_selected.setTag(modifier);


				// A fresh listener replaces any listener left on a recycled view. It reads the
				// modifier from the checkbox tag, which was just reset to this row's modifier.
				drc_modifier_selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

						if(isManuallySettingCheckbox){
							return;
						}


						// toggle selection

						DRDTO_CPTModifier modifier = (DRDTO_CPTModifier) buttonView.getTag();

						toggleItem(modifier);

					}
				});

				// A non-focusable checkbox keeps the row itself clickable in the ListView, so
				// SelectFavoriteListener still receives taps on the row.
				drc_modifier_selected.setFocusable(false);

				drc_modifier_selected.setFocusableInTouchMode(false);

				// Without the guard, setting the state of a recycled checkbox would fire the
				// listener just attached and toggle this row's modifier.
				isManuallySettingCheckbox = true;
				drc_modifier_selected.setChecked(isCodeSelected(modifier));
				isManuallySettingCheckbox = false;


				return listItemView;
			}

		}


}
