package com.welrarex.middleware.core;

import com.welrarex.middleware.bean.FeatureInput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the features learnt or loaded, for recognition.
 */
public class FeatureSearcher {
    private static final int VERSION = 1;
    /**
     * Synchronized so that features can be added from several threads.
     */
    private final List<FeatureInput> features = Collections.synchronizedList(new ArrayList<FeatureInput>());

    public void addFeature(FeatureInput input, boolean flag) {
        features.add(input);
    }

    /**
     * The feature version this searcher works with.
     */
    public int getVersion() {
        return VERSION;
    }
}
