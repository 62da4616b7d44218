/*
 * Base listener whose methods all do nothing, so a subclass overrides only the middleware events
 * it needs; PROGRESS_LOAD and PROGRESS_LEARN tell onLoadProgressChange which phase a progress
 * value belongs to.
 */
package com.welrarex.middleware.callback;

public class MiddlewareEventCallback {
    public static final int PROGRESS_LOAD = 0;
    public static final int PROGRESS_LEARN = 1;

    /**
     * 初始化
     */
    public void onInit(int exceptionCode) {

    }

    public void onClearFeature() {
        
    }

    public void onBatchLearn() {

    }

    /**
     * 开始读取特征
     */
    public void onBeginLoadFeature() {

    }

    /**
     * 读取与批量学习用到的进度回调
     * @param progress
     * @param type {@link #PROGRESS_LOAD,#PROGRESS_LEARN}
     */
    public void onLoadProgressChange(int progress,int type) {

    }

    public void onUpgradeModel(boolean success, int err) {

    }

    public void onUnbindDevice(boolean success, int err) {

    }
}
