package com.taldazo.tmr.app.core.update;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;

public class AppUpdater {

    private static final String PREF_NAME = "app_update_pref";
    private static final String KEY_STORED_VERSION = "stored_version";
    private static final String UPDATE_URL = "https://updates.example/update/app/app.apk";
    private static final String APK_FILE_NAME = "app-update.apk";

    private final Activity activity;
    private final SharedPreferences prefs;

    // UI相关
    private AlertDialog progressDialog;
    private ProgressBar progressBar;
    private TextView tvProgress;
    private final Handler handler;
    private boolean downloadCompleted;

    public AppUpdater(Activity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.handler = new Handler(Looper.getMainLooper());
    }

    public boolean checckversion(int serverVersionCode) {
        try {
            int currentVersion = getCurrentVersion();
            int storedVersion = prefs.getInt(KEY_STORED_VERSION, 1);
            int versionCode = serverVersionCode !=0 ? serverVersionCode : storedVersion;
            return versionCode > currentVersion;
        } catch (PackageManager.NameNotFoundException e) {
          return false;
        }

    }

    public void checkUpdate(int serverVersionCode) {
        try {
            int currentVersion = getCurrentVersion();
            int storedVersion = prefs.getInt(KEY_STORED_VERSION, 1);
            int versionCode = serverVersionCode !=0 ? serverVersionCode : storedVersion;
            if (versionCode > currentVersion) {
                // 自动更新 - 直接开始下载，不弹确认框
                showProgressDialog();
                downloadAndInstallApk(APK_FILE_NAME);
            } else {
                // 手动更新 - 需要弹出确认框让用户选择
                if(serverVersionCode ==0){
                    new androidx.appcompat.app.AlertDialog.Builder(activity)
                            .setTitle("更新")
                            .setMessage("检测到新版本，是否手动更新？")
                            .setPositiveButton("确认", (dialog, which) -> {
                                // 用户确认后显示进度对话框并开始下载
                                showProgressDialog();
                                downloadAndInstallApk(APK_FILE_NAME);
                            })
                            .setNegativeButton("取消", null)
                            .show();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(activity, "获取版本信息失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void showProgressDialog() {
        LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(48, 32, 48, 32);

        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        ll.addView(progressBar);

        tvProgress = new TextView(activity);
        tvProgress.setText("0%");
        tvProgress.setTextSize(14);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = 16;
        lp.gravity = 1;
        tvProgress.setLayoutParams(lp);
        ll.addView(tvProgress);

        progressDialog = new androidx.appcompat.app.AlertDialog.Builder(activity)
                .setTitle("正在下载更新")
                .setView(ll)
                .setCancelable(false)
                .show();
    }

    private void downloadAndInstallApk(String fileName) {
        downloadAndInstall(UPDATE_URL, fileName, "精准饲喂更新", "正在下载更新...");
    }

    public void downloadAndInstall(String url, String fileName, String title, String description) {
        File apkFile = new File(activity.getExternalFilesDir(null), fileName);
        if (apkFile.exists()) {
            apkFile.delete();
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(title);
        request.setDescription(description);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(activity, null, fileName);
        request.setAllowedOverMetered(true);
        request.setAllowedOverRoaming(true);

        com.taldazo.tmr.app.core.sync.FtpUploadService.start(activity);

        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = downloadManager.enqueue(request);

        queryProgress(downloadManager, downloadId);

        BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long receivedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (receivedId == downloadId) {
                    downloadCompleted = true;
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    installApk(fileName);
                    context.unregisterReceiver(this);
                }
            }
        };
        androidx.core.content.ContextCompat.registerReceiver(
                activity,
                downloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                androidx.core.content.ContextCompat.RECEIVER_EXPORTED
        );
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override
            public void onActivityDestroyed(Activity a) {
                if (a != activity) return;
                a.getApplication().unregisterActivityLifecycleCallbacks(this);
                downloadCompleted = true;
                handler.removeCallbacksAndMessages(null);
                try {
                    activity.unregisterReceiver(downloadReceiver);
                } catch (IllegalArgumentException ignored) {
                }
            }
        });
    }

    private void queryProgress(DownloadManager dm, long downloadId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (downloadCompleted) return;

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor cursor = null;
                try {
                    cursor = dm.query(query);
                    if (cursor != null && cursor.moveToFirst()) {
                        int bytesDownloaded = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        int bytesTotal = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                        if (bytesTotal > 0) {
                            int progress = (int) ((bytesDownloaded * 100L) / bytesTotal);
                            progressBar.setProgress(progress);
                            tvProgress.setText(progress + "%");
                        }

                        int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                        if (status == DownloadManager.STATUS_FAILED) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) cursor.close();
                }
                handler.postDelayed(this, 500);
            }
        });
    }

    private void installApk(String fileName) {
        File apkFile = new File(activity.getExternalFilesDir(null), fileName);
        if (!apkFile.exists()) {
            Toast.makeText(activity, "更新文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }

        Uri apkUri = FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".fileprovider",
                apkFile);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    public static int getAppVersionCode(Context context) {
        try {
            android.content.pm.PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return (int) info.getLongVersionCode();
            } else {
                return info.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getAppVersionName(Context context) {
        try {
            android.content.pm.PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private int getCurrentVersion() throws PackageManager.NameNotFoundException {
        return getAppVersionCode(activity);
    }
}
