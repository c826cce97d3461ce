/*
 * Reads and changes the Bluetooth adapter state and the location provider state.
 * isBluetoothEnabled and isGpsEnabled only read state. ensureBluetoothEnabled,
 * restartBluetoothAdapter and forceRestartBluetooth turn the adapter on (the last one switching it
 * off first), then poll its state every 200 ms until a deadline. The two restart methods give up
 * on API 33 and above, when permissions are missing, or when there is no adapter. They try a root
 * "svc bluetooth" command before falling back to the adapter's own enable or disable.
 * openGpsSettings only opens the system location settings screen.
 */
package com.taldazo.tmr.app.core.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

/**
 * 设备状态检查工具类。
 * <p>
 * Android 13+ 起系统禁止第三方应用以静默方式开关蓝牙。
 * 本类尽量增强能力：root 可用 svc bluetooth 命令；否则回退到 adapter 的开关接口。
 */
public class DeviceCheckUtil {

    private static final String TAG = "DeviceCheckUtil";

    /** restartBluetoothAdapter 返回：蓝牙已开 */
    public static final int BT_ALREADY_ON = 1;
    /** restartBluetoothAdapter 返回：重新开启成功 */
    public static final int BT_RESTARTED = 2;
    /** restartBluetoothAdapter 返回：开启超时 */
    public static final int BT_TIMEOUT = 3;
    /** restartBluetoothAdapter 返回：跳过（Android 13+、权限不足或无蓝牙适配器） */
    public static final int BT_RESTART_SKIP = 0;

    /** 获取蓝牙适配器；设备无蓝牙或未开启返回 false。 */
    @SuppressLint("MissingPermission")
    public static boolean isBluetoothEnabled() {
        // A null adapter means the device has no Bluetooth, so the method returns false.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * 确保蓝牙开启；若未开启调用 adapter.enable()，然后轮询等待到状态变为已开启。
     *
     * @param timeoutMs 等待蓝牙真正开启的最大毫秒数
     * @return 蓝牙是否已开启
     */
    @SuppressLint("MissingPermission")
    public static boolean ensureBluetoothEnabled(long timeoutMs) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        if (adapter.isEnabled()) {
            return true;
        }
        // Calls adapter.enable() directly, with no API-level check, no permission check and no
        // root attempt. Its return value is ignored, and the polling below decides the result.
        adapter.enable();
        // The deadline uses the wall clock and is polled every 200 ms. For example, a timeoutMs of
        // 5000 allows about 25 checks. A timeoutMs of zero or less skips the loop, so the result
        // is simply the current state.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            if (adapter.isEnabled()) {
                return true;
            }
            SystemClock.sleep(200L);
        }
        return adapter.isEnabled();
    }

    /** 定位服务是否启用。 */
    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so other location providers being on does not count. A
        // missing LocationManager returns false.
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * 蓝牙关闭时将其开启；已开启时不做切换。
     * <p>
     * Android 13+ 系统禁止第三方应用自动开关蓝牙，此类情况下跳过并返回 BT_RESTART_SKIP。
     *
     * @param context   用于权限检查
     * @param timeoutMs 等待蓝牙开启的最大毫秒数
     * @return BT_RESTART_SKIP / BT_ALREADY_ON / BT_RESTARTED / BT_TIMEOUT
     */
    @SuppressLint("MissingPermission")
    public static int restartBluetoothAdapter(Context context, long timeoutMs) {
        // API 33 is checked first, so on those releases no permission or adapter work happens.
        if (Build.VERSION.SDK_INT >= 33) {
            Log.i(TAG, "Android 13+ 系统禁用自动切换蓝牙，跳过蓝牙开关重启");
            return BT_RESTART_SKIP;
        }
        // Every permission that AppPermissionHelper lists for Bluetooth must be granted. Otherwise
        // the method returns SKIP without touching the adapter.
        if (!AppPermissionHelper.hasAll(context, AppPermissionHelper.bluetoothPermissions())) {
            Log.w(TAG, "蓝牙权限未授予，跳过蓝牙开关重启");
            return BT_RESTART_SKIP;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.w(TAG, "蓝牙适配器不可用，跳过蓝牙开关重启");
            return BT_RESTART_SKIP;
        }
        // 流程约定：
        // 1) 若蓝牙开启，则不做关闭，直接返回已开启（不做重启）。
        // 2) 若蓝牙关闭，则尝试开启并等待。
        if (adapter.isEnabled()) {
            // An adapter that is already on is reported as BT_ALREADY_ON and is not switched.
            Log.i(TAG, "蓝牙已开启，未执行开关切换（建议关闭后重新打开以获得干净重启）");
            return BT_ALREADY_ON;
        }

        // 关→开：尝试静默开启，然后轮询直到状态为开启或超时。
        if (!trySilentBtEnable()) {
            //noinspection deprecation
            adapter.enable();
        }
        // The loop ends as soon as the adapter reports enabled. The state is read once more
        // afterwards, so enabling that completes right at the deadline still returns BT_RESTARTED.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline && !adapter.isEnabled()) {
            SystemClock.sleep(200L);
        }
        boolean ok = adapter.isEnabled();
        Log.i(TAG, "蓝牙开启: " + (ok ? "成功" : "超时"));
        return ok ? BT_RESTARTED : BT_TIMEOUT;
    }

    /**
     * 强制重启蓝牙：已开启时先关闭并等待，再开启；未开启时直接开启。
     * <p>
     * Android 13+ 系统禁用第三方自动开关，此方法返回 false。
     *
     * @param context   用于权限检查
     * @param timeoutMs 每步操作的超时毫秒数
     * @return 最终蓝牙是否处于开启状态
     */
    @SuppressLint("MissingPermission")
    public static boolean forceRestartBluetooth(Context context, long timeoutMs) {
        // The skip cases return false, the same value as a failed enable, so callers cannot tell a
        // skip from a timeout.
        if (Build.VERSION.SDK_INT >= 33) {
            Log.i(TAG, "forceRestartBluetooth: Android 13+ 跳过");
            return false;
        }
        if (!AppPermissionHelper.hasAll(context, AppPermissionHelper.bluetoothPermissions())) {
            Log.w(TAG, "forceRestartBluetooth: 蓝牙权限未授予，跳过");
            return false;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.w(TAG, "forceRestartBluetooth: 蓝牙适配器不可用，跳过");
            return false;
        }

        // 关闭蓝牙：若已开启则执行关闭并等待。
        if (adapter.isEnabled()) {
            trySilentBtDisable();
            if (!trySilentBtDisable()) {
                //noinspection deprecation
                adapter.disable();
            }
            // Each phase gets its own full timeoutMs, so the whole call can block for about twice
            // timeoutMs.
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (System.currentTimeMillis() < deadline && adapter.isEnabled()) {
                SystemClock.sleep(200L);
            }
            // A disable timeout is only logged. If the adapter is still on, the enable step is
            // skipped and the method returns true.
            Log.i(TAG, "forceRestartBluetooth: 蓝牙关闭" + (!adapter.isEnabled() ? "成功" : "超时"));
        }

        // 开启蓝牙：轮询等待状态同步。
        if (!adapter.isEnabled()) {
            // Tries root first. adapter.enable() runs only when the su command cannot run or exits
            // non-zero.
            if (!trySilentBtEnable()) {
                //noinspection deprecation
                adapter.enable();
            }
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (System.currentTimeMillis() < deadline && !adapter.isEnabled()) {
                SystemClock.sleep(200L);
            }
            boolean ok = adapter.isEnabled();
            Log.i(TAG, "forceRestartBluetooth: 蓝牙开启" + (ok ? "成功" : "超时"));
            return ok;
        }

        // Reached only when the adapter is still enabled after the disable phase.
        return true;
    }

    /**
     * 尝试通过 root 命令静默关闭蓝牙。
     * @return true 表示命令执行成功（cmd 返回 0）
     */
    private static boolean trySilentBtDisable() {
        Process proc;
        boolean ok;
        try {
            // su -c runs the svc command as root. When su is absent, exec throws, and that path
            // returns false so the caller uses the adapter instead.
            proc = Runtime.getRuntime().exec(new String[]{"su", "-c", "svc bluetooth disable"});
            // waitFor blocks until su exits, with no time limit. Only exit code 0 counts as
            // success.
            int code = proc.waitFor();
            ok = (code == 0);
            Log.i(TAG, "root静默关闭蓝牙: " + (ok ? "成功" : "失败(exit=" + code + ")"));
        } catch (Exception e) {
            Log.d(TAG, "root不可用，回退到adapter.disable(): " + e.getMessage());
            return false;
        }
        // The process is destroyed once it has exited.
        if (proc != null) {
            try {
                proc.destroy();
            } catch (Exception ignore) {
            }
        }
        return ok;
    }

    /**
     * 尝试通过 root 命令静默开启蓝牙。
     * @return true 表示命令执行成功（cmd 返回 0）
     */
    private static boolean trySilentBtEnable() {
        Process proc;
        boolean ok;
        try {
            // Same flow as trySilentBtDisable, using the enable command.
            proc = Runtime.getRuntime().exec(new String[]{"su", "-c", "svc bluetooth enable"});
            int code = proc.waitFor();
            ok = (code == 0);
            Log.i(TAG, "root静默开启蓝牙: " + (ok ? "成功" : "失败(exit=" + code + ")"));
        } catch (Exception e) {
            Log.d(TAG, "root不可用，回退到adapter.enable(): " + e.getMessage());
            return false;
        }
        if (proc != null) {
            try {
                proc.destroy();
            } catch (Exception ignore) {
            }
        }
        return ok;
    }

    /** 打开系统定位设置页面。 */
    public static void openGpsSettings(Context context) {
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // NEW_TASK lets this start an activity from a context that is not an Activity, such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
