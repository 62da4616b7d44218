/*
 * Loads every stored feature row into one FeatureBatch, splitting the read across two threads when
 * there are more than 100 rows. prepare sizes the batch and attaches the progress listener before
 * any load starts. The caller's thread reads the first half while a pool thread reads the rest,
 * and a semaphore holds the return until the pool thread has finished.
 */
package com.welrarex.middleware.database;

import android.util.Log;

import com.welrarex.middleware.bean.FeatureBatch;
import com.welrarex.middleware.callback.ProgressListener;
import com.welrarex.middleware.core.LogcatManager;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;

import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

public class BranchFeatureLoader {
    public FeatureBatch featureInfo;
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Starts with no permits, so the acquire in loadFeatures blocks until the worker releases one
     * in its finally block, whether its load succeeded or threw.
     */
    private final Semaphore workerDone = new Semaphore(0);

    public BranchFeatureLoader() {
        this.featureInfo = new FeatureBatch();
    }

    public FeatureBatch loadFeatures(ProgressListener progressListener) {
        int count = FeatureStore.getInstance().countFeatures();
        featureInfo.prepare(count, progressListener);
        if (count > 100) {//分段加载
            // For 251 rows half is 125: this thread reads 125 rows from offset 0 and the worker
            // reads 126 rows from offset 125, so an odd count loses no row.
            int half = count / 2;
            ThreadPoolExecutorUtils.executeOnOther(new Runnable() {
                @Override
                public void run() {
                    lock.lock();
                    try {
                        FeatureStore.getInstance().loadFeatureBatch(featureInfo, count - half, half);
                    } finally {
                        lock.unlock();
                        workerDone.release();
                    }
                    Log.e("BranchFeatureLoader", "unlock");
                }
            });
            FeatureStore.getInstance().loadFeatureBatch(featureInfo, half, 0);
            Log.e("BranchFeatureLoader", "lock");
            // Waits until the worker's half is loaded into featureInfo, or its load has failed,
            // even when the worker has not taken the lock yet.
            workerDone.acquireUninterruptibly();
        } else {
            FeatureStore.getInstance().loadFeatureBatch(featureInfo, count, 0);
        }
        LogcatManager.printLogcat("BranchFeatureLoader %d", featureInfo.features.size());
        return featureInfo;
    }

}
