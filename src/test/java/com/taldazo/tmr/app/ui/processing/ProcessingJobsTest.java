package com.taldazo.tmr.app.ui.processing;

import static com.taldazo.tmr.app.testing.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.testing.AppTestSupport;
import com.taldazo.tmr.app.ui.login.LoginActivity;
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

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

/** Jobs P1, P2, P12 of the mixing vehicle's screen: MainActivity hosting ProcessingFragment. */
@RunWith(RobolectricTestRunner.class)
public class ProcessingJobsTest {

    private StubServer server;
    private ScaleStub scale;
    private LedListener led;
    private Intent loginIntent;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshDatabase(); // no orders or records left by other tests
        server = new StubServer().start();
        scale = new ScaleStub();
        led = new LedListener();
        server.pointVehiclesAt(scale.port(), led.port());
        loginIntent = AppTestSupport.login(server.baseUrl(), "101", "123456", "1001");
        controller = Robolectric.buildActivity(MainActivity.class, loginIntent).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        server.stop();
        scale.close();
        led.close();
    }

    /** P1: today's diet orders fill the list and the order dialog that opens by itself; next day and today reload them. */
    @Test
    public void p1DietOrdersOfTodayAndNextDay() throws Exception {
        String today = LocalDate.now().toString();
        String tomorrow = LocalDate.now().plusDays(1).toString();
        synchronized (server) {
            JsonObject next = server.data().getAsJsonArray("dietOrders").get(0).getAsJsonObject().deepCopy();
            next.addProperty("rlid", "R009");
            next.addProperty("rlrq", tomorrow);
            server.data().getAsJsonArray("dietOrders").add(next);
        }
        Dialog list = awaitDialog(R.id.recycler_work_order_list);
        assertEquals(today, last("rlgd").get("rlrq"));
        assertTrue(shownOrders(list).contains("R001"));
        assertTrue(adapterCount(activity.findViewById(R.id.recycler_work_orders)) >= 1);

        list.findViewById(R.id.btn_next_day).performClick();
        await("tomorrow's orders", () -> shownOrders(list).equals("泌乳牛配方(R009)"), 10000);
        assertEquals(tomorrow, last("rlgd").get("rlrq"));

        list.findViewById(R.id.btn_today).performClick();
        await("today's orders again", () -> shownOrders(list).contains("R001"), 10000);
        assertEquals(today, last("rlgd").get("rlrq"));

        // the left list's pull (spinner on, then the app's listener, as the layout does after its drag animation)
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
        swipe.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        int loads = server.records("rlgd").size();
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        await("a reload from the pull", () -> server.records("rlgd").size() > loads, 10000);
        await("the spinner to stop", () -> !swipe.isRefreshing(), 10000);
    }

    /** P2: choosing an order asks the zero check; cancel shows the list again, confirm loads its lines with their states. */
    @Test
    public void p2ChooseOrderZeroCheckLoadsLines() {
        synchronized (server) {
            server.data().getAsJsonArray("dietOrders").get(0).getAsJsonObject().getAsJsonArray("lines")
                    .get(0).getAsJsonObject().addProperty("jgzt", "1");
        }
        clickFirstOrder(awaitDialog(R.id.recycler_work_order_list));
        Dialog zero = awaitDialog(R.id.btn_confirm_confirm);
        assertEquals("地磅称是否已清零？", text(zero, R.id.tv_confirm_message));
        zero.findViewById(R.id.btn_confirm_cancel).performClick();

        clickFirstOrder(awaitDialog(R.id.recycler_work_order_list));
        awaitDialog(R.id.btn_confirm_confirm).findViewById(R.id.btn_confirm_confirm).performClick();
        RecyclerView lines = activity.findViewById(R.id.recycler_processing_orders);
        await("the order's lines", () -> adapterCount(lines) == 3, 10000);
        assertEquals("R001", last("jggd").get("rlid"));
        assertEquals("R001泌乳牛配方", ((TextView) activity.findViewById(R.id.ordertitle)).getText().toString());
        await("the lines shown", () -> lines.getChildCount() == 3, 5000);
        assertEquals("进行中", ((TextView) lines.getChildAt(0).findViewById(R.id.tv_status)).getText().toString());
        assertEquals("未开始", ((TextView) lines.getChildAt(1).findViewById(R.id.tv_status)).getText().toString());
    }

    /** P12: info panel from the title, its check refreshes the settings from xtcs; the left panel toggles. */
    @Test
    public void p12InfoPanelCheckAndPanelToggle() {
        synchronized (server) {
            JsonArray config = server.data().getAsJsonArray("config");
            for (JsonElement e : config) {
                if (e.getAsJsonObject().get("blmc").getAsString().equals("跳转波动数量")) {
                    e.getAsJsonObject().addProperty("blms", "15");
                }
            }
            config.remove(7); // 撒料间隔时间: a missing row is stored with the login page's default
        }
        activity.findViewById(R.id.fragmenttitle).performClick();
        Dialog info = awaitDialog(R.id.btn_info_check);
        assertEquals("当前用户: 张师傅", text(info, R.id.tv_info_user));
        int calls = server.records("xtcs").size();
        info.findViewById(R.id.btn_info_check).performClick();
        await("the check to end", () -> server.records("xtcs").size() > calls
                && info.findViewById(R.id.btn_info_check).isEnabled(), 15000);
        Context ctx = activity.getApplicationContext();
        Map<String, ?> settings = ctx.getSharedPreferences("tmr_settings", Context.MODE_PRIVATE).getAll();
        assertEquals("15", settings.get("jump_amount"));
        assertEquals("10", settings.get("spread_interval"));
        assertEquals("最小跳转时间: 3s", text(info, R.id.tv_info_min_jump_time));
        assertEquals("跳转量: 15", text(info, R.id.tv_info_spread_interval));
        assertEquals("通讯: ● 已连接", text(info, R.id.tv_info_scale_status));
        info.findViewById(R.id.tv_info_close).performClick();

        View left = activity.findViewById(R.id.layout_left_work_orders);
        boolean expanded = left.getVisibility() == View.VISIBLE;
        activity.findViewById(R.id.btn_toggle_left_panel).performClick();
        assertEquals(expanded ? View.GONE : View.VISIBLE, left.getVisibility());
        activity.findViewById(R.id.btn_toggle_left_panel).performClick();
        assertEquals(expanded ? View.VISIBLE : View.GONE, left.getVisibility());
    }

    /** P12: the logout menu returns to LoginActivity; exit (title close button, confirmed) ends the app. */
    @Test
    public void p12LogoutAndExit() {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_logout));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class, loginIntent).setup();
        second.get().findViewById(R.id.btn_close).performClick();
        Dialog exit = awaitDialog(R.id.btn_confirm_confirm);
        exit.findViewById(R.id.btn_confirm_cancel).performClick();
        assertFalse(second.get().isFinishing());
        second.get().findViewById(R.id.btn_close).performClick();
        awaitDialog(R.id.btn_confirm_confirm).findViewById(R.id.btn_confirm_confirm).performClick();
        assertTrue(second.get().isFinishing());
        second.pause().stop().destroy();
    }

    // ---- helpers ----

    private Map<String, String> last(String action) {
        List<Map<String, String>> r = server.records(action);
        return r.get(r.size() - 1);
    }

    /** The newest showing dialog that holds {@code viewId} (a list reload may stack the order dialog over another). */
    private static Dialog awaitDialog(int viewId) {
        Dialog[] d = new Dialog[1];
        await("a dialog with view " + viewId, () -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0 && d[0] == null; i--) {
                if (shown.get(i).isShowing() && shown.get(i).findViewById(viewId) != null) d[0] = shown.get(i);
            }
            return d[0] != null;
        }, 10000);
        return d[0];
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static int adapterCount(RecyclerView rv) {
        return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    /** The order names (tv_rlmc) the dialog's list shows, joined by commas. */
    private static String shownOrders(Dialog list) {
        RecyclerView rv = list.findViewById(R.id.recycler_work_order_list);
        if (rv.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (sb.length() > 0) sb.append(',');
            sb.append(((TextView) rv.getChildAt(i).findViewById(R.id.tv_rlmc)).getText());
        }
        return sb.toString();
    }

    private static void clickFirstOrder(Dialog list) {
        RecyclerView rv = list.findViewById(R.id.recycler_work_order_list);
        await("orders in the dialog", () -> rv.getChildCount() > 0, 10000);
        rv.getChildAt(0).performClick();
    }
}
