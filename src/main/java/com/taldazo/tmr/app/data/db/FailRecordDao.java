/*
 * Keeps submissions that could not be sent as rows of failed_submissions so they can be read back
 * and retried. insert stores the parameter map as Gson JSON, and getAll and getByTypes rebuild
 * FailRecord objects oldest first. parseParams turns the stored JSON back into a map. updateRetry
 * raises the stored attempt count, canRetry compares a record's count with MAX_RETRY, and delete,
 * deleteBeforeToday and deleteAll remove rows. Every method but canRetry is synchronized on the
 * DAO instance and works through the singleton DbHelper.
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
import java.util.List;
import java.util.Map;

/**
 * 待同步失败记录 CRUD
 * <p>
 * 所有操作均使用单例 DbHelper
 */
public class FailRecordDao {

    private static final String TABLE = "failed_submissions";
    private static final String COL_ID = "id";
    private static final String COL_TYPE = "type";
    private static final String COL_PARAMS_JSON = "params_json";
    private static final String COL_IMAGES_JSON = "images_json";
    private static final String COL_CREATED_AT = "created_at";
    private static final String COL_RETRY_COUNT = "retry_count";
    private static final String COL_LAST_ERROR = "last_error";

    /**
     * 最大重试次数上限
     */
    public static final int MAX_RETRY = 50;

    private final DbHelper dbHelper;
    /**
     * One Gson instance writes the params in insert and reads them in parseParams, so the map goes
     * out and comes back under the same rules.
     */
    private final Gson gson;

    public FailRecordDao(Context context) {
        this.dbHelper = DbHelper.getInstance(context);
        this.gson = new Gson();
    }

    /**
     * 插入一条失败记录（无图片）
     */
    public synchronized long insert(String type, Map<String, String> params) {
        return insert(type, params, null);
    }

    /**
     * 插入一条失败记录（含图片 JSON）
     */
    public synchronized long insert(String type,
                                    Map<String, String> params,
                                    String imagesJson) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_TYPE, type);
        values.put(COL_PARAMS_JSON, gson.toJson(params));
        // When imagesJson is null the column is left out and the row stores NULL, which getAll
        // reads back as a null imagesJson. last_error also stays NULL until updateRetry sets it.
        if (imagesJson != null) {
            values.put(COL_IMAGES_JSON, imagesJson);
        }
        values.put(COL_CREATED_AT, System.currentTimeMillis());
        values.put(COL_RETRY_COUNT, 0);
        // Returns the new row id, or -1 when SQLite reports an error instead of throwing.
        return db.insert(TABLE, null, values);
    }

    /**
     * 查出所有待同步记录（按创建时间升序）
     */
    public synchronized List<FailRecord> getAll() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<FailRecord> list = new ArrayList<>();
        // Ascending created_at hands back the oldest failures first; rows from the same
        // millisecond have no defined order between them.
        Cursor c = db.query(TABLE, null, null, null, null, null, COL_CREATED_AT + " ASC");
        while (c.moveToNext()) {
            FailRecord r = new FailRecord();
            r.id = c.getLong(c.getColumnIndexOrThrow(COL_ID));
            r.type = c.getString(c.getColumnIndexOrThrow(COL_TYPE));
            r.paramsJson = c.getString(c.getColumnIndexOrThrow(COL_PARAMS_JSON));
            r.imagesJson = c.getString(c.getColumnIndexOrThrow(COL_IMAGES_JSON));
            r.createdAt = c.getLong(c.getColumnIndexOrThrow(COL_CREATED_AT));
            r.retryCount = c.getInt(c.getColumnIndexOrThrow(COL_RETRY_COUNT));
            r.lastError = c.getString(c.getColumnIndexOrThrow(COL_LAST_ERROR));
            list.add(r);
        }
        c.close();
        return list;
    }

    /**
     * 按类型列表查询待同步记录（按创建时间升序）
     *
     * @param types 业务类型列表
     * @return 匹配的待同步记录列表
     */
    public synchronized List<FailRecord> getByTypes(List<String> types) {
        List<FailRecord> list = new ArrayList<>();
        // A null or empty list returns an empty result at once, without opening the database or
        // building an empty IN () clause.
        if (types == null || types.isEmpty()) return list;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // 构建 IN 查询
        StringBuilder where = new StringBuilder(COL_TYPE).append(" IN (");
        String[] args = new String[types.size()];
        // One placeholder is added per type. For [A, B] the clause becomes type IN (?,?) with args
        // [A, B], so the values are bound rather than spliced into the SQL.
        for (int i = 0; i < types.size(); i++) {
            if (i > 0) where.append(",");
            where.append("?");
            args[i] = types.get(i);
        }
        where.append(")");
        Cursor c = db.query(TABLE, null, where.toString(), args, null, null, COL_CREATED_AT + " ASC");
        while (c.moveToNext()) {
            FailRecord r = new FailRecord();
            r.id = c.getLong(c.getColumnIndexOrThrow(COL_ID));
            r.type = c.getString(c.getColumnIndexOrThrow(COL_TYPE));
            r.paramsJson = c.getString(c.getColumnIndexOrThrow(COL_PARAMS_JSON));
            r.imagesJson = c.getString(c.getColumnIndexOrThrow(COL_IMAGES_JSON));
            r.createdAt = c.getLong(c.getColumnIndexOrThrow(COL_CREATED_AT));
            r.retryCount = c.getInt(c.getColumnIndexOrThrow(COL_RETRY_COUNT));
            r.lastError = c.getString(c.getColumnIndexOrThrow(COL_LAST_ERROR));
            list.add(r);
        }
        c.close();
        return list;
    }

    /**
     * 查询待同步记录数量
     */
    public synchronized int getCount() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
        int count = 0;
        // COUNT(*) always yields one row, so the 0 fallback applies only if the cursor cannot move
        // to it.
        if (c.moveToFirst()) {
            count = c.getInt(0);
        }
        c.close();
        return count;
    }

    /**
     * 删除一条记录
     */
    public synchronized void delete(long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE, COL_ID + "=?", new String[]{String.valueOf(id)});
    }

    /**
     * 更新重试信息（重试次数+1，更新错误信息）
     */
    public synchronized void updateRetry(FailRecord record, String error) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The new count comes from the record object, not from the stored row, and the object
        // itself is not changed. A record read with retryCount 3 stores 4 while record.retryCount
        // stays 3, so the object must be re-read or updated before the next call.
        values.put(COL_RETRY_COUNT, record.retryCount + 1);
        values.put(COL_LAST_ERROR, error);
        db.update(TABLE, values, COL_ID + "=?", new String[]{String.valueOf(record.id)});
    }

    /**
     * 清理今日前（今日 0:00 前）的待同步记录
     */
    public synchronized void deleteBeforeToday() {
        Calendar today = Calendar.getInstance();
        // Truncates the current time to local midnight in the default time zone. created_at holds
        // System.currentTimeMillis values on the same epoch-millisecond scale, so the two compare
        // directly.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long todayStart = today.getTimeInMillis();

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The strict < removes a row created at 23:59 yesterday but keeps one created exactly at
        // 00:00:00.000 today.
        int deleted = db.delete(TABLE, COL_CREATED_AT + " < ?", new String[]{String.valueOf(todayStart)});
        if (deleted > 0) {
            Log.i("FailRecordDao", "清理今日前待同步记录: " + deleted + "条");
        }
    }

    /**
     * 全量删除所有待同步记录
     */
    public synchronized void deleteAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE, null, null);
    }

    /**
     * 解析参数 JSON
     */
    public synchronized Map<String, String> parseParams(FailRecord record) {
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        return gson.fromJson(record.paramsJson, type);
    }

    /**
     * 判断记录是否可以继续重试
     */
    public boolean canRetry(FailRecord record) {
        // Reads only the in-memory count: 49 still allows a retry, 50 does not.
        return record.retryCount < MAX_RETRY;
    }
}
