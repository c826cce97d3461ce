/*
 * Shows today's location records on a map page loaded from app assets into a WebView, and pushes
 * fresh data to it every ten seconds. The page starts the cycle by calling onMapReady on the
 * injected "Android" object, which runs refreshData. Each refreshData call reads records since
 * local midnight on a worker thread and builds a JSON object with "gps" and "ble" arrays. It
 * passes that object to the page's updateData function on the UI thread, then reposts itself on
 * the main-thread handler. onDestroy drops the pending repost.
 */
package com.taldazo.tmr.app.ui.beacon;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.data.db.BleRecord;
import com.taldazo.tmr.app.data.db.BleRecordDao;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TencentMapActivity extends AppCompatActivity {

    private static final String TAG = "TencentMap";
    private WebView webView;
    private BleRecordDao bleRecordDao;
    /**
     * Main-looper handler used only for the periodic refresh. refreshData clears it before
     * reposting, so at most one refresh is pending at a time.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private static final long REFRESH_INTERVAL = 10000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tencent_map);

        bleRecordDao = new BleRecordDao(this);
        webView = findViewById(R.id.webView);
        setupWebView();
        WebView.setWebContentsDebuggingEnabled(true);
        webView.loadUrl("file:///android_asset/map.html");
    }

    private void setupWebView() {
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // Exposed to page scripts as "Android". Its method runs on a WebView background thread, so
        // it posts refreshData to the UI thread, where the handler and webView are used.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void onMapReady() {
                Log.d(TAG, "JS map ready, sending data");
                runOnUiThread(() -> refreshData());
            }
        }, "Android");

        // Forwards page console output to logcat with its level and source line; returning true
        // marks each message as handled.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage msg) {
                Log.d(TAG, "JS[" + msg.messageLevel() + "]: " + msg.message()
                        + " (" + msg.lineNumber() + ")");
                return true;
            }
        });
    }

    private void refreshData() {
        // The database read and JSON building run off the UI thread. Only evaluateJavascript is
        // posted back, because WebView methods must be called on the UI thread.
        new Thread(() -> {
            try {
                String json = fetchTrajectoryJson();
                Log.d(TAG, "refreshData: " + json);
                // json is an object literal, so the script becomes a direct call such as
                // updateData({"gps":[...],"ble":[...]}).
                runOnUiThread(() -> webView.evaluateJavascript(
                        "updateData(" + json + ")", null));
            } catch (Exception e) {
                Log.e(TAG, "refresh error", e);
            }
        }).start();

        // Clearing pending callbacks before reposting keeps a single refresh chain, even when
        // onMapReady fires again while a refresh is already scheduled.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::refreshData, REFRESH_INTERVAL);
    }

    /**
     * Records are kept in the order getSince returns them. A record with a null lydm, or whose
     * lydm is neither "GPS_ONLY" nor starts with "88:3F", is left out.
     */
    private String fetchTrajectoryJson() throws Exception {
        long startOfDay = getTodayStartMillis();
        List<BleRecord> records = bleRecordDao.getSince(startOfDay);

        JSONArray gpsArr = new JSONArray();
        JSONArray bleArr = new JSONArray();

        for (BleRecord r : records) {
            if (r.lydm == null) continue;

            if ("GPS_ONLY".equals(r.lydm)) {
                double lat = parseCoord(r.dwjd);
                double lon = parseCoord(r.dwwd);
                // The point is dropped only when both values parse to 0 (missing, unparseable or
                // near zero); a single zero coordinate is kept.
                if (lat == 0 && lon == 0) continue;
                JSONObject obj = new JSONObject();
                obj.put("lat", lat);
                obj.put("lon", lon);
                gpsArr.put(obj);
            } else if (r.lydm.startsWith("88:3F")) {
                double lat = parseCoord(r.dwjd);
                double lon = parseCoord(r.dwwd);
                if (lat == 0 && lon == 0) continue;
                JSONObject obj = new JSONObject();
                obj.put("lat", lat);
                obj.put("lon", lon);
                obj.put("name", r.lymc != null ? r.lymc : r.lydm);
                bleArr.put(obj);
            }
        }

        JSONObject root = new JSONObject();
        root.put("gps", gpsArr);
        root.put("ble", bleArr);
        return root.toString();
    }

    /**
     * Midnight of the current day in the device's default time zone, as epoch milliseconds.
     */
    private long getTodayStartMillis() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Returns 0 for null, empty or unparseable text, and also for any value within 0.0001 of zero.
     * For example, "0.00005" gives 0 while "31.2" gives 31.2.
     */
    private double parseCoord(String value) {
        if (value == null || value.isEmpty()) return 0;
        try {
            double v = Double.parseDouble(value);
            return Math.abs(v) < 0.0001 ? 0 : v;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending refresh so the repost chain stops with the activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
