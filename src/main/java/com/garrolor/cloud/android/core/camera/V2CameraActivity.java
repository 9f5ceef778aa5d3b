/*
 * Hosts the camera screen for a hospitalization. onCreate puts a Preview into the camera_preview
 * frame and wires three buttons. The shutter takes a JPEG through jpegCallback, which saves it,
 * stops the preview and swaps the shutter for use and retake. Retake restarts the preview, and use
 * returns RESULT_OK and finishes. The hospitalization travels in the intent extras and in the
 * saved state under one key.
 */
package com.garrolor.cloud.android.core.camera;

import android.app.Activity;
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
import com.garrolor.cloud.android.common.BaseCloudActivity;

/**
 * The activity used to capture patient photos
 *
 */
public class V2CameraActivity extends BaseCloudActivity implements View.OnClickListener,
		Camera.PictureCallback {

	/**
	 * Key for the hospitalization parcel in both the launch intent and the saved-state bundle, so
	 * both restore paths read it the same way.
	 */
	private static final String PARCABLE_DATA = "Constants.UIDataConstants.PARCABLE_DATA";
	
	private DRDTO_Hospitalization hospitalization = null;

	/**
	 * Builds the launch intent; onCreate reads the hospitalization back with getParcelable under
	 * the same key.
	 */
	public static Intent getIntentToViewActivity(Context context, DRDTO_Hospitalization hospitalization) {
		Intent intent = new Intent(context, V2CameraActivity.class);
		intent.putExtra(V2CameraActivity.PARCABLE_DATA, hospitalization);
		return intent;
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putParcelable(V2CameraActivity.PARCABLE_DATA, this.hospitalization);
	}
	
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		setContentView(R.layout.drc_activity_camera);
		
		// After recreation the saved bundle wins; on a first launch the extras must exist, as they
		// do when the intent comes from getIntentToViewActivity.
		if(savedInstanceState!=null) {
			this.hospitalization = savedInstanceState.getParcelable(V2CameraActivity.PARCABLE_DATA);
		} else {
			Bundle bundle = getIntent().getExtras();
			this.hospitalization = bundle.getParcelable(V2CameraActivity.PARCABLE_DATA);
		}
		
        FrameLayout preview = findViewById(R.id.camera_preview);
        // The Preview opens and releases the camera itself in its surface callbacks, so the camera
        // can only be reached through getCamera() once the surface exists.
        cameraSurfaceView = new Preview(this);
        preview.addView(cameraSurfaceView);
        shutterButton = findViewById(R.id.shutter_button);
        shutterButton.setOnClickListener(this);
        shutterButton.setEnabled(true);
        retakeButton = findViewById(R.id.retake_button);
        useButton = findViewById(R.id.use_button);
        useButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                usePicture();
            }
        });
        retakeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Puts the buttons back into their pre-capture state and restarts the preview that
                // jpegCallback stopped.
                shutterButton.setVisibility(View.VISIBLE);
                useButton.setVisibility(View.GONE);
                retakeButton.setVisibility(View.GONE);
                cameraSurfaceView.getCamera().startPreview();
                shutterButton.setEnabled(true);
            }
        });
		// Wait until the preview has been laid out before focusing
		// on its center.
		preview.post(new Runnable() {
			@Override public void run() {
				 		 // autoFocusCenter finds camera_preview on this activity and focuses at
				 		 // its width/2, height/2.
				 		 cameraSurfaceView.autoFocusCenter(V2CameraActivity.this);
			}});
    }

    private void usePicture() {
        // No data is attached to the result; the picture bytes were passed to
        // FileUtil.saveTempPicture when the photo was taken.
        setResult(Activity.RESULT_OK);
        finish();
    }

    Preview cameraSurfaceView;
    Button shutterButton;
    Button retakeButton;
    Button useButton;

    /** Re-enables the shutter once focusing has finished. */
    private Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean autoFocusSuccess, Camera arg1) {
            shutterButton.setEnabled(true);
            DRLog.i("MedTrack", "Focused");
        }
    };

    @Override public void onClick(View v) { takePicture(); }
    private void takePicture() {
        // No camera when it failed to open; the preview has already said so.
        if (cameraSurfaceView.getCamera() == null)
            return;
        // Disabled so a second press cannot start another capture before this one ends; only
        // retake enables it again.
        shutterButton.setEnabled(false);
        // Only the JPEG callback is given, so no shutter or raw callback runs.
        cameraSurfaceView.getCamera().takePicture(null, null, jpegCallback);
    }

    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override public void onPictureTaken(byte[] data, Camera camera) {
            // Saves the JPEG bytes first, then stops the preview so the captured frame stays on
            // screen while use or retake is chosen.
            FileUtil.saveTempPicture(data);
            cameraSurfaceView.getCamera().stopPreview();
            shutterButton.setVisibility(View.GONE);
            useButton.setVisibility(View.VISIBLE);
            retakeButton.setVisibility(View.VISIBLE);
        }
    };

    /** Stops the preview and shows the use and retake buttons. */
    @Override
	public void onPictureTaken(byte[] data, Camera camera) {
        cameraSurfaceView.getCamera().stopPreview();
        shutterButton.setVisibility(View.GONE);
        useButton.setVisibility(View.VISIBLE);
        retakeButton.setVisibility(View.VISIBLE);
    }
}
