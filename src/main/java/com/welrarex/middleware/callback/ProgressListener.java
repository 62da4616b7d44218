package com.welrarex.middleware.callback;

/**
 * Called from whichever thread adds to a FeatureBatch.
 */
public interface ProgressListener {
    /**
     * @param progress percent, 0 to 100
     */
    void onProgress(int progress);
}
