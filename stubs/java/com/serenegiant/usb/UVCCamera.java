// Stand-in for the USB camera library's UVC device. With no camera behind it, it sends no frames:
// it keeps the brightness and closes the connection, and the preview calls do nothing.
package com.serenegiant.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.view.Surface;

public class UVCCamera {
    private UsbDeviceConnection connection;
    private int brightness;

    public void open(UsbDeviceConnection connection) {
        this.connection = connection;
    }

    public void setPreviewSize(int width, int height) {
    }

    public void setPreviewDisplay(Surface surface) {
    }

    public void setFrameCallback(IFrameCallback callback) {
    }

    /**
     * Sends no frames to the callback, unlike the library's real preview.
     */
    public void startPreview() {
    }

    public void stopPreview() {
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getBrightness() {
        return brightness;
    }

    public void close() {
        connection.close();
    }
}
