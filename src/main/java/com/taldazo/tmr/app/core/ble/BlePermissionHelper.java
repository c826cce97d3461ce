package com.taldazo.tmr.app.core.ble;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.taldazo.tmr.app.core.utils.AppPermissionHelper;

/**
 * BLE 扫描/连接所需权限的检查与请求（请求码 1001）
 */
public class BlePermissionHelper {

    /** BLE 权限请求码，BleDeviceActivity 按此值分发回调 */
    private static final int REQUEST_CODE = 1001;

    private static String[] blePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
        }
        return new String[]{
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
    }

    public static boolean hasBlePermissions(Context context) {
        return AppPermissionHelper.hasAll(context, blePermissions());
    }

    public static void requestBlePermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, blePermissions(), REQUEST_CODE);
    }

    /**
     * @return true 表示已全部授权；否则发起请求（请求码 1001）并返回 false
     */
    public static boolean checkAndRequestPermissions(Activity activity) {
        if (hasBlePermissions(activity)) return true;
        requestBlePermissions(activity);
        return false;
    }

    /**
     * 仅当请求码为 1001 且全部授予时返回 true
     */
    public static boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || grantResults == null || grantResults.length == 0) {
            return false;
        }
        return AppPermissionHelper.onRequestPermissionsResult(requestCode, grantResults);
    }
}
