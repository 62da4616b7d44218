/*
 * Drives the library end to end as a Robolectric test, printing each event and the feature store's
 * final state. The callback passed to init turns every library event into text that goes onto a
 * queue, and await drains that queue on the test thread. The test first waits for init, then feeds
 * one frame to the MIPI camera and learns three features one at a time. It then loads the
 * features, activates and unbinds the device, counts and uploads a record, and waits for that
 * upload. Every wait is bounded except learn, which polls until the feature count reaches its
 * target.
 */
package com.welrarex.middleware.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.hardware.Camera;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.database.FeatureStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A caller of the library, run under Robolectric (the host here) against the server that
 * -Dmiddleware.api names. It prints each event and what the feature library then holds.
 */
@RunWith(RobolectricTestRunner.class)
public class MiddlewareExample {
    /**
     * Filled from whatever thread the library calls back on, and drained only by await on the test
     * thread.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private void event(String text) {
        System.out.println("event: " + text);
        events.add(text);
    }

    /**
     * Discards every event that does not start with prefix, so earlier progress events cannot
     * satisfy a later wait. When 30 seconds pass with no event it returns quietly instead of
     * failing.
     */
    private void await(String prefix) throws InterruptedException {
        String text;
        do {
            text = events.poll(30, TimeUnit.SECONDS);
        } while (text != null && !text.startsWith(prefix));
    }

    /**
     * One sample at a time: each picture is named after its task's start in ms.
     */
    private static void learn(String sku, float[] features, int total) throws InterruptedException {
        Middleware.getInstance().saveFeature(sku, features, true, true);
        // total is the running number of rows expected, not this call's count, so the three calls
        // below pass 1, 2 and 3.
        while (FeatureStore.getInstance().countFeatures() < total) {
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Middleware middleware = Middleware.getInstance();
        middleware.init(context, "APPKEY", "SN-EXAMPLE", "VID", "PID", new MiddlewareEventCallback() {
            public void onInit(int exceptionCode) {
                event("onInit " + exceptionCode);
            }

            public void onClearFeature() {
                event("onClearFeature");
            }

            public void onBeginLoadFeature() {
                event("onBeginLoadFeature");
            }

            public void onLoadProgressChange(int progress, int type) {
                event("onLoadProgressChange " + progress + " type " + type);
            }

            public void onUnbindDevice(boolean success, int err) {
                event("onUnbindDevice " + success + " " + err);
            }
        });
        // Blocks until the bind that init starts reports through onInit.
        await("onInit");

        // The MIPI camera, handed one grey NV21 frame as the device would.
        CameraManager camera = CameraManager.getInstance();
        camera.setRule(CameraManager.SelectionRule.MIPI);
        camera.open(context, 0, 0);
        // NV21 needs width*height luma bytes plus half as many interleaved chroma bytes; at
        // 640x480 that is 307200 + 153600 = 460800.
        byte[] frame = new byte[camera.getCamera().getWidth() * camera.getCamera().getHeight() * 3 / 2];
        // Luma 128 with both chroma bytes at 128, which is zero colour difference, gives a
        // mid-grey picture.
        Arrays.fill(frame, (byte) 128);
        // Reads the backend's private field named camera by reflection, so that the Robolectric
        // shadow of that Camera can be reached.
        Camera device = ReflectionHelpers.getField(camera.getCamera(), "camera");
        // Fires the preview callback that MipiCamera.open registered, as if the device had
        // delivered this frame.
        shadowOf(device).invokePreviewCallback(frame);

        learn("cola", new float[]{0.1f, 0.2f}, 1);
        learn("cola", new float[]{0.15f, 0.25f}, 2);
        learn("tea", new float[]{0.9f, 0.8f}, 3);
        // Passes no feature vector and learn false, and nothing waits for this task to finish.
        middleware.saveFeature("water", null, false, true);
        // Runs on this thread, so the begin and progress events have been queued by the time it
        // returns.
        middleware.loadFeatures();
        FeatureStore store = FeatureStore.getInstance();

        middleware.getDeviceActivator().activate("CODE-1", "Main Street", "Ann", "555-0100", null);
        // Waits for the next onInit, which MiddlewareImpl raises whenever the activator reports a
        // bind result.
        await("onInit");
        middleware.getDeviceActivator().unbindDevice();
        await("onUnbindDevice");

        store.incrementCount();
        store.incrementCount();
        store.incrementSuccess();
        store.uploadPendingRecord();
        // Once the server has today's record, its row is marked uploaded (MISS=1).
        String pending = "SELECT COUNT(*) FROM RECORD WHERE MISS=0";
        // Polls at most 300 times, 100 ms apart, about 30 seconds in all. It stops as soon as no
        // RECORD row has MISS=0.
        for (int i = 0; i < 300 && DatabaseUtils.longForQuery(store.getWritableDatabase(), pending, null) > 0; i++) {
            Thread.sleep(100);
        }

        System.out.println("features: " + store.countFeatures());
        System.out.println("picture status: " + store.getPictureStatus());
        System.out.println("cola's first fid: " + store.findFidBySku("cola"));
        System.out.println("records not uploaded: " + DatabaseUtils.longForQuery(store.getWritableDatabase(), pending, null));
    }
}
