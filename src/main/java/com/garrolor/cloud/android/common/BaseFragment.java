/*
 * Fragment version of the base screen helpers. It is registered on the application bus only
 * between onResume and onPause. It adds the same keyboard-hiding and text-change hooks, with
 * currentEditor fed by the focus listener that addOnTextChangedListener installs. Unlike the
 * activity versions, hideCurrentEditText(Activity) returns nothing.
 */
package com.garrolor.cloud.android.common;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.garrolor.cloud.android.business.util.Util;

public class BaseFragment extends Fragment {

  protected EditText currentEditor = null;

  @Override
  public void onResume() {
    super.onResume();
    // The bus is reached through the application interface, and the registration is undone in
    // onPause.
    Util.getApplicationInterface().getBus().register(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    Util.getApplicationInterface().getBus().unregister(this);
  }

  /**
   * Hides the keyboard for the given activity's focused view and does nothing when no view has
   * focus.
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

  public void hideCurrentEditText() {
    if (currentEditor != null) {
      // Needs the fragment to be attached, because getActivity() supplies the system service.
      InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      inputManager.hideSoftInputFromWindow(currentEditor.getWindowToken(), 0);
      currentEditor = null;
    }
  }

  /**
   * Forwards each text change to textChanged, and replaces the view's existing focus listener.
   */
  public void addOnTextChangedListener(EditText editText) {
    editText.addTextChangedListener(new TextWatcher() {

      public void onTextChanged(CharSequence s, int start, int before, int count) {
        BaseFragment.this.textChanged();
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void afterTextChanged(Editable s) {
      }
    });

    // Add OnFocusChangeListener to any edit text to monitor..

    View.OnFocusChangeListener fl = new View.OnFocusChangeListener() {
      public void onFocusChange(View view, boolean hasFocus) {
        // Fires on both focus gain and loss, so it records the last EditText whose focus changed.
        currentEditor = (EditText) view;
      }
    };

    editText.setOnFocusChangeListener(fl);
  }

  protected void textChanged() {

  }


}
