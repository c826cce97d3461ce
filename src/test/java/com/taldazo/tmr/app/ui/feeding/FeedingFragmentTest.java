package com.taldazo.tmr.app.ui.feeding;

import static com.taldazo.tmr.app.testing.AppTestSupport.await;
import static com.taldazo.tmr.app.testing.AppTestSupport.awaitClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.core.sync.SyncService;
import com.taldazo.tmr.app.data.db.FailRecordDao;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Map;

/** 撒料车（车辆 2001，类型 1）登录后的 FeedingFragment：工单、牛舍、撒料、上传，全部走替身。 */
@RunWith(RobolectricTestRunner.class)
public class FeedingFragmentTest {

    private StubServer server;
    private ScaleStub scale;
    private LedListener led;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start();
        scale = new ScaleStub();
        led = new LedListener();
        server.pointVehiclesAt(scale.port(), led.port());
        new FailRecordDao(RuntimeEnvironment.getApplication()).deleteAll();
    }

    @After
    public void tearDown() {
        if (main != null) main.pause().stop().destroy();
        server.stop();
        scale.close();
        led.close();
    }

    /** F1：当天饲喂工单进左侧列表和选择弹窗；标签按状态筛选；今天/次日重新加载。xtcs 缺撒料参数行时照样打开。 */
    @Test
    public void f1_workOrdersFillListAndPicker() {
        synchronized (server) {
            server.data().getAsJsonArray("config").asList()
                    .removeIf(e -> e.getAsJsonObject().get("blmc").getAsString().startsWith("撒料"));
        }
        open();
        RecyclerView left = main.get().findViewById(R.id.recycler_work_orders);
        awaitClock("picker with S001", () -> pickerCount() == 1 && left.getAdapter().getItemCount() == 1, 10000);

        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.tab_pending_spreading).performClick();
        assertEquals(0, pickerCount());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.tv_empty_work_orders).getVisibility());
        picker.findViewById(R.id.tab_pending_feeding).performClick();
        assertEquals(1, pickerCount());

        picker.findViewById(R.id.btn_next_day).performClick();
        String tomorrow = LocalDate.now().plusDays(1).toString();
        awaitClock("next day's empty list", () -> left.getAdapter().getItemCount() == 0
                && tomorrow.equals(lastRecord("swld").get("rlrq")), 10000);
        assertEquals("暂无待撒料日粮单", toastText());

        picker.findViewById(R.id.btn_today).performClick();
        awaitClock("today's list again", () -> left.getAdapter().getItemCount() == 1 && pickerCount() == 1, 10000);
        assertEquals(LocalDate.now().toString(), lastRecord("swld").get("rlrq"));
    }

    /** F2：选 S001 拉 swgd 牛舍并连秤；选牛舍后随秤重下降显示剩余待撒量。 */
    @Test
    public void f2_chooseOrderLoadsBarnsAndShowsRemaining() {
        openOrder();
        assertEquals("0", lastRecord("swgd").get("rlid"));
        TextView status = main.get().findViewById(R.id.tv_connection_status);
        awaitClock("scale connected", () -> "已连接".contentEquals(status.getText()), 10000);

        chooseBarn(0, 2000);
        assertEquals("当前牛舍:1号舍", text(R.id.tv_detail_nsmc));
        scale.setWeight(1500);
        awaitClock("remaining 700", () -> "700.00".equals(weight()), 10000);
    }

    /** F3：拖动排序、经换舍弹窗换牛舍、增料弹窗、下一牛舍按钮关牛舍、显示全部，已撒完的牛舍拒绝再选。 */
    @Test
    public void f3_reorderSwitchRiseCloseShowAll() throws Exception {
        openOrder();
        Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) f.get(barns().getItemDecorationAt(0));
        RecyclerView.ViewHolder first = barns().getChildViewHolder(barnRow(0));
        assertTrue(drag.onMove(barns(), first, barns().getChildViewHolder(barnRow(1))));
        drag.clearView(barns(), first);
        assertEquals("2号舍", barnName(0));

        chooseBarn(1, 2000);
        assertEquals("当前牛舍:1号舍", text(R.id.tv_detail_nsmc));
        scale.setWeight(800);
        awaitClock("1号舍 fed", () -> "0.00".equals(weight()), 10000);
        chooseBarn(0, 800);
        assertEquals("当前牛舍:2号舍", text(R.id.tv_detail_nsmc));
        assertEquals(1, barns().getAdapter().getItemCount());

        scale.setWeight(500);
        awaitClock("remaining 500", () -> "500.00".equals(weight()), 10000);
        riseAndContinue(700);
        scale.setWeight(400);
        awaitClock("remaining 400 after the rise", () -> "400.00".equals(weight()), 10000);

        Button next = main.get().findViewById(R.id.btn_next_feed);
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        assertEquals("请选择牛舍", text(R.id.tv_detail_nsmc));

        ((CheckBox) main.get().findViewById(R.id.cb_show_all_feeding)).setChecked(true);
        assertEquals(2, barns().getAdapter().getItemCount());
        barnRow(1).performClick();
        assertEquals("禁止操作", toastText());
        ((CheckBox) main.get().findViewById(R.id.cb_show_all_feeding)).setChecked(false);
        assertEquals(1, barns().getAdapter().getItemCount());
    }

    /** F4：关牛舍时 cpsw 送到替身（替身记下撒料量）；服务器停时进 failed_submissions，恢复后 SyncService 补传。 */
    @Test
    public void f4_cpswUploadAndOfflineQueue() throws Exception {
        openOrder();
        chooseBarn(0, 2000);
        scale.setWeight(800);
        awaitClock("1号舍 fed", () -> "0.00".equals(weight()), 10000);
        chooseBarn(1, 800);
        awaitClock("cpsw of 1号舍", () -> "1200.00".equals(barn("N01", "swsl")), 10000);

        server.stop();
        scale.setWeight(100);
        awaitClock("remaining 100", () -> "100.00".equals(weight()), 10000);
        main.get().findViewById(R.id.btn_next_feed).performClick();
        Application app = RuntimeEnvironment.getApplication();
        FailRecordDao queue = new FailRecordDao(app);
        awaitClock("2号舍 queued", () -> queue.getAll().stream()
                .anyMatch(r -> "cpsw".equals(r.type) && r.paramsJson.contains("\"nsid\":\"N02")), 10000);

        Intent sync = shadowOf(app).getNextStartedService();
        while (!SyncService.class.getName().equals(sync.getComponent().getClassName())) {
            sync = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1);
        awaitClock("failed pass", () -> queue.getAll().get(0).retryCount == 1, 10000);
        server.start();
        await("synced", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            return queue.getAll().isEmpty();
        }, 10000);
        assertEquals("700.00", barn("N02", "swsl"));
    }

    /** F4：增料后重写 START 的牛舍，增料前落到的读数和增料后高于首个 START 的读数都随 cpsw 送出。 */
    @Test
    public void f4_readingsOnBothSidesOfARiseAreSent() {
        openOrder();
        chooseBarn(0, 1500);
        scale.setWeight(600);
        awaitClock("remaining 300", () -> "300.00".equals(weight()), 10000);
        riseAndContinue(1800);
        scale.setWeight(1600);
        pause(1500);
        chooseBarn(1, 1600);
        awaitClock("cpsw of 1号舍", () -> server.records("cpsw").stream().anyMatch(r -> "N01".equals(r.get("nsid"))), 10000);
        String sent = server.records("cpsw").toString();
        assertTrue(sent, sent.contains("spsl=600.00") && sent.contains("spsl=1600.00"));
    }

    // ==================== helpers ====================

    private void open() {
        main = Robolectric.buildActivity(MainActivity.class,
                AppTestSupport.login(server.baseUrl(), "101", "123456", "2001")).setup();
    }

    /** 登录、在选择弹窗里点 S001，等两个牛舍上列表（排序测试要等全部加载回复落地） */
    private void openOrder() {
        open();
        // 打开时 swld、swgd 各两次；等它们的回复落地再点，点后第三次 swgd
        awaitClock("picker with S001", () -> pickerCount() == 1 && server.records("swgd").size() == 2, 10000);
        pause(300);
        RecyclerView rv = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_work_order_list);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        awaitClock("barns of S001", () -> server.records("swgd").size() == 3 && barns().getAdapter().getItemCount() == 2, 10000);
        pause(300);
    }

    /** 秤到 weight 后点第 position 行，在换舍弹窗里确认 */
    private void chooseBarn(int position, double weight) {
        scale.setWeight(weight);
        awaitClock("scale weight", () -> text(R.id.tv_detail_bc).startsWith(String.valueOf((int) weight)), 10000);
        barnRow(position).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btn_dialog_confirm).performClick();
    }

    /** 秤读数停留后上升到 weight，在增料弹窗里选继续撒料 */
    private void riseAndContinue(double weight) {
        pause(1500);
        scale.setWeight(weight);
        awaitClock("rise dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** 主线程照常运行 ms 毫秒（如让秤的新读数填满 WeightAssessor 的窗口） */
    private static void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        awaitClock("pause", () -> System.currentTimeMillis() >= end, ms + 2000);
    }

    private RecyclerView barns() {
        return main.get().findViewById(R.id.recycler_feeding_orders);
    }

    private View barnRow(int position) {
        RecyclerView rv = barns();
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 1000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private String barnName(int position) {
        return ((TextView) barnRow(position).findViewById(R.id.tv_barn_name)).getText().toString();
    }

    /** 替身数据里 S001 某牛舍的字段 */
    private String barn(String nsid, String field) {
        synchronized (server) {
            for (JsonElement e : server.data().getAsJsonArray("feedOrders").get(0).getAsJsonObject().getAsJsonArray("barns")) {
                if (nsid.equals(e.getAsJsonObject().get("nsid").getAsString())) return e.getAsJsonObject().get(field).getAsString();
            }
        }
        return null;
    }

    private int pickerCount() {
        Dialog d = ShadowDialog.getLatestDialog();
        RecyclerView rv = d == null || !d.isShowing() ? null : d.findViewById(R.id.recycler_work_order_list);
        return rv == null ? -1 : rv.getAdapter().getItemCount();
    }

    /** 称重面板的大字（列表行里也有 tv_weight，从 tv_timer 的父布局里找） */
    private String weight() {
        View panel = (View) main.get().findViewById(R.id.tv_timer).getParent();
        return ((TextView) panel.findViewById(R.id.tv_weight)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    private Map<String, String> lastRecord(String action) {
        java.util.List<Map<String, String>> r = server.records(action);
        return r.isEmpty() ? Map.of() : r.get(r.size() - 1);
    }

    private static String toastText() {
        return ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString();
    }
}
