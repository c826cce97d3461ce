package com.taldazo.tmr.app.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.util.regex.Pattern;

/**
 * FtpUploadService 的上传步骤：过磅 CSV 日志、数据库整库备份
 */
public class FtpUploadHelper {

    private static final String TAG = "FtpUploadHelper";

    /** WeightLogger 归档后的文件名 weight_yyyy-MM-dd_HHmmss-HHmmss.csv；运行中的文件没有结束时间，不上传 */
    private static final Pattern ARCHIVED_LOG =
            Pattern.compile("weight_\\d{4}-\\d{2}-\\d{2}_\\d{6}-\\d{6}\\.csv");

    /**
     * 上传外部存储 weight_logs/ 下已归档的过磅日志，上传成功的本地文件删除
     */
    public static void uploadWeightLogs(Context context) {
        File dir = context.getExternalFilesDir("weight_logs");
        File[] files = dir != null ? dir.listFiles((d, n) -> ARCHIVED_LOG.matcher(n).matches()) : null;
        if (files == null || files.length == 0) {
            Log.i(TAG, "没有待上传的过磅日志");
            return;
        }
        for (File f : files) {
            if (FtpUploader.upload(f, f.getName(), "/tmr/weight_logs")) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }
    }

    /**
     * 以当前登录用户（login_pref）备份并上传数据库
     */
    public static void uploadDatabase(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("login_pref", Context.MODE_PRIVATE);
        boolean ok = DbBackupUploader.upload(context,
                String.valueOf(prefs.getInt("vehicleType", 0)),
                prefs.getString("user_no", ""),
                prefs.getString("user_name", ""));
        Log.i(TAG, "数据库备份上传" + (ok ? "成功" : "失败"));
    }
}
