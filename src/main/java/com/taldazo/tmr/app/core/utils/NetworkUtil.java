package com.taldazo.tmr.app.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import com.taldazo.tmr.app.core.sync.WifiConnectionHelper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;

/**
 * 网络工具类：设备标识、网络状态、端口探测、本机 IP 与 Wifi
 */
public class NetworkUtil {

    private static final String TAG = "NetworkUtil";

    /** 扫描连接专用 Wifi 的超时 */
    private static final long WIFI_CONNECT_TIMEOUT_MS = 15_000L;

    /**
     * 设备唯一标识（ANDROID_ID），取不到时返回空串
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    /**
     * 当前是否有可用网络
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * TCP 端口是否可连通（阻塞，最长 timeoutMs）
     */
    public static boolean checkPort(String ip, int port, int timeoutMs) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), timeoutMs);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 本机第一个非回环 IPv4 地址，没有时返回空串
     */
    public static String getLocalIP() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "获取本机IP失败", e);
        }
        return "";
    }

    /**
     * 当前连接的 Wifi 名称（不含引号），未连接时返回空串
     */
    @SuppressWarnings("deprecation")
    public static String getCurrentSSID(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm != null ? wm.getConnectionInfo() : null;
        if (info == null || info.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
            return "";
        }
        return info.getSSID().replace("\"", "");
    }

    public static boolean isConnectedToSSID(Context context, String ssid) {
        return ssid != null && !ssid.isEmpty() && ssid.equals(getCurrentSSID(context));
    }

    /**
     * 连接专用 Wifi（主线程调用，不阻塞）。
     * 已连接或已启用保存的网络时返回 true；否则在后台扫描连接，本次返回 false。
     */
    public static boolean ensureConnectedToWifi(Context context, String ssid, String pwd) {
        final boolean[] connected = {false};
        WifiConnectionHelper.tryConnect(context, ssid, pwd, WIFI_CONNECT_TIMEOUT_MS,
                new WifiConnectionHelper.WifiConnectCallback() {
                    @Override
                    public void onConnected() {
                        connected[0] = true;
                        Log.i(TAG, "专用网络已连接: " + ssid);
                    }

                    @Override
                    public void onFailed(String reason) {
                        Log.w(TAG, "专用网络连接失败: " + ssid + " " + reason);
                    }
                });
        return connected[0];
    }
}
