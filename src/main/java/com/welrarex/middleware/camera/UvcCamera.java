/*
 * Finds the first attached USB device that has a video-class interface and matches both pid and
 * vid, then opens it through UsbManager. It wraps the connection in a UVCCamera at a fixed
 * 640x480, sending the preview to the surface given before open or else to a surface over the
 * shared texture. Each frame is copied into a byte array for CameraBackend.onFrame. If no device
 * matches or the connection cannot be opened, it logs and stays unopened, so startPreview and the
 * brightness calls do nothing.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.view.Surface;

import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.UVCCamera;
import com.welrarex.middleware.core.LogcatManager;

import java.nio.ByteBuffer;

/**
 * A USB (UVC) camera, found by its product and vendor id.
 */
public class UvcCamera extends CameraBackend {
    /**
     * Fixed and not negotiated with the device; width and height report these values after open.
     */
    private static final int PREVIEW_WIDTH = 640;
    private static final int PREVIEW_HEIGHT = 480;
    private final int pid;
    private final int vid;
    private UVCCamera device;

    /**
     * Product id comes first, then vendor id.
     */
    public UvcCamera(int pid, int vid) {
        this.pid = pid;
        this.vid = vid;
    }

    public int getPid() {
        return pid;
    }

    public int getVid() {
        return vid;
    }

    /**
     * A UVC camera has a video-class interface.
     */
    public static boolean isUvcCamera(UsbDevice device) {
        // Every interface is checked, so a composite device whose video interface is not the first
        // still counts.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void open(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice usbDevice : manager.getDeviceList().values()) {
            if (isUvcCamera(usbDevice) && usbDevice.getProductId() == pid && usbDevice.getVendorId() == vid) {
                UsbDeviceConnection connection = manager.openDevice(usbDevice);
                // UsbManager.openDevice returns null when the device cannot be opened, for example
                // without USB permission; the loop then ends at the log line below.
                if (connection == null) {
                    break;
                }
                device = new UVCCamera();
                device.open(connection);
                width = PREVIEW_WIDTH;
                height = PREVIEW_HEIGHT;
                device.setPreviewSize(width, height);
                // A surface set through setPreviewDisplay before open takes priority; otherwise a
                // new Surface is made over CameraManager's texture.
                Surface surface = getPreviewSurface();
                device.setPreviewDisplay(surface != null ? surface
                        : new Surface(CameraManager.getInstance().getCameraSurfaceTexture()));
                device.setFrameCallback(new IFrameCallback() {
                    @Override
                    public void onFrame(ByteBuffer frame) {
                        // CameraBackend keeps a byte array as the latest frame, so the bytes are
                        // copied out; get advances the buffer's position to its limit.
                        byte[] data = new byte[frame.remaining()];
                        frame.get(data);
                        UvcCamera.this.onFrame(data);
                    }
                });
                opened = true;
                // Stops at the first match, so the log line below is skipped.
                return;
            }
        }
        // Reached when no device matched or the matched device could not be opened.
        LogcatManager.printLogcat("no UVC camera pid=%d vid=%d", pid, vid);
    }

    @Override
    public void startPreview() {
        if (device != null) {
            device.startPreview();
        }
    }

    @Override
    public void close() {
        // opened is cleared before stopping preview and closing; the null check lets close run
        // when nothing was opened.
        opened = false;
        if (device != null) {
            device.stopPreview();
            device.close();
            device = null;
        }
    }

    @Override
    public void setBrightness(int value) {
        if (device != null) {
            device.setBrightness(value);
        }
    }

    @Override
    public int getBrightness() {
        return device == null ? 0 : device.getBrightness();
    }
}
