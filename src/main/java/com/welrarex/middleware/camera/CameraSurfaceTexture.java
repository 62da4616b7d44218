package com.welrarex.middleware.camera;

import android.graphics.SurfaceTexture;

/**
 * A detached texture that takes the preview when no display surface is attached.
 */
public class CameraSurfaceTexture extends SurfaceTexture {
    public CameraSurfaceTexture() {
        // This constructor makes a texture not attached to any GL context; false turns
        // single-buffer mode off.
        super(false);
    }
}
