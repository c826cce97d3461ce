/*
 * Keeps a local log of weight readings in processing_weight_records and tracks each one until it
 * is uploaded. insert adds a row as valid and not uploaded. markUploaded sets uploaded, while
 * markInvalid and the invalidate methods clear is_valid, and most reads filter on these two flags
 * to select pending or still-valid rows. Most list queries and the first/last lookups sort by
 * created_at then id, and single lookups return null or 0 when nothing matches. Rows are
 * physically removed only by deleteByRlid, deleteAll and deleteOlderThan, and deleteOlderThan
 * keeps valid pending rows. Each public method is synchronized on the DAO instance.
 */
package com.taldazo.tmr.app.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ProcessingWeightDao {

    private static final String TABLE = "processing_weight_records";

    private static final String COL_ID = "id";
    private static final String COL_RLID = "rlid";
    private static final String COL_MXID = "mxid";
    private static final String COL_WEIGHT = "weight";
    private static final String COL_RECORD_TYPE = "record_type";
    private static final String COL_PHASE = "phase";
    private static final String COL_RLRQ = "rlrq";
    private static final String COL_IS_VALID = "is_valid";
    private static final String COL_UPLOADED = "uploaded";
    private static final String COL_CREATED_AT = "created_at";

    private final DbHelper dbHelper;

    public ProcessingWeightDao(Context context) {
        this.dbHelper = DbHelper.getInstance(context.getApplicationContext());
    }

    /**
     * Stamps the record with the current time; use the other overload to supply created_at, which
     * every ordering and time cutoff in this class reads.
     */
    public synchronized long insert(String rlid, String mxid, double weight,
                                     String recordType, String phase, String rlrq) {
        return insert(rlid, mxid, weight, recordType, phase, rlrq, System.currentTimeMillis());
    }

    public synchronized long insert(String rlid, String mxid, double weight,
                                     String recordType, String phase, String rlrq, long createdAt) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COL_RLID, rlid);
        cv.put(COL_MXID, mxid);
        cv.put(COL_WEIGHT, weight);
        cv.put(COL_RECORD_TYPE, recordType);
        cv.put(COL_PHASE, phase);
        cv.put(COL_RLRQ, rlrq);
        cv.put(COL_IS_VALID, 1);
        cv.put(COL_UPLOADED, 0);
        cv.put(COL_CREATED_AT, createdAt);
        // New rows always start valid and not uploaded, so they join the pending set at once. The
        // return is the new row id, or -1 if Android's insert reports a failure.
        return db.insert(TABLE, null, cv);
    }

    public synchronized List<ProcessingWeightRecord> getUnuploadedByRlid(String rlid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<ProcessingWeightRecord> records = new ArrayList<>();
        Cursor c = db.query(TABLE, null,
                COL_RLID + "=? AND " + COL_UPLOADED + "=0 AND " + COL_IS_VALID + "=1",
                new String[]{rlid}, null, null, COL_CREATED_AT + " ASC, " + COL_ID + " ASC");
        while (c.moveToNext()) {
            records.add(readRecord(c));
        }
        c.close();
        return records;
    }

    public synchronized List<ProcessingWeightRecord> getUnuploadedByRlidAndPhase(String rlid, String phase) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<ProcessingWeightRecord> records = new ArrayList<>();
        Cursor c = db.query(TABLE, null,
                COL_RLID + "=? AND " + COL_PHASE + "=? AND " + COL_UPLOADED + "=0 AND " + COL_IS_VALID + "=1",
                new String[]{rlid, phase}, null, null, COL_CREATED_AT + " ASC, " + COL_ID + " ASC");
        while (c.moveToNext()) {
            records.add(readRecord(c));
        }
        c.close();
        return records;
    }

    public synchronized List<ProcessingWeightRecord> getUnuploadedByRlidAndPhases(String rlid, List<String> phases) {
        // A null or empty phase list returns an empty list without touching the database.
        if (phases == null || phases.isEmpty()) return new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<ProcessingWeightRecord> records = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < phases.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append("?");
        }
        // One placeholder is added per phase and bound after rlid: for phases [A, B] the clause
        // reads phase IN (?,?) and the arguments are [rlid, A, B].
        String where = COL_RLID + "=? AND " + COL_PHASE + " IN (" + sb + ") AND " + COL_UPLOADED + "=0 AND " + COL_IS_VALID + "=1";
        List<String> args = new ArrayList<>();
        args.add(rlid);
        args.addAll(phases);
        Cursor c = db.query(TABLE, null, where, args.toArray(new String[0]), null, null,
                COL_CREATED_AT + " ASC, " + COL_ID + " ASC");
        while (c.moveToNext()) {
            records.add(readRecord(c));
        }
        c.close();
        return records;
    }

    public synchronized List<ProcessingWeightRecord> getUnuploadedByRlidAndMxid(String rlid, String mxid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<ProcessingWeightRecord> records = new ArrayList<>();
        Cursor c = db.query(TABLE, null,
                COL_RLID + "=? AND " + COL_MXID + "=? AND " + COL_UPLOADED + "=0 AND " + COL_IS_VALID + "=1",
                new String[]{rlid, mxid}, null, null, COL_CREATED_AT + " ASC, " + COL_ID + " ASC");
        while (c.moveToNext()) {
            records.add(readRecord(c));
        }
        c.close();
        return records;
    }

    public synchronized List<ProcessingWeightRecord> getAllUnuploaded() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<ProcessingWeightRecord> records = new ArrayList<>();
        Cursor c = db.query(TABLE, null,
                COL_UPLOADED + "=0 AND " + COL_IS_VALID + "=1",
                null, null, null, COL_CREATED_AT + " ASC, " + COL_ID + " ASC");
        while (c.moveToNext()) {
            records.add(readRecord(c));
        }
        c.close();
        return records;
    }

    public synchronized int getUnuploadedCount() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE " + COL_UPLOADED + "=0 AND " + COL_IS_VALID + "=1", null);
        int count = 0;
        if (c.moveToFirst()) {
            count = c.getInt(0);
        }
        c.close();
        return count;
    }

    /**
     * Checks existence only, by selecting a constant with LIMIT 1. Uploaded end records count too,
     * since uploaded is not filtered.
     */
    public synchronized boolean hasEndByRlidAndMxidAndPhase(String rlid, String mxid, String phase) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(TABLE, new String[]{"1"},
                COL_RLID + "=? AND " + COL_MXID + "=? AND " + COL_PHASE + "=? AND " + COL_IS_VALID + "=1 AND " + COL_RECORD_TYPE + "=?",
                new String[]{rlid, mxid, phase, ProcessingWeightRecord.TYPE_END}, null, null, null, "1");
        boolean has = c.moveToFirst();
        c.close();
        return has;
    }

    /**
     * Newest valid TYPE_PROCESS record for the triple, uploaded or not, or null when there is
     * none.
     */
    public synchronized ProcessingWeightRecord getLastProcessByRlidAndMxidAndPhase(String rlid, String mxid, String phase) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(TABLE, null,
                COL_RLID + "=? AND " + COL_MXID + "=? AND " + COL_PHASE + "=? AND " + COL_IS_VALID + "=1 AND " + COL_RECORD_TYPE + "=?",
                new String[]{rlid, mxid, phase, ProcessingWeightRecord.TYPE_PROCESS},
                null, null, COL_CREATED_AT + " DESC, " + COL_ID + " DESC", "1");
        ProcessingWeightRecord record = null;
        if (c.moveToFirst()) record = readRecord(c);
        c.close();
        return record;
    }

    /**
     * Returns pending valid PHASE_SHANG records of rlid created before currentTimeMillis whose
     * mxid has no end record under the same rlid. The subquery checks any phase and ignores
     * is_valid and uploaded, so even an invalidated or uploaded end record excludes its mxid. No
     * ORDER BY is given, so the row order is not defined.
     */
    public synchronized List<ProcessingWeightRecord> getInterruptedByRlid(String rlid, long currentTimeMillis) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<ProcessingWeightRecord> records = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE
                + " WHERE " + COL_RLID + "=? AND " + COL_UPLOADED + "=0 AND " + COL_IS_VALID + "=1"
                + " AND " + COL_PHASE + "='" + ProcessingWeightRecord.PHASE_SHANG + "'"
                + " AND " + COL_CREATED_AT + " < ?"
                + " AND " + COL_MXID + " NOT IN ("
                + "SELECT DISTINCT " + COL_MXID + " FROM " + TABLE
                + " WHERE " + COL_RLID + "=? AND " + COL_RECORD_TYPE + "='" + ProcessingWeightRecord.TYPE_END + "')",
                new String[]{rlid, String.valueOf(currentTimeMillis), rlid});
        while (c.moveToNext()) {
            records.add(readRecord(c));
        }
        c.close();
        return records;
    }

    /**
     * Same filter as getUnuploadedByRlid, but it returns only whether the count is above zero.
     */
    public synchronized boolean hasUnuploadedForRlid(String rlid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE " + COL_RLID + "=? AND " + COL_UPLOADED + "=0 AND " + COL_IS_VALID + "=1",
                new String[]{rlid});
        boolean has = false;
        if (c.moveToFirst()) {
            has = c.getInt(0) > 0;
        }
        c.close();
        return has;
    }

    /**
     * Counts every row for rlid and phase, including invalid and uploaded ones, so it reports
     * whether that phase was ever recorded.
     */
    public synchronized boolean hasAnyByRlidAndPhase(String rlid, String phase) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE " + COL_RLID + "=? AND " + COL_PHASE + "=?",
                new String[]{rlid, phase});
        boolean has = false;
        if (c.moveToFirst()) {
            has = c.getInt(0) > 0;
        }
        c.close();
        return has;
    }

    /**
     * Newest pending record for rlid and phase regardless of mxid or record type; the
     * IncludingUploaded variant below drops the uploaded=0 filter and so can return a record
     * already sent.
     */
    public synchronized ProcessingWeightRecord getLastValidByRlidAndPhase(String rlid, String phase) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(TABLE, null,
                COL_RLID + "=? AND " + COL_PHASE + "=? AND " + COL_IS_VALID + "=1 AND " + COL_UPLOADED + "=0",
                new String[]{rlid, phase}, null, null,
                COL_CREATED_AT + " DESC, " + COL_ID + " DESC", "1");
        ProcessingWeightRecord record = null;
        if (c.moveToFirst()) record = readRecord(c);
        c.close();
        return record;
    }

    public synchronized ProcessingWeightRecord getLastValidByRlidAndPhaseIncludingUploaded(String rlid, String phase) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(TABLE, null,
                COL_RLID + "=? AND " + COL_PHASE + "=? AND " + COL_IS_VALID + "=1",
                new String[]{rlid, phase}, null, null,
                COL_CREATED_AT + " DESC, " + COL_ID + " DESC", "1");
        ProcessingWeightRecord record = null;
        if (c.moveToFirst()) record = readRecord(c);
        c.close();
        return record;
    }

    /**
     * Same as the rlid and phase pair above, narrowed to one mxid; null when no row matches.
     */
    public synchronized ProcessingWeightRecord getLastValidByRlidAndMxidAndPhase(String rlid, String mxid, String phase) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(TABLE, null,
                COL_RLID + "=? AND " + COL_MXID + "=? AND " + COL_PHASE + "=? AND " + COL_IS_VALID + "=1 AND " + COL_UPLOADED + "=0",
                new String[]{rlid, mxid, phase}, null, null,
                COL_CREATED_AT + " DESC, " + COL_ID + " DESC", "1");
        ProcessingWeightRecord record = null;
        if (c.moveToFirst()) record = readRecord(c);
        c.close();
        return record;
    }

    public synchronized ProcessingWeightRecord getLastValidByRlidAndMxidAndPhaseIncludingUploaded(String rlid, String mxid, String phase) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(TABLE, null,
                COL_RLID + "=? AND " + COL_MXID + "=? AND " + COL_PHASE + "=? AND " + COL_IS_VALID + "=1",
                new String[]{rlid, mxid, phase}, null, null,
                COL_CREATED_AT + " DESC, " + COL_ID + " DESC", "1");
        ProcessingWeightRecord record = null;
        if (c.moveToFirst()) record = readRecord(c);
        c.close();
        return record;
    }

    /**
     * Ascending order with LIMIT 1 picks the oldest valid record for the triple, uploaded or not;
     * the next method adds uploaded=0 to pick the oldest pending one.
     */
    public synchronized ProcessingWeightRecord getFirstValidByRlidAndMxidAndPhase(String rlid, String mxid, String phase) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(TABLE, null,
                COL_RLID + "=? AND " + COL_MXID + "=? AND " + COL_PHASE + "=? AND " + COL_IS_VALID + "=1",
                new String[]{rlid, mxid, phase}, null, null,
                COL_CREATED_AT + " ASC, " + COL_ID + " ASC", "1");
        ProcessingWeightRecord record = null;
        if (c.moveToFirst()) record = readRecord(c);
        c.close();
        return record;
    }

    public synchronized ProcessingWeightRecord getFirstUnuploadedByRlidAndMxidAndPhase(String rlid, String mxid, String phase) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(TABLE, null,
                COL_RLID + "=? AND " + COL_MXID + "=? AND " + COL_PHASE + "=? AND " + COL_IS_VALID + "=1 AND " + COL_UPLOADED + "=0",
                new String[]{rlid, mxid, phase}, null, null,
                COL_CREATED_AT + " ASC, " + COL_ID + " ASC", "1");
        ProcessingWeightRecord record = null;
        if (c.moveToFirst()) record = readRecord(c);
        c.close();
        return record;
    }

    /**
     * Returns the created_at of the newest valid record that is not an end record, or 0 when none
     * exists, so callers must treat 0 as absent. A NULL record_type fails the != test in SQL and
     * is left out too.
     */
    public synchronized long getLastProcessCreatedAt(String rlid, String phase) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(TABLE, new String[]{COL_CREATED_AT},
                COL_RLID + "=? AND " + COL_PHASE + "=? AND " + COL_IS_VALID + "=1 AND " + COL_RECORD_TYPE + "!=?",
                new String[]{rlid, phase, ProcessingWeightRecord.TYPE_END}, null, null,
                COL_CREATED_AT + " DESC, " + COL_ID + " DESC", "1");
        long result = 0;
        if (c.moveToFirst()) result = c.getLong(0);
        c.close();
        return result;
    }

    /**
     * Mirror of the method above for end records only; 0 again means none.
     */
    public synchronized long getLastEndCreatedAt(String rlid, String phase) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(TABLE, new String[]{COL_CREATED_AT},
                COL_RLID + "=? AND " + COL_PHASE + "=? AND " + COL_IS_VALID + "=1 AND " + COL_RECORD_TYPE + "=?",
                new String[]{rlid, phase, ProcessingWeightRecord.TYPE_END}, null, null,
                COL_CREATED_AT + " DESC, " + COL_ID + " DESC", "1");
        long result = 0;
        if (c.moveToFirst()) result = c.getLong(0);
        c.close();
        return result;
    }

    /**
     * Invalidation is a soft delete: rows stay in the table with is_valid=0, drop out of every
     * query that filters on validity, and become eligible for deleteOlderThan. A null or empty
     * rlid returns without any update, and uploaded rows are never touched.
     */
    public synchronized void invalidateUnuploadedByRlid(String rlid) {
        if (rlid == null || rlid.isEmpty()) return;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COL_IS_VALID, 0);
        int updated = db.update(TABLE, cv,
                COL_RLID + "=? AND " + COL_UPLOADED + "=0 AND " + COL_IS_VALID + "=1",
                new String[]{rlid});
        if (updated > 0) {
            Log.i("ProcessingWeightDao", "F26 清空工单离线记录: " + updated + "条, rlid=" + rlid);
        }
    }

    /**
     * Same as invalidateUnuploadedByRlid, limited to one phase; both arguments must be non-empty
     * or nothing changes.
     */
    public synchronized void invalidateUnuploadedByRlidAndPhase(String rlid, String phase) {
        if (rlid == null || rlid.isEmpty() || phase == null || phase.isEmpty()) return;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COL_IS_VALID, 0);
        int updated = db.update(TABLE, cv,
                COL_RLID + "=? AND " + COL_PHASE + "=? AND " + COL_UPLOADED + "=0 AND " + COL_IS_VALID + "=1",
                new String[]{rlid, phase});
        if (updated > 0) {
            Log.i("ProcessingWeightDao", "清空工单阶段离线记录: " + updated + "条, rlid=" + rlid + " phase=" + phase);
        }
    }

    /**
     * Limited to one mxid; both arguments must be non-empty or nothing changes.
     */
    public synchronized void invalidateUnuploadedByRlidAndMxid(String rlid, String mxid) {
        if (rlid == null || rlid.isEmpty() || mxid == null || mxid.isEmpty()) return;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COL_IS_VALID, 0);
        int updated = db.update(TABLE, cv,
                COL_RLID + "=? AND " + COL_MXID + "=? AND " + COL_UPLOADED + "=0 AND " + COL_IS_VALID + "=1",
                new String[]{rlid, mxid});
        if (updated > 0) {
            Log.i("ProcessingWeightDao", "F26 清空饲料离线记录: " + updated + "条, rlid=" + rlid + " mxid=" + mxid);
        }
    }

    public synchronized int invalidateAllUnuploaded() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COL_IS_VALID, 0);
        // Unlike the per-rlid methods, this does not filter on is_valid, so rows already invalid
        // are rewritten and counted: with 3 valid and 2 invalid pending rows it returns 5.
        // Uploaded rows are left as they are.
        int updated = db.update(TABLE, cv,
                COL_UPLOADED + "=0",
                null);
        if (updated > 0) {
            Log.i("ProcessingWeightDao", "加载料单及明细前清理残留未上传数据: " + updated + "条(标记无效)");
        }
        return updated;
    }

    /**
     * Ids are joined into a literal list, so [4, 7, 9] becomes id IN (4,7,9), and ids with no row
     * are simply not matched. A null or empty list does nothing.
     */
    public synchronized void markUploaded(List<Long> ids) {
        if (ids == null || ids.isEmpty()) return;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COL_UPLOADED, 1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(ids.get(i));
        }
        db.update(TABLE, cv, COL_ID + " IN (" + sb + ")", null);
    }

    /**
     * Builds the same id list as markUploaded but clears is_valid instead, leaving uploaded as it
     * was.
     */
    public synchronized void markInvalid(List<Long> ids) {
        if (ids == null || ids.isEmpty()) return;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COL_IS_VALID, 0);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(ids.get(i));
        }
        db.update(TABLE, cv, COL_ID + " IN (" + sb + ")", null);
    }

    /**
     * Hard delete of every row for rlid, whatever its valid or uploaded state.
     */
    public synchronized void deleteByRlid(String rlid) {
        dbHelper.getWritableDatabase().delete(TABLE, COL_RLID + "=?", new String[]{rlid});
    }

    /**
     * The argument is compared directly with created_at, so it is an absolute epoch-millisecond
     * cutoff, such as now minus seven days, not a length of time. Only uploaded or invalid rows
     * are removed; a valid pending row is kept however old it is.
     */
    public synchronized void deleteOlderThan(long peroidMillis) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deleted = db.delete(TABLE, COL_CREATED_AT + " < ? AND (" + COL_UPLOADED + "=1 OR " + COL_IS_VALID + "=0)",
                new String[]{String.valueOf(peroidMillis)});
        if (deleted > 0) {
            Log.i("ProcessingWeightDao", "清理过期记录: " + deleted + "条");
        }
    }

    public synchronized void deleteAll() {
        dbHelper.getWritableDatabase().delete(TABLE, null, null);
    }

    /**
     * Needs every column in the cursor, since getColumnIndexOrThrow fails on a missing one;
     * queries that project only created_at or a constant read the cursor directly instead.
     */
    private ProcessingWeightRecord readRecord(Cursor c) {
        ProcessingWeightRecord r = new ProcessingWeightRecord();
        r.id = c.getLong(c.getColumnIndexOrThrow(COL_ID));
        r.rlid = c.getString(c.getColumnIndexOrThrow(COL_RLID));
        r.mxid = c.getString(c.getColumnIndexOrThrow(COL_MXID));
        r.weight = c.getDouble(c.getColumnIndexOrThrow(COL_WEIGHT));
        r.recordType = c.getString(c.getColumnIndexOrThrow(COL_RECORD_TYPE));
        r.phase = c.getString(c.getColumnIndexOrThrow(COL_PHASE));
        r.rlrq = c.getString(c.getColumnIndexOrThrow(COL_RLRQ));
        // Flags are stored as integers, and only the value 1 maps to true.
        r.isValid = c.getInt(c.getColumnIndexOrThrow(COL_IS_VALID)) == 1;
        r.uploaded = c.getInt(c.getColumnIndexOrThrow(COL_UPLOADED)) == 1;
        r.createdAt = c.getLong(c.getColumnIndexOrThrow(COL_CREATED_AT));
        return r;
    }
}
