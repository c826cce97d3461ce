package com.taldazo.tmr.app.ui.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.data.db.BleRecord;
import com.taldazo.tmr.app.data.db.BleRecordDao;
import com.taldazo.tmr.app.testing.AppTestSupport;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TencentMapActivityTest {

    private ActivityController<TencentMapActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** B4: the page loads map.html and, once the page reports ready, gets today's points through updateData. */
    @Test
    public void b4_mapPageGetsTodaysPointsWhenReady() throws Exception {
        BleRecordDao dao = new BleRecordDao(RuntimeEnvironment.getApplication());
        dao.deleteAll();
        long now = System.currentTimeMillis();
        String[][] rows = {{"GPS_ONLY", null, "30.5", "120.5"}, {"88:3F:4A:00:00:01", "东门", "30.6", "120.6"},
                {"88:3F:4A:00:00:02", "无位置", "0", "0"}};
        for (String[] row : rows) {
            BleRecord r = new BleRecord();
            r.lydm = row[0];
            r.lymc = row[1];
            r.dwjd = row[2];
            r.dwwd = row[3];
            r.lysj = String.valueOf(now);
            r.createdAt = now - 1000;
            dao.insert(r);
        }
        // BeaconMapActivity's 地图轨迹 menu item starts it without extras.
        controller = Robolectric.buildActivity(TencentMapActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TencentMapActivity.class)).setup();
        WebView web = controller.get().findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("file:///android_asset/map.html", shadow.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        String page = new String(controller.get().getAssets().open("map.html").readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page.contains("window.Android.onMapReady()") && page.contains("function updateData(obj)"));

        Object bridge = shadow.getJavascriptInterface("Android");
        Method ready = bridge.getClass().getMethod("onMapReady");
        ready.setAccessible(true);
        ready.invoke(bridge);
        AppTestSupport.await("updateData to be evaluated", () -> shadow.getLastEvaluatedJavascript() != null, 5000);
        String js = shadow.getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("updateData(") && js.endsWith(")"));
        JSONObject data = new JSONObject(js.substring("updateData(".length(), js.length() - 1));
        assertEquals(30.5, data.getJSONArray("gps").getJSONObject(0).getDouble("lat"), 1e-9);
        assertEquals(1, data.getJSONArray("ble").length());
        assertEquals("东门", data.getJSONArray("ble").getJSONObject(0).getString("name"));
    }
}
