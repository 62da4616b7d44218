// Stand-in for the USB camera library's frame callback interface (a device library that can't be had here).
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
