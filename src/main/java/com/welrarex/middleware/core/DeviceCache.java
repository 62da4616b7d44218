/*
 * One instance, made when the class loads. save turns the whole result bean, nested data included,
 * into JSON and writes it under a single fixed TokenStore key.
 */
package com.welrarex.middleware.core;

import com.welrarex.middleware.bean.OsDeviceResult;
import com.welrarex.middleware.storage.TokenStore;
import com.welrarex.middleware.utils.JsonUtil;

/**
 * Keeps the last unexpired bind result, as JSON in TokenStore.
 */
public class DeviceCache {
    private static final DeviceCache instance = new DeviceCache();

    public static DeviceCache getInstance() {
        return instance;
    }

    public void save(OsDeviceResult result) {
        TokenStore.putString("DEVICE_RESULT", JsonUtil.toJson(result));
    }
}
