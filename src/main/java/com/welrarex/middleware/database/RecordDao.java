/*
 * Keeps one RECORD row per day, keyed by the local date formatted as yyyy-MM-dd, counting attempts
 * in COU and successes in SUC and tracking upload state in MISS. MISS 0 on today's row means its
 * counts changed since the last upload, and 1 means they were sent. Rows from earlier days stay
 * pending until uploaded, then are deleted.
 */
package com.welrarex.middleware.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welrarex.middleware.bean.UploadRecord;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordDao {

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    String today() {
        return dateFormat.format(new Date());
    }

    public void incrementCount(SQLiteDatabase db) {
        String today = today();
        Cursor cursor = db.query("RECORD", new String[]{"COU"}, "TIME=?", new String[]{today}, null, null, null);
        // Each increment resets MISS to 0, so today's row is sent again with the new count. The
        // first call of a day inserts a row starting at 1, and MISS takes its column default of 0.
        if (cursor.moveToFirst()) {
            int c = cursor.getInt(0);
            c++;
            ContentValues values = new ContentValues();
            values.put("COU", c);
            values.put("MISS", 0);
            db.update("RECORD", values, "TIME=?", new String[]{today});
        } else {
            ContentValues values = new ContentValues();
            values.put("TIME", today);
            values.put("COU", 1);
            values.put("SUC", 0);
            db.insert("RECORD", null, values);
        }
        cursor.close();
    }


    public void incrementSuccess(SQLiteDatabase db) {
        String today = today();
        Cursor cursor = db.query("RECORD", new String[]{"SUC"}, "TIME=?", new String[]{today}, null, null, null);
        // Nothing is counted when today has no row yet, so a success only counts after an
        // incrementCount earlier that day.
        if (cursor.moveToFirst()) {
            int c = cursor.getInt(0);
            c++;
            ContentValues values = new ContentValues();
            values.put("SUC", c);
            values.put("MISS", 0);
            db.update("RECORD", values, "TIME=?", new String[]{today});
        }
        cursor.close();
    }


    public UploadRecord queryPending(SQLiteDatabase db) {
        UploadRecord uploadRecord = null;
        // Matches today's row while its MISS is 0, and any earlier day's row whatever its MISS, so
        // a row flagged as uploaded is still sent once more after its day ends and is then
        // deleted.
        Cursor cursor = db.query("RECORD", new String[]{"*"}, "MISS=? or TIME!=?", new String[]{"0", today()}, null, null, null);
        if (cursor.moveToFirst()) {
            uploadRecord = new UploadRecord();
            uploadRecord.setTime(cursor.getString(cursor.getColumnIndex("TIME")));
            uploadRecord.setCount(cursor.getInt(cursor.getColumnIndex("COU")));
            uploadRecord.setSuccess(cursor.getInt(cursor.getColumnIndex("SUC")));
        }
        cursor.close();
        return uploadRecord;
    }

    public void markUploaded(String time, SQLiteDatabase db) {
        // time comes from the uploaded row; if the day has rolled over since it was read, the row
        // is deleted instead of flagged.
        if (TextUtils.equals(time, today())) {
            ContentValues values = new ContentValues();
            values.put("MISS", 1);
            db.update("RECORD", values, "TIME=?", new String[]{time});
        } else {
            db.delete("RECORD", "TIME=?", new String[]{time});
        }
    }
}
