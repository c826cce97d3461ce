package com.taldazo.tmr.app.ui.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;
import static com.taldazo.tmr.app.testing.AppTestSupport.beaconWithGatt;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.core.ble.BleBackgroundService;
import com.taldazo.tmr.app.core.ble.BleConnectionManager;
import com.taldazo.tmr.app.core.utils.GpsCoordinateConverter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BleDeviceActivityTest {

    private static final String ACTION = "com.taldazo.tmr.app.action.";
    private static final String MAC = "88:3F:4A:00:00:01";
    private static final String FAR = "88:3F:4A:00:00:02";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<BleDeviceActivity> controller;
    private ServiceController<BleBackgroundService> service;
    private int startId;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    /** The next start or command the screen sent to BleBackgroundService. */
    private Intent nextCommand() {
        Intent i;
        do {
            i = shadowOf(app).getNextStartedService();
        } while (i != null && !BleBackgroundService.class.getName().equals(i.getComponent().getClassName()));
        return i;
    }

    /** Hands the screen's next command to the running service, as the system does. */
    private Intent deliver() {
        Intent command = nextCommand();
        service.withIntent(command).startCommand(0, ++startId);
        shadowMainLooper().idle();
        return command;
    }

    private void seen(String address, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (ScanCallback c : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            c.onScanResult(1, new ScanResult(adapter.getRemoteDevice(address), null, rssi, 0));
        }
    }

    private static void click(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        shadowMainLooper().idle();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** B5: the screen's buttons drive BleBackgroundService: start and scan, list, beacon sheet with connect/disconnect/rename; Bluetooth switch, location. */
    @Test
    public void b5_buttonsDriveBleServiceScanConnectRename_bluetoothAndLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Robolectric.buildService(BleBackgroundService.class).create().destroy();   // 前一测试留下的服务已停
        // As AdminActivity's 设备 item starts it: no extras.
        controller = Robolectric.buildActivity(BleDeviceActivity.class,
                new Intent(app, BleDeviceActivity.class)).setup();
        BleDeviceActivity activity = controller.get();

        activity.findViewById(R.id.btn_scan).performClick();   // service not running: offer to start it
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        service = Robolectric.buildService(BleBackgroundService.class, nextCommand()).create().startCommand(0, ++startId);
        assertEquals(ACTION + "BLE_SCAN", deliver().getAction());   // 开启后自动开始扫描
        seen(MAC, -60);
        seen(FAR, -80);
        shadowMainLooper().idleFor(Duration.ofSeconds(10));   // 10 s 扫描结束，服务广播设备列表
        ListView list = activity.findViewById(R.id.lv_ble_devices);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_empty_hint).getVisibility());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(MAC, ((TextView) row.findViewById(R.id.tv_device_address)).getText().toString());
        assertEquals("-60dBm", ((TextView) row.findViewById(R.id.tv_device_rssi)).getText().toString());

        list.performItemClick(row, 0, 0);
        shadowMainLooper().idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals("1.1m", text(sheet, R.id.bs_beacon_distance));

        BluetoothDevice beacon = beaconWithGatt(MAC);
        sheet.findViewById(R.id.bs_beacon_btn_connect).performClick();
        assertEquals(ACTION + "BLE_CONNECT", deliver().getAction());
        assertEquals("○ 连接中...", text(sheet, R.id.bs_beacon_status));
        // the link the sheet asked for (the service's sensor reader opens its own)
        BluetoothGatt gatt = shadowOf(beacon).getBluetoothGatts().stream().filter(g -> shadowOf(g).getGattCallback()
                .getClass().getName().startsWith(BleConnectionManager.class.getName())).findFirst().get();
        shadowOf(gatt).notifyConnection(MAC);
        shadowMainLooper().idle();
        assertEquals("● 已连接", text(sheet, R.id.bs_beacon_status));
        assertFalse(sheet.findViewById(R.id.bs_beacon_btn_connect).isEnabled());

        sheet.findViewById(R.id.bs_beacon_name_edit).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ViewGroup custom = rename.findViewById(androidx.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(" 北门 ");
        click(rename, DialogInterface.BUTTON_POSITIVE);
        assertEquals(ACTION + "BLE_WRITE_NAME", deliver().getAction());
        assertArrayEquals("北门".getBytes(StandardCharsets.UTF_8), shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("北门", text(sheet, R.id.bs_beacon_name));

        sheet.findViewById(R.id.bs_beacon_btn_disconnect).performClick();
        assertEquals(ACTION + "BLE_DISCONNECT", deliver().getAction());
        assertEquals("○ 未连接", text(sheet, R.id.bs_beacon_status));
        assertTrue(sheet.findViewById(R.id.bs_beacon_btn_connect).isEnabled());

        Switch bt = activity.findViewById(R.id.btn_bluetooth);
        assertTrue(bt.isChecked());
        bt.performClick();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertFalse(bt.isChecked());
        assertEquals("蓝牙已关闭", ShadowToast.getTextOfLatestToast());

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity.findViewById(R.id.btn_location).performClick();
        Dialog where = ShadowDialog.getLatestDialog();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.0);
        fix.setLongitude(120.0);
        fix.setAccuracy(5f);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        double[] gcj = GpsCoordinateConverter.wgs84ToGcj02(30.0, 120.0);
        assertEquals(String.format("纬度: %.6f\n经度: %.6f\n精度: 5.0m", gcj[0], gcj[1]),
                text(where, android.R.id.message));

        click(where, DialogInterface.BUTTON_NEUTRAL);   // 刷新：新对话框照样收到定位
        Dialog again = ShadowDialog.getLatestDialog();
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text(where, android.R.id.message), text(again, android.R.id.message));
    }

    /** Without permissions the first scan waits for the grant, and the Bluetooth switch springs back until BLUETOOTH_CONNECT is given. */
    @Test
    public void permissionsGateScanAndBluetoothSwitch() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service = Robolectric.buildService(BleBackgroundService.class).create();
        controller = Robolectric.buildActivity(BleDeviceActivity.class, new Intent(app, BleDeviceActivity.class)).setup();
        BleDeviceActivity activity = controller.get();
        ShadowActivity.PermissionsRequest ble = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, ble.requestCode);
        assertNull(nextCommand());

        Switch bt = activity.findViewById(R.id.btn_bluetooth);
        bt.performClick();
        assertTrue(bt.isChecked());
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(ble.requestedPermissions);
        activity.onRequestPermissionsResult(1001, ble.requestedPermissions, new int[ble.requestedPermissions.length]);
        assertEquals(ACTION + "BLE_SCAN", nextCommand().getAction());
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, new int[1]);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertFalse(bt.isChecked());
    }
}
