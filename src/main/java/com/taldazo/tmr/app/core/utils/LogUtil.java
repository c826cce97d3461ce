/*
 * Routes each log call by severity to up to three sinks: Android logcat on the calling thread, a
 * daily text file under the app's external files directory, and an in-memory queue uploaded to a
 * server in batches. A lazily created singleton holds the minimum level and enable flag for each
 * sink. init sets the levels from the debuggable flag and starts the periodic uploader. File
 * writes and uploads run on one single-thread scheduled executor, so the file writer, the current
 * date and both date formatters are touched only by that thread. Critical messages skip the
 * minimum levels. shutdown queues a final upload and file close, then stops the executor.
 */
package com.taldazo.tmr.app.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.taldazo.tmr.app.TmrApplication;
import com.taldazo.tmr.app.api.TmrApiService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class LogUtil {

    private static final String TAG = "LogUtil";

    /**
     * Levels are ordered integers, and a sink keeps a message when its level is at least that
     * sink's minimum. A minimum of LEVEL_OFF (5) is above every level, so it silences a sink for
     * all non-critical messages.
     */
    public static final int LEVEL_DEBUG = 0;
    public static final int LEVEL_INFO  = 1;
    public static final int LEVEL_WARN  = 2;
    public static final int LEVEL_ERROR = 3;
    public static final int LEVEL_CRITICAL = 4;
    public static final int LEVEL_OFF   = LEVEL_CRITICAL + 1;

    /**
     * Volatile so the double-checked locking in get() publishes a fully constructed instance.
     */
    private static volatile LogUtil instance;

    /**
     * These defaults hold only until init calls applyDefaultLevels, which sets the file and remote
     * minimums to LEVEL_CRITICAL in both build types.
     */
    private volatile int minLogcatLevel = LEVEL_DEBUG;
    private volatile int minFileLevel   = LEVEL_INFO;
    private volatile int minRemoteLevel = LEVEL_ERROR;
    private volatile boolean fileLogEnabled   = true;
    private volatile boolean remoteLogEnabled = true;

    private Context appContext;
    private boolean debug;

    // —— 写入调度 —— //
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
            r -> new Thread(r, "log-util"));

    // —— 文件日志 —— //
    private static final String LOG_DIR_NAME  = "app_logs";
    /**
     * Files are named log_ + yyyy-MM-dd + .log, and purgeOldFiles only considers names with this
     * prefix and suffix.
     */
    private static final String LOG_FILE_PREFIX = "log_";
    private static final String LOG_FILE_SUFFIX = ".log";
    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes. It is checked only when a writer is being opened; a day
     * file already at this size gets no further lines.
     */
    private static final long MAX_FILE_SIZE_BYTES = 5  * 1024 * 1024;
    /**
     * Seven days is 604,800,000 ms, compared against each file's last-modified time.
     */
    private static final int RETENTION_DAYS = 7;
    /**
     * Append writer for currentDate's file. It is null before the first write, after a day change
     * and after closeWriter.
     */
    private BufferedWriter fileWriter;
    private String currentDate;

    // —— 远程日志 —— //
    private static final long REMOTE_FLUSH_INTERVAL_MS = 10 * 60 * 1000;
    /**
     * One flush uploads at most 50 entries; any remainder waits for the next run.
     */
    private static final int REMOTE_BATCH_MAX = 50;
    /**
     * Stops init from scheduling the flusher a second time when it is called more than once.
     */
    private boolean remoteFlusherStarted = false;
    private final java.util.concurrent.ConcurrentLinkedQueue<LogEntry> remoteQueue = new java.util.concurrent.ConcurrentLinkedQueue<>();

    /**
     * Snapshot of one queued remote message. ts is epoch milliseconds, and isException only
     * changes the uploaded code of critical entries.
     */
    private static final class LogEntry {
        final int level;
        final String tag;
        final String msg;
        final long ts;
        final boolean isException;
        LogEntry(int l, String t, String m, long ts, boolean ex) {
            this.level = l; this.tag = t; this.msg = m; this.ts = ts; this.isException = ex;
        }
    }

    // —— 格式 —— //
    private final SimpleDateFormat tsFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * SimpleDateFormat is not thread-safe. Both formatters are used only inside writeToFile and
     * flushRemoteQueue, which run on the executor thread.
     */
    private final SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    private LogUtil() {}

    private static LogUtil get() {
        if (instance == null) {
            synchronized (LogUtil.class) {
                if (instance == null) instance = new LogUtil();
            }
        }
        return instance;
    }

    /**
     * A null context keeps any earlier appContext, and isDebugBuild treats a null context as a
     * release build. Calling init again reapplies the default levels and overwrites values set
     * through setMinLevel.
     */
    public static void init(Context context) {
        LogUtil u = get();
        if (context != null) u.appContext = context.getApplicationContext();
        u.debug = isDebugBuild(u.appContext);
        applyDefaultLevels(u.debug);
        u.startRemoteFlusher();
    }

    private static boolean isDebugBuild(Context c) {
        if (c == null) return false;
        try {
            return (c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Only the logcat minimum differs, DEBUG for debuggable builds and INFO otherwise. Both
     * branches leave file and remote output to critical messages only.
     */
    private static void applyDefaultLevels(boolean debug) {
        LogUtil u = get();
        if (debug) {
            u.minLogcatLevel = LEVEL_DEBUG;
            u.minFileLevel   = LEVEL_CRITICAL;
            u.minRemoteLevel = LEVEL_CRITICAL;
        } else {
            u.minLogcatLevel = LEVEL_INFO;
            u.minFileLevel   = LEVEL_CRITICAL;
            u.minRemoteLevel = LEVEL_CRITICAL;
        }
    }

    /**
     * Called lazily from the executor thread, so file logging also works without init. It tries
     * the application singleton first, then the framework's current application via reflection. If
     * both fail, appContext stays null and file writes and uploads are skipped.
     */
    private void ensureContext() {
        if (appContext != null) return;

        try {
            appContext = TmrApplication.getInstance();
        } catch (Exception ignore) {
            //故意忽略：TmrApplication实例获取失败，继续尝试下一种方式
        }

        if (appContext != null) return;

        try {
            Class<?> at = Class.forName("android.app.ActivityThread");
            Object app = at.getMethod("currentApplication").invoke(null);
            appContext = (Context) app;
        } catch (Exception ignore) {
            //故意忽略：反射获取应用上下文失败，允许空上下文继续运行
        }
    }

    /**
     * Values are stored unchecked. A value below LEVEL_DEBUG passes everything, and LEVEL_OFF or
     * higher drops all non-critical messages for that sink.
     */
    public static void setMinLevel(int logcat, int file, int remote) {
        LogUtil u = get();
        u.minLogcatLevel = logcat;
        u.minFileLevel   = file;
        u.minRemoteLevel = remote;
    }

    public static void setFileLogEnabled(boolean enabled) {
        get().fileLogEnabled = enabled;
    }

    public static void setRemoteLogEnabled(boolean enabled) {
        get().remoteLogEnabled = enabled;
    }

    public static void d(String tag, String msg) { log(LEVEL_DEBUG, tag, msg, null); }
    public static void i(String tag, String msg) { log(LEVEL_INFO, tag, msg, null); }
    public static void w(String tag, String msg) { log(LEVEL_WARN, tag, msg, null); }
    public static void e(String tag, String msg) { log(LEVEL_ERROR, tag, msg, null); }
    /**
     * The stack trace is folded into the message text, so the file and remote sinks receive it too
     * when their levels allow.
     */
    public static void e(String tag, String msg, Throwable t) {
        log(LEVEL_ERROR, tag, msg + "\n" + android.util.Log.getStackTraceString(t), null);
    }

    /**
     * isException defaults to true, which uploads as level code 0.
     */
    public static void c(String tag, String msg) { logCritical(tag, msg, true); }

    public static void c(String tag, String msg, boolean isException) { logCritical(tag, msg, isException); }

    public static void c(String tag, String msg, Throwable t) {
        logCritical(tag, msg + "\n" + android.util.Log.getStackTraceString(t), true);
    }

    /**
     * The tag comes from the calling class via inferTag, whose frame index assumes it is called
     * directly from these one-argument methods.
     */
    public static void d(String msg) { log(LEVEL_DEBUG, inferTag(), msg, null); }
    public static void i(String msg) { log(LEVEL_INFO, inferTag(), msg, null); }
    public static void w(String msg) { log(LEVEL_WARN, inferTag(), msg, null); }
    public static void e(String msg) { log(LEVEL_ERROR, inferTag(), msg, null); }

    public static void c(String msg) { logCritical(inferTag(), msg, true); }
    public static void c(String msg, boolean isException) { logCritical(inferTag(), msg, isException); }

    /**
     * Levels at or above CRITICAL are rerouted so that they ignore the minimums. The timestamp is
     * taken here, so a file line shows the call time rather than when the executor runs the write.
     * Remote entries are only queued until the next flush.
     */
    private static void log(int level, String tag, String msg, Throwable t) {
        if (level >= LEVEL_CRITICAL) {
            logCritical(tag, msg, true);
            return;
        }
        final long now = System.currentTimeMillis();
        LogUtil u = get();

        if (level >= u.minLogcatLevel) {
            outputLogcat(level, tag, msg);
        }

        if (u.fileLogEnabled && level >= u.minFileLevel) {
            u.executeIfRunning(() -> u.writeToFile(level, tag, msg, now));
        }

        if (u.remoteLogEnabled && level >= u.minRemoteLevel) {
            u.remoteQueue.offer(new LogEntry(level, tag, msg, now, false));
        }
    }

    private static void logCritical(String tag, String msg, boolean isException) {
        logCritical(tag, msg, isException, System.currentTimeMillis());
    }

    /**
     * Ignores every minimum level: logcat always receives the message, and only the file and
     * remote enable flags can suppress it.
     */
    private static void logCritical(String tag, String msg, boolean isException, long ts) {
        LogUtil u = get();
        outputLogcat(LEVEL_CRITICAL, tag, msg);

        if (u.fileLogEnabled) {
            u.executeIfRunning(() -> u.writeToFile(LEVEL_CRITICAL, tag, msg, ts));
        }
        if (u.remoteLogEnabled) {
            u.remoteQueue.offer(new LogEntry(LEVEL_CRITICAL, tag, msg, ts, isException));
        }
    }

    /**
     * Records a critical event with a caller-supplied timestamp. That timestamp also decides which
     * day file the line lands in and the time that is uploaded.
     */
    public static void cAt(String tag, String msg, boolean isException, long ts) {
        logCritical(tag, msg, isException, ts);
    }

    /**
     * Critical messages use Log.e with a "[C]" tag prefix; unknown levels fall back to Log.i.
     */
    private static void outputLogcat(int level, String tag, String msg) {
        switch (level) {
            case LEVEL_DEBUG:
                Log.d(tag, msg);
                break;
            case LEVEL_WARN:
                Log.w(tag, msg);
                break;
            case LEVEL_ERROR:
                Log.e(tag, msg);
                break;
            case LEVEL_CRITICAL:
                Log.e("[C]" + tag, msg);
                break;
            case LEVEL_INFO:
            default:
                Log.i(tag, msg);
                break;
        }
    }

    // —— 文件写入 —— //

    private void writeToFile(int level, String tag, String msg, long ts) {
        try {
            ensureContext();
            if (appContext == null) return;

            // The day comes from the entry's timestamp, not the clock. A change closes the old
            // writer and prunes expired files before a new writer is opened below.
            String today = dateFmt.format(new Date(ts));
            if (!today.equals(currentDate)) {
                closeWriter();
                currentDate = today;
                purgeOldFiles();
            }

            if (fileWriter == null) {
                File dir = appContext.getExternalFilesDir(LOG_DIR_NAME);
                // getExternalFilesDir returns null when shared storage is unavailable, and the
                // line is then dropped.
                if (dir == null) return;
                if (!dir.exists()) dir.mkdirs();

                File f = new File(dir, LOG_FILE_PREFIX + today + LOG_FILE_SUFFIX);
                if (f.exists() && f.length() >= MAX_FILE_SIZE_BYTES) return;
                fileWriter = new BufferedWriter(new FileWriter(f, true));
            }

            String lv = levelToTag(level);
            // ts % 1000 supplies the milliseconds that tsFmt omits. For example, a warning tagged
            // Net with ts ending in 7 gives the seconds, then ".007 [W/Net] " and the text.
            String line = tsFmt.format(new Date(ts)) + "." +
                    String.format(Locale.US, "%03d", ts % 1000) +
                    " [" + lv + "/" + tag + "] " + msg;
            fileWriter.write(line);
            fileWriter.newLine();
            // Flushing each line keeps the file current even if the process dies before
            // closeWriter runs.
            fileWriter.flush();
        } catch (IOException ex) {
            Log.e(TAG, "writeToFile failed", ex);
        }
    }

    /**
     * Nulling the field makes the next writeToFile open a fresh writer for currentDate.
     */
    private void closeWriter() {
        try {
            if (fileWriter != null) {
                fileWriter.close();
                fileWriter = null;
            }
        } catch (IOException ignore) {
            //故意忽略：关闭文件写入器时异常无需处理
        }
    }

    private void purgeOldFiles() {
        if (appContext == null) return;
        File dir = appContext.getExternalFilesDir(LOG_DIR_NAME);
        if (dir == null) return;
        File[] files = dir.listFiles((d, n) -> n.startsWith(LOG_FILE_PREFIX) && n.endsWith(LOG_FILE_SUFFIX));
        if (files == null) return;
        // Files last modified before this cutoff are deleted and the results are ignored; today's
        // file is always newer than the cutoff.
        long cutoff = System.currentTimeMillis() - RETENTION_DAYS * 24L * 60L * 60L * 1000L;
        for (File f : files) if (f.lastModified() < cutoff) f.delete();
    }

    // —— 远程日志 —— //

    private void startRemoteFlusher() {
        if (remoteFlusherStarted) return;
        remoteFlusherStarted = true;
        // The first periodic run is 10,000 ms after start, then every 600,000 ms (10 minutes). The
        // execute below adds one immediate flush.
        executor.scheduleAtFixedRate(this::flushRemoteQueue, 10000,
                REMOTE_FLUSH_INTERVAL_MS, TimeUnit.MILLISECONDS);
        executor.execute(this::flushRemoteQueue);
    }

    private void flushRemoteQueue() {
        try {
            // Each early return leaves the entries queued: an empty queue, no context or network,
            // or no current user according to TmrApiService.
            if (remoteQueue.isEmpty()) return;
            if (!ensureContextAndNetwork()) return;
            if (TmrApiService.getInstance().getCurrentUser() == null) return;

            java.util.ArrayList<LogEntry> batch = new java.util.ArrayList<>();
            LogEntry e;
            // Polls from the head until the queue is empty or 50 entries are taken; entries added
            // meanwhile can join this batch.
            while ((e = remoteQueue.poll()) != null) {
                batch.add(e);
                if (batch.size() >= REMOTE_BATCH_MAX) break;
            }
            if (batch.isEmpty()) return;

            StringBuilder levels = new StringBuilder();
            StringBuilder times  = new StringBuilder();
            StringBuilder msgs   = new StringBuilder();
            for (int i = 0; i < batch.size(); i++) {
                LogEntry item = batch.get(i);
                // The three fields are parallel comma-joined lists with one position per entry,
                // which is why sanitize replaces commas inside tags and messages.
                if (i > 0) { levels.append(","); times.append(","); msgs.append(","); }
                // Critical entries send 0 when isException is set and 1 otherwise. Other levels
                // send 0 for WARN and ERROR and 1 for DEBUG and INFO, so ERROR gives "0" and INFO
                // gives "1".
                if (item.level >= LEVEL_CRITICAL) {
                    levels.append(item.isException ? "0" : "1");
                } else {
                    levels.append(item.level >= LEVEL_WARN ? "0" : "1");
                }
                // Uploaded times have second precision, unlike file lines.
                times.append(tsFmt.format(new Date(item.ts)));
                msgs.append(sanitize(item.tag));
                msgs.append(":");
                msgs.append(sanitize(item.msg));
            }

            boolean ok = doRemoteUpload(levels.toString(), times.toString(), msgs.toString());
            if (!ok) {
                // A failed batch goes back at the tail, behind newer entries and in reverse of its
                // polled order, for the next scheduled or manual flush to retry.
                for (int i = batch.size() - 1; i >= 0; i--) remoteQueue.offer(batch.get(i));
            }
        } catch (Exception ex) {
            Log.e(TAG, "flushRemoteQueue error", ex);
        }
    }

    private boolean ensureContextAndNetwork() {
        ensureContext();
        if (appContext == null) return false;
        return NetworkUtil.isNetworkAvailable(appContext);
    }

    private boolean doRemoteUpload(String levels, String times, String msgs) {
        try {
            return TmrApiService.uploadLogsSync(levels, times, msgs);
        } catch (Exception ex) {
            Log.e(TAG, "remote log upload error", ex);
            return false;
        }
    }

    /**
     * Null becomes an empty string, and ASCII commas become full-width commas so they cannot split
     * fields: "a,b" becomes "a，b".
     */
    private static String sanitize(String s) {
        if (s == null) return "";
        return s.replace(",", "，");
    }

    /** 执行器已关闭时跳过该任务，不把拒绝异常抛给只想记日志的调用方 */
    private void executeIfRunning(Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException ignore) {
            //故意忽略：执行器已关闭
        }
    }

    /**
     * Runs a flush on the executor right away, still subject to the queue, network and user
     * checks.
     */
    public static void flushRemoteLogs() {
        LogUtil u = get();
        u.executeIfRunning(u::flushRemoteQueue);
    }

    public static void shutdown() {
        // Reads the field directly, so shutdown never creates an instance.
        LogUtil u = instance;
        if (u == null) return;
        // Submitted before shutdown() so the final flush and writer close still run.
        u.executeIfRunning(() -> {
            u.flushRemoteQueue();
            u.closeWriter();
        });
        // Afterwards executeIfRunning drops file writes and flush requests. The wait for queued
        // tasks is at most 3 seconds.
        u.executor.shutdown();
        try { u.executor.awaitTermination(3, TimeUnit.SECONDS); }
        catch (InterruptedException ignore) {
            //故意忽略：关闭执行器时被中断
        }
    }

    // —— 工具方法 —— //

    private static String inferTag() {
        // The frames above the caller are taken to be getStackTrace's own, inferTag and the public
        // one-argument method, so index 4 is the caller. Shorter traces fall back to index 3 or
        // "Unknown".
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        String cls = (st.length > 4 ? st[4].getClassName() :
                (st.length > 3 ? st[3].getClassName() : "Unknown"));
        int i = cls.lastIndexOf('.');
        // For example, "com.app.ui.MainActivity$1" becomes "MainActivity$1" and then
        // "MainActivity". A name starting with '$' is kept whole because dollar must be above 0.
        if (i >= 0 && i < cls.length() - 1) cls = cls.substring(i + 1);
        int dollar = cls.indexOf('$');
        return dollar > 0 ? cls.substring(0, dollar) : cls;
    }

    /**
     * One-letter level marker for file lines; unknown levels print "?".
     */
    private static String levelToTag(int level) {
        switch (level) {
            case LEVEL_DEBUG: return "D";
            case LEVEL_INFO:  return "I";
            case LEVEL_WARN:  return "W";
            case LEVEL_ERROR: return "E";
            case LEVEL_CRITICAL: return "C";
            default:           return "?";
        }
    }
}
