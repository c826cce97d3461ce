/*
 * Shows a landscape, full-screen production board that finds producer devices on the local network
 * over UDP and draws one panel per producer. Three background threads receive heartbeats,
 * work-order replies and LED screen pushes, and each posts its decoded text to the main-thread
 * handler, so the producer map and the views are changed from the main thread. A heartbeat from an
 * unseen device, or from a known device at a new address, triggers a work-order request; the reply
 * fills that producer's panel and can bind the board to the producer whose jgcl equals the user's
 * vehicle number, after which other sources are dropped. A watchdog greys out producers that fall
 * silent and later removes them, and every change redraws the whole grid from the map. The screen
 * is kept on after a reply arrives and released once no producer has been heard recently.
 */
package com.taldazo.tmr.app.ui.dashboard;

import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.TmrApplication;
import com.taldazo.tmr.app.core.base.BaseActivity;
import com.taldazo.tmr.app.core.thread.TaskManager;
import com.taldazo.tmr.app.data.model.User;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * 生产看板
 * LAN直连发现生产端，接收工单响应和LED推送信息并实时展示。
 */
public class DashboardActivity extends BaseActivity {

    private static final String TAG = "DashboardActivity";

    /**
     * UDP ports: heartbeats are received on the first, requests go to the second, replies arrive
     * on the third (which is also the request's source port), and LED pushes are captured on the
     * fourth.
     */
    private static final int LAN_HB_PORT = 5007;
    private static final int LAN_REQ_PORT = 5008;
    private static final int LAN_RSP_PORT = 5009;
    private static final int LED_CAPTURE_PORT = 5015;

    private GridLayout gridPanels;
    private TextView tvCurrentTime;

    /**
     * Main-looper handler used both for the clock and watchdog timers and for moving packets from
     * listener threads onto the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();

    /**
     * Producers keyed by the device id taken from the heartbeat; the reply and LED paths find
     * entries by IP instead, with a linear scan over the values.
     */
    private final HashMap<String, ProducerInfo> producers = new HashMap<>();

    private User currentUser;
    private long lastBackPressMs;
    private boolean screenKeepOn = false;

    private WifiManager wifiManager;
    private WifiManager.MulticastLock multicastLock;
    private HeartbeatListener heartbeatListener;
    private WorkOrderListener workOrderListener;
    private LedCaptureListener ledCaptureListener;
    private DatagramSocket rspSocket;
    private Runnable watchdogRunnable;

    /**
     * Null until a work-order reply's jgcl matches the vehicle number; only
     * handleWorkOrderResponse assigns it, and nothing here resets it.
     */
    private String boundProducerIp = null;

    /**
     * One discovered producer: its latest address, the time of its last heartbeat, stale timing
     * for the watchdog, and the panel data it owns.
     */
    private static class ProducerInfo {
        String deviceId;
        String ipAddress;
        long lastHeartbeatMs;
        boolean stale;
        long staleStartMs;
        PanelData panelData;
    }

    /**
     * Text for one panel, with "--" as the placeholder for every field. The same instance stays
     * attached to its ProducerInfo and is handed to bind, so updating it and rebuilding refreshes
     * the screen.
     */
    private static class PanelData {
        String pfmc = "--";
        String rlrq = "--";
        String jhsl = "--";
        String jgcl = "--";
        String udpLine1 = "--";
        String udpLine2 = "--";
        String udpLine3 = "--";
        String udpLine4 = "--";
        boolean stale = false;
    }

    /**
     * Wraps one inflated panel layout; a new holder is created for each panel on every rebuild, so
     * none of them outlives the next rebuild.
     */
    private static class PanelViewHolder {
        final View panelRoot;
        final View leftLayout;
        final TextView tvPfmc, tvRlrq, tvJhsl, tvJgcl;
        final TextView tvUdp1, tvUdp2, tvUdp3, tvUdp4;
        private PanelData currentData;

        PanelViewHolder(View root) {
            this.panelRoot = root;
            this.leftLayout = root.findViewById(R.id.layout_panel_left);
            this.tvPfmc = root.findViewById(R.id.tv_pfmc);
            this.tvRlrq = root.findViewById(R.id.tv_rlrq);
            this.tvJhsl = root.findViewById(R.id.tv_jhsl);
            this.tvJgcl = root.findViewById(R.id.tv_jgcl);
            this.tvUdp1 = root.findViewById(R.id.tv_udp_line1);
            this.tvUdp2 = root.findViewById(R.id.tv_udp_line2);
            this.tvUdp3 = root.findViewById(R.id.tv_udp_line3);
            this.tvUdp4 = root.findViewById(R.id.tv_udp_line4);

            // The four left-hand fields stay on one line each because applyFontSizes sizes them by
            // character count rather than by wrapping.
            this.tvPfmc.setMaxLines(1);
            this.tvRlrq.setMaxLines(1);
            this.tvJhsl.setMaxLines(1);
            this.tvJgcl.setMaxLines(1);

            // Font sizes depend on the measured panel size, so they are recomputed after each
            // layout pass, including the first one after a panel is added to the grid.
            root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> applyFontSizes());
        }

        void bind(PanelData data) {
            this.currentData = data;
            // Stale panels use grey text and live panels use white; the same colour is used as the
            // base for the coloured second LED line.
            int tc = data.stale ? 0xFF666666 : 0xFFFFFFFF;

            tvPfmc.setText(data.pfmc);
            tvPfmc.setTextColor(tc);

            tvRlrq.setText(data.rlrq);
            tvRlrq.setTextColor(tc);

            // The two labels are prepended here, so they count toward the character length that
            // applyFontSizes measures.
            tvJhsl.setText("计划量: " + data.jhsl);
            tvJhsl.setTextColor(tc);

            tvJgcl.setText("生产区: " + data.jgcl);
            tvJgcl.setTextColor(tc);

            tvUdp1.setText(data.udpLine1);
            tvUdp1.setTextColor(tc);

            // The second LED line keeps the base colour but shows digits, '.' and '-' in red
            // through spans, which is why it gets no setTextColor call.
            tvUdp2.setText(colorDigits(data.udpLine2, tc));

            tvUdp3.setText(data.udpLine3);
            tvUdp3.setTextColor(tc);

            tvUdp4.setText(data.udpLine4);
            tvUdp4.setTextColor(tc);

            // Before the first layout the width is zero, so sizing is left to the layout listener.
            if (panelRoot.getWidth() > 0) {
                applyFontSizes();
            }
        }

        /**
         * Fits the left text to both the width and the height and scales the LED lines to a
         * quarter of the panel height. Example: leftW 400, totalH 400, zero top and bottom
         * padding, density 2 gives sidePadding 50, availW 300, and lineH (400 - 16) / 4 = 96; with
         * a longest string of 10 characters, szW = 300 / 10 * 1.15 = 34.5 and szH = 81.6, so the
         * left size is 34.5 px and the LED size is 400 / 4 * 0.70 = 70 px.
         */
        private void applyFontSizes() {
            int totalH = panelRoot.getHeight();
            int leftW = leftLayout.getWidth();
            if (totalH <= 0 || leftW <= 0) return;

            // The side padding is one eighth of the left column's own width on each side, reset on
            // every pass, so repeated layouts do not add up.
            int sidePadding = (int) (leftW * 0.125f);
            leftLayout.setPadding(sidePadding, leftLayout.getPaddingTop(), sidePadding, leftLayout.getPaddingBottom());

            int availW = leftW - sidePadding * 2;
            int lineH = (totalH - leftLayout.getPaddingTop() - leftLayout.getPaddingBottom() - dpToPx(panelRoot, 8)) / 4;
            if (lineH < 1) lineH = 1;

            String[] leftStrs = {
                    tvPfmc.getText().toString(),
                    tvRlrq.getText().toString(),
                    tvJhsl.getText().toString(),
                    tvJgcl.getText().toString()
            };
            // The floor of four characters stops very short text from being sized as if it were
            // wider.
            int maxLen = 4;
            for (String s : leftStrs) {
                if (s.length() > maxLen) maxLen = s.length();
            }

            float szW = (float) availW / Math.max(maxLen, 4) * 1.15f;
            float szH = lineH * 0.85f;
            float leftSize = Math.min(szW, szH);
            // The left size is clamped to between 12 and 48 px; the LED size only has a 12 px
            // floor.
            leftSize = Math.max(12f, Math.min(leftSize, 48f));

            tvPfmc.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, leftSize);
            tvRlrq.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, leftSize);
            tvJhsl.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, leftSize);
            tvJgcl.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, leftSize);

            float udpLineH = totalH / 4f;
            float udpSize = Math.max(12f, udpLineH * 0.70f);
            tvUdp1.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, udpSize);
            tvUdp2.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, udpSize);
            tvUdp3.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, udpSize);
            tvUdp4.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, udpSize);
        }

        /**
         * Rounds to the nearest pixel; 8 dp at density 1.5 gives 12 + 0.5, truncated to 12.
         */
        private static int dpToPx(View v, int dp) {
            float density = v.getResources().getDisplayMetrics().density;
            return (int) (dp * density + 0.5f);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window setup here runs before setContentView, as requestWindowFeature must.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        View decorView = getWindow().getDecorView();
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(flags);

        setContentView(R.layout.activity_dashboard);

        currentUser = (User) getIntent().getSerializableExtra("user");
        // Without a user the activity closes before any views or sockets exist, so onDestroy's
        // cleanup finds every field null.
        if (currentUser == null) {
            finish();
            return;
        }

        initViews();
        startTimeUpdater();
        startLanDiscovery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending post, stopping the clock loop and the watchdog and
        // dropping any packet handlers not yet run.
        handler.removeCallbacksAndMessages(null);
        stopLanDiscovery();
    }

    @Override
    public void onBackPressed() {
        long now = System.currentTimeMillis();
        // A second press within 2000 ms stops the BLE service and closes every activity in the
        // task; otherwise the time is recorded and a prompt is shown.
        if (now - lastBackPressMs < 2000) {
            TmrApplication.stopBleService(this);
            finishAffinity();
        } else {
            lastBackPressMs = now;
            Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
        }
    }

    private void initViews() {
        gridPanels = findViewById(R.id.grid_panels);
        tvCurrentTime = findViewById(R.id.tv_current_time);
        findViewById(R.id.btn_close).setOnClickListener(v -> finish());
    }

    /**
     * Reschedules itself every second on the main handler and runs until onDestroy clears the
     * handler.
     */
    private void startTimeUpdater() {
        updateCurrentTime();
        handler.postDelayed(this::startTimeUpdater, 1000);
    }

    private void updateCurrentTime() {
        // 24-hour hours, minutes and seconds in the device's default locale.
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        tvCurrentTime.setText(sdfTime.format(new Date()));
    }

    // ===================== LAN 发现 =====================

    private void startLanDiscovery() {
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            wifiManager = wm;
            if (wm != null) {
                // The multicast lock is not reference-counted, so the single release in the
                // cleanup paths frees it whatever the number of acquires.
                multicastLock = wm.createMulticastLock("tmr_dashboard_lock");
                multicastLock.setReferenceCounted(false);
                multicastLock.acquire();
            }
        } catch (Exception e) {
            Log.w(TAG, "获取MulticastLock失败", e);
        }

        // The heartbeat thread starts before the response socket is bound, which is why a bind
        // failure has to stop that thread and release the lock again.
        heartbeatListener = new HeartbeatListener();
        heartbeatListener.start();

        try {
            // The response socket is bound here on the main thread before WorkOrderListener
            // starts, because that thread reads this field rather than opening its own socket.
            rspSocket = new DatagramSocket(LAN_RSP_PORT);
        } catch (Exception e) {
            Log.e(TAG, "绑定响应端口失败 " + LAN_RSP_PORT, e);
            Toast.makeText(this, "网络端口绑定失败", Toast.LENGTH_SHORT).show();
            if (heartbeatListener != null) {
                heartbeatListener.running = false;
                heartbeatListener.closeSocket();
                heartbeatListener = null;
            }
            if (multicastLock != null) {
                multicastLock.release();
                multicastLock = null;
            }
            // After a bind failure no reply or LED listener and no watchdog are started.
            return;
        }
        workOrderListener = new WorkOrderListener();
        workOrderListener.start();

        ledCaptureListener = new LedCaptureListener();
        ledCaptureListener.start();

        startWatchdog();
        Log.i(TAG, "LAN发现已启动");
    }

    private void stopLanDiscovery() {
        if (heartbeatListener != null) {
            // running is cleared before each socket is closed, so the SocketException thrown by
            // the blocked receive ends that thread's loop instead of being retried.
            heartbeatListener.running = false;
            heartbeatListener.closeSocket();
            heartbeatListener = null;
        }
        if (workOrderListener != null) {
            workOrderListener.running = false;
            workOrderListener.closeSocket();
            workOrderListener = null;
        }
        if (ledCaptureListener != null) {
            ledCaptureListener.running = false;
            ledCaptureListener.closeSocket();
            ledCaptureListener = null;
        }
        if (rspSocket != null && !rspSocket.isClosed()) {
            rspSocket.close();
            rspSocket = null;
        }
        if (multicastLock != null) {
            multicastLock.release();
            multicastLock = null;
        }
        handler.removeCallbacks(watchdogRunnable);
    }

    // ===================== 心跳监听线程 =====================
    private class HeartbeatListener extends Thread {
        private DatagramSocket socket;
        volatile boolean running = true;

        void closeSocket() {
            if (socket != null && !socket.isClosed()) socket.close();
        }

        @Override
        public void run() {
            try {
                socket = new DatagramSocket(LAN_HB_PORT);
                Log.i(TAG, "心跳监听已启动，端口: " + LAN_HB_PORT);
                // Heartbeats longer than 256 bytes are truncated to the buffer. The buffer is
                // reused, which is fine because each packet is copied into a String before the
                // next receive.
                byte[] buf = new byte[256];
                while (running) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        socket.receive(packet);
                        String msg = new String(packet.getData(), 0, packet.getLength(), "UTF-8").trim();
                        // Only messages with this prefix count; the rest of the message is the
                        // device id, and the sender's address becomes the producer's IP.
                        if (msg.startsWith("TMR:PRODUCER:")) {
                            String deviceId = msg.substring("TMR:PRODUCER:".length());
                            String sourceIp = packet.getAddress().getHostAddress();
                            handler.post(() -> onHeartbeat(deviceId, sourceIp));
                        }
                    } catch (SocketException e) {
                        // A socket error while still running is ignored and receiving continues;
                        // once running is false it ends the loop. Other exceptions leave the loop
                        // for the outer catch.
                        if (running) continue;
                        break;
                    }
                }
                socket.close();
            } catch (Exception e) {
                Log.e(TAG, "心跳监听异常", e);
            }
        }
    }

    /**
     * Runs on the main thread. It filters the heartbeat, creates or refreshes the producer entry,
     * and sends a work-order request when the device is new or has changed address.
     */
    private void onHeartbeat(String deviceId, String sourceIp) {
        String expectedJgcl = currentUser.getVehicleNo();

        // 绑定后只允许绑定的生产端心跳
        if (expectedJgcl != null && !expectedJgcl.isEmpty()) {
            // Once bound, heartbeats from any other address are dropped before they can refresh or
            // add an entry.
            if (boundProducerIp != null && !boundProducerIp.equals(sourceIp)) {
                return;
            }
        }

        // 未绑定时，忽略已知 jgcl 与车号不符的生产端
        if (expectedJgcl != null && !expectedJgcl.isEmpty() && boundProducerIp == null) {
            // Before binding, a known producer whose jgcl is non-empty and differs from the
            // vehicle number is ignored, so its last heartbeat time is not updated and the
            // watchdog eventually removes it.
            synchronized (producers) {
                ProducerInfo existing = producers.get(deviceId);
                if (existing != null && existing.panelData != null
                        && !existing.panelData.jgcl.isEmpty()
                        && !existing.panelData.jgcl.equals(expectedJgcl)) {
                    return;
                }
            }
        }

        boolean isNewProducer;
        synchronized (producers) {
            ProducerInfo info = producers.get(deviceId);
            if (info == null) {
                info = new ProducerInfo();
                info.deviceId = deviceId;
                info.ipAddress = sourceIp;
                info.lastHeartbeatMs = System.currentTimeMillis();
                info.panelData = new PanelData();
                producers.put(deviceId, info);
                isNewProducer = true;
                Log.i(TAG, "发现新生产端: " + deviceId + " @ " + sourceIp);
            } else {
                long prevMs = info.lastHeartbeatMs;
                info.lastHeartbeatMs = System.currentTimeMillis();
                // A heartbeat clears the stale flags on the producer, but its panel stays grey
                // until the next watchdog pass or work-order reply.
                info.stale = false;
                info.staleStartMs = 0;
                isNewProducer = !sourceIp.equals(info.ipAddress);
                if (isNewProducer) {
                    info.ipAddress = sourceIp;
                }
                Log.i(TAG, "心跳更新: " + deviceId + " 间隔=" + (System.currentTimeMillis() - prevMs) + "ms");
            }
        }

        if (isNewProducer) {
            // The request is sent on a TaskManager thread rather than the main thread, since it
            // performs socket I/O.
            TaskManager.getInstance().submit(() -> sendWorkOrderRequest(sourceIp), "dashboardReq", TaskManager.Priority.NORMAL);
        }
    }

    private void sendWorkOrderRequest(String targetIp) {
        // If discovery failed to bind, or the socket is already closed, no request is sent.
        if (rspSocket == null || rspSocket.isClosed()) return;
        try {
            String query = "!@TMR_WO_REQ#@!";
            byte[] data = query.getBytes("UTF-8");
            DatagramPacket pkt = new DatagramPacket(data, data.length,
                    InetAddress.getByName(targetIp), LAN_REQ_PORT);
            // Sent from the socket bound to the response port, so the request's source port is
            // that port.
            rspSocket.send(pkt);
        } catch (Exception e) {
            Log.w(TAG, "发送工单请求失败", e);
        }
    }

    // ===================== 响应接收线程 =====================
    private class WorkOrderListener extends Thread {
        volatile boolean running = true;

        void closeSocket() {
            if (rspSocket != null && !rspSocket.isClosed()) rspSocket.close();
        }

        @Override
        public void run() {
            // Replies may be up to 8192 bytes; longer datagrams are cut to the buffer length.
            byte[] buf = new byte[8192];
            while (running) {
                try {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    rspSocket.receive(packet);
                    String msg = new String(packet.getData(), 0, packet.getLength(), "UTF-8").trim();
                    String prefix = "!@TMR_WO_RSP#@!";
                    if (msg.startsWith(prefix)) {
                        // skip the prefix and the character following it
                        String json = msg.substring(prefix.length() + 1);
                        String sourceIp = packet.getAddress().getHostAddress();
                        handler.post(() -> handleWorkOrderResponse(sourceIp, json));
                    }
                } catch (SocketException e) {
                    if (running) continue;
                    break;
                } catch (Exception e) {
                    Log.w(TAG, "响应监听异常", e);
                }
            }
        }
    }

    /**
     * Fills the matching producer's panel from the reply's JSON, falls back to a second key when a
     * field is empty, and may bind the board to this producer. Any parse or lookup error is caught
     * and logged, leaving the panel unchanged from that point on.
     */
    private void handleWorkOrderResponse(String sourceIp, String json) {
        try {
            ProducerInfo info = null;
            for (ProducerInfo p : producers.values()) {
                if (p.ipAddress.equals(sourceIp)) {
                    info = p;
                    break;
                }
            }
            if (info == null) {
                Log.w(TAG, "收到响应但未找到生产端 " + sourceIp);
                return;
            }

            // A reply from an address with no producer entry is dropped above, so replies are only
            // accepted after a heartbeat from that address.
            JsonObject obj = gson.fromJson(json, JsonObject.class);
            if (obj == null) {
                Log.w(TAG, "响应JSON解析为空");
                return;
            }

            PanelData data = info.panelData;
            // getJsonString returns "" for a missing or JSON-null key, which is what triggers the
            // fallbacks; for example, an empty jgcl with scq "A1" gives jgcl "A1".
            data.pfmc = getJsonString(obj, "pfmc");
            if (data.pfmc.isEmpty()) {
                data.pfmc = getJsonString(obj, "rlmc");
            }
            data.rlrq = getJsonString(obj, "rlrq");
            data.jhsl = getJsonString(obj, "jhsl");
            data.jgcl = getJsonString(obj, "jgcl");
            if (data.jgcl.isEmpty()) {
                data.jgcl = getJsonString(obj, "scq");
            }
            data.stale = false;
            info.stale = false;

            // 工单的 jgcl 与 vehicleNo 匹配时绑定该生产端
            String expectedJgcl = currentUser.getVehicleNo();
            // Binding happens only once, only when a vehicle number is set, and only when the
            // reply's jgcl matches it exactly; removeAllButBound then drops every entry at another
            // address.
            if (expectedJgcl != null && !expectedJgcl.isEmpty()
                    && boundProducerIp == null
                    && data.jgcl.equals(expectedJgcl)) {
                boundProducerIp = sourceIp;
                removeAllButBound();
                Log.i(TAG, "生产端已绑定: " + sourceIp
                        + " jgcl=" + data.jgcl + " == vehicleNo=" + expectedJgcl);
            }

            Log.i(TAG, "收到工单响应: " + sourceIp + " pfmc=" + data.pfmc + " jhsl=" + data.jhsl);

            rebuildPanelsFromProducers();
            // Any accepted reply keeps the screen on until the watchdog finds every producer
            // silent.
            setScreenKeepOn(true);
        } catch (Exception e) {
            Log.e(TAG, "解析工单响应失败", e);
        }
    }

    // ===================== LED 捕获 =====================
    private class LedCaptureListener extends Thread {
        private DatagramSocket socket;
        volatile boolean running = true;

        void closeSocket() {
            if (socket != null && !socket.isClosed()) socket.close();
        }

        @Override
        public void run() {
            try {
                socket = new DatagramSocket(LED_CAPTURE_PORT);
                Log.i(TAG, "屏推捕获已启动，端口: " + LED_CAPTURE_PORT);
                // LED pushes are decoded as GBK, not UTF-8, and are cut to 1024 bytes.
                byte[] buf = new byte[1024];
                while (running) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        socket.receive(packet);
                        String content = new String(packet.getData(), 0, packet.getLength(), "GBK").trim();
                        String from = packet.getAddress().getHostAddress();
                        handler.post(() -> onLedPushCaptured(from, content));
                    } catch (SocketException e) {
                        if (running) continue;
                        break;
                    }
                }
                socket.close();
            } catch (Exception e) {
                Log.e(TAG, "屏推捕获异常", e);
            }
        }
    }

    /**
     * Stores up to four text lines from an LED push into the sending producer's panel. Pushes from
     * unknown addresses are dropped, and once bound, pushes from any other address are dropped
     * too.
     */
    private void onLedPushCaptured(String fromIp, String content) {
        String expectedJgcl = currentUser.getVehicleNo();
        if (expectedJgcl != null && !expectedJgcl.isEmpty()) {
            if (boundProducerIp != null && !boundProducerIp.equals(fromIp)) {
                return;
            }
        }

        synchronized (producers) {
            ProducerInfo info = null;
            for (ProducerInfo p : producers.values()) {
                if (p.ipAddress.equals(fromIp)) { info = p; break; }
            }
            if (info == null) return;

            if (content.startsWith("!#001") && content.endsWith("$$")) {
                String body = content.substring(5, content.length() - 2);
                String[] lines = body.split("%r");
                PanelData data = info.panelData;
                // All four lines are reset first so a push with fewer lines clears the older ones;
                // lines past the fourth are ignored.
                data.udpLine1 = "--";
                data.udpLine2 = "--";
                data.udpLine3 = "--";
                data.udpLine4 = "--";
                if (lines.length > 0) data.udpLine1 = cleanLine(lines[0]);
                if (lines.length > 1) data.udpLine2 = cleanLine(lines[1]);
                if (lines.length > 2) data.udpLine3 = cleanLine(lines[2]);
                if (lines.length > 3) data.udpLine4 = cleanLine(lines[3]);
            }
        }
        rebuildPanelsFromProducers();
    }

    /**
     * Blank or null lines show the "--" placeholder, and other lines lose surrounding whitespace.
     */
    private String cleanLine(String line) {
        if (line == null || line.trim().isEmpty()) return "--";
        return line.trim();
    }

    /**
     * Collects the panels to show and redraws the grid. Before binding with a vehicle number set,
     * only panels whose jgcl equals it are shown; otherwise every entry is shown. The order
     * follows HashMap iteration.
     */
    private void rebuildPanelsFromProducers() {
        ArrayList<PanelData> panels = new ArrayList<>();
        String expectedJgcl = currentUser != null ? currentUser.getVehicleNo() : null;
        boolean onlyMatchJgcl = expectedJgcl != null && !expectedJgcl.isEmpty();

        synchronized (producers) {
            for (ProducerInfo info : producers.values()) {
                if (info.panelData == null) continue;
                if (onlyMatchJgcl && boundProducerIp == null && !expectedJgcl.equals(info.panelData.jgcl)) continue;
                panels.add(info.panelData);
            }
        }

        // With nothing to show, a single placeholder panel of "--" fields is drawn so the screen
        // is never empty.
        if (panels.isEmpty()) {
            Log.d(TAG, "暂无生产端数据，显示空面板");
            ArrayList<PanelData> dummy = new ArrayList<>();
            dummy.add(new PanelData());
            buildPanels(dummy);
        } else {
            Log.d(TAG, "重建面板: " + panels.size() + " 个生产端");
            buildPanels(panels);
        }
    }

    /**
     * Clears and refills the grid: one full-width column for one or two panels, and two columns of
     * equal-weight cells for three or more.
     */
    private void buildPanels(ArrayList<PanelData> panels) {
        gridPanels.removeAllViews();
        int count = panels.size();

        if (count <= 2) {
            gridPanels.setColumnCount(1);
            gridPanels.setRowCount(count);
            for (int i = 0; i < count; i++) {
                View root = getLayoutInflater().inflate(R.layout.dashboard_panel_item, gridPanels, false);
                GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                lp.width = GridLayout.LayoutParams.MATCH_PARENT;
                lp.height = 0;
                lp.rowSpec = GridLayout.spec(i, GridLayout.FILL, 1f);
                lp.columnSpec = GridLayout.spec(0, GridLayout.FILL, 1f);
                lp.setMargins(8, 8, 8, 8);
                root.setLayoutParams(lp);

                PanelViewHolder ph = new PanelViewHolder(root);
                ph.bind(panels.get(i));
                gridPanels.addView(root);
            }
        } else {
            // Rows round up: 5 panels give 3 rows, with panels at cells (0,0), (0,1), (1,0), (1,1)
            // and (2,0).
            int rows = (count + 1) / 2;
            gridPanels.setColumnCount(2);
            gridPanels.setRowCount(rows);
            for (int i = 0; i < count; i++) {
                View root = getLayoutInflater().inflate(R.layout.dashboard_panel_item, gridPanels, false);
                GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                lp.width = 0;
                lp.height = 0;
                lp.rowSpec = GridLayout.spec(i / 2, GridLayout.FILL, 1f);
                lp.columnSpec = GridLayout.spec(i % 2, GridLayout.FILL, 1f);
                lp.setMargins(4, 4, 4, 4);
                root.setLayoutParams(lp);

                PanelViewHolder ph = new PanelViewHolder(root);
                ph.bind(panels.get(i));
                gridPanels.addView(root);
            }
            // With an odd count, the empty last cell gets a black view so that row keeps two equal
            // columns; with 5 panels it goes at (2,1).
            if (count % 2 != 0) {
                int row = count / 2;
                View blackFill = new View(gridPanels.getContext());
                blackFill.setBackgroundColor(0xFF000000);
                GridLayout.LayoutParams flp = new GridLayout.LayoutParams();
                flp.width = 0;
                flp.height = 0;
                flp.rowSpec = GridLayout.spec(row, GridLayout.FILL, 1f);
                flp.columnSpec = GridLayout.spec(1, GridLayout.FILL, 1f);
                flp.setMargins(4, 4, 4, 4);
                blackFill.setLayoutParams(flp);
                gridPanels.addView(blackFill);
            }
        }
    }

    // ===================== 看门狗 & 息屏 =====================
    private static final long WATCHDOG_INTERVAL_MS = 5000;
    /**
     * A producer unheard for over 15 s is marked stale and is removed once it has been stale for
     * over 30 s. With checks every 5 s, removal comes between about 50 and 55 s after the last
     * heartbeat.
     */
    private static final long STALE_THRESHOLD_MS = 15000;
    private static final long PURGE_THRESHOLD_MS = 30000;

    /**
     * Re-posts itself after each run, so checks repeat every 5 s from when discovery starts until
     * the handler's callbacks are removed.
     */
    private void startWatchdog() {
        watchdogRunnable = () -> {
            checkStaleProducers();
            handler.postDelayed(watchdogRunnable, WATCHDOG_INTERVAL_MS);
        };
        handler.postDelayed(watchdogRunnable, WATCHDOG_INTERVAL_MS);
    }

    /**
     * Updates stale flags on each producer and on its panel, removes long-stale entries, redraws,
     * and lets the screen turn off when no producer is fresh.
     */
    private void checkStaleProducers() {
        long now = System.currentTimeMillis();
        // Stays true when the map is empty or every entry is stale, and becomes false as soon as
        // one producer was heard within the threshold.
        boolean allGone = true;

        Iterator<Map.Entry<String, ProducerInfo>> it = producers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ProducerInfo> entry = it.next();
            ProducerInfo info = entry.getValue();
            long gap = now - info.lastHeartbeatMs;

            if (gap > STALE_THRESHOLD_MS) {
                if (!info.stale) {
                    info.stale = true;
                    // The stale start is recorded only on the first stale pass, so the purge timer
                    // runs from when staleness was first seen, not from the last heartbeat.
                    info.staleStartMs = now;
                }
                if (info.panelData != null) info.panelData.stale = true;

                long staleDuration = now - info.staleStartMs;
                if (staleDuration > PURGE_THRESHOLD_MS) {
                    it.remove();
                    Log.i(TAG, "生产端已离线移除: " + info.deviceId);
                }
            } else {
                info.stale = false;
                info.staleStartMs = 0;
                if (info.panelData != null) info.panelData.stale = false;
                allGone = false;
            }
        }

        rebuildPanelsFromProducers();

        if (allGone) {
            setScreenKeepOn(false);
        }
    }

    /**
     * Keeps only entries whose address equals the bound IP; boundProducerIp must already be set
     * before this is called.
     */
    private void removeAllButBound() {
        Iterator<Map.Entry<String, ProducerInfo>> it = producers.entrySet().iterator();
        while (it.hasNext()) {
            if (!boundProducerIp.equals(it.next().getValue().ipAddress)) {
                it.remove();
            }
        }
        rebuildPanelsFromProducers();
    }

    /**
     * Keeping the screen on also reapplies the immersive full-screen flags; turning it off only
     * clears the keep-on flag.
     */
    private void setScreenKeepOn(boolean keepOn) {
        screenKeepOn = keepOn;
        if (keepOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            View decorView = getWindow().getDecorView();
            int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(flags);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Returns "" for a null object, a missing key, or a JSON null; any other value is read through
     * Gson's getAsString.
     */
    private String getJsonString(JsonObject obj, String key) {
        if (obj != null && obj.has(key) && !obj.get(key).isJsonNull()) {
            return obj.get(key).getAsString();
        }
        return "";
    }

    /**
     * Colours the whole string with the base colour, then puts a red span over each digit, '.' and
     * '-'; for "T 36.5" only "36.5" turns red. A null text becomes "--", which is itself shown
     * red.
     */
    private static CharSequence colorDigits(String text, int baseColor) {
        SpannableString ss = new SpannableString(text != null ? text : "--");
        ForegroundColorSpan defaultSpan = new ForegroundColorSpan(baseColor);
        ss.setSpan(defaultSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int digitColor = 0xFFE53935;
        for (int i = 0; i < ss.length(); i++) {
            char c = ss.charAt(i);
            if (Character.isDigit(c) || c == '.' || c == '-') {
                ss.setSpan(new ForegroundColorSpan(digitColor), i, i + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return ss;
    }
}
