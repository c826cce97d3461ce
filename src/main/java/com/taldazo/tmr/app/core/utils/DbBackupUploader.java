/*
 * Makes a checked, self-contained copy of the app's SQLite database and passes it to FtpUploader,
 * with only one backup running at a time across threads and processes. upload checks that the
 * database file exists, takes a lock and runs up to two attempts of doBackupOnce. The lock is a
 * wait on the class monitor plus an exclusive FileLock on a file in the files directory, and it is
 * released in a finally block. Each attempt runs in a fixed order: source integrity check,
 * TRUNCATE checkpoint, chunked channel copy, DELETE journal mode and VACUUM on the copy, removal
 * of the copy's -wal and -shm files, integrity check of the copy, upload, then local deletion and
 * a purge of old backups. The lock state lives in two static fields that only the synchronized
 * acquireLock and releaseLock touch.
 */
package com.taldazo.tmr.app.core.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 数据库备份上传工具
 *
 * 流程：
 * 1. 源数据库完整性检查
 * 2. WAL checkpoint（busy 或异常则本次尝试失败）
 * 3. FileChannel 全量拷贝到本地临时文件
 * 4. 备份文件设为 journal_mode=DELETE 并执行 VACUUM 重建
 * 5. 清理备份文件残留的 WAL/SHM 文件
 * 6. 备份完整性校验
 * 7. FTP 上传
 * 8. 上传成功后清理 7 天前的历史备份
 *
 * ★ FTP 上传失败时保留本地备份文件。
 *
 * ★ 跨进程互斥：
 *    使用 FileLock 通道锁（单例保持），保证不同进程间也能正确互斥。
 */
public class DbBackupUploader {
    private static final String TAG = "DbBackupUploader";

    /** 跨进程排他文件锁通道（单例保持） */
    private static FileChannel sLockChannel = null;
    /** FileLock 单例，与通道配对使用 */
    private static FileLock sFileLock = null;

    // ---------- 公共常量 ----------

    public static final ReentrantReadWriteLock DB_WRITE_LOCK = new ReentrantReadWriteLock();

    // ---------- 私有常量 ----------

    private static final String DB_NAME = "tmr_sync.db";
    private static final String BACKUP_PREFIX = "tmr_sync_";
    private static final String BACKUP_SUFFIX = ".db";
    private static final String LOCK_FILE_NAME = "tmr_sync.backup.lock";
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. purgeOldBackups deletes a backup whose
     * modification time is earlier than now minus this value.
     */
    private static final long PURGE_AGE_MS = 7L * 24 * 60 * 60 * 1000;   // 7 天
    private static final int CHECKPOINT_WAIT_MAX_MS = 5000;               // WAL 轮询上限

    // ---------- 核心入口 ----------

    public static boolean upload(Context context, String bizType, String userId, String username) {
        // Returns false before taking the lock, so a missing database touches neither the lock
        // file nor any backup directory.
        File dbFile = context.getDatabasePath(DB_NAME);
        if (dbFile == null || !dbFile.exists()) {
            Log.w(TAG, "数据库文件不存在: " + (dbFile != null ? dbFile.getAbsolutePath() : "null"));
            return false;
        }

        // acquireLock returns false only when the waiting thread is interrupted or when opening or
        // locking the lock file throws.
        if (!acquireLock(context)) {
            Log.e(TAG, "获取跨进程备份锁超时（30s）");
            return false;
        }
        try {
            // ★ 重试1次：如果第一次失败，等待1秒后再试一次
            return doBackupWithRetry(context, bizType, userId, username, dbFile);
        } catch (Exception e) {
            Log.e(TAG, "备份异常", e);
            return false;
        } finally {
            // Runs on every exit path, including exceptions, so the FileLock and its channel are
            // closed and the threads of this process that wait on the class monitor are woken.
            releaseLock();
        }
    }

    /**
     * 带重试机制的备份方法（最多重试1次，共2次尝试）
     */
    private static boolean doBackupWithRetry(Context context, String bizType, String userId, String username, File dbFile) {
        // There are two passes, attempt 0 and attempt 1. A false result and a thrown exception are
        // handled the same way, and a one-second pause follows only the first failure.
        for (int attempt = 0; attempt <= 1; attempt++) {
            int attemptNum = attempt + 1;
            Log.i(TAG, "=== 第 " + attemptNum + " 次备份尝试开始 ===");
            try {
                boolean success = doBackupOnce(context, bizType, userId, username, dbFile);
                if (success) {
                    Log.i(TAG, "=== 第 " + attemptNum + " 次备份成功 ===");
                    return true;
                }
                // 返回 false 也算失败，继续重试
            } catch (Exception e) {
                Log.e(TAG, "第 " + attemptNum + " 次备份抛出异常", e);
            }
            // 如果不是最后一次尝试，等待1秒后重试
            if (attempt == 0) {
                Log.w(TAG, "第 " + attemptNum + " 次备份失败，等待 1 秒后重试...");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // 恢复中断状态并放弃重试
                    Thread.currentThread().interrupt();
                    // An interrupt during the pause skips the second attempt; the interrupt flag
                    // is set again so the caller can still see it.
                    return false;
                }
            }
        }
        Log.e(TAG, "所有重试均失败");
        return false;
    }

    /** 单次备份执行（返回 true=成功，false=失败可重试） */
    private static boolean doBackupOnce(Context context, String bizType, String userId, String username, File dbFile) {
        long startTime = System.currentTimeMillis();
        Log.i(TAG, ">>> doBackupOnce 开始, dbFile=" + dbFile.getAbsolutePath()
                + ", 存在=" + dbFile.exists()
                + ", 大小=" + dbFile.length());

        // 备份目录优先级：应用专属外部存储 > 内部存储子目录 > 缓存目录
        File backupDir = context.getExternalFilesDir("db_backup");
        // getExternalFilesDir can return null. A directory is used only if it exists or mkdirs
        // succeeds; otherwise a db_backup subdirectory of the files directory is tried, then one
        // under the cache directory.
        if (backupDir != null && (backupDir.exists() || backupDir.mkdirs())) {
            Log.i(TAG, "使用外部存储目录: " + backupDir.getAbsolutePath());
        } else {
            backupDir = null;
        }
        if (backupDir == null) {
            File internalDir = context.getFilesDir();
            if (internalDir != null && (internalDir.exists() || internalDir.mkdirs())) {
                File dir = new File(internalDir, "db_backup");
                if (dir.exists() || dir.mkdirs()) {
                    Log.i(TAG, "回退使用内部存储目录: " + dir.getAbsolutePath());
                    backupDir = dir;
                }
            }
        }
        if (backupDir == null) {
            File cacheDir = context.getCacheDir();
            if (cacheDir != null && (cacheDir.exists() || cacheDir.mkdirs())) {
                File dir = new File(cacheDir, "db_backup");
                if (dir.exists() || dir.mkdirs()) {
                    Log.w(TAG, "使用缓存目录（空间有限）: " + dir.getAbsolutePath());
                    backupDir = dir;
                }
            }
        }
        if (backupDir == null) {
            Log.e(TAG, "所有存储目录创建失败，拒绝备份");
            return false;
        }

        String safeBiz = (bizType == null || bizType.isEmpty()) ? "unknown" : bizType;
        String nameTag = buildNameTag(userId, username);
        // The timestamp has one-second resolution and uses the default locale and time zone.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.getDefault())
                .format(new Date());
        // With bizType null, userId "u1" and username "bob", the name is tmr_sync_u1-bob_unknown_
        // followed by the timestamp and .db. With an empty tag, its trailing underscore is left
        // out as well.
        File backupFile = new File(backupDir,
                BACKUP_PREFIX + (nameTag.isEmpty() ? "" : nameTag + "_") + safeBiz + "_" + timestamp + BACKUP_SUFFIX);
        Log.i(TAG, "备份目标文件: " + backupFile.getAbsolutePath());

        // 步骤1：源库完整性检查（损坏则直接拒绝备份）
        long t1 = System.currentTimeMillis();
        Log.i(TAG, ">>> 步骤1: 源库完整性检查开始");
        // Runs before the checkpoint, which writes to the source, so a corrupt source fails the
        // attempt before anything writes to it.
        if (!checkSourceIntegrity(dbFile)) {
            Log.w(TAG, "源库完整性不通过，拒绝备份，耗时=" + (System.currentTimeMillis() - t1) + "ms");
            return false;
        }
        Log.i(TAG, "<<< 步骤1: 源库完整性通过，耗时=" + (System.currentTimeMillis() - t1) + "ms");

        // 步骤2：WAL checkpoint（busy 或异常则本次尝试失败）
        long t2 = System.currentTimeMillis();
        // The source is opened read-write because a checkpoint writes to the main database file.
        // A busy result or any failure here fails the attempt before the copy.
        try (SQLiteDatabase srcDb = SQLiteDatabase.openDatabase(
                dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // The first column of the result is the busy flag. A nonzero value means the WAL could
            // not be fully written back, so copying only the main file could miss committed data.
            // If no row comes back, the attempt goes on to the copy.
            try (Cursor cur = srcDb.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null)) {
                if (cur.moveToFirst()) {
                    Log.i(TAG, "步骤2b: WAL checkpoint 完成 (busy=" + cur.getString(0) + ")，耗时=" + (System.currentTimeMillis() - t2) + "ms");
                    if (cur.getInt(0) != 0) return false;
                }
            } catch (Exception e) {
                Log.w(TAG, "WAL checkpoint 异常", e);
                return false;
            }
        } catch (Exception e) {
            Log.w(TAG, "源库 checkpoint 打开失败", e);
            return false;
        }

        // 步骤3：FileChannel 全量拷贝到本地临时文件
        long t3 = System.currentTimeMillis();
        Log.i(TAG, ">>> 步骤3: 备份文件复制开始");
        // Only the main database file is copied; this relies on the checkpoint having already
        // moved the WAL content into it.
        if (!copyFile(dbFile, backupFile)) {
            Log.e(TAG, "文件拷贝失败，耗时=" + (System.currentTimeMillis() - t3) + "ms");
            return false;
        }
        Log.i(TAG, "<<< 步骤3: 备份文件复制完成，耗时=" + (System.currentTimeMillis() - t3) + "ms");

        // 步骤3b：备份文件设为 journal_mode=DELETE 并执行 VACUUM 重建
        long t3b = System.currentTimeMillis();
        try {
            try (SQLiteDatabase vacuumDb = SQLiteDatabase.openDatabase(
                    backupFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
                // The copied header can still mark WAL mode from the source. Switching to DELETE
                // lets the file be opened on its own, without -wal or -shm companions.
                try (Cursor jmCursor = vacuumDb.rawQuery("PRAGMA journal_mode=DELETE", null)) {
                    if (jmCursor.moveToFirst()) {
                        Log.i(TAG, "步骤3b: 备份模式=" + jmCursor.getString(0));
                    }
                }
                // VACUUM rewrites the copy as a compacted file. Any failure in this block is only
                // logged, and step 4's integrity check decides whether the copy is kept.
                vacuumDb.execSQL("VACUUM");
                Log.i(TAG, "<<< 步骤3b: VACUUM 重建完成，耗时=" + (System.currentTimeMillis() - t3b) + "ms");
            }
        } catch (Exception e) {
            // 转换异常不中断备份，损坏会在步骤4完整性校验中被拦截
            Log.w(TAG, "备份文件模式转换失败（文件可能已是标准格式）", e);
        }

        // ★ 清理备份文件残留的 WAL/SHM 文件
        File backupWal = new File(backupFile.getPath() + "-wal");
        File backupShm = new File(backupFile.getPath() + "-shm");
        // Opening the copy can create these companion files. Deleting them after the connection
        // has closed leaves one standalone .db file. The results are ignored because the files may
        // not exist.
        backupWal.delete();
        backupShm.delete();

        // 步骤4：完整性校验，防止上传损坏文件
        long t4 = System.currentTimeMillis();
        Log.i(TAG, ">>> 步骤4: 完整性校验开始");
        // A copy that fails the check is deleted and the attempt fails, so a retry makes a fresh
        // copy under a new timestamp.
        if (!integrityOk(backupFile)) {
            Log.e(TAG, "备份完整性校验失败，删除损坏文件: " + backupFile.getName() + "，耗时=" + (System.currentTimeMillis() - t4) + "ms");
            //noinspection ResultOfMethodCallIgnored
            backupFile.delete();
            return false;
        }
        Log.i(TAG, "<<< 步骤4: 完整性校验通过，耗时=" + (System.currentTimeMillis() - t4) + "ms");

        // 步骤5：FTP 上传
        long t5 = System.currentTimeMillis();
        Log.i(TAG, ">>> 步骤5: FTP 上传开始");
        // Only the boolean result is used: true leads to local deletion and the purge, and false
        // keeps the file.
        boolean ftpOk = FtpUploader.upload(backupFile, backupFile.getName(), "/tmr");

        // The purge runs only after a successful upload and only in this attempt's directory.
        // Copies left by failed uploads therefore remain until a later success finds them older
        // than seven days.
        if (ftpOk) {
            //noinspection ResultOfMethodCallIgnored
            backupFile.delete();
            purgeOldBackups(backupDir);
            Log.i(TAG, "<<< 步骤5: FTP 上传成功并删除本地文件，耗时=" + (System.currentTimeMillis() - t5) + "ms");
            Log.i(TAG, "<<< doBackupOnce 全流程成功，总耗时=" + (System.currentTimeMillis() - startTime) + "ms");
            return true;
        } else {
            // ★ FTP 失败：保留本地文件
            Log.e(TAG, "FTP 上传失败，保留本地文件下次重试: " + backupFile.getName() + "，耗时=" + (System.currentTimeMillis() - t5) + "ms");
            // False here makes doBackupWithRetry try once more, which writes a second local copy
            // under a new name.
            return false;
        }
    }

    // ---------- 私有辅助方法 ----------

    /** NULL 安全拼接账号标签 */
    private static String buildNameTag(String userId, String username) {
        // Null and empty are treated alike. ("u1","bob") gives u1-bob, (null,"bob") gives bob,
        // ("u1","") gives u1, and (null,null) gives an empty tag.
        String u = userId != null ? userId : "";
        String n = username != null ? username : "";
        if (u.isEmpty() && n.isEmpty()) return "";
        if (u.isEmpty()) return n;
        if (n.isEmpty()) return u;
        return u + "-" + n;
    }

    /**
     * 源库完整性检查（open + integrity_check）
     *
     * @return true=完整可备份，false=损坏需拒绝
     */
    private static boolean checkSourceIntegrity(File dbFile) {
        // 完整性检查只需读权限，以只读方式打开
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
                dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            // Only the first row is read. integrity_check returns a single row reading ok when it
            // finds no problems, so any other text, an empty cursor or an open failure counts as
            // corrupt.
            try (Cursor cur = db.rawQuery("PRAGMA integrity_check", null)) {
                if (cur.moveToFirst()) {
                    String result = cur.getString(0);
                    return "ok".equalsIgnoreCase(result != null ? result.trim() : "");
                }
                return false;
            }
        } catch (Exception e) {
            Log.w(TAG, "源库完整性检查异常", e);
            return false;
        }
    }

    /**
     * WAL checkpoint 执行并轮询等待 WAL/SHM 文件消失
     *
     * @return true=已checkpoint且文件消失，false=超时或异常
     */
    private static boolean checkpointAndWait(File dbFile) {
        File walFile = new File(dbFile.getPath() + "-wal");
        File shmFile = new File(dbFile.getPath() + "-shm");

        // 快速路径：无 WAL 文件直接返回
        if (!walFile.exists() && !shmFile.exists()) {
            return true;
        }

        // 执行 checkpoint
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
                dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            db.execSQL("PRAGMA wal_checkpoint(TRUNCATE)");
        } catch (Exception e) {
            Log.w(TAG, "checkpoint 执行异常", e);
        }

        // 轮询等待 WAL/SHM 文件消失
        long deadline = System.currentTimeMillis() + CHECKPOINT_WAIT_MAX_MS;
        while ((walFile.exists() || shmFile.exists()) && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // 忽略中断
            }
        }

        // 返回是否成功
        return !walFile.exists() && !shmFile.exists();
    }

    /**
     * 完整性校验（open + integrity_check）
     *
     * @return true=备份文件完整可上传，false=损坏需删除
     */
    private static boolean integrityOk(File backupFile) {
        // 完整性检查只需读权限，以只读方式打开
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
                backupFile.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            try (Cursor cur = db.rawQuery("PRAGMA integrity_check", null)) {
                if (cur.moveToFirst()) {
                    String result = cur.getString(0);
                    return "ok".equalsIgnoreCase(result != null ? result.trim() : "");
                }
                return false;
            }
        } catch (Exception e) {
            Log.w(TAG, "完整性校验异常", e);
            return false;
        }
    }

    /**
     * FileChannel 全量拷贝（分块 transferTo + 大小校验）
     *
     * @return true=完整拷贝且字节大小一致，false=拷贝中断或大小不匹配
     */
    private static boolean copyFile(File src, File dst) {
        try (FileInputStream fis = new FileInputStream(src);
             FileOutputStream fos = new FileOutputStream(dst);
             FileChannel inChannel = fis.getChannel();
             FileChannel outChannel = fos.getChannel()) {

            // The length is read once before copying. A zero-length source skips the loop and
            // passes only if the destination is also empty.
            long totalBytes = src.length();
            long position = 0;

            while (position < totalBytes) {
                // Each call moves at most 8 MiB. A 20 MiB file takes three calls (8, 8, 4 MiB)
                // when each call moves its full request; shorter transfers just advance position.
                long transferred = inChannel.transferTo(
                        position,
                        Math.min(totalBytes - position, 8 * 1024 * 1024),
                        outChannel
                );
                // A zero return would otherwise loop forever, so it is treated as an interrupted
                // copy, and the partial destination file stays in place.
                if (transferred > 0) {
                    position += transferred;
                } else {
                    Log.e(TAG, "复制中断，位置=" + position + ", 剩余=" + (totalBytes - position));
                    return false;
                }
            }

            // ★ 强制同步到磁盘 + 校验目标文件大小
            outChannel.force(true);  // 确保数据写入磁盘

            // force(true) has already flushed data and metadata, so the length compared is the
            // length actually written.
            if (dst.length() != totalBytes) {
                Log.e(TAG, "文件大小不匹配: 源=" + totalBytes + " 目标=" + dst.length());
                return false;
            }

            Log.i(TAG, "XCOPY 全量复制完成: " + dst.getName() + " (" + totalBytes + " bytes)");
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copyFile 失败", e);
            return false;
        }
    }

    private static void purgeOldBackups(File backupDir) {
        try {
            // The filter keeps only names with this class's prefix and suffix, so other files in
            // the directory are never deleted.
            File[] files = backupDir.listFiles((d, name) ->
                    name.startsWith(BACKUP_PREFIX) && name.endsWith(BACKUP_SUFFIX));
            if (files == null) return;
            // A file modified exactly at the cutoff is kept; only strictly older files go. A
            // failed delete is skipped without logging.
            long cutoff = System.currentTimeMillis() - PURGE_AGE_MS;
            for (File f : files) {
                if (f.lastModified() < cutoff) {
                    if (f.delete()) {
                        Log.i(TAG, "清理 7 天前备份: " + f.getName());
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "清理旧备份异常", e);
        }
    }

    // ---------- 跨进程锁实现（FileLock 单例保持） ----------

    /** 获取跨进程锁（阻塞等待） */
    private static synchronized boolean acquireLock(Context context) {
        // 同进程内其他线程持有锁时等待其释放
        while (sLockChannel != null) {
            try {
                // wait releases the class monitor so that releaseLock can run. The loop checks
                // again because notifyAll wakes every waiter and only one gets through. This gate
                // is needed because a second overlapping lock from the same JVM would throw
                // OverlappingFileLockException instead of waiting.
                DbBackupUploader.class.wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        try {
            // The lock file is always in the internal files directory, wherever the backups go, so
            // all of the app's processes contend on the same path.
            File lockFile = new File(context.getFilesDir(), LOCK_FILE_NAME);
            // 确保锁文件存在
            if (!lockFile.exists()) {
                if (!lockFile.getParentFile().exists()) {
                    lockFile.getParentFile().mkdirs();
                }
                lockFile.createNewFile();
            }

            // 获取 FileChannel 并阻塞获取 FileLock
            sLockChannel = new RandomAccessFile(lockFile, "rw").getChannel();
            // Blocks until no other process holds the file lock. This thread keeps the class
            // monitor meanwhile, so other threads of this process wait to enter acquireLock or
            // releaseLock.
            sFileLock = sLockChannel.lock();  // 阻塞获取
            return true;
        } catch (Exception e) {
            Log.e(TAG, "获取跨进程锁失败", e);
            // Closes a channel that was opened before lock() failed and resets the static fields,
            // so the next caller does not wait on a lock that nobody holds.
            releaseLock();  // 清理可能的残留状态
            return false;
        }
    }

    /** 释放跨进程锁 */
    private static synchronized void releaseLock() {
        try {
            // isValid is false once the channel is closed, and closing the channel also releases
            // its lock.
            if (sFileLock != null && sFileLock.isValid()) {
                sFileLock.release();
            }
            if (sLockChannel != null) {
                sLockChannel.close();
            }
        } catch (IOException ignored) {}
        // The fields are cleared outside the try, so a failed release or close still frees the
        // in-process gate. notifyAll then wakes the threads waiting in acquireLock.
        sFileLock = null;
        sLockChannel = null;
        DbBackupUploader.class.notifyAll();
    }
}
