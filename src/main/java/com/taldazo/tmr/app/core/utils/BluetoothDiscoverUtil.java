/*
 * Classifies a list of Bluetooth MAC strings as online, offline or unauthorized in one blocking
 * probe. discoverReachable trims each entry and first records every non-blank one as OFFLINE. It
 * then stops with all of them UNAUTHORIZED when permissions are missing, stops with them still
 * OFFLINE when there is no adapter or it is off, and otherwise marks bonded addresses ONLINE. Only
 * the remaining addresses go to scanFor, which registers a broadcast receiver and runs one classic
 * discovery. It waits on a latch until every target is found, this discovery finishes, or the
 * timeout passes, then writes its hits into the same map the caller receives.
 */
package com.taldazo.tmr.app.core.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 蓝牙设备探测工具：一次探测区分「在线 / 离线 / 未授权」。
 * <p>
 * 探测规则：
 * <ul>
 *   <li>空 MAC 跳过，不出现在结果中。</li>
 *   <li>有 MAC 的设备在 bonded 集合中 → {@link BtState#ONLINE}。</li>
 *   <li>未 bonded 的 MAC 在蓝牙可用时走一次受限扫描。</li>
 *   <li>同一 MAC 在扫描中被 {@link BluetoothDevice#ACTION_FOUND} 回报 → {@link BtState#ONLINE}。</li>
 *   <li>其它有效 MAC → {@link BtState#OFFLINE}。</li>
 *   <li>缺蓝牙相关权限：直接全部标记 {@link BtState#UNAUTHORIZED}，不进行扫描。</li>
 * </ul>
 * 扫描期间会阻塞当前线程，应在主线程外调用。
 */
@SuppressLint("MissingPermission")
public class BluetoothDiscoverUtil {

    private static final String TAG = "BtDiscover";

    /** 蓝牙状态枚举，{@link #label} 为对应的中文文字。 */
    public enum BtState {
        ONLINE("在线"),
        OFFLINE("离线"),
        UNCONFIGURED("未配置"),
        UNAUTHORIZED("未授权");

        /**
         * Chinese display text for the state, fixed per constant at construction.
         */
        public final String label;

        BtState(String label) {
            this.label = label;
        }
    }

    /**
     * Holds static helpers only and cannot be instantiated.
     */
    private BluetoothDiscoverUtil() {
    }

    /**
     * 一次性分类所有传入的 MAC。
     *
     * @param macs       要探测的 MAC 列表（null-safe、大小写无关）
     * @param timeoutMs  最长等待扫描命中的毫秒数
     * @return key=去除首尾空白后的 MAC，value=BtState；空 MAC 不会出现在结果里
     */
    @NonNull
    public static Map<String, BtState> discoverReachable(
            @NonNull Context context,
            @Nullable List<String> macs,
            long timeoutMs
    ) {
        // The same map is returned on every exit, so callers always get a non-null map. An empty
        // map means the context was null or no non-blank MAC was passed.
        Map<String, BtState> out = new HashMap<>();
        if (context == null || macs == null || macs.isEmpty()) {
            return out;
        }

        // 1) MAC 归一化：空 MAC 跳过，不参与蓝牙探测；其余默认 OFFLINE。
        List<String> validMacs = new ArrayList<>();
        for (String mac : macs) {
            // Keys keep the caller's letter case after trimming. Later matching uses
            // equalsIgnoreCase, so " 00:11:22:aa:bb:cc " becomes the key "00:11:22:aa:bb:cc" and
            // still matches a reported address "00:11:22:AA:BB:CC".
            String normalized = mac == null ? "" : mac.trim();
            if (normalized.isEmpty()) {
                continue;
            }
            // Seeding OFFLINE here is why every later exit (adapter off, no scan hit, scan
            // failure) still reports the key instead of omitting it. Duplicate inputs collapse to
            // one key but stay repeated in validMacs.
            out.put(normalized, BtState.OFFLINE);
            validMacs.add(normalized);
        }
        if (validMacs.isEmpty()) {
            return out;
        }

        // 2) 权限检查：未授权直接全部标记 UNAUTHORIZED
        if (!hasBtPermissions(context)) {
            // Permissions are checked before any adapter call, so no Bluetooth API runs without
            // them.
            for (String mac : validMacs) {
                out.put(mac, BtState.UNAUTHORIZED);
            }
            return out;
        }

        // 3) 蓝牙适配器可用性
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter off, even bonded devices stay OFFLINE, because the bonded check below
        // is never reached.
        if (adapter == null || !adapter.isEnabled()) {
            // 蓝牙不可用时保持 OFFLINE
            return out;
        }

        // 4) bonded 静态匹配：已配对即在线
        List<String> needScan = new ArrayList<>();
        for (String mac : validMacs) {
            // A bonded address counts as ONLINE with no radio check. isBonded re-reads the bonded
            // set for each MAC.
            if (isBonded(adapter, mac)) {
                out.put(mac, BtState.ONLINE);
            } else {
                needScan.add(mac);
            }
        }
        // Skips discovery, and its blocking wait, when every MAC was already bonded.
        if (needScan.isEmpty()) {
            return out;
        }

        // 5) 收集受限扫描命中
        scanFor(context, adapter, needScan, out, timeoutMs);
        return out;
    }

    /**
     * Returns true when any bonded device's address equals targetMac, ignoring case. Any exception
     * while reading the bonded set is logged and treated as not bonded, so that MAC falls through
     * to scanning.
     */
    @SuppressWarnings("deprecation")
    private static boolean isBonded(BluetoothAdapter adapter, String targetMac) {
        try {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                if (device != null && targetMac.equalsIgnoreCase(device.getAddress())) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "读取已配对设备失败", e);
        }
        return false;
    }

    /**
     * Blocks the calling thread for up to timeoutMs. The latch is released earlier once every
     * target is found or this discovery's finish broadcast arrives. Only MACs marked in foundMap
     * are changed to ONLINE, so all others keep their OFFLINE seed.
     */
    @SuppressWarnings("deprecation")
    private static void scanFor(
            Context context,
            BluetoothAdapter adapter,
            List<String> needScan,
            Map<String, BtState> out,
            long timeoutMs
    ) {
        // A single count is enough: whichever of "all found" or "discovery finished" happens first
        // releases the wait, and later countDown calls have no effect.
        CountDownLatch done = new CountDownLatch(1);
        // Written on the thread that delivers broadcasts and read on the waiting thread, hence the
        // synchronized wrapper.
        Map<String, Boolean> foundMap = Collections.synchronizedMap(new HashMap<>());
        // Set once this probe's own discovery has started; a finish broadcast seen before that
        // belongs to an earlier discovery.
        final AtomicBoolean started = new AtomicBoolean(false);
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                String action = intent.getAction();
                // Every entry in needScan that equals the reported address, ignoring case, is
                // marked, including duplicates of the same MAC.
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device == null) {
                        return;
                    }
                    String addr = device.getAddress();
                    for (String mac : needScan) {
                        if (mac.equalsIgnoreCase(addr) && !Boolean.TRUE.equals(foundMap.get(mac))) {
                            foundMap.put(mac, true);
                        }
                    }
                    // Example: with needScan [A, B], finding A leaves the latch closed. Finding B
                    // then counts it down, and the wait ends before the timeout.
                    if (allFound(needScan, foundMap)) {
                        done.countDown();
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    started.set(true);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) && started.get()) {
                    done.countDown();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        try {
            // The receiver is registered before startDiscovery so the STARTED broadcast is not
            // missed. If registration throws, no discovery begins and every scanned MAC stays
            // OFFLINE.
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
        } catch (Exception e) {
            Log.w(TAG, "注册扫描广播失败", e);
            return;
        }
        try {
            // Cancels any discovery already running so that a fresh one starts and its own STARTED
            // broadcast sets the flag.
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
            if (adapter.startDiscovery()) {
                try {
                    // The await result is ignored: a timeout and an early release are handled the
                    // same way, by reading foundMap in finally.
                    done.await(timeoutMs, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignore) {
                    // Restores the interrupt flag so the caller can still see the interruption.
                    Thread.currentThread().interrupt();
                }
            } else {
                Log.w(TAG, "startDiscovery 失败");
            }
        } catch (Exception e) {
            Log.w(TAG, "蓝牙扫描异常", e);
        } finally {
            try {
                // Cancelling discovery and unregistering run on every path, including timeout and
                // exceptions. Each sits in its own try so that one failure does not skip the
                // other.
                adapter.cancelDiscovery();
            } catch (Exception ignore) {
            }
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception ignore) {
            }
            // Hits are copied only after the receiver is unregistered, so foundMap no longer
            // changes while it is read.
            for (String mac : needScan) {
                if (Boolean.TRUE.equals(foundMap.get(mac))) {
                    out.put(mac, BtState.ONLINE);
                }
            }
        }
    }

    /**
     * Returns true only when every needScan entry is marked true. scanFor calls it only with a
     * non-empty list.
     */
    private static boolean allFound(List<String> needScan, Map<String, Boolean> foundMap) {
        for (String mac : needScan) {
            if (!Boolean.TRUE.equals(foundMap.get(mac))) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasBtPermissions(Context context) {
        // On API 31 and later, both BLUETOOTH_CONNECT and BLUETOOTH_SCAN must be granted. Older
        // releases require the pair BLUETOOTH and ACCESS_FINE_LOCATION instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }
}
