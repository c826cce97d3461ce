/*
 * Caches feeding orders in the SQLite table feedingorder. saveAll copies ten fields into columns
 * and the whole map into data_json, and loadAll and loadByRlid rebuild orders from that JSON alone
 * through readOrder. Every save stamps updated_at, which orders reads and decides what
 * deleteBeforeToday removes. Each public method is synchronized on the instance, so one DAO runs
 * its own calls one at a time.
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
 * 料单缓存 DAO.
 *
 * <p>料单完整字段以 JSON 存于 data_json,写入时按冲突 REPLACE 覆盖,无需先清空表。
 */
public class FeedingOrderDao {

    private static final String TABLE = "feedingorder";

    private static final String COL_RLID         = "rlid";
    private static final String COL_NSID         = "nsid";
    private static final String COL_NSMC         = "nsmc";
    private static final String COL_RLBH         = "rlbh";
    private static final String COL_NSSL         = "nssl";
    private static final String COL_SWSL         = "swsl";
    private static final String COL_DSWS         = "dsws";
    private static final String COL_RLRQ         = "rlrq";
    private static final String COL_JGSL         = "jgsl";
    private static final String COL_ZZBZ         = "zzbz";
    private static final String COL_DATA_JSON    = "data_json";
    private static final String COL_UPDATED_AT   = "updated_at";

    private final DbHelper dbHelper;
    private final Gson gson = new Gson();
    private final Type mapType = new TypeToken<Map<String, Object>>() {}.getType();

    public FeedingOrderDao(Context context) {
        this.dbHelper = DbHelper.getInstance(context.getApplicationContext());
    }

    // ==================== 写入 ====================

    /**
     * 批量缓存料单列表(冲突时 REPLACE,不删除其他旧数据)。
     */
    public synchronized void saveAll(List<Map<String, Object>> orders) {
        // A null or empty batch is a no-op and opens no transaction.
        if (orders == null || orders.isEmpty()) return;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // One timestamp per batch: loadAll breaks the resulting ties by rlid.
            long now = System.currentTimeMillis();
            for (Map<String, Object> order : orders) {
                ContentValues values = new ContentValues();
                // Missing keys are stored as empty strings, not SQL NULL.
                values.put(COL_RLID, str(order.get("rlid")));
                values.put(COL_NSID, str(order.get("nsid")));
                values.put(COL_NSMC, str(order.get("nsmc")));
                values.put(COL_RLBH, str(order.get("rlbh")));
                values.put(COL_NSSL, str(order.get("nssl")));
                values.put(COL_SWSL, str(order.get("swsl")));
                values.put(COL_DSWS, str(order.get("dsws")));
                values.put(COL_RLRQ, str(order.get("rlrq")));
                values.put(COL_JGSL, str(order.get("jgsl")));
                values.put(COL_ZZBZ, str(order.get("zzbz")));
                values.put(COL_DATA_JSON, gson.toJson(order));
                values.put(COL_UPDATED_AT, now);

                // A row clashing with a unique or primary key constraint of the schema is replaced
                // whole; older rows not in this batch stay cached.
                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Without this mark, endTransaction rolls back the whole batch, as it also does when
            // an insert throws.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ==================== 读取 ====================

    /** 读取全部缓存料单,按 updated_at、rlid 升序。 */
    public synchronized ArrayList<Map<String, Object>> loadAll() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList<Map<String, Object>> list = new ArrayList<>();

        Cursor cursor = db.query(TABLE, null, null, null, null, null,
                COL_UPDATED_AT + " ASC, " + COL_RLID + " ASC");

        while (cursor.moveToNext()) {
            list.add(readOrder(cursor));
        }
        cursor.close();
        return list;
    }

    /** 按料单ID取出对应的缓存料单,按 updated_at 升序。 */
    public synchronized ArrayList<Map<String, Object>> loadByRlid(String rlid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList<Map<String, Object>> list = new ArrayList<>();

        // An rlid with no cached row gives an empty list, never null.
        Cursor cursor = db.query(TABLE, null, COL_RLID + "=?",
                new String[]{ rlid }, null, null, COL_UPDATED_AT + " ASC");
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
        if (c.moveToFirst()) n = c.getInt(0);
        c.close();
        return n;
    }

    // ==================== 清理 ====================

    /** 清理缓存时间早于今日零点的料单。 */
    public synchronized void deleteBeforeToday() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Midnight in the device's default time zone: at 09:00, rows saved yesterday at 23:59 are
        // deleted and rows saved today at 00:01 stay.
        long todayStart = cal.getTimeInMillis();

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The filter uses updated_at, so a料 order saved again today survives whatever its rlrq
        // date.
        int deleted = db.delete(TABLE, COL_UPDATED_AT + " < ?",
                new String[]{ String.valueOf(todayStart) });
        if (deleted > 0) {
            Log.i("FeedingOrderDao", "清理今日前料单缓存: " + deleted + "条");
        }
    }

    /** 清空料单缓存。 */
    public synchronized void deleteAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE, null, null);
    }

    // ==================== 内部工具 ====================

    private Map<String, Object> readOrder(Cursor cursor) {
        // Malformed JSON becomes an empty map, so one bad row does not stop the whole load.
        String json = cursor.getString(cursor.getColumnIndexOrThrow(COL_DATA_JSON));
        try {
            return gson.fromJson(json, mapType);
        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    /**
     * Null becomes "", so the text columns hold no NULLs from saveAll.
     */
    private String str(Object val) {
        return val != null ? val.toString() : "";
    }
}
