package com.taldazo.tmr.app.ui.tuiliao;

import static com.taldazo.tmr.app.testing.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import com.google.gson.JsonObject;
import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.core.ble.BleBackgroundService;
import com.taldazo.tmr.app.core.sync.FtpUploadService;
import com.taldazo.tmr.app.data.db.BleRecord;
import com.taldazo.tmr.app.data.db.BleRecordDao;
import com.taldazo.tmr.app.testing.AppTestSupport;
import com.taldazo.tmr.app.ui.main.MainActivity;
import com.taldazo.tmr.stubs.StubServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Push-feed jobs T1–T4 through TuiLiaoActivity as MainActivity starts it for vehicle 3001 (type 2). */
@RunWith(RobolectricTestRunner.class)
public class TuiLiaoActivityTest {

    private static final String BEACON = "C1:00:00:00:00:01";

    private Application app;
    private StubServer server;
    private ActivityController<TuiLiaoActivity> controller;
    private TuiLiaoActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.resetFileProvider();
        server = new StubServer().start();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    /** Logs in, lets MainActivity hand over, opens TuiLiaoActivity with that intent and waits for the channels. */
    private void open() {
        Intent main = AppTestSupport.login(server.baseUrl(), "101", "123456", "3001");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class, main).setup();
        Intent next = shadowOf(mc.get()).getNextStartedActivity();
        assertEquals(TuiLiaoActivity.class.getName(), next.getComponent().getClassName());
        mc.pause().stop().destroy();
        controller = Robolectric.buildActivity(TuiLiaoActivity.class, next).setup();
        activity = controller.get();
        shadowOf(activity).clearNextStartedActivities();
        await("channels", () -> !text(R.id.tv_channel_name).isEmpty(), 10000);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toast() {
        return ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString();
    }

    /** The device list as BleBackgroundService broadcasts it. */
    private void devices(String address, double distance) {
        app.sendBroadcast(new Intent("com.taldazo.tmr.app.action.BLE_DEVICE_LIST_UPDATE")
                .putExtra("device_addresses", new String[]{"AA:00:00:00:00:09", address})
                .putExtra("device_names", new String[]{"other", "beacon"})
                .putExtra("device_distances", new double[]{2.0, distance})
                .putExtra("device_rssis", new int[]{-60, -70})
                .setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Camera: the shutter starts the capture intent; the host writes a JPEG into the file given to it and returns OK. */
    private void takePhoto() throws Exception {
        click(R.id.btn_photo);
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        File[] files = activity.getExternalFilesDir("tl_photos").listFiles();
        assertEquals(1, files.length);
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", files[0]);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** T1: channels load and the first is chosen; the picker sorts by its header and switches; the beacon list. */
    @Test
    public void channelsPickerAndBeacons() {
        open();
        assertEquals("1号舍", text(R.id.tv_channel_name));
        assertEquals("2个信标", text(R.id.tv_work_order_name));

        click(R.id.tv_channel_name);
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = picker.findViewById(R.id.lv_channels);
        assertEquals(2, list.getAdapter().getCount());
        TextView nsmcHeader = picker.findViewById(R.id.tv_header_nsmc);
        nsmcHeader.performClick();
        nsmcHeader.performClick();
        assertEquals("牛舍名称 ▼", nsmcHeader.getText().toString());
        assertEquals("2号舍", ((Map<?, ?>) list.getAdapter().getItem(0)).get("nsmc"));
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(picker.isShowing());
        assertEquals("2号舍", text(R.id.tv_channel_name));

        click(R.id.tv_work_order_name);
        AlertDialog beacons = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(1, beacons.getListView().getAdapter().getCount());
        assertEquals("C1:00:00:00:00:03", beacons.getListView().getAdapter().getItem(0));
    }

    /** T2: a channel beacon in range shows the buttons; out of range past the grace time hides them; refresh scans. */
    @Test
    public void rangeCheckAndScan() {
        open();
        ServiceController<BleBackgroundService> ble = Robolectric.buildService(BleBackgroundService.class).create();
        shadowOf(app).clearStartedServices();
        click(R.id.iv_refresh);
        assertEquals(View.VISIBLE, visibility(R.id.view_ble_scanning));
        Intent scan = shadowOf(app).getNextStartedService();
        assertEquals("com.taldazo.tmr.app.action.BLE_SCAN", scan.getAction());
        assertEquals(15000, scan.getIntExtra("scan_duration", 0));
        ble.destroy();

        assertEquals(View.INVISIBLE, visibility(R.id.btn_photo));
        devices(BEACON, 3.0);
        assertEquals(View.GONE, visibility(R.id.view_ble_scanning));
        assertEquals(View.VISIBLE, visibility(R.id.btn_photo));
        assertEquals(View.VISIBLE, visibility(R.id.btn_upload));
        assertTrue(text(R.id.tv_ble_status).contains("3.0m"));

        devices(BEACON, 25.0);
        assertEquals(View.VISIBLE, visibility(R.id.btn_photo));  // within the 30-minute grace time
        // The grace time runs on the wall clock: the entry is moved 30 minutes back, then the minute tick runs.
        ReflectionHelpers.setField(activity, "rangeEnteredAt", System.currentTimeMillis() - 30 * 60 * 1000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(View.INVISIBLE, visibility(R.id.btn_photo));
        assertEquals(View.INVISIBLE, visibility(R.id.btn_upload));
    }

    /** T3: photo preview, then tlup as a form with remark, the beacon's latest reading, GPS and the photo. */
    @Test
    public void photoAndUpload() throws Exception {
        open();
        BleRecord reading = new BleRecord();
        reading.lydm = BEACON;
        reading.lysj = "2026-01-01 08:00:00";
        reading.lywd = "21.5";
        reading.lysd = "63.0";
        reading.createdAt = System.currentTimeMillis();
        new BleRecordDao(app).insert(reading);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(36.5);
        fix.setLongitude(117.2);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        devices(BEACON, 3.0);

        takePhoto();
        assertNotNull(((ImageView) activity.findViewById(R.id.iv_photo_preview)).getDrawable());
        assertEquals(View.GONE, visibility(R.id.tv_photo_hint));

        ((EditText) activity.findViewById(R.id.et_remark)).setText("  料已推齐 ");
        click(R.id.btn_upload);
        await("upload to finish", () -> "上传".equals(text(R.id.btn_upload)), 10000);
        assertEquals("上传成功", toast());
        Map<String, String> sent = server.records("tlup").get(0);
        assertEquals("N01", sent.get("nsid"));
        assertEquals("3001", sent.get("tlch"));
        assertEquals("料已推齐", sent.get("tlbz"));
        assertEquals(BEACON, sent.get("lydm"));
        assertEquals("21.5", sent.get("nswd"));
        assertEquals("63.0", sent.get("nssd"));
        assertEquals(36.5, Double.parseDouble(sent.get("dwjd")), 0.01);
        assertEquals(117.2, Double.parseDouble(sent.get("dwwd")), 0.01);
        assertFalse(sent.get("tlxp").isEmpty());
        synchronized (server) {
            assertFalse(server.data().getAsJsonArray("channels").get(0).getAsJsonObject().get("tlrq").getAsString().isEmpty());
        }
        assertEquals(View.VISIBLE, visibility(R.id.tv_photo_hint));
        assertEquals(0, activity.getExternalFilesDir("tl_photos").listFiles().length);
    }

    /** T3 refusals: no photo yet, then a channel without an id; nothing is sent. */
    @Test
    public void uploadRefusesMissingPhotoAndEmptyChannel() throws Exception {
        synchronized (server) {
            JsonObject channel = server.data().getAsJsonArray("channels").get(0).getAsJsonObject();
            channel.addProperty("nsid", "");
            channel.addProperty("lydm", "");
        }
        open();
        click(R.id.btn_upload);
        assertEquals("请先拍照", toast());
        takePhoto();
        click(R.id.btn_upload);
        assertEquals("请选择通道", toast());
        assertTrue(server.records("tlup").isEmpty());
    }

    /** T4: exit through the confirm dialog ends the app and starts FtpUploadService. */
    @Test
    public void exitStartsFtpUpload() {
        open();
        shadowOf(app).clearStartedServices();
        click(R.id.iv_close);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_confirm).performClick();
        assertTrue(activity.isFinishing());
        Intent started;
        boolean ftp = false;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            ftp |= FtpUploadService.class.getName().equals(started.getComponent().getClassName());
        }
        assertTrue(ftp);
    }
}
