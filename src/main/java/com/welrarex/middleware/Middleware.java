/*
 * Holds the single library instance and declares the operations a caller uses. getInstance always
 * hands out the one MiddlewareImpl, creating it on first use. Under the class lock, concurrent
 * first calls still share one object.
 */
package com.welrarex.middleware;

import android.content.Context;

import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.core.DeviceActivator;
import com.welrarex.middleware.core.MiddlewareImpl;

/**
 * The library's entry point: Middleware.getInstance().init(...) first, then the other calls.
 */
public abstract class Middleware {
    private static Middleware instance;

    public static synchronized Middleware getInstance() {
        if (instance == null) {
            instance = new MiddlewareImpl();
        }
        return instance;
    }

    public abstract void init(Context context, String appKey, String deviceSerial, String vid, String pid,
                              MiddlewareEventCallback callback);

    public abstract void saveFeature(String sku, float[] features, boolean learn, boolean upload);

    public abstract void loadFeatures();

    public abstract void clearFeature();

    public abstract DeviceActivator getDeviceActivator();
}
