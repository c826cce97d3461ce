/*
 * Caches work orders, each a string-keyed map, in a local SQLite table. Selected fields are copied
 * into their own text columns for filtering, and the whole map is stored as Gson JSON, which is
 * what the load methods hand back. saveAll writes a batch in one transaction and stamps every row
 * with the same save time; loadByDate and loadAll return rows in order of that time.
 * deleteBeforeToday ages rows by that save time, not by their rlrq date. Every public method is
 * synchronized on the instance.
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
 * 加工类工单本地缓存。
 * data_json 存工单整行(Gson)。
 */
public class ProcessingWorkOrderDao {

    private static final String TABLE = "processing_workorder";
    /**
     * Each column name is also the map key read in saveAll, so a map entry "rlid" fills column
     * rlid.
     */
    private static final String COL_RLID = "rlid";
    private static final String COL_RLRQ = "rlrq";
    private static final String COL_NSLB = "nslb";
    private static final String COL_PFMC = "pfmc";
    private static final String COL_SWCL = "swcl";
    private static final String COL_RLZT = "rlzt";
    private static final String COL_JHSL = "jhsl";
    private static final String COL_DATA_JSON = "data_json";
    private static final String COL_UPDATED_AT = "updated_at";

    private final DbHelper dbHelper;
    private final Gson gson = new Gson();
    /**
     * Lets Gson parse stored JSON back into Map<String, Object>. Gson turns JSON numbers into
     * Double, so a saved jhsl of 5 comes back as 5.0.
     */
    private final Type mapType = new TypeToken<Map<String, Object>>() {}.getType();

    public ProcessingWorkOrderDao(Context context) {
        this.dbHelper = DbHelper.getInstance(context.getApplicationContext());
    }

    /** 保存工单列表（冲突时替换，事务打包） */
    public synchronized void saveAll(List<Map<String, Object>> fsgd) {
        // A null or empty list returns before the database is opened.
        if (fsgd == null || fsgd.isEmpty()) return;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // One timestamp for the whole batch, so rows saved together share updated_at and keep
            // no order among themselves.
            long now = System.currentTimeMillis();
            for (Map<String, Object> wo : fsgd) {
                ContentValues cv = new ContentValues();
                cv.put(COL_RLID, str(wo.get(COL_RLID)));
                cv.put(COL_RLRQ, str(wo.get(COL_RLRQ)));
                cv.put(COL_NSLB, str(wo.get(COL_NSLB)));
                cv.put(COL_PFMC, str(wo.get(COL_PFMC)));
                cv.put(COL_SWCL, str(wo.get(COL_SWCL)));
                cv.put(COL_RLZT, str(wo.get(COL_RLZT)));
                cv.put(COL_JHSL, str(wo.get(COL_JHSL)));
                cv.put(COL_DATA_JSON, gson.toJson(wo));
                cv.put(COL_UPDATED_AT, now);
                // When the table's constraints report a conflict, the old row is removed and this
                // one inserted in its place.
                db.insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Without this mark, endTransaction rolls back. An exception on any row skips it, so a
            // batch is saved whole or not at all.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** 按日期过滤加载 */
    public synchronized ArrayList<Map<String, Object>> loadByDate(String rlrq) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList<Map<String, Object>> result = new ArrayList<>();
        // Exact text match against the value str() stored, so the caller's date string must use
        // the same format the maps carried.
        Cursor cursor = db.query(TABLE, null, COL_RLRQ + "=?", new String[]{rlrq},
                null, null, COL_UPDATED_AT + " ASC");
        while (cursor.moveToNext()) {
            result.add(readOrder(cursor));
        }
        cursor.close();
        return result;
    }

    /** 加载全部缓存 */
    public synchronized ArrayList<Map<String, Object>> loadAll() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList<Map<String, Object>> result = new ArrayList<>();
        Cursor cursor = db.query(TABLE, null, null, null, null, null, COL_UPDATED_AT + " ASC");
        while (cursor.moveToNext()) {
            result.add(readOrder(cursor));
        }
        cursor.close();
        return result;
    }

    /** 缓存条数 */
    public synchronized int count() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
        int n = 0;
        if (c.moveToFirst()) n = c.getInt(0);
        c.close();
        return n;
    }

    /** 清理今日前的工单缓存 */
    public synchronized void deleteBeforeToday() {
        // Midnight of the current day in the device's default time zone. If saved at 23:50
        // yesterday, a row has updated_at before todayStart and is deleted at 00:10 today.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long todayStart = cal.getTimeInMillis();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Compares the save time in updated_at, so a row for an old rlrq that was saved today is
        // kept.
        int deleted = db.delete(TABLE, COL_UPDATED_AT + " < ?", new String[]{String.valueOf(todayStart)});
        if (deleted > 0) {
            Log.i("ProcessingWorkOrderDao", "清理今日前工单缓存: " + deleted + "条");
        }
    }

    /** 清空缓存 */
    public synchronized void deleteAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE, null, null);
    }

    private Map<String, Object> readOrder(Cursor c) {
        // A NULL data_json gives null from Gson, which ends up as a null entry in the result list.
        String json = c.getString(c.getColumnIndexOrThrow(COL_DATA_JSON));
        try {
            return gson.fromJson(json, mapType);
        } catch (Exception e) {
            // Unparseable JSON yields an empty map instead of failing the whole load, so callers
            // may see maps with no keys.
            return new HashMap<>();
        }
    }

    private String str(Object o) {
        // Null becomes "" so the filter columns never hold NULL. Other values use toString, so a
        // Double 3.0 is stored as "3.0".
        return o != null ? o.toString() : "";
    }
}
