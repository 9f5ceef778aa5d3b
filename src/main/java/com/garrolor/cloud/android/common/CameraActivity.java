/*
 * Takes one photo through a CameraSurfaceView preview. The shutter disables itself and asks the
 * view to capture. The JPEG callback saves the bytes through FileUtil.saveTempPicture, stops the
 * preview and swaps the shutter for use and retake buttons. Retake restores the shutter and
 * restarts preview, focusing and camera parameters. Use ends the activity with RESULT_OK, without
 * putting anything in the result intent. The hospitalization passed in the launch intent is kept
 * across recreation through the saved-instance bundle.
 */
package com.garrolor.cloud.android.common;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.dto.DRDTO_Hospitalization;
import com.garrolor.cloud.android.business.util.DRLog;
import com.garrolor.cloud.android.business.util.FileUtil;

public class CameraActivity extends BaseCloudActivity implements
        View.OnClickListener, Camera.PictureCallback {

  CameraSurfaceView cameraSurfaceView;

  Button shutterButton;
  Button useButton;
  Button retakeButton;

  private DRDTO_Hospitalization hospitalization = null;

  /**
   * Builds the launch intent, putting the hospitalization under the same key that onCreate and
   * onSaveInstanceState use.
   */
  public static Intent getIntentToViewActivity(Context context, DRDTO_Hospitalization hospitalization) {
    Intent intent = new Intent(context, CameraActivity.class);
    intent.putExtra("Constants.UIDataConstants.PARCABLE_DATA", hospitalization);

    return intent;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saving it here lets a recreated activity restore it without reading the intent extras again.
    outState.putParcelable("Constants.UIDataConstants.PARCABLE_DATA", hospitalization);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.drc_activity_camera);

    // Saved state takes priority. On a first launch the intent must carry extras, because
    // getExtras() is dereferenced directly.
    if (savedInstanceState != null) {
      hospitalization = savedInstanceState.getParcelable("Constants.UIDataConstants.PARCABLE_DATA");
    } else {
      hospitalization = getIntent().getExtras().getParcelable("Constants.UIDataConstants.PARCABLE_DATA");
    }

    FrameLayout layout = findViewById(R.id.camera_preview);

    cameraSurfaceView = new CameraSurfaceView(this);
    // Hands the focus callback to the view, which stores it.
    cameraSurfaceView.autoFocus(myAutoFocusCallback);    
    
    layout.addView(cameraSurfaceView);

    shutterButton     = findViewById(R.id.shutter_button);
    shutterButton.setOnClickListener(this);
    shutterButton.setEnabled(true);

    retakeButton      = findViewById(R.id.retake_button);
    useButton         = findViewById(R.id.use_button);

    useButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
          usePicture();
      }
    });

    retakeButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        shutterButton.setVisibility(View.VISIBLE);
        useButton.setVisibility(View.GONE);
        retakeButton.setVisibility(View.GONE);
        // Preview has to restart because the picture callback stopped it. Focusing and parameters
        // are then set up again on the same camera.
        cameraSurfaceView.getCamera().startPreview();
        shutterButton.setEnabled(true);
        cameraSurfaceView.startAutoFocusing();
        cameraSurfaceView.setCameraParameters();
      }
    });
  }

  private void usePicture() {
    // Overrides the RESULT_CANCELED that the base onCreate set.
    setResult(RESULT_OK);
    finish();
  }

  @Override
  public void onClick(View v) {
    takePicture();
  }

  private void takePicture() {
    // Disabling the shutter prevents a second capture while one is in progress. Retake or the
    // focus callback enables it again.
    shutterButton.setEnabled(false);
    cameraSurfaceView.takePicture(jpegCallback);
  }
  /**
   * Enables the shutter once a focus attempt completes, whether or not it succeeded.
   */
  private Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {
    public void onAutoFocus(boolean success, Camera focusedCamera) {
        shutterButton.setEnabled(true);
        DRLog.i("ClinicCloud", "Focused");
    }
  };

  /**
   * Makes the same button swap as jpegCallback, but does not save the image bytes.
   */
  @Override
  public void onPictureTaken(byte[] imageData, Camera c) {
    cameraSurfaceView.getCamera().stopPreview();
    shutterButton.setVisibility(View.GONE);
    useButton.setVisibility(View.VISIBLE);
    retakeButton.setVisibility(View.VISIBLE);
  }

  /**
   * This is the callback passed to takePicture, so the camera calls it with the JPEG bytes. It
   * saves them before changing the buttons.
   */
  Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
    public void onPictureTaken(byte[] imageData, Camera c) {
        FileUtil.saveTempPicture(imageData);
        cameraSurfaceView.getCamera().stopPreview();
        shutterButton.setVisibility(View.GONE);
        useButton.setVisibility(View.VISIBLE);
        retakeButton.setVisibility(View.VISIBLE);
    }
  };
}
