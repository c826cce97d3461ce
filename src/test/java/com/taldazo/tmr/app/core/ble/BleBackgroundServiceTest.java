package com.taldazo.tmr.app.core.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;

import com.taldazo.tmr.app.data.db.BleRecord;
import com.taldazo.tmr.app.data.db.BleRecordDao;
import com.taldazo.tmr.app.testing.AppTestSupport;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** A plain Application: the service needs nothing from TmrApplication's start-up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleBackgroundServiceTest {

    private static final String ACTION = "com.taldazo.tmr.app.action.";
    private static final String BEACON = "88:3F:4A:00:00:01";
    private static final String FAR = "88:3F:4A:00:00:02";

    private Application app;
    private BluetoothAdapter adapter;
    private ServiceController<BleBackgroundService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        new BleRecordDao(app).deleteAll();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private void startService() {
        controller = Robolectric.buildService(BleBackgroundService.class).create().startCommand(0, 1);
    }

    private void grantBle() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    private List<ScanCallback> scanCallbacks() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        return new ArrayList<>(shadowOf(scanner).getScanCallbacks());
    }

    private void seen(String address, int rssi) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        scanCallbacks().get(0).onScanResult(1, new ScanResult(device, null, rssi, 0));
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ((ACTION + action).equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    /** Runs the main looper and the sensor reader's thread through ms of fake time. */
    private static void run(long ms) {
        for (long t = 0; t < ms; t += 100) {
            shadowMainLooper().idleFor(Duration.ofMillis(100));
            for (Looper l : ShadowLooper.getAllLoopers()) {
                if (l != Looper.getMainLooper() && l.getThread().isAlive()) shadowOf(l).idle();
            }
            shadowMainLooper().idle();
        }
    }

    @Test
    public void scanResultBroadcastsNearestFirstAndStoresRecord() {
        grantBle();
        startService();
        seen(FAR, -80);
        seen(BEACON, -60);
        shadowMainLooper().idleFor(Duration.ofSeconds(10));

        Intent list = lastBroadcast("BLE_DEVICE_LIST_UPDATE");
        assertEquals(app.getPackageName(), list.getPackage());
        assertArrayEquals(new String[]{BEACON, FAR}, list.getStringArrayExtra("device_addresses"));
        assertArrayEquals(new int[]{-60, -80}, list.getIntArrayExtra("device_rssis"));
        double[] distances = list.getDoubleArrayExtra("device_distances");
        assertEquals(1.12, distances[0], 0.01);
        assertEquals(11.2, distances[1], 0.1);
        List<BleRecord> rows = new BleRecordDao(app).getSince(0);
        assertEquals(1, rows.size());
        assertEquals(BEACON, rows.get(0).lydm);
        assertEquals(FAR, rows.get(0).dm1);
        assertEquals(11.2, rows.get(0).jl1, 0.1);
    }

    @Test
    public void ff8cReadReachesSensorBroadcastAndRecord() {
        grantBle();
        startService();
        BluetoothDevice device = AppTestSupport.beaconWithGatt(BEACON);
        seen(BEACON, -60);
        shadowMainLooper().idleFor(Duration.ofSeconds(10));
        run(200);
        shadowOf(shadowOf(device).getBluetoothGatts().get(0)).notifyConnection(BEACON);
        run(1_000);

        Intent data = lastBroadcast("BLE_SENSOR_DATA");
        assertEquals(BEACON, data.getStringExtra("device_address"));
        assertEquals(80, data.getIntExtra("sensor_battery", -1));
        assertEquals(25.5f, data.getFloatExtra("sensor_temperature", 0), 0.001);
        assertEquals(60.2f, data.getFloatExtra("sensor_humidity", 0), 0.001);
        BleRecord row = new BleRecordDao(app).getLatestByAddress(BEACON, 60_000);
        assertNotNull(row);
        assertEquals("25.5", row.lywd);
        assertEquals("60.2", row.lysd);
    }

    @Test
    public void startedWithoutBlePermissionsScansOnlyOnceGranted() {
        startService();
        shadowMainLooper().idleFor(Duration.ofSeconds(10));
        assertTrue(scanCallbacks().isEmpty());

        grantBle();
        shadowMainLooper().idleFor(Duration.ofSeconds(10));
        assertEquals(1, scanCallbacks().size());
    }
}
