/*
 * Base for activities that use action-bar navigation, with the same PIN, bus, secure-window and
 * keyboard duties as BaseCloudActivity but without the requested-action checks. It saves the
 * selected navigation index under ACTIVE_TAB for subclasses to restore. It keeps its own static
 * _context, set in onCreate and onResume, while onStart writes BaseCloudActivity._context, so both
 * static fields end up pointing at this activity once it is running.
 */
package com.garrolor.cloud.android.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.garrolor.cloud.android.business.util.Config;
import com.garrolor.cloud.android.business.util.DRLog;
import com.garrolor.cloud.android.business.util.Util;
import com.garrolor.cloud.android.core.pin.PinManager;

public class BaseFragmentCloudActivity extends AppCompatActivity {

	public static final int SHOW = 1000;
	/**
	 * Bundle key for the selected navigation index written in onSaveInstanceState. Reading it back
	 * is left to subclasses.
	 */
	public static String ACTIVE_TAB = "activeTab";
	
	
	public static Activity getInternalContext() {
		return _context;
	}
	protected EditText currentEditor = null;
	/**
	 * A separate static field from BaseCloudActivity._context. getInternalContext here returns
	 * only this one.
	 */
	public static Activity _context = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_context = this;
        setResult(RESULT_CANCELED);
        if (Config.isProduction()) {
        if (Config.markSecureApp()) {
	    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        }
        }
      }
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
      // Requires a support action bar, because getSupportActionBar() is dereferenced without a
      // check.
      outState.putInt(ACTIVE_TAB, getSupportActionBar().getSelectedNavigationIndex());
      super.onSaveInstanceState(outState);
    }
      
	  @Override
	  public void onStart() {
	      super.onStart();
	      DRLog.i("ClinicCloud", "onStart");
	      // This writes the other base class's static field, not this class's _context.
	      BaseCloudActivity._context = this;
	  }
	
	  @Override
	  protected void onResume() {
	    super.onResume();

	    // Cancelling the pending lock before sentToForeground follows the same order as in
	    // BaseCloudActivity.
	    _context = this;
	    // A screen that stays unlocked (checkPINAutomatically false) does not count the time it was
	    // away; the pending lock is still cancelled.
	    if (!checkPINAutomatically())
	      PinManager.clearSentToBackground();
	    PinManager.sentToForeground(this);
	    // Paired with the unregister in onPause, so bus events arrive only while the activity is
	    // resumed.
	    Util.bus().register(this);
	  }

	  protected boolean checkPINAutomatically()
	  {
		  return true;
	  }
	  
	  @Override
	  protected void onPause() {
	    super.onPause();
	    PinManager.sentToBackground(this);    
	    Util.bus().unregister(this);
	    DRLog.i("ClinicCloud", "onPause");
	  }
	  /**
	   * Uses the editor recorded by the focus listener and clears it, so a repeat call does
	   * nothing.
	   */
	  public void hideCurrentEditText() {
	    if (currentEditor != null) {
	      InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	      inputManager.hideSoftInputFromWindow(currentEditor.getWindowToken(), 0);
	      currentEditor = null;
	    }	    	 
	  }
	  
	  public void cancelSync() {

	  }
	  
	  /**
	   * Hides the keyboard for the activity's focused view. Nothing happens when no view has
	   * focus, and a keyboard the user opened explicitly stays up because of HIDE_NOT_ALWAYS.
	   */
	  public void hideCurrentEditText(Activity act) {
		    // Check if no view has focus:
		    InputMethodManager inputManager = (InputMethodManager) act
		            .getSystemService(Context.INPUT_METHOD_SERVICE);

		    View view = act.getCurrentFocus();
		    		    
		    if (view == null) {
		      return;
		    }
		    
		    inputManager.hideSoftInputFromWindow(view.getWindowToken(),
		            InputMethodManager.HIDE_NOT_ALWAYS);
		    return;
	  }
	  /**
	   * Routes each text change to textChanged and replaces any existing focus listener on
	   * editText.
	   */
	  public void addOnTextChangedListener(EditText editText) {
		    editText.addTextChangedListener(new TextWatcher() {

		      public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	  BaseFragmentCloudActivity.this.textChanged();
		      }

		      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		      }

		      public void afterTextChanged(Editable s) {
		      }
		    });

		    // Add OnFocusChangeListener to any edit text to monitor..

		    View.OnFocusChangeListener fl = new View.OnFocusChangeListener() {

		      public void onFocusChange(View view, boolean hasFocus) {
		        // Set on focus gain and on loss alike.
		        currentEditor = (EditText) view;
		      }
		    };

		    editText.setOnFocusChangeListener(fl);
		  }

	  protected void sync() {

	  }
	  
	  protected void textChanged() {

	  }

}
