/*
 * Owns the app's single SQLite database file: one process-wide helper opens it, builds the full
 * version 11 schema of ten tables on a fresh install, and on an older file runs stepwise upgrade
 * blocks until the file reaches version 11. Each connection handed out by the two getter overrides
 * is opened while holding the read side of the lock shared with DbBackupUploader, and is recorded
 * in a static set so closeAllConnections can shut them all at once. After that, the next getter
 * call opens the file again. clearAllData empties every table in one transaction and leaves the
 * schema in place.
 */
package com.taldazo.tmr.app.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.taldazo.tmr.app.core.utils.DbBackupUploader;

import java.util.HashSet;
import java.util.Set;

/**
 * SQLite 数据库管理类
 * <p>
 * 数据库版本历史：
 * v1: failed_submissions 表（待同步记录）
 * v2: 新增 beacon_maps 表
 * v3: 新增 ble_records 表
 * v4: 新增 ble_sensor_records 表
 * v5: ble_records 表新增 lysd/lywd/nsid/dqzl 字段
 * v6: ble_records 表新增 source 字段
 * v7: 新增 feeding_weight_records 表
 * v8: 新增 feedworkorder/feedingorder 表
 * v9: 新增 processing_weight_records/processing_workorder/processingorder 表
 * v10: feeding_weight_records 新增 rlrq 字段
 * v11: ble_records 新增 dm1-dm3/jl1-jl3/wd1-wd3/sd1-sd3/dl1-dl3 字段
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "tmr_sync.db";
    /**
     * Must match the highest oldVersion block in onUpgrade. SQLiteOpenHelper compares this value
     * with the version stored in the file, then calls onCreate for a new file or onUpgrade with
     * the stored value. Raising it therefore needs both a new upgrade block and the same columns
     * added to onCreate.
     */
    private static final int DATABASE_VERSION = 11; // 版本 11: 增加 ble_records dm1-3/jl1-3 等字段

    /**
     * Lazily created by getInstance and shared by callers such as FailRecordDao, so they all go
     * through the same cached connection and the same schema checks.
     */
    private static DbHelper instance;

    // ✅ 追踪所有由 DbHelper 打开的数据库连接
    private static final Set<SQLiteDatabase> sOpenDatabases = new HashSet<>();

    /**
     * Private so the only instance comes from getInstance; the null factory argument gives default
     * cursors.
     */
    private DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so two threads racing on first use cannot build two helpers. It keeps the
     * application context rather than the caller's, so an Activity passed in is not retained.
     * After the first call the context argument is ignored.
     */
    public static synchronized DbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DbHelper(context.getApplicationContext());
        }
        return instance;
    }

    // ✅ 覆写 getWritableDatabase，追踪连接
    @Override
    public SQLiteDatabase getWritableDatabase() {
        // Taking the read side of the lock shared with DbBackupUploader lets any number of threads
        // open connections together, while waiting out any holder of its write side. This way no
        // handle is opened or registered during that work. The lock is released as soon as the
        // handle is returned, not when the caller stops using it.
        DbBackupUploader.DB_WRITE_LOCK.readLock().lock();
        try {
            // The base helper caches one database object and returns it while it is open, so
            // repeated calls usually produce the same instance, and the set simply keeps one entry
            // for it.
            SQLiteDatabase db = super.getWritableDatabase();
            // The set has its own monitor because both getters and the static closeAllConnections
            // can run on different threads at the same time.
            synchronized (sOpenDatabases) {
                sOpenDatabases.add(db);
            }
            return db;
        } finally {
            DbBackupUploader.DB_WRITE_LOCK.readLock().unlock();
        }
    }

    // ✅ 覆写 getReadableDatabase，追踪连接
    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Same locking and tracking as getWritableDatabase. The base class may return its writable
        // connection here, which the set then still holds only once.
        DbBackupUploader.DB_WRITE_LOCK.readLock().lock();
        try {
            SQLiteDatabase db = super.getReadableDatabase();
            synchronized (sOpenDatabases) {
                sOpenDatabases.add(db);
            }
            return db;
        } finally {
            DbBackupUploader.DB_WRITE_LOCK.readLock().unlock();
        }
    }

    /**
     * ✅ 关闭所有由 DbHelper 打开的数据库连接
     */
    public static void closeAllConnections() {
        // Holding the set's monitor for the whole loop stops a getter from adding a handle that
        // would then be cleared from the set without ever being closed.
        synchronized (sOpenDatabases) {
            for (SQLiteDatabase db : sOpenDatabases) {
                // Skips handles that were already closed elsewhere. An exception from one close is
                // swallowed, so the remaining handles are still closed and the set is still
                // emptied.
                if (db != null && db.isOpen()) {
                    try {
                        db.close();
                    } catch (Exception e) {
                        // 忽略关闭异常
                    }
                }
            }
            // Once the cached database is closed, the next getWritableDatabase or
            // getReadableDatabase reopens the file and registers the new handle here.
            sOpenDatabases.clear();
        }
        Log.i("DbHelper", "已关闭所有数据库连接");
    }

    /**
     * ✅ 连接重置通知
     * 数据库连接在下次获取时自动重建
     */
    public static void reopenConnections() {
        // 仅记录日志，连接由下次 getWritableDatabase/getReadableDatabase 重建
        Log.i("DbHelper", "数据库连接已重置，下次使用时自动重建");
    }

    /**
     * Runs only when the file has no schema version yet, and builds the version 11 schema
     * directly, so a fresh install never passes through onUpgrade. Each table here must carry
     * every column the upgrade blocks add. For example, ble_records includes the v5
     * lysd/lywd/nsid/dqzl columns, the v6 source column and the fifteen v11 columns, with the same
     * types and defaults as in onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // v1: 待同步记录表
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS failed_submissions (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "type TEXT NOT NULL," +
                        "params_json TEXT NOT NULL," +
                        "images_json TEXT," +
                        "created_at INTEGER NOT NULL," +
                        "retry_count INTEGER DEFAULT 0," +
                        "last_error TEXT" +
                        ")");

        // v2: beacon_maps 表
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS beacon_maps (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "name TEXT NOT NULL," +
                        "data_json TEXT NOT NULL," +
                        "created_at INTEGER NOT NULL" +
                        ")");

        // v3: BLE 记录表
        // v5: 新增 lysd/lywd/nsid/dqzl 字段
        // v6: 新增 source 字段
        // v11: 新增 dm1-dm3/jl1-jl3/wd1-wd3/sd1-sd3/dl1-dl3 字段
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS ble_records (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "lydm TEXT NOT NULL," +
                        "lymc TEXT," +
                        "lysj TEXT NOT NULL," +
                        "lyjl REAL DEFAULT 0," +
                        "lydl INTEGER DEFAULT 0," +
                        "dwjd TEXT DEFAULT '0.00'," +
                        "dwwd TEXT DEFAULT '0.00'," +
                        "uploaded INTEGER DEFAULT 0," +
                        "uploaded_at INTEGER," +
                        "created_at INTEGER NOT NULL," +
                        "batch_id TEXT," +
                        "lysd TEXT DEFAULT '0'," +
                        "lywd TEXT DEFAULT '0'," +
                        "nsid TEXT DEFAULT '0'," +
                        "dqzl TEXT DEFAULT '0'," +
                        "source INTEGER DEFAULT 0," +
                        // v11 字段
                        "dm1 TEXT," + "jl1 REAL DEFAULT 0," + "wd1 TEXT DEFAULT ''," + "sd1 TEXT DEFAULT ''," + "dl1 INTEGER DEFAULT 0," +
                        "dm2 TEXT," + "jl2 REAL DEFAULT 0," + "wd2 TEXT DEFAULT ''," + "sd2 TEXT DEFAULT ''," + "dl2 INTEGER DEFAULT 0," +
                        "dm3 TEXT," + "jl3 REAL DEFAULT 0," + "wd3 TEXT DEFAULT ''," + "sd3 TEXT DEFAULT ''," + "dl3 INTEGER DEFAULT 0" +
                        ")");
        // IF NOT EXISTS lets these same index statements be repeated in the v3 upgrade block
        // without failing on a file that already has them.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_ble_uploaded ON ble_records(uploaded)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_ble_created ON ble_records(created_at)");

        // v4: BLE 传感器记录表
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS ble_sensor_records (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "address TEXT NOT NULL," +
                        "name TEXT," +
                        "battery INTEGER DEFAULT -1," +
                        "temperature REAL DEFAULT -999," +
                        "humidity REAL DEFAULT -1," +
                        "rssi INTEGER DEFAULT 0," +
                        "distance REAL DEFAULT 0," +
                        "dwjd TEXT DEFAULT '0.00'," +
                        "dwwd TEXT DEFAULT '0.00'," +
                        "created_at INTEGER NOT NULL," +
                        "uploaded INTEGER DEFAULT 0," +
                        "uploaded_at INTEGER," +
                        "batch_id TEXT" +
                        ")");
        // Three separate single-column indexes, so queries filtering by address, by the uploaded
        // flag or by created_at can each use one.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_sensor_addr ON ble_sensor_records(address)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_sensor_uploaded ON ble_sensor_records(uploaded)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_sensor_created ON ble_sensor_records(created_at)");

        // v7: 上料称重记录表
        createFeedingWeightRecordsTable(db);

        // v8: 上料工单数据缓存表
        createFeedWorkOrderTable(db);
        // The v7 to v9 tables come from shared helper methods that onUpgrade also calls, so each
        // definition exists once and both paths produce identical tables.
        createFeedingOrderTable(db);

        // v9: 加工称重+工单数据缓存表
        createProcessingWeightRecordsTable(db);
        createProcessingWorkOrderTable(db);
        createProcessingOrderTable(db);
    }

    /**
     * Already includes rlrq, the column that v10 adds. An upgrade that creates this table in its
     * v7 step therefore finds rlrq present when the v10 ALTER runs.
     */
    private void createFeedingWeightRecordsTable(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS feeding_weight_records (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "rlid TEXT NOT NULL," +
                        "nsid TEXT NOT NULL," +
                        "rlrq TEXT," +
                        "weight REAL NOT NULL," +
                        "record_type TEXT NOT NULL," +
                        "is_valid INTEGER DEFAULT 1," +
                        "uploaded INTEGER DEFAULT 0," +
                        "created_at INTEGER NOT NULL" +
                        ")");
        // rlid is not unique in this table, so many weight rows can share one rlid; the index only
        // speeds lookups by it.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_fwr_rlid ON feeding_weight_records(rlid)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_fwr_uploaded ON feeding_weight_records(uploaded)");
    }

    /**
     * rlid is UNIQUE, so the table holds at most one cached row per rlid. A plain insert with an
     * existing rlid fails with a constraint error unless the caller picks a conflict strategy.
     * data_json and updated_at are NOT NULL and must always be supplied.
     */
    private void createFeedWorkOrderTable(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS feedworkorder (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "rlid TEXT NOT NULL UNIQUE," +
                        "rlrq TEXT," +
                        "nslb TEXT," +
                        "pfmc TEXT," +
                        "swcl TEXT," +
                        "rlzt TEXT," +
                        "jhsl TEXT," +
                        "data_json TEXT NOT NULL," +
                        "updated_at INTEGER NOT NULL" +
                        ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_fwo_rlrq ON feedworkorder(rlrq)");
    }

    /**
     * UNIQUE(rlid, nsid) allows many rows per rlid but only one per rlid and nsid pair. SQLite
     * treats NULL values as distinct in a unique constraint, so rows whose nsid is NULL are not
     * deduplicated.
     */
    private void createFeedingOrderTable(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS feedingorder (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "rlid TEXT NOT NULL," +
                        "nsid TEXT," +
                        "nsmc TEXT," +
                        "rlbh TEXT," +
                        "nssl TEXT," +
                        "swsl TEXT," +
                        "dsws TEXT," +
                        "rlrq TEXT," +
                        "jgsl TEXT," +
                        "zzbz TEXT," +
                        "data_json TEXT NOT NULL," +
                        "updated_at INTEGER NOT NULL," +
                        "UNIQUE(rlid, nsid)" +
                        ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_feedord_rlid ON feedingorder(rlid)");
    }

    /**
     * phase takes the default literal when an insert omits it. Unlike feeding_weight_records, this
     * table has had rlrq from the version that created it, so no later ALTER touches it.
     */
    private void createProcessingWeightRecordsTable(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS processing_weight_records (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "rlid TEXT NOT NULL," +
                        "mxid TEXT NOT NULL," +
                        "weight REAL NOT NULL," +
                        "record_type TEXT NOT NULL," +
                        "phase TEXT NOT NULL DEFAULT '上料'," +
                        "rlrq TEXT," +
                        "is_valid INTEGER DEFAULT 1," +
                        "uploaded INTEGER DEFAULT 0," +
                        "created_at INTEGER NOT NULL" +
                        ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_pwr_rlid ON processing_weight_records(rlid)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_pwr_mxid ON processing_weight_records(mxid)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_pwr_uploaded ON processing_weight_records(uploaded)");
    }

    /**
     * Same columns and UNIQUE rlid rule as feedworkorder, kept in a separate table.
     */
    private void createProcessingWorkOrderTable(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS processing_workorder (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "rlid TEXT NOT NULL UNIQUE," +
                        "rlrq TEXT," +
                        "nslb TEXT," +
                        "pfmc TEXT," +
                        "swcl TEXT," +
                        "rlzt TEXT," +
                        "jhsl TEXT," +
                        "data_json TEXT NOT NULL," +
                        "updated_at INTEGER NOT NULL" +
                        ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_pwo_rlrq ON processing_workorder(rlrq)");
    }

    /**
     * UNIQUE(rlid, mxid) mirrors feedingorder's pair, with mxid in place of nsid, and with the
     * same NULL behaviour.
     */
    private void createProcessingOrderTable(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS processingorder (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "rlid TEXT NOT NULL," +
                        "mxid TEXT," +
                        "spmc TEXT," +
                        "rlbh TEXT," +
                        "spsl TEXT," +
                        "jgsl TEXT," +
                        "djgs TEXT," +
                        "rlrq TEXT," +
                        "jgzt TEXT," +
                        "data_json TEXT NOT NULL," +
                        "updated_at INTEGER NOT NULL," +
                        "UNIQUE(rlid, mxid)" +
                        ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_porl_rlid ON processingorder(rlid)");
    }

    /**
     * Synchronized on the helper, so two clearAllData calls cannot interleave. Every row in all
     * ten tables is deleted inside one transaction; if any delete throws, endTransaction without a
     * success mark rolls them all back. Tables, indexes and the schema version stay, and SQLite
     * keeps the AUTOINCREMENT counters, so new ids continue after the old ones.
     */
    public synchronized void clearAllData() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("failed_submissions", null, null);
            db.delete("beacon_maps", null, null);
            db.delete("ble_records", null, null);
            db.delete("ble_sensor_records", null, null);
            db.delete("feeding_weight_records", null, null);
            db.delete("feedworkorder", null, null);
            db.delete("feedingorder", null, null);
            db.delete("processing_weight_records", null, null);
            db.delete("processing_workorder", null, null);
            db.delete("processingorder", null, null);
            // Must stay the last call in the try block; marking success earlier would commit a
            // partial clear if a later delete threw.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Each block tests oldVersion < N rather than equality, so the steps run in ascending order
     * and add up. For example, a file at version 4 runs the blocks for 5 through 11, while a file
     * at version 10 runs only the v11 block. The order matters because the v5, v6 and v11 ALTERs
     * need ble_records, which the v3 block creates. newVersion is not consulted.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS beacon_maps (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "name TEXT NOT NULL," +
                            "data_json TEXT NOT NULL," +
                            "created_at INTEGER NOT NULL" +
                            ")");
        }

        // Creates ble_records in its v3 shape only; the v5, v6 and v11 blocks below then add
        // columns until it matches the table built by onCreate.
        if (oldVersion < 3) {
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS ble_records (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "lydm TEXT NOT NULL," +
                            "lymc TEXT," +
                            "lysj TEXT NOT NULL," +
                            "lyjl REAL DEFAULT 0," +
                            "lydl INTEGER DEFAULT 0," +
                            "dwjd TEXT DEFAULT '0.00'," +
                            "dwwd TEXT DEFAULT '0.00'," +
                            "uploaded INTEGER DEFAULT 0," +
                            "uploaded_at INTEGER," +
                            "created_at INTEGER NOT NULL," +
                            "batch_id TEXT" +
                            ")");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_ble_uploaded ON ble_records(uploaded)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_ble_created ON ble_records(created_at)");
        }

        if (oldVersion < 4) {
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS ble_sensor_records (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "address TEXT NOT NULL," +
                            "name TEXT," +
                            "battery INTEGER DEFAULT -1," +
                            "temperature REAL DEFAULT -999," +
                            "humidity REAL DEFAULT -1," +
                            "rssi INTEGER DEFAULT 0," +
                            "distance REAL DEFAULT 0," +
                            "dwjd TEXT DEFAULT '0.00'," +
                            "dwwd TEXT DEFAULT '0.00'," +
                            "created_at INTEGER NOT NULL," +
                            "uploaded INTEGER DEFAULT 0," +
                            "uploaded_at INTEGER," +
                            "batch_id TEXT" +
                            ")");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_sensor_addr ON ble_sensor_records(address)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_sensor_uploaded ON ble_sensor_records(uploaded)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_sensor_created ON ble_sensor_records(created_at)");
        }

        // Unlike the v10 and v11 steps, these ALTERs catch no errors. That works because a table
        // created by the v3 block never has these columns yet.
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE ble_records ADD COLUMN lysd TEXT DEFAULT '0'");
            db.execSQL("ALTER TABLE ble_records ADD COLUMN lywd TEXT DEFAULT '0'");
            db.execSQL("ALTER TABLE ble_records ADD COLUMN nsid TEXT DEFAULT '0'");
            db.execSQL("ALTER TABLE ble_records ADD COLUMN dqzl TEXT DEFAULT '0'");
        }

        if (oldVersion < 6) {
            // v6: 新增 source 字段
            db.execSQL("ALTER TABLE ble_records ADD COLUMN source INTEGER DEFAULT 0");
        }

        // The v7 table already has rlrq, so an upgrade starting below 7 gets that column before
        // the v10 step runs.
        if (oldVersion < 7) {
            createFeedingWeightRecordsTable(db);
        }

        if (oldVersion < 8) {
            createFeedWorkOrderTable(db);
            createFeedingOrderTable(db);
        }

        if (oldVersion < 9) {
            createProcessingWeightRecordsTable(db);
            createProcessingWorkOrderTable(db);
            createProcessingOrderTable(db);
        }

        if (oldVersion < 10) {
            // v10: feeding_weight_records 新增 rlrq 字段
            try {
                // Needed only for files that reached version 7, 8 or 9 with this table lacking
                // rlrq. For a file starting below 7, the v7 block has just created the table with
                // rlrq, so this ALTER fails with a duplicate-column error that the empty catch
                // absorbs.
                db.execSQL("ALTER TABLE feeding_weight_records ADD COLUMN rlrq TEXT");
            } catch (SQLiteException ignored) {
            }
        }

        if (oldVersion < 11) {
            // v11: ble_records 新增 dm1-dm3/jl1-jl3/wd1-wd3/sd1-sd3/dl1-dl3 字段
            String[] newColumns = {
                    "dm1", "jl1", "wd1", "sd1", "dl1",
                    "dm2", "jl2", "wd2", "sd2", "dl2",
                    "dm3", "jl3", "wd3", "sd3", "dl3"
            };
            // Parallel to newColumns: entry i gives the type and default for column i, so both
            // arrays must keep the same length and order. For example, i = 1 adds jl1 as REAL
            // DEFAULT 0. These definitions repeat those in onCreate.
            String[] types = {
                    "TEXT", "REAL DEFAULT 0", "TEXT DEFAULT ''", "TEXT DEFAULT ''", "INTEGER DEFAULT 0",
                    "TEXT", "REAL DEFAULT 0", "TEXT DEFAULT ''", "TEXT DEFAULT ''", "INTEGER DEFAULT 0",
                    "TEXT", "REAL DEFAULT 0", "TEXT DEFAULT ''", "TEXT DEFAULT ''", "INTEGER DEFAULT 0"
            };
            // Adding each column in its own call means one column that already exists skips only
            // itself, and the rest are still added.
            for (int i = 0; i < newColumns.length; i++) {
                addColumnIfMissing(db, "ble_records", newColumns[i], types[i]);
            }
        }
    }

    /**
     * SQLite has no ADD COLUMN IF NOT EXISTS, so the ALTER is simply tried and any SQLiteException
     * is swallowed, including the duplicate-column error for an existing column. A failure for any
     * other reason is hidden in the same way.
     */
    private void addColumnIfMissing(SQLiteDatabase db, String table, String col, String type) {
        try {
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + col + " " + type);
        } catch (SQLiteException ignored) {
        }
    }
}
