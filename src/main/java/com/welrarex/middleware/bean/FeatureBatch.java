/*
 * Gathers loaded features and reports load progress. prepare empties the list and sets the
 * expected total and listener; each add then reports the percentage filled so far.
 */
package com.welrarex.middleware.bean;

import com.welrarex.middleware.callback.ProgressListener;

import java.util.Collections;
import java.util.ArrayList;
import java.util.List;

/**
 * The features that BranchFeatureLoader reads; both of its threads add to it.
 */
public class FeatureBatch {
    public List<FeatureInput> features = Collections.synchronizedList(new ArrayList<FeatureInput>());
    private int count;
    private ProgressListener progressListener;

    public void prepare(int count, ProgressListener progressListener) {
        features.clear();
        this.count = count;
        this.progressListener = progressListener;
    }

    public void add(FeatureInput input) {
        int size;
        // The size is read under the same lock as the add, so two threads adding at once report
        // different sizes.
        synchronized (features) {
            features.add(input);
            size = features.size();
        }
        // With count 0 no progress is sent, which also avoids a division by zero; count 3 and size
        // 2 give 200/3 = 66.
        if (progressListener != null && count > 0) {
            progressListener.onProgress(size * 100 / count);
        }
    }
}
