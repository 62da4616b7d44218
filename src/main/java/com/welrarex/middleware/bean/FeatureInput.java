package com.welrarex.middleware.bean;

/**
 * One feature vector of a sku; id is its FRESH row id.
 */
public class FeatureInput {
    public final String sku;
    public final float[] features;
    public final String id;

    public FeatureInput(String sku, float[] features, String id) {
        this.sku = sku;
        // The array is kept as given, not copied.
        this.features = features;
        this.id = id;
    }
}
