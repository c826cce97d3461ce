/*
 * Appends weight readings and raw frames as timestamped CSV lines to one file per session, with
 * all file work on one background thread so callers never block. Public methods only queue tasks,
 * and since the executor has a single thread those tasks run in call order. The writer, session
 * name, filter state and date formatters are therefore touched from that thread only.
 * ensureSession opens the file lazily on the first write, archiveSession closes it and renames it
 * with an end time, and purgeOldFiles deletes matching files older than seven days.
 */
package com.taldazo.tmr.app.core.utils;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 单通道体重 CSV 日志记录器（静默后台执行）。
 *
 * <h3>文件规划</h3>
 * <ul>
 *   <li>运行期：{@code weight_yyyy-MM-dd_HHmmss.csv}（单文件，持续追加）</li>
 *   <li>{@link #endSession()} / {@link #close()}：归档为 {@code weight_yyyy-MM-dd_HHmmss-HHmmss.csv}</li>
 *   <li>{@link #startSession()}：清理 7 天前过磅日志</li>
 * </ul>
 *
 * <h3>CSV 格式</h3>
 * <pre>
 * 时间戳,体重(kg)        ← 单位：kg
 * </pre>
 *
 * <h3>过滤规则</h3>
 * <ul>
 *   <li>接近 0（&lt; 0.5 kg）：连续多帧只写首个归零帧，避免文件被零轴塞满</li>
 *   <li>非零：与上一次写入相同值时跳过；体重变化才触发写入</li>
 * </ul>
 *
 * <p>所有写操作在单线程后台执行，不阻塞调用线程。
 */
public class WeightLogger {

    private static final String TAG = "WeightLogger";

    /** 过磅日志保留期（7 天） */
    private static final long PURGE_AGE_MS = 7L * 24 * 60 * 60 * 1000;

    /** 日志文件名前缀 */
    private static final String FILE_PREFIX = "weight_";
    private static final String FILE_SUFFIX = ".csv";

    private final String logDir;
    /** 日志开关，false 时 write/writeRaw/startSession 直接跳过，不创建文件 */
    private final boolean gpLogEnabled;
    private final ExecutorService executor;

    /** 当前会话写入器，仅后台线程访问 */
    private BufferedWriter writer;
    /** 当前会话基础名（不含时间后缀），如 weight_2026-06-15_143052 */
    private String sessionBaseName;

    /** 上一条写入是否为归零帧 */
    private boolean lastWasZero = false;
    /** 重复值过滤：上一次写入的非零体重，用于判断是否值变化 */
    private double lastNonZeroWeight = Double.NaN;

    /**
     * SimpleDateFormat is not thread-safe; these are used only inside executor tasks, which all
     * run on the one worker thread.
     */
    private final SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private final SimpleDateFormat timeFmt = new SimpleDateFormat("HHmmss",      Locale.getDefault());
    private final SimpleDateFormat tsFmt   = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public WeightLogger(String logDir, boolean gpLogEnabled) {
        this.logDir = logDir;
        this.gpLogEnabled = gpLogEnabled;
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "weight-logger");
            return t;
        });
        File dir = new File(logDir);
        // If the directory cannot be created, opening the session file later throws an IOException
        // that the queued task logs.
        if (!dir.exists()) dir.mkdirs();
    }

    /** 异步写入一条体重记录（单位：kg）。非零且与上一次写入值相同时跳过，避免重复帧。 */
    public void write(double weight) {
        if (!gpLogEnabled) return;
        executor.execute(() -> append(weight));
    }

    /**
     * 异步写入一条原始帧（日志开关开启时才写）。
     * 行格式：{@code 时间戳,RAW,原始帧}。null 或空串时跳过。
     */
    public void writeRaw(String rawFrame) {
        if (!gpLogEnabled) return;
        if (rawFrame == null || rawFrame.isEmpty()) return;
        executor.execute(() -> appendRaw(rawFrame));
    }

    public void startSession() {
        if (!gpLogEnabled) return;
        executor.execute(() -> {
            try { ensureSession(); } catch (IOException e) { Log.e(TAG, "startSession failed", e); }
            purgeOldFiles();
        });
    }

    /**
     * Not gated by the log switch; with no open writer and no session name archiveSession does
     * nothing.
     */
    public void endSession() {
        executor.execute(this::archiveSession);
    }

    /**
     * Archive and purge run after any queued writes; shutdown then refuses new tasks and the wait
     * lasts at most 5 seconds, with an interrupt swallowed.
     */
    public void close() {
        executor.execute(() -> {
            archiveSession();
            purgeOldFiles();
        });
        executor.shutdown();
        try { executor.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
    }

    private void append(double weight) {
        try {
            // 接近 0 过滤：连续多帧归零只写首个
            if (Math.abs(weight) < 0.5) {
                if (lastWasZero) return;
                lastWasZero = true;
                lastNonZeroWeight = Double.NaN;
            } else {
                lastWasZero = false;
                // 重复值过滤
                if (Math.abs(weight - lastNonZeroWeight) < 0.01) return;
                lastNonZeroWeight = weight;
            }
            // When this opens a new file it resets the filter state just set above, so that first
            // frame leaves lastWasZero false and lastNonZeroWeight NaN.
            ensureSession();
            writer.write(tsFmt.format(new Date()) + "," + String.format(Locale.US, "%.2f", weight));
            writer.newLine();
            writer.flush();
        } catch (IOException e) {
            Log.e(TAG, "write failed", e);
        }
    }

    private void appendRaw(String rawFrame) {
        try {
            ensureSession();
            // Raw lines bypass the zero and duplicate filters and leave their state unchanged.
            writer.write(tsFmt.format(new Date()) + ",RAW," + csvRaw(rawFrame));
            writer.newLine();
            writer.flush();
        } catch (IOException e) {
            Log.e(TAG, "writeRaw failed", e);
        }
    }

    /**
     * CSV-safe 输出：若含逗号/引号则整体引号包裹，引号转义为两个引号；最多保留前 512 个字符。
     * 控制字符（含 {@code \r}/{@code \n}）替换为空格，避免多行日志。
     */
    private String csvRaw(String s) {
        // 去掉开头的 \r/\n，内部换行才替代为空格
        int endTrim = 0;
        // A frame of only line breaks becomes an empty quoted field.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\r' || c == '\n') endTrim++;
            else break;
        }
        if (endTrim > 0) s = s.substring(endTrim);
        if (s.isEmpty()) return "\"\"";
        StringBuilder sb = new StringBuilder(s.length());
        boolean needQuote = false;
        // The 512 limit counts input characters, so doubled quotes can make the body longer; a,"b"
        // is written as "a,""b""".
        for (int i = 0; i < s.length() && i < 512; i++) {
            char c = s.charAt(i);
            if (c == '\r' || c == '\n') { sb.append(' '); continue; }
            if (c == '"') { needQuote = true; sb.append("\"\""); continue; }
            if (c == ',') { needQuote = true; sb.append(c); continue; }
            if (Character.isISOControl(c)) { sb.append(' '); continue; }
            sb.append(c);
        }
        String body = sb.toString();
        return needQuote ? "\"" + body + "\"" : body;
    }

    private void ensureSession() throws IOException {
        // Append mode means a name reused within the same second continues that file instead of
        // truncating it.
        if (writer != null) return;
        // 单文件会话，运行期间持续追加（append=true）；归档时加时间后缀
        Date now = new Date();
        sessionBaseName = FILE_PREFIX + dateFmt.format(now) + "_" + timeFmt.format(now);
        File file = new File(logDir, sessionBaseName + FILE_SUFFIX);
        writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(file, true), StandardCharsets.UTF_8));
        lastWasZero = false;
        lastNonZeroWeight = Double.NaN;
    }

    private void archiveSession() {
        try {
            if (writer != null) {
                writer.close();
                writer = null;
            }
            if (sessionBaseName != null) {
                File src = new File(logDir, sessionBaseName + FILE_SUFFIX);
                String suffix = timeFmt.format(new Date());
                File archived = new File(logDir, sessionBaseName + "-" + suffix + FILE_SUFFIX);
                // If the rename fails the file keeps its start-time name; sessionBaseName is
                // cleared either way, so the next write opens a new file.
                if (src.exists() && src.renameTo(archived)) {
                    Log.i(TAG, "会话日志归档: " + src.getName() + " → " + archived.getName());
                }
                sessionBaseName = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "archiveSession failed", e);
        }
    }

    private void purgeOldFiles() {
        try {
            File dir = new File(logDir);
            File[] files = dir.listFiles((d, name) ->
                    name.startsWith(FILE_PREFIX) && name.endsWith(FILE_SUFFIX));
            if (files == null) return;
            long cutoff = System.currentTimeMillis() - PURGE_AGE_MS;
            for (File f : files) {
                // Age is judged by last modification time, so any matching file, archived or not,
                // goes once untouched for seven days.
                if (f.lastModified() < cutoff) {
                    if (f.delete()) {
                        Log.i(TAG, "清理7天前过磅日志: " + f.getName());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "purgeOldFiles error", e);
        }
    }
}
