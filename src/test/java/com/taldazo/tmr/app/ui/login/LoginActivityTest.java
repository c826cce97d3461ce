package com.taldazo.tmr.app.ui.login;

import static com.taldazo.tmr.app.testing.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.api.TmrApiService;
import com.taldazo.tmr.app.core.ble.BleBackgroundService;
import com.taldazo.tmr.app.core.sync.FtpUploadService;
import com.taldazo.tmr.app.core.utils.DateUtil;
import com.taldazo.tmr.app.data.db.FeedWorkOrderDao;
import com.taldazo.tmr.app.data.db.FeedingOrderDao;
import com.taldazo.tmr.app.data.model.User;
import com.taldazo.tmr.app.testing.AppTestSupport;
import com.taldazo.tmr.app.ui.admin.AdminActivity;
import com.taldazo.tmr.app.ui.dashboard.DashboardActivity;
import com.taldazo.tmr.app.ui.main.MainActivity;
import com.taldazo.tmr.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/** 登录页 L1–L11，在替身服务器上经 LoginActivity 走一遍 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws IOException {
        server = new StubServer().start();
        app = RuntimeEnvironment.getApplication();
        TmrApiService.getInstance().setCurrentUser(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ==================== L1–L11 ====================

    @Test
    public void privacyConsent_rejectEndsApp_agreeOpensFormAndIsRemembered() {
        LoginActivity rejected = open();
        dialog().findViewById(R.id.btn_reject).performClick();
        assertTrue(rejected.isFinishing());
        assertEquals(BleBackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        LoginActivity a = open();
        Dialog privacy = dialog();
        Button agree = privacy.findViewById(R.id.btn_agree);
        assertFalse(agree.isEnabled());
        ((CheckBox) privacy.findViewById(R.id.cb_agree)).setChecked(true);
        agree.performClick();
        assertTrue(prefs().getBoolean("privacy_consented", false));
        assertEquals("精准饲喂", text(a, R.id.til_title_name));
        open();
        assertSame(privacy, dialog());
    }

    @Test
    public void serverSetting_savesUrlAndTestMode() {
        prefs().edit().putBoolean("privacy_consented", true).commit();
        menu(open(), R.id.bs_option_server_config);
        AlertDialog d = (AlertDialog) dialog();
        EditText url = find(d.getWindow().getDecorView(), EditText.class);
        assertFalse(url.isEnabled());
        find(d.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        url.setText(server.baseUrl());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(server.baseUrl(), prefs().getString("server_url", ""));
        assertTrue(prefs().getBoolean("test_mode", false));
        assertEquals(server.baseUrl(), TmrApiService.getBaseUrl());
    }

    @Test
    public void systemConfig_reachesTmrSettings_andShowsNotice() {
        AppTestSupport.prepareLogin(server.baseUrl(), true);
        prefs().edit().putString("keym", server.keyFor("101", "1001", "1")).commit();
        synchronized (server) {
            for (JsonElement e : server.data().getAsJsonArray("config")) {
                JsonObject row = e.getAsJsonObject();
                if (row.get("blmc").getAsString().equals("系统通知")) row.addProperty("blms", "今日检修");
            }
        }
        open();
        await("xtcs in tmr_settings", () -> "1.0.1".equals(settings().getString("app_version", "")), 10000);
        assertEquals("3", settings().getString("min_jump_time", ""));
        assertEquals("3", settings().getString("spread_ble", ""));
        await("system notice", () -> dialog() instanceof AlertDialog, 5000);
        assertEquals("今日检修", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void vehicleList_fillsDropdown_andSwitchedVehicleIsTheOneThatLogsIn() {
        AppTestSupport.prepareLogin(server.baseUrl(), true);
        prefs().edit().putString("vehicle_no", "1001").putString("vehicle_no_name", "1号搅拌车").commit();
        LoginActivity a = open();
        fill(a, "101", "123456");
        AutoCompleteTextView vehicle = a.findViewById(R.id.et_vehicle_no);
        vehicle.performClick();
        await("vehicle dropdown", () -> vehicle.getAdapter() != null, 10000);
        assertEquals(3, vehicle.getAdapter().getCount());
        assertEquals("2号撒料车", vehicle.getAdapter().getItem(1));

        menu(a, R.id.bs_option_vehicle);
        ((AlertDialog) dialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("2001", prefs().getString("vehicle_no", ""));
        assertEquals("2号撒料车", prefs().getString("vehicle_no_name", ""));
        // 下次登录用所选的撒料车
        assertEquals(1, ((User) loginThrough(a, "101", "123456").getSerializableExtra("user")).getVehicleType());
        assertEquals("2001", prefs().getString("vehicle_no", ""));
    }

    @Test
    public void login_savesCredentials_andOpensScreenOfVehicleType() {
        Intent next = AppTestSupport.login(server.baseUrl(), "101", "123456", "1001");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        User user = (User) next.getSerializableExtra("user");
        assertEquals(0, user.getVehicleType());
        assertEquals("101", prefs().getString("user_no", ""));
        assertEquals(user.getKey(), prefs().getString("keym", ""));
        assertFalse(user.getKey().isEmpty());
        assertEquals("127.0.0.1", settings().getString("scale_host", ""));
        assertEquals(1, ((User) AppTestSupport.login(server.baseUrl(), "101", "123456", "2001")
                .getSerializableExtra("user")).getVehicleType());
        assertEquals(2, ((User) AppTestSupport.login(server.baseUrl(), "101", "123456", "3001")
                .getSerializableExtra("user")).getVehicleType());
    }

    @Test
    public void offlineLogin_withServerDownAndCachedOrders_opensMain() {
        AppTestSupport.login(server.baseUrl(), "101", "123456", "2001");
        cacheTodaysFeedingOrders();
        String key = prefs().getString("keym", "");
        server.stop();

        Intent next = AppTestSupport.login(server.baseUrl(), "101", "123456", "2001");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(key, ((User) next.getSerializableExtra("user")).getKey());
    }

    @Test
    public void offlineLogin_notForAPasswordTheServerRefuses() {
        prefs().edit().putBoolean("remember", true).commit();
        AppTestSupport.login(server.baseUrl(), "101", "123456", "2001");
        cacheTodaysFeedingOrders();
        LoginActivity a = open();
        fill(a, "101", "000000");
        a.findViewById(R.id.btn_login).performClick();
        await("wrong password", () -> "登录失败: 用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void accountDeletion_clearsSavedLogin() {
        AppTestSupport.login(server.baseUrl(), "102", "654321", "1001");
        LoginActivity a = open();
        menu(a, R.id.bs_option_logout);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("account deleted", a::isFinishing, 10000);
        assertFalse(prefs().contains("user_no"));
        assertFalse(prefs().contains("keym"));
        assertNull(user("102"));
    }

    @Test
    public void changeAndForgotPassword_reachServer() {
        AppTestSupport.prepareLogin(server.baseUrl(), true);
        // the user who last logged in on this device
        prefs().edit().putString("user_no", "101").commit();
        LoginActivity a = open();
        a.findViewById(R.id.tv_change_password).performClick();
        idle();
        AlertDialog d = (AlertDialog) dialog();
        assertEquals("101", ((EditText) d.findViewById(R.id.et_dlg_user_no)).getText().toString());
        ((EditText) d.findViewById(R.id.et_dlg_old_pwd)).setText("000000");
        ((EditText) d.findViewById(R.id.et_dlg_new_pwd)).setText("abc&123");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("wrong old password", () -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertTrue(d.isShowing());
        ((EditText) d.findViewById(R.id.et_dlg_old_pwd)).setText("123456");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("password changed", () -> !d.isShowing(), 10000);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        synchronized (server) {
            assertEquals("abc&123", user("101").get("yhmm").getAsString());
        }

        a.findViewById(R.id.tv_forgot_password).performClick();
        await("forgot password reply", () -> "已通知管理员重置用户101的密码".equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void checkUpdateAndKanban_reachDownloadManager() {
        AppTestSupport.prepareLogin(server.baseUrl(), true);
        LoginActivity a = open();
        menu(a, R.id.bs_option_update);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        a.findViewById(R.id.btn_kb).performClick();
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(2, shadowOf(dm).getRequestCount());
        assertEquals("https://updates.example/update/app/app.apk", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
        assertEquals("http://update.example/update/app/kb.apk", shadowOf(shadowOf(dm).getRequest(1)).getUri().toString());
    }

    @Test
    public void qrDialog_opensAfterLogin() {
        AppTestSupport.prepareLogin(server.baseUrl(), true);
        LoginActivity before = open();
        before.findViewById(R.id.btn_qcode_toggle).performClick();
        assertEquals("当前应用未初始登录", ShadowToast.getTextOfLatestToast());

        AppTestSupport.login(server.baseUrl(), "101", "123456", "1001");
        open().findViewById(R.id.btn_qcode_toggle).performClick();
        Dialog qr = dialog();
        assertTrue(qr.isShowing());
        assertNotNull(qr.findViewById(R.id.iv_kanban_qr));
        qr.findViewById(R.id.iv_qr_close).performClick();
        assertFalse(qr.isShowing());
    }

    @Test
    public void privacyViewAndExit_endApp() {
        AppTestSupport.prepareLogin(server.baseUrl(), true);
        LoginActivity a = open();
        menu(a, R.id.bs_option_privacy);
        Dialog privacy = dialog();
        assertEquals(View.GONE, privacy.findViewById(R.id.cb_agree).getVisibility());
        Button close = privacy.findViewById(R.id.btn_agree);
        assertEquals("关闭", close.getText().toString());
        close.performClick();
        assertFalse(privacy.isShowing());

        menu(a, R.id.bs_option_exit);
        assertTrue(a.isFinishing());
        assertEquals(FtpUploadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(BleBackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    // ==================== 登录的规则 ====================

    @Test
    public void login_adminModeAndDashboardBox_andWrongPassword() {
        AppTestSupport.prepareLogin(server.baseUrl(), true);
        prefs().edit().putString("vehicle_no", "1001").commit();
        LoginActivity a = open();
        fill(a, "101", "654321");
        a.findViewById(R.id.btn_login).performClick();
        await("wrong password", () -> "登录失败: 用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()), 10000);

        a.findViewById(R.id.btn_admin_toggle).performClick();
        assertEquals(AdminActivity.class.getName(), loginThrough(a, "admin", "admin888").getComponent().getClassName());
        LoginActivity b = open();
        ((CheckBox) b.findViewById(R.id.cb_show_dashboard)).setChecked(true);
        assertEquals(DashboardActivity.class.getName(), loginThrough(b, "101", "123456").getComponent().getClassName());
    }

    @Test
    public void login_forcedUpdateAndDedicatedWifi_holdTheUser() {
        AppTestSupport.prepareLogin(server.baseUrl(), true);
        prefs().edit().putString("vehicle_no", "1001").commit();
        synchronized (server) {
            vehicle("1001").addProperty("version", "1.0.5");
            vehicle("2001").addProperty("cnet", "TMR-NET");
        }
        LoginActivity a = open();
        fill(a, "101", "123456");
        a.findViewById(R.id.btn_login).performClick();
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        await("forced update download", () -> shadowOf(dm).getRequestCount() == 1, 10000);
        assertNull(shadowOf(a).getNextStartedActivity());

        prefs().edit().putString("vehicle_no", "2001").commit();
        LoginActivity b = open();
        fill(b, "101", "123456");
        b.findViewById(R.id.btn_login).performClick();
        TextInputLayout pwd = b.findViewById(R.id.til_password);
        await("dedicated Wi-Fi gate", () -> "未接入专用网".equals(String.valueOf(pwd.getError())), 10000);
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    @Test
    public void login_vehicleUserNeedsGpsUnlessTestMode() {
        AppTestSupport.prepareLogin(server.baseUrl(), false);
        prefs().edit().putString("vehicle_no", "2001").putInt("vehicleType", 1).commit();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        LoginActivity a = open();
        fill(a, "101", "123456");
        a.findViewById(R.id.btn_login).performClick();
        assertEquals("GPS定位未开启", String.valueOf(((TextInputLayout) a.findViewById(R.id.til_password)).getError()));
        assertTrue(server.records("yhlz").isEmpty());

        prefs().edit().putBoolean("test_mode", true).commit();
        assertEquals(MainActivity.class.getName(), loginThrough(open(), "101", "123456").getComponent().getClassName());
    }

    // ==================== helpers ====================

    /** 启动登录页；onCreate 的权限申请不算作下一页 */
    /** 把今日饲喂单和牛舍明细存入本地库（离线登录所需） */
    private void cacheTodaysFeedingOrders() {
        boolean[] cached = new boolean[2];
        TmrApiService api = TmrApiService.getInstance();
        api.getfeedWorkOrders(DateUtil.getTodayString(), new TmrApiService.ApiWorkOrdersCallback<ArrayList<Map<String, Object>>>() {
            @Override public void onSuccess(ArrayList<Map<String, Object>> r) { new FeedWorkOrderDao(app).saveAll(r); cached[0] = true; }
            @Override public void onError(String m) {}
        });
        api.getFeedingOrders("0", new TmrApiService.ApiCallback<ArrayList<Map<String, Object>>>() {
            @Override public void onSuccess(ArrayList<Map<String, Object>> r) { new FeedingOrderDao(app).saveAll(r); cached[1] = true; }
            @Override public void onError(String m) {}
        });
        await("orders cached", () -> cached[0] && cached[1], 10000);
    }

    private LoginActivity open() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(a).clearNextStartedActivities();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("login_pref", Context.MODE_PRIVATE);
    }

    private SharedPreferences settings() {
        return app.getSharedPreferences("tmr_settings", Context.MODE_PRIVATE);
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String text(LoginActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void fill(LoginActivity a, String userNo, String password) {
        ((EditText) a.findViewById(R.id.et_user_no)).setText(userNo);
        ((EditText) a.findViewById(R.id.et_password)).setText(password);
    }

    /** 底部菜单的一项 */
    private static void menu(LoginActivity a, int option) {
        a.findViewById(R.id.btn_server_config).performClick();
        dialog().findViewById(option).performClick();
    }

    private static Intent loginThrough(LoginActivity a, String userNo, String password) {
        fill(a, userNo, password);
        a.findViewById(R.id.btn_login).performClick();
        Intent[] next = new Intent[1];
        await("next screen", () -> (next[0] = shadowOf(a).getNextStartedActivity()) != null, 10000);
        return next[0];
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T hit = find(((ViewGroup) root).getChildAt(i), type);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private JsonObject user(String yhbh) {
        return row("users", "yhbh", yhbh);
    }

    private JsonObject vehicle(String clbh) {
        return row("vehicles", "clbh", clbh);
    }

    private JsonObject row(String kind, String field, String value) {
        synchronized (server) {
            for (JsonElement e : server.data().getAsJsonArray(kind)) {
                if (e.getAsJsonObject().get(field).getAsString().equals(value)) return e.getAsJsonObject();
            }
            return null;
        }
    }
}
