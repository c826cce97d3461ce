/*
 * Persists BLE location records in ble_records and tracks their upload state. insert writes rows,
 * the getUnuploaded methods read pending rows oldest id first, and markAsUploaded sets uploaded to
 * 1 with a time and batch id. Rows whose lydm is 'GPS_ONLY' share the table: WHERE_UNUPLOADED_BLE
 * excludes them, getUnuploadedGpsRecords selects only them, and getUnuploadedCount and
 * getUnuploadedRecords include both kinds. trimUnuploadedBleTo caps the pending BLE backlog, and
 * hasRecentRecord and getLatestByAddress look up recent rows per address. All public methods are
 * synchronized on this instance.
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
 * BLE 定位记录 DAO
 * <p>
 * 管理 BLE 标签上报数据的本地存储。
 * 上报成功后标记 uploaded=1。
 */
public class BleRecordDao {

    private static final String TABLE = "ble_records";

    /** 单次删除不超过此数量的 id */
    private static final int CHUNK_DELETE_IDS = 500;

    /**
     * BLE 未上传记录库存上限（条）。
     */
    public static final int UNUPLOADED_CAP = 20000;

    /** BLE 上传/统计条件：排除 GPS-only 记录 */
    private static final String WHERE_UNUPLOADED_BLE =
            "uploaded=0 AND lydm != 'GPS_ONLY'";

    private final DbHelper dbHelper;

    public BleRecordDao(Context context) {
        this.dbHelper = DbHelper.getInstance(context);
    }

    /**
     * 插入一条 BLE 记录
     *
     * @param record 定位记录数据
     * @return 插入行 ID，失败返回 -1
     */
    public synchronized long insert(BleRecord record) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();

        // 标签信息
        cv.put("lydm", record.lydm);
        cv.put("lymc", record.lymc);
        cv.put("lysj", record.lysj);
        cv.put("lyjl", record.lyjl);
        cv.put("lydl", record.lydl);
        cv.put("dwjd", record.dwjd);
        cv.put("dwwd", record.dwwd);

        // 上传状态
        cv.put("uploaded", record.uploaded);
        cv.put("created_at", record.createdAt);
        // uploaded_at and batch_id are only written when set, so otherwise those columns take
        // whatever default the table defines.
        if (record.uploadedAt > 0) {
            cv.put("uploaded_at", record.uploadedAt);
        }
        if (record.batchId != null) {
            cv.put("batch_id", record.batchId);
        }

        // 扩展字段
        cv.put("lysd", record.lysd != null ? record.lysd : "");
        cv.put("lywd", record.lywd != null ? record.lywd : "");
        cv.put("nsid", record.nsid != null ? record.nsid : "0");
        cv.put("dqzl", record.dqzl != null ? record.dqzl : "");
        cv.put("source", record.source);

        // 基站1
        cv.put("dm1", record.dm1);
        cv.put("jl1", record.jl1);
        cv.put("wd1", record.wd1 != null ? record.wd1 : "");
        cv.put("sd1", record.sd1 != null ? record.sd1 : "");
        cv.put("dl1", record.dl1);

        // 基站2
        cv.put("dm2", record.dm2);
        cv.put("jl2", record.jl2);
        cv.put("wd2", record.wd2 != null ? record.wd2 : "");
        cv.put("sd2", record.sd2 != null ? record.sd2 : "");
        cv.put("dl2", record.dl2);

        // 基站3
        cv.put("dm3", record.dm3);
        cv.put("jl3", record.jl3);
        cv.put("wd3", record.wd3 != null ? record.wd3 : "");
        cv.put("sd3", record.sd3 != null ? record.sd3 : "");
        cv.put("dl3", record.dl3);

        // Returns the new row id, or -1 if SQLite rejects the row.
        return db.insert(TABLE, null, cv);
    }

    /**
     * 获取全部未上传记录总数（含 GPS-only 记录）。
     */
    public synchronized int getUnuploadedCount() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Counts pending rows of both kinds, GPS_ONLY included, unlike countUnuploadedBle.
        Cursor c = db.rawQuery(
                "SELECT COUNT(*) FROM " + TABLE + " WHERE uploaded=0",
                null);
        int count = 0;
        if (c.moveToFirst()) count = c.getInt(0);
        c.close();
        return count;
    }

    /**
     * Returns up to limit pending rows of both kinds, oldest id first.
     */
    public synchronized List<BleRecord> getUnuploadedRecords(int limit) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<BleRecord> list = new ArrayList<>();
        Cursor c = db.query(TABLE, null,
            "uploaded=0", null,
            null, null, "id ASC", String.valueOf(limit));
        while (c.moveToNext()) {
            list.add(readRecord(c));
        }
        c.close();
        return list;
    }

    /**
     * 获取未上传的 BLE 记录（按 ID 升序），排除 GPS-only 记录。
     *
     * @param limit 返回条数上限
     * @return 记录列表
     */
    public synchronized List<BleRecord> getUnuploadedBleRecords(int limit) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<BleRecord> list = new ArrayList<>();
        // Ascending id matches the order trimUnuploadedBleTo deletes in, so the rows read first
        // are the ones trimmed first.
        Cursor c = db.query(TABLE, null,
                WHERE_UNUPLOADED_BLE, null,
                null, null, "id ASC", String.valueOf(limit));
        while (c.moveToNext()) {
            list.add(readRecord(c));
        }
        c.close();
        return list;
    }

    /**
     * 统计未上传 BLE 记录数（排除 GPS-only）。
     *
     * @return 未上传 BLE 记录数
     */
    public synchronized int countUnuploadedBle() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery(
                "SELECT COUNT(*) FROM " + TABLE + " WHERE " + WHERE_UNUPLOADED_BLE,
                null);
        int count = 0;
        if (c.moveToFirst()) {
            count = c.getInt(0);
        }
        c.close();
        return count;
    }

    /**
     * 将「未上传 BLE」数量裁剪到不超过 maxRows：只删 {@code WHERE_UNUPLOADED_BLE}，
     * 保留 id 最大（最新）的 maxRows 条，删除 id 较小（较旧）的多余行。
     * <p>
     * 删除时按主键分批 IN，每批最多 {@value #CHUNK_DELETE_IDS} 个 id。
     *
     * @param maxRows 允许保留的最大未上传 BLE 条数（如 {@link #UNUPLOADED_CAP}）
     * @return 实际删除的行数
     */
    public synchronized int trimUnuploadedBleTo(int maxRows) {
        // A non-positive cap returns 0 without deleting anything, so a cap of 0 does not clear the
        // backlog.
        if (maxRows <= 0) {
            return 0;
        }
        int beforeCount = countUnuploadedBle();
        // Example: 20,450 pending BLE rows with maxRows 20,000 give excess 450, which is removed
        // in a single batch.
        int excess = beforeCount - maxRows;
        if (excess <= 0) {
            return 0;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int totalDeleted = 0;
        int remaining = excess;
        while (remaining > 0) {
            // Example: excess 1,200 runs batches of 500, 500 and 200; each pass re-queries the
            // smallest remaining ids, because rows deleted in the previous pass no longer match
            // the filter.
            int batch = Math.min(CHUNK_DELETE_IDS, remaining);
            List<Long> ids = new ArrayList<>();
            Cursor c = db.query(TABLE, new String[]{"id"},
                    WHERE_UNUPLOADED_BLE, null,
                    null, null, "id ASC", String.valueOf(batch));
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
            c.close();
            // Stops early if no pending BLE rows match at all.
            if (ids.isEmpty()) {
                break;
            }
            // The ids come from the integer id column, so the IN list contains only numbers.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ids.size(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(ids.get(i));
            }
            // 删除时再次限定未上传 BLE 条件
            int deleted = db.delete(TABLE,
                    "id IN (" + sb + ") AND " + WHERE_UNUPLOADED_BLE,
                    null);
            totalDeleted += deleted;
            // remaining drops by the rows selected rather than rows deleted, so the loop never
            // selects more than excess rows in total.
            remaining -= ids.size();
            // A short batch means fewer matching rows exist than were asked for, so another pass
            // would find none.
            if (ids.size() < batch) {
                break;
            }
        }
        if (totalDeleted > 0) {
            Log.i("BleRecordDao", "BLE未上传记录超上限裁剪: 保留最新" + maxRows
                    + "条, 删除最旧" + totalDeleted + "条(裁剪前BLE未上传" + beforeCount + "条)");
        }
        // Can be less than excess when fewer rows matched at delete time.
        return totalDeleted;
    }

    /**
     * 获取未上传的 GPS-only 记录（lydm="GPS_ONLY", uploaded=0）。
     *
     * @param limit 返回条数上限
     * @return GPS-only 记录列表
     */
    public synchronized List<BleRecord> getUnuploadedGpsRecords(int limit) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<BleRecord> list = new ArrayList<>();
        // Exact complement of WHERE_UNUPLOADED_BLE within the pending rows.
        Cursor c = db.query(TABLE, null,
            "uploaded=0 AND lydm = 'GPS_ONLY'", null,
            null, null, "id ASC", String.valueOf(limit));
        while (c.moveToNext()) {
            list.add(readRecord(c));
        }
        c.close();
        return list;
    }

    /**
     * 检查指定设备码在指定时间窗口内是否有记录
     *
     * @param deviceCode 设备码
     * @param windowMs   时间窗口（毫秒）
     * @return true 表示窗口内有记录
     */
    public synchronized boolean hasRecentRecord(String deviceCode, long windowMs) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The window is exclusive: with now 1,000,000 and windowMs 60,000 the threshold is
        // 940,000, and a row created at exactly 940,000 is not counted; only rows with source 0
        // and lywd other than '0' qualify.
        long threshold = System.currentTimeMillis() - windowMs;
        Cursor c = db.rawQuery(
            "SELECT COUNT(*) FROM " + TABLE + " WHERE lydm=? AND created_at>? AND lydm != 'GPS_ONLY' AND lywd != '0' AND source=0",
            new String[]{deviceCode, String.valueOf(threshold)});
        boolean has = false;
        if (c.moveToFirst()) {
            has = c.getInt(0) > 0;
        }
        c.close();
        return has;
    }

    /**
     * 批量标记已上传
     */
    public synchronized void markAsUploaded(List<Long> ids, String batchId) {
        // A null or empty list returns without opening the database.
        if (ids == null || ids.isEmpty()) return;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long uploadedAt = System.currentTimeMillis();
        StringBuilder placeholders = new StringBuilder();
        // All ids go into one UPDATE as literal numbers and share a single uploaded_at timestamp.
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) placeholders.append(",");
            placeholders.append(ids.get(i));
        }
        ContentValues cv = new ContentValues();
        cv.put("uploaded", 1);
        cv.put("uploaded_at", uploadedAt);
        // A null batchId leaves each row's existing batch_id unchanged.
        if (batchId != null) {
            cv.put("batch_id", batchId);
        }
        // Ids with no row are ignored; rows already uploaded get their timestamp and batch id
        // rewritten.
        db.update(TABLE, cv, "id IN (" + placeholders + ")", null);
    }

    /**
     * 获取指定时间之后创建的所有记录
     *
     * @param afterTimestamp 起始时间戳（毫秒）
     * @return 记录列表
     */
    public synchronized List<BleRecord> getSince(long afterTimestamp) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<BleRecord> list = new ArrayList<>();
        // Inclusive >= unlike the strict > in the recent lookups; returns every row of both kinds
        // and both upload states with no limit.
        Cursor c = db.query(TABLE, null,
            "created_at>=?", new String[]{String.valueOf(afterTimestamp)},
            null, null, "created_at ASC");
        while (c.moveToNext()) {
            list.add(readRecord(c));
        }
        c.close();
        return list;
    }

    /**
     * 删除超过指定时间的旧记录
     */
    public synchronized void deleteOlderThan(long beforeTimestamp,
                                              boolean onlyUploaded) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String where;
        String[] args;
        // With onlyUploaded the pending rows survive at any age; otherwise unsent rows older than
        // the cutoff are removed too. The cutoff is strict.
        if (onlyUploaded) {
            where = "uploaded=1 AND created_at < ?";
            args = new String[]{String.valueOf(beforeTimestamp)};
        } else {
            where = "created_at < ?";
            args = new String[]{String.valueOf(beforeTimestamp)};
        }

        db.delete(TABLE, where, args);
    }

    /**
     * 清空所有 BLE 记录
     */
    public synchronized void deleteAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE, null, null);
    }

    /**
     * 获取指定地址在时间窗口内最新的一条记录，没有时返回 null
     */
    public synchronized BleRecord getLatestByAddress(String address, long withinMs) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The threshold is built as in hasRecentRecord; sorting by created_at descending with
        // LIMIT "1" picks the newest match, and null is returned if none.
        long threshold = System.currentTimeMillis() - withinMs;

        Cursor c = db.query(TABLE, null,
                "lydm=? AND created_at>? AND lydm != 'GPS_ONLY' AND lywd != '0' AND source=0",
            new String[]{address, String.valueOf(threshold)},
            null, null, "created_at DESC", "1");
        BleRecord record = null;
        if (c.moveToFirst()) {
            record = readRecord(c);
        }
        c.close();
        return record;
    }

    /**
     * 从游标读取记录
     */
    private BleRecord readRecord(Cursor c) {
        BleRecord record = new BleRecord();
        // Every query here passes a null column list, so all these columns are present;
        // getColumnIndexOrThrow throws if any is missing.
        record.id = c.getLong(c.getColumnIndexOrThrow("id"));
        record.lydm = c.getString(c.getColumnIndexOrThrow("lydm"));
        record.lymc = c.getString(c.getColumnIndexOrThrow("lymc"));
        record.lysj = c.getString(c.getColumnIndexOrThrow("lysj"));
        record.lyjl = c.getDouble(c.getColumnIndexOrThrow("lyjl"));
        record.lydl = c.getInt(c.getColumnIndexOrThrow("lydl"));
        record.dwjd = c.getString(c.getColumnIndexOrThrow("dwjd"));
        record.dwwd = c.getString(c.getColumnIndexOrThrow("dwwd"));
        record.uploaded = c.getInt(c.getColumnIndexOrThrow("uploaded"));
        record.uploadedAt = c.getLong(c.getColumnIndexOrThrow("uploaded_at"));
        record.createdAt = c.getLong(c.getColumnIndexOrThrow("created_at"));
        record.batchId = c.getString(c.getColumnIndexOrThrow("batch_id"));

        // 扩展字段
        record.lysd = c.getString(c.getColumnIndexOrThrow("lysd"));
        record.lywd = c.getString(c.getColumnIndexOrThrow("lywd"));
        record.nsid = c.getString(c.getColumnIndexOrThrow("nsid"));
        record.dqzl = c.getString(c.getColumnIndexOrThrow("dqzl"));
        record.source = c.getInt(c.getColumnIndexOrThrow("source"));

        // 基站1
        record.dm1 = c.getString(c.getColumnIndexOrThrow("dm1"));
        record.jl1 = c.getDouble(c.getColumnIndexOrThrow("jl1"));
        record.wd1 = c.getString(c.getColumnIndexOrThrow("wd1"));
        record.sd1 = c.getString(c.getColumnIndexOrThrow("sd1"));
        record.dl1 = c.getInt(c.getColumnIndexOrThrow("dl1"));

        // 基站2
        record.dm2 = c.getString(c.getColumnIndexOrThrow("dm2"));
        record.jl2 = c.getDouble(c.getColumnIndexOrThrow("jl2"));
        record.wd2 = c.getString(c.getColumnIndexOrThrow("wd2"));
        record.sd2 = c.getString(c.getColumnIndexOrThrow("sd2"));
        record.dl2 = c.getInt(c.getColumnIndexOrThrow("dl2"));

        // 基站3
        record.dm3 = c.getString(c.getColumnIndexOrThrow("dm3"));
        record.jl3 = c.getDouble(c.getColumnIndexOrThrow("jl3"));
        record.wd3 = c.getString(c.getColumnIndexOrThrow("wd3"));
        record.sd3 = c.getString(c.getColumnIndexOrThrow("sd3"));
        record.dl3 = c.getInt(c.getColumnIndexOrThrow("dl3"));

        return record;
    }
}
