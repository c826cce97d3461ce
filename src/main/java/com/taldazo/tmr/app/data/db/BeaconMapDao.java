/*
 * Stores named beacon map JSON strings in the beacon_maps table through the DbHelper instance,
 * stamping each row with its insert time in milliseconds. Every public method is synchronized on
 * this DAO object, so separate DAO objects do not exclude each other. Each method opens the
 * database from DbHelper per call and closes its cursor before returning. Rows become
 * BeaconMapRecord objects through readRecord, and created_at drives ordering (getAll newest first,
 * getFirst oldest) and age-based cleanup in deleteOlderThan.
 */
package com.taldazo.tmr.app.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 信标地图 DAO
 * <p>
 * 管理 beacon_maps 表中的信标地图数据。
 */
public class BeaconMapDao {

    private static final String TABLE = "beacon_maps";
    private static final String COL_NAME = "name";
    private static final String COL_DATA_JSON = "data_json";
    private static final String COL_ID = "id";
    private static final String COL_CREATED_AT = "created_at";

    private final DbHelper dbHelper;

    public BeaconMapDao(Context context) {
        this.dbHelper = DbHelper.getInstance(context);
    }

    /**
     * 插入一条信标地图记录
     *
     * @param name     地图名称
     * @param dataJson 地图完整 JSON
     * @return 插入行 ID
     */
    public synchronized long insert(String name, String dataJson) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COL_NAME, name);
        cv.put(COL_DATA_JSON, dataJson);
        // created_at comes from the device clock, so ordering and deleteOlderThan follow that
        // clock, and two inserts in the same millisecond tie.
        cv.put(COL_CREATED_AT, System.currentTimeMillis());
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
        return db.insert(TABLE, null, cv);
    }

    /**
     * 获取所有信标地图记录（按创建时间降序）
     */
    public synchronized List<BeaconMapRecord> getAll() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<BeaconMapRecord> list = new ArrayList<>();
        // A null column list selects every column, which readRecord needs; rows with equal
        // created_at come back in no defined order.
        Cursor c = db.query(TABLE, null, null, null, null, null, COL_CREATED_AT + " DESC");
        while (c.moveToNext()) {
            list.add(readRecord(c));
        }
        c.close();
        return list;
    }

    /**
     * 根据 ID 查询
     */
    public synchronized BeaconMapRecord getById(long id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The id is bound as a string parameter; null is returned when no row matches.
        Cursor c = db.query(TABLE, null, COL_ID + "=?", new String[]{String.valueOf(id)}, null, null, null);
        BeaconMapRecord record = null;
        if (c.moveToFirst()) {
            record = readRecord(c);
        }
        c.close();
        return record;
    }

    /**
     * 获取创建时间最早的一条信标地图记录
     */
    public synchronized BeaconMapRecord getFirst() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Sorting ascending with LIMIT "1" yields the oldest row, or null on an empty table.
        Cursor c = db.query(TABLE, null, null, null, null, null, COL_CREATED_AT + " ASC", "1");
        BeaconMapRecord record = null;
        if (c.moveToFirst()) {
            record = readRecord(c);
        }
        c.close();
        return record;
    }

    /**
     * 获取信标地图记录总数
     */
    public synchronized int getCount() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
        int count = 0;
        // COUNT(*) yields one row even on an empty table, so the 0 default only matters if the
        // cursor is unexpectedly empty.
        if (c.moveToFirst()) count = c.getInt(0);
        c.close();
        return count;
    }

    /**
     * 删除指定 ID 的记录
     */
    public synchronized void delete(long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE, COL_ID + "=?", new String[]{String.valueOf(id)});
    }

    /**
     * 删除创建时间早于指定时间戳的记录（用于清理过期信标地图）
     *
     * @param beforeTimestamp 截止时间戳（毫秒），早于此时间的记录会被删除
     */
    public synchronized void deleteOlderThan(long beforeTimestamp) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The comparison is strict, so a row whose created_at equals beforeTimestamp is kept; for
        // example, passing now minus 86,400,000 removes rows older than one day.
        int deleted = db.delete(TABLE,
            COL_CREATED_AT + " < ?",
            new String[]{String.valueOf(beforeTimestamp)});
        if (deleted > 0) {
            Log.i("BeaconMapDao", "清理过期信标映射: " + deleted + "条");
        }
    }

    /**
     * 清空所有信标地图记录
     */
    public synchronized void deleteAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE, null, null);
    }

    /**
     * getColumnIndexOrThrow throws if the cursor lacks any of these four columns, so callers must
     * query them all.
     */
    private BeaconMapRecord readRecord(Cursor c) {
        BeaconMapRecord record = new BeaconMapRecord();
        record.id = c.getLong(c.getColumnIndexOrThrow(COL_ID));
        record.name = c.getString(c.getColumnIndexOrThrow(COL_NAME));
        record.dataJson = c.getString(c.getColumnIndexOrThrow(COL_DATA_JSON));
        record.createdAt = c.getLong(c.getColumnIndexOrThrow(COL_CREATED_AT));
        return record;
    }
}
