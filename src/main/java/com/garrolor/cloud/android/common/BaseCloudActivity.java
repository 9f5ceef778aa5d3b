/*
 * Base activity for the app's screens that share lifecycle duties. It keeps the most recently
 * created, started or resumed activity in the static _context. On create it reads the requested UI
 * action into viewAction for the is* checks, defaults the result to cancelled, and in production
 * may mark the window secure. Between onResume and onPause it reports foreground and background to
 * PinManager and is registered on the app bus. The keyboard helpers rely on
 * addOnTextChangedListener having recorded the last EditText to change focus. textChanged,
 * cancelSync and sync are empty hooks for subclasses.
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
import com.garrolor.cloud.android.business.util.GeneralUtilities;
import com.garrolor.cloud.android.business.util.Util;
import com.garrolor.cloud.android.core.pin.PinManager;

public class BaseCloudActivity extends AppCompatActivity {

  /**
   * Stays at this placeholder until onCreate replaces it. Until then isEdit, isDelete, isAdd and
   * isView all return false, and they also return false if the requested action comes back null.
   */
  private String viewAction = "Constants.UIActionConstants.UNKNOWN";
  public String getViewAction() {
    return viewAction;
  }

  public boolean isEdit() {
    return "Constants.UIActionConstants.EDIT".equals(getViewAction());
  }

  public boolean isDelete() {
    return "Constants.UIActionConstants.DELETE".equals(getViewAction());
  }

  public boolean isAdd() {
    return "Constants.UIActionConstants.ADD".equals(getViewAction());
  }

  public boolean isView() {
    return "Constants.UIActionConstants.VIEW".equals(getViewAction());
  }

  public static final int SHOW = 1000;

  public static Activity getInternalContext() {
    return _context;
  }
  protected EditText currentEditor = null;
  /**
   * Static and public, so it is shared by every instance and by BaseFragmentCloudActivity.onStart
   * and BaseSlidingCloudActivity, which write to it. It holds whichever activity last ran one of
   * those lifecycle steps.
   */
  public static Activity _context = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    _context = this;
    // A caller sees a cancelled result unless a subclass later sets RESULT_OK, as CameraActivity
    // does when a picture is used.
    setResult(RESULT_CANCELED);

    viewAction        = GeneralUtilities.getRequestedAction(this);

    // Both production mode and the secure-app setting are required. FLAG_SECURE keeps the window
    // out of screenshots and non-secure displays.
    if (Config.isProduction()) {
      if (Config.markSecureApp()) {
      getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
    }
  }

  }
  
  @Override
  public void onStart() {
      super.onStart();
      DRLog.i("ClinicCloud", "onStart");
      _context = this;
  }

  @Override
  protected void onResume() {
    super.onResume();

    _context = this;
    // A screen that stays unlocked (checkPINAutomatically false) does not count the time it was
    // away; the pending lock is still cancelled.
    if (!checkPINAutomatically())
      PinManager.clearSentToBackground();
    PinManager.sentToForeground(this);
    // Registration is paired with the unregister in onPause, so bus events reach this activity
    // only while it is resumed.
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
   * Hides the soft keyboard for whatever view currently has focus in the given activity. It
   * returns false when nothing is focused. With HIDE_NOT_ALWAYS, a keyboard the user opened
   * explicitly is left up.
   */
  public boolean hideCurrentEditText(Activity act) {
    // Check if no view has focus:
    InputMethodManager inputManager = (InputMethodManager) act
            .getSystemService(Context.INPUT_METHOD_SERVICE);
    View view = act.getCurrentFocus();
    if (view == null) {
      return false;
    }
    inputManager.hideSoftInputFromWindow(view.getWindowToken(),
            InputMethodManager.HIDE_NOT_ALWAYS);
    return true;
  }

  /**
   * Works only from the editor recorded by the focus listener. Clearing it afterwards makes a
   * second call do nothing until focus changes again.
   */
  public void hideCurrentEditText() {
    if (currentEditor != null) {
      InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      inputManager.hideSoftInputFromWindow(currentEditor.getWindowToken(), 0);
      currentEditor = null;
    }
  }

  /**
   * Every text change in editText calls textChanged. setOnFocusChangeListener replaces any focus
   * listener already on the view.
   */
  public void addOnTextChangedListener(EditText editText) {
    editText.addTextChangedListener(new TextWatcher() {

      public void onTextChanged(CharSequence s, int start, int before, int count) {
        BaseCloudActivity.this.textChanged();
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void afterTextChanged(Editable s) {
      }
    });

    // Add OnFocusChangeListener to any edit text to monitor..

    View.OnFocusChangeListener fl = new View.OnFocusChangeListener() {
      public void onFocusChange(View view, boolean hasFocus) {
        // This runs on both gaining and losing focus, so it records the last EditText whose focus
        // changed, which is not always the one that has focus now.
        currentEditor = (EditText) view;
      }
    };

    editText.setOnFocusChangeListener(fl);
  }

  protected void textChanged() {

  }

  public void cancelSync() {

  }
  
  protected void sync() {

  }

}
