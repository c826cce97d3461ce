package com.taldazo.tmr.app.ui.feeding;

import static com.taldazo.tmr.app.testing.AppTestSupport.awaitClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.taldazo.tmr.app.R;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
        awaitClock("remaining 700", () -> "700.00".equals(text(R.id.tv_weight)), 10000);
    }

    // ==================== helpers ====================

    private void open() {
        main = Robolectric.buildActivity(MainActivity.class,
                AppTestSupport.login(server.baseUrl(), "101", "123456", "2001")).setup();
    }

    /** 登录、在选择弹窗里点 S001，等两个牛舍上列表 */
    private void openOrder() {
        open();
        awaitClock("picker with S001", () -> pickerCount() == 1, 10000);
        RecyclerView rv = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_work_order_list);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        awaitClock("barns of S001", () -> barns().getAdapter().getItemCount() == 2, 10000);
    }

    /** 秤到 weight 后点第 position 行，在换舍弹窗里确认 */
    private void chooseBarn(int position, double weight) {
        scale.setWeight(weight);
        awaitClock("scale weight", () -> text(R.id.tv_detail_bc).startsWith(String.valueOf((int) weight)), 10000);
        barnRow(position).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btn_dialog_confirm).performClick();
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

    private int pickerCount() {
        Dialog d = ShadowDialog.getLatestDialog();
        RecyclerView rv = d == null || !d.isShowing() ? null : d.findViewById(R.id.recycler_work_order_list);
        return rv == null ? -1 : rv.getAdapter().getItemCount();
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
