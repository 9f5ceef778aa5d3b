/*
 * Base activity with the same requested-action checks, PIN reporting, bus registration and
 * secure-window setup as BaseCloudActivity. It keeps no context field of its own: every lifecycle
 * step writes BaseCloudActivity._context, and getInternalContext reads it back. sync posts a
 * PerformSyncMessage on the bus for whoever handles synchronisation.
 */
package com.garrolor.cloud.android.common;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.garrolor.cloud.android.business.otto.PerformSyncMessage;
import com.garrolor.cloud.android.business.util.Config;
import com.garrolor.cloud.android.business.util.DRLog;
import com.garrolor.cloud.android.business.util.GeneralUtilities;
import com.garrolor.cloud.android.business.util.Util;
import com.garrolor.cloud.android.core.pin.PinManager;

public class BaseSlidingCloudActivity extends AppCompatActivity
{

  /**
   * Remains the placeholder until onCreate runs, so every is* check is false before then.
   */
  private String viewAction = "Constants.UIActionConstants.UNKNOWN";

  public String getViewAction()
  {
    return viewAction;
  }

  public boolean isEdit()
  {
    return "Constants.UIActionConstants.EDIT".equals(getViewAction());
  }

  public boolean isDelete()
  {
    return "Constants.UIActionConstants.DELETE".equals(getViewAction());
  }

  public boolean isAdd()
  {
    return "Constants.UIActionConstants.ADD".equals(getViewAction());
  }

  public boolean isView()
  {
    return "Constants.UIActionConstants.VIEW".equals(getViewAction());
  }

  public static final int                 SHOW             = 1000;

  /**
   * Returns the context shared with BaseCloudActivity, which is whichever activity last ran
   * onCreate, onStart or onResume in either class.
   */
  public static Activity getInternalContext()
  {
    return BaseCloudActivity._context;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    BaseCloudActivity._context = this;
    setResult(RESULT_CANCELED);

    viewAction = GeneralUtilities.getRequestedAction(this);

    if (Config.isProduction())
    {
      if (Config.markSecureApp())
      {
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
      }
    }

  }

  @Override
  public void onStart()
  {
      super.onStart();
      DRLog.i("ClinicCloud", "onStart");
      BaseCloudActivity._context = this;
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    BaseCloudActivity._context = this;
    // A screen that stays unlocked (checkPINAutomatically false) does not count the time it was
    // away; the pending lock is still cancelled.
    if (!checkPINAutomatically())
      PinManager.clearSentToBackground();
    PinManager.sentToForeground(this);
    // Registered only while resumed, because onPause unregisters it.
    Util.bus().register(this);
  }

   protected boolean checkPINAutomatically()
  {
	  return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    PinManager.sentToBackground(this);
    Util.bus().unregister(this);
    DRLog.i("ClinicCloud", "onPause");
  }

  /**
   * The flag is inverted before posting. sync(false) posts PerformSyncMessage(true), and
   * sync(true) posts PerformSyncMessage(false).
   */
  protected void sync(boolean noProgress) {
    Util.post(new PerformSyncMessage(!noProgress));
  }

  public void cancelSync() {

  }

}
