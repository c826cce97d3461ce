/*
 * Stores single weight readings per rlid and nsid in feeding_weight_records. Each row carries an
 * is_valid flag and an uploaded flag, starting as valid and not uploaded. Three readers and
 * getUnuploadedCount see only rows with uploaded=0 and is_valid=1, in created_at then id order;
 * this is the pending set. markUploaded, markInvalid and the two invalidate methods take rows out
 * of it by flipping flags, not by deleting. The delete methods then remove rows by rlid, by id, or
 * once uploaded or invalid, with deleteOlderThan also bounded by age. Each public method is
 * synchronized on the instance, and readRecord maps every row to a FeedingWeightRecord.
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
 * 投喂重量记录 DAO
 *
 * 提供 CRUD 操作和上传状态管理
 */
public class FeedingWeightDao {

    private static final String TABLE = "feeding_weight_records";
    private static final String COL_ID = "id";
    private static final String COL_RLID = "rlid";
    private static final String COL_NSID = "nsid";
    private static final String COL_RLRQ = "rlrq";
    private static final String COL_WEIGHT = "weight";
    private static final String COL_RECORD_TYPE = "record_type";
    private static final String COL_IS_VALID = "is_valid";
    private static final String COL_UPLOADED = "uploaded";
    private static final String COL_CREATED_AT = "created_at";

    // 按时间升序排序
    private static final String ORDER_ASC = "created_at ASC, id ASC";

    private final DbHelper dbHelper;

    public FeedingWeightDao(Context context) {
        this.dbHelper = DbHelper.getInstance(context.getApplicationContext());
    }

    /**
     * 插入一条记录（不含 rlrq）
     *
     * @param rlid rlid
     * @param nsid nsid
     * @param weight 重量
     * @param recordType 记录类型（"start"/"process"/"end"）
     * @return 插入记录的ID
     */
    public synchronized long insert(String rlid, String nsid, double weight, String recordType) {
        // rlrq is passed as null and stored as SQL NULL.
        return insert(rlid, nsid, weight, recordType, null);
    }

    /**
     * 插入一条记录（含 rlrq）
     *
     * @param rlid rlid
     * @param nsid nsid
     * @param weight 重量
     * @param recordType 记录类型（"start"/"process"/"end"）
     * @param rlrq 日期，可为 null
     * @return 插入记录的ID
     */
    public synchronized long insert(String rlid, String nsid, double weight, String recordType, String rlrq) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_RLID, rlid);
        values.put(COL_NSID, nsid);
        // Unlike the cache DAOs, null arguments are stored here as SQL NULL, not empty strings.
        values.put(COL_RLRQ, rlrq);
        values.put(COL_WEIGHT, weight);
        values.put(COL_RECORD_TYPE, recordType);
        // New rows start valid and not uploaded, so they join the pending set at once.
        values.put(COL_IS_VALID, 1);
        values.put(COL_UPLOADED, 0);
        values.put(COL_CREATED_AT, System.currentTimeMillis());
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        return db.insert(TABLE, null, values);
    }

    /**
     * 获取指定 rlid+nsid 的未上传有效记录（按时间升序）
     *
     * @param rlid rlid
     * @param nsid nsid
     * @return 记录列表（按创建时间升序）
     */
    public synchronized List<FeedingWeightRecord> getUnuploadedByRlidAndNsid(String rlid, String nsid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<FeedingWeightRecord> list = new ArrayList<>();

        // All filters must hold, so uploaded rows and invalidated rows are both left out.
        Cursor cursor = db.query(TABLE, null,
                COL_RLID + "=? AND " + COL_NSID + "=? AND " + COL_UPLOADED + "=0 AND " + COL_IS_VALID + "=1",
                new String[]{rlid, nsid}, null, null, ORDER_ASC);

        while (cursor.moveToNext()) {
            list.add(readRecord(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * 获取指定 rlid 的全部未上传有效记录（按时间升序）
     */
    public synchronized List<FeedingWeightRecord> getUnuploadedByRlid(String rlid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<FeedingWeightRecord> list = new ArrayList<>();

        Cursor cursor = db.query(TABLE, null,
                COL_RLID + "=? AND " + COL_UPLOADED + "=0 AND " + COL_IS_VALID + "=1",
                new String[]{rlid}, null, null, ORDER_ASC);

        while (cursor.moveToNext()) {
            list.add(readRecord(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * 获取所有未上传有效记录（按时间升序）
     *
     * @return 所有未上传记录列表
     */
    public synchronized List<FeedingWeightRecord> getAllUnuploaded() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<FeedingWeightRecord> list = new ArrayList<>();

        Cursor cursor = db.query(TABLE, null,
                COL_UPLOADED + "=0 AND " + COL_IS_VALID + "=1", null, null, null, ORDER_ASC);

        while (cursor.moveToNext()) {
            list.add(readRecord(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * 获取指定 rlid+nsid 的所有记录（按时间升序）
     *
     * @param rlid rlid
     * @param nsid nsid
     * @return 记录列表
     */
    public synchronized List<FeedingWeightRecord> getByRlidAndNsid(String rlid, String nsid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<FeedingWeightRecord> list = new ArrayList<>();

        // No flag filter: uploaded and invalid rows are included.
        Cursor cursor = db.query(TABLE, null,
                COL_RLID + "=? AND " + COL_NSID + "=?",
                new String[]{rlid, nsid}, null, null, ORDER_ASC);

        while (cursor.moveToNext()) {
            list.add(readRecord(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * 获取指定 rlid+nsid 的最后一条有效 process 记录
     *
     * 仅匹配 record_type="process" 且 is_valid=1 的记录。
     *
     * @param rlid rlid
     * @param nsid nsid
     * @return 最后一条有效 process 记录，不存在时返回 null
     */
    public synchronized FeedingWeightRecord getLastValidProcessByRlidAndNsid(String rlid, String nsid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE, null,
                COL_RLID + "=? AND " + COL_NSID + "=? AND " + COL_RECORD_TYPE + "=? AND " + COL_IS_VALID + "=1",
                new String[]{rlid, nsid, FeedingWeightRecord.TYPE_PROCESS}, null, null, COL_ID + " DESC", "1");
        FeedingWeightRecord record = null;
        if (cursor.moveToFirst()) {
            record = readRecord(cursor);
        }
        cursor.close();
        return record;
    }

    /**
     * 获取指定 rlid+nsid 的最后一条 process 记录（不过滤 is_valid）
     *
     * @param rlid rlid
     * @param nsid nsid
     * @return 最后一条 process 记录，不存在时返回 null
     */
    public synchronized FeedingWeightRecord getLastProcessByRlidAndNsid(String rlid, String nsid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE, null,
                COL_RLID + "=? AND " + COL_NSID + "=? AND " + COL_RECORD_TYPE + "=?",
                new String[]{rlid, nsid, FeedingWeightRecord.TYPE_PROCESS}, null, null, COL_ID + " DESC", "1");
        FeedingWeightRecord record = null;
        if (cursor.moveToFirst()) {
            record = readRecord(cursor);
        }
        cursor.close();
        return record;
    }

    /**
     * 获取未上传有效记录总数
     */
    public synchronized int getUnuploadedCount() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Same predicate as getAllUnuploaded, so at one moment the count matches that list's size.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE " + COL_UPLOADED + "=0 AND " + COL_IS_VALID + "=1", null);
        int count = 0;
        if (cursor.moveToFirst()) count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * 检查指定 rlid+nsid 是否有已上传的记录
     *
     * @param rlid rlid
     * @param nsid nsid
     * @return true 表示有已上传记录
     */
    public synchronized boolean hasUploadedByRlidAndNsid(String rlid, String nsid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(
                "SELECT COUNT(*) FROM " + TABLE + " WHERE " + COL_RLID + "=? AND " + COL_NSID + "=? AND " + COL_UPLOADED + "=1",
                new String[]{rlid, nsid});
        boolean has = false;
        if (cursor.moveToFirst()) has = cursor.getInt(0) > 0;
        cursor.close();
        return has;
    }

    /**
     * 批量标记已上传
     *
     * @param ids 记录ID列表
     */
    public synchronized void markUploaded(List<Long> ids) {
        if (ids == null || ids.isEmpty()) return;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_UPLOADED, 1);

        // The ids are joined into a literal list: [3, 7, 12] gives id IN (3,7,12).
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(ids.get(i));
        }
        // Rows are set to uploaded whatever their current flags; ids with no row are ignored.
        db.update(TABLE, values, COL_ID + " IN (" + sb + ")", null);
    }

    /**
     * 批量标记无效
     *
     * @param ids 记录ID列表
     */
    public synchronized void markInvalid(List<Long> ids) {
        if (ids == null || ids.isEmpty()) return;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The row stays stored but leaves the pending set and getLastValidProcessByRlidAndNsid. It
        // then qualifies for deleteUploadedOrInvalidByRlid and deleteOlderThan.
        values.put(COL_IS_VALID, 0);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(ids.get(i));
        }
        db.update(TABLE, values, COL_ID + " IN (" + sb + ")", null);
    }

    /**
     * 将全部未上传记录标记为无效
     *
     * @return 被标记无效的记录数
     */
    public synchronized int invalidateAllUnuploaded() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_IS_VALID, 0);
        // Only uploaded=0 is tested, so rows that were already invalid are updated again and
        // included in the returned count.
        int count = db.update(TABLE, values, COL_UPLOADED + "=0", null);
        if (count > 0) {
            Log.i("FeedingWeightDao", "加载料单及明细前清理残留未上传数据: " + count + "条(标记无效)");
        }
        return count;
    }

    /**
     * 将 nsid 为空的记录（无论是否已上传）标记为无效
     *
     * @return 被标记无效的记录数
     */
    public synchronized int markInvalidEmptyNsid() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_IS_VALID, 0);
        int count = db.update(TABLE, values,
                COL_NSID + " IS NULL OR " + COL_NSID + "=''", null);
        if (count > 0) {
            Log.i("FeedingWeightDao", "标记空 nsid 记录无效: " + count + "条");
        }
        return count;
    }

    /**
     * 删除指定 rlid 的全部记录
     *
     * @param rlid rlid
     */
    public synchronized void deleteByRlid(String rlid) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Pending rows are removed too, unlike deleteUploadedOrInvalidByRlid.
        db.delete(TABLE, COL_RLID + "=?", new String[]{rlid});
    }

    /**
     * 清理指定 rlid 的已上传或无效记录
     *
     * 仅删除 uploaded=1 或 is_valid=0 的记录，
     * 保留 uploaded=0 AND is_valid=1 的有效记录。
     *
     * @param rlid rlid
     */
    public synchronized void deleteUploadedOrInvalidByRlid(String rlid) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = db.delete(TABLE,
                COL_RLID + "=? AND (" + COL_UPLOADED + "=1 OR " + COL_IS_VALID + "=0)",
                new String[]{rlid});
        if (count > 0) {
            Log.i("FeedingWeightDao", "[P0] 清理已上传/无效记录: rlid=" + rlid + ", 共" + count + "条");
        }
    }

    /**
     * 根据 ID 列表删除记录（物理删除）
     *
     * @param ids 记录ID列表
     */
    public synchronized void deleteByIds(List<Long> ids) {
        if (ids == null || ids.isEmpty()) return;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(ids.get(i));
        }
        // Same id list as markUploaded; rows go regardless of their flags.
        db.delete(TABLE, COL_ID + " IN (" + sb + ")", null);
    }

    /**
     * 清理指定 rlid+nsid 的已上传记录
     *
     * @param rlid rlid
     * @param nsid nsid
     */
    public synchronized void deleteUploadedByRlidAndNsid(String rlid, String nsid) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Invalid rows that were never uploaded are kept.
        int count = db.delete(TABLE,
                COL_RLID + "=? AND " + COL_NSID + "=? AND " + COL_UPLOADED + "=1",
                new String[]{rlid, nsid});
        if (count > 0) {
            Log.i("FeedingWeightDao", "清理已上传记录: rlid=" + rlid + ", nsid=" + nsid + ", 共" + count + "条");
        }
    }

    /**
     * 清理创建时间早于指定时间戳的已上传或无效记录
     *
     * @param createdBefore 创建时间戳，删除此时间之前的记录
     */
    public synchronized void deleteOlderThan(long createdBefore) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = db.delete(TABLE,
                COL_CREATED_AT + " < ? AND (" + COL_UPLOADED + "=1 OR " + COL_IS_VALID + "=0)",
                new String[]{String.valueOf(createdBefore)});
        if (count > 0) {
            Log.i("FeedingWeightDao", "清理过期记录: " + count + "条");
        }
    }

    /**
     * 清空所有记录
     */
    public synchronized void deleteAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE, null, null);
    }

    /**
     * 从 Cursor 读取记录
     */
    private FeedingWeightRecord readRecord(Cursor cursor) {
        FeedingWeightRecord record = new FeedingWeightRecord();
        record.id = cursor.getLong(cursor.getColumnIndexOrThrow(COL_ID));
        record.rlid = cursor.getString(cursor.getColumnIndexOrThrow(COL_RLID));
        record.nsid = cursor.getString(cursor.getColumnIndexOrThrow(COL_NSID));
        record.rlrq = cursor.getString(cursor.getColumnIndexOrThrow(COL_RLRQ));
        record.weight = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_WEIGHT));
        record.recordType = cursor.getString(cursor.getColumnIndexOrThrow(COL_RECORD_TYPE));
        // Any stored value other than 1 reads as false for either flag.
        record.isValid = cursor.getInt(cursor.getColumnIndexOrThrow(COL_IS_VALID)) == 1;
        record.uploaded = cursor.getInt(cursor.getColumnIndexOrThrow(COL_UPLOADED)) == 1;
        record.createdAt = cursor.getLong(cursor.getColumnIndexOrThrow(COL_CREATED_AT));
        return record;
    }
}
