package com.taldazo.tmr.app.testing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.core.ble.BleDevice;
import com.taldazo.tmr.app.core.utils.LogUtil;
import com.taldazo.tmr.app.data.db.DbHelper;
import com.taldazo.tmr.app.ui.login.LoginActivity;
import com.taldazo.tmr.app.ui.main.MainActivity;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Test-only helpers shared by the screens' job tests: waiting on the app's threads, and login as the app does it. */
public final class AppTestSupport {

    private AppTestSupport() {}

    /** Runs the main looper until {@code cond} holds; fails after {@code timeoutMs}. */
    public static void await(String what, BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** As {@link #await}, with the main looper's clock kept up with real time, so delayed posts (coalesced UI updates, timers) run too. */
    public static void awaitClock(String what, BooleanSupplier cond, long timeoutMs) {
        long[] last = {System.currentTimeMillis()};
        await(what, () -> {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last[0])));
            last[0] = now;
            return cond.getAsBoolean();
        }, timeoutMs);
    }

    /** The next service intent the app started for {@code service} (with {@code action} if not null), skipping others. */
    public static Intent nextStartedService(Class<?> service, String action) {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(service.getName())
                    && (action == null || action.equals(i.getAction()))) return i;
        }
        throw new AssertionError("no start of " + service.getSimpleName() + " " + action);
    }

    /** The app's one database helper outlives a test: call first in a test that needs a fresh database. */
    public static void freshDatabase() {
        ReflectionHelpers.setStaticField(DbHelper.class, "instance", null);
    }

    /** Each test's app stops LogUtil's one instance in onTerminate: {@code TestTmrApplication} calls this before the next app starts. */
    public static void freshLog() {
        ReflectionHelpers.setStaticField(LogUtil.class, "instance", null);
    }

    /** Points the app at {@code baseUrl} as the login page's server setting saves it, with consent given and test mode set. */
    public static void prepareLogin(String baseUrl, boolean testMode) {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("login_pref", Context.MODE_PRIVATE).edit()
                .putString("server_url", baseUrl)
                .putBoolean("test_mode", testMode)
                .putBoolean("privacy_consented", true)
                .commit();
        // the LED screen's broadcasts go to this machine
        ctx.getSharedPreferences("tmr_settings", Context.MODE_PRIVATE).edit()
                .putString("led_broadcast_host", "127.0.0.1").commit();
    }

    /**
     * Logs in through LoginActivity (user, password, saved vehicle number) and returns the Intent
     * of the screen it starts, with its "user" extra.
     */
    public static Intent login(String baseUrl, String userNo, String password, String vehicleNo) {
        prepareLogin(baseUrl, true);
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("login_pref", Context.MODE_PRIVATE).edit()
                .putString("vehicle_no", vehicleNo).commit();
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = c.get();
        ((EditText) activity.findViewById(R.id.et_user_no)).setText(userNo);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        Intent[] next = new Intent[1];
        // LoginActivity's own permission request (no component) is passed over
        await("login to start the next screen", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && next[0].getComponent() != null, 10000);
        assertNotNull(next[0].getSerializableExtra("user"));
        c.pause().stop().destroy();
        return next[0];
    }

    /** Logs in as user 101 with vehicle 1001 and opens the screen it starts, MainActivity with ProcessingFragment. */
    public static ActivityController<MainActivity> openProcessing(String baseUrl) {
        return Robolectric.buildActivity(MainActivity.class, login(baseUrl, "101", "123456", "1001")).setup();
    }

    /** In ProcessingFragment's diet-order dialog picks the first order (R001) and confirms the zero check. */
    public static void pickFirstDietOrder() {
        awaitClock("diet-order list dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.recycler_work_order_list) != null
                && ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recycler_work_order_list))
                        .getAdapter().getItemCount() > 0, 10000);
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_work_order_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_confirm).performClick();
    }

    /**
     * FileProvider caches each authority's roots in a static map, but every Robolectric test has
     * its own app directories: call before a test shares a file so its roots are read afresh.
     */
    public static void resetFileProvider() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Starts an anonymous FTP server (Apache FtpServer) on a free port of 127.0.0.1 with {@code home}
     * as its root, and points the app at it: the host of login_pref server_url, tmr_settings ftp_port.
     */
    public static FtpServer startFtpServer(File home) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser anonymous = new BaseUser();
        anonymous.setName("anonymous");
        anonymous.setHomeDirectory(home.getAbsolutePath());
        anonymous.setAuthorities(Collections.singletonList(new WritePermission()));
        users.save(anonymous);
        factory.setUserManager(users);
        FtpServer server = factory.createServer();
        server.start();
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("login_pref", Context.MODE_PRIVATE).edit()
                .putString("server_url", "http://127.0.0.1:8080").commit();
        ctx.getSharedPreferences("tmr_settings", Context.MODE_PRIVATE).edit().putInt("ftp_port", port).commit();
        return server;
    }

    /** The beacon's GATT: battery 80 %, FF8C 00 19 05 3C 02 (25.5 ℃, 60.2 %), writable FF88. */
    public static BluetoothDevice beaconWithGatt(String address) {
        BluetoothGattService battery = new BluetoothGattService(
                BleDevice.UUID_IBEACONS_BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        battery.addCharacteristic(characteristic(BleDevice.UUID_IBEACONS_BATTERY_LEVEL, 80));
        BluetoothGattService ff80 = new BluetoothGattService(
                BleDevice.UUID_IBEACONS_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ff80.addCharacteristic(characteristic(BleDevice.UUID_IBEACONS_CURRENT_TEMP, 0x00, 0x19, 0x05, 0x3C, 0x02));
        ff80.addCharacteristic(characteristic(BleDevice.UUID_IBEACONS_SBMC_SERVICE));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(battery);
            shadowOf(gatt).addDiscoverableService(ff80);
        });
        return device;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int... value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        byte[] bytes = new byte[value.length];
        for (int i = 0; i < value.length; i++) bytes[i] = (byte) value[i];
        c.setValue(bytes);
        return c;
    }
}
