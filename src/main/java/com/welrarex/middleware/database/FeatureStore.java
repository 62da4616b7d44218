/*
 * Process-wide access to the SQLite database that holds feature vectors in FRESH, their image
 * paths in PIC (linked to a FRESH id through FID) and per-day counts in RECORD. init must run with
 * a Context before getInstance returns anything but null. Most methods open the database and hand
 * it to one of three DAOs; saveFeature and rebuildFeatures wrap their steps in a transaction.
 * uploadPendingRecord and the shared listener form a loop that fetches a token when none is stored
 * and sends pending day records one at a time.
 */
package com.welrarex.middleware.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.storage.TokenStore;
import com.welrarex.middleware.bean.FeatureBatch;
import com.welrarex.middleware.bean.FeatureItem;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.bean.OsTokenResult;
import com.welrarex.middleware.bean.UploadRecord;
import com.welrarex.middleware.core.LogcatManager;
import com.welrarex.middleware.core.MiddlewareImpl;
import com.welrarex.middleware.network.ErrorInfo;
import com.welrarex.middleware.network.ResultListener;
import com.welrarex.middleware.network.UploadApi;
import com.welrarex.middleware.ActionType;
import com.welrarex.middleware.utils.FileUtil;
import com.welrarex.middleware.utils.JsonUtil;

import java.util.List;
import java.util.Map;

public class FeatureStore {

    private static FeatureStore instance;
    private DatabaseHelper dbHelper;
    private final FeatureDao featureDao;
    private final PictureDao pictureDao;
    private final RecordDao recordDao;

    public static FeatureStore getInstance() {
        return instance;
    }

    /**
     * Only the first call creates the store; later calls, even with another Context, are ignored.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new FeatureStore(context);
        }
    }

    public FeatureStore(Context context) {
        dbHelper = new DatabaseHelper(context);
        featureDao = new FeatureDao();
        pictureDao = new PictureDao();
        recordDao = new RecordDao();
    }

    //关闭
    public void close(){
        dbHelper.close();
    }

    public void rebuildFeatures() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // If either step throws, setTransactionSuccessful is skipped and endTransaction rolls
        // back, leaving the picture table as it was.
        db.beginTransaction();
        try {
            // The ids of the feature rows still present are handed to cleanUp together with the
            // same database, so both steps share one transaction.
            List<String> ids = featureDao.queryIds(db);
            pictureDao.cleanUp(db, ids);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public void clearPictures() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        pictureDao.deleteAll(db);
    }

    public void clearFeatures() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        featureDao.deleteAll(db);
    }

    public void clearAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        featureDao.deleteAll(db);
        pictureDao.deleteAll(db);
        // Removes the picture folder under the app's external files directory and then recreates
        // it empty, so later image saves still have a place to write.
        FileUtil.deleteDir(dbHelper.context.getExternalFilesDir(null).getPath() + "/" + "middleware_picture");
        FileUtil.createDir(dbHelper.context.getExternalFilesDir("middleware_picture").getPath());
    }

    public void deleteBySku(String sku) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        featureDao.deleteBySku(db, sku);
        pictureDao.deleteBySku(db, sku);
    }

    public void deleteById(String id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        featureDao.deleteById(db, id);
        pictureDao.deleteById(db, id);
    }

    public String findFidBySku(String sku) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return featureDao.findIdBySku(db, sku);
    }

    public void deleteFeature(String id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        featureDao.deleteById(db, id);
    }

    public long saveFeature(String sku, String imgPath, String features, float layoutScores) {
        // fid starts at -1 and stays there when the feature insert throws; the picture row stores
        // the new feature id as text, which is what ties PIC to FRESH.
        long fid = -1;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            //保存特征
            fid = featureDao.insert(sku, features, layoutScores, db);
            //保存图库
            pictureDao.insert(sku, String.valueOf(fid), imgPath, db, layoutScores);
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            db.endTransaction();
        }
        return fid;
    }

    public SQLiteDatabase getWritableDatabase() {
        return dbHelper.getWritableDatabase();
    }

    public void updateFeature(String id, String feature, int version) {
        featureDao.update(id, feature, version, getWritableDatabase());
    }

    public int countFeatures() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return featureDao.count(db);
    }

    /**
     * count is the number of rows to read and pos the starting offset, as BranchFeatureLoader
     * passes them.
     */
    public void loadFeatureBatch(FeatureBatch batch, int count, int pos) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        featureDao.load(db, batch, count, pos);
    }

    public List<FeatureItem> getPictures(boolean contain) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return pictureDao.query(db, contain);
    }

    public Map<String, Boolean> getPictureStatus() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return pictureDao.queryStatus(db);
    }

    public String getPictureByFid(String fid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return pictureDao.findPathByFid(db, fid);
    }


    /**
     * 记录计数
     */
    public void incrementCount() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        recordDao.incrementCount(db);
    }

    /**
     * 记录成功数
     */
    public void incrementSuccess() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        recordDao.incrementSuccess(db);
    }

    /**
     * 上传数据
     */
    public void uploadPendingRecord() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Only the first pending row is sent per call; after each successful upload the listener
        // calls back here, so rows drain one by one until queryPending returns null.
        UploadRecord uploadRecord = recordDao.queryPending(db);
        if (uploadRecord != null) {
            Log.e("TTTTT", "uploadRecord " + uploadRecord.getTime());
            MiddlewareImpl middleware = (MiddlewareImpl) Middleware.getInstance();
            String token = TokenStore.getString("TOKEN");
            // Without a stored token nothing is sent now: a token is requested, and on success the
            // listener stores it and calls this method again.
            if (token == null) {
                UploadApi.requestToken(middleware.getDeviceSerial(), ActionType.TOKEN_DEVICE, listener);
            } else {
                UploadApi.uploadRecord(token, uploadRecord.getTime(), middleware.getDeviceSerial(),
                        middleware.getFeatureSearcher().getVersion(), middleware.getAppKey(),
                        middleware.getAppVersion(), uploadRecord.getCount(), uploadRecord.getSuccess(), listener);
            }
        }
    }


    /**
     * Shared by token and record requests and told apart by ActionType; for records it takes the
     * day of the sent row from the TIME extra.
     */
    private ResultListener<String> listener = new ResultListener<String>() {
        @Override
        public void onSuccess(String json, ActionType action, Map<String, String> extras) {
            if (action == ActionType.RECORD) {
                OsBaseResult result = JsonUtil.fromJson(json, OsBaseResult.class);
                if (result != null && result.ok) {
                    String time = extras.get("TIME");
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    // Today's row is kept and flagged, an older day's row is deleted, and then the
                    // next pending row is sent.
                    recordDao.markUploaded(time, db);
                    uploadPendingRecord();
                } else {
                    // A rejected record drops the stored token, so the next uploadPendingRecord
                    // requests a fresh one; nothing is retried from here.
                    TokenStore.remove("TOKEN");
                }
            } else if (action == ActionType.TOKEN_DEVICE) {
                OsTokenResult result = JsonUtil.fromJson(json, OsTokenResult.class);
                if (result != null && result.ok) {
                    TokenStore.putString("TOKEN", result.token);
                    uploadPendingRecord();
                }
            }
        }

        @Override
        public void onFailure(String tag, ActionType action, ErrorInfo e) {
            // Failures are only logged, and the pending row stays in RECORD for a later call to
            // pick up.
            LogcatManager.printLogcat("url=%s , action=%s , err=%s", tag, action.name(), e == null ? "fail" : e.getMessage());
        }
    };

    public void updateSku(String newSku, String oldSku, boolean distinct) {
        featureDao.updateSku(dbHelper.getWritableDatabase(), newSku, oldSku);
    }


    static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DB_NAME = "middleware.db";
        Context context;

        public DatabaseHelper(Context context) {
            // Schema version 7; raising it makes onUpgrade run on databases created at a lower
            // version.
            super(context, DB_NAME, null, 7);
            this.context = context;
        }

        /**
         * 判断数据库的表是否存在
         *
         * @param tableName 表名
         * @param mDBHelper DBHelper
         * @return 是否存在
         */
        private boolean tableExists(String tableName, SQLiteOpenHelper mDBHelper) {
            if (tableName == null) {
                return false;
            }
            SQLiteDatabase db = null;
            Cursor cursor = null;
            boolean result = false;
            try {
                db = mDBHelper.getReadableDatabase();
                // Counts sqlite_master rows of type table with the given name; any error is
                // swallowed and reported as the table not existing.
                String sql = "select count(*) as c from Sqlite_master  where type ='table' and name =? ";
                cursor = db.rawQuery(sql, new String[]{tableName.trim()});
                if (cursor.moveToNext()) {
                    int count = cursor.getInt(0);
                    if (count > 0) {
                        result = true;
                    }
                }
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // New databases get the full version-7 schema here, so onUpgrade only runs for
            // databases created at a lower version.
            db.execSQL("CREATE TABLE FRESH(ID INTEGER PRIMARY KEY AUTOINCREMENT,FEATURE TEXT,CATEGORY TEXT,SCORES TEXT,TIME TEXT,VERSION INTEGER DEFAULT 0);");
            db.execSQL("CREATE TABLE PIC(ID INTEGER PRIMARY KEY AUTOINCREMENT,PATH TEXT,SKU TEXT,FID TEXT);");
            db.execSQL("CREATE TABLE RECORD(ID INTEGER PRIMARY KEY AUTOINCREMENT,TIME TEXT,COU TEXT,SUC TEXT,MISS CHAR(1) DEFAULT 0);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Steps are cumulative: a version-4 database runs the blocks for below 5, 6 and 7,
            // adding FRESH.TIME, FRESH.VERSION and RECORD.MISS in that order.
            if (oldVersion < 3) {
                if (!tableExists("RECORD", this)) {
                    db.execSQL("CREATE TABLE RECORD(ID INTEGER PRIMARY KEY AUTOINCREMENT,TIME TEXT,COU TEXT,SUC TEXT);");
                }
            }
            if (oldVersion < 4) {
                db.execSQL("ALTER TABLE 'PIC' ADD 'FID' TEXT");
            }
            if (oldVersion < 5) {
                db.execSQL("ALTER TABLE 'FRESH' ADD 'TIME' TEXT");
            }
            // Any SQL error from this ALTER, such as a VERSION column that already exists, is
            // printed and the upgrade goes on.
            if (oldVersion < 6) {
                try {
                    db.execSQL("ALTER TABLE 'FRESH' ADD 'VERSION' INTEGER DEFAULT 0");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (oldVersion < 7) {
                // Existing rows get MISS 0, so they count as pending for upload.
                db.execSQL("ALTER TABLE 'RECORD' ADD 'MISS' CHAR(1) DEFAULT 0");
            }
        }
    }
}
