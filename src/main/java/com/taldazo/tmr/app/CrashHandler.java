package com.taldazo.tmr.app;

import android.content.Context;
import android.util.Log;

import com.taldazo.tmr.app.api.TmrApiService;
import com.taldazo.tmr.app.core.thread.TaskManager;
import com.taldazo.tmr.app.core.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 崩溃日志处理（单例）
 * <ul>
 *   <li>{@link #init(Context)} 安装默认未捕获异常处理器：记录后交给原处理器（结束进程）</li>
 *   <li>{@link #uncaughtException(Thread, Throwable)} 供已捕获的异常直接调用：只记录，进程继续</li>
 *   <li>记录 = 崩溃文件（crash_logs/）+ LogUtil；{@link #retryFailedUploads()} 后台补传崩溃文件，成功后删除</li>
 * </ul>
 */
public class CrashHandler {

    private static final String TAG = "CrashHandler";
    private static final String CRASH_DIR = "crash_logs";
    private static final String FILE_PREFIX = "crash_";
    private static final String FILE_SUFFIX = ".log";

    private static volatile CrashHandler instance;

    private Context context;
    /** 原默认处理器（系统的会结束进程） */
    private Thread.UncaughtExceptionHandler previousHandler;

    private CrashHandler() {}

    public static CrashHandler getInstance() {
        if (instance == null) {
            synchronized (CrashHandler.class) {
                if (instance == null) instance = new CrashHandler();
            }
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            record(thread, ex);
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, ex);
            }
        });
    }

    /**
     * 记录已捕获的异常（崩溃文件 + LogUtil），不结束进程
     */
    public void uncaughtException(Thread thread, Throwable ex) {
        record(thread, ex);
    }

    private void record(Thread thread, Throwable ex) {
        String text = "线程: " + thread.getName() + "\n" + Log.getStackTraceString(ex);
        LogUtil.c(TAG, text);
        if (context == null) return;
        File dir = new File(context.getFilesDir(), CRASH_DIR);
        if (!dir.exists()) dir.mkdirs();
        String name = FILE_PREFIX + new SimpleDateFormat("yyyy-MM-dd_HHmmss_SSS", Locale.US).format(new Date())
                + FILE_SUFFIX;
        try (FileOutputStream out = new FileOutputStream(new File(dir, name), true)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "写入崩溃文件失败", e);
        }
    }

    /**
     * 后台补传崩溃文件（TmrApiService.uploadLogsSync），上传成功的文件删除；
     * 启动时登录页尚未设置服务器地址，先取用户保存的地址（同 LoginActivity）
     */
    public void retryFailedUploads() {
        if (context == null) return;
        TmrApiService.setBaseUrl(context.getSharedPreferences("login_pref", Context.MODE_PRIVATE)
                .getString("server_url", ""));
        File dir = new File(context.getFilesDir(), CRASH_DIR);
        TaskManager.getInstance().submitNetwork(() -> {
            File[] files = dir.listFiles((d, n) -> n.startsWith(FILE_PREFIX) && n.endsWith(FILE_SUFFIX));
            if (files == null) return;
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            for (File f : files) {
                try {
                    String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                    // 逗号换成全角，避免拆开逗号拼接的字段（同 LogUtil）
                    boolean ok = TmrApiService.uploadLogsSync("0", fmt.format(new Date(f.lastModified())),
                            TAG + ":" + text.replace(",", "，"));
                    if (ok) f.delete();
                } catch (Exception e) {
                    Log.w(TAG, "补传崩溃日志失败: " + f.getName(), e);
                }
            }
        }, "crash-upload");
    }
}
