package com.taldazo.tmr.app.ui.admin;

import static com.taldazo.tmr.app.testing.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.api.TmrApiService;
import com.taldazo.tmr.app.core.ble.BleBackgroundService;
import com.taldazo.tmr.app.testing.AppTestSupport;
import com.taldazo.tmr.app.ui.login.BleDeviceActivity;
import com.taldazo.tmr.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AdminActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** 管理后台模式（登录页 login_type）登录，进入 AdminActivity */
    private AdminActivity open() {
        RuntimeEnvironment.getApplication().getSharedPreferences("login_pref", Context.MODE_PRIVATE)
                .edit().putBoolean("login_type", true).commit();
        Intent next = AppTestSupport.login(server.baseUrl(), "admin", "admin888", "1001");
        assertEquals(AdminActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(AdminActivity.class, next).setup().get();
    }

    private static void clickFixedMenu(AdminActivity a, int index) {
        // 固定菜单项之间夹着分隔线
        ((ViewGroup) a.findViewById(R.id.layout_fixed_menu)).getChildAt(index * 2).performClick();
    }

    @Test
    public void drawerShowsUserAndServerMenusAndFixedMenusWork() {
        AdminActivity a = open();
        assertEquals("管理员", ((TextView) a.findViewById(R.id.tv_drawer_user_name)).getText().toString());
        assertEquals("管", ((TextView) a.findViewById(R.id.tv_avatar)).getText().toString());
        ViewGroup menus = a.findViewById(R.id.layout_dynamic_menu);
        await("server menus", () -> menus.getChildCount() == 3, 10000);
        assertEquals("饲喂报表", ((TextView) menus.getChildAt(0).findViewById(R.id.tv_menu_title)).getText().toString());
        menus.getChildAt(0).performClick();
        Intent link = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://reports.example/feeding", link.getDataString());

        // 设置：保存为登录页的服务器地址
        clickFixedMenu(a, 0);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(settings).getView();
        assertEquals(server.baseUrl(), input.getText().toString());
        input.setText("http://127.0.0.1:1");
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1:1", a.getSharedPreferences("login_pref", Context.MODE_PRIVATE)
                .getString("server_url", ""));
        assertEquals("http://127.0.0.1:1", TmrApiService.getBaseUrl());
        TmrApiService.setBaseUrl(server.baseUrl());   // 下次打开时应用保存的地址
        Robolectric.buildActivity(AdminActivity.class, a.getIntent()).create();
        assertEquals("http://127.0.0.1:1", TmrApiService.getBaseUrl());

        clickFixedMenu(a, 1);
        assertEquals(BleDeviceActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (app.getNextStoppedService() != null) { }
        clickFixedMenu(a, 3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(BleBackgroundService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void statisticsCountTodaysOrders() {
        synchronized (server) {
            for (JsonElement e : server.data().getAsJsonArray("dietOrders")) {
                JsonObject o = e.getAsJsonObject();
                if ("R001".equals(o.get("rlid").getAsString())) o.addProperty("rlzt", "下料完成");
                if ("R002".equals(o.get("rlid").getAsString())) o.addProperty("rlbc", "1");
            }
        }
        AdminActivity a = open();
        GridView grid = a.findViewById(R.id.gv_stats);
        await("statistics", () -> grid.getAdapter() != null, 10000);
        String[] expected = {"2", "1", "4.2t", "50%"};
        for (int i = 0; i < 4; i++) {
            TextView value = grid.getAdapter().getView(i, null, grid).findViewById(R.id.tv_stat_value);
            assertEquals(expected[i], value.getText().toString());
        }
    }
}
