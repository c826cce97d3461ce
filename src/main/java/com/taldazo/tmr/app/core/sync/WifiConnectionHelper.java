/*
 * Moves the device onto a named Wi-Fi network using the legacy WifiManager calls and reports the
 * result through a callback. tryConnect tries three paths in order: already being connected to the
 * SSID, a saved configuration with that SSID, and finally a scan that waits for scan results and
 * adds a new pre-shared-key configuration. Success is reported as soon as the connect requests are
 * issued, not once the link is up. On the scan path a broadcast receiver and a main-thread timeout
 * race, and the receiver cancels the timeout when it finds the target.
 */
package com.taldazo.tmr.app.core.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * Wifi 连接辅助类
 */
public class WifiConnectionHelper {

    private static final String TAG = "WifiConnectionHelper";

    /**
     * onConnected means the enable and reconnect requests were issued, and onFailed carries a
     * short reason text. Callbacks on the scan path arrive on the main thread.
     */
    public interface WifiConnectCallback {
        void onConnected();
        void onFailed(String reason);
    }

    /**
     * 尝试连接到指定 SSID 的 Wifi
     *
     * @param context  上下文
     * @param ssid     目标 SSID
     * @param password 目标密码（可空）
     * @param timeoutMs 扫描超时毫秒数
     * @param callback 连接结果回调
     */
    public static void tryConnect(Context context,
                                  String ssid,
                                  String password,
                                  long timeoutMs,
                                  WifiConnectCallback callback) {
        // A null or empty SSID returns without calling the callback, so a caller waiting on it
        // gets no answer.
        if (ssid == null || ssid.isEmpty()) return;

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            if (callback != null) callback.onFailed("WifiManager unavailable");
            return;
        }

        // The enable request is not awaited. On newer platform versions apps cannot toggle Wi-Fi,
        // so the call returns false and the steps below run with Wi-Fi in its current state.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }

        // 若当前已连接目标 Wifi，直接回调成功
        if (isConnectedToSsid(wifiManager, ssid)) {
            Log.i(TAG, "Already connected to " + ssid);
            if (callback != null) callback.onConnected();
            return;
        }

        // 先尝试直接使用已配置的网络
        if (tryEnableConfiguredNetwork(wifiManager, ssid, password)) {
            Log.i(TAG, "Enabled configured network: " + ssid);
            if (callback != null) callback.onConnected();
            return;
        }

        // 扫描模式
        scanAndConnect(context, wifiManager, ssid, password, timeoutMs, callback);
    }

    private static boolean isConnectedToSsid(WifiManager wifiManager, String ssid) {
        String currentSsid = wifiManager.getConnectionInfo() != null
                ? wifiManager.getConnectionInfo().getSSID() : "";
        // getSSID wraps a readable name in double quotes, so quotes are stripped before comparing;
        // for example "\"Farm\"" becomes "Farm". With no connection info the empty string never
        // matches, because ssid is non-empty.
        return currentSsid.replace("\"", "").equals(ssid);
    }

    @SuppressWarnings("deprecation")
    private static boolean tryEnableConfiguredNetwork(WifiManager wifiManager,
                                                      String ssid,
                                                      String password) {
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        // A null list sends tryConnect on to the scan path.
        if (configurations == null) return false;

        for (WifiConfiguration config : configurations) {
            // Saved SSIDs are also stored quoted, and the first match wins. Calling enableNetwork
            // with attemptConnect true disables the other saved networks, and the
            // disconnect/reconnect pair forces the switch.
            if (config.SSID.replace("\"", "").equals(ssid)) {
                wifiManager.disconnect();
                wifiManager.enableNetwork(config.networkId, true);
                wifiManager.reconnect();
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    private static void scanAndConnect(Context context,
                                       WifiManager wifiManager,
                                       String ssid,
                                       String password,
                                       long timeoutMs,
                                       WifiConnectCallback callback) {
        // A main-looper handler created per call, so the timeout runs on the main thread and the
        // receiver can cancel it.
        Handler handler = new Handler(Looper.getMainLooper());

        BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                if (!WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                    return;
                }

                // Scan results hold SSIDs without quotes, so they are compared directly.
                // Broadcasts without the target leave the receiver registered until the timeout.
                List<ScanResult> scanResults = wifiManager.getScanResults();
                for (ScanResult result : scanResults) {
                    if (!result.SSID.equals(ssid)) continue;

                    Log.i(TAG, "Found target SSID in scan results: " + ssid);
                    // Unregistering here stops later scan broadcasts from repeating the connect.
                    context.unregisterReceiver(this);
                    // 已找到目标，取消超时回调
                    handler.removeCallbacksAndMessages(null);

                    WifiConfiguration wifiConfig = new WifiConfiguration();
                    // The framework expects quoted plain-text SSID and key values; a null password
                    // becomes an empty quoted key.
                    wifiConfig.SSID = "\"" + ssid + "\"";
                    wifiConfig.preSharedKey = "\"" + (password != null ? password : "") + "\"";
                    wifiConfig.status = WifiConfiguration.Status.ENABLED;

                    // addNetwork returns -1 when the configuration is rejected, and that is
                    // reported as a failure.
                    int networkId = wifiManager.addNetwork(wifiConfig);
                    if (networkId != -1) {
                        wifiManager.disconnect();
                        wifiManager.enableNetwork(networkId, true);
                        wifiManager.reconnect();
                        if (callback != null) callback.onConnected();
                    } else {
                        if (callback != null) callback.onFailed("addNetwork failed");
                    }
                    break;
                }
            }
        };

        ContextCompat.registerReceiver(context, wifiScanReceiver,
                new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // The scan result flag is not checked; if no results broadcast arrives, only the timeout
        // ends the wait.
        wifiManager.startScan();

        // A timeout of zero or less falls back to 15000 ms, so passing 0 waits 15 seconds before
        // onFailed("Scan timeout").
        handler.postDelayed(() -> {
            try {
                context.unregisterReceiver(wifiScanReceiver);
            } catch (Exception e) {
                // 已注销则忽略
            }
            if (callback != null) callback.onFailed("Scan timeout");
        }, timeoutMs > 0 ? timeoutMs : 15_000L);
    }
}
