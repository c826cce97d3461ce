package com.taldazo.tmr.app.ui.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.TextView;


import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.core.sync.SyncService;
import com.taldazo.tmr.app.core.utils.AppPermissionHelper;
import com.taldazo.tmr.app.core.utils.ImageRetryHelper;
import com.taldazo.tmr.app.data.db.DbHelper;
import com.taldazo.tmr.app.data.db.FailRecord;
import com.taldazo.tmr.app.data.db.FailRecordDao;
import com.taldazo.tmr.app.data.db.ProcessingWeightDao;
import com.taldazo.tmr.app.testing.AppTestSupport;
import com.taldazo.tmr.app.ui.main.MainActivity;
import com.taldazo.tmr.stubs.LedListener;
import com.taldazo.tmr.stubs.ScaleStub;
import com.taldazo.tmr.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** 加工称重作业 P3–P11：地磅、LED、摄像头与业务服务器替身，经 MainActivity 承载的 ProcessingFragment。 */
@RunWith(RobolectricTestRunner.class)
public class ProcessingWeighingTest {

    private StubServer server;
    private ScaleStub scale;
    private LedListener led;
    private ActivityController<MainActivity> controller;
    private ProcessingFragment fragment;

    @Before
    public void setUp() throws Exception {
        // DbHelper 是进程级单例，上一个测试的记录要清掉
        new ProcessingWeightDao(RuntimeEnvironment.getApplication()).deleteAll();
        new FailRecordDao(RuntimeEnvironment.getApplication()).deleteAll();
        // 权限已给：登录页不再先弹权限请求（它会抢在主界面之前成为"下一个启动的界面"）
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                AppPermissionHelper.getMissingPermissions(RuntimeEnvironment.getApplication()));
        server = new StubServer();
        scale = new ScaleStub();
        led = new LedListener();
        // 测试时长内能跑完：最小跳转 1 s，混料抓拍间隔 0（不做间隔过滤），搅拌 3 s
        for (JsonElement e : server.data().getAsJsonArray("config")) {
            String name = e.getAsJsonObject().get("blmc").getAsString();
            if (name.equals("最小跳转时间")) e.getAsJsonObject().addProperty("blms", "1");
            if (name.equals("混料抓拍间隔")) e.getAsJsonObject().addProperty("blms", "0");
        }
        server.data().getAsJsonArray("dietOrders").get(0).getAsJsonObject().addProperty("jgsc", "3");
        server.start();
        server.pointVehiclesAt(scale.port(), led.port());
        scale.setWeight(0);
        controller = AppTestSupport.openProcessing(server.baseUrl());
        fragment = (ProcessingFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        scale.close();
        led.close();
        server.stop();
    }

    private View view(int id) {
        return fragment.requireView().findViewById(id);
    }

    private String text(int id) {
        // 料单行也有 tv_weight：取称重面板里的那个（与 tv_timer 同一父布局）
        View v = id == R.id.tv_weight ? ((View) view(R.id.tv_timer).getParent()).findViewById(id) : view(id);
        return ((TextView) v).getText().toString();
    }

    /** 选日粮单 R001、确认已清零，等料单加载且地磅连上 */
    private void openOrder() {
        AppTestSupport.pickFirstDietOrder();
        AppTestSupport.awaitClock("feed lines and scale", () -> "玉米青贮".equals(text(R.id.tv_detail_nsmc))
                && "已连接".equals(text(R.id.tv_connection_status)), 10000);
    }

    /** 暂停 ms（主线程照常运行），让 L3 的 2 s 间隔与记录的秒级时间戳分开 */
    private static void idle(long ms) {
        long until = System.currentTimeMillis() + ms;
        AppTestSupport.awaitClock("pause", () -> System.currentTimeMillis() >= until, ms + 1000);
    }

    private void weigh(double kg, String what, BooleanSupplier cond) {
        scale.setWeight(kg);
        AppTestSupport.awaitClock(what, cond, 10000);
    }

    /** R001 某阶段的有效重量记录，按时间排序，如 "start M001 0.00" */
    private static List<String> rows(String phase) {
        List<String> out = new ArrayList<>();
        SQLiteDatabase db = DbHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT record_type, mxid, weight FROM processing_weight_records"
                + " WHERE rlid=? AND phase=? AND is_valid=1 ORDER BY created_at, id", new String[]{"R001", phase})) {
            while (c.moveToNext()) {
                out.add((c.getString(0) + " " + c.getString(1)).trim() + String.format(Locale.ROOT, " %.2f", c.getDouble(2)));
            }
        }
        return out;
    }

    private static List<String> distinct(List<String> rows) {
        return new ArrayList<>(new LinkedHashSet<>(rows));
    }

    /** 只留 R001 的第一条料（玉米青贮 1500），末料之后的流程跑得快 */
    private void oneLine() {
        synchronized (server) {
            JsonArray lines = server.data().getAsJsonArray("dietOrders").get(0).getAsJsonObject().getAsJsonArray("lines");
            while (lines.size() > 1) lines.remove(1);
        }
    }

    /** 装到 1495（末料到点）并等到搅拌倒计时弹窗 */
    private void loadToMixing() {
        weigh(1495, "mixing countdown", () -> shownDialogWith(R.id.tv_mixing_countdown) != null);
    }

    /** 向局域网服务端口 5008 发一条请求，返回应答 */
    private static String lan(String query) throws IOException {
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            s.setSoTimeout(5000);
            byte[] q = query.getBytes(StandardCharsets.UTF_8);
            s.send(new DatagramPacket(q, q.length, InetAddress.getLoopbackAddress(), 5008));
            DatagramPacket p = new DatagramPacket(new byte[8192], 8192);
            s.receive(p);
            return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
        }
    }

    private static List<String> toasts() {
        List<String> out = new ArrayList<>();
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            View v = t.getView();
            if (v instanceof ViewGroup && ((ViewGroup) v).getChildAt(0) instanceof TextView) {
                out.add(((TextView) ((ViewGroup) v).getChildAt(0)).getText().toString());
            }
        }
        return out;
    }

    private static Dialog shownDialogWith(int viewId) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(viewId) != null) return d;
        }
        return null;
    }

    private boolean ledShows(String part) {
        for (String f : led.frames()) {
            if (f.contains(part)) return true;
        }
        return false;
    }

    @Test
    public void p3_scaleFramesReachDisplayAndReconnect() throws Exception {
        openOrder();
        scale.setWeight(12.5);
        AppTestSupport.awaitClock("weight shown", () -> text(R.id.tv_detail_bc).startsWith("12.5"), 5000);
        int before = scale.connections();
        scale.dropConnections();
        scale.setWeight(33);
        AppTestSupport.awaitClock("reconnected and weight shown", () -> scale.connections() > before
                && text(R.id.tv_detail_bc).startsWith("33"), 12000);
    }

    @Test
    public void p4_loadingLineRecordsRisesRemainingAndLed() {
        openOrder();
        weigh(600, "600 booked", () -> rows("上料").contains("process M001 600.00"));
        idle(2100);
        weigh(1200, "1200 booked", () -> rows("上料").contains("process M001 1200.00"));
        // 同一水平的后续帧也落 process（上传前才清洗），按值去重后比较
        assertEquals(List.of("start M001 0.00", "process M001 600.00", "process M001 1200.00"), distinct(rows("上料")));
        assertEquals("300.00", text(R.id.tv_weight));
        AppTestSupport.awaitClock("LED remaining", () -> ledShows("当前:玉米青贮%r还差:300.00%r"), 5000);
    }

    @Test
    public void p5_feedSwitchAtTargetDirectOrConfirmedAndF94Refusal() {
        synchronized (server) {
            server.data().getAsJsonArray("dietOrders").get(0).getAsJsonObject().getAsJsonArray("lines")
                    .get(1).getAsJsonObject().addProperty("jgtz", "是");
        }
        openOrder();
        // 手动"下一料"按钮只弹确认，取消后不切料
        view(R.id.btn_feed_switch).performClick();
        Dialog manual = shownDialogWith(R.id.btn_dialog_cancel);
        assertTrue(((TextView) manual.findViewById(R.id.tv_dialog_message)).getText().toString().contains("苜蓿干草"));
        manual.findViewById(R.id.btn_dialog_cancel).performClick();
        assertEquals(null, shownDialogWith(R.id.btn_dialog_cancel));
        weigh(800, "800 booked", () -> rows("上料").contains("process M001 800.00"));
        assertEquals("玉米青贮", text(R.id.tv_detail_nsmc));
        idle(2100);
        // 玉米青贮 jgtz=否：到点后经确认弹窗切料
        scale.setWeight(1495);
        AppTestSupport.awaitClock("switch dialog", () -> shownDialogWith(R.id.btn_dialog_confirm) != null, 10000);
        Dialog confirm = shownDialogWith(R.id.btn_dialog_confirm);
        assertTrue(((TextView) confirm.findViewById(R.id.tv_dialog_message)).getText().toString().contains("苜蓿干草"));
        assertTrue(rows("上料").contains("end M001 1495.00"));
        confirm.findViewById(R.id.btn_dialog_confirm).performClick();
        AppTestSupport.awaitClock("second line", () -> "苜蓿干草".equals(text(R.id.tv_detail_nsmc)), 5000);
        assertTrue(rows("上料").contains("start M002 1495.00"));
        // 苜蓿干草 jgtz=是：到点直接切料
        idle(2100);
        weigh(1995, "third line", () -> "精料补充料".equals(text(R.id.tv_detail_nsmc)));
        assertTrue(rows("上料").contains("end M002 1995.00"));
        // 料比开始时轻：下一料按钮结束本料，但完成被拒，不开搅拌倒计时
        weigh(1900, "1900 shown", () -> text(R.id.tv_detail_bc).startsWith("1900"));
        view(R.id.btn_next_feed).performClick();
        AppTestSupport.awaitClock("F94 refusal", () -> toasts().contains("当前料结束重量低于开始重量，请继续上料"), 5000);
        assertTrue(rows("上料").contains("end M003 1900.00"));
        assertEquals(null, shownDialogWith(R.id.tv_mixing_countdown));
    }

    @Test
    public void p6_mixingCountdownAfterLastLine() {
        oneLine();
        openOrder();
        loadToMixing();
        assertTrue(rows("上料").contains("process M001 1495.00"));
        assertEquals("上料完成", text(R.id.tv_weight));
        AppTestSupport.awaitClock("LED mixing", () -> ledShows("状态:搅拌中"), 5000);
        AppTestSupport.awaitClock("countdown ran out", () -> shownDialogWith(R.id.tv_mixing_countdown) == null
                && "下料等待".equals(text(R.id.tv_weight)), 8000);
        AppTestSupport.awaitClock("LED waiting", () -> ledShows("状态:下料等待"), 3000);
    }

    @Test
    public void p7_unloadingRecordsFallUntilEmpty() {
        oneLine();
        openOrder();
        loadToMixing();
        AppTestSupport.awaitClock("unloading wait", () -> "下料等待".equals(text(R.id.tv_weight)), 8000);
        weigh(1000, "1000 unloaded", () -> rows("下料").contains("process 1000.00"));
        idle(1100);
        weigh(400, "400 unloaded", () -> rows("下料").contains("process 400.00"));
        idle(1100);
        weigh(0, "unloading done", () -> "下料完成".equals(text(R.id.tv_weight)));
        assertEquals(List.of("process 1495.00", "process 1000.00", "process 400.00", "process 0.00", "end 1495.00"),
                distinct(rows("下料")));
        AppTestSupport.awaitClock("LED done", () -> ledShows("状态:下料完成"), 3000);
    }

    @Test
    public void p8_uploadsReachServerAndQueueWhileDown() {
        oneLine();
        openOrder();
        loadToMixing();
        AppTestSupport.awaitClock("cpjg", () -> !server.records("cpjg").isEmpty(), 5000);
        synchronized (server) {
            JsonObject order = server.data().getAsJsonArray("dietOrders").get(0).getAsJsonObject();
            JsonObject line = order.getAsJsonArray("lines").get(0).getAsJsonObject();
            assertEquals("1495.00", line.get("jgsl").getAsString());
            assertEquals("2", line.get("jgzt").getAsString());
            assertEquals("上料完成", order.get("rlzt").getAsString());
        }
        AppTestSupport.awaitClock("unloading wait", () -> "下料等待".equals(text(R.id.tv_weight)), 8000);
        server.setDown(true);
        weigh(1000, "1000 unloaded", () -> rows("下料").contains("process 1000.00"));
        idle(1100);
        weigh(0, "unloading done", () -> "下料完成".equals(text(R.id.tv_weight)));
        FailRecordDao failed = new FailRecordDao(RuntimeEnvironment.getApplication());
        // every unloading reading queued before the sync pass starts
        AppTestSupport.awaitClock("queued", () -> {
            List<String> queued = new ArrayList<>();
            for (FailRecord r : failed.getAll()) queued.addAll(List.of(r.paramsJson.split("[^0-9.]+")));
            return queued.containsAll(List.of("1495.00", "1000.00", "0.00"));
        }, 5000);
        assertTrue(server.records("cpxl").isEmpty());
        Intent sync = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (SyncService.class.getName().equals(i.getComponent().getClassName())) sync = i;
        }
        assertNotNull(sync);
        server.setDown(false);
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1);
        AppTestSupport.awaitClock("synced", () -> failed.getCount() == 0, 10000);
        service.destroy();
        List<String> unloaded = new ArrayList<>();
        for (java.util.Map<String, String> r : server.records("cpxl")) unloaded.add(r.get("spsl"));
        assertTrue(unloaded.toString(), unloaded.containsAll(List.of("1495.00", "1000.00", "0.00")));
        synchronized (server) {
            assertEquals("下料中", server.data().getAsJsonArray("dietOrders").get(0).getAsJsonObject().get("rlzt").getAsString());
        }
    }

    @Test
    public void p9_closeOrderByForceButtonAndLanDatagram() throws Exception {
        oneLine();
        openOrder();
        loadToMixing();
        Dialog mixing = shownDialogWith(R.id.btn_mixing_force);
        weigh(20, "scale near empty", () -> text(R.id.tv_detail_bc).startsWith("20"));
        mixing.findViewById(R.id.btn_mixing_force).performClick();
        AppTestSupport.awaitClock("rlxl from force button", () -> server.records("rlxl").size() == 1
                && "下料完成".equals(text(R.id.tv_weight)), 5000);
        assertEquals("close", server.records("rlxl").get(0).get("spsl"));
        synchronized (server) {
            assertEquals("下料完成", server.data().getAsJsonArray("dietOrders").get(0).getAsJsonObject().get("rlzt").getAsString());
        }
        // 局域网关闭请求点下一料按钮，再发一次 rlxl
        assertEquals("!@CLOSE_SUCCESS#@!", lan("!@CLOSE#@!"));
        AppTestSupport.awaitClock("rlxl from LAN close", () -> server.records("rlxl").size() == 2, 5000);
    }

    @Test
    public void p11_ledFramesScreenSwitchAndLanWorkOrder() throws Exception {
        openOrder();
        AppTestSupport.awaitClock("LED frames", () -> ledShows("!#001当前:玉米青贮%r还差:1500.00%r累计:1500.00%r准备:苜蓿干草$$"), 5000);
        assertTrue(ledShows("EQ001S1@"));
        String reply = lan("!@TMR_WO_REQ#@!");
        assertTrue(reply, reply.startsWith("!@TMR_WO_RSP#@!\n") && reply.contains("\"rlid\":\"R001\""));
        controller.pause().stop().destroy();
        controller = null;
        assertNotNull(led.await("EQ001S0@", 3000));
    }

    /** 到点后确认切到下一料 */
    private void switchByDialog(double kg, String nextFeed) {
        scale.setWeight(kg);
        AppTestSupport.awaitClock("switch dialog", () -> shownDialogWith(R.id.btn_dialog_confirm) != null, 10000);
        shownDialogWith(R.id.btn_dialog_confirm).findViewById(R.id.btn_dialog_confirm).performClick();
        AppTestSupport.awaitClock(nextFeed, () -> nextFeed.equals(text(R.id.tv_detail_nsmc)), 5000);
    }

    private List<String> imagesSent() {
        List<String> out = new ArrayList<>();
        for (java.util.Map<String, String> r : server.records("jgxp")) {
            if (!r.getOrDefault("jgxp", "").isEmpty()) out.add(r.get("mxid"));
        }
        return out;
    }

    @Test
    public void p10_snapshotsSentWithJgxpAndFailedSendRetried() throws Exception {
        // 图片上传熔断是进程级静态状态，别的测试可能已触发：复位
        for (String f : new String[]{"uploadBlocked", "consecutiveFails"}) {
            Field field = ImageRetryHelper.class.getDeclaredField(f);
            field.setAccessible(true);
            if (field.getType() == boolean.class) field.setBoolean(null, false);
            else ((AtomicInteger) field.get(null)).set(0);
        }
        openOrder();
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "http_images");
        AppTestSupport.awaitClock("camera snapshots kept", () -> server.snapshots() > 0 && dir.list() != null && dir.list().length > 0, 10000);
        weigh(800, "800 booked", () -> rows("上料").contains("process M001 800.00"));
        idle(2100);
        switchByDialog(1495, "苜蓿干草");
        // 本批每条记录一张图（错开 500 ms）全部送到，再停服务器
        long batch = server.records("cpjg").stream().filter(r -> "M001".equals(r.get("mxid"))).count();
        AppTestSupport.awaitClock("jgxp after cpjg", () -> imagesSent().stream().filter("M001"::equals).count() >= batch, 10000);
        // 服务器不在：cpjg 转待同步，图片改名标记
        server.setDown(true);
        idle(2100);
        switchByDialog(1995, "精料补充料");
        AppTestSupport.awaitClock("images marked", () -> dir.list((d, n) -> n.startsWith("fail__") && n.contains("mxid=M002")).length > 0, 5000);
        assertTrue(!imagesSent().contains("M002"));
        // 回到前台且服务器已恢复：补传标记图片
        server.setDown(false);
        controller.pause().resume();
        AppTestSupport.awaitClock("marked images retried", () -> imagesSent().contains("M002"), 10000);
    }
}
