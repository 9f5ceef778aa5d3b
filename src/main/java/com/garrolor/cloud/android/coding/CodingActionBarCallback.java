/*
 * Drives the contextual action bar shown for a selected reference-data item. setIsFavorites and
 * setIsSearch must be called before the mode starts, because onCreateActionMode reads those flags
 * once to decide which of favorite, unfavorite and rename are visible. A tapped item is forwarded
 * with _currentData to the CodingCallback given to setCallback, and the mode then closes, which
 * reports callbackDismissed. The callback must be set before any click or dismissal, since it is
 * used directly.
 */
package com.garrolor.cloud.android.coding;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.dto.DRDTO_RefData;

public class CodingActionBarCallback implements ActionMode.Callback {

	 public interface CodingCallback {
	    public void favorite(DRDTO_RefData data);	    	
	    public void unfavorite(DRDTO_RefData data);
	    public void callbackShown(CodingActionBarCallback callback);
	    public void callbackDismissed(CodingActionBarCallback callback);
	    public void rename(DRDTO_RefData data);
	 }
	 
	   private DRDTO_RefData _currentData = null;
	   private CodingCallback _callback = null;
	   private boolean _isSearch = false;
	   private boolean _isItemAFavorite = false;
	   private boolean _isFavorite = false;
	   private Menu menuItem;

	   public  void setCallback(CodingCallback callback) {
		   _callback = callback;	
	   }
	
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {		
		       int itemId = item.getItemId();
		       if (itemId == R.id.drc_action_bar_favorite) {
			        	   _callback.favorite(_currentData);
		       } else if (itemId == R.id.drc_action_bar_unfavorite) {
			        	   _callback.unfavorite(_currentData);		
		       } else if (itemId == R.id.drc_action_bar_rename) {
			        	   _callback.rename(_currentData);
		       }
		       
		       // finish() makes the framework call onDestroyActionMode, so each handled click also
		       // ends in callbackDismissed.
		       mode.finish(); // Action picked, so close the CAB
		       
		       return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.drc4_menu_code_selector, menu);
		
			MenuItem favorite        = menu.findItem(R.id.drc_action_bar_favorite);
			MenuItem unfavorite      = menu.findItem(R.id.drc_action_bar_unfavorite);	
			MenuItem rename          = menu.findItem(R.id.drc_action_bar_rename);
			
			// The favorites flag wins over the search flag. In a favorites list, favorite is
			// hidden while unfavorite and rename are shown. If neither flag is set, the items keep
			// the visibility the menu resource gives them.
			if (_isFavorite) {

				favorite.setVisible(!_isFavorite);
				unfavorite.setVisible(_isFavorite);
				rename.setVisible(_isFavorite);

			} else if (_isSearch) {				
	
				// In search, exactly one of favorite and unfavorite is shown, and rename never is.
				// For example, with isItemAFavorite true only unfavorite appears.
				favorite.setVisible(!_isItemAFavorite);
				unfavorite.setVisible(_isItemAFavorite);		
				rename.setVisible(false);
				
			} 
					
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			_callback.callbackDismissed(this);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The title is blanked on every prepare pass. Returning false tells the framework that
			// the menu itself was not changed here.
			mode.setTitle("");
			return false;
		}

		public void setIsSearch(boolean isSearch, boolean isItemAFavorite) {
			_isItemAFavorite = isItemAFavorite;
			_isSearch = isSearch;
		}
		
		public void setIsFavorites(boolean isFavorite) {
			_isFavorite = isFavorite;
		}
}
