package com.welrarex.middleware.bean;

/**
 * One PIC row.
 */
public class FeatureItem {
    public String sku;
    public String path;
    /**
     * FRESH's ID. The row it names may since have been deleted.
     */
    public String fid;
}
