// Starts the stand-ins and then the app under Robolectric (TmrApplication and the manifest's
// launcher activity), pointed at the stand-in server; prints what the screen shows and ends.
// Run: mvn -q -B test -Dtest=StartApp (see README, "Start the app").
package com.taldazo.tmr.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** 启动替身和应用，打印屏幕上的文字和按钮 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer().start();
        ScaleStub scale = new ScaleStub();
        LedListener led = new LedListener();
        try {
            server.pointVehiclesAt(scale.port(), led.port());
            System.out.println("stand-ins: server " + server.baseUrl() + ", scale 127.0.0.1:" + scale.port()
                    + ", LED 127.0.0.1:" + led.port());
            Application app = RuntimeEnvironment.getApplication();
            app.getSharedPreferences("login_pref", Context.MODE_PRIVATE).edit()
                    .putString("server_url", server.baseUrl()).commit();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView());
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (!d.isShowing()) continue;
                System.out.println("== dialog");
                print(d.getWindow().getDecorView());
            }
        } finally {
            led.close();
            scale.close();
            server.stop();
        }
    }

    private static void print(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String line = t.getText().toString().replace('\n', ' ');
            if (t.getHint() != null) line += " (" + t.getHint() + ")";
            if (!line.trim().isEmpty()) System.out.println("[" + v.getClass().getSimpleName() + "] " + line);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
