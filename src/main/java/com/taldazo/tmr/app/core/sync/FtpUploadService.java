/*
 * Runs one FTP backup pass as a foreground service. start() asks the system to launch it, and
 * onStartCommand promotes it to foreground with a data-sync notification. It then hands
 * doFtpUpload to the IO pool, where the worker uploads the weighing-log CSVs and then the database
 * before stopping the service. The running flag is shared by onStartCommand, the worker and
 * onDestroy, so a start request that arrives while a pass is in flight is dropped rather than
 * queued. Uploading only happens when the stored gp_log setting equals "2"; otherwise the pass
 * ends at once.
 */
package com.taldazo.tmr.app.core.sync;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.taldazo.tmr.app.core.thread.TaskManager;
import com.taldazo.tmr.app.core.utils.FtpUploadHelper;
import com.taldazo.tmr.app.ui.login.LoginActivity;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * FTP 后台上传服务
 * <p>
 * 当 gp_log=2 时负责将 CSV 过磅日志和数据库整库备份上传到 FTP。
 * <p>
 * 生命周期：
 * <ol>
 *   <li>前台通知 + 单次执行模式（完成后自动 stopSelf）</li>
 *   <li>调用方通过 start() 触发，不阻塞调用方</li>
 *   <li>执行 CSV 上传 → 数据库上传</li>
 *   <li>通过 {@link TaskManager#submitIO(Runnable, String)} 在 IO 线程执行，running 标志防重入</li>
 * </ol>
 */
public class FtpUploadService extends Service {

    private static final String TAG = "FtpUploadService";

    private static final String CHANNEL_ID    = "ftp_upload_channel";
    private static final int    NOTIFICATION_ID = 1003;

    /**
     * SharedPreferences file name that doFtpUpload reads the gp_log switch from.
     */
    private static final String TMR_SETTINGS = "tmr_settings";

    /** 防止重复提交 */
    private final AtomicBoolean running = new AtomicBoolean(false);

    // ==================== 公共入口 ====================

    /**
     * 启动 FTP 上传服务
     * 是否真正上传由 gp_log 决定
     */
    public static void start(Context context) {
        // Any exception while launching the service is only logged, so callers of start() never
        // see it.
        try {
            Intent intent = new Intent(context, FtpUploadService.class);
            // From API 26 a service started this way must be launched with startForegroundService,
            // which obliges onStartCommand to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            Log.i(TAG, "FTP 上传服务已请求启动");
        } catch (Exception e) {
            Log.w(TAG, "启动 FTP 上传服务失败", e);
        }
    }

    // ==================== Service 生命周期 ====================

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        Log.i(TAG, "FtpUploadService created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = createNotification("数据备份上传", "正在上传备份数据与日志...");

        // From API 34 the foreground service type has to be passed explicitly and must match the
        // manifest declaration; data-sync is used here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }

        // startForeground above runs for every start command, duplicates included, because each
        // startForegroundService call requires it. compareAndSet then lets only the first request
        // launch a worker, and a duplicate request is not replayed later.
        if (!running.compareAndSet(false, true)) {
            Log.i(TAG, "FTP 上传任务已在运行，忽略重复请求");
            return START_STICKY;
        }

        TaskManager.getInstance().submitIO(this::doFtpUpload, "ftp-backup");

        // START_STICKY asks the system to recreate the service if its process is killed; the
        // recreated call gets a null intent, which this method never reads.
        return START_STICKY;
    }

    private void doFtpUpload() {
        try {
            SharedPreferences prefs = getSharedPreferences(TMR_SETTINGS, MODE_PRIVATE);
            // A missing key defaults to "0", which skips the upload.
            String gpLog = prefs.getString("gp_log", "0");

            if (!"2".equals(gpLog)) {
                Log.i(TAG, "gp_log!==2，跳过 FTP 上传");
                return;
            }

            Log.i(TAG, "FTP 上传任务开始：CSV 过磅日志 → 数据库整库备份");
            // Both uploads share one try, so an exception from the CSV step skips the database
            // step and goes straight to the catch and finally.
            FtpUploadHelper.uploadWeightLogs(this);
            FtpUploadHelper.uploadDatabase(this);

            Log.i(TAG, "FTP 上传任务结束");
        } catch (Exception e) {
            Log.e(TAG, "FTP 上传任务异常", e);
        } finally {
            // 任务正常/异常结束都释放 running 再 stopSelf
            running.set(false);
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Also cleared here in case the service is destroyed before the worker's own finally runs.
        running.set(false);
        stopForeground(STOP_FOREGROUND_REMOVE);
        Log.i(TAG, "FtpUploadService destroyed");
        super.onDestroy();
    }

    // ==================== Notification ====================

    private void createNotificationChannel() {
        // Notification channels exist only from API 26; on older versions the builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "数据备份上传", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("后台备份数据与日志的上传通知");
            channel.setShowBadge(false);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    private Notification createNotification(String title, String content) {
        Intent notificationIntent = new Intent(this, LoginActivity.class);
        // SINGLE_TOP reuses LoginActivity when it is already on top instead of stacking a new
        // copy. FLAG_IMMUTABLE is required for PendingIntents from API 31.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, notificationIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // setOngoing keeps the notification from being swiped away while the service is in
        // foreground.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_upload)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }
}
