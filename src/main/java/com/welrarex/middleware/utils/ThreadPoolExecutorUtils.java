/*
 * Runs tasks on one shared cached pool, which reuses an idle thread when there is one and
 * otherwise starts a new thread.
 */
package com.welrarex.middleware.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolExecutorUtils {
    private static final ExecutorService other = Executors.newCachedThreadPool();

    public static void executeOnOther(Runnable runnable) {
        other.execute(runnable);
    }
}
