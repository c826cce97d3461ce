/*
 * Keeps one Bluetooth link to an LED device open, trying BLE GATT first and falling back to
 * classic RFCOMM (SPP) sockets, with reconnects whose delay doubles after each failure. connect()
 * queues doConnect on a single-thread executor; the BLE path then continues in GATT callbacks, the
 * discovery timeout runs on the main looper, and the scheduler times reconnects that queue
 * doConnect again. The connected, connecting, disconnectRequested and preferSpp flags are shared
 * by all these threads and decide whether each step goes on. Outgoing bytes go through writeBytes
 * to the SPP stream or the BLE TX characteristic. Incoming bytes from the SPP read thread or BLE
 * notifications pass through onDataArrived and are posted to the main thread.
 */
package com.taldazo.tmr.app.core.led;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taldazo.tmr.app.core.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**LED蓝牙客户端
 * 支持 SPP 标准UUID + SPP channel 1 + BLE GATT 自动切换 + 5秒超时 + 指数退避重连
 */
public class LedBtClient {
    private static final String TAG = "LedBtClient";

    // SPP Standard UUID
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Nordic UART Service UUIDs
    private static final UUID UART_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * Characteristic the app writes commands to when the Nordic UART service is present.
     */
    private static final UUID TX_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * Characteristic subscribed for notifications; the device's replies arrive here.
     */
    private static final UUID RX_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * Client Characteristic Configuration descriptor; writing it asks the device to start sending
     * notifications or indications.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Timing
    private static final long SPP_CONNECT_TIMEOUT_MS = 5000;
    /**
     * Armed when GATT reports connected; if onServicesDiscovered has not arrived by then,
     * bleDiscoverTimeout tears the session down.
     */
    private static final long BLE_DISCOVER_TIMEOUT_MS = 8000;
    /**
     * Counts only retries after a failed discovery status, so one connection makes at most 1 + 3
     * discoverServices calls before SPP fallback.
     */
    private static final int BLE_DISCOVER_MAX_RETRY = 3;
    /**
     * Backoff base: the waits run 3000, 6000, 12000, 24000, 48000, then stay at 60000 ms, because
     * each timer doubles the delay after it fires.
     */
    private static final long RECONNECT_DELAY_MS = 3000;
    private static final long RECONNECT_MAX_DELAY_MS = 60000;

    /**
     * Receives each chunk of incoming bytes on the main thread.
     */
    public interface DataCallback {
        void onDataReceived(byte[] data);
    }

    /**
     * Called on the main thread with the same flag notifyState writes into connected, plus a
     * readable status text.
     */
    public interface ConnectionStateCallback {
        void onConnectionStateChanged(boolean connected, String msg);
    }

    /**
     * Application context, used only by connectGatt.
     */
    private final Context context;
    /**
     * Main-looper handler that carries user callbacks and the BLE discovery timeout.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single thread that runs doConnect, SPP connect attempts, writes and doDisconnect in order,
     * so a blocking SPP attempt (up to about 5 s each) delays queued sends.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Only times reconnect attempts; the attempt itself is handed back to the executor.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Used for getRemoteDevice on every attempt and to cancel discovery before RFCOMM connects.
     */
    private BluetoothAdapter adapter;
    /**
     * Current GATT session; null when none is open. connectBle replaces it and closeBleGatt clears
     * it.
     */
    private BluetoothGatt bleGatt;
    /**
     * TX and RX may point to the same characteristic when auto-matching finds one that can both
     * write and notify.
     */
    private BluetoothGattCharacteristic txChar;
    private BluetoothGattCharacteristic rxChar;

    private DataCallback dataCallback;
    private ConnectionStateCallback stateCallback;

    /**
     * Socket of the established SPP link, set in onSppConnected and released by closeSpp.
     */
    private BluetoothSocket sppSocket;
    /**
     * Socket of an SPP attempt still in progress; volatile so disconnect or disconnectSync on
     * another thread can close it and abort a blocking connect.
     */
    private volatile BluetoothSocket activeSocket;
    private InputStream sppIn;
    /**
     * A non-null sppOut makes writeBytes use SPP instead of BLE.
     */
    private OutputStream sppOut;
    private Thread sppReadThread;

    /**
     * Taken from BluetoothDevice.getType in doConnect; LE-only devices never try the SPP fallback.
     */
    private int deviceType = BluetoothDevice.DEVICE_TYPE_UNKNOWN;

    /**
     * Device address reused by every attempt, fallback and reconnect.
     */
    private String deviceAddress;
    private final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * doConnect claims this with compareAndSet, so only one attempt runs at a time; BLE callbacks
     * and SPP paths clear it when they finish.
     */
    private final AtomicBoolean connecting = new AtomicBoolean(false);
    /**
     * Set by disconnect and disconnectSync and cleared only by connect(); every asynchronous path
     * checks it before going on.
     */
    private volatile boolean disconnectRequested = false;
    /**
     * True only after an SPP link succeeded, making the next doConnect try SPP first; a BLE
     * success or a failed SPP-first round resets it.
     */
    private volatile boolean preferSpp = false;

    private int bleDiscoverRetryCount = 0;
    /**
     * True from GATT connected until discovery ends or the link drops; the timeout runnable acts
     * only while it is still true.
     */
    private volatile boolean bleDiscovering = false;
    /**
     * After a disconnect it separates a link-level failure (go to SPP) from a drop after
     * connecting (schedule a reconnect).
     */
    private volatile boolean bleReachedConnected = false; // GATT回调是否曾成功进入connected

    /**
     * Runs on the main thread 8000 ms after GATT connects; if discovery is still pending it closes
     * GATT, then tries SPP for non-LE devices or backs off for LE-only ones.
     */
    private final Runnable bleDiscoverTimeout = () -> {
        if (bleDiscovering) {
            Log.w(TAG, "BLE服务发现超时(8000ms)，关闭重连");
            bleDiscovering = false;
            closeBleGatt();
            connecting.set(false);
            notifyState(false, "BLE服务发现超时");
            // An LE-only device has no classic socket to try, so only the backoff is left.
            if (deviceType != BluetoothDevice.DEVICE_TYPE_LE) {
                attemptSppFallback();
            } else {
                scheduleReconnect();
            }
        }
    };

    /**
     * At most one reconnect is pending, because scheduleReconnect cancels the previous one first.
     */
    private ScheduledFuture<?> reconnectFuture;
    private long reconnectDelay = RECONNECT_DELAY_MS;

    /**
     * Only stores the context and default adapter; no radio work starts until connect.
     */
    public LedBtClient(Context context) {
        this.context = context.getApplicationContext();
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void setDataCallback(DataCallback cb) {
        this.dataCallback = cb;
    }

    public void setConnectionStateCallback(ConnectionStateCallback cb) {
        this.stateCallback = cb;
    }

    public boolean isConnected() {
        return connected.get();
    }

    public boolean isConnecting() {
        return connecting.get();
    }

    /**
     * Skips a repeat call for the same address while connected or connecting; otherwise resets the
     * flags and backoff, queues a teardown when a link is up, then queues doConnect behind it.
     */
    public void connect(String address) {
        if (address == null || address.isEmpty()) {
            Log.e(TAG, "LED蓝牙地址为空");
            return;
        }
        // 防抖
        if (address.equals(deviceAddress) && (connected.get() || connecting.get())) {
            Log.d(TAG, "LED蓝牙已连接/连接中，跳过重复连接");
            return;
        }
        LogUtil.c(TAG,"LED-BT-Connect:"+address);
        deviceAddress = address;
        disconnectRequested = false;
        reconnectDelay = RECONNECT_DELAY_MS;
        preferSpp = false;
        cancelReconnect();
        // Cleared here so doConnect's compareAndSet can win even if an attempt for an older
        // address is still marked in progress.
        connecting.set(false);
        // Teardown is queued before doConnect on the same single thread; closeSpp and closeBleGatt
        // clear connected, which doConnect needs to be false.
        if (connected.get()) {
            executor.execute(() -> {
                closeSpp();
                closeBleGatt();
            });
        }
        executor.execute(this::doConnect);
    }

    /**
     * Closes any in-flight SPP socket right on the caller's thread so a blocked connect returns;
     * doDisconnect would otherwise wait behind that attempt on the executor.
     */
    public void disconnect() {
        disconnectRequested = true;
        cancelReconnect();

        if (activeSocket != null) {
            try {
                activeSocket.close();
            } catch (Exception ignored) {}
        }

        executor.execute(this::doDisconnect);
    }

    /** 异步发送数据（直接写，不等响应） */
    public void send(byte[] data) {
        // Dropped silently when not connected or empty; the caller gets no result.
        if (!connected.get() || data == null || data.length == 0) return;
        executor.execute(() -> writeBytes(data));
    }

    /**
     * 同步发送数据：在发送线程写入后返回，最多等待指定时长
     * @param data 完整原始指令
     * @param minIntervalMs 等待写入完成的最长毫秒数
     */
    public void sendSync(byte[] data, long minIntervalMs) {
        if (data == null || data.length == 0) return;
        final Object lock = new Object();
        // Checked under the lock so that a write that finished before the caller reached wait does
        // not cost the full timeout.
        final boolean[] done = {false};
        final boolean[] sent = {false};

        if (connected.get()) {
            // The write queues behind any running connect attempt, so the wait may time out and
            // the write still run later.
            executor.execute(() -> {
                try {
                    writeBytes(data);
                    sent[0] = true;
                } catch (Exception e) {
                    Log.e(TAG, "同步发送失败", e);
                } finally {
                    synchronized (lock) {
                        done[0] = true;
                        lock.notifyAll();
                    }
                }
            });
            synchronized (lock) {
                // By Object.wait rules, a timeout of 0 waits until the write is done; an interrupt
                // ends the wait early and is swallowed.
                try { if (!done[0]) lock.wait(minIntervalMs); }
                catch (InterruptedException ignored) {}
            }
        }
    }

    // ==================== Internal ====================

    private void doConnect() {
        // A reconnect timer or queued call may arrive after the state changed, so it re-checks
        // before claiming connecting.
        if (disconnectRequested || connected.get()) return;
        if (!connecting.compareAndSet(false, true)) {
            Log.w(TAG, "正在连接中，跳过");
            return;
        }
        // notifyState also clears connected, so the client reports disconnected while an attempt
        // runs.
        notifyState(false, "正在连接...");

        BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
        // Treated like a failed attempt: flag cleared and backoff started.
        if (device == null) {
            connecting.set(false);
            notifyState(false, "设备未找到");
            scheduleReconnect();
            return;
        }

        deviceType = device.getType();
        LogUtil.c(TAG,"LED连接设备: " + device.getAddress() + ", type=" + deviceType);

        // preferSpp: 上次成功的通道已知，优先尝试
        if (preferSpp) {
            LogUtil.c(TAG,"LED SPP优先(上次成功通道)");
            // Drops any leftover GATT session so only SPP is in play this round.
            closeBleGatt();
            // SPP标准UUID
            if (trySppWithTimeout(device, "SPP标准UUID连接中...")) return;
            // Stops between the two SPP tries if disconnect was requested during the first one.
            if (disconnectRequested || connected.get()) return;
            // SPP channel 1降级
            if (trySppWithTimeout(device, "SPP channel 1连接中...")) return;
            // SPP全失败 → 重置preferSpp
            LogUtil.c(TAG,"LED SPP优先失败，下一周期回退BLE");
            // After both SPP tries fail, the next cycle starts with BLE again.
            preferSpp = false;
            connecting.set(false);
            scheduleReconnect();
            return;
        }

        // BLE设备直接连BLE
        if (deviceType == BluetoothDevice.DEVICE_TYPE_LE) {
            Log.i(TAG, "LED BLE设备，直接BLE连接");
            bleDiscoverRetryCount = 0;
            // Returns at once; the outcome arrives in bleGattCallback and connecting stays true
            // until then.
            connectBle(device);
            return;
        }

        // 经典/双模：BLE优先
        LogUtil.c(TAG,"LED BLE优先尝试...");
        bleDiscoverRetryCount = 0;
        // Classic, dual-mode and unknown types also start with BLE; the type only matters later,
        // to allow SPP fallback.
        connectBle(device);
    }

    /** SPP连接+超时控制 */
    private boolean trySppWithTimeout(BluetoothDevice device, String label) {
        BluetoothSocket socket = null;
        try {
            final BluetoothSocket s;
            if (label.contains("标准")) {
                s = device.createRfcommSocketToServiceRecord(SPP_UUID);
            } else {
                // Reflection calls the device's createRfcommSocket(int) to open RFCOMM on channel
                // 1 without a service-record lookup.
                s = (BluetoothSocket) device.getClass().getMethod(
                        "createRfcommSocket", int.class).invoke(device, 1);
            }
            socket = s;

            // An ongoing device scan slows RFCOMM connections, so it is stopped first.
            adapter.cancelDiscovery();
            activeSocket = socket;
            Log.i(TAG, label + "连接中...");

            // Exceptions are swallowed here; the outcome is read only from isConnected after the
            // join.
            Thread connectThread = new Thread(() -> {
                try { s.connect(); } catch (Exception ignored) {}
            }, "LED-SPP-Connect");
            connectThread.start();
            connectThread.join(SPP_CONNECT_TIMEOUT_MS);

            if (socket.isConnected()) {
                activeSocket = null;
                onSppConnected(socket, label.replace("连接中...", "已连接"));
                return true;
            }

            Log.w(TAG, label + "超时(" + SPP_CONNECT_TIMEOUT_MS + "ms)");
            // Closing the socket makes the blocked connect return, so the helper thread can end
            // within the extra second of join.
            try { socket.close(); } catch (Exception ignored) {}
            connectThread.join(1000);
            activeSocket = null;
            closeQuietly(socket);
            return false;

        } catch (Exception e) {
            Log.w(TAG, label + "失败: " + e.getMessage());
            activeSocket = null;
            closeQuietly(socket);
            return false;
        }
    }

    /**
     * On stream failure it closes the socket and backs off; on success it marks connected, resets
     * the backoff, sets preferSpp so reconnects try SPP first, reports, and starts reading.
     */
    private void onSppConnected(BluetoothSocket socket, String logMsg) {
        sppSocket = socket;
        try {
            sppIn = socket.getInputStream();
            sppOut = socket.getOutputStream();
        } catch (IOException e) {
            Log.e(TAG, "获取流失败", e);
            closeQuietly(socket);
            connecting.set(false);
            scheduleReconnect();
            return;
        }
        connected.set(true);
        connecting.set(false);
        reconnectDelay = RECONNECT_DELAY_MS;
        preferSpp = true;
        notifyState(true, logMsg);
        startSppRead();
    }

    /**
     * Daemon thread reads up to 1024 bytes per call and copies the exact count, so a 7-byte read
     * yields a 7-byte array. It loops while connected and no disconnect is requested. When it
     * stops for any other reason, it closes SPP and schedules a reconnect.
     */
    private void startSppRead() {
        sppReadThread = new Thread(() -> {
            byte[] buf = new byte[1024];
            while (connected.get() && !disconnectRequested) {
                try {
                    int len = sppIn.read(buf);
                    if (len > 0) {
                        byte[] data = new byte[len];
                        System.arraycopy(buf, 0, data, 0, len);
                        onDataArrived(data);
                    }
                } catch (Exception e) {
                    if (!disconnectRequested) {
                        Log.e(TAG, "LED SPP读取异常", e);
                    }
                    // Any read error ends the loop; a close during disconnect lands here too, but
                    // is not logged.
                    break;
                }
            }
            if (!disconnectRequested) {
                closeSpp();
                handleDisconnect();
            }
        }, "LedBtClient-SPP-Read");
        sppReadThread.setDaemon(true);
        sppReadThread.start();
    }

    // ==================== BLE ====================

    private void connectBle(BluetoothDevice device) {
        if (disconnectRequested || connected.get()) return;
        // Set again because fallback and SPP-first paths reach here without going through
        // doConnect's compareAndSet.
        connecting.set(true);
        bleReachedConnected = false;
        notifyState(false, "BTLED连接中...");
        if (bleGatt != null) closeBleGatt();
        // autoConnect false asks for a direct connection now instead of waiting in the background
        // for the device.
        bleGatt = device.connectGatt(context, false, bleGattCallback);
    }

    /**
     * Re-reads the device and queues both SPP tries on the executor; if both fail, it clears
     * connecting and backs off. The flags are checked again inside the task because they can
     * change while it waits in the queue.
     */
    private void attemptSppFallback() {
        if (disconnectRequested || connected.get()) return;
        BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
        if (device == null) return;

        Log.i(TAG, "LED BLE失败，尝试SPP兜底");
        executor.execute(() -> {
            if (disconnectRequested || connected.get()) return;
            // SPP标准UUID
            if (trySppWithTimeout(device, "SPP标准UUID连接中...")) return;
            if (disconnectRequested) return;
            // SPP channel 1
            if (trySppWithTimeout(device, "SPP channel 1连接中...")) return;
            connecting.set(false);
            scheduleReconnect();
        });
    }

    /** 智能特征匹配 */
    private boolean tryAutoMatchCharacteristic(BluetoothGatt gatt) {
        // 优先找同时支持 WRITE + NOTIFY/INDICATE 的特征
        for (BluetoothGattService svc : gatt.getServices()) {
            for (BluetoothGattCharacteristic ch : svc.getCharacteristics()) {
                int prop = ch.getProperties();
                boolean canWrite = (prop & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
                        || (prop & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0;
                boolean canNotify = (prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0
                        || (prop & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0;
                if (canWrite && canNotify) {
                    txChar = ch;
                    rxChar = ch;
                    Log.i(TAG, "LED自动匹配TX+RX: " + ch.getUuid());
                    // Leaves only the inner loop; the check after it ends the outer one.
                    break;
                }
            }
            if (txChar != null) break;
        }

        // 退路：分别找WRITE和NOTIFY
        if (txChar == null) {
            for (BluetoothGattService svc : gatt.getServices()) {
                for (BluetoothGattCharacteristic ch : svc.getCharacteristics()) {
                    int prop = ch.getProperties();
                    // The null checks keep the first match of each kind in discovery order.
                    if (txChar == null && ((prop & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
                            || (prop & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)) {
                        txChar = ch;
                        Log.i(TAG, "LED退路匹配TX: " + ch.getUuid());
                    }
                    if (rxChar == null && ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0
                            || (prop & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0)) {
                        rxChar = ch;
                        Log.i(TAG, "LED退路匹配RX: " + ch.getUuid());
                    }
                }
            }
        }

        if (txChar != null && rxChar != null) {
            // Only enables delivery on this side; the device starts sending once the CCCD is
            // written.
            gatt.setCharacteristicNotification(rxChar, true);
            // 写CCCD
            BluetoothGattDescriptor cccd = rxChar.getDescriptor(CCCD_UUID);
            if (cccd != null) {
                // A characteristic with both NOTIFY and INDICATE gets the notification value; only
                // an indicate-only one gets the indication value.
                cccd.setValue((rxChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0
                        ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                gatt.writeDescriptor(cccd);
            }
            // Reports success even when RX has no CCCD to write.
            return true;
        }

        Log.e(TAG, "LED无法匹配可用特征 (tx=" + txChar + ", rx=" + rxChar + ")");
        return false;
    }

    /** BLE服务发现重试 */
    private void retryBleDiscover(BluetoothGatt gatt) {
        if (disconnectRequested || connected.get()) return;
        // After three retries, e.g. counts 0→1→2→3, the fourth failure stops discovery and falls
        // back to SPP.
        if (bleDiscoverRetryCount >= BLE_DISCOVER_MAX_RETRY) {
            Log.e(TAG, "LED BLE服务发现重试已达上限(" + BLE_DISCOVER_MAX_RETRY + ")");
            connecting.set(false);
            closeBleGatt();
            notifyState(false, "BLE服务发现失败");
            attemptSppFallback();
            return;
        }
        bleDiscoverRetryCount++;
        gatt.discoverServices();
    }

    /**
     * Also clears connected whichever transport is up, so callers use it as part of any teardown.
     */
    private void closeBleGatt() {
        connected.set(false);
        txChar = null;
        rxChar = null;
        if (bleGatt != null) {
            try { bleGatt.disconnect(); } catch (Exception ignored) {}
            try { bleGatt.close(); } catch (Exception ignored) {}
            bleGatt = null;
        }
    }

    // ==================== Data I/O ====================

    private void writeBytes(byte[] data) {
        try {
            if (sppOut != null) {
                sppOut.write(data);
                sppOut.flush();
            } else if (txChar != null && bleGatt != null) {
                txChar.setValue(data);
                bleGatt.writeCharacteristic(txChar);
            }
        } catch (Exception e) {
            Log.e(TAG, "LED发送数据失败", e);
        }
    }

    /**
     * Logs every chunk as hex and as GBK text before handing it to the data callback on the main
     * thread.
     */
    private void onDataArrived(byte[] data) {
        if (data == null || data.length == 0) return;
        // 始终打印HEX + GBK解码，方便调试
        StringBuilder hex = new StringBuilder();
        // Bytes 0x0A and 0xFF are logged as "0A FF" after trimming.
        for (byte b : data) hex.append(String.format("%02X ", b));
        Log.i(TAG, "LED回执HEX: " + hex.toString().trim());
        try {
            String gbk = new String(data, "GBK");
            Log.i(TAG, "LED回执文本: " + gbk.trim());
        } catch (Exception ignored) {}
        if (dataCallback != null) {
            mainHandler.post(() -> dataCallback.onDataReceived(data));
        }
    }

    private void handleDisconnect() {
        if (disconnectRequested) return;
        notifyState(false, "连接断开，重连中...");
        LogUtil.c(TAG,"LED BT连接断开，重连中..");
        scheduleReconnect();
    }

    // ==================== Reconnect (Exponential Backoff) ====================

    private void scheduleReconnect() {
        if (disconnectRequested) return;
        cancelReconnect();
        reconnectFuture = scheduler.schedule(() -> {
            // The state may have changed while waiting; returning here also leaves the delay
            // undoubled.
            if (disconnectRequested || connected.get() || connecting.get()) return;
            reconnectDelay = Math.min(reconnectDelay * 2, RECONNECT_MAX_DELAY_MS);
            LogUtil.c(TAG,"LED BT重连中，延迟=" + reconnectDelay + "ms");
            executor.execute(this::doConnect);
        }, reconnectDelay, TimeUnit.MILLISECONDS);
    }

    private void cancelReconnect() {
        if (reconnectFuture != null) {
            // false lets a task that is already running finish; only a waiting one is dropped.
            reconnectFuture.cancel(false);
            reconnectFuture = null;
        }
    }

    // ==================== Disconnect ====================

    private void doDisconnect() {
        cancelReconnect();
        closeSpp();
        closeBleGatt();
        connecting.set(false);
        notifyState(false, "已断开");
        LogUtil.c(TAG,"LED BT已断开");
    }

    /**
     * connected goes false first so the read loop's condition fails; closing the stream makes a
     * blocked read throw and end the loop.
     */
    private void closeSpp() {
        connected.set(false);
        try { if (sppIn != null) sppIn.close(); } catch (Exception ignored) {}
        try { if (sppOut != null) sppOut.close(); } catch (Exception ignored) {}
        closeQuietly(sppSocket);
        sppIn = null;
        sppOut = null;
        sppSocket = null;
    }

    private void closeQuietly(BluetoothSocket socket) {
        if (socket != null) {
            try { socket.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * The parameter shadows the field: the flag is written immediately and the callback is posted
     * to the main thread.
     */
    private void notifyState(boolean connected, String msg) {
        this.connected.set(connected);
        Log.i(TAG, "LED状态: " + msg + " (connected=" + connected + ")");
        if (stateCallback != null) {
            mainHandler.post(() -> stateCallback.onConnectionStateChanged(connected, msg));
        }
    }

    // ==================== BLE GATT Callback ====================

    private final BluetoothGattCallback bleGattCallback = new BluetoothGattCallback() {
        // On connected, marks the link as reached, resets retries, arms the discovery timeout and
        // starts discovery. On disconnected, cancels the timeout, tears down, and unless a
        // disconnect was requested either falls back to SPP (link never reached, non-LE device) or
        // schedules a reconnect.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "LED BT状态: status=" + status + ", newState=" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // 标记BLE已进入connected阶段 → 后续断开走handleDisconnect
                bleReachedConnected = true;
                bleDiscoverRetryCount = 0;
                bleDiscovering = true;
                // Posted before discoverServices so a discovery that never reports still ends in
                // the timeout.
                mainHandler.postDelayed(bleDiscoverTimeout, BLE_DISCOVER_TIMEOUT_MS);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mainHandler.removeCallbacks(bleDiscoverTimeout);
                // Captured before teardown, which then decides between SPP fallback and reconnect.
                boolean wasBleConnected = bleReachedConnected;
                bleDiscovering = false;
                connecting.set(false);
                closeBleGatt();
                if (!disconnectRequested) {
                    notifyState(false, "BLE已断开");
                    // BLE从未进入connected(未开始服务发现) → 让attemptSppFallback处理
                    if (!wasBleConnected && deviceType != BluetoothDevice.DEVICE_TYPE_LE) {
                        LogUtil.c(TAG,"LED BLE连接级失败(未进入服务发现)，回退SPP");
                        attemptSppFallback();
                    } else {
                        handleDisconnect();
                    }
                }
            }
        }

        // Cancels the timeout first. A failed status retries discovery. A found Nordic UART
        // service is used by UUID; without it, characteristics are auto-matched. A missing RX or a
        // failed match closes GATT and falls back to SPP.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mainHandler.removeCallbacks(bleDiscoverTimeout);
            bleDiscovering = false;

            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "LED BLE服务发现失败: " + status);
                retryBleDiscover(gatt);
                return;
            }

            // 调试日志：输出所有GATT服务和特征
            Log.i(TAG, "── LED BLE服务列表 ──");
            // Logs the whole service, characteristic and descriptor tree for debugging.
            for (BluetoothGattService svc : gatt.getServices()) {
                Log.i(TAG, "  服务: " + svc.getUuid() + " (type=" + svc.getType() + ")");
                for (BluetoothGattCharacteristic ch : svc.getCharacteristics()) {
                    Log.i(TAG, "    特征: " + ch.getUuid() + " (props=" + ch.getProperties() + ")");
                    for (BluetoothGattDescriptor desc : ch.getDescriptors()) {
                        Log.i(TAG, "      描述: " + desc.getUuid());
                    }
                }
            }
            Log.i(TAG, "── LED BLE服务列表结束 ──");

            // 标准Nordic UART UUID
            BluetoothGattService uart = gatt.getService(UART_UUID);
            if (uart == null) {
                // 退路：自动匹配可写+可通知特征
                Log.w(TAG, "未找到Nordic UART服务，尝试自动匹配");
                if (tryAutoMatchCharacteristic(gatt)) {
                    connected.set(true);
                    connecting.set(false);
                    reconnectDelay = RECONNECT_DELAY_MS;
                    // A BLE success makes the next reconnect start with BLE.
                    preferSpp = false;
                    notifyState(true, "BT已连接");
                } else {
                    connecting.set(false);
                    closeBleGatt();
                    notifyState(false, "BT未找到可用通信特征");
                    attemptSppFallback();
                }
                return;
            }

            txChar = uart.getCharacteristic(TX_UUID);
            rxChar = uart.getCharacteristic(RX_UUID);

            if (rxChar == null) {
                Log.e(TAG, "LED BLE未找到RX特征");
                connecting.set(false);
                closeBleGatt();
                attemptSppFallback();
                return;
            }

            // 启用通知 (CCCD)
            gatt.setCharacteristicNotification(rxChar, true);
            BluetoothGattDescriptor descriptor = rxChar.getDescriptor(CCCD_UUID);
            if (descriptor != null) {
                // Here the CCCD always gets the notification value, unlike auto-matching, which
                // may choose indication.
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }

            connected.set(true);
            connecting.set(false);
            reconnectDelay = RECONNECT_DELAY_MS;
            preferSpp = false; // BLE连接 → 下次重连优先BLE
            notifyState(true, "BT已连接");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // The characteristic's latest value, passed on unchanged to onDataArrived.
            byte[] data = characteristic.getValue();
            if (data != null) {
                onDataArrived(data);
            }
        }
    };

    /** 销毁释放 */
    public void destroy() {
        disconnectSync();
        executor.shutdownNow();
        scheduler.shutdownNow();
    }

    /** 同步断开蓝牙连接（不通过executor，确保立即执行） */
    public void disconnectSync() {
        disconnectRequested = true;
        cancelReconnect();
        // 立即关闭正在连接的socket
        if (activeSocket != null) {
            try { activeSocket.close(); } catch (Exception ignored) {}
        }
        // 彻底关闭SPP资源
        closeSpp();
        // 关闭BLE
        closeBleGatt();
        connecting.set(false);
        LogUtil.c(TAG,"LED BT已同步断开");
    }
}
