package com.taldazo.tmr.app.ui.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.data.db.BeaconMapDao;
import com.taldazo.tmr.app.data.db.BleRecord;
import com.taldazo.tmr.app.data.db.BleRecordDao;
import com.taldazo.tmr.app.testing.AppTestSupport;
import com.taldazo.tmr.stubs.StubServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BeaconMapActivityTest {

    private static final String MAP_B = "{\"walls\":[],\"gpsPoints\":[{\"index\":7,\"name\":\"B门\",\"gridX\":1,\"gridY\":2}],\"blePoints\":[]}";

    private BeaconMapDao mapDao;
    private ActivityController<BeaconMapActivity> controller;
    private BeaconMapActivity activity;
    private BeaconMapView mapView;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetFileProvider();
        mapDao = new BeaconMapDao(RuntimeEnvironment.getApplication());
        mapDao.deleteAll();
        new BleRecordDao(RuntimeEnvironment.getApplication()).deleteAll();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** As AdminActivity's 信标 tile starts it: no extras. */
    private void open() {
        controller = Robolectric.buildActivity(BeaconMapActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BeaconMapActivity.class)).setup();
        activity = controller.get();
        mapView = activity.findViewById(R.id.beacon_map_view);
    }

    private String firstBeaconName() {
        return mapView.getBeaconInfoList().get(0).name;
    }

    /** Taps the view at grid (gx, gy), mapping through its inverse transform screenToGrid. */
    private void tapGrid(float gx, float gy) {
        float g0x = mapView.screenToGridX(0), scale = 1 / (mapView.screenToGridX(1) - g0x);
        float g0y = mapView.screenToGridY(0);
        float x = (gx - g0x) * scale, y = (gy - g0y) * scale;
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Picks item {@code id} of the popup menu shown last (the ⋮ menu or a map's long-press menu). */
    private static void pick(int id) {
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(id));
    }

    private void menu(int id) {
        activity.findViewById(R.id.btn_menu).performClick();
        pick(id);
    }

    /** Types into the EditText of the dialog shown last and presses its positive button. */
    private static void enter(AlertDialog d, String text) {
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> mapNames() {
        return mapDao.getAll().stream().map(r -> r.name).collect(Collectors.toList());
    }

    /** The cache file behind a FileProvider uri (reading it through the resolver trips Robolectric on Java 17). */
    private String shared(Intent chooser) throws Exception {
        Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.taldazo.tmr.app.fileprovider", uri.getAuthority());
        return new String(Files.readAllBytes(new File(activity.getCacheDir(), uri.getPath().substring(1))
                .toPath()), StandardCharsets.UTF_8);
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** B1: default map, stored maps paged with previous/next, grid and axes, worker star, beacon details. */
    @Test
    public void b1_mapsPagingTogglesStarAndBeaconDetails() throws Exception {
        open();
        for (int id : new int[]{R.id.trajectory_view, R.id.btn_export_trajectory, R.id.btn_refresh_trajectory}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        List<BeaconMapView.BeaconInfo> beacons = mapView.getBeaconInfoList();
        assertEquals(2, beacons.size());
        assertEquals("信标1", beacons.get(0).name);
        assertEquals("BLE-1", beacons.get(1).name);
        assertEquals("默认地图", mapDao.getAll().get(0).name);

        Thread.sleep(5);
        mapDao.insert("B", MAP_B);
        activity.findViewById(R.id.btn_prev_map).performClick();   // wraps to the last: the default
        assertEquals("信标1", firstBeaconName());
        activity.findViewById(R.id.btn_next_map).performClick();   // wraps to the first: the newest
        assertEquals("B门", firstBeaconName());
        activity.findViewById(R.id.btn_next_map).performClick();
        assertEquals("信标1", firstBeaconName());

        TextView grid = activity.findViewById(R.id.btn_toggle_grid);
        TextView axes = activity.findViewById(R.id.btn_toggle_axes);
        grid.performClick();
        axes.performClick();
        assertTrue(!mapView.isShowGrid() && mapView.isShowAxes());
        assertEquals(0xFF999999, grid.getCurrentTextColor());
        assertEquals(activity.getColor(R.color.colorPrimary), axes.getCurrentTextColor());

        EditText worker = activity.findViewById(R.id.et_worker_id);
        worker.setText("5");
        assertEquals(true, field(mapView, "hasStar"));
        assertEquals(38f, (float) field(mapView, "starX"), 0.001f);
        assertEquals(72f, (float) field(mapView, "starY"), 0.001f);
        worker.setText("x");
        assertEquals(false, field(mapView, "hasStar"));

        tapGrid(35, 10);
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        String msg = shadowOf(details).getMessage().toString();
        assertTrue(msg, msg.contains("类型：BLE") && msg.contains("网格X：35.0") && !msg.contains("纬度"));
    }

    /** B2: import from the document picker and from a URL, load, export and delete stored maps, list beacons. */
    @Test
    public void b2_importManageExportAndBeaconList() throws Exception {
        StubServer server = new StubServer().start();
        try {
            open();
            Thread.sleep(5);
            menu(1);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
            Uri doc = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Amap_b.json");
            shadowOf(activity.getContentResolver()).registerInputStream(doc,
                    new ByteArrayInputStream(MAP_B.getBytes(StandardCharsets.UTF_8)));
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(doc));
            enter(ShadowAlertDialog.getLatestAlertDialog(), "本地图");
            assertEquals("B门", firstBeaconName());

            Thread.sleep(5);
            menu(1);
            AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(chooser).clickOnItem(1);
            enter(ShadowAlertDialog.getLatestAlertDialog(), server.baseUrl() + "/map.json");
            AppTestSupport.await("the downloaded map's name dialog",
                    () -> "地图名称".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 10000);
            enter(ShadowAlertDialog.getLatestAlertDialog(), "网络图");
            assertEquals("网络门", firstBeaconName());
            assertEquals(List.of("网络图", "本地图", "默认地图"), mapNames());

            menu(2);
            AlertDialog manage = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(manage).clickOnItem(2);
            assertEquals("信标1", firstBeaconName());
            ListView list = manage.getListView();
            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
            pick(2);
            assertEquals(StubServer.MAP_JSON, shared(shadowOf(activity).getNextStartedActivity()));
            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
            pick(1);
            assertEquals(List.of("本地图", "默认地图"), mapNames());
            assertEquals("地图管理", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

            menu(3);
            String beacons = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
            assertTrue(beacons, beacons.contains("== GPS ==") && beacons.contains("== BLE ==")
                    && beacons.contains("名称: BLE-1"));
        } finally {
            server.stop();
        }
    }

    private static void record(String lydm, String lymc, String lat, String lon, double distance, long at) {
        BleRecord r = new BleRecord();
        r.lydm = lydm;
        r.lymc = lymc;
        r.lysj = String.valueOf(at);
        r.dwjd = lat;
        r.dwwd = lon;
        r.lyjl = distance;
        r.createdAt = at;
        new BleRecordDao(RuntimeEnvironment.getApplication()).insert(r);
    }

    /** B3: trajectory mode draws today's ble_records, the five-minute view, fit and export. */
    @Test
    public void b3_trajectoryOfTodayFiveMinuteViewFitAndExport() throws Exception {
        long now = System.currentTimeMillis(), old = now - 6 * 60_000;
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        record("GPS_ONLY", null, "30.0000", "120.0000", 0, midnight.getTimeInMillis() - 60_000);
        record("GPS_ONLY", null, "30.0000", "120.0000", 0, old);
        record("GPS_ONLY", null, "30.0010", "120.0000", 0, now - 60_000);
        record("88:3F:4A:00:00:01", "东门", null, null, 10, now - 50_000);
        record("AA:BB:CC:00:00:01", "别的", null, null, 10, now - 50_000);
        open();
        TrajectoryView traj = activity.findViewById(R.id.trajectory_view);

        menu(4);
        assertEquals(View.VISIBLE, traj.getVisibility());
        assertEquals(View.GONE, mapView.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_export_trajectory).getVisibility());
        assertEquals(old >= midnight.getTimeInMillis() ? 2 : 1, traj.getGpsPoints().size());
        assertEquals(1, traj.getBlePoints().size());
        assertEquals("东门", traj.getBlePoints().get(0).name);

        activity.findViewById(R.id.btn_fit_trajectory).performClick();
        assertEquals("已自适应轨迹", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_refresh_trajectory).performClick();
        assertEquals(1, traj.getGpsPoints().size());
        assertEquals(30.001, traj.getGpsPoints().get(0).lat, 1e-9);

        activity.findViewById(R.id.btn_export_trajectory).performClick();
        JSONObject pack = new JSONObject(shared(shadowOf(activity).getNextStartedActivity()));
        assertEquals(1, pack.getJSONArray("gpsPoints").length());
        assertEquals("东门", pack.getJSONArray("blePoints").getJSONObject(0).getString("name"));
        assertEquals("导出成功", ShadowToast.getTextOfLatestToast());

        menu(4);
        assertEquals(View.VISIBLE, mapView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_export_trajectory).getVisibility());
    }

    /** A picked file that is no JSON, a URL the server does not serve, and an export with no trajectory are refused. */
    @Test
    public void importAndExportErrors() throws Exception {
        StubServer server = new StubServer().start();
        try {
            open();
            menu(1);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
            Uri doc = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Anotes.txt");
            shadowOf(activity.getContentResolver()).registerInputStream(doc,
                    new ByteArrayInputStream("not a map".getBytes(StandardCharsets.UTF_8)));
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(doc));
            assertEquals("读取文件失败", ShadowToast.getTextOfLatestToast());

            menu(1);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            enter(ShadowAlertDialog.getLatestAlertDialog(), server.baseUrl() + "/none.json");
            AppTestSupport.await("the failed download toast",
                    () -> "下载失败: 404".equals(ShadowToast.getTextOfLatestToast()), 10000);
            assertEquals(List.of("默认地图"), mapNames());

            menu(4);
            activity.findViewById(R.id.btn_export_trajectory).performClick();
            assertEquals("暂无轨迹数据可导出", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }
}
