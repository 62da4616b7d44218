/*
 * Opens the default camera, forces NV21 preview and records the preview size as width and height.
 * It aims the preview at CameraManager's shared texture and passes each preview frame into
 * CameraBackend.onFrame. open must come first; before it, or after it fails, startPreview and the
 * brightness calls do nothing and getBrightness returns 0.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;

import com.welrarex.middleware.core.LogcatManager;

import java.io.IOException;

/**
 * The built-in camera through android.hardware.Camera, previewing NV21 into CameraManager's texture.
 */
public class MipiCamera extends CameraBackend {
    private Camera camera;

    @Override
    public void open(Context context) {
        try {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            width = parameters.getPreviewSize().width;
            height = parameters.getPreviewSize().height;
            // Android's camera needs a preview target before startPreview will run, so the
            // detached texture serves when no display is attached.
            camera.setPreviewTexture(CameraManager.getInstance().getCameraSurfaceTexture());
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera c) {
                    // CameraBackend.onFrame keeps this array as the latest frame and hands a
                    // read-only view of it to every frame callback.
                    onFrame(data);
                }
            });
            // Set only after every step above has succeeded.
            opened = true;
        } catch (RuntimeException | IOException e) {
            LogcatManager.printLogcat("open camera failed: %s", e);
            // Releases whatever was opened before the failure and leaves opened false.
            close();
        }
    }

    @Override
    public void startPreview() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    @Override
    public void close() {
        opened = false;
        if (camera != null) {
            // The callback is cleared before stopping and releasing, so no frame arrives for a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // With the field null, close can run again safely and the other methods turn into
            // no-ops.
            camera = null;
        }
    }

    /**
     * Brightness is the exposure compensation.
     */
    @Override
    public void setBrightness(int value) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            // Android takes exposure compensation in steps between the camera's
            // getMinExposureCompensation and getMaxExposureCompensation.
            parameters.setExposureCompensation(value);
            camera.setParameters(parameters);
        }
    }

    @Override
    public int getBrightness() {
        return camera == null ? 0 : camera.getParameters().getExposureCompensation();
    }
}
