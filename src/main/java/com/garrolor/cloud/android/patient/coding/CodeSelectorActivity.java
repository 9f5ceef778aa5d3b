/*
 * Hosts the Favorites and Search tabs used to choose codes for the DRDTO_Round passed in the
 * launch intent. The IS_CPT_CODE extra decides, for the whole activity, whether methods work on
 * the round's procedure list and the procedure type, or on the diagnosis list and the diagnosis
 * type. The fragments call back into useCode to append a copy of a chosen code to that list, into
 * toggleCodeAsFavorite to persist the favorite state, and into hasCodeBeenUsed and
 * CodeSelectorViewFormatter to draw rows. The round is edited in place, kept in saved state, and
 * returned as the result data on back.
 */
package com.garrolor.cloud.android.patient.coding;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.bo.DRBO_RefDataFavorite;
import com.garrolor.cloud.android.business.dto.DRDTO_RefData;
import com.garrolor.cloud.android.business.dto.DRDTO_Round;
import com.garrolor.cloud.android.business.dto.RefDataTypeEnum;
import com.garrolor.cloud.android.business.dto.RefDataTypePreciseEnum;
import com.garrolor.cloud.android.business.util.DRLog;
import com.garrolor.cloud.android.business.util.GeneralUtilities;
import com.garrolor.cloud.android.common.BaseFragmentCloudActivity;
import com.garrolor.cloud.android.common.DRCTabListener;

import java.util.ArrayList;

public class CodeSelectorActivity extends BaseFragmentCloudActivity implements DRCTabListener.DRCTabListenerTabChanged {


	/**
	 * View id given to the rename dialog's EditText.
	 */
	private static final int DIALOG_TEXT_ID = 1154;
	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int RENAME_CODE_DIALOG = 305;
    /**
     * Request code used when setCPTModifiers starts the modifier selector.
     */
    private static final int REQUEST_CODE_SET_MODIFIERS = 1025;

    DRCTabListener<CodeSearchFragment> searchCodesFragment = null;
	DRCTabListener<CodeFavoritesFragment> favoriteCodeFragment = null;

	private static final String IS_CPT_CODE = "IS_CPT_CODE";
	private boolean isCPTSelection = false;
    private DRDTO_Round round = null;

    /**
     * Builds the intent whose extras onCreate reads: the round under the parcel key and the CPT
     * flag under IS_CPT_CODE.
     */
    public static Intent getIntentToViewActivity(Context context, DRDTO_Round round, boolean isCPT){
        Intent intent = new Intent(context, CodeSelectorActivity.class);
        intent.putExtra("Constants.UIActionConstants.EXTRA_KEY", "Constants.UIActionConstants.VIEW");
        intent.putExtra("Constants.UIDataConstants.PARCABLE_DATA", round);
        intent.putExtra(IS_CPT_CODE, isCPT);

        return intent;
    }

    @Override
    public void onBackPressed()
    {
        // Puts the edited round under the same key so the caller receives it with RESULT_CANCELED;
        // the result has to be set before super.onBackPressed() finishes the activity.
        Bundle extras = new Bundle();
        extras.putParcelable("Constants.UIDataConstants.PARCABLE_DATA",  round);

        Intent data = new Intent();
        data.putExtras(extras);
        setResult(Activity.RESULT_CANCELED, data);
        super.onBackPressed();
    }

	@Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putParcelable("Constants.UIDataConstants.PARCABLE_DATA",  round);

	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requires launch extras, as getIntentToViewActivity supplies.
		isCPTSelection = getIntent().getExtras().getBoolean(IS_CPT_CODE);

		// Prefers the saved round over the intent's, so edits made before a recreation are kept.
		if(savedInstanceState != null) 
		{
			round = savedInstanceState.getParcelable("Constants.UIDataConstants.PARCABLE_DATA");
		}
		else
		{
	        round = getIntent().getExtras().getParcelable("Constants.UIDataConstants.PARCABLE_DATA");
		}

		favoriteCodeFragment = new DRCTabListener<CodeFavoritesFragment>(this, "tab2", CodeFavoritesFragment.class);
		searchCodesFragment = new DRCTabListener<CodeSearchFragment>(this, "tab3", CodeSearchFragment.class);

		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		bar.addTab(bar.newTab().setText("Favorites").setTabListener(favoriteCodeFragment));
		bar.addTab(bar.newTab().setText("Search").setTabListener(searchCodesFragment));

		// Reselects the tab that was active before the recreation.
		if(savedInstanceState != null) { 
			getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt(ACTIVE_TAB));
        }


	}


    public void setCPTModifiers(DRDTO_RefData code)
    {
        startActivityForResult(CodeModifierSelectorActivity.getIntentToViewActivity(this, code), REQUEST_CODE_SET_MODIFIERS);
    }

    public boolean isCPT()
    {
        return isCPTSelection;
    }

    public DRDTO_Round getRound()
    {
        return this.round;
    }

    /**
     * For every entry in the current list whose guid matches code, sets favorite to the opposite
     * of code's current flag. It must run before code's own flag flips: if code is not a favorite,
     * matching entries become favorites, and then code does too.
     */
    public void checkFavoritedRefInCurrentCollectionForFavorites(DRDTO_RefData code) {
		ArrayList<DRDTO_RefData> refData = (isCPTSelection ? round.getProcedure() : round.getDiagnosis());
		for (DRDTO_RefData data : refData) {
			if (data.getGuid().equals(code.getGuid())) {
				data.setFavorite(!code.isFavorite());
			}
		}
	}

	/**
	 * Persists the change by code string and the activity's type, syncs the round's matching
	 * entries, then flips code's flag.
	 */
	public void toggleCodeAsFavorite(DRDTO_RefData code)
	{
		if(code.isFavorite())
		{
			DRBO_RefDataFavorite.deleteRefDataFavoriteByCode(code.getCode(), (isCPTSelection ? RefDataTypePreciseEnum.RefDataTypeProcedure : RefDataTypePreciseEnum.RefDataTypeDiagnosis));
		}
		else
		{
			DRBO_RefDataFavorite.addRefDataFavoriteByCode(code.getCode(), (isCPTSelection ? RefDataTypePreciseEnum.RefDataTypeProcedure : RefDataTypePreciseEnum.RefDataTypeDiagnosis));	
		}

		checkFavoritedRefInCurrentCollectionForFavorites(code);

		code.setFavorite(!code.isFavorite());
	}



	/**
	 * Matches by code string, not guid, and ignores locally deleted entries, so removing a code
	 * makes it count as unused again.
	 */
	public boolean hasCodeBeenUsed(DRDTO_RefData code)
	{
		ArrayList<DRDTO_RefData> refData = (isCPTSelection ? round.getProcedure() : round.getDiagnosis());
		for (DRDTO_RefData data : refData) {

			if ((data.getCode().equals(code.getCode()) && (data.isLocallyDeleted() == false))) {
				return true;
			}
		}
		return false;
	}




	private String editStr = "";
	/**
	 * editStr must be set before showDialog because onCreateDialog reads it. Both buttons and a
	 * cancel call removeDialog, so the next showDialog builds a new dialog with the current text
	 * instead of reusing a cached one.
	 */
	public void editTitle(String name)
	{
		this.editStr = name;
		showDialog(RENAME_CODE_DIALOG);
	}

	/**
	 * Save hands the typed name to the Favorites tab's fragment through updateCode.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		if(id == RENAME_CODE_DIALOG)
		{
			final EditText input = new EditText(this);
			input.setId(DIALOG_TEXT_ID);
			input.setHint("Custom Name...");
			input.setText(editStr);

			AlertDialog dialog = new AlertDialog.Builder(this)
			.setView(input)
			.setTitle("Custom Name")
			.setPositiveButton("Save", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{

					String name = input.getText().toString();

					CodeFavoritesFragment fragment = (CodeFavoritesFragment)favoriteCodeFragment.getFragment();
					fragment.updateCode(name);

					removeDialog(RENAME_CODE_DIALOG);
				}
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					removeDialog(RENAME_CODE_DIALOG);
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				public void onCancel(DialogInterface dialog) 
				{
					removeDialog(RENAME_CODE_DIALOG);
				}
			}).create();
			return dialog;
		}
		else
		{
			return super.onCreateDialog(id);
		}
	}

	/**
	 * A diagnosis already on the round, matched by code and not deleted, is ignored; procedures
	 * can be added repeatedly. The chosen code gets its types set, then a copy with a new client
	 * guid is appended, so two picks of one procedure give two entries with different client
	 * guids.
	 */
	public void useCode(final DRDTO_RefData code, boolean needsFinish) {

		//already selected
		if(isCPTSelection == false && hasCodeBeenUsed(code)){return;}

		if (isCPTSelection) {
			code.setPreciseDataType(RefDataTypePreciseEnum.RefDataTypeProcedure);
			code.setDataType(RefDataTypeEnum.RefDataCPT);
		} else {
			code.setPreciseDataType(RefDataTypePreciseEnum.RefDataTypeDiagnosis);
			code.setDataType(RefDataTypeEnum.RefDataICD);
		}

        DRDTO_RefData duplicateCode = code.copy();
		duplicateCode.setClientGuid(GeneralUtilities.newUUID());

		ArrayList<DRDTO_RefData> codes = null;
		if (isCPTSelection) {
			codes = round.getProcedure();
		} else {
			codes = round.getDiagnosis();
		}

		for (DRDTO_RefData updateCode : codes) {
			
			if(updateCode.isLocallyDeleted()){
			}

			// Every existing entry, not just the new copy, is flagged as needing sync and changed.
			updateCode.setNeedsSync(true);
			updateCode.setHasChange(true);
		}

		this.round.setHasUpdates(true);
		codes.add(duplicateCode);
		// Runs after the add, so the new copy takes part in the ordering.
		round.orderCodes();

        round.setCodesNeedUpdate();

		// Logs each entry's order id after ordering.
		DRLog.i("Dr. Rounds", "-------------------");
		for (DRDTO_RefData data : codes) {
			DRLog.i("Dr. Rounds", String.format("Order %d", data.getOrderId()));
		}
		DRLog.i("Dr. Rounds", "-------------------");

	}

	/**
	 * Fills a selectable code card. The title turns grey when the code is already used and
	 * showIfUsed is set. The subtitle joins the favorite label and the use count, for example
	 * "[Favorite] 2 uses", and is hidden when both are absent.
	 */
	public static class CodeSelectorViewFormatter {
		public static void setView(View view, Activity activity, DRDTO_RefData code, boolean isCPT, boolean isEdit, boolean showIfUsed, boolean showFavorite, int uses) {
			TextView name = (TextView) view.findViewById(R.id.drc_card_selectable_code_name);
			name.setText(titleForItem(code, isCPT));
            

            // activity must be a CodeSelectorActivity.
            boolean isUsed = ((CodeSelectorActivity) activity).hasCodeBeenUsed(code);
			TextView title = (TextView) view.findViewById(R.id.drc_card_selectable_code_name);
			TextView description = (TextView) view.findViewById(R.id.drc_card_selectable_code_description);

			if (isUsed && showIfUsed) {
				title.setTextColor(activity.getResources().getColor(R.color.grey));
			}
			else
			{
				title.setTextColor(activity.getResources().getColor(R.color.card_title_text_color));
			}

			String subTitle = "";
			if (code.isFavorite() && showFavorite) {
				subTitle += "[Favorite] ";
			}
			if (uses > 0) {
				subTitle += Integer.toString(uses) + " uses";
			}
			if (subTitle.length() > 0) {
				description.setVisibility(View.VISIBLE);
				description.setText(subTitle);
			}
			else
			{
				description.setVisibility(View.GONE);
			}
		}

		/**
		 * Custom name first; otherwise a diagnosis uses its short name, and a procedure uses its
		 * long name, or its medium name when the long name is empty.
		 */
		private static String titleForItem(DRDTO_RefData code, boolean isCPT) {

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


	/**
	 * Hides the current edit text whenever the user switches tabs.
	 */
	@Override
	public void toggledTabBarItem() {
		hideCurrentEditText();
	}
}
