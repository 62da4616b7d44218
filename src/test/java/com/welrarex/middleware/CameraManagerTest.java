/*
 * Robolectric tests of the CameraManager singleton: MIPI frame delivery, snapshot colours and
 * closing, how SelectionRule codes map, when AUTO picks UvcCamera, brightness set before open, and
 * throttled reconnect. openWithFrame drives the shadowed android Camera directly, and
 * MiddlewareTest also uses it to give the camera a picture.
 */
package com.welrarex.middleware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.welrarex.middleware.camera.CameraBackend;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.camera.CameraManager.SelectionRule;
import com.welrarex.middleware.camera.MipiCamera;
import com.welrarex.middleware.camera.UvcCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The manager outlives each test, so releasing it here keeps one test's camera state from
        // reaching the next.
        CameraManager.getInstance().release();
    }

    /**
     * Opens the MIPI camera and hands it one 640x480 NV21 frame: red above, green below.
     */
    static byte[] openWithFrame(Context context) {
        CameraManager manager = CameraManager.getInstance();
        manager.setRule(SelectionRule.MIPI);
        manager.open(context, 0, 0);
        int w = 640, h = 480;
        // NV21 holds w*h luma bytes followed by w*h/2 interleaved chroma bytes: 640*480*3/2 =
        // 460800.
        byte[] frame = new byte[w * h * 3 / 2];
        for (int j = 0; j < h; j++) {
            boolean red = j < h / 2;
            Arrays.fill(frame, j * w, (j + 1) * w, (byte) (red ? 81 : 145));
            // One chroma row serves two luma rows, so only even rows write VU row j/2. NV21 puts V
            // before U, and (Y 81, V 240, U 90) and (Y 145, V 34, U 54) are the BT.601
            // studio-range codes for pure red and pure green.
            if (j % 2 == 0) {
                for (int i = 0; i < w; i += 2) {
                    frame[w * h + j / 2 * w + i] = (byte) (red ? 240 : 34);
                    frame[w * h + j / 2 * w + i + 1] = (byte) (red ? 90 : 54);
                }
            }
        }
        // The backend keeps its android Camera in the private field camera. Reflection reaches it
        // so the Robolectric shadow can run the registered preview callback synchronously with
        // this frame.
        Camera camera = ReflectionHelpers.getField(manager.getCamera(), "camera");
        shadowOf(camera).invokePreviewCallback(frame);
        return frame;
    }

    @Test
    public void mipiCameraDeliversFramesAndSnapshots() {
        List<ByteBuffer> frames = new ArrayList<>();
        CameraManager manager = CameraManager.getInstance();
        manager.setRule(SelectionRule.MIPI);
        manager.open(context, 0, 0);
        manager.addFrameCallback(frames::add);
        // openWithFrame sets the rule and opens again on the already open manager, yet the
        // callback added above is expected to see exactly this one frame.
        byte[] frame = openWithFrame(context);
        assertTrue(manager.isOpen());
        assertEquals(1, frames.size());
        assertEquals(frame.length, frames.get(0).remaining());

        Bitmap bitmap = manager.snapshot();
        assertEquals(640, bitmap.getWidth());
        // Row 5 lies in the red half (rows 0 to 239) and row 475 in the green half.
        int top = bitmap.getPixel(5, 5), bottom = bitmap.getPixel(5, 475);
        // getPixel returns ARGB, so bits 16 to 23 hold red, bits 8 to 15 green and bits 0 to 7
        // blue. The margins of 16 leave room for rounding, and the hex value is the failure
        // message.
        assertTrue(Integer.toHexString(top), (top >> 16 & 0xff) > 240 && (top >> 8 & 0xff) < 16 && (top & 0xff) < 16);
        assertTrue(Integer.toHexString(bottom), (bottom >> 16 & 0xff) < 16 && (bottom >> 8 & 0xff) > 240 && (bottom & 0xff) < 16);

        manager.close();
        assertFalse(manager.isOpen());
        assertEquals(null, manager.snapshot());
    }

    @Test
    public void rulesPickTheCamera() {
        assertSame(SelectionRule.MIPI, SelectionRule.from(1));
        assertSame(SelectionRule.USB, SelectionRule.from(2));
        assertSame(SelectionRule.AUTO, SelectionRule.from(0));
        // Codes other than 1 and 2, such as 9, are expected to fall back to AUTO.
        assertSame(SelectionRule.AUTO, SelectionRule.from(9));

        CameraManager manager = CameraManager.getInstance();
        manager.setRule(SelectionRule.AUTO);
        manager.open(context, 0x1234, 0x5678);
        assertTrue(manager.getCamera() instanceof MipiCamera);
        manager.close();

        UsbInterface video = new UsbInterface(0, 0, "video", UsbConstants.USB_CLASS_VIDEO, 1, 0);
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{video});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, null, null,
                "1.0", new UsbConfiguration[]{configuration}, null, false, false, false, false, true)
                .build(new IUsbSerialReader.Default());
        // While no USB device with these ids exists, AUTO gives the MIPI backend. This device has
        // a video-class interface and the same vendor and product ids, and the true argument
        // grants permission, so the same open is now expected to pick UvcCamera.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        manager.open(context, 0x1234, 0x5678);
        assertTrue(manager.getCamera() instanceof UvcCamera);
        assertTrue(manager.isOpen());
    }

    @Test
    public void brightnessWaitsForOpenAndReconnectIsThrottled() {
        CameraManager manager = CameraManager.getInstance();
        manager.setBrightness(3);
        manager.setRule(SelectionRule.MIPI);
        manager.open(context, 0, 0);
        assertEquals(3, manager.getBrightness());

        CameraBackend first = manager.getCamera();
        manager.reconnect();
        CameraBackend second = manager.getCamera();
        // The first reconnect is expected to replace the backend with a new, opened one; the
        // second, right after it, is expected to leave the backend in place.
        assertNotSame(first, second);
        assertTrue(second.isOpened());
        manager.reconnect();
        assertSame(second, manager.getCamera());
    }
}
