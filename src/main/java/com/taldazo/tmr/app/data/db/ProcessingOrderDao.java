/*
 * Caches order maps in the processingorder SQLite table, one row per map. saveAll copies selected
 * keys into their own columns and also stores the whole map as JSON. Every read rebuilds maps from
 * that JSON alone, so the columns serve only for filtering and sorting. Each save stamps
 * updated_at, which both the read order and deleteBeforeToday rely on. Public methods are
 * synchronized on the DAO instance.
 */
package com.taldazo.tmr.app.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessingOrderDao {

    private static final String TABLE = "processingorder";

    private static final String COL_RLID = "rlid";
    private static final String COL_MXID = "mxid";
    private static final String COL_SPMC = "spmc";
    private static final String COL_RLBH = "rlbh";
    private static final String COL_SPSL = "spsl";
    private static final String COL_JGSL = "jgsl";
    private static final String COL_DJGS = "djgs";
    private static final String COL_RLRQ = "rlrq";
    private static final String COL_JGZT = "jgzt";
    private static final String COL_DATA_JSON = "data_json";
    private static final String COL_UPDATED_AT = "updated_at";

    private final DbHelper dbHelper;
    private final Gson gson = new Gson();
    /**
     * Type token lets Gson read data_json back as Map<String, Object>; JSON numbers then come back
     * as Double, so a saved 5 is read as 5.0.
     */
    private final Type mapType = new TypeToken<Map<String, Object>>() {}.getType();

    public ProcessingOrderDao(Context context) {
        this.dbHelper = DbHelper.getInstance(context.getApplicationContext());
    }

    public synchronized void saveAll(List<Map<String, Object>> orders) {
        if (orders == null || orders.isEmpty()) {
            return;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // One transaction covers the batch: an exception from any insert skips
        // setTransactionSuccessful, so endTransaction rolls every row back.
        db.beginTransaction();
        try {
            long now = System.currentTimeMillis();
            for (Map<String, Object> order : orders) {
                ContentValues cv = new ContentValues();
                // str stores a missing or null key as an empty string rather than SQL NULL, and
                // any other value by toString, so 12.5 becomes "12.5".
                cv.put(COL_RLID, str(order.get("rlid")));
                cv.put(COL_MXID, str(order.get("mxid")));
                cv.put(COL_SPMC, str(order.get("spmc")));
                cv.put(COL_RLBH, str(order.get("rlbh")));
                cv.put(COL_SPSL, str(order.get("spsl")));
                cv.put(COL_JGSL, str(order.get("jgsl")));
                cv.put(COL_DJGS, str(order.get("djgs")));
                cv.put(COL_RLRQ, str(order.get("rlrq")));
                cv.put(COL_JGZT, str(order.get("jgzt")));
                cv.put(COL_DATA_JSON, gson.toJson(order));
                cv.put(COL_UPDATED_AT, now);
                // CONFLICT_REPLACE removes any row that clashes with a unique or primary-key
                // constraint and inserts this one, so a resaved order overwrites the old row and
                // gets a fresh updated_at.
                db.insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized ArrayList<Map<String, Object>> loadAll() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList<Map<String, Object>> orders = new ArrayList<>();
        Cursor c = db.query(TABLE, null, null, null, null, null,
                COL_UPDATED_AT + " ASC, " + COL_RLID + " ASC");
        while (c.moveToNext()) {
            orders.add(readOrder(c));
        }
        c.close();
        return orders;
    }

    public synchronized ArrayList<Map<String, Object>> loadByRlid(String rlid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList<Map<String, Object>> orders = new ArrayList<>();
        Cursor c = db.query(TABLE, null, COL_RLID + "=?", new String[]{rlid},
                null, null, COL_UPDATED_AT + " ASC");
        while (c.moveToNext()) {
            orders.add(readOrder(c));
        }
        c.close();
        return orders;
    }

    public synchronized int count() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
        int count = 0;
        if (c.moveToFirst()) {
            count = c.getInt(0);
        }
        c.close();
        return count;
    }

    public synchronized void deleteBeforeToday() {
        // Cutoff is local midnight today: at 15:30, a row last saved at 23:59 yesterday is
        // deleted, while one resaved this morning survives because saveAll refreshed its
        // updated_at.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deleted = db.delete(TABLE, COL_UPDATED_AT + " < ?", new String[]{String.valueOf(today.getTimeInMillis())});
        if (deleted > 0) {
            Log.i("ProcessingOrderDao", "清理今日前料单缓存: " + deleted + "条");
        }
    }

    public synchronized void deleteAll() {
        dbHelper.getWritableDatabase().delete(TABLE, null, null);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> readOrder(Cursor c) {
        String json = c.getString(c.getColumnIndexOrThrow(COL_DATA_JSON));
        try {
            // Unparsable JSON yields an empty map, which callers still receive in their list
            // rather than having the row skipped.
            return gson.fromJson(json, mapType);
        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    private String str(Object o) {
        return o != null ? o.toString() : "";
    }
}
