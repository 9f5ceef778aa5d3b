/*
 * Wraps the legacy android.hardware.Camera in a SurfaceView. surfaceCreated opens the default
 * camera, applies parameters and attaches the preview. surfaceChanged sets the display orientation
 * and starts the preview. surfaceDestroyed stops focusing and the preview, then releases the
 * camera. Parameters choose the first supported focus mode from a preference list and the
 * largest-area preview and picture sizes. Focusing is run by a ZXing AutoFocusManager that is
 * created in setCameraParameters and startAutoFocusing and stopped before a capture or on destroy.
 * camera is null until the surface is created and again after it is destroyed.
 */
package com.garrolor.cloud.android.common;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.garrolor.cloud.android.business.util.DRLog;
import com.google.zxing.client.android.camera.AutoFocusManager;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

 class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

  /**
   * Package-visible, and read by CameraActivity through getCamera to stop and restart the preview.
   */
  Camera                     camera;
  private AutoFocusManager   focusManager = null;
  private Camera.AutoFocusCallback  myAutoFocusCallback = null;
  private boolean            _usesAutoFocus = false;

  CameraSurfaceView(Context context) {
    super(context);
    getHolder().addCallback(this);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
  }

   @Override
   public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    // Portrait rotates the preview 90 degrees and any other orientation uses 0. This relies on
    // surfaceCreated having already opened the camera.
    if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      camera.setDisplayOrientation(90);
     }
    else {
      camera.setDisplayOrientation(0);
    }
     camera.startPreview();
  }

  /**
   * Only stores the callback. The camera is not asked to focus here.
   */
  public void autoFocus(Camera.AutoFocusCallback autoFocusCallback) {
      DRLog.i("ClinicCloud", "Focused");
      myAutoFocusCallback = autoFocusCallback;
  }

  public boolean usesAutoFocus() { return _usesAutoFocus; }

  /**
   * Returns the first desired value that the camera supports, in the caller's order. It returns
   * null when the supported list is null or nothing matches. For example, if the camera supports
   * auto and continuous-picture, the order continuous-video, continuous-picture, auto yields
   * continuous-picture.
   */
  private static String findSettableValue(Collection<String> supportedValues, String... desiredValues) {

    String result = null;

    if (supportedValues != null) {
      for (String desiredValue : desiredValues) {
        if (supportedValues.contains(desiredValue)) {
          result = desiredValue;
          break;
        }
      }
    }

    return result;
  }

  private void setFocus(Camera.Parameters parameters) {

    PreferenceManager.getDefaultSharedPreferences(this .getContext());

    // Supported modes are read from the camera's current parameters. The chosen mode is written
    // into the parameters object passed in, which is applied later by setParameters.
    String focusMode = findSettableValue(camera.getParameters().getSupportedFocusModes()
            , Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
            , Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            , Camera.Parameters.FOCUS_MODE_AUTO);

    if (focusMode != null) {
        // Once set, this flag never goes back to false.
        _usesAutoFocus = true;
        parameters.setFocusMode(focusMode);
    }
  }

  public void stopAutoFocusing() {
        // Requires setCameraParameters to have run first, so that focusManager is not null.
        focusManager.stop();
  }

  public void startAutoFocusing() {
        // The old manager is stopped before it is replaced, so its focus loop does not keep
        // running beside the new one.
        focusManager.stop();
        focusManager = new AutoFocusManager(getContext(), camera);
  }


  public void setCameraParameters() {

    Camera.Parameters parameters = camera.getParameters();

    parameters.getSupportedFocusModes();

    focusManager = new AutoFocusManager(getContext(), camera);

    setFocus(parameters);

    // Bounds of 10000 by 10000 admit practically any size, so this picks the largest area. For
    // example, 1920x1080 (2,073,600 pixels) beats 1280x720 (921,600 pixels). A null result leaves
    // the camera's default size in place.
    Camera.Size cs = getBestPreviewSize(10000, 10000, parameters);

    if (cs != null) {
        parameters.setPreviewSize(cs.width, cs.height);
    }

    cs  = getBestPictureSize(10000, 10000, parameters);

    if (cs != null) {
        parameters.setPictureSize(cs.width, cs.height);
    }

    // No changes reach the camera until this call.
    camera.setParameters(parameters);
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    try {
        // Camera.open() with no argument opens the first back-facing camera.
        camera = Camera.open();

        setCameraParameters();

        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        camera.setPreviewDisplay(holder);

    } catch (IOException exception) {
        exception.printStackTrace(System.out);
    }
  }

  /**
   * Keeps the supported size with the largest width times height that fits the limits. On an area
   * tie, the earlier size in the list is kept.
   */
  private Camera.Size getBestPictureSize(int maxWidth, int maxHeight, Camera.Parameters parameters) {
      Camera.Size bestSize = null;
      List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
      for( Camera.Size s : sizes ){
        if( s.width <= maxWidth && s.height <= maxHeight ){
           if( bestSize == null || s.width*s.height > bestSize.width*bestSize.height )
               bestSize = s;
        }
      }
    return bestSize;
  }

  private Camera.Size getBestPreviewSize(int maxWidth, int maxHeight, Camera.Parameters parameters) {

    Camera.Size bestSize = null;
    List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
    for(Camera.Size s : sizes ) {
        if( s.width <= maxWidth && s.height <= maxHeight ) {
            if( bestSize == null || s.width*s.height > bestSize.width*bestSize.height )
               bestSize = s;
        }
    }

    return bestSize;
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    // Focusing is stopped before the preview stops and the camera is released. camera is then
    // nulled, so later calls to getCamera return null.
    stopAutoFocusing();
    camera.stopPreview();
    camera.release();
    camera = null;
  }

   public void takePicture(Camera.PictureCallback jpegCallback) {
    // The focus loop is stopped before capture. CameraActivity's retake starts it again through
    // startAutoFocusing.
    stopAutoFocusing();
    camera.takePicture(null, null, jpegCallback);
  }

  public Camera getCamera() { return camera; }

  /**
   * Replaces the camera reference only. The preview and focusManager are not touched.
   */
  public void setCamera(Camera camera) { this.camera = camera; }

}
