/*
 * Stores BLE sensor readings in SQLite and tracks whether each has been uploaded. insert saves a
 * record with its own uploaded flag. getUnuploadedRecords returns pending rows oldest first by id,
 * and markAsUploaded flags them with a time and an optional batch id. deleteOlderThan removes only
 * uploaded rows. trimUnuploadedTo bounds the pending backlog by dropping its oldest rows. A
 * temperature of -999 or lower marks a reading without data: the recent-lookup methods ignore such
 * rows and cleanupInvalidRecords deletes them. Every public method is synchronized on the
 * instance.
 */
package com.taldazo.tmr.app.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SensorRecordDao {

    private static final String TABLE = "ble_sensor_records";
    /** 未上传记录上限：超过时裁剪最旧的，保证新数据不会丢 */
    public static final int UNUPLOADED_CAP = 20000;
    /**
     * Largest number of ids placed in one IN list per delete in trimUnuploadedTo.
     */
    private static final int CHUNK_DELETE_IDS = 500;
    private final DbHelper dbHelper;

    public SensorRecordDao(Context context) {
        this.dbHelper = DbHelper.getInstance(context);
    }

    /**
     * nsid and dqzl are not written. uploaded_at and batch_id are left out when unset, so the
     * table's defaults apply. Returns the new row id, or -1 if the insert fails.
     */
    public synchronized long insert(SensorRecord r) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("address", r.address);
        cv.put("name", r.name);
        cv.put("battery", r.battery);
        cv.put("temperature", r.temperature);
        cv.put("humidity", r.humidity);
        cv.put("rssi", r.rssi);
        cv.put("distance", r.distance);
        cv.put("dwjd", r.dwjd);
        cv.put("dwwd", r.dwwd);
        cv.put("created_at", r.createdAt);
        cv.put("uploaded", r.uploaded);
        if (r.uploadedAt > 0) cv.put("uploaded_at", r.uploadedAt);
        if (r.batchId != null) cv.put("batch_id", r.batchId);
        return db.insert(TABLE, null, cv);
    }

    public synchronized List<SensorRecord> getUnuploadedRecords(int limit) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<SensorRecord> list = new ArrayList<>();
        // Ordered by id ascending, so the oldest pending rows are returned first.
        Cursor cursor = db.query(TABLE, null,
                "uploaded=0", null, null, null, "id ASC", String.valueOf(limit));
        while (cursor.moveToNext()) {
            list.add(readRecord(cursor));
        }
        cursor.close();
        return list;
    }

    public synchronized boolean hasRecentRecord(String address, long intervalMillis) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Only rows strictly newer than the cutoff count. With interval 60000 and now 1,000,000,
        // the cutoff is 940,000, and a row at exactly 940,000 is not counted.
        long cutoff = System.currentTimeMillis() - intervalMillis;
        Cursor cursor = db.rawQuery(
                "SELECT COUNT(*) FROM " + TABLE
                        + " WHERE address=? AND created_at>? AND temperature>-999",
                new String[]{address, String.valueOf(cutoff)});
        boolean exists = false;
        if (cursor.moveToFirst()) {
            exists = cursor.getInt(0) > 0;
        }
        cursor.close();
        return exists;
    }

    public synchronized void markAsUploaded(List<Long> ids, String batchId) {
        if (ids == null || ids.isEmpty()) return;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        // Ids are joined into an inline list such as "3,7,9"; they are Long values, so only
        // numbers enter the SQL.
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(ids.get(i));
        }
        ContentValues cv = new ContentValues();
        cv.put("uploaded", 1);
        cv.put("uploaded_at", now);
        // A null batchId leaves any existing batch_id on these rows unchanged.
        if (batchId != null) cv.put("batch_id", batchId);
        db.update(TABLE, cv, "id IN (" + sb.toString() + ")", null);
    }

    public synchronized void deleteOlderThan(long cutoffMillis) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Requires uploaded = 1, so pending data is never removed by age, however old it is.
        db.delete(TABLE, "created_at < ? AND uploaded = 1",
                new String[]{String.valueOf(cutoffMillis)});
    }

    public synchronized int countUnuploaded() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE uploaded=0", null);
        int count = 0;
        if (cursor.moveToFirst()) count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * 未上传记录裁剪：超过 keepLimit 时删除最旧的记录，保证新数据不丢失
     * @return 实际删除条数
     */
    public synchronized int trimUnuploadedTo(int keepLimit) {
        // A keepLimit of zero or less trims nothing rather than deleting every pending row.
        if (keepLimit <= 0) return 0;
        // Calls the synchronized countUnuploaded while holding the same lock; Java monitors are
        // reentrant, so this does not block.
        int total = countUnuploaded();
        int excess = total - keepLimit;
        if (excess <= 0) {
            return 0;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deleted = 0;
        while (excess > 0) {
            // Example: 21,200 pending with keepLimit 20,000 gives an excess of 1,200, removed in
            // chunks of 500, 500 and 200.
            int chunk = Math.min(CHUNK_DELETE_IDS, excess);
            List<Long> ids = new ArrayList<>();
            Cursor c = db.query(TABLE, new String[]{"id"}, "uploaded=0", null, null, null, "id ASC", String.valueOf(chunk));
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
            c.close();
            if (ids.isEmpty()) break;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ids.size(); i++) {
                if (i > 0) sb.append(",");
                sb.append(ids.get(i));
            }
            // Repeats uploaded=0 so a row flagged as uploaded after the id query is not deleted.
            int d = db.delete(TABLE, "id IN (" + sb.toString() + ") AND uploaded=0", null);
            deleted += d;
            // Reduced by the requested chunk, not by rows actually deleted, so the loop ends after
            // at most the original excess.
            excess -= chunk;
            // Fewer ids than requested means no pending rows remain, so the loop stops early.
            if (ids.size() < chunk) break;
        }
        if (deleted > 0) {
            Log.i("SensorRecordDao", "未上传记录超上限裁剪: 保留最新" + keepLimit + "条, 删除最旧" + deleted + "条(裁剪前未上传" + total + "条)");
        }
        return deleted;
    }

    public synchronized void cleanupInvalidRecords() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deleted = db.delete(TABLE,
                "temperature <= -999 OR temperature IS NULL",
                null);
        if (deleted > 0) {
            Log.i("SensorRecordDao", "清理无效记录: " + deleted + "条");
        }
    }

    public synchronized void deleteAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE, null, null);
    }

    public synchronized SensorRecord getLatestByAddress(String address, long withinMillis) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        long cutoff = System.currentTimeMillis() - withinMillis;
        // Takes the newest valid reading inside the window. Returns null when there is none.
        Cursor cursor = db.query(TABLE, null,
                "address=? AND created_at>? AND temperature>-999",
                new String[]{address, String.valueOf(cutoff)},
                null, null, "created_at DESC", "1");
        SensorRecord r = null;
        if (cursor.moveToFirst()) {
            r = readRecord(cursor);
        }
        cursor.close();
        return r;
    }

    private SensorRecord readRecord(Cursor cursor) {
        SensorRecord r = new SensorRecord();
        // Cursor getters read NULL as 0 for numbers and as null for strings, so a missing
        // uploaded_at becomes 0. nsid and dqzl are not read and stay null.
        r.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        r.address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
        r.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        r.battery = cursor.getInt(cursor.getColumnIndexOrThrow("battery"));
        r.temperature = cursor.getFloat(cursor.getColumnIndexOrThrow("temperature"));
        r.humidity = cursor.getFloat(cursor.getColumnIndexOrThrow("humidity"));
        r.rssi = cursor.getInt(cursor.getColumnIndexOrThrow("rssi"));
        r.distance = cursor.getDouble(cursor.getColumnIndexOrThrow("distance"));
        r.dwjd = cursor.getString(cursor.getColumnIndexOrThrow("dwjd"));
        r.dwwd = cursor.getString(cursor.getColumnIndexOrThrow("dwwd"));
        r.uploaded = cursor.getInt(cursor.getColumnIndexOrThrow("uploaded"));
        r.uploadedAt = cursor.getLong(cursor.getColumnIndexOrThrow("uploaded_at"));
        r.createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"));
        r.batchId = cursor.getString(cursor.getColumnIndexOrThrow("batch_id"));
        return r;
    }
}
