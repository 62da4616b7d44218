/*
 * The single implementation behind Middleware, holding the shared state that its other methods
 * read. init stores the caller's data, opens TokenStore and FeatureStore, creates the searcher and
 * activator, and starts the bind. saveFeature hands work to a background pool, while loadFeatures
 * runs on the caller's thread and swaps in a freshly filled searcher. The activator's bind and
 * unbind results pass straight to the caller's callback. Before init, context, callback and
 * deviceActivator are null, so every other call must come after it.
 */
package com.welrarex.middleware.core;

import android.content.Context;
import android.graphics.Bitmap;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.FeatureBatch;
import com.welrarex.middleware.bean.FeatureInput;
import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.callback.ProgressListener;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.database.BranchFeatureLoader;
import com.welrarex.middleware.database.FeatureStore;
import com.welrarex.middleware.storage.TokenStore;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;

import java.io.FileOutputStream;
import java.io.IOException;

public class MiddlewareImpl extends Middleware implements DeviceActivator.Callback {
    private Context context;
    private String appKey;
    private String deviceSerial;
    private MiddlewareEventCallback callback;
    private FeatureSearcher featureSearcher;
    private DeviceActivator deviceActivator;

    /**
     * Opens the stores, then binds the device; the bind's result reaches callback.onInit.
     */
    @Override
    public void init(Context context, String appKey, String deviceSerial, String vid, String pid,
                     MiddlewareEventCallback callback) {
        this.context = context;
        this.appKey = appKey;
        this.deviceSerial = deviceSerial;
        this.callback = callback;
        // Both stores are opened before the bind, which reads its token from TokenStore.
        TokenStore.init(context);
        FeatureStore.init(context);
        featureSearcher = new FeatureSearcher();
        deviceActivator = new DeviceActivator(context, deviceSerial, vid, pid);
        // Registered before bindDevice so that the bind's result reaches onBindResult and then
        // callback.onInit.
        deviceActivator.setCallback(this);
        deviceActivator.bindDevice(TokenStore.getString("TOKEN"));
    }

    @Override
    public void saveFeature(String sku, float[] features, boolean learn, boolean upload) {
        FeatureSaveTask task = new FeatureSaveTask();
        task.setSku(sku);
        task.setFeatures(features);
        task.setLearn(learn);
        task.setUpload(upload);
        // The directory is resolved on the caller's thread; the task itself runs later.
        task.setPath(context.getExternalFilesDir("middleware_picture").getPath());
        // Returns before the task runs, so the new row may not exist yet; MiddlewareExample polls
        // the feature count for this reason.
        ThreadPoolExecutorUtils.executeOnOther(task);
    }

    /**
     * Runs on the caller's thread and replaces the searcher with the loaded features.
     */
    @Override
    public void loadFeatures() {
        callback.onBeginLoadFeature();
        FeatureBatch batch = new BranchFeatureLoader().loadFeatures(new ProgressListener() {
            @Override
            public void onProgress(int progress) {
                callback.onLoadProgressChange(progress, MiddlewareEventCallback.PROGRESS_LOAD);
            }
        });
        // Filled off to the side and assigned in one step, so the old searcher stays in use until
        // every loaded feature has been added.
        FeatureSearcher searcher = new FeatureSearcher();
        for (FeatureInput input : batch.features) {
            searcher.addFeature(input, false);
        }
        featureSearcher = searcher;
    }

    @Override
    public void clearFeature() {
        // Rows are cleared before the searcher is replaced, and the callback fires last, once both
        // are empty.
        FeatureStore.getInstance().clearAll();
        featureSearcher = new FeatureSearcher();
        callback.onClearFeature();
    }

    /**
     * Writes the camera's latest frame to path as PNG; with no frame nothing is written.
     */
    public void saveImage(String path) {
        Bitmap bitmap = CameraManager.getInstance().snapshot();
        if (bitmap == null) {
            LogcatManager.printLogcat("no camera frame, %s not written", path);
            return;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so Android ignores the quality value of 100; try-with-resources
            // closes the stream even when compress fails.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            LogcatManager.printLogcat("write %s failed: %s", path, e);
        }
    }

    public FeatureSearcher getFeatureSearcher() {
        return featureSearcher;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppVersion() {
        return deviceActivator.getAppVersion();
    }

    @Override
    public DeviceActivator getDeviceActivator() {
        return deviceActivator;
    }

    @Override
    public void onBindResult(int result) {
        // The activator's result code passes through unchanged as onInit's exceptionCode.
        callback.onInit(result);
    }

    @Override
    public void onUnbindDevice(boolean success, int exceptionCode) {
        callback.onUnbindDevice(success, exceptionCode);
    }
}
