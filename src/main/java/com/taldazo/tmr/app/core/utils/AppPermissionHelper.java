package com.taldazo.tmr.app.core.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 集中式权限辅助类。
 * 提供按功能区分的权限请求，以及统一的批量检查方法。
 */
public class AppPermissionHelper {

    private static final String TAG = "AppPermissionHelper";

    // 各类权限请求码
    public static final int REQ_BLUETOOTH = 11001;
    public static final int REQ_LOCATION = 11002;
    public static final int REQ_STORAGE = 11003;
    public static final int REQ_CAMERA = 11004;
    public static final int REQ_OVERLAY = 11005;
    public static final int REQ_NOTIFICATION = 11006;
    public static final int REQ_FGS = 11007;
    public static final int REQ_BG_LOCATION = 11008;
    public static final int REQ_ALL = 11099;

    // ----------------------
    // 权限分类定义
    // ----------------------

    public static String[] bluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_ADVERTISE
            };
        } else {
            return new String[]{
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN
            };
        }
    }

    public static String[] locationPermissions() {
        return new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
    }

    public static String[] bgLocationPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        }
        return new String[0];
    }

    public static String[] storagePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[0];
        }
        return new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
    }

    public static String[] cameraPermissions() {
        return new String[]{Manifest.permission.CAMERA};
    }

    public static boolean hasOverlayPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }

    public static String[] networkPermissions() {
        return new String[]{
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE
        };
    }

    public static boolean hasNetworkPermissions(Context context) {
        return hasAll(context, networkPermissions());
    }

    public static boolean hasNotificationPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return androidx.core.app.NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
        return true;
    }

    public static String[] foregroundServicePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return new String[]{
                    Manifest.permission.FOREGROUND_SERVICE,
                    Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE,
                    Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC,
                    Manifest.permission.FOREGROUND_SERVICE_LOCATION
            };
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[]{Manifest.permission.FOREGROUND_SERVICE};
        }
        return new String[0];
    }

    public static boolean hasWakeLockPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WAKE_LOCK)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasAll(Context context, String[] perms) {
        for (String p : perms) {
            if (p.isEmpty()) continue;
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // ----------------------
    // 请求逻辑
    // ----------------------

    public static String[] getMissingPermissions(Context context) {
        List<String> permissions = new ArrayList<>();
        permissions.addAll(Arrays.asList(bluetoothPermissions()));
        permissions.addAll(Arrays.asList(locationPermissions()));
        permissions.addAll(Arrays.asList(storagePermissions()));
        permissions.addAll(Arrays.asList(cameraPermissions()));
        permissions.addAll(Arrays.asList(foregroundServicePermissions()));
        List<String> result = new ArrayList<>();
        for (String p : permissions) {
            if (p.isEmpty()) continue;
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                result.add(p);
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * 请求所有缺失的权限
     */
    public static void requestAllPermissions(Activity activity) {
        String[] missing = getMissingPermissions(activity);
        if (missing.length > 0) {
            ActivityCompat.requestPermissions(activity, missing, REQ_ALL);
        }
    }

    /**
     * 检查并请求所有缺失权限
     * @return true 表示所有权限已授予
     */
    public static boolean checkAndRequestAll(Activity activity) {
        String[] missing = getMissingPermissions(activity);
        if (missing.length > 0) {
            ActivityCompat.requestPermissions(activity, missing, REQ_ALL);
            return false;
        }
        return true;
    }

    public static void requestBluetooth(Activity activity) {
        requestIfNeeded(activity, bluetoothPermissions(), REQ_BLUETOOTH);
    }

    public static void requestLocation(Activity activity) {
        requestIfNeeded(activity, locationPermissions(), REQ_LOCATION);
    }

    public static void requestBgLocation(Activity activity) {
        requestIfNeeded(activity, bgLocationPermissions(), REQ_BG_LOCATION);
    }

    public static void requestStorage(Activity activity) {
        requestIfNeeded(activity, storagePermissions(), REQ_STORAGE);
    }

    public static void requestCamera(Activity activity) {
        requestIfNeeded(activity, cameraPermissions(), REQ_CAMERA);
    }

    public static void requestNotification(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestIfNeeded(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFICATION);
        }
    }

    public static void requestForegroundService(Activity activity) {
        requestIfNeeded(activity, foregroundServicePermissions(), REQ_FGS);
    }

    public static void requestOverlay(Activity activity) {
        if (!hasOverlayPermission(activity)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, REQ_OVERLAY);
        }
    }

    /**
     * 处理系统权限回调
     */
    public static boolean onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode == REQ_OVERLAY) {
            return grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }
        // 批量权限请求：所有权限都授予才返回 true
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 处理 Activity 结果（悬浮窗等）
     */
    public static boolean onOverlayResult(Context context, int requestCode, int resultCode) {
        if (requestCode == REQ_OVERLAY) {
            return hasOverlayPermission(context);
        }
        return false;
    }

    /**
     * 获取当前状态摘要
     */
    public static String describeStatus(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("蓝牙: ").append(hasAll(context, bluetoothPermissions()) ? "✓" : "✗").append("\n");
        sb.append("定位: ").append(hasAll(context, locationPermissions()) ? "✓" : "✗").append("\n");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            sb.append("后台定位: ").append(hasAll(context, bgLocationPermissions()) ? "✓" : "✗").append("\n");
        }
        sb.append("存储: ").append(hasAll(context, storagePermissions()) ? "✓" : "✗").append("\n");
        sb.append("相机: ").append(hasAll(context, cameraPermissions()) ? "✓" : "✗").append("\n");
        sb.append("后台弹窗: ").append(hasOverlayPermission(context) ? "✓" : "✗").append("\n");
        sb.append("通知: ").append(hasNotificationPermission(context) ? "✓" : "✗").append("\n");
        sb.append("前台服务: ").append(hasAll(context, foregroundServicePermissions()) ? "✓" : "✗").append("\n");
        sb.append("网络/WLAN: ").append(hasNetworkPermissions(context) ? "✓" : "✗").append("\n");
        sb.append("休眠锁: ").append(hasWakeLockPermission(context) ? "✓" : "✗");
        return sb.toString();
    }

    private static void requestIfNeeded(Activity activity, String[] perms, int code) {
        if (perms.length == 0) return;
        String[] missing = getMissingFrom(activity, perms);
        if (missing.length > 0) {
            ActivityCompat.requestPermissions(activity, missing, code);
        }
    }

    private static String[] getMissingFrom(Context context, String[] perms) {
        List<String> list = new ArrayList<>();
        for (String p : perms) {
            if (p.isEmpty()) continue;
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                list.add(p);
            }
        }
        return list.toArray(new String[0]);
    }
}
