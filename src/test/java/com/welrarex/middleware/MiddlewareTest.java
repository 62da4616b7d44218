/*
 * Runs Middleware and FeatureStore end to end under Robolectric, with a MockWebServer as the
 * vendor server. setUp clears both singletons by reflection and points the middleware.api property
 * at the mock, so UploadApi's requests reach it. Replies can change mid-test because the
 * dispatcher looks them up on each request. Callback events become strings on a blocking queue.
 * expectEvent, request and waitFor each wait up to about ten seconds for work that finishes on
 * background threads.
 */
package com.welrarex.middleware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.welrarex.middleware.bean.FeatureBatch;
import com.welrarex.middleware.bean.FeatureInput;
import com.welrarex.middleware.bean.FeatureItem;
import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.core.DeviceActivator;
import com.welrarex.middleware.database.BranchFeatureLoader;
import com.welrarex.middleware.database.FeatureStore;
import com.welrarex.middleware.database.RecordDao;
import com.welrarex.middleware.storage.TokenStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The jobs through Middleware and FeatureStore; the vendor's server answers from replies, else {"ok":false}.
 */
@RunWith(RobolectricTestRunner.class)
public class MiddlewareTest {
    private static final String PATH = "/ososapi/index.php/api/sb_app/";
    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private final Map<String, MockResponse> replies = new ConcurrentHashMap<>();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        // Both singletons are cleared so that each test's init and FeatureStore setup start from
        // scratch instead of reusing the previous test's objects.
        ReflectionHelpers.setStaticField(Middleware.class, "instance", null);
        ReflectionHelpers.setStaticField(FeatureStore.class, "instance", null);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Segments 0 to 3 are ososapi, index.php, api and sb_app, so segment 4 is the
                // endpoint; a request to .../sb_app/bd?token=ab12 is answered from
                // replies.get("bd").
                String endpoint = request.getRequestUrl().pathSegments().get(4);
                MockResponse reply = replies.get(endpoint);
                return reply != null ? reply : json("{\"ok\":false}");
            }
        });
        server.start();
        // UploadApi.getBaseUrl reads this property on each request, so every call in the test goes
        // to the mock.
        System.setProperty("middleware.api", server.url(PATH).toString());
    }

    @After
    public void tearDown() throws Exception {
        CameraManager.getInstance().release();
        server.shutdown();
    }

    private static MockResponse json(String body) {
        return new MockResponse().setBody(body);
    }

    private void start() {
        // Callbacks may run on other threads; adding to the blocking queue hands each event to the
        // test thread.
        Middleware.getInstance().init(context, "KEY", "SN1", "VID", "PID", new MiddlewareEventCallback() {
            public void onInit(int code) {
                events.add("init " + code);
            }

            public void onBeginLoadFeature() {
                events.add("begin");
            }

            public void onLoadProgressChange(int progress, int type) {
                events.add("progress " + progress + " " + type);
            }

            public void onClearFeature() {
                events.add("clear");
            }

            public void onUnbindDevice(boolean success, int err) {
                events.add("unbind " + success + " " + err);
            }
        });
    }

    private void expectEvent(String event) throws InterruptedException {
        // poll gives null after ten seconds, so a missing event fails as a mismatch against null.
        assertEquals(event, events.poll(10, TimeUnit.SECONDS));
    }

    private RecordedRequest request(String endpoint) throws InterruptedException {
        RecordedRequest request;
        // Requests to other endpoints are taken and dropped, since init's token and bd calls may
        // arrive first. A dropped request cannot be found by a later call.
        do {
            request = server.takeRequest(10, TimeUnit.SECONDS);
        } while (request != null && !request.getPath().startsWith(PATH + endpoint));
        assertTrue("no request to " + endpoint, request != null);
        return request;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times with 100 ms sleeps, about ten seconds, then asserts the condition
        // once more.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static SQLiteDatabase db() {
        return FeatureStore.getInstance().getWritableDatabase();
    }

    private static String query(String sql, String... args) {
        return DatabaseUtils.stringForQuery(db(), sql, args);
    }

    @Test
    public void initRequestsTokenThenBinds() throws Exception {
        replies.put("token", json("{\"ok\":true,\"token\":\"ab12\"}"));
        start();
        assertEquals("serial=SN1", request("token").getBody().readUtf8());
        assertTrue(request("bd").getPath().endsWith("bd?token=ab12"));
        // bd gets the default {"ok":false}, for which init reports 3 and the token is not kept.
        expectEvent("init 3");
        assertNull(TokenStore.getString("TOKEN"));
    }

    @Test
    public void learnSampleSavesRowsPictureAndUploads() throws Exception {
        start();
        // Puts a frame in the camera so saveFeature has a picture to save.
        CameraManagerTest.openWithFrame(context);
        Middleware.getInstance().saveFeature("cola", new float[]{0.5f, 1.25f}, true, true);
        String upload = request("upload").getBody().readUtf8();
        // The multipart body carries the sku field and the PNG bytes, whose signature contains the
        // letters PNG.
        assertTrue(upload.contains("cola") && upload.contains("PNG"));

        String fid = FeatureStore.getInstance().findFidBySku("cola");
        // Features are stored as comma-joined text, so {0.5f, 1.25f} becomes 0.5,1.25.
        assertEquals("0.5,1.25", query("SELECT FEATURE FROM FRESH WHERE ID=?", fid));
        String path = FeatureStore.getInstance().getPictureByFid(fid);
        assertTrue(path.startsWith(context.getExternalFilesDir("middleware_picture") + "/cola/"));
        byte[] png = Files.readAllBytes(new File(path).toPath());
        // A PNG file starts with byte 0x89 and then the letters PNG; ISO-8859-1 maps each byte to
        // one char, so bytes 1 to 3 read as PNG.
        assertEquals("PNG", new String(png, 1, 3, "ISO-8859-1"));
    }

    @Test
    public void uploadOnlyDeletesPictureAfterUpload() throws Exception {
        replies.put("upload", json("{\"ok\":true}"));
        start();
        CameraManagerTest.openWithFrame(context);
        // With null features and the first flag false, the test expects only an upload: no feature
        // row, and the picture file removed once the upload succeeds.
        Middleware.getInstance().saveFeature("tea", null, false, true);
        assertTrue(request("upload").getBody().readUtf8().contains("PNG"));
        File dir = new File(context.getExternalFilesDir("middleware_picture"), "tea");
        // The deletion follows the upload reply on a background thread, so the directory is polled
        // rather than checked once.
        waitFor(() -> dir.list().length == 0);
        assertEquals(0, FeatureStore.getInstance().countFeatures());
        assertTrue(FeatureStore.getInstance().getPictures(true).isEmpty());
    }

    @Test
    public void loadFeaturesReadsEveryRowInTwoHalves() throws Exception {
        start();
        // Each row's feature text starts with its own index, so a loaded row's first float names
        // the sku it must carry. 201, an odd count, cannot split evenly into the two halves.
        for (int i = 0; i < 201; i++) {
            FeatureStore.getInstance().saveFeature("sku" + i, "/p/" + i, i + ",0.5", 0f);
        }
        List<Integer> progress = new ArrayList<>();
        FeatureBatch batch = new BranchFeatureLoader().loadFeatures(progress::add);
        assertEquals(201, batch.features.size());
        for (FeatureInput input : batch.features) {
            int i = (int) input.features[0];
            assertEquals("sku" + i, input.sku);
            assertEquals(0.5f, input.features[1], 0f);
        }
        assertTrue(progress.contains(100));

        events.clear();
        // Through Middleware, the load is expected to report begin and then progress 100 with type
        // PROGRESS_LOAD.
        Middleware.getInstance().loadFeatures();
        expectEvent("begin");
        assertTrue(events.contains("progress 100 " + MiddlewareEventCallback.PROGRESS_LOAD));
        // When the worker cannot read a row (an empty feature), the caller still returns.
        FeatureStore.getInstance().saveFeature("empty", "/p/empty", "", 0f);
        // Runs on another thread with a ten-second limit, so a loader that never returns fails the
        // test instead of hanging it. The count stays 201, so the row with the empty feature is
        // left out of the batch.
        assertEquals(201, CompletableFuture.supplyAsync(() -> new BranchFeatureLoader().loadFeatures(null))
                .get(10, TimeUnit.SECONDS).features.size());
    }

    @Test
    public void manageLibrary() throws Exception {
        start();
        FeatureStore store = FeatureStore.getInstance();
        String a = String.valueOf(store.saveFeature("a", "/p/a", "1", 0f));
        String b1 = String.valueOf(store.saveFeature("b", "/p/b1", "2", 0f));
        String b2 = String.valueOf(store.saveFeature("b", "/p/b2", "3", 0f));
        String c = String.valueOf(store.saveFeature("c", "/p/c", "4", 0f));
        // With two rows for sku b, findFidBySku is expected to give the one saved first, b1.
        assertEquals(b1, store.findFidBySku("b"));

        // updateFeature replaces the feature text and sets the version, here to 2.
        store.updateFeature(a, "9,9", 2);
        assertEquals("9,9 2", query("SELECT FEATURE || ' ' || VERSION FROM FRESH WHERE ID=?", a));
        // updateSku takes the new sku first and the old one second, so c's row moves to d.
        store.updateSku("d", "c", false);
        assertEquals(c, store.findFidBySku("d"));
        assertNull(store.findFidBySku("c"));

        store.deleteFeature(b2);
        // After deleteFeature, getPictures(true) still lists b2's picture while getPictures(false)
        // does not, and getPictureStatus marks its path false. rebuildFeatures then drops it from
        // the true list as well.
        assertEquals(4, store.getPictures(true).size());
        assertEquals(3, store.getPictures(false).size());
        assertEquals(Boolean.FALSE, store.getPictureStatus().get("/p/b2"));
        assertEquals(Boolean.TRUE, store.getPictureStatus().get("/p/a"));
        store.rebuildFeatures();
        assertEquals(3, store.getPictures(true).size());

        // deleteById and deleteBySku remove the feature together with its picture entry, leaving
        // only c with its path and fid.
        store.deleteById(a);
        assertNull(store.getPictureByFid(a));
        store.deleteBySku("b");
        assertNull(store.findFidBySku("b"));
        List<FeatureItem> left = store.getPictures(true);
        assertEquals(1, left.size());
        assertEquals("c /p/c " + c, left.get(0).sku + " " + left.get(0).path + " " + left.get(0).fid);

        // clearPictures empties the picture list but keeps the feature row, which only
        // clearFeatures removes.
        store.clearPictures();
        assertTrue(store.getPictures(true).isEmpty());
        assertEquals(1, store.countFeatures());
        store.clearFeatures();
        assertEquals(0, store.countFeatures());

        store.saveFeature("e", "/p/e", "5", 0f);
        File dir = context.getExternalFilesDir("middleware_picture");
        new File(dir, "e").mkdirs();
        events.clear();
        // The checks after the clear event expect both tables empty and the sku folder gone.
        Middleware.getInstance().clearFeature();
        expectEvent("clear");
        assertEquals(0, store.countFeatures());
        assertTrue(store.getPictures(true).isEmpty());
        assertEquals(0, dir.list().length);
    }

    @Test
    public void statisticsUploadTodayAndEarlierDays() throws Exception {
        start();
        // The token request gets the default {"ok":false}, for which init reports 2.
        expectEvent("init 2");
        FeatureStore store = FeatureStore.getInstance();
        store.incrementCount();
        store.incrementCount();
        store.incrementSuccess();
        // An earlier day's row, added straight to RECORD, must also be uploaded.
        db().execSQL("INSERT INTO RECORD(TIME, COU, SUC) VALUES('2026-01-01', 5, 1)");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Replies are set only after init, so the upload must fetch a fresh token and send it on
        // the record query.
        replies.put("token", json("{\"ok\":true,\"token\":\"cd34\"}"));
        replies.put("record", json("{\"ok\":true}"));
        store.uploadPendingRecord();

        request("token");
        RecordedRequest first = request("record");
        assertTrue(first.getPath().endsWith("token=cd34"));
        // Today's record goes first, with its fields in uploadRecord's argument order and version
        // 1.
        assertTrue(first.getBody().readUtf8().startsWith("time=" + today + "&serial=SN1&version=1&appKey=KEY"));
        assertTrue(request("record").getBody().readUtf8().startsWith("time=2026-01-01"));
        // Once uploaded, the earlier day's row is expected to be deleted and today's row kept,
        // with 2 counts, 1 success and MISS 1.
        waitFor(() -> "1".equals(query("SELECT COUNT(*) FROM RECORD")));
        assertEquals(today + " 2 1 1", query("SELECT TIME || ' ' || COU || ' ' || SUC || ' ' || MISS FROM RECORD"));
    }

    @Test
    public void recordDaoRules() {
        start();
        RecordDao dao = new RecordDao();
        dao.incrementSuccess(db());
        // incrementSuccess creates no row when today has none; only incrementCount creates the
        // day's row.
        assertEquals("0", query("SELECT COUNT(*) FROM RECORD"));
        dao.incrementCount(db());
        assertEquals(1, dao.queryPending(db()).getCount());
        dao.markUploaded(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), db());
        // Once today's row is marked uploaded, queryPending returns null rather than an empty
        // cursor.
        assertNull(dao.queryPending(db()));
    }

    @Test
    public void activateThenUnbind() throws Exception {
        replies.put("token", json("{\"ok\":true,\"token\":\"ab12\"}"));
        // A bind reply with data code 100 is expected to make init report 0.
        replies.put("bd", json("{\"ok\":true,\"data\":{\"code\":\"100\"}}"));
        replies.put("jh", json("{\"ok\":true}"));
        replies.put("jb", json("{\"ok\":true}"));
        start();
        expectEvent("init 0");
        DeviceActivator activator = Middleware.getInstance().getDeviceActivator();
        activator.activate("CODE", "Store", "Ann", "555", TokenStore.getString("TOKEN"));
        // activate's third argument reaches the person field and its fourth the tel field.
        assertEquals("serial=SN1&code=CODE&store=Store&tel=555&person=Ann", request("jh").getBody().readUtf8());
        expectEvent("init 0");
        activator.unbindDevice();
        // Unbinding uses the token stored from the token reply, reports success and is followed by
        // another init 0.
        assertTrue(request("jb").getPath().endsWith("jb?token=ab12"));
        expectEvent("unbind true 0");
        expectEvent("init 0");
        // Even with bind answered by HTTP 500, unbinding is expected to report success.
        replies.put("bd", new MockResponse().setResponseCode(500));
        activator.unbindDevice();
        expectEvent("unbind true 0");
    }

    @Test
    public void deviceActivatorResultCodes() throws Exception {
        start();
        expectEvent("init 2");
        DeviceActivator activator = Middleware.getInstance().getDeviceActivator();
        // The first unbind, with the token request still answered {"ok":false}, is expected to
        // fail with 12.
        activator.unbindDevice();
        expectEvent("unbind false 12");

        // HTTP 500 answers give code 4, whether they come from bd, from jb, or from the token
        // request made when no TOKEN is stored.
        replies.put("bd", new MockResponse().setResponseCode(500));
        activator.bindDevice("t");
        expectEvent("init 4");
        replies.put("jb", new MockResponse().setResponseCode(500));
        TokenStore.putString("TOKEN", "t");
        activator.unbindDevice();
        expectEvent("unbind false 4");
        TokenStore.remove("TOKEN");
        replies.put("token", new MockResponse().setResponseCode(500));
        activator.unbindDevice();
        expectEvent("unbind false 4");

        // A bind reply with data code 200 gives init 1, with or without the token and server_date
        // fields.
        replies.put("bd", json("{\"ok\":true,\"data\":{\"code\":\"200\",\"token\":\"0aff\",\"server_date\":\"2020-01-01 00:00:00\"}}"));
        activator.bindDevice("t");
        expectEvent("init 1");
        replies.put("bd", json("{\"ok\":true,\"data\":{\"code\":\"200\"}}"));
        activator.bindDevice("t");
        expectEvent("init 1");

        activator.activate("CODE", "Store", "Ann", "555", "t");
        // jh answered with the default {"ok":false} gives init 7.
        expectEvent("init 7");
        replies.remove("jb");
        TokenStore.putString("TOKEN", "t");
        activator.unbindDevice();
        // A 200 reply of {"ok":false} from jb gives 5, unlike the 4 given for HTTP 500.
        expectEvent("unbind false 5");
    }

    @Test
    public void upgradeFromVersion2KeepsRows() {
        // Builds a version-2 database by hand before FeatureStore.init opens it, so init must
        // upgrade it in place.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("middleware.db"), null);
        old.execSQL("CREATE TABLE FRESH(ID INTEGER PRIMARY KEY AUTOINCREMENT,FEATURE TEXT,CATEGORY TEXT,SCORES TEXT)");
        old.execSQL("CREATE TABLE PIC(ID INTEGER PRIMARY KEY AUTOINCREMENT,PATH TEXT,SKU TEXT)");
        old.execSQL("INSERT INTO FRESH(FEATURE, CATEGORY) VALUES('1,2', 'old')");
        old.execSQL("INSERT INTO PIC(PATH, SKU) VALUES('/p/old', 'old')");
        old.setVersion(2);
        old.close();
        FeatureStore.init(context);
        // The upgrade is expected to keep the old rows. FRESH gains a TIME column left null and a
        // VERSION column of 0, and PIC gains a FID column left null. A RECORD table is added,
        // whose first count leaves MISS at 0.
        assertEquals("1,2 0", query("SELECT FEATURE || ' ' || VERSION FROM FRESH WHERE TIME IS NULL AND CATEGORY='old'"));
        assertEquals("/p/old", query("SELECT PATH FROM PIC WHERE FID IS NULL"));
        FeatureStore.getInstance().incrementCount();
        assertEquals("1 0", query("SELECT COU || ' ' || MISS FROM RECORD"));
    }
}
