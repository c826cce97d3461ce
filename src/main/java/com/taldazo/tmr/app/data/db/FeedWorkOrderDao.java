/*
 * Caches feed work orders in the SQLite table feedworkorder. A few fields are copied into their
 * own columns, and the whole order map is stored as JSON in data_json. saveAll writes a batch in
 * one transaction, and every load method rebuilds orders from data_json alone through readOrder.
 * Every write stamps updated_at, which orders the reads and decides which rows deleteBeforeToday
 * drops. updateStatus changes the rlzt column, and also the rlzt key inside the JSON when it
 * parses. Each public method is synchronized on the DAO instance, so calls on one instance run one
 * at a time.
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

/**
 * 投料工单缓存 DAO.
 *
 * <p>工单完整字段以 JSON 存于 data_json，写入时按冲突 REPLACE 覆盖，
 * 跨天旧数据由 {@link #deleteBeforeToday()} 清理。
 */
public class FeedWorkOrderDao {

    private static final String TABLE = "feedworkorder";

    private static final String COL_RLID         = "rlid";
    private static final String COL_RLRQ         = "rlrq";
    private static final String COL_NSLB         = "nslb";
    private static final String COL_PFMC         = "pfmc";
    private static final String COL_SWCL         = "swcl";
    private static final String COL_RLZT         = "rlzt";
    private static final String COL_JHSL         = "jhsl";
    private static final String COL_DATA_JSON    = "data_json";
    private static final String COL_UPDATED_AT   = "updated_at";

    private final DbHelper dbHelper;
    private final Gson gson = new Gson();
    /**
     * Gson parses data_json into this map type; under Gson's default, JSON numbers come back as
     * Double, so a jhsl of 12 reads back as 12.0.
     */
    private final Type mapType = new TypeToken<Map<String, Object>>() {}.getType();

    public FeedWorkOrderDao(Context context) {
        this.dbHelper = DbHelper.getInstance(context.getApplicationContext());
    }

    // ==================== 写入 ====================

    /**
     * 批量缓存工单列表（冲突时 REPLACE，不删除其他旧数据）。
     *
     * @param orders 每条工单的完整字段 Map
     */
    public synchronized void saveAll(List<Map<String, Object>> orders) {
        // A null or empty batch returns before opening the database, so nothing is written and no
        // timestamp changes.
        if (orders == null || orders.isEmpty()) return;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // One timestamp is shared by the whole batch, so orders saved together tie on
            // updated_at and their relative read order is left to SQLite.
            long now = System.currentTimeMillis();
            for (Map<String, Object> order : orders) {
                ContentValues values = new ContentValues();
                // str stores a missing key as an empty string rather than SQL NULL; a Double taken
                // from a cached map, such as 12.0, is stored as the text "12.0".
                values.put(COL_RLID, str(order.get("rlid")));
                values.put(COL_RLRQ, str(order.get("rlrq")));
                values.put(COL_NSLB, str(order.get("nslb")));
                values.put(COL_PFMC, str(order.get("pfmc")));
                values.put(COL_SWCL, str(order.get("swcl")));
                values.put(COL_RLZT, str(order.get("rlzt")));
                values.put(COL_JHSL, str(order.get("jhsl")));
                // The full map is kept here, including keys with no column of their own, such as
                // rlbc and bc, which loadByDateAndShift reads.
                values.put(COL_DATA_JSON, gson.toJson(order));
                values.put(COL_UPDATED_AT, now);

                // With CONFLICT_REPLACE, a row that clashes with a unique or primary key
                // constraint of the table schema is deleted and this one inserted, so a re-saved
                // order gets fresh fields and updated_at; rows outside the batch are left alone.
                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Without this mark, endTransaction rolls back every insert of the batch, which is
            // also what happens when any step throws.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ==================== 读取 ====================

    /** 读取指定日期（rlrq = date）的全部工单，按 updated_at 升序。 */
    public synchronized ArrayList<Map<String, Object>> loadByDate(String date) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList<Map<String, Object>> list = new ArrayList<>();

        Cursor cursor = db.query(TABLE, null,
                COL_RLRQ + "=?", new String[]{date}, null, null, COL_UPDATED_AT + " ASC");

        // A date that matches no rlrq value gives an empty list, never null.
        while (cursor.moveToNext()) {
            list.add(readOrder(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * 读取指定日期 + 班次的工单。
     *
     * <p>班次取 rlbc，缺失时取 bc；班次为空或等于 shift 的工单保留。
     * shift 为空时返回当日全部工单。
     */
    public synchronized ArrayList<Map<String, Object>> loadByDateAndShift(String date, String shift) {
        // loadByDate locks the same instance, and Java monitors are reentrant, so this nested call
        // does not block.
        ArrayList<Map<String, Object>> all = loadByDate(date);
        if (shift == null || shift.isEmpty()) return all;

        ArrayList<Map<String, Object>> filtered = new ArrayList<>();
        for (Map<String, Object> order : all) {
            Object rlbc = order.get("rlbc");
            Object bc   = order.get("bc");
            // rlbc wins whenever it is present, even if empty. Example with shift "2": rlbc null
            // and bc "2" is kept; rlbc "1" and bc "2" is dropped; rlbc "" is kept as an order with
            // no shift.
            String s = (rlbc != null) ? rlbc.toString() : (bc != null ? bc.toString() : "");
            if (s.isEmpty() || s.equals(shift)) {
                filtered.add(order);
            }
        }
        return filtered;
    }

    /** 读取缓存中全部工单，按 updated_at 升序。 */
    public synchronized ArrayList<Map<String, Object>> loadAll() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList<Map<String, Object>> list = new ArrayList<>();

        Cursor cursor = db.query(TABLE, null, null, null, null, null, COL_UPDATED_AT + " ASC");
        while (cursor.moveToNext()) {
            list.add(readOrder(cursor));
        }
        cursor.close();
        return list;
    }

    /** 当前缓存条数。 */
    public synchronized int count() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
        int n = 0;
        // COUNT(*) yields one row, so the 0 default applies only if the cursor cannot move.
        if (c.moveToFirst()) n = c.getInt(0);
        c.close();
        return n;
    }

    // ==================== 清理 ====================

    /** 清理缓存时间早于今日零点的工单。 */
    public synchronized void deleteBeforeToday() {
        // Midnight is taken in the device's default time zone. Example: called at 14:30,
        // todayStart is 00:00 of that day, so an order saved yesterday at 23:59 is deleted and one
        // saved today at 00:01 stays.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long todayStart = cal.getTimeInMillis();

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The filter uses updated_at, not rlrq, so an order dated for an earlier day but saved
        // again today survives.
        int deleted = db.delete(TABLE, COL_UPDATED_AT + " < ?",
                new String[]{ String.valueOf(todayStart) });
        if (deleted > 0) {
            Log.i("FeedWorkOrderDao", "清理今日前工单缓存: " + deleted + "条");
        }
    }

    /** 清空工单缓存。 */
    public synchronized void deleteAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE, null, null);
    }

    /**
     * 仅更新单条工单的 rlzt 字段（同时更新 data_json 内的 rlzt），不影响其他字段。
     *
     * @param rlid   工单ID
     * @param status 新状态
     */
    public synchronized void updateStatus(String rlid, String status) {
        // A null or empty id returns without touching the database.
        if (rlid == null || rlid.isEmpty()) return;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COL_RLZT, status);
        // Refreshing updated_at moves the order to the end of updated_at-ordered reads and keeps
        // it past today's deleteBeforeToday.
        cv.put(COL_UPDATED_AT, System.currentTimeMillis());
        Cursor cursor = db.query(TABLE, new String[]{COL_DATA_JSON}, COL_RLID + "=?", new String[]{rlid}, null, null, null);
        if (cursor.moveToFirst()) {
            String json = cursor.getString(0);
            cursor.close();
            try {
                Map<String, Object> map = gson.fromJson(json, mapType);
                if (map != null) {
                    map.put("rlzt", status);
                    cv.put(COL_DATA_JSON, gson.toJson(map));
                }
            } catch (Exception ignored) {}
        } else {
            cursor.close();
        }
        // When no row has this rlid, the update matches nothing and no row is created.
        db.update(TABLE, cv, COL_RLID + "=?", new String[]{rlid});
    }

    // ==================== 内部工具 ====================

    private Map<String, Object> readOrder(Cursor cursor) {
        // Every caller selects all columns, so data_json is present. Malformed JSON yields an
        // empty map, which keeps one list entry per row.
        String json = cursor.getString(cursor.getColumnIndexOrThrow(COL_DATA_JSON));
        try {
            return gson.fromJson(json, mapType);
        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    private String str(Object val) {
        return val != null ? val.toString() : "";
    }
}
