/*
 * A singleton that turns display text into GBK bytes and delivers it to an LED screen, and that
 * also runs two daemon threads for LAN presence and remote requests. Pushes pass a per-kind time
 * gate under ledLock, then go out by Bluetooth (BT mode only) and as a TaskManager task that runs
 * sendUdp. setLedConfig must run first; until ledUrl is set, every push returns early. ledLock
 * guards the mode, the BT client, the session flag and the gate timestamps, while workOrderLock
 * guards the map that the request thread turns into JSON. The volatile lanRunning flag, set by
 * startLanService and cleared by stopLanService or release, is what both loops poll.
 */
package com.taldazo.tmr.app.core.led;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.taldazo.tmr.app.TmrApplication;
import com.taldazo.tmr.app.core.thread.TaskManager;
import com.taldazo.tmr.app.core.utils.LogUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Map;
import java.util.Objects;

/**
 * LED 推送与局域网广播管理器（单例）。
 *
 * <h3>一、职责</h3>
 * 负责 LED 屏内容推送，同时维护局域网控制通道：
 * LED 推送端口 5005、广播端口 5015、LAN 心跳端口 5007、工单查询端口 5008。
 *
 * <h3>二、发送模式</h3>
 * UDP 模式下单播到 LED IP:端口（默认 5005）；无论 UDP 还是 BT 模式，
 * 都会再广播到 255.255.255.255:5015。BT 模式下另经蓝牙客户端发送。
 *
 * <h3>三、限流策略</h3>
 * - 普通推送 1s 间隔（sendLedPush）。
 * - 优先推送 200ms 间隔（sendLedPushPriority），两者间隔各自独立追踪。
 *
 * <h3>四、局域网服务（startLanService）</h3>
 * - 心跳广播 TMR:PRODUCER:deviceId → 255.255.255.255:5007（5 秒间隔）；
 *   deviceId 取本机首个已启用非回环网卡的 MAC，取不到时为 UNKNOWN。
 * - 工单查询监听 UDP 5008：收到"!@TMR_WO_REQ#@!"回复当前工单 JSON；
 *   收到"!@CLOSE#@!"触发关闭回调（closeRequestListener），回复 !@CLOSE_SUCCESS#@!
 *   或 !@CLOSE_FAILURE#@!。
 *
 * <h3>五、线程约束</h3>
 * UDP 发送经 TaskManager 异步执行；同步发送（sendLedPushPrioritySync）在调用线程
 * 阻塞等待 BT 写入并短暂等待 UDP，不可在主线程调用。
 *
 * <h3>六、生命周期</h3>
 * 应用启动时调用 {@link #startLanService()}，退出时调用 {@link #release()}
 * （发送 EQ001S0@ 命令，停止 LAN 服务，关闭 LED 通道并释放资源）。
 */
public class LedPushManager {

    private static final String TAG = "LedPushManager";
    private static final int LED_BROADCAST_PORT = 5015;
    private static final int LAN_HEARTBEAT_PORT = 5007;
    private static final int LAN_REQ_PORT = 5008;
    private static final int HEARTBEAT_INTERVAL_MS = 5000;
    private static final long LED_PUSH_PRIORITY_INTERVAL = 200;
    private static final long LED_PUSH_MIN_INTERVAL = 1000;
    /**
     * Sends per bright-retry round: the first goes out on the next main-loop turn and the rest
     * follow one second apart, so a round lasts about five seconds.
     */
    private static final int LED_BRIGHT_MAX_SENDS = 6;
    private static final long LED_BRIGHT_RETRY_INTERVAL_MS = 1000;

    /**
     * volatile is what makes the double-checked locking in getInstance work, so no thread sees a
     * half-built instance.
     */
    private static volatile LedPushManager instance;

    /**
     * Held wherever ledMode, ledBtClient, sessionInitialized or the two push timestamps are read
     * or changed.
     */
    private final Object ledLock = new Object();
    private DatagramSocket ledSocket;
    private String ledUrl;
    /**
     * Kept at 5005 unless setLedConfig gets a positive port.
     */
    private int ledPort = 5005;
    private long lastLedPushTime = 0;
    private long lastPriorityPushTime = 0;
    /**
     * Bound to the main looper, so bright retries and the sendLedPushPriority calls they make run
     * on the main thread.
     */
    private final Handler ledHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the pending retry runnable so it can be removed; null when no round is running.
     */
    private Runnable brightRetryRunnable;
    private Context appContext;
    private LedBtClient ledBtClient;

    private enum LedMode {
        UDP,
        BT
    }

    private LedMode ledMode = LedMode.UDP;

    // LAN 服务
    private final String deviceId;
    /**
     * Written by the caller's thread and polled by both LAN threads, hence volatile.
     */
    private volatile boolean lanRunning = false;
    private DatagramSocket heartbeatSocket;
    private DatagramSocket reqSocket;
    private Thread heartbeatThread;
    private Thread reqListenerThread;
    private final Object workOrderLock = new Object();
    private Map<String, Object> currentWorkOrder;
    private final Gson gson = new Gson();

    // 关闭事件监听
    private OnCloseRequestListener closeRequestListener;

    /**
     * 远程关闭请求监听器
     */
    public interface OnCloseRequestListener {
        /**
         * Runs on a TaskManager thread; returning true sends the success reply, and returning
         * false (or having no listener) sends the failure reply.
         */
        boolean onCloseRequest();
    }

    public static LedPushManager getInstance() {
        if (instance == null) {
            synchronized (LedPushManager.class) {
                if (instance == null) {
                    instance = new LedPushManager();
                }
            }
        }
        return instance;
    }

    /**
     * 拼装 LED 显示命令：!#001 + 各行（以 %r 分隔，第三行为空时省略）+ $$
     */
    public static String formatLedLine(String line1, String line2, String line3) {
        // Example: ("A","B",null) gives "!#001A%rB$$", and ("A","B","C") gives "!#001A%rB%rC$$".
        StringBuilder builder = new StringBuilder("!#001");
        builder.append(line1);
        builder.append("%r");
        builder.append(line2);
        if (line3 != null && !line3.isEmpty()) {
            builder.append("%r");
            builder.append(line3);
        }
        return builder.append("$$").toString();
    }

    /**
     * Runs once, inside getInstance, so deviceId is fixed for the life of the process.
     */
    private LedPushManager() {
        // 取本机首个已启用非回环网卡的 MAC（大写十六进制，无分隔符）
        String mac = "UNKNOWN";
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                while (interfaces.hasMoreElements()) {
                    NetworkInterface ni = interfaces.nextElement();
                    if (!ni.isLoopback() && ni.isUp()) {
                        byte[] hardwareAddress = ni.getHardwareAddress();
                        if (hardwareAddress != null && hardwareAddress.length > 0) {
                            StringBuilder builder = new StringBuilder();
                            for (byte b : hardwareAddress) {
                                // %02X prints a byte as two unsigned hex digits, so bytes 0x0A and
                                // 0xFF become "0AFF".
                                builder.append(String.format("%02X", b));
                            }
                            mac = builder.toString();
                            // The first matching interface in enumeration order wins.
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // mac is only assigned once the whole string is built, so a failure leaves "UNKNOWN"
            // and never a partial address.
            Log.w(TAG, "获取MAC地址失败", e);
        }
        this.deviceId = mac;
    }

    /**
     * 注册远程关闭请求监听
     */
    public void setOnCloseRequestListener(OnCloseRequestListener listener) {
        this.closeRequestListener = listener;
    }

    // ==================== LED 推送 ====================

    /**
     * 设置LED推送配置。ledUrl 含":"时视为蓝牙MAC地址（BT模式），否则视为IP地址（UDP模式）。
     * 若会话已初始化且模式与地址均未变化，则复用已有连接；否则重建会话，
     * 并在（重新）连接成功后补发"EQ001S1@"点亮屏幕。
     *
     * @param context 用于创建LED蓝牙客户端的上下文（建议passing app context）
     * @param ledUrl   LED设备IP地址（UDP模式）或MAC地址（BT模式）
     * @param ledPort UDP端口（仅配置了UDP时使用，默认5005；传入0或负数则重置为默认值5005）
     */
    public void setLedConfig(Context context, String ledUrl, int ledPort) {
        // Changes to config and the client swap happen under the same lock that pushes use to
        // snapshot mode and client.
        synchronized (ledLock) {
            if (context != null) {
                this.appContext = context.getApplicationContext();
            }
            boolean isBt = ledUrl != null && ledUrl.contains(":");
            // Compared before the field is overwritten below.
            boolean urlUnchanged = Objects.equals(this.ledUrl, ledUrl);
            this.ledUrl = ledUrl;
            // Example: 0 or -1 gives 5005, and 6000 stays 6000. A port change alone does not
            // rebuild the session; sendUdp picks it up on the next send.
            this.ledPort = ledPort > 0 ? ledPort : 5005;
            LedMode newMode = isBt ? LedMode.BT : LedMode.UDP;

            // Rebuilds on the first call after construction, resetSession or release, on a mode
            // switch, or on an address change; otherwise the existing connection is kept.
            if (!sessionInitialized || newMode != ledMode || !urlUnchanged) {
                cancelBrightRetry();
                sessionInitialized = true;
                ledMode = newMode;
                if (isBt) {
                    // The old client is disconnected and destroyed before it is replaced, so at
                    // most one client is alive.
                    if (ledBtClient != null) {
                        ledBtClient.disconnectSync();
                        ledBtClient.destroy();
                    }
                    ledBtClient = new LedBtClient(appContext);
                    // 连接成功后以延时重发方式补发点亮命令，防止模块未就绪时命令被丢弃
                    ledBtClient.setConnectionStateCallback((connected, macOrError) -> {
                        Log.i(TAG, "LED-BT状态回调: " + macOrError + " (connected=" + connected + ")");
                        if (connected) {
                            Log.i(TAG, "LED-BT连接成功，发送亮屏命令 EQ001S1@（延时重发，防模块未就绪丢弃）");
                            scheduleBrightRetry();
                        }
                    });
                    ledBtClient.connect(ledUrl);
                } else {
                    if (ledBtClient != null) {
                        ledBtClient.disconnectSync();
                        ledBtClient.destroy();
                        ledBtClient = null;
                    }
                    // UDP 模式：初始化后同样以延时重发方式补发点亮命令
                    Log.i(TAG, "LED-UDP模式，补发亮屏命令 EQ001S1@");
                    // UDP has no connection event, so the round starts right after the switch.
                    scheduleBrightRetry();
                }
            }
        }
    }

    /**
     * Clearing this forces the next setLedConfig to rebuild even when the address and mode are
     * unchanged.
     */
    private boolean sessionInitialized = false;

    /**
     * Only clears the flag; the current BT client stays connected until the next setLedConfig
     * replaces it.
     */
    public void resetSession() {
        synchronized (ledLock) {
            sessionInitialized = false;
        }
    }

    public boolean isBluetoothMode() {
        synchronized (ledLock) {
            return ledMode == LedMode.BT;
        }
    }

    public boolean isBluetoothConnected() {
        synchronized (ledLock) {
            // False in UDP mode, because the client is nulled there.
            return ledBtClient != null && ledBtClient.isConnected();
        }
    }

    /**
     * 发送LED推送（简单版本，仅发送文本内容）
     * UDP目标：配置的LED IP:端口（仅UDP模式） + 广播255.255.255.255:LED_BROADCAST_PORT
     * BT目标：配置的LED MAC地址
     * 限流：最小间隔1000ms
     *
     * @param ledContent LED推送内容
     */
    public void sendLedPush(String ledContent) {
        sendThrottled(ledContent, false);
    }

    /**
     * 发送LED优先推送（最小间隔200ms，与普通推送的限流独立计时）
     *
     * @param ledContent LED推送内容
     */
    public void sendLedPushPriority(String ledContent) {
        // Goes through the same path as sendLedPush but with the 200 ms gate and its own
        // timestamp.
        sendThrottled(ledContent, true);
    }

    /**
     * 发送LED优先推送（同步，不限流）
     * <p>
     * 在调用线程阻塞等待BT写入完成，并短暂等待UDP。
     * 调用方不可在主线程调用。
     *
     * @param ledContent LED推送内容
     * @param timeoutMs  BT写入的最大等待时长
     */
    public void sendLedPushPrioritySync(String ledContent, long timeoutMs) {
        // Skips the time gate entirely and does not update either timestamp.
        String url = ledUrl;
        if (url == null || url.isEmpty()) {
            return;
        }
        byte[] data;
        try {
            // If GBK encoding fails, the message is dropped silently.
            data = ledContent.getBytes("GBK");
        } catch (Exception e) {
            return;
        }
        LedMode mode;
        LedBtClient btClient = null;
        // Mode and client are snapshotted under the lock, and the blocking BT write runs outside
        // it, so other pushes are not held up.
        synchronized (ledLock) {
            mode = ledMode;
            if (mode == LedMode.BT) {
                btClient = ledBtClient;
            }
        }
        if (btClient != null) {
            btClient.sendSync(data, timeoutMs);
        }
        // Queued at HIGH priority, whereas throttled pushes use NORMAL.
        TaskManager.getInstance().submit(() -> sendUdp(data, mode),
                "ledPush", TaskManager.Priority.HIGH);
        // UDP异步，仅做有限等待，让消息尽力发出
        try {
            // Example: timeoutMs 1500 sleeps 100 ms and 50 sleeps 50 ms. An interrupt just ends
            // the wait early.
            Thread.sleep(Math.min(100, timeoutMs));
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * 延时补发点亮命令 EQ001S1@。
     * <p>
     * 共补发LED_BRIGHT_MAX_SENDS次，每次间隔LED_BRIGHT_RETRY_INTERVAL_MS。
     * 新起一轮前会先取消上一轮，避免并发叠加。
     */
    private void scheduleBrightRetry() {
        cancelBrightRetry();
        // A one-element array lets the anonymous Runnable change the count it captures.
        final int[] sends = {0};
        brightRetryRunnable = new Runnable() {
            @Override
            public void run() {
                // After six sends, the seventh run clears the field and stops re-posting.
                if (sends[0] >= LED_BRIGHT_MAX_SENDS) {
                    brightRetryRunnable = null;
                    return;
                }
                sends[0]++;
                Log.i(TAG, "LED亮屏命令重发 #" + sends[0] + "/" + LED_BRIGHT_MAX_SENDS);
                // This passes through the 200 ms priority gate, so it is dropped if another
                // priority push went out just before, yet it still counts toward the six.
                sendLedPushPriority("EQ001S1@");
                ledHandler.postDelayed(this, LED_BRIGHT_RETRY_INTERVAL_MS);
            }
        };
        // post, not a direct call, so the first send happens on the main thread.
        ledHandler.post(brightRetryRunnable);
    }

    /** 取消尚未执行完的亮屏延时重发任务（LED模式重配或资源释放时调用，防叠加）。 */
    private void cancelBrightRetry() {
        if (brightRetryRunnable != null) {
            ledHandler.removeCallbacks(brightRetryRunnable);
            brightRetryRunnable = null;
        }
    }

    /**
     * 统一限流+分发：按节流间隔发送，不做任何内容去重。
     * 不同节流间隔各自独立追踪，避免优先消息被1s普通推送截留，
     * 也避免普通推送被200ms优先消息顶掉导致1s门控退化。
     */
    private void sendThrottled(String ledContent, boolean priority) {
        // An unconfigured manager returns before any timestamp is touched.
        String url = ledUrl;
        if (url == null || url.isEmpty()) {
            return;
        }

        synchronized (ledLock) {
            long currentTime = System.currentTimeMillis();
            long interval = priority ? LED_PUSH_PRIORITY_INTERVAL : LED_PUSH_MIN_INTERVAL;
            long lastTime = priority ? lastPriorityPushTime : lastLedPushTime;
            // Example: lastPriorityPushTime 900 and a priority call at 1000 gives 100 < 200, so it
            // is dropped; a call at 1150 gives 250 and passes, and the normal-push timestamp is
            // left alone.
            if (currentTime - lastTime < interval) {
                return;
            }
            // Only a call that passes moves the timestamp, so dropped calls do not push the window
            // forward.
            if (priority) {
                lastPriorityPushTime = currentTime;
            } else {
                lastLedPushTime = currentTime;
            }
        }

        // 编码
        byte[] data;
        try {
            // Encoding runs after the gate, so a message that fails to encode still uses up its
            // slot.
            data = ledContent.getBytes("GBK");
        } catch (Exception e) {
            return;
        }

        LedMode mode;
        LedBtClient btClient = null;
        synchronized (ledLock) {
            mode = ledMode;
            if (mode == LedMode.BT) {
                btClient = ledBtClient;
            }
        }

        // The BT send happens only in BT mode; the UDP task below is queued in both modes, for the
        // broadcast.
        if (btClient != null) {
            btClient.send(data);
        }

        final byte[] finalData = data;
        final LedMode finalMode = mode;
        TaskManager.getInstance().submit(() -> sendUdp(finalData, finalMode),
                "ledPush", TaskManager.Priority.NORMAL);
    }

    /**
     * UDP发送（在TaskManager派发的线程执行）
     */
    private void sendUdp(byte[] data, LedMode publishMode) {
        // The socket is created lazily here on the worker thread; if creation fails, the message
        // is dropped.
        ensureLedSocket();
        if (ledSocket == null) {
            return;
        }
        try {
            if (publishMode == LedMode.UDP) {
                // ledUrl and ledPort are read at send time, so a config change made while the task
                // waited applies to it.
                InetAddress ledAddress = InetAddress.getByName(ledUrl);
                DatagramPacket ledPacket = new DatagramPacket(data, data.length, ledAddress, ledPort);
                ledSocket.send(ledPacket);
            }

            // Every message is broadcast to port 5015, in both modes.
            InetAddress broadcastAddress = InetAddress.getByName(broadcastHost());
            DatagramPacket broadcastPacket = new DatagramPacket(data, data.length, broadcastAddress, LED_BROADCAST_PORT);
            ledSocket.send(broadcastPacket);
        } catch (Exception e) {
            // If the unicast send throws, the broadcast for that message is skipped.
            LogUtil.c(TAG, "LED-UDP推送异常:" + e.getMessage());
        }
    }

    /** 广播地址：tmr_settings 的 led_broadcast_host，默认 255.255.255.255 */
    private String broadcastHost() {
        // Falls back to the application instance when no context was passed to setLedConfig; with
        // neither, the fixed default is used.
        Context c = appContext != null ? appContext : TmrApplication.getInstance();
        return c == null ? "255.255.255.255" : c.getSharedPreferences("tmr_settings", Context.MODE_PRIVATE)
                .getString("led_broadcast_host", "255.255.255.255");
    }

    private void ensureLedSocket() {
        // Also recreates the socket after closeLedSocket, so sends after release open a new one.
        if (ledSocket == null || ledSocket.isClosed()) {
            try {
                ledSocket = new DatagramSocket();
                // Needed to send to a broadcast address.
                ledSocket.setBroadcast(true);
            } catch (Exception e) {
                LogUtil.c(TAG, "创建LED Socket失败" + e.getMessage());
            }
        }
    }

    /**
     * 关闭LED Socket
     */
    private void closeLedSocket() {
        if (ledSocket != null && !ledSocket.isClosed()) {
            ledSocket.close();
            ledSocket = null;
        }
    }

    // ==================== 工单管理 ====================

    public void setCurrentWorkOrder(Map<String, Object> workOrder) {
        // The map reference is stored, not copied, and it is serialized when a request arrives.
        synchronized (workOrderLock) {
            this.currentWorkOrder = workOrder;
        }
    }

    public Map<String, Object> getCurrentWorkOrder() {
        synchronized (workOrderLock) {
            return currentWorkOrder;
        }
    }

    // ==================== 局域网广播服务 ====================

    /**
     * 启动局域网广播服务（心跳广播 + 工单查询监听）
     */
    public void startLanService() {
        // A second call while the service is running does nothing.
        if (lanRunning) return;
        lanRunning = true;

        // 启动心跳广播线程
        heartbeatThread = new Thread(this::heartbeatLoop, "led-hb");
        // Daemon threads do not keep the process alive at exit.
        heartbeatThread.setDaemon(true);
        heartbeatThread.start();

        // 启动工单查询监听线程
        reqListenerThread = new Thread(this::reqListenerLoop, "led-req");
        reqListenerThread.setDaemon(true);
        reqListenerThread.start();

        Log.i(TAG, "LAN服务已启动 (device=" + deviceId + ")");
    }

    /**
     * 停止局域网广播服务
     */
    public void stopLanService() {
        // The flag is cleared before the sockets close, so the receive() that unblocks with
        // SocketException sees false and the loop exits; the heartbeat thread exits after its
        // current sleep.
        lanRunning = false;
        if (heartbeatSocket != null && !heartbeatSocket.isClosed()) {
            heartbeatSocket.close();
            heartbeatSocket = null;
        }
        if (reqSocket != null && !reqSocket.isClosed()) {
            reqSocket.close();
            reqSocket = null;
        }
        // The threads are not joined; they end on their own once they see the flag.
        heartbeatThread = null;
        reqListenerThread = null;
        Log.i(TAG, "LAN服务已停止");
    }

    /**
     * 心跳广播循环：每5秒广播 TMR:PRODUCER:{mac} 到 255.255.255.255:5007
     */
    private void heartbeatLoop() {
        while (lanRunning) {
            try {
                // Created inside this thread and recreated if it was closed.
                if (heartbeatSocket == null || heartbeatSocket.isClosed()) {
                    heartbeatSocket = new DatagramSocket();
                    heartbeatSocket.setBroadcast(true);
                }
                // Example: deviceId "0AFF" gives "TMR:PRODUCER:0AFF".
                String heartbeat = "TMR:PRODUCER:" + deviceId;
                byte[] data = heartbeat.getBytes("UTF-8");
                // The host is re-read on every beat, so a changed preference takes effect within
                // one interval.
                InetAddress broadcastAddr = InetAddress.getByName(broadcastHost());
                DatagramPacket packet = new DatagramPacket(data, data.length, broadcastAddr, LAN_HEARTBEAT_PORT);
                heartbeatSocket.send(packet);
                Thread.sleep(HEARTBEAT_INTERVAL_MS);
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                Log.w(TAG, "心跳广播异常", e);
                try {
                    // After an error it waits one second, not five, before trying again.
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    break;
                }
            }
        }
    }

    /**
     * 工单查询监听循环：监听 UDP 端口 5008
     * 收到 `!@TMR_WO_REQ#@!` → 回复 `!@TMR_WO_RSP#@!\n{workOrder JSON}`
     * 收到 `!@CLOSE#@!` → 触发关闭回调，回复 `!@CLOSE_SUCCESS#@!` 或 `!@CLOSE_FAILURE#@!`
     */
    private void reqListenerLoop() {
        try {
            // If binding port 5008 fails, the outer catch logs it and this thread ends.
            reqSocket = new DatagramSocket(LAN_REQ_PORT);
            Log.i(TAG, "工单请求监听已启动，端口: " + LAN_REQ_PORT);
            // The buffer is reused on each receive; a longer datagram is cut to 4096 bytes.
            byte[] buf = new byte[4096];
            while (lanRunning) {
                try {
                    // A new packet object per receive lets each reply task keep its own sender
                    // address and port.
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    reqSocket.receive(packet);
                    // Trimming lets a query with a trailing newline or spaces still match.
                    String query = new String(packet.getData(), 0, packet.getLength(), "UTF-8").trim();
                    if ("!@TMR_WO_REQ#@!".equals(query)) {
                        // 在后台线程回复，避免阻塞接收循环
                        TaskManager.getInstance().submit(() -> {
                            try {
                                Map<String, Object> wo = getCurrentWorkOrder();
                                String response;
                                // With no work order, nothing is sent back.
                                if (wo != null) {
                                    // Example reply: the header, a newline, then JSON such as
                                    // {"id":"W1"}.
                                    response = "!@TMR_WO_RSP#@!\n" + gson.toJson(wo);
                                } else {
                                    Log.w(TAG, "收到工单请求但无工单数据");
                                    return;
                                }
                                byte[] data = response.getBytes("UTF-8");
                                DatagramPacket reply = new DatagramPacket(data, data.length,
                                        packet.getAddress(), packet.getPort());
                                // The reply goes out on the listening socket, so its source port
                                // is 5008.
                                reqSocket.send(reply);
                                Log.d(TAG, "已回复工单数据给 " + packet.getAddress().getHostAddress());
                            } catch (Exception e) {
                                Log.w(TAG, "回复工单数据异常", e);
                            }
                        }, "ledPush", TaskManager.Priority.NORMAL);
                    }
                    // 处理远程关闭请求
                    if ("!@CLOSE#@!".equals(query)) {
                        // Captured before submitting so the task does not depend on the packet
                        // object.
                        final InetAddress clientAddr = packet.getAddress();
                        final int clientPort = packet.getPort();
                        TaskManager.getInstance().submit(() -> {
                            try {
                                // The listener is read once; without one, the reply is failure.
                                OnCloseRequestListener listener = closeRequestListener;
                                boolean success = false;
                                if (listener != null) {
                                    success = listener.onCloseRequest();
                                }
                                String response = success ? "!@CLOSE_SUCCESS#@!" : "!@CLOSE_FAILURE#@!";
                                byte[] data = response.getBytes("UTF-8");
                                DatagramPacket reply = new DatagramPacket(data, data.length,
                                        clientAddr, clientPort);
                                reqSocket.send(reply);
                                Log.i(TAG, "关闭结果: " + (success ? "成功" : "失败") + " → " + clientAddr.getHostAddress());
                            } catch (Exception e) {
                                Log.w(TAG, "回复关闭结果异常", e);
                            }
                        }, "ledPush", TaskManager.Priority.NORMAL);
                    }
                } catch (SocketException e) {
                    // A SocketException after stop is the normal way out; otherwise it is logged
                    // and listening continues.
                    if (!lanRunning) break;
                    Log.w(TAG, "工单请求监听Socket异常", e);
                } catch (Exception e) {
                    Log.w(TAG, "工单请求处理异常", e);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "工单请求监听启动失败", e);
        } finally {
            // Runs however the loop ends, so port 5008 is released.
            if (reqSocket != null && !reqSocket.isClosed()) {
                reqSocket.close();
                reqSocket = null;
            }
        }
    }

    /**
     * 释放所有资源（应用退出时调用）
     */
    public void release() {
        // 取消尚未完成的亮屏延时重发任务，避免退出后仍往LED发点亮
        cancelBrightRetry();
        // 退出前经蓝牙同步发送 EQ001S0@ 命令
        if (ledBtClient != null && ledBtClient.isConnected()) {
            // Sent and awaited for up to 1500 ms before the disconnect below, which would
            // otherwise cut it off.
            try {
                byte[] cmd = "EQ001S0@".getBytes("GBK");
                ledBtClient.sendSync(cmd, 1500);
            } catch (Exception ignored) {}
        }

        // Stops the LAN threads before the LED socket is closed.
        stopLanService();
        closeLedSocket();
        synchronized (ledLock) {
            if (ledBtClient != null) {
                ledBtClient.disconnectSync();
                ledBtClient.destroy();
                ledBtClient = null;
            }
            // Cleared so a later setLedConfig builds a new session.
            sessionInitialized = false;
        }
        synchronized (workOrderLock) {
            // Cleared so any request that comes in afterwards gets no reply.
            currentWorkOrder = null;
        }
    }

}
