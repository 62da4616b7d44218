/*
 * Reads and writes the FRESH table through a database the caller supplies, with no transaction of
 * its own, so any rollback belongs to the caller. insert stores the sku, the features text, the
 * score as text and the current time. ID lookups and paged loads are ordered by ID. load parses
 * each FEATURE back into floats and adds it to a FeatureBatch, which reports progress as rows
 * arrive.
 */
package com.welrarex.middleware.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrarex.middleware.bean.FeatureBatch;
import com.welrarex.middleware.bean.FeatureInput;
import com.welrarex.middleware.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * FRESH: one row a learnt feature, FEATURE comma-joined floats, CATEGORY the sku.
 */
public class FeatureDao {

    /**
     * Returns the new ID; throws on failure so that the caller's transaction rolls back.
     */
    public long insert(String sku, String features, float layoutScores, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("FEATURE", features);
        values.put("CATEGORY", sku);
        // The score is kept as text, so 0.5f is stored as "0.5".
        values.put("SCORES", String.valueOf(layoutScores));
        values.put("TIME", String.valueOf(TimeUtil.getCurrentDateMillis()));
        // insertOrThrow throws SQLException on failure where insert would return -1.
        return db.insertOrThrow("FRESH", null, values);
    }

    public void deleteBySku(SQLiteDatabase db, String sku) {
        // Touches only FRESH; PIC rows for the same sku stay.
        db.delete("FRESH", "CATEGORY=?", new String[]{sku});
    }

    public void deleteById(SQLiteDatabase db, String id) {
        db.delete("FRESH", "ID=?", new String[]{id});
    }

    public void deleteAll(SQLiteDatabase db) {
        db.delete("FRESH", null, null);
    }

    public String findIdBySku(SQLiteDatabase db, String sku) {
        List<String> ids = queryIds(db, "CATEGORY=?", new String[]{sku});
        // The lowest ID, since queryIds orders by ID; null when the sku has no row.
        return ids.isEmpty() ? null : ids.get(0);
    }

    public List<String> queryIds(SQLiteDatabase db) {
        return queryIds(db, null, null);
    }

    private List<String> queryIds(SQLiteDatabase db, String selection, String[] args) {
        List<String> ids = new ArrayList<>();
        // IDs are read as strings, the form PIC.FID and FeatureInput.id use.
        Cursor cursor = db.query("FRESH", new String[]{"ID"}, selection, args, null, null, "ID");
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(0));
        }
        cursor.close();
        return ids;
    }

    public void update(String id, String feature, int version, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("FEATURE", feature);
        values.put("VERSION", version);
        db.update("FRESH", values, "ID=?", new String[]{id});
    }

    public int count(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM FRESH", null);
        // COUNT(*) always yields exactly one row, so moveToFirst always succeeds here.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Reads limit rows from offset, by ID, into the batch.
     */
    public void load(SQLiteDatabase db, FeatureBatch batch, int limit, int offset) {
        Cursor cursor = db.query("FRESH", new String[]{"CATEGORY", "FEATURE", "ID"}, null, null, null, null,
                "ID", offset + "," + limit);
        while (cursor.moveToNext()) {
            // Column 1 is FEATURE: "0.1,0.2" becomes {0.1f, 0.2f}, while an empty value splits to
            // one empty part and parseFloat throws NumberFormatException.
            String[] parts = cursor.getString(1).split(",");
            float[] features = new float[parts.length];
            for (int i = 0; i < parts.length; i++) {
                features[i] = Float.parseFloat(parts[i]);
            }
            batch.add(new FeatureInput(cursor.getString(0), features, cursor.getString(2)));
        }
        cursor.close();
    }

    public void updateSku(SQLiteDatabase db, String newSku, String oldSku) {
        ContentValues values = new ContentValues();
        values.put("CATEGORY", newSku);
        // Renames every row of oldSku; when none exist nothing changes.
        db.update("FRESH", values, "CATEGORY=?", new String[]{oldSku});
    }
}
