/*
 * Stand-in for ZXing's AutoFocusManager, which lives in ZXing's Android app that no registry
 * serves. It asks the camera to focus when started, and again after each focus, until stopped.
 */
package com.google.zxing.client.android.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

/**
 * Stub: focuses whatever the context holds, unlike ZXing's AutoFocusManager, which focuses only
 * when preferences allow it and the focus mode is auto or macro.
 */
public final class AutoFocusManager implements Camera.AutoFocusCallback {

    private static final long INTERVAL_MS = 2000L;

    private final Camera camera;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean stopped;

    public AutoFocusManager(Context context, Camera camera) {
        this.camera = camera;
        focus();
    }

    private synchronized void focus() {
        if (stopped || camera == null) {
            return;
        }
        try {
            camera.autoFocus(this);
        } catch (RuntimeException e) {
            // The camera may be released or busy: try again later.
            onAutoFocus(false, camera);
        }
    }

    @Override
    public synchronized void onAutoFocus(boolean success, Camera theCamera) {
        if (!stopped) {
            handler.postDelayed(this::focus, INTERVAL_MS);
        }
    }

    public synchronized void stop() {
        stopped = true;
        handler.removeCallbacksAndMessages(null);
        if (camera != null) {
            try {
                camera.cancelAutoFocus();
            } catch (RuntimeException e) {
                // Already released.
            }
        }
    }
}
