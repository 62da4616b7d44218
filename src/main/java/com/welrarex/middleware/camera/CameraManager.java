/*
 * Holds one process-wide camera backend and chooses between UvcCamera and MipiCamera when it is
 * opened. open builds a backend only when none is held, then attaches the preview surface, opens
 * it, applies the remembered brightness and starts preview. close drops the backend, so the next
 * open chooses again. Snapshots and frame callbacks read from whichever backend is current, and
 * reconnect rebuilds it with the same surface and USB ids. release also clears the singleton, so
 * the next getInstance starts with fresh state.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.Surface;

import com.welrarex.middleware.core.LogcatManager;
import com.serenegiant.usb.IFrameCallback;

import java.util.HashMap;

public class CameraManager {
    /**
     * ANDROID and MIPI share value 1, so from(1) yields MIPI and never ANDROID. open treats the
     * two alike because it compares value rather than the constant, and any value other than 1 or
     * 2 maps to AUTO.
     */
    public enum SelectionRule {
        AUTO(0),
        ANDROID(1),
        MIPI(1),
        USB(2);

        public final int value;

        SelectionRule(int value) {
            this.value = value;
        }

        public static SelectionRule from(int value) {
            switch (value) {
                case 1:
                    return MIPI;
                case 2:
                    return USB;
                default:
                    return AUTO;
            }
        }
    }

    private static CameraManager instance;

    /**
     * Null whenever no camera is open; most methods check for this, but the frame-callback methods
     * expect it to be set.
     */
    private CameraBackend camera;
    private CameraSurfaceTexture surfaceTexture;
    /**
     * Last value passed to setBrightness; open applies it to each newly built backend.
     */
    private int brightness;
    private SelectionRule rule;
    private Nv21Converter nv21Converter;
    /**
     * Set only by the first open call and reused by reconnect and the NV21 converter.
     */
    private Context context;
    private String TAG = CameraManager.class.getSimpleName();

    /**
     * Created lazily on first call; after release sets it back to null, the next call builds a new
     * manager with no rule, brightness 0 and a new surface texture.
     */
    public static CameraManager getInstance() {
        if (instance == null) {
            instance = new CameraManager();
        }
        return instance;
    }

    /**
     * Time of the last accepted reconnect in milliseconds; starting at 0 lets the first reconnect
     * through.
     */
    private long lastReconnectTime;

    private CameraManager() {
        lastReconnectTime = 0;
        nv21Converter = null;
        surfaceTexture = new CameraSurfaceTexture();
    }

    /**
     * Stops at the first attached device that UvcCamera recognises; with none attached, the AUTO
     * rule falls back to MIPI.
     */
    private boolean hasUsbCameraDevice(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            if (UvcCamera.isUvcCamera(device)) {
                return true;
            }
        }
        return false;
    }

    public void setRule(SelectionRule rule) {
        this.rule = rule;
    }

    public SelectionRule getRule() {
        return rule;
    }

    public void open(Context context, int cameraVid, int cameraPid) {
        open(context, null, cameraVid, cameraPid);
    }

    /**
     * Does nothing when a backend already exists, so changing the rule or ids needs close first.
     * The preview surface is attached before camera.open, and brightness is set before
     * startPreview.
     */
    public void open(Context context, Surface surface, int cameraVid, int cameraPid) {
        if (this.context == null) {
            this.context = context;
        }
        if (this.camera == null) {
            if (rule == SelectionRule.AUTO) {
                if (hasUsbCameraDevice(context)) {
                    // The UvcCamera constructor takes pid before vid.
                    camera = new UvcCamera(cameraPid, cameraVid);
                } else {
                    camera = new MipiCamera();
                }
            } else if (rule.value == SelectionRule.MIPI.value) {
                camera = new MipiCamera();
            } else {
                camera = new UvcCamera(cameraPid, cameraVid);
            }
            setPreviewDisplay(surface);
            camera.open(context);
            camera.setBrightness(brightness);
            camera.startPreview();
        }
    }

    public void close() {
        if (camera != null) {
            camera.close();
            camera = null;
        }
    }

    public void release() {
        close();
        instance = null;
    }

    public CameraBackend getCamera() {
        return camera;
    }

    /**
     * The flag is true exactly when a surface is given, so passing null detaches the preview.
     */
    public void setPreviewDisplay(Surface surface) {
        if (camera != null) {
            camera.setPreviewDisplay(surface, surface != null);
        }
    }

    public boolean isOpen() {
        return camera != null && camera.isOpened();
    }

    public CameraSurfaceTexture getCameraSurfaceTexture() {
        return surfaceTexture;
    }

    /**
     * Converts the current frame buffer at the backend's width and height; returns null when no
     * camera exists.
     */
    public Bitmap snapshot() {
        if (camera == null) {
            return null;
        }
        return getNv21ToBitmap().convert(
                camera.getBuffer(),
                camera.getWidth(),
                camera.getHeight(),
                null);
    }

    /**
     * Converts into the given bitmap and reports whether the converter returned a result; returns
     * false with no camera.
     */
    public boolean snapshot(Bitmap out) {
        if (camera == null) {
            return false;
        }
        return getNv21ToBitmap().convert(
                camera.getBuffer(),
                camera.getWidth(),
                camera.getHeight(),
                out) != null;
    }

    /**
     * Built on first use with the context from the first open; if called before any open, it
     * receives a null context.
     */
    public Nv21Converter getNv21ToBitmap() {
        if (nv21Converter == null) {
            nv21Converter = new Nv21Converter(context);
        }
        return nv21Converter;
    }

    public byte[] getByteBuffer() {
        if (isOpen()) {
            return camera.getBuffer();
        }
        return null;
    }

    /**
     * There is no null check here, so calling this before open throws NullPointerException.
     */
    public void addFrameCallback(IFrameCallback c){
        camera.addFrameCallback(c);
    }

    public void removeFrameCallback(IFrameCallback c){
        camera.removeFrameCallback(c);
    }

    public void setBrightness(int value) {
        brightness = value;
        if (camera != null) {
            camera.setBrightness(value);
        }
    }

    /**
     * Reports 0 when there is no camera, not the stored value that the next open would apply.
     */
    public int getBrightness() {
        if (camera == null) {
            return 0;
        } else {
            return camera.getBrightness();
        }
    }

    /**
     * Accepts at most one call per 10 seconds: a call at t=0 proceeds, one at t=4 s only logs and
     * returns, and one at t=12 s proceeds. Backends that are not UvcCamera pass -1 for both ids.
     */
    public void reconnect() {
        if(camera != null) {
            if(System.currentTimeMillis() - lastReconnectTime < 10 * 1000){
                LogcatManager.printLogcat("频繁重连摄像头!!!");
                return;
            }
            lastReconnectTime = System.currentTimeMillis();
            synchronized (this) {
                int pid = -1;
                int vid = -1;
                if (camera instanceof UvcCamera) {
                    pid = ((UvcCamera) camera).getPid();
                    vid = ((UvcCamera) camera).getVid();
                }
                Surface surface = camera.getPreviewSurface();
                // The surface is detached before close and handed to open again, so the new
                // backend previews to the same surface.
                if (surface != null) {
                    setPreviewDisplay(null);
                }
                camera.close();
                camera = null;
                // open uses the current rule, so under AUTO the rebuilt backend can be of a
                // different type if the attached USB devices have changed.
                open(context, surface, vid, pid);
            }
        }
    }


}
