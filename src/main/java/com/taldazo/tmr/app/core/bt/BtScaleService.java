/*
 * Keeps one Bluetooth link to a scale, trying BLE GATT first and falling back to classic RFCOMM
 * (SPP) sockets, and turns the bytes it receives into callbacks. connect() hands the work to a
 * single-thread executor running doConnect. BLE progress then continues in the GATT callback,
 * which on failure calls attemptSppFallback. Any lost or failed link goes through
 * scheduleReconnect, which uses a scheduler with doubling delays. The atomic connected and
 * connecting flags and the volatile disconnectRequested flag are shared by the caller, executor,
 * scheduler, SPP read thread and GATT callback thread, and every step checks them first. Bytes
 * from either transport end in onDataArrived, which fans them out to the raw, weight and text
 * callbacks.
 */
package com.taldazo.tmr.app.core.bt;

import android.annotation.SuppressLint;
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
import com.taldazo.tmr.app.core.utils.WeightFrameCodec;
import com.taldazo.tmr.app.core.utils.WeightFrameParser;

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

/**
 * 蓝牙称重服务
 *
 * 使用方式:
 *   BtScaleService.getInstance().setWeightCallback(weight -> { ... });
 *   BtScaleService.getInstance().setDataCallback(data -> { ... });
 */
public class BtScaleService {

    private static final String TAG = "BtScaleService";
    /**
     * Used only when the SPP label contains "标准", through createRfcommSocketToServiceRecord.
     */
    private static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Looked up first after service discovery; TX_UUID is the characteristic written to and
     * RX_UUID the one whose notifications carry scale data.
     */
    private static final UUID UART_UUID =
            UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID TX_UUID =
            UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID RX_UUID =
            UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * Client characteristic configuration descriptor; writing the enable value to it makes the
     * remote side start sending notifications or indications.
     */
    private static final UUID CCCD_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Assigned by the constructor, so getInstance returns the most recently constructed service,
     * or null before any is built or after that one is destroyed.
     */
    private static volatile BtScaleService instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Serializes doConnect, doDisconnect, SPP fallback attempts and async writes, so none of them
     * overlap. A full SPP fallback can hold it for up to 12 s (two attempts of 5 s plus 1 s each),
     * and queued sends wait behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Becomes true only once SPP streams are open or GATT characteristics are set; notifyState
     * also overwrites it, so any "not connected" notification clears it.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Guards doConnect through compareAndSet so only one attempt runs at a time; it is cleared on
     * every success and failure path.
     */
    private final AtomicBoolean connecting = new AtomicBoolean(false);

    /**
     * Set by disconnect and disconnectSync and cleared only by connect; every async step checks it
     * so that in-flight work stops instead of reconnecting.
     */
    private volatile boolean disconnectRequested = false;

    // SPP
    private BluetoothSocket sppSocket;
    private InputStream sppIn;
    private OutputStream sppOut;
    private Thread sppReadThread;
    /**
     * Exposed so that disconnect on another thread can close a socket whose blocking connect() has
     * not returned yet.
     */
    private volatile BluetoothSocket activeSocket; // 当前正在连接中的socket（断开时关闭以中断连接）
    // BLE
    private BluetoothGatt bleGatt;
    private BluetoothGattCharacteristic txChar;
    private BluetoothGattCharacteristic rxChar;

    // 回调
    private WeightCallback weightCallback;
    private DataCallback dataCallback;
    private ConnectionStateCallback stateCallback;
    private RawTextCallback rawTextCallback;
    private RawFrameCallback rawFrameCallback;

    // 连接状态
    private String deviceAddress;
    private BluetoothAdapter adapter;
    /**
     * Counts discoverServices retries after a failed status. With a maximum of 3, a link gets four
     * discovery calls in total before SPP fallback.
     */
    private int bleDiscoverRetryCount = 0;
    private static final int BLE_DISCOVER_MAX_RETRY = 3;
    private volatile boolean bleDiscovering = false;

    private static final long BLE_DISCOVER_TIMEOUT_MS = 8000;

    /**
     * Runs on the main thread 8 s after STATE_CONNECTED and acts only if bleDiscovering is still
     * true, meaning neither onServicesDiscovered nor a disconnect has cleared it. Retries from
     * retryBleDiscover do not re-arm it.
     */
    private final Runnable bleDiscoverTimeout = () -> {
        if (bleDiscovering) {
            Log.w(TAG, "BLE服务发现超时(" + BLE_DISCOVER_TIMEOUT_MS + "ms)，关闭重连");
            bleDiscovering = false;
            closeBleGatt();
            connecting.set(false);
            notifyState(false, "BLE服务发现超时");
            scheduleReconnect();
        }
    };
    private static final long SPP_CONNECT_TIMEOUT_MS = 5000;

    /**
     * Backoff trace: the first reconnect waits 3000 ms, and its task doubles the delay to 6000
     * before calling doConnect. Later waits are 6000, 12000, 24000 and 48000, then cap at 60000.
     * After ten scheduled attempts the eleventh call gives up.
     */
    private static final long RECONNECT_DELAY_MS         = 3000;
    private static final long RECONNECT_MAX_DELAY_MS     = 60000;
    private static final int  MAX_RECONNECT_ATTEMPTS     = 10;

    private long reconnectDelay    = RECONNECT_DELAY_MS;
    private ScheduledFuture<?> reconnectFuture;
    private int reconnectAttempts = 0;
    /**
     * Cleared by stopAutoReconnect and set again only by connect.
     */
    private boolean autoReconnectEnabled = true;

    // 回调接口
    public interface WeightCallback {
        void onWeightReceived(double weight);
    }

    public interface DataCallback {
        void onDataReceived(byte[] data);
    }

    public interface ConnectionStateCallback {
        void onConnectionStateChanged(boolean connected, String message);
    }

    /** 接收解码后的原始文本回调 */
    public interface RawTextCallback {
        void onRawTextReceived(String text);
    }

    /** 接收去除首尾换行的完整原始报文 */
    public interface RawFrameCallback {
        void onRawFrameReceived(String text);
    }

    /**
     * Keeps the application context for connectGatt and registers this object as the shared
     * instance.
     */
    public BtScaleService(Context context) {
        this.context = context.getApplicationContext();
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        instance = this;
    }

    public static BtScaleService getInstance() {
        return instance;
    }

    // ==================== 回调设置 ====================
    public void setWeightCallback(WeightCallback callback) {
        this.weightCallback = callback;
    }

    public void setDataCallback(DataCallback callback) {
        this.dataCallback = callback;
    }

    public void setConnectionStateCallback(ConnectionStateCallback callback) {
        this.stateCallback = callback;
    }

    /** 设置原始文本回调 */
    public void setRawTextCallback(RawTextCallback cb) {
        this.rawTextCallback = cb;
    }

    /** 设置原始报文回调；设置后不再解析重量 */
    public void setRawFrameCallback(RawFrameCallback cb) {
        this.rawFrameCallback = cb;
    }

    // ==================== 连接管理 ====================
    public boolean isConnected() { return connected.get(); }
    public boolean isConnecting() { return connecting.get(); }

    @SuppressLint("MissingPermission")
    public void connect(String address) {
        if (address == null || address.isEmpty()) {
            Log.e(TAG, "蓝牙地址为空");
            return;
        }
        LogUtil.c(TAG,"BT-Connect:"+address);
    this.deviceAddress = address;
        disconnectRequested = false;
        reconnectDelay = RECONNECT_DELAY_MS;
        reconnectAttempts = 0;
        autoReconnectEnabled = true;
        cancelReconnect();
        connecting.set(false);
        executor.execute(this::doConnect);
    }

    /**
     * Closes the socket under connection on the caller thread first, so a blocked connect() throws
     * and frees the executor for the doDisconnect queued behind it.
     */
    public void disconnect() {
        disconnectRequested = true;
        cancelReconnect();
        BluetoothSocket s = activeSocket;
        if (s != null) try { s.close(); } catch (Exception ignored) {}
        executor.execute(this::doDisconnect);
    }

    /**
     * Same teardown done on the caller thread without going through the executor; no state
     * callback is sent.
     */
    public void disconnectSync() {
        disconnectRequested = true;
        cancelReconnect();
        BluetoothSocket s = activeSocket;
        if (s != null) try { s.close(); } catch (Exception ignored) {}
        closeSpp();
        closeBleGatt();
        connecting.set(false);
        LogUtil.c(TAG, "BT已同步断开");
    }

    /** 发送命令，hex为true时按十六进制解析 */
    public void send(String data, boolean hex) {
        if (data == null || data.isEmpty()) return;
        // In hex mode whitespace and dashes are dropped first, so "0A 1B" becomes {0x0A, 0x1B}.
        // Text mode uses the platform default charset.
        byte[] bytes = hex ? hexStringToByteArray(data) : data.getBytes();
        sendRaw(bytes);
    }

    /** 同步发送并等待响应 */
    public String sendAndWait(byte[] data, long timeoutMs) {
        if (!connected.get() || data == null) return null;
        final Object lock = new Object();
        final byte[][] responseHolder = {null};

        // 临时替换DataCallback
        DataCallback origData = this.dataCallback;
        this.dataCallback = resp -> {
            synchronized (lock) { responseHolder[0] = resp; lock.notifyAll(); }
        };

        try {
            writeBytes(data); // 直接写，不走executor
            synchronized (lock) { lock.wait(timeoutMs); }
        } catch (Exception e) {
            Log.e(TAG, "sendAndWait异常", e);
        } finally {
            // Restored even when the write throws, so the caller's own callback is never left
            // replaced.
            this.dataCallback = origData;
        }
        return responseHolder[0] != null ? new String(responseHolder[0]) : null;
    }

    /** 异步发送原始字节 */
    public void sendRaw(byte[] data) {
        // Data is dropped silently when no link is up; otherwise it is written later on the
        // executor, in order with other queued work.
        if (!connected.get() || data == null) return;
        executor.execute(() -> writeBytes(data));
    }

    // ==================== 内部实现 ====================

    @SuppressLint("MissingPermission")
    private void doConnect() {
        // Checks run in this order so a cancelled or already-connected service never claims the
        // connecting flag.
        if (disconnectRequested) return;
        if (connected.get()) return;

        if (!connecting.compareAndSet(false, true)) {
            Log.w(TAG, "正在连接中，跳过");
            return;
        }
        notifyState(false, "正在连接...");

        // A null device releases the flag and retries through the normal backoff path.
        BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
        if (device == null) {
            connecting.set(false);
            notifyState(false, "设备未找到");
            scheduleReconnect();
            return;
        }
        int deviceType = device.getType();
        LogUtil.c(TAG, "连接设备: " + device.getAddress() + ", type=" + deviceType);

        // 纯BLE设备直接BLE连接
        if (deviceType == BluetoothDevice.DEVICE_TYPE_LE) {
            Log.i(TAG, "BLE设备，直接BLE连接");
            bleDiscoverRetryCount = 0;
            connectBle(device);
            return;
        }
        // 双模/Classic设备：优先BLE，BLE失败后再SPP
        LogUtil.c(TAG, "BLE优先尝试...");
        bleDiscoverRetryCount = 0;
        connectBle(device);
    }

    /** 带超时的SPP连接，成功返回true */
    @SuppressLint("MissingPermission")
    private boolean trySppWithTimeout(BluetoothDevice device, String label) {
        BluetoothSocket socket = null;
        try {
            if (label.contains("标准")) {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            } else {
                // hidden API: createRfcommSocket(int channel)
                java.lang.reflect.Method m = device.getClass().getMethod("createRfcommSocket", int.class);
                socket = (BluetoothSocket) m.invoke(device, 1);
            }
            // An ongoing device scan slows RFCOMM connects, so it is stopped before connecting.
            adapter.cancelDiscovery();

            // 带超时connect：用独立线程连接，当前线程等待
            BluetoothSocket finalSocket = socket;
            activeSocket = socket;
            Log.i(TAG, label + "连接中...");
            // socket.connect() has no timeout of its own, so it runs on a separate thread while
            // this one waits at most 5 s. A quick failure ends join early.
            Thread connectThread = new Thread(() -> {
                try {
                    finalSocket.connect();
                } catch (Exception ignored) {
                }
            }, "SPP-Connect");
            connectThread.start();
            connectThread.join(SPP_CONNECT_TIMEOUT_MS);

            // Success is judged by the socket state, not by whether the thread finished, so a
            // connect that threw lands in the else branch.
            if (socket.isConnected()) {
                activeSocket = null;
                // Labels passed in end with "连接中...", so "SPP标准UUID连接中..." becomes "SPP标准UUID已连接".
                onSppConnected(socket, label.replace("连接中...", "已连接"));
                return true;
            } else {
                Log.w(TAG, label + "超时(" + SPP_CONNECT_TIMEOUT_MS + "ms)");
                // connect未完成，关闭socket让connectThread抛异常退出
                try { socket.close(); } catch (Exception ignored) {}
                // Closing the socket makes the pending connect() throw; this extra wait lets that
                // thread end before the socket is closed again below.
                connectThread.join(1000); // 最多再等1秒
            }
        } catch (Exception e) {
            Log.w(TAG, label + "失败: " + e.getMessage());
        }
        // Every failure path clears activeSocket and closes the socket; closing an already closed
        // socket is swallowed.
        activeSocket = null;
        closeQuietly(socket);
        return false;
    }

    /**
     * On stream failure the socket is closed and a reconnect scheduled. On success the backoff is
     * reset before the state callback and the reader starts.
     */
    private void onSppConnected(BluetoothSocket socket, String msg) {
        this.sppSocket = socket;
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
        reconnectAttempts = 0;
        notifyState(true, msg);
        startSppRead();
    }

    private void startSppRead() {
        // Each read fills the reused 1024-byte buffer, so exactly len bytes are copied out before
        // being handed on.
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
                    if (!disconnectRequested) Log.e(TAG, "SPP读取异常", e);
                    break;
                }
            }
            // A user-requested disconnect skips this because that path does its own teardown.
            // Otherwise the read error or loop exit triggers close and reconnect.
            if (!disconnectRequested) {
                closeSpp();
                handleDisconnect();
            }
        }, "BtScale-SPP-Read");
        // Daemon, so the reader never keeps the process alive.
        sppReadThread.setDaemon(true);
        sppReadThread.start();
    }

    @SuppressLint("MissingPermission")
    private void connectBle(BluetoothDevice device) {
        if (disconnectRequested) return;
        if (connected.get()) return;
        connecting.set(true);
        notifyState(false, "BT连接中...");
        if (bleGatt != null) closeBleGatt();
        bleGatt = device.connectGatt(context, false, bleGattCallback);
    }

    /** BLE失败后尝试SPP兜底 */
    @SuppressLint("MissingPermission")
    private void attemptSppFallback() {
        if (disconnectRequested) return;
        if (connected.get()) return;
        BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
        if (device == null) return;
        Log.i(TAG, "BLE失败，尝试SPP兜底");
        executor.execute(() -> {
            if (disconnectRequested) return;
            if (connected.get()) return;
            if (trySppWithTimeout(device, "SPP标准UUID连接中...")) return;
            if (disconnectRequested) return;
            if (trySppWithTimeout(device, "SPP channel 1连接中...")) return;
            connecting.set(false);
            scheduleReconnect();
        });
    }

    /** 按属性配置自动匹配TX/RX特征 */
    private boolean tryAutoMatchCharacteristic(BluetoothGatt gatt) {
        BluetoothGattCharacteristic tx = txChar, rx = rxChar;
        // 第一遍：找同时有write+notify的特征（同一个特征既发又收）
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                int props = c.getProperties();
                boolean hasWrite = (props & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
                        || (props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0;
                boolean hasNotify = (props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0
                        || (props & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0;
                if (hasWrite && hasNotify) {
                    tx = rx = c;
                    Log.i(TAG, "自动匹配TX+RX: " + c.getUuid());
                    break;
                }
            }
            if (tx != null) break;
        }

        // 如果没找到，退而求其次：找write char和notify char分开的
        if (tx == null) {
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int props = c.getProperties();
                    if (tx == null && ((props & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
                            || (props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)) {
                        tx = c;
                        Log.i(TAG, "退路匹配TX: " + c.getUuid());
                    }
                    if (rx == null && ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0
                            || (props & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0)) {
                        rx = c;
                        Log.i(TAG, "退路匹配RX: " + c.getUuid());
                    }
                }
            }
        }

        txChar = tx; rxChar = rx;
        if (tx != null && rx != null) {
            gatt.setCharacteristicNotification(rxChar, true);
            BluetoothGattDescriptor d = rxChar.getDescriptor(CCCD_UUID);
            if (d != null) {
                // When a characteristic supports both, notification is preferred over indication.
                d.setValue((rxChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0
                        ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                gatt.writeDescriptor(d);
            }
            // True as soon as both characteristics exist, even when the RX characteristic has no
            // configuration descriptor to write.
            return true;
        }
        Log.e(TAG, "无法匹配可用特征 (tx=" + tx + ", rx=" + rx + ")");
        return false;
    }

    /**
     * After the retry limit, BLE is closed and SPP is tried instead of scheduling a BLE reconnect.
     */
    private void retryBleDiscover(BluetoothGatt gatt) {
        if (disconnectRequested) return;
        if (connected.get()) return;
        if (bleDiscoverRetryCount >= BLE_DISCOVER_MAX_RETRY) {
            Log.e(TAG, "BLE服务发现重试已达上限(" + BLE_DISCOVER_MAX_RETRY + ")");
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
     * Clears the characteristics so writeBytes stops using them. Calling disconnect before close
     * asks the stack to drop the link before the client is released.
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

    /**
     * SPP is preferred whenever its output stream exists. With neither transport ready, nothing is
     * sent and no error is raised. BLE writes use the characteristic's current write type.
     */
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
            Log.e(TAG, "发送数据失败", e);
        }
    }

    // ==================== 数据处理 ====================
    private void onDataArrived(byte[] data) {
        // Runs on the SPP read thread or the GATT callback thread. Each chunk is decoded on its
        // own, with no buffering across reads.
        if (data == null || data.length == 0) return;

        // 原始数据回调
        final DataCallback dataCb = dataCallback;
        if (dataCb != null) {
            mainHandler.post(() -> dataCb.onDataReceived(data));
        }

        try {
            String raw = WeightFrameCodec.decode(data);
            // Raw frame and raw text callbacks run on the arriving thread, not the main thread.
            // For raw "\r\n12.5\r\n" both receive "12.5".
            if (rawFrameCallback != null) {
                final String raw1 = raw;
                rawFrameCallback.onRawFrameReceived(stripTransportDelimiters(raw1));
            }
            // 设置了原始帧回调时不再解析重量
            if (weightCallback != null && rawFrameCallback == null) {
                WeightFrameParser.Result parsed = WeightFrameParser.parse(stripTransportDelimiters(raw));
                if (parsed.accepted) {
                    final double w = parsed.value;
                    mainHandler.post(() -> weightCallback.onWeightReceived(w));
                }
            }
            if (rawTextCallback != null) {
                final String raw2 = raw;
                rawTextCallback.onRawTextReceived(raw2.trim());
            }
        } catch (Exception e) {
            // A failure in decoding, parsing or a directly called callback drops only this chunk.
            Log.w(TAG, "重量帧解码跳过");
        }
    }

    /**
     * Only CR and LF are trimmed, so " 12\r\n" becomes " 12". The same instance is returned when
     * nothing is trimmed, and input made only of line breaks gives "".
     */
    private static String stripTransportDelimiters(String raw) {
        int start = 0;
        int end = raw.length();
        while (start < end && isCrLf(raw.charAt(start))) start++;
        while (end > start && isCrLf(raw.charAt(end - 1))) end--;
        return start == 0 && end == raw.length() ? raw : raw.substring(start, end);
    }

    private static boolean isCrLf(char c) {
        return c == '\r' || c == '\n';
    }

    // ==================== 连接状态管理 ====================
    private void handleDisconnect() {
        if (disconnectRequested) return;
        notifyState(false, "连接断开，重连中...");
        LogUtil.c(TAG,"BT连接断开，重连中..");
        scheduleReconnect();
    }

    /**
     * attemptsCount grows on every call and is reset only by a successful link, connect or
     * stopAutoReconnect.
     */
    private void scheduleReconnect() {
        if (disconnectRequested) return;
        if (!autoReconnectEnabled) return;  // 用户停止了自动重连，不再调度
        cancelReconnect();

        reconnectAttempts++;
        if (reconnectAttempts > MAX_RECONNECT_ATTEMPTS) {
            reconnectDelay = RECONNECT_DELAY_MS;  // 重置延迟
            LogUtil.c(TAG, "BT重连达到上限(" + MAX_RECONNECT_ATTEMPTS + "次)，停止重连，等待手动重连");
            notifyState(false, "蓝牙连接失败，已停止自动重连");
            return;
        }

        reconnectFuture = scheduler.schedule(() -> {
            // State is checked again when the task fires, so a connect already in progress or
            // finished is left alone.
            if (!disconnectRequested && !connected.get() && !connecting.get()) {
                // 指数退避，连接成功时重置reconnectDelay
                reconnectDelay = Math.min(reconnectDelay * 2, RECONNECT_MAX_DELAY_MS);
                LogUtil.c(TAG, "BT重连中，延迟=" + reconnectDelay + "ms");
                executor.execute(this::doConnect);
            }
        }, reconnectDelay, TimeUnit.MILLISECONDS);
    }

    /** 手动停止自动重连 */
    public void stopAutoReconnect() {
        autoReconnectEnabled = false;
        cancelReconnect();
        reconnectDelay = RECONNECT_DELAY_MS;  // 重置
        reconnectAttempts = 0;
    }

    private void cancelReconnect() {
        if (reconnectFuture != null) {
            // cancel(false) does not interrupt a task that has already started.
            reconnectFuture.cancel(false);
            reconnectFuture = null;
        }
    }

    /**
     * Runs on the executor, so it comes after any task queued before it.
     */
    private void doDisconnect() {
        cancelReconnect();
        closeSpp();
        closeBleGatt();
        connecting.set(false);
        notifyState(false, "已断开");
        LogUtil.c(TAG, "BT已断开");
    }

    /**
     * Clearing connected first makes the SPP read loop stop at its next check; closing the stream
     * unblocks a pending read.
     */
    private void closeSpp() {
        connected.set(false);
        try { if (sppIn != null) sppIn.close(); } catch (Exception ignored) {}
        try { if (sppOut != null) sppOut.close(); } catch (Exception ignored) {}
        closeQuietly(sppSocket);
        sppIn = null; sppOut = null; sppSocket = null;
    }

    private void closeQuietly(BluetoothSocket socket) {
        if (socket != null) try { socket.close(); } catch (Exception ignored) {}
    }

    /**
     * Every call also writes connected, so progress messages such as "正在连接..." reset it to false.
     * The callback runs on the main thread.
     */
    private void notifyState(boolean isConn, String msg) {
        connected.set(isConn);
        Log.i(TAG, "状态: " + msg + " (connected=" + isConn + ")");
        if (stateCallback != null) {
            mainHandler.post(() -> stateCallback.onConnectionStateChanged(isConn, msg));
        }
    }

    // ==================== BLE GATT 回调 ====================
    private final BluetoothGattCallback bleGattCallback = new BluetoothGattCallback() {
        @Override
        @SuppressLint("MissingPermission")
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "BT状态: status=" + status + ", newState=" + newState);
            // The link is usable only after discovery, so the timeout is armed before discovery
            // starts.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // 已连接，等待服务发现完成
                bleDiscoverRetryCount = 0;
                bleDiscovering = true;
                mainHandler.postDelayed(bleDiscoverTimeout, BLE_DISCOVER_TIMEOUT_MS);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Read before the flag is cleared, to tell a drop during setup from a drop of an
                // established link. Dual-mode or classic devices that drop during setup move to
                // SPP; every other drop reconnects over BLE.
                boolean wasConnecting = connecting.get();
                mainHandler.removeCallbacks(bleDiscoverTimeout);
                bleDiscovering = false;
                connecting.set(false);
                closeBleGatt();
                if (!disconnectRequested) {
                    notifyState(false, "BLE已断开");
                    if (wasConnecting && gatt.getDevice().getType() != BluetoothDevice.DEVICE_TYPE_LE) {
                        attemptSppFallback();
                    } else {
                        handleDisconnect();
                    }
                }
            }
        }

        @Override
        @SuppressLint("MissingPermission")
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mainHandler.removeCallbacks(bleDiscoverTimeout);
            bleDiscovering = false;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "BLE服务发现失败: " + status);
                retryBleDiscover(gatt);
                return;
            }
            // 打印所有服务和特征列表
            Log.i(TAG, "── BLE服务列表 ──");
            for (BluetoothGattService svc : gatt.getServices()) {
                Log.i(TAG, "  服务: " + svc.getUuid() + " (type=" + svc.getType() + ")");
                for (BluetoothGattCharacteristic ch : svc.getCharacteristics()) {
                    Log.i(TAG, "    特征: " + ch.getUuid() + " (props=" + ch.getProperties() + ")");
                    for (BluetoothGattDescriptor d : ch.getDescriptors()) {
                        Log.i(TAG, "      描述: " + d.getUuid());
                    }
                }
            }
            Log.i(TAG, "── BLE服务列表结束 ──");

            BluetoothGattService svc = gatt.getService(UART_UUID);
            if (svc == null) {
                Log.w(TAG, "未找到Nordic UART服务，尝试自动匹配");
                boolean found = tryAutoMatchCharacteristic(gatt);
                if (found) {
                    connected.set(true); connecting.set(false);
                    reconnectDelay = RECONNECT_DELAY_MS; reconnectAttempts = 0;
                    notifyState(true, "BT已连接");
                } else {
                    connecting.set(false); closeBleGatt();
                    notifyState(false, "BT未找到可用通信特征");
                    attemptSppFallback();
                }
                return;
            }
            txChar = svc.getCharacteristic(TX_UUID);
            rxChar = svc.getCharacteristic(RX_UUID);
            if (rxChar == null) {
                Log.e(TAG, "BLE未找到RX特征");
                connecting.set(false); closeBleGatt();
                attemptSppFallback();
                return;
            }
            // 启用notify
            gatt.setCharacteristicNotification(rxChar, true);
            BluetoothGattDescriptor d = rxChar.getDescriptor(CCCD_UUID);
            if (d != null) {
                d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(d);
            }
            connected.set(true); connecting.set(false);
            reconnectDelay = RECONNECT_DELAY_MS; reconnectAttempts = 0;
            notifyState(true, "BT已连接");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic c) {
            // Forwards the characteristic's current value as one data chunk.
            if (c.getValue() != null) onDataArrived(c.getValue());
        }
    };

    // ==================== 工具方法 ====================
    private static byte[] hexStringToByteArray(String hex) {
        hex = hex.replaceAll("[\\s-]", "");
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Sockets and GATT are closed synchronously before the executors stop. shutdownNow interrupts
     * running tasks and discards queued ones, so later calls on this object that need the
     * executors are rejected.
     */
    public void destroy() {
        if (this == instance) instance = null;
        stopAutoReconnect();
        disconnectSync();  // 同步断开，确保立即断连
        executor.shutdownNow();         // 立即中断executor中的任务
        scheduler.shutdownNow();        // 立即中断scheduler中的任务
    }
}
