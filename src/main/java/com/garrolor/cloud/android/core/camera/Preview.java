package com.garrolor.cloud.android.core.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.garrolor.cloud.R;
import com.garrolor.cloud.android.business.util.DRLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera preview surface view
 *
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Surface Holder
     */
    private SurfaceHolder mHolder;
    /**
     * Camera
     */
    private Camera mCamera;
    /**
     * Camera parameters
     */
    public Camera.Parameters mParameters;
    /**
     * Maps view coordinates into focus-area coordinates in calculateTapArea, which sets it from the
     * view's size on each tap.
     */
    private Matrix matrix;
    /**
     * Auto focus callback
     */
    private Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean autoFocusSuccess, Camera arg1) {
            DRLog.i("MedTrack", "Focused");
        }
    };
    /**
     * One full preview frame. It is sized by updateBufferSize, queued to the camera as the
     * callback buffer, and read by getPic.
     */
    private byte[] mBuffer;
    private Activity mActivity;

    public Preview(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrix = new Matrix();
        init();
    }

    public Preview(Context context) {
        super(context);
        matrix = new Matrix();
        init();
    }

    /**
     * Gets the camera object
     *
     * @return camera
     */
    public Camera getCamera() {
        return this.mCamera;
    }

    /**
     * Initialize the view holder
     */
    public void init() {
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Encodes the given region of the latest preview frame as JPEG at quality 100, decodes it, and
     * rotates it 90 degrees to match the portrait display orientation. The rectangle is in
     * unrotated preview-frame pixels. mParameters must already be set by setParameters. Returns
     * null when decoding fails.
     */
    public Bitmap getPic(int left, int top, int right, int bottom) {


        //YUV420SP to JPEG
        System.gc();
        Camera.Size previewSize = mParameters.getPreviewSize();
        // NV21 is the camera's default preview format, and mBuffer was sized for the format
        // reported by the camera.
        YuvImage yuvimage = new YuvImage(
                mBuffer,
                ImageFormat.NV21,
                previewSize.width,
                previewSize.height,
                null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        yuvimage.compressToJpeg(new Rect(left, top, right, bottom), 100, baos);
        byte[] rawImage = baos.toByteArray();
        //Convert to Bitmap
        Bitmap bitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
        if (bitmap != null) {
            Matrix matrix = new Matrix();
            // Same 90 degree turn as setDisplayOrientation(90), so the bitmap matches what the
            // user saw.
            matrix.postRotate(90);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap
                    .getHeight(), matrix, true);
            System.gc();
            return rotatedBitmap;
        } else {
            System.gc();
            return null;
        }


    }

    /**
     * Clearing the old buffer first lets it be collected before the new one is allocated. Example:
     * 640x480 NV21 at 12 bits per pixel gives 640*480*12/8 = 460800 bytes.
     */
    private void updateBufferSize() {
        mBuffer = null;
        System.gc();
        // prepare a buffer for copying preview data to
        int h = mCamera.getParameters().getPreviewSize().height;
        int w = mCamera.getParameters().getPreviewSize().width;
        int bpp = ImageFormat.getBitsPerPixel(mCamera.getParameters().getPreviewFormat());
        mBuffer = new byte[w * h * bpp / 8];

    }

    /**
     * Create a camera object to prepare for listening for preview frames/pictures
     */
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, acquire the camera and tell it where
        // to draw.
        try {
            // If open fails, mCamera stays null. The next block then throws, lands in its catch,
            // and leaves mCamera null.
            mCamera = Camera.open();

        } catch (RuntimeException e) {
            Toast.makeText(getContext(), "Camera broken, quitting :(",
                    Toast.LENGTH_LONG).show();
            DRLog.i("MedTrack", "" + e.toString());

        }

        try {
            mCamera.setPreviewDisplay(holder);
            updateBufferSize();
            mCamera.addCallbackBuffer(mBuffer);
            // Each frame re-queues the same buffer. Without this, no later frames are copied into
            // mBuffer and getPic would read a stale frame.
            mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                @Override
                public synchronized void onPreviewFrame(byte[] data, Camera camera) {
                    if (mCamera != null) {
                        mCamera.addCallbackBuffer(mBuffer);
                    }
                }
            });
            mCamera.setDisplayOrientation(90);


        } catch (Exception e) {
            DRLog.i("MedTrack", "" + e.toString());
            // Release on any setup failure so the camera is not left held by this view.
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }

        }
    }

    /**
     * Called when destroying the view
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surface will be destroyed when we return, so stop the preview.
        // Because the CameraDevice object is not a shared resource, it's very
        // important to release it when the activity is paused.
        // No camera when opening or setting it up failed in surfaceCreated.
        if (mCamera == null)
            return;
        mCamera.stopPreview();

        mCamera.release();

        mCamera = null;

    }

    /**
     * Called when the surface format or size changes
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Now that the size is known, set up the camera parameters and begin
        // the preview.
        // No camera when opening or setting it up failed in surfaceCreated.
        if (mCamera == null)
            return;
        try {
            // Failures are only logged. The preview still starts with whatever parameters the
            // camera already has.
            setParameters(mCamera);
        } catch (Exception e) {
            DRLog.i("MedTrack", "" + e.toString());
        }
        // Resized after the parameters are applied, because the preview size or format may have
        // changed.
        updateBufferSize();
        mCamera.startPreview();
    }

    private void centerFocus(int x, int y) {
        // No camera yet (or anymore)? Nothing to do here.
        if (mCamera == null)
            return;
        // Local reference so the same instance is used for every call below.
        Camera cameraInstance = mCamera;
        // Cancel past auto focus requests
        cameraInstance.cancelAutoFocus();
        // Determine tap focus area
        Rect focusRect = calculateTapArea(x, y, 1f);
        // Get camera parameters.
        Camera.Parameters params = null;
        // If parameters cannot be read, no focus request is made.
        try {
            params = cameraInstance.getParameters();
        } catch (Exception e) {
        }

        if (params != null) {
            // Set normal auto focus mode.
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
            // 1000 is the highest weight a Camera.Area accepts.
            focusAreas.add(new Camera.Area(focusRect, 1000));
            params.setFocusAreas(focusAreas);
            // Apply parameters.
            try {
                cameraInstance.setParameters(params);
                cameraInstance.autoFocus(myAutoFocusCallback);
            } catch (Exception e) {

            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        centerFocus(x, y);
        // Returning false means later events of the same gesture are not delivered here, so focus
        // runs once per touch, on the down event.
        return false;
    }

    /**
     * Builds a 72 px square (times coefficient) centred on the tap and kept inside the view, then
     * maps it into the camera's -1000..1000 focus coordinates. Example: a tap at (10,10) in a
     * 1080x1920 view gives left = clamp(-26, 0, 1008) = 0, so the square is (0,0,72,72) in view
     * pixels, and (-1000,867,-925,1000) for the camera once turned back by the display's 90 degrees.
     */
    private Rect calculateTapArea(float x, float y, float coefficient) {
        float focusAreaSize = 72;
        int areaSize = Float.valueOf(focusAreaSize * coefficient).intValue();
        int left = clamp((int) x - areaSize / 2, 0, getWidth() - areaSize);
        int top = clamp((int) y - areaSize / 2, 0, getHeight() - areaSize);
        RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);
        // View pixels to -1000..1000, then the 90 degree display orientation undone, since focus
        // areas are in the sensor's own orientation.
        matrix.setScale(2000f / getWidth(), 2000f / getHeight());
        matrix.postTranslate(-1000f, -1000f);
        matrix.postRotate(-90);
        matrix.mapRect(rectF);
        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right),
                Math.round(rectF.bottom));
    }

    /**
     * Uses the laid-out size of the preview container, so call it only after layout. Before layout
     * both sizes are 0.
     */
    public void autoFocusCenter(Activity activity) {
        View v = activity.findViewById(R.id.camera_preview);
        int x = v.getWidth() / 2;
        int y = v.getHeight() / 2;
        centerFocus(x, y);
    }

    /**
     * max is tested first, so when max < min (a view narrower than the area) the result is max,
     * which can be negative.
     */
    private int clamp(int x, int min, int max) {
        if (x > max)
            return max;
        if (x < min)
            return min;
        return x;
    }

    /**
     * Stores the parameters in mParameters for getPic and setFlash. Auto focus and auto white
     * balance are set only when the camera lists them as supported.
     */
    public void setParameters(Camera camera) {
        mParameters = camera.getParameters();
        // Raw vendor key, set as a string rather than through a typed setter.
        mParameters.set("orientation", "portrait");
        mParameters.setPreviewSize(camera.getParameters().getPreviewSize().width, camera
				.getParameters().getPreviewSize().height);
        List<String> focusModes = mParameters.getSupportedFocusModes();
        if (focusModes != null) {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        List<String> whiteBalanceModes = mParameters.getSupportedWhiteBalance();
        if (whiteBalanceModes != null) {
            if (whiteBalanceModes.contains(Camera.Parameters.WHITE_BALANCE_AUTO))
                mParameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        }
        if (mParameters
                .getSupportedFlashModes()
                .contains(Camera.Parameters.FLASH_MODE_AUTO)) {
            mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        }
        // May throw if the camera rejects a value. surfaceChanged catches and logs this.
        camera.setParameters(mParameters);
    }

    /**
     * Returns a fresh Parameters object from the camera. Changes to it have no effect until passed
     * back to setParameters.
     */
    public Camera.Parameters getCameraParameters() {

        return mCamera.getParameters();
    }

    /**
     * Edits the cached mParameters, so setParameters must have run first. Switches between torch
     * and off, replacing any auto flash mode set earlier.
     */
    public void setFlash(boolean turnOn) {
        if (turnOn) {
            mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(mParameters);
        } else {
            mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(mParameters);
        }
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void setActivity(Activity mActivity) {
        this.mActivity = mActivity;
    }
}
