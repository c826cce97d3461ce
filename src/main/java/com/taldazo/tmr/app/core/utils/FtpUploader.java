package com.taldazo.tmr.app.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.taldazo.tmr.app.TmrApplication;
import com.taldazo.tmr.app.api.TmrApiService;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;

/**
 * FTP 上传（commons-net，被动模式，二进制）。
 * 服务器主机取用户设置的业务服务器地址（登录页保存的 login_pref/server_url，未保存时取 TmrApiService 当前地址）；
 * 端口取 tmr_settings 的 ftp_port（默认 21），匿名登录。
 */
public class FtpUploader {

    private static final String TAG = "FtpUploader";

    /**
     * 上传文件到 remoteDir/remoteName，目录不存在时逐级创建
     *
     * @return true 表示服务器已确认存储
     */
    public static boolean upload(File local, String remoteName, String remoteDir) {
        Context context = TmrApplication.getInstance();
        if (context == null) return false;

        String serverUrl = context.getSharedPreferences("login_pref", Context.MODE_PRIVATE)
                .getString("server_url", "");
        if (serverUrl.isEmpty()) serverUrl = TmrApiService.getBaseUrl();
        String host = Uri.parse(serverUrl).getHost();
        if (host == null || host.isEmpty()) {
            Log.e(TAG, "无法从服务器地址取得主机: " + serverUrl);
            return false;
        }
        SharedPreferences settings = context.getSharedPreferences("tmr_settings", Context.MODE_PRIVATE);
        int port = settings.getInt("ftp_port", 21);

        FTPClient ftp = new FTPClient();
        ftp.setControlEncoding("UTF-8");
        ftp.setConnectTimeout(15_000);
        ftp.setDefaultTimeout(30_000);
        ftp.setDataTimeout(Duration.ofSeconds(30));
        try {
            ftp.connect(host, port);
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login("anonymous", "")) {
                Log.e(TAG, "FTP 连接或登录失败: " + host + ":" + port + " " + ftp.getReplyString());
                return false;
            }
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            if (!changeToDir(ftp, remoteDir)) {
                Log.e(TAG, "FTP 目录不可用: " + remoteDir + " " + ftp.getReplyString());
                return false;
            }
            boolean ok;
            try (InputStream in = new FileInputStream(local)) {
                ok = ftp.storeFile(remoteName, in);
            }
            Log.i(TAG, "FTP 上传" + (ok ? "成功: " : "失败: ") + remoteDir + "/" + remoteName
                    + (ok ? "" : " " + ftp.getReplyString()));
            ftp.logout();
            return ok;
        } catch (Exception e) {
            Log.e(TAG, "FTP 上传异常: " + host + ":" + port, e);
            return false;
        } finally {
            try {
                if (ftp.isConnected()) ftp.disconnect();
            } catch (Exception ignore) {
                // 断开失败无需处理
            }
        }
    }

    /** 进入远程目录（绝对路径从根开始），缺少的目录逐级创建 */
    private static boolean changeToDir(FTPClient ftp, String remoteDir) throws java.io.IOException {
        if (remoteDir == null || remoteDir.isEmpty()) return true;
        if (remoteDir.startsWith("/") && !ftp.changeWorkingDirectory("/")) return false;
        for (String part : remoteDir.split("/")) {
            if (part.isEmpty()) continue;
            if (!ftp.changeWorkingDirectory(part)) {
                if (!ftp.makeDirectory(part) || !ftp.changeWorkingDirectory(part)) return false;
            }
        }
        return true;
    }
}
