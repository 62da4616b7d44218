/*
 * Saves one captured sample under a per-SKU folder and can upload it, driven by flags and values
 * set through the setters before run. In learn mode the comma-joined feature vector goes to the
 * database. The searcher gets it under the new row id, the image is saved and, if upload is set,
 * uploaded. Without learn, the image is saved and uploaded only when upload is set, this time with
 * an UploadCallback. The image file is named after the start time in milliseconds, as
 * <path>/<sku>/<millis>.png.
 */
package com.welrarex.middleware.core;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.FeatureInput;
import com.welrarex.middleware.callback.UploadCallback;
import com.welrarex.middleware.database.FeatureStore;
import com.welrarex.middleware.network.UploadApi;
import com.welrarex.middleware.utils.FileUtil;

import java.io.File;

/**
 * 特征保存任务
 */
class FeatureSaveTask implements Runnable {

    private boolean learn, upload;
    private float[] features;
    private String sku, path;

    public void setFeatures(float[] features) {
        this.features = features;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setUpload(boolean upload) {
        this.upload = upload;
    }

    public void setLearn(boolean learn) {
        this.learn = learn;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        MiddlewareImpl middleware = (MiddlewareImpl) Middleware.getInstance();
        FeatureSearcher featureSearch = middleware.getFeatureSearcher();
        // The folder is created before any branch, so it exists even when nothing ends up saved or
        // the vector is null.
        String subPath = new File(path, sku).getPath();
        String imgPath = new File(subPath, start + ".png").getPath();
        FileUtil.createDir(subPath);

        if (learn) {
            if (features != null) {
                // Joins the vector as comma-separated text, e.g. {0.5, 1.0} becomes "0.5,1.0", the
                // form handed to saveFeature together with a score of 0.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < features.length; i++) {
                    if (i > 0) sb.append(",");
                    sb.append(features[i]);
                }
                //更新特征库
                long fid = FeatureStore.getInstance().saveFeature(sku, imgPath, sb.toString(), 0f);
                // saveFeature returns -1 when its inserts threw; nothing is searched, saved or sent.
                if (fid == -1) {
                    LogcatManager.printLogcat("update fail, feature not stored");
                    return;
                }
                // The database id becomes the search entry's id.
                featureSearch.addFeature(new FeatureInput(sku, features, String.valueOf(fid)), false);
                middleware.saveImage(imgPath);
                //上传
                if (upload) {
                    UploadApi.uploadPicture(sku, middleware.getDeviceSerial(), imgPath, false);
                }
                LogcatManager.printLogcat("update path=%s, time = %dms", imgPath, System.currentTimeMillis() - start);
            } else {
                LogcatManager.printLogcat("update fail, feature illegal");
            }
        } else {
            // Without learn the feature vector is never read; the callback gets the same image
            // path that was just saved.
            if (upload) {
                middleware.saveImage(imgPath);
                //上传
                UploadApi.uploadPicture(sku, middleware.getDeviceSerial(), imgPath, false, new UploadCallback(imgPath));
            }
        }
    }
}
