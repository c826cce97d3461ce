package com.taldazo.tmr.app.ui.admin;

import static com.taldazo.tmr.app.testing.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.testing.AppTestSupport;
import com.taldazo.tmr.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")   // 明细三行都在屏上
public class WorkOrderActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start();
        synchronized (server) {   // R002 也排到一班，今天两张料单
            for (JsonElement e : server.data().getAsJsonArray("dietOrders")) {
                if ("R002".equals(e.getAsJsonObject().get("rlid").getAsString())) {
                    e.getAsJsonObject().addProperty("rlbc", "1");
                }
            }
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** 管理后台登录，点"日粮料单"打开工单页，等第一张料单的明细 */
    private WorkOrderActivity open(String vehicleNo) {
        RuntimeEnvironment.getApplication().getSharedPreferences("login_pref", Context.MODE_PRIVATE)
                .edit().putBoolean("login_type", true).commit();
        Intent login = AppTestSupport.login(server.baseUrl(), "admin", "admin888", vehicleNo);
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class, login).setup().get();
        ((ViewGroup) admin.findViewById(R.id.layout_capabilities)).getChildAt(0).performClick();
        Intent next = shadowOf(admin).getNextStartedActivity();
        assertEquals(WorkOrderActivity.class.getName(), next.getComponent().getClassName());
        WorkOrderActivity a = Robolectric.buildActivity(WorkOrderActivity.class, next).setup().get();
        await("first order's lines", () -> rows(a).getChildCount() == 3, 10000);
        return a;
    }

    private static RecyclerView rows(WorkOrderActivity a) {
        return a.findViewById(R.id.rv_detail_items);
    }

    private static String cell(WorkOrderActivity a, int row, int id) {
        return ((TextView) rows(a).getChildAt(row).findViewById(id)).getText().toString();
    }

    private static JsonObject line(StubServer server, String mxid) {
        for (JsonElement o : server.data().getAsJsonArray("dietOrders")) {
            for (JsonElement l : o.getAsJsonObject().getAsJsonArray("lines")) {
                if (mxid.equals(l.getAsJsonObject().get("mxid").getAsString())) return l.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void ordersLinesCheckReorderAndSave() {
        WorkOrderActivity a = open("1001");
        assertEquals("配方：泌乳牛配方", ((TextView) a.findViewById(R.id.tv_pfmc)).getText().toString());
        assertEquals("玉米青贮", cell(a, 0, R.id.tv_spmc));
        assertEquals("2000.00", cell(a, 1, R.id.tv_cutoff));
        assertEquals("3000.00", cell(a, 2, R.id.tv_cutoff));

        // 选第二张料单
        a.findViewById(R.id.btn_toggle_orders).performClick();
        RecyclerView orders = a.findViewById(R.id.rv_work_orders);
        await("order cards", () -> orders.getChildCount() == 2, 5000);
        orders.getChildAt(1).performClick();
        await("second order's lines", () -> rows(a).getChildCount() == 2
                && "燕麦草".equals(cell(a, 0, R.id.tv_spmc)), 10000);
        assertEquals("1200.00", cell(a, 1, R.id.tv_cutoff));

        // 勾第二行，重新计算截停：勾选的排前面
        rows(a).getChildAt(1).performClick();
        a.findViewById(R.id.btn_sort).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("reordered lines", () -> "干奶精料".equals(cell(a, 0, R.id.tv_spmc)), 5000);
        assertEquals("400.00", cell(a, 0, R.id.tv_cutoff));
        assertEquals("1200.00", cell(a, 1, R.id.tv_cutoff));

        // 保存：cpjg 带截停累计；替身记为已装，行被锁定
        a.findViewById(R.id.btn_info_upgrade).performClick();
        await("saved line locked", () -> rows(a).getChildCount() == 2
                && !((CheckBox) rows(a).getChildAt(1).findViewById(R.id.cb_checked)).isEnabled(), 10000);
        Map<String, String> sent = server.records("cpjg").get(0);
        assertEquals("M005", sent.get("mxid"));
        assertEquals(400.0, Double.parseDouble(sent.get("spsl")), 0.001);
        synchronized (server) {
            assertEquals("400.00", line(server, "M005").get("jgsl").getAsString());
        }
        assertTrue(((CheckBox) rows(a).getChildAt(1).findViewById(R.id.cb_checked)).isChecked());
        assertTrue(((CheckBox) rows(a).getChildAt(0).findViewById(R.id.cb_checked)).isEnabled());
    }

    @Test
    public void vehicleUserCannotSave() {
        WorkOrderActivity a = open("2001");   // 撒料车：vehicleType 1
        TextView save = a.findViewById(R.id.btn_info_upgrade);
        assertFalse(save.isEnabled());
        assertEquals("非作业区", save.getText().toString());
        rows(a).getChildAt(0).performClick();
        // 勾了行也能换料单
        a.findViewById(R.id.btn_toggle_orders).performClick();
        RecyclerView orders = a.findViewById(R.id.rv_work_orders);
        await("order cards", () -> orders.getChildCount() == 2, 5000);
        orders.getChildAt(1).performClick();
        await("second order's lines", () -> "燕麦草".equals(cell(a, 0, R.id.tv_spmc)), 10000);
        save.performClick();
        a.findViewById(R.id.btn_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertTrue(server.records("cpjg").isEmpty());
    }
}
