package com.taldazo.tmr.app.core.utils;

import android.app.Activity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.taldazo.tmr.app.core.thread.TaskManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * 网络通讯检查：路由器 TCP/UDP 简易评测（RouterTcpUdpProbe）+ 蓝牙地磅探测（BluetoothDiscoverUtil）。
 * 检查在后台线程执行，结果在主线程回调。
 */
public class NetworkCheckUtil {

    private static final String TAG = "NetworkCheckUtil";
    private static final long BT_SCAN_TIMEOUT_MS = 8000;

    public interface Callback {
        void onResult(Result result);
    }

    public static class Result {
        private String gateway;
        private RouterTcpUdpProbe.ProbeReport routerReport;
        private String btMac;
        private BluetoothDiscoverUtil.BtState btState;
        /** 结果弹窗逐行显示的内容 */
        public List<String> dialogItems = new ArrayList<>();

        public String toSummary() {
            return "网关=" + gateway + "\n"
                    + (routerReport != null ? routerReport.toSummary() : "路由器: 未检测") + "\n"
                    + "蓝牙地磅=" + btMac + " [" + btState.label + "]";
        }
    }

    public static void run(Activity activity, Callback callback) {
        Context ctx = activity.getApplicationContext();
        TaskManager.getInstance().submitNetwork(() -> {
            Result result = new Result();
            result.gateway = gatewayIp(ctx);
            if (result.gateway != null) {
                // evaluateQuick 在自己的线程回调，这里等待其结果
                CountDownLatch done = new CountDownLatch(1);
                RouterTcpUdpProbe.evaluateQuick(result.gateway, report -> {
                    result.routerReport = report;
                    done.countDown();
                });
                try {
                    done.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            result.btMac = ctx.getSharedPreferences("tmr_settings", Context.MODE_PRIVATE)
                    .getString("bt_scale_mac", "").trim();
            if (result.btMac.isEmpty()) {
                result.btState = BluetoothDiscoverUtil.BtState.UNCONFIGURED;
            } else {
                Map<String, BluetoothDiscoverUtil.BtState> states = BluetoothDiscoverUtil.discoverReachable(
                        ctx, Collections.singletonList(result.btMac), BT_SCAN_TIMEOUT_MS);
                result.btState = states.get(result.btMac);
            }

            result.dialogItems.add("路由器(" + (result.gateway != null ? result.gateway : "未连接Wifi") + "): "
                    + (result.routerReport != null ? result.routerReport.overallGrade : "未检测"));
            result.dialogItems.add("蓝牙地磅: " + result.btState.label);
            Log.i(TAG, result.toSummary());
            TaskManager.getInstance().runOnUi(() -> callback.onResult(result));
        }, "network-check");
    }

    /** Wifi 网关 IP，未连接 Wifi 时返回 null */
    @SuppressWarnings("deprecation")
    private static String gatewayIp(Context ctx) {
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wm != null ? wm.getDhcpInfo() : null;
        if (dhcp == null || dhcp.gateway == 0) return null;
        int g = dhcp.gateway;
        return String.format(Locale.US, "%d.%d.%d.%d", g & 0xFF, (g >> 8) & 0xFF, (g >> 16) & 0xFF, (g >> 24) & 0xFF);
    }
}
