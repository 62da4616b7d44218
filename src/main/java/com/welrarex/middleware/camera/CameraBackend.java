package com.welrarex.middleware.camera;

import android.content.Context;
import android.view.Surface;

import com.serenegiant.usb.IFrameCallback;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the MIPI and the USB camera share: the display surface, the frame callbacks and the latest
 * NV21 frame.
 */
public abstract class CameraBackend {
    /**
     * Copy-on-write lets callbacks be added or removed while onFrame iterates over them, without
     * ConcurrentModificationException.
     */
    private final List<IFrameCallback> frameCallbacks = new CopyOnWriteArrayList<>();
    private Surface previewSurface;
    /**
     * Volatile so that getBuffer on another thread sees the latest frame set by the camera thread.
     */
    private volatile byte[] buffer;
    protected int width;
    protected int height;
    protected boolean opened;

    public abstract void open(Context context);

    public abstract void startPreview();

    public abstract void close();

    public abstract void setBrightness(int value);

    public abstract int getBrightness();

    /**
     * The surface is kept for the next open; display tells whether one is attached.
     */
    public void setPreviewDisplay(Surface surface, boolean display) {
        previewSurface = surface;
    }

    public Surface getPreviewSurface() {
        return previewSurface;
    }

    public void addFrameCallback(IFrameCallback callback) {
        frameCallbacks.add(callback);
    }

    public void removeFrameCallback(IFrameCallback callback) {
        frameCallbacks.remove(callback);
    }

    /**
     * Keeps the frame as the latest and hands it to every frame callback.
     */
    protected void onFrame(byte[] frame) {
        // Keeps the array itself, not a copy.
        buffer = frame;
        for (IFrameCallback callback : frameCallbacks) {
            // Each callback gets its own read-only view, so one callback's reads do not move
            // another's position.
            callback.onFrame(ByteBuffer.wrap(frame).asReadOnlyBuffer());
        }
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isOpened() {
        return opened;
    }
}
