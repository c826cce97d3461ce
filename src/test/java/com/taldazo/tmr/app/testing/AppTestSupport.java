package com.taldazo.tmr.app.testing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.ui.login.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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

    /** Points the app at {@code baseUrl} as the login page's server setting saves it, with consent given and test mode set. */
    public static void prepareLogin(String baseUrl, boolean testMode) {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("login_pref", Context.MODE_PRIVATE).edit()
                .putString("server_url", baseUrl)
                .putBoolean("test_mode", testMode)
                .putBoolean("privacy_consented", true)
                .commit();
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
        await("login to start the next screen",
                () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null && next[0].hasExtra("user"), 10000);
        assertNotNull(next[0].getSerializableExtra("user"));
        c.pause().stop().destroy();
        return next[0];
    }
}
