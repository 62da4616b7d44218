package com.welrarex.middleware.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrarex.middleware.bean.FeatureItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * PIC: one row a picture, FID the FRESH row it was learnt with.
 */
public class PictureDao {
    /**
     * Each PIC row by ID, with FRESH's ID where its feature row still stands (else null).
     */
    private static final String JOINED = "SELECT PIC.SKU, PIC.PATH, PIC.FID, FRESH.ID FROM PIC"
            + " LEFT JOIN FRESH ON FRESH.ID = PIC.FID ORDER BY PIC.ID";

    /**
     * PIC has no score column, so layoutScores is not stored. Throws on failure.
     */
    public void insert(String sku, String fid, String path, SQLiteDatabase db, float layoutScores) {
        ContentValues values = new ContentValues();
        values.put("SKU", sku);
        values.put("FID", fid);
        values.put("PATH", path);
        // Throws so that the caller's transaction rolls back.
        db.insertOrThrow("PIC", null, values);
    }

    public void deleteBySku(SQLiteDatabase db, String sku) {
        db.delete("PIC", "SKU=?", new String[]{sku});
    }

    public void deleteById(SQLiteDatabase db, String featureId) {
        // Matches on FID, so every picture of that feature row is deleted.
        db.delete("PIC", "FID=?", new String[]{featureId});
    }

    public void deleteAll(SQLiteDatabase db) {
        db.delete("PIC", null, null);
    }

    /**
     * Deletes the rows whose FID is not among ids.
     */
    public void cleanUp(SQLiteDatabase db, List<String> ids) {
        // A row with a null FID is deleted unless ids holds null.
        Set<String> keep = new HashSet<>(ids);
        // IDs are collected first and deleted after the cursor closes, so no rows are deleted
        // while the cursor is being read.
        List<String> stale = new ArrayList<>();
        Cursor cursor = db.query("PIC", new String[]{"ID", "FID"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            if (!keep.contains(cursor.getString(1))) {
                stale.add(cursor.getString(0));
            }
        }
        cursor.close();
        for (String id : stale) {
            db.delete("PIC", "ID=?", new String[]{id});
        }
    }

    /**
     * Every row when contain, else only the rows whose feature row still stands.
     */
    public List<FeatureItem> query(SQLiteDatabase db, boolean contain) {
        List<FeatureItem> items = new ArrayList<>();
        Cursor cursor = db.rawQuery(JOINED, null);
        while (cursor.moveToNext()) {
            // Column 3 is null when the LEFT JOIN found no FRESH row.
            if (contain || !cursor.isNull(3)) {
                FeatureItem item = new FeatureItem();
                item.sku = cursor.getString(0);
                item.path = cursor.getString(1);
                item.fid = cursor.getString(2);
                items.add(item);
            }
        }
        cursor.close();
        return items;
    }

    /**
     * Each PATH, and whether its feature row still stands.
     */
    public Map<String, Boolean> queryStatus(SQLiteDatabase db) {
        Map<String, Boolean> status = new LinkedHashMap<>();
        Cursor cursor = db.rawQuery(JOINED, null);
        while (cursor.moveToNext()) {
            // When a PATH repeats, the last row's status wins and the key keeps its first
            // position.
            status.put(cursor.getString(1), !cursor.isNull(3));
        }
        cursor.close();
        return status;
    }

    public String findPathByFid(SQLiteDatabase db, String fid) {
        // When several pictures share a fid, the one with the lowest ID is returned.
        Cursor cursor = db.query("PIC", new String[]{"PATH"}, "FID=?", new String[]{fid}, null, null, "ID");
        String path = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return path;
    }
}
