/*
 * Base activity for screens reachable without PIN entry. It sets a blank layout with a locked
 * drawer and opens the databases with the default key when no PIN exists and they are closed. It
 * stays registered on the event bus only between resume and pause. Subclasses control the back
 * button through two overridable flags, track the EditText being edited so its keyboard can be
 * hidden, and show or hide a loading dialog found by tag.
 */
package com.garrolor.cloud.android.core;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.bo.DRBO_Settings;
import com.garrolor.cloud.android.business.bo.DatabaseUtil;
import com.garrolor.cloud.android.business.bo.SqlController;
import com.garrolor.cloud.android.business.util.Util;
import com.garrolor.cloud.android.core.dialogs.LoadingDialogFragment;

public class BaseNonPINActivity extends AppCompatActivity {

    protected EditText currentEditor = null;


    /**
     * Request code that subclasses pass to startActivityForResult, as the startup routing does
     * when it opens registration screens.
     */
    public static final int SHOW=1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mhcore_app_blank_activity);

        //without a PIN, open the databases with the default key
        if (DRBO_Settings.hasPINBeenSet(this) == false && DatabaseUtil.isDatabaseOpen() == false)
        {
            SqlController.setEncryptionKey(DatabaseUtil.DEFAULT_KEY);
            DatabaseUtil.openDatabases(DatabaseUtil.DEFAULT_KEY);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Locked closed, the drawer cannot be swiped open on these screens.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Override this method and return true when you want the back button
     * to bring the user to the Home screen.
     */
    public boolean goToHomeScreenOnBack()
    {
        return false;
    }

    /**
     * Override this method and return false to let the back button work.
     */
    public boolean disableBackButton()
    {
        return true;
    }

    @Override
    public void onBackPressed() {

        // Going home is checked first, so a subclass returning true from both flags still sends
        // the user to the launcher.
        if (goToHomeScreenOnBack() == true)
        {
            AppStartupActivity.goToHomeScreen(this);
        }
        else if (disableBackButton())
        {
            //do nothing.
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This is paired with the unregister in onPause, so bus events reach the activity only
        // while it is in the foreground.
        Util.bus().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        Util.bus().unregister(this);
    }



    /**
     * Hides the soft keyboard for the view that has focus in the given activity.
     */
    public void hideCurrentEditText(Activity activity)
    {
        InputMethodManager imm =
                (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View v = activity.getCurrentFocus();
        // With nothing focused there is no window token to hide the keyboard from, so the method
        // returns.
        if (v == null)
            return;

        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }


    /**
     * Attach listeners to the EditText control so that we know which edittext is currently
     * in editing mode.
     */
    public void addOnTextChangedListener(EditText editText)
    {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                textChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // This runs both when focus is gained and when it is lost. currentEditor therefore
                // holds the last editor whose focus changed, not necessarily the focused one.
                currentEditor = (EditText)v;
            }
        });
    }

    public void hideCurrentEditText() {
        if (currentEditor != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentEditor.getWindowToken(), 0);
            currentEditor = null;
        }
    }

    /**
     * Hook called on every text change in an editor passed to addOnTextChangedListener. It is
     * empty here, so subclasses override it to react to edits.
     */
    protected void textChanged()
    {
    }

    public void showLoadingDialog()
    {
        FragmentManager fm = getSupportFragmentManager();
        LoadingDialogFragment loadingDialog = new LoadingDialogFragment();
        loadingDialog.setCancelable(false);
        // hideLoadingDialog looks the dialog up by this tag. Each call adds a new dialog, and each
        // hide dismisses only the one fragment found for the tag.
        loadingDialog.show(fm, "fragment_loading_name");
    }

    public void hideLoadingDialog()
    {
        // Posting to the main looper lets this be called from any thread. If no fragment carries
        // the tag when the runnable runs, nothing happens.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("fragment_loading_name");
                if (fragment != null)
                {
                    LoadingDialogFragment loadingDialog = (LoadingDialogFragment) fragment;
                    loadingDialog.setCancelable(true);
                    loadingDialog.dismiss();
                }
            }
        });
    }
}
