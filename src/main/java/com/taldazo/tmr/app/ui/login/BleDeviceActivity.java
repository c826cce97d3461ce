/*
 * Shows nearby BLE devices that BleBackgroundService reports, and opens a bottom-sheet panel for
 * one device where the user can rename it, connect, disconnect and see its sensor readings and the
 * phone's location. onCreate asks the service to scan once permissions are in place. While the
 * screen is resumed, a single receiver takes the service's broadcasts. A list broadcast rebuilds
 * deviceList and the adapter, while sensor, connection and rename broadcasts touch the panel only
 * when their address matches currentBeaconAddress. The panel fields are filled when the panel
 * opens and cleared when it is dismissed or the screen pauses.
 */
package com.taldazo.tmr.app.ui.login;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.core.base.BaseActivity;
import com.taldazo.tmr.app.core.ble.BleBackgroundService;
import com.taldazo.tmr.app.core.ble.BlePermissionHelper;
import com.taldazo.tmr.app.core.utils.GpsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙设备扫描页面
 * 显示附近蓝牙设备列表，支持：
 * - 自动扫描
 * - 修改设备名称
 * - 查看设备距离
 *
 * 蓝牙扫描通过 BleBackgroundService 统一管理。
 */
public class BleDeviceActivity extends BaseActivity {

    private ListView lvDevices;
    private TextView tvEmptyHint;
    /**
     * Mirrors the adapter's enabled state and is hidden when the device has no Bluetooth adapter.
     */
    private Switch btnBluetooth;
    private TextView btnScan;

    private BluetoothAdapter bluetoothAdapter;
    private DeviceAdapter adapter;
    /**
     * Backing list for DeviceAdapter. A list broadcast replaces it wholesale, and the panel's
     * address lookups read it. The only in-place change is the name update in renameDevice.
     */
    private final List<BleDeviceItem> deviceList = new ArrayList<>();

    private BroadcastReceiver receiver;
    /**
     * True while this code calls setChecked itself, so the switch listener ignores those changes
     * instead of re-entering toggleBluetooth.
     */
    private boolean bluetoothToggling = false;
    /**
     * Records that a scan is owed once permissions arrive; a successful result for request code
     * 1001 consumes it.
     */
    private boolean permissionsPendingScan = false;

    // Beacon设备面板
    private BottomSheetDialog beaconSheet;
    /**
     * beaconSheetView and currentBeaconAddress are non-null only while a panel is open; every
     * broadcast handler checks them before touching panel views.
     */
    private View beaconSheetView;
    private String currentBeaconAddress;
    private boolean isBeaconConnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_device);

        lvDevices = findViewById(R.id.lv_ble_devices);
        tvEmptyHint = findViewById(R.id.tv_empty_hint);
        btnBluetooth = findViewById(R.id.btn_bluetooth);
        btnScan = findViewById(R.id.btn_scan);
        ImageView btnBack = findViewById(R.id.btn_back);

        // 初始化蓝牙
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // 设置列表适配器
        adapter = new DeviceAdapter();
        lvDevices.setAdapter(adapter);

        // 列表点击事件 — 打开Beacon控制面板
        lvDevices.setOnItemClickListener((parent, view, position, id) -> {
            // The list can be rebuilt between drawing and tapping, so a stale position is ignored
            // rather than indexing past the end.
            if (position < deviceList.size()) {
                showBeaconPanel(position);
            }
        });

        btnBack.setOnClickListener(v -> finish());

        // 扫描按钮
        btnScan.setOnClickListener(v -> startScan());

        // 定位按钮 - 显示实时定位
        findViewById(R.id.btn_location).setOnClickListener(v -> showLocationDialog());

        // 蓝牙开关
        if (bluetoothAdapter == null) {
            btnBluetooth.setVisibility(View.GONE);
        } else {
            // The initial state is set before the listener is attached, so it does not trigger a
            // toggle.
            btnBluetooth.setChecked(bluetoothAdapter.isEnabled());
            btnBluetooth.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (bluetoothToggling) return;
                toggleBluetooth(isChecked);
            });
        }

        // 权限检查 + 启动扫描
        if (BlePermissionHelper.checkAndRequestPermissions(this)) {
            // 已有权限，通过服务启动扫描
            BleBackgroundService.scan(this, 10000, 1);
        } else {
            // No scan yet; onRequestPermissionsResult starts it if the result for code 1001 is a
            // grant.
            permissionsPendingScan = true;
        }
    }

    /**
     * 显示当前位置对话框（支持手动刷新和点击复制）
     */
    private void showLocationDialog() {
        // Each dialog starts its own location updates with interval argument 500 and removes them
        // when dismissed. The copy button is rewired after show so that a tap leaves the dialog
        // open.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("当前位置")
                .setMessage("正在获取定位...")
                .setPositiveButton("确定", (d, w) -> {
                    GpsUtil.removeLocationUpdates(this);
                })
                .setNeutralButton("刷新", (d, w) -> {
                    // 刷新：移除当前监听，重新显示对话框；本对话框随后关闭时不再移除新对话框的监听
                    GpsUtil.removeLocationUpdates(this);
                    ((AlertDialog) d).setOnDismissListener(null);
                    // The old dialog's dismiss listener was cleared above, so when this click
                    // closes the old dialog it does not remove the updates the new dialog is about
                    // to request.
                    showLocationDialog();
                })
                .setNegativeButton("复制", null) // 设为null，下面手动处理
                .create();

        // 监听对话框消失时移除定位
        dialog.setOnDismissListener(d -> GpsUtil.removeLocationUpdates(this));
        // AlertDialog creates its buttons only during show, so getButton below must come after it.
        dialog.show();

        // 复制按钮点击（替换默认处理，使对话框保持打开）
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> {
            // 获取 AlertDialog 中的 TextView (id: android.R.id.message)
            TextView tvMessage = dialog.findViewById(android.R.id.message);
            String content = (tvMessage != null) ? tvMessage.getText().toString() : "";
            
            // Skips the placeholder "正在获取定位..." and any text beginning with 请. Other failure text
            // set by onLocationFailed is still copied.
            if (!content.isEmpty() && !content.startsWith("正在") && !content.startsWith("请")) {
                ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (manager != null) {
                    // Copies the exact text shown, for example all three lines of latitude,
                    // longitude and accuracy.
                    manager.setPrimaryClip(ClipData.newPlainText("location", content));
                    Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
                }
            }
            // 注意：这里不调用 dialog.dismiss()，对话框会保持打开
        });

        // 开始位置更新
        GpsUtil.requestLocationUpdates(this, 500, new GpsUtil.LocationCallback() {
            @Override
            public void onLocationChanged(double latitude, double longitude, float accuracy) {
                // 更新 TextView (ID: android.R.id.message)
                TextView tvMessage = dialog.findViewById(android.R.id.message);
                // Updates can arrive after the dialog has closed, so text is written only while it
                // is showing.
                if (tvMessage != null && dialog.isShowing()) {
                    // For example, 31.2304, 121.4737 and accuracy 12.34 become "纬度: 31.230400",
                    // "经度: 121.473700" and "精度: 12.3m" on three lines.
                    tvMessage.setText(String.format("纬度: %.6f\n经度: %.6f\n精度: %.1fm",
                            latitude, longitude, accuracy));
                }
            }

            @Override
            public void onLocationFailed(String error) {
                TextView tvMessage = dialog.findViewById(android.R.id.message);
                if (tvMessage != null && dialog.isShowing()) {
                    tvMessage.setText(error);
                }
            }
        });
    }

    /**
     * 开关蓝牙（需要 BLUETOOTH_CONNECT 权限）
     */
    private void toggleBluetooth(boolean enable) {
        // From Android 12 (API 31), BLUETOOTH_CONNECT is a runtime permission. Without it the
        // switch is reverted and the permission is requested with code 100, which
        // onRequestPermissionsResult handles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                // 权限未授权，恢复开关状态
                bluetoothToggling = true;
                // The guard flag around this call keeps the revert from reaching toggleBluetooth
                // again.
                btnBluetooth.setChecked(!enable);
                bluetoothToggling = false;
                // 请求权限
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 100);
                return;
            }
        }
        bluetoothToggling = true;
        // enable()/disable() only start the change, and newer systems refuse it by returning
        // false, so the toast and the switch follow the returned result.
        boolean requested;
        // Example: the user switches on and enable() returns false. The failure toast shows, and
        // the switch falls back to isEnabled(), which typically still reads off.
        if (enable) {
            requested = bluetoothAdapter.enable();
            Toast.makeText(this, requested ? "蓝牙已开启" : "蓝牙开启失败", Toast.LENGTH_SHORT).show();
        } else {
            requested = bluetoothAdapter.disable();
            Toast.makeText(this, requested ? "蓝牙已关闭" : "蓝牙关闭失败", Toast.LENGTH_SHORT).show();
        }
        // 更新开关显示
        btnBluetooth.setChecked(requested ? enable : bluetoothAdapter.isEnabled());
        // Cleared only after the final setChecked, so that call is also ignored by the listener.
        bluetoothToggling = false;
    }

    /**
     * 开始扫描设备（通过服务，自动检查服务状态）
     */
    private void startScan() {
        // 检查权限
        if (!BlePermissionHelper.checkAndRequestPermissions(this)) {
            // The scan is deferred until the permission callback rather than dropped.
            permissionsPendingScan = true;
            return;
        }

        // 检查服务是否已启动，未启动则提示
        if (!BleBackgroundService.isServiceRunning()) {
            // The service is not running, so the user is asked first. Accepting starts the service
            // and immediately requests a scan.
            new AlertDialog.Builder(this)
                    .setTitle("BLE服务未启用")
                    .setMessage("需要开启BLE后台服务才能扫描设备，是否开启？")
                    .setPositiveButton("开启", (d, w) -> {
                        BleBackgroundService.start(this);
                        Toast.makeText(this, "BLE服务已开启", Toast.LENGTH_SHORT).show();
                        // 开启后自动开始扫描
                        BleBackgroundService.scan(this, 10000, 1);
                        Toast.makeText(this, "开始扫描设备...", Toast.LENGTH_SHORT).show();
                    })
                    .setNegativeButton("取消", null)
                    .show();
            return;
        }

        // 服务已启动，直接扫描
        BleBackgroundService.scan(this, 10000, 1);
        // Scan arguments are the same as in onCreate and after a permission grant.
        Toast.makeText(this, "开始扫描设备...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles two request codes: 1001 for the scan permissions, checked by BlePermissionHelper,
     * and 100 for the BLUETOOTH_CONNECT request made in toggleBluetooth.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1001) {
            if (BlePermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                // 权限授予，通过服务开始扫描
                if (permissionsPendingScan) {
                    permissionsPendingScan = false;
                    BleBackgroundService.scan(this, 10000, 1);
                }
            } else {
                // A denial leaves permissionsPendingScan set, so a later grant still starts the
                // owed scan.
                Toast.makeText(this, "需要BLE权限才能扫描设备", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 100) {
            // 蓝牙权限请求回调
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The switch was reverted before the request, so the retry target comes from the
                // adapter. If it is off, the switch turns on; if it is on, the switch turns off.
                toggleBluetooth(bluetoothAdapter != null && !bluetoothAdapter.isEnabled());
            }
        }
    }

    /**
     * The receiver is registered only while the screen is resumed. List updates sent while paused
     * are missed until the service broadcasts again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops location updates from the dialog and the panel before the panel itself is closed.
        GpsUtil.removeLocationUpdates(this);
        unregisterReceiver();
        // 关闭Beacon面板
        dismissBeaconPanel();
    }

    /**
     * Created lazily; the null check prevents a second registration, and unregisterReceiver nulls
     * the field so the next resume builds a fresh one.
     */
    private void registerReceiver() {
        // 单一接收器：接收设备列表更新、名称写入结果、传感器数据和连接状态
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if ("com.taldazo.tmr.app.action.BLE_DEVICE_LIST_UPDATE".equals(action)) {
                        handleDeviceUpdate(intent);
                    } else if ("com.taldazo.tmr.app.action.BLE_NAME_WRITE_SUCCESS".equals(action)) {
                        String address = intent.getStringExtra("device_address");
                        String newName = intent.getStringExtra("device_new_name");
                        Toast.makeText(BleDeviceActivity.this, "设备名称写入成功", Toast.LENGTH_SHORT).show();
                        // 更新Beacon面板的名称
                        if (address != null && address.equals(currentBeaconAddress)
                                && newName != null && beaconSheetView != null) {
                            TextView tvBsName = beaconSheetView.findViewById(R.id.bs_beacon_name);
                            if (tvBsName != null) tvBsName.setText(newName);
                        }
                    } else if ("com.taldazo.tmr.app.action.BLE_NAME_WRITE_FAILED".equals(action)) {
                        String address = intent.getStringExtra("device_address");
                        Toast.makeText(BleDeviceActivity.this, "设备名称写入失败: " + address, Toast.LENGTH_SHORT).show();
                    } else if ("com.taldazo.tmr.app.action.BLE_SENSOR_DATA".equals(action)) {
                        handleSensorDataUpdate(intent);
                    } else if ("com.taldazo.tmr.app.action.BLE_CONN_STATE".equals(action)) {
                        handleConnectionStateUpdate(intent);
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.taldazo.tmr.app.action.BLE_DEVICE_LIST_UPDATE");
            filter.addAction("com.taldazo.tmr.app.action.BLE_NAME_WRITE_SUCCESS");
            filter.addAction("com.taldazo.tmr.app.action.BLE_NAME_WRITE_FAILED");
            filter.addAction("com.taldazo.tmr.app.action.BLE_SENSOR_DATA");
            filter.addAction("com.taldazo.tmr.app.action.BLE_CONN_STATE");
            // Registered as not exported, so it receives only broadcasts that are allowed to reach
            // non-exported receivers.
            ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    private void unregisterReceiver() {
        if (receiver != null) {
            // This one-argument call is Context's method, not this no-argument helper. An
            // exception, for example from unregistering a receiver that is not registered, is
            // ignored.
            try { unregisterReceiver(receiver); } catch (Exception ignored) {}
            receiver = null;
        }
    }

    /**
     * 处理设备列表更新广播
     */
    private void handleDeviceUpdate(Intent intent) {
        // The broadcast carries parallel arrays indexed together; the RSSI array is optional.
        String[] addresses = intent.getStringArrayExtra("device_addresses");
        String[] names = intent.getStringArrayExtra("device_names");
        double[] distances = intent.getDoubleArrayExtra("device_distances");
        int[] rssis = intent.getIntArrayExtra("device_rssis");

        // Clearing first means a broadcast missing any required array empties the list and shows
        // the empty hint.
        deviceList.clear();
        if (addresses != null && names != null && distances != null) {
            // Example: 5 addresses, 4 names and 5 distances give 4 items, and the fifth address is
            // dropped.
            int count = Math.min(addresses.length, Math.min(names.length, distances.length));
            for (int i = 0; i < count; i++) {
                // A missing or short RSSI array yields 0, which the row and the panel display as
                // "--".
                int rssi = (rssis != null && i < rssis.length) ? rssis[i] : 0;
                deviceList.add(new BleDeviceItem(names[i], addresses[i], distances[i], rssi));
            }
        }

        tvEmptyHint.setVisibility(deviceList.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();

        // 同步更新Beacon面板信息
        if (beaconSheet != null && beaconSheetView != null && currentBeaconAddress != null) {
            for (BleDeviceItem item : deviceList) {
                if (currentBeaconAddress.equals(item.address)) {
                    updateBeaconPanelBasicInfo(item);
                    break;
                }
            }
        }
    }

    /**
     * 处理 Beacon 传感器数据更新广播
     */
    private void handleSensorDataUpdate(Intent intent) {
        String address = intent.getStringExtra("device_address");
        // Missing extras default to 0, so the panel shows "0%" and "0.0℃" rather than skipping the
        // update.
        int battery = intent.getIntExtra("sensor_battery", 0);
        float temperature = intent.getFloatExtra("sensor_temperature", 0);
        float humidity = intent.getFloatExtra("sensor_humidity", 0);

        // 仅当当前面板展示的设备与数据一致时才更新 UI
        if (beaconSheetView == null || currentBeaconAddress == null
                || !currentBeaconAddress.equals(address)) return;

        // Views are looked up on each broadcast because the panel view is replaced whenever a
        // panel opens.
        TextView tvDetailBattery = beaconSheetView.findViewById(R.id.bs_beacon_battery);
        ProgressBar pbBattery = beaconSheetView.findViewById(R.id.bs_beacon_battery_bar);
        TextView tvDetailTemp = beaconSheetView.findViewById(R.id.bs_beacon_temperature);
        TextView tvDetailHumidity = beaconSheetView.findViewById(R.id.bs_beacon_humidity);

        if (tvDetailBattery != null) tvDetailBattery.setText(battery + "%");
        if (pbBattery != null) pbBattery.setProgress(battery);
        // Example: 87, 23.456 and 45 render as "87%" with progress 87, "23.5℃" and "45.0%". The
        // doubled %% prints a literal percent sign.
        if (tvDetailTemp != null) tvDetailTemp.setText(String.format("%.1f℃", temperature));
        if (tvDetailHumidity != null) tvDetailHumidity.setText(String.format("%.1f%%", humidity));
    }

    /**
     * 处理 Beacon 连接状态变化广播
     */
    private void handleConnectionStateUpdate(Intent intent) {
        // Only the strings "connected" and "connecting" are recognised. Any other value, including
        // a missing extra, is treated as not connected.
        String address = intent.getStringExtra("device_address");
        String state = intent.getStringExtra("connection_state");

        if (beaconSheetView == null || currentBeaconAddress == null
                || !currentBeaconAddress.equals(address)) return;

        TextView tvStatus = beaconSheetView.findViewById(R.id.bs_beacon_status);
        TextView btnConnect = beaconSheetView.findViewById(R.id.bs_beacon_btn_connect);
        TextView btnDisconnect = beaconSheetView.findViewById(R.id.bs_beacon_btn_disconnect);

        if ("connected".equals(state)) {
            isBeaconConnected = true;
            if (tvStatus != null) {
                tvStatus.setText("● 已连接");
                tvStatus.setTextColor(0xFF4CAF50); // 绿色
            }
            // While connected, only disconnect is enabled; while connecting, both buttons are
            // disabled.
            if (btnConnect != null) btnConnect.setEnabled(false);
            if (btnDisconnect != null) btnDisconnect.setEnabled(true);
        } else if ("connecting".equals(state)) {
            isBeaconConnected = false;
            if (tvStatus != null) {
                tvStatus.setText("○ 连接中...");
                tvStatus.setTextColor(0xFFFF9800); // 橙色
            }
            if (btnConnect != null) btnConnect.setEnabled(false);
            if (btnDisconnect != null) btnDisconnect.setEnabled(false);
        } else {
            isBeaconConnected = false;
            if (tvStatus != null) {
                tvStatus.setText("○ 未连接");
                tvStatus.setTextColor(0xFF999999); // 灰色
            }
            if (btnConnect != null) btnConnect.setEnabled(true);
            if (btnDisconnect != null) btnDisconnect.setEnabled(false);
        }
    }

    // ==================== Beacon设备面板 ====================

    /**
     * 显示Beacon设备控制面板
     */
    private void showBeaconPanel(int position) {
        // The address is stored before any listener is wired, because every handler below reads
        // currentBeaconAddress at click time.
        BleDeviceItem item = deviceList.get(position);
        currentBeaconAddress = item.address;
        isBeaconConnected = false;

        beaconSheet = new BottomSheetDialog(this);
        beaconSheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_ble_beacon, null);
        beaconSheet.setContentView(beaconSheetView);

        // 设置弹窗宽度，确保紧贴底部且完整显示
        beaconSheet.setOnShowListener(dialog -> {
            BottomSheetDialog d = (BottomSheetDialog) dialog;
            // 设置 Window 宽度
            if (d.getWindow() != null) {
                d.getWindow().setLayout(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // 设置 BottomSheet 宽度
            FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                android.view.ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
                params.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                bottomSheet.setLayoutParams(params);
                com.google.android.material.bottomsheet.BottomSheetBehavior.from(bottomSheet)
                    .setState(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        // Clearing the view and address here makes later broadcasts and location callbacks stop
        // writing to the closed panel. beaconSheet itself is cleared only by dismissBeaconPanel.
        beaconSheet.setOnDismissListener(dialog -> {
            beaconSheetView = null;
            currentBeaconAddress = null;
            isBeaconConnected = false;
        });

        // 初始化面板内容
        updateBeaconPanelBasicInfo(item);
        // Must run after beaconSheetView is set, since refreshGpsInfo returns early without it.
        refreshGpsInfo();

        // 关闭按钮
        ImageView btnBsBack = beaconSheetView.findViewById(R.id.bs_beacon_back);
        if (btnBsBack != null) btnBsBack.setOnClickListener(v -> beaconSheet.dismiss());

        // 名称编辑
        TextView tvBsName = beaconSheetView.findViewById(R.id.bs_beacon_name);
        ImageView btnBsEdit = beaconSheetView.findViewById(R.id.bs_beacon_name_edit);
        // Looks the device up at click time instead of capturing item, so the dialog shows the
        // latest list entry. It does nothing if the device has left the list.
        View.OnClickListener nameEditListener = v -> {
            BleDeviceItem current = findDeviceByAddress(currentBeaconAddress);
            if (current != null) showNameEditDialog(current);
        };
        if (tvBsName != null) tvBsName.setOnClickListener(nameEditListener);
        if (btnBsEdit != null) btnBsEdit.setOnClickListener(nameEditListener);

        // 连接按钮
        TextView btnConnect = beaconSheetView.findViewById(R.id.bs_beacon_btn_connect);
        if (btnConnect != null) {
            btnConnect.setOnClickListener(v -> {
                // Disabled immediately; only a connection-state broadcast for this address enables
                // the buttons again.
                BleBackgroundService.connect(this, currentBeaconAddress);
                btnConnect.setEnabled(false);
            });
        }

        // 断开按钮
        TextView btnDisconnect = beaconSheetView.findViewById(R.id.bs_beacon_btn_disconnect);
        if (btnDisconnect != null) {
            // Disconnect starts disabled and is enabled only by a "connected" broadcast.
            btnDisconnect.setEnabled(false);
            btnDisconnect.setOnClickListener(v -> {
                BleBackgroundService.disconnect(this, currentBeaconAddress);
                btnDisconnect.setEnabled(false);
            });
        }

        // 重新定位
        TextView btnLocRefresh = beaconSheetView.findViewById(R.id.bs_beacon_btn_location);
        if (btnLocRefresh != null) {
            btnLocRefresh.setOnClickListener(v -> refreshGpsInfo());
        }

        beaconSheet.show();
    }

    /**
     * 更新面板基本信息（名称/地址/距离/信号强度）
     */
    private void updateBeaconPanelBasicInfo(BleDeviceItem item) {
        // Also called from list broadcasts, so it must tolerate a closed panel.
        if (beaconSheetView == null) return;
        TextView tvName = beaconSheetView.findViewById(R.id.bs_beacon_name);
        TextView tvMac = beaconSheetView.findViewById(R.id.bs_beacon_address);
        TextView tvRssi = beaconSheetView.findViewById(R.id.bs_beacon_rssi);
        TextView tvDist = beaconSheetView.findViewById(R.id.bs_beacon_distance);

        if (tvName != null) tvName.setText(item.name);
        if (tvMac != null) tvMac.setText(item.address);
        if (tvRssi != null) {
            // An RSSI of 0 is the placeholder from handleDeviceUpdate, so it is shown as "--".
            if (item.rssi != 0) {
                tvRssi.setText(item.rssi + " dBm");
            } else {
                tvRssi.setText("--");
            }
        }
        if (tvDist != null) {
            String distText;
            // Example: 0.456 shows "46cm", 3.21 shows "3.2m", 12.7 shows "13m", and 0 or a
            // negative value shows "未知".
            if (item.distance <= 0) {
                distText = "未知";
            } else if (item.distance < 1) {
                distText = String.format("%.0fcm", item.distance * 100);
            } else if (item.distance < 10) {
                distText = String.format("%.1fm", item.distance);
            } else {
                distText = String.format("%.0fm", item.distance);
            }
            tvDist.setText(distText);
        }
    }

    /**
     * 刷新GPS定位信息
     */
    private void refreshGpsInfo() {
        // Each call requests updates again with interval argument 500. Updates stop only through
        // removeLocationUpdates in dismissBeaconPanel or onPause, or by closing the location
        // dialog.
        if (beaconSheetView == null) return;
        TextView tvGps = beaconSheetView.findViewById(R.id.bs_beacon_gps);
        if (tvGps != null) {
            tvGps.setText("定位中...");
            GpsUtil.requestLocationUpdates(this, 500, new GpsUtil.LocationCallback() {
                @Override
                public void onLocationChanged(double latitude, double longitude, float accuracy) {
                    // tvGps is captured from the panel at request time; the beaconSheetView check
                    // stops writes once the panel is dismissed.
                    if (beaconSheetView != null && tvGps != null) {
                        // Example output: "31.230400,121.473700".
                        tvGps.setText(String.format("%.6f,%.6f", latitude, longitude));
                    }
                }

                @Override
                public void onLocationFailed(String error) {
                    if (beaconSheetView != null && tvGps != null) {
                        tvGps.setText(error);
                    }
                }
            });
        }
    }

    /**
     * Beacon名称编辑弹窗（消息中显示设备地址）
     */
    private void showNameEditDialog(BleDeviceItem item) {
        // Only sends the write request. The panel name changes on the success broadcast, and the
        // list row changes on the next list broadcast.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("更改设备名称");
        builder.setMessage("设备地址: " + item.address);

        final EditText et = new EditText(this);
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setText(item.name);
        et.setSelection(et.getText().length());
        // Padding values are in pixels, not dp.
        et.setPadding(48, 24, 48, 24);
        builder.setView(et);

        builder.setPositiveButton("确认", (dialog, which) -> {
            String newName = et.getText().toString().trim();
            // Input is trimmed, so a blank or whitespace-only name sends nothing.
            if (!newName.isEmpty()) {
                BleBackgroundService.writeDeviceName(this, item.address, newName);
                Toast.makeText(this, "正在写入设备名称...", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * 根据地址查找设备
     */
    private BleDeviceItem findDeviceByAddress(String address) {
        // A null address means no panel is open, so there is nothing to find.
        if (address == null) return null;
        for (BleDeviceItem item : deviceList) {
            if (address.equals(item.address)) return item;
        }
        return null;
    }

    /**
     * 关闭Beacon面板
     */
    private void dismissBeaconPanel() {
        // Also clears beaconSheet, which the sheet's dismiss listener leaves set.
        GpsUtil.removeLocationUpdates(this);
        if (beaconSheet != null && beaconSheet.isShowing()) {
            beaconSheet.dismiss();
        }
        beaconSheet = null;
        beaconSheetView = null;
        currentBeaconAddress = null;
        isBeaconConnected = false;
    }

    /**
     * 更改设备名称
     */
    private void showRenameDialog(int position) {
        // Unlike showNameEditDialog, this path goes through renameDevice, which updates the list
        // row before the write result is known.
        BleDeviceItem item = deviceList.get(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("更改设备名称");
        builder.setMessage("设备地址: " + item.address);

        final EditText et = new EditText(this);
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setText(item.name);
        et.setSelection(et.getText().length());
        et.setPadding(48, 24, 48, 24);
        builder.setView(et);

        builder.setPositiveButton("确认", (dialog, which) -> {
            String newName = et.getText().toString().trim();
            if (!newName.isEmpty()) {
                renameDevice(item.address, newName);
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * 写入设备名称（通过 BleBackgroundService）
     */
    private void renameDevice(String address, String newName) {
        // 1. 更新本地列表显示
        for (int i = 0; i < deviceList.size(); i++) {
            // Only the first entry with this address is renamed.
            if (deviceList.get(i).address.equals(address)) {
                // The next list broadcast replaces this entry, so the name lasts only until the
                // service reports again.
                deviceList.get(i).name = newName;
                break;
            }
        }
        adapter.notifyDataSetChanged();

        // 2. 写入设备名称
        BleBackgroundService.writeDeviceName(this, address, newName);
        Toast.makeText(this, "正在写入设备名称...", Toast.LENGTH_SHORT).show();

        // 注：写入结果通过 BLE_NAME_WRITE_SUCCESS / FAILED 广播通知
    }

    // ==================== 内部类 ====================

    private static class BleDeviceItem {
        /**
         * name is the only mutable field, so renameDevice can change it in place.
         */
        String name;
        final String address;
        final double distance;
        final int rssi;

        BleDeviceItem(String name, String address, double distance, int rssi) {
            this.name = name;
            this.address = address;
            this.distance = distance;
            this.rssi = rssi;
        }
    }

    /**
     * Reads deviceList directly, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    private class DeviceAdapter extends BaseAdapter {
        @Override
        public int getCount() { return deviceList.size(); }

        @Override
        public Object getItem(int position) { return deviceList.get(position); }

        /**
         * Uses the position as the ID, since rows have no stable IDs across rebuilds.
         */
        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates one only when needed.
            if (convertView == null) {
                convertView = View.inflate(BleDeviceActivity.this, R.layout.item_ble_device, null);
            }

            BleDeviceItem item = deviceList.get(position);

            TextView tvName = convertView.findViewById(R.id.tv_device_name);
            TextView tvAddr = convertView.findViewById(R.id.tv_device_address);
            TextView tvDist = convertView.findViewById(R.id.tv_device_distance);
            TextView tvRssi = convertView.findViewById(R.id.tv_device_rssi);

            // Only the RSSI view is null-checked; the other three views are expected in the row
            // layout.
            tvName.setText(item.name);
            tvAddr.setText(item.address);
            String distText;
            if (item.distance <= 0) {
                distText = "未知";
            } else if (item.distance < 1) {
                distText = String.format("%.0fcm", item.distance * 100);
            } else if (item.distance < 10) {
                distText = String.format("%.1fm", item.distance);
            } else {
                distText = String.format("%.0fm", item.distance);
            }
            tvDist.setText(distText);
            // 显示信号强度
            if (tvRssi != null) {
                if (item.rssi != 0) {
                    // Unlike the panel, the row shows no space before the unit and shows "--dBm"
                    // for the 0 placeholder.
                    tvRssi.setText(item.rssi + "dBm");
                } else {
                    tvRssi.setText("--dBm");
                }
            }
            return convertView;
        }
    }
}
