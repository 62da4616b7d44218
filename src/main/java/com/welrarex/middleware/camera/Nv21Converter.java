package com.welrarex.middleware.camera;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * NV21 to ARGB_8888 with BT.601's video-range coefficients, in plain Java.
 */
public class Nv21Converter {

    public Nv21Converter(Context context) {
    }

    /**
     * Returns out (a new bitmap when null), or null when the frame is missing or too short.
     */
    public Bitmap convert(byte[] nv21, int width, int height, Bitmap out) {
        // Needs width*height*3/2 bytes; for example, 640x480 needs 460800.
        if (nv21 == null || width <= 0 || height <= 0 || nv21.length < width * height * 3 / 2) {
            return null;
        }
        int[] argb = new int[width * height];
        for (int j = 0; j < height; j++) {
            // The VU plane follows Y. Each chroma row serves two image rows, and each V,U pair
            // serves two pixels.
            int uvRow = width * height + (j >> 1) * width;
            for (int i = 0; i < width; i++) {
                // Coefficients are scaled by 1024. For grey Y=128, (128-16)*1192>>10 gives 130, so
                // the pixel is 130,130,130.
                int y = Math.max((nv21[j * width + i] & 0xff) - 16, 0) * 1192;
                int v = (nv21[uvRow + (i & ~1)] & 0xff) - 128;
                int u = (nv21[uvRow + (i & ~1) + 1] & 0xff) - 128;
                argb[j * width + i] = 0xff000000 | clamp(y + 1634 * v) << 16
                        | clamp(y - 833 * v - 400 * u) << 8 | clamp(y + 2066 * u);
            }
        }
        if (out == null) {
            out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        // out must be mutable and width x height; setPixels throws otherwise.
        out.setPixels(argb, 0, width, 0, 0, width, height);
        return out;
    }

    /**
     * From fixed point (x1024) to 0..255.
     */
    private static int clamp(int value) {
        // The shift floors negative values, then the result is clamped to 0..255.
        return Math.min(Math.max(value >> 10, 0), 255);
    }
}
