/*
 * Offers to download and install a separate decoder APK. showDownloadPrompt asks the user first,
 * and downloadAndInstall then queues the file with the system DownloadManager into the app's
 * external files directory. A one-shot broadcast receiver waits for the completion event that
 * carries the queued id. It then checks the result through isDownloadSuccessful and either
 * launches the package installer via installApk or shows a failure toast. The download destination
 * and installApk build the same file path from the external files directory and VLC_APK_NAME, so
 * both must change together.
 */
package com.taldazo.tmr.app.core.video;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

/**
 * VLC 解码库（vlc-lib.apk）的下载安装辅助类。
 *
 * <p>当 {@link VlcPlayerUtil#isAvailable()} 返回 false 时：</p>
 * <ol>
 *   <li>调用 {@link #showDownloadPrompt()} 弹窗提示用户下载解码库</li>
 *   <li>用户确认后自动下载 vlc-lib.apk 并触发安装</li>
 * </ol>
 */
public class VlcDownloadHelper {

    private static final String VLC_DOWNLOAD_URL = "http://downloads.example/update/app/vlc-lib.apk";
    /**
     * Used both as the DownloadManager destination name and by installApk to locate the file, so
     * the two always refer to one path.
     */
    private static final String VLC_APK_NAME = "vlc-lib.apk";

    /**
     * Serves as the Context for the dialog, DownloadManager, receiver registration, FileProvider
     * lookup and the install intent.
     */
    private final Activity activity;

    public VlcDownloadHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * 检查 VLC SDK 是否可用（包装 {@link VlcPlayerUtil#isAvailable()}）。
     */
    public static boolean isVlcAvailable() {
        return VlcPlayerUtil.isAvailable();
    }

    /**
     * 显示下载提示弹窗。用户确认后开始下载并安装 vlc-lib.apk。
     */
    public void showDownloadPrompt() {
        // The negative button has no listener, so cancelling only dismisses the dialog and nothing
        // is queued.
        new AlertDialog.Builder(activity)
                .setTitle("下载视频解码库")
                .setMessage("需要下载视频解码库才能使用摄像头画面功能，是否下载？")
                .setPositiveButton("确认下载", (dialog, which) -> downloadAndInstall())
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 启动 DownloadManager 下载 vlc-lib.apk，下载完成后自动触发安装。
     */
    private void downloadAndInstall() {
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(VLC_DOWNLOAD_URL));
        request.setTitle("视频解码库");
        request.setDescription("正在下载视频解码库...");
        request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // An earlier copy at this path is removed first, so installApk cannot pick up a stale file
        // left by a previous download.
        File oldApk = new File(activity.getExternalFilesDir(null), VLC_APK_NAME);
        if (oldApk.exists()) {
            oldApk.delete();
        }
        request.setDestinationInExternalFilesDir(activity, null, VLC_APK_NAME);
        // Metered and roaming networks are both allowed, so the download is not held back waiting
        // for another kind of connection.
        request.setAllowedOverMetered(true);
        request.setAllowedOverRoaming(true);

        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The returned id is captured by the receiver below to pick this download out of
        // completion broadcasts for any other downloads.
        long downloadId = dm.enqueue(request);

        // 注册广播监听下载完成
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                // Broadcasts for other downloads are ignored and leave the receiver registered.
                if (id == downloadId) {
                    if (isDownloadSuccessful(dm, downloadId)) {
                        installApk();
                    } else {
                        Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT).show();
                    }
                    // Unregistering only after the matching id has been handled makes the receiver
                    // serve exactly one completion of this download.
                    context.unregisterReceiver(this);
                }
            }
        };
        ContextCompat.registerReceiver(activity, receiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * Looks up the single row for this id and returns true only when a row exists and its
     * COLUMN_STATUS equals STATUS_SUCCESSFUL, so a null cursor, a missing row or any other status
     * counts as failure; try-with-resources closes the cursor.
     */
    private static boolean isDownloadSuccessful(DownloadManager dm, long downloadId) {
        try (Cursor c = dm.query(new DownloadManager.Query().setFilterById(downloadId))) {
            return c != null && c.moveToFirst()
                    && c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    == DownloadManager.STATUS_SUCCESSFUL;
        }
    }

    /**
     * 触发 APK 安装。通过 FileProvider 获取 content:// URI。
     */
    private void installApk() {
        File apkFile = new File(activity.getExternalFilesDir(null), VLC_APK_NAME);
        if (!apkFile.exists()) {
            Toast.makeText(activity, "下载文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }

        // The authority is the package name plus ".fileprovider" and must match the FileProvider
        // authority configured for this app, or getUriForFile throws.
        Uri apkUri = FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".fileprovider", apkFile);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // NEW_TASK starts the installer in its own task, and the read grant lets it open the
        // content URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

}
