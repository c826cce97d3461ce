/*
 * Deletes stale local data in two steps: database rows through each DAO, then files in four app
 * directories. Time-series tables lose rows older than a rolling seven days from now, and
 * order-like tables apply their own deleteBeforeToday rule. Files last modified before yesterday's
 * local midnight are removed. Both steps share one try block, so an exception stops all remaining
 * deletions and is only logged, never rethrown.
 */
package com.taldazo.tmr.app.core.utils;

import android.content.Context;

import com.taldazo.tmr.app.data.db.BeaconMapDao;
import com.taldazo.tmr.app.data.db.BleRecordDao;
import com.taldazo.tmr.app.data.db.FailRecordDao;
import com.taldazo.tmr.app.data.db.FeedWorkOrderDao;
import com.taldazo.tmr.app.data.db.FeedingOrderDao;
import com.taldazo.tmr.app.data.db.FeedingWeightDao;
import com.taldazo.tmr.app.data.db.ProcessingOrderDao;
import com.taldazo.tmr.app.data.db.ProcessingWeightDao;
import com.taldazo.tmr.app.data.db.ProcessingWorkOrderDao;
import com.taldazo.tmr.app.data.db.SensorRecordDao;

import java.io.File;

public final class LoginDataCleanupUtil {

    private static final String TAG = "LoginDataCleanup";

    private LoginDataCleanupUtil() {}

    public static void cleanup(Context context) {
        try {
            cleanDatabase(context);
            cleanFiles(context);
            android.util.Log.i(TAG, "登录统一清理完成");
        } catch (Exception e) {
            android.util.Log.e(TAG, "登录统一清理异常", e);
        }
    }

    private static void cleanDatabase(Context context) {
        // Rolling cutoff of now minus 604,800,000 ms, so a row from seven days and one minute ago
        // is removed whatever its time of day.
        long sevenDaysAgo = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000;
        // Used only in the log line below; the deleteBeforeToday calls take no cutoff argument.
        long todayStart = getStartOfToday();

        android.util.Log.i(TAG, "数据库清理: 7天前=" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(sevenDaysAgo)) +
                " 今日零点=" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(todayStart)));

        new ProcessingWeightDao(context).deleteOlderThan(sevenDaysAgo);
        new FeedingWeightDao(context).deleteOlderThan(sevenDaysAgo);
        new BleRecordDao(context).deleteOlderThan(sevenDaysAgo, true);
        new SensorRecordDao(context).deleteOlderThan(sevenDaysAgo);
        new BeaconMapDao(context).deleteOlderThan(sevenDaysAgo);

        new FeedWorkOrderDao(context).deleteBeforeToday();
        new FeedingOrderDao(context).deleteBeforeToday();
        new ProcessingWorkOrderDao(context).deleteBeforeToday();
        new ProcessingOrderDao(context).deleteBeforeToday();
        new FailRecordDao(context).deleteBeforeToday();
    }

    private static void cleanFiles(Context context) {
        // Keeps yesterday's and today's files. For app_logs this is stricter than LogUtil's
        // seven-day retention.
        long yesterdayStart = getStartOfYesterday();

        String cutoffDate = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new java.util.Date(yesterdayStart));
        android.util.Log.i(TAG, "文件清理: 昨日零点=" + cutoffDate);

        // http_images is in internal cache, the rest are in the external files directory, which
        // can be null and is then skipped.
        deleteFilesOlderThan(new File(context.getCacheDir(), "http_images"), yesterdayStart);
        deleteFilesOlderThan(context.getExternalFilesDir("weight_logs"), yesterdayStart);
        deleteFilesOlderThan(context.getExternalFilesDir("app_logs"), yesterdayStart);
        deleteFilesOlderThan(context.getExternalFilesDir("db_backup"), yesterdayStart);
    }

    private static void deleteFilesOlderThan(File dir, long cutoffMs) {
        // Only direct regular files are checked; subdirectories and their contents are left alone.
        if (dir == null || !dir.exists() || !dir.isDirectory()) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        int count = 0;
        for (File f : files) {
            if (f.isFile() && f.lastModified() < cutoffMs) {
                // Only successful deletes are counted, so the log line reports what was actually
                // removed.
                if (f.delete()) count++;
            }
        }
        if (count > 0) {
            android.util.Log.i(TAG, "清理过期文件: " + dir.getName() + " → " + count + "个");
        }
    }

    /**
     * Local midnight in the default time zone.
     */
    private static long getStartOfToday() {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private static long getStartOfYesterday() {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        // Calendar.add carries into the year, so on January 1 this gives December 31 of the
        // previous year.
        cal.add(java.util.Calendar.DAY_OF_YEAR, -1);
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }
}
