package com.taldazo.tmr.app.ui.processing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.widget.TextView;


import com.google.gson.JsonObject;
import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.core.utils.AppPermissionHelper;
import com.taldazo.tmr.app.testing.AppTestSupport;
import com.taldazo.tmr.app.ui.main.MainActivity;
import com.taldazo.tmr.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.UUID;

/** 蓝牙地磅（BLE 串口）与蓝牙 LED（SPP）：Robolectric 蓝牙影子替身，经 MainActivity 承载的 ProcessingFragment。 */
@RunWith(RobolectricTestRunner.class)
public class ProcessingBluetoothTest {

    private static final String SCALE_MAC = "00:11:22:33:44:55";
    private static final String LED_MAC = "00:11:22:33:44:66";

    private StubServer server;
    private ActivityController<MainActivity> controller;
    private ProcessingFragment fragment;
    private volatile BluetoothGatt scaleGatt;
    private BluetoothGattCharacteristic rx;
    private final ByteArrayOutputStream ledBytes = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                AppPermissionHelper.getMissingPermissions(RuntimeEnvironment.getApplication()));
        server = new StubServer();
        JsonObject vehicle = server.data().getAsJsonArray("vehicles").get(0).getAsJsonObject();
        vehicle.addProperty("mac", SCALE_MAC);
        vehicle.addProperty("clxh", ""); // 车型号为空：由登录存下的采集模式（BT485）决定
        vehicle.addProperty("leddz", LED_MAC);
        server.start();
        // 地磅：BLE 模块带 Nordic UART 服务，一连上即发现服务
        BluetoothGattService uart = new BluetoothGattService(
                UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        uart.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        rx = new BluetoothGattCharacteristic(UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        uart.addCharacteristic(rx);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // 连接事件直接交给回调（不经 notifyConnection：那样影子的 disconnect() 会同步重入回调）
        BluetoothDevice scale = adapter.getRemoteDevice(SCALE_MAC);
        shadowOf(scale).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(uart);
            scaleGatt = gatt;
            shadowOf(scale).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
        // LED：经典蓝牙模块，GATT 连不上，客户端退到 SPP
        BluetoothDevice led = adapter.getRemoteDevice(LED_MAC);
        shadowOf(led).setGattConnectionInterceptor(gatt -> shadowOf(led)
                .simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED));
        controller = AppTestSupport.openProcessing(server.baseUrl());
        fragment = (ProcessingFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    private String text(int id) {
        return ((TextView) fragment.requireView().findViewById(id)).getText().toString();
    }

    /** LED 的 SPP 套接字已写出的内容（GBK）里有 part */
    private boolean ledSent(String part) {
        try {
            InputStream sink = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LED_MAC)
                    .createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
            while (sink.available() > 0) ledBytes.write(sink.read());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return new String(ledBytes.toByteArray(), Charset.forName("GBK")).contains(part);
    }

    @Test
    public void p3_bleScaleFramesReachDisplay() {
        AppTestSupport.await("BLE scale connected", () -> "BT已连接".equals(text(R.id.tv_connection_status)), 10000);
        rx.setValue("  12.500kg\r\n".getBytes(Charset.forName("GBK")));
        shadowOf(scaleGatt).getGattCallback().onCharacteristicChanged(scaleGatt, rx);
        AppTestSupport.awaitClock("weight shown", () -> text(R.id.tv_detail_bc).startsWith("12.5"), 5000);
    }

    @Test
    public void p11_ledLinesGoOutOverSpp() {
        AppTestSupport.pickFirstDietOrder();
        AppTestSupport.awaitClock("LED line over SPP",
                () -> ledSent("!#001当前:玉米青贮%r还差:1500.00%r累计:1500.00%r准备:苜蓿干草$$"), 10000);
        assertTrue(ledSent("EQ001S1@"));
    }
}
