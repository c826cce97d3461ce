package com.taldazo.tmr.app.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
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
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.core.ble.BleBackgroundService;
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

@RunWith(RobolectricTestRunner.class)
public class BleDeviceActivityTest {

    private static final String ACTION = "com.taldazo.tmr.app.action.";
    private static final String MAC = "88:3F:4A:00:00:01";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<BleDeviceActivity> controller;
    private ServiceController<BleBackgroundService> service;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    /** Sends a broadcast as BleBackgroundService does (to this package) and lets the receiver run. */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next start or command the screen sent to BleBackgroundService. */
    private Intent nextCommand() {
        Intent i;
        do {
            i = shadowOf(app).getNextStartedService();
        } while (i != null && !BleBackgroundService.class.getName().equals(i.getComponent().getClassName()));
        return i;
    }

    private static void click(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** B5: scan, device list, beacon sheet with sensor data and state, connect/disconnect/rename, Bluetooth switch, location. */
    @Test
    public void b5_scanListBeaconSheetBluetoothAndLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // As AdminActivity's 设备 item starts it: no extras.
        controller = Robolectric.buildActivity(BleDeviceActivity.class,
                new Intent(app, BleDeviceActivity.class)).setup();
        BleDeviceActivity activity = controller.get();

        activity.findViewById(R.id.btn_scan).performClick();   // service not running: offer to start it
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(null, nextCommand().getAction());
        service = Robolectric.buildService(BleBackgroundService.class).create();
        activity.findViewById(R.id.btn_scan).performClick();
        Intent scan = nextCommand();
        assertEquals(ACTION + "BLE_SCAN", scan.getAction());
        assertEquals(10000, scan.getIntExtra("scan_duration", 0));

        broadcast(new Intent(ACTION + "BLE_DEVICE_LIST_UPDATE")
                .putExtra("device_addresses", new String[]{MAC, "88:3F:4A:00:00:02"})
                .putExtra("device_names", new String[]{"东门", "西门"})
                .putExtra("device_distances", new double[]{3.14, 0.456})
                .putExtra("device_rssis", new int[]{-60}));
        ListView list = activity.findViewById(R.id.lv_ble_devices);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_empty_hint).getVisibility());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("46cm", ((TextView) row.findViewById(R.id.tv_device_distance)).getText().toString());
        assertEquals("--dBm", ((TextView) row.findViewById(R.id.tv_device_rssi)).getText().toString());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals("东门", text(sheet, R.id.bs_beacon_name));
        assertEquals("-60 dBm", text(sheet, R.id.bs_beacon_rssi));
        assertEquals("3.1m", text(sheet, R.id.bs_beacon_distance));
        broadcast(new Intent(ACTION + "BLE_SENSOR_DATA").putExtra("device_address", MAC)
                .putExtra("sensor_battery", 80).putExtra("sensor_temperature", 25.5f).putExtra("sensor_humidity", 60.2f));
        assertEquals("80%", text(sheet, R.id.bs_beacon_battery));
        assertEquals(80, ((ProgressBar) sheet.findViewById(R.id.bs_beacon_battery_bar)).getProgress());
        assertEquals("25.5℃", text(sheet, R.id.bs_beacon_temperature));
        assertEquals("60.2%", text(sheet, R.id.bs_beacon_humidity));

        sheet.findViewById(R.id.bs_beacon_btn_connect).performClick();
        Intent connect = nextCommand();
        assertEquals(ACTION + "BLE_CONNECT", connect.getAction());
        assertEquals(MAC, connect.getStringExtra("device_address"));
        broadcast(new Intent(ACTION + "BLE_CONN_STATE").putExtra("device_address", MAC).putExtra("connection_state", "connected"));
        assertEquals("● 已连接", text(sheet, R.id.bs_beacon_status));
        assertFalse(sheet.findViewById(R.id.bs_beacon_btn_connect).isEnabled());
        sheet.findViewById(R.id.bs_beacon_btn_disconnect).performClick();
        assertEquals(ACTION + "BLE_DISCONNECT", nextCommand().getAction());

        sheet.findViewById(R.id.bs_beacon_name_edit).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ViewGroup custom = rename.findViewById(androidx.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(" 北门 ");
        click(rename, DialogInterface.BUTTON_POSITIVE);
        Intent write = nextCommand();
        assertEquals(ACTION + "BLE_WRITE_NAME", write.getAction());
        assertEquals("北门", write.getStringExtra("device_new_name"));
        broadcast(new Intent(ACTION + "BLE_NAME_WRITE_SUCCESS").putExtra("device_address", MAC)
                .putExtra("device_new_name", "北门"));
        assertEquals("北门", text(sheet, R.id.bs_beacon_name));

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
