/*
 * Queues BLE sensor devices and reads battery level, temperature and humidity from each one over
 * GATT, one connection at a time, then hands a SensorData to a registered callback on the main
 * thread. enqueue filters devices through several cooldown and retry maps and posts drainQueue on
 * a private handler thread. drainQueue either answers from a recent database record or opens a
 * DeviceSession, whose GATT callbacks chain service discovery, a battery read, a
 * temperature/humidity read, an exit write and a disconnect. The normal paths end in
 * finishSession, which runs once per session, updates the cooldown and retry state, delivers live,
 * database or zeroed data, and posts drainQueue again. release tears down open sessions and stops
 * the thread.
 */
package com.taldazo.tmr.app.core.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.taldazo.tmr.app.core.utils.HexUtil;
import com.taldazo.tmr.app.data.db.BleRecord;
import com.taldazo.tmr.app.data.db.BleRecordDao;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class BleSensorReader {

    private static final String TAG = "BleSensorReader";

    /**
     * Thirty minutes. It is both the in-memory cooldown after a live read succeeds and the second
     * argument passed to getLatestByAddress in all three database lookups.
     */
    private static final long COOLDOWN_MS = 30 * 60 * 1000;
    /**
     * After a device has been answered from the database, enqueue and drainQueue skip that address
     * for 30 seconds.
     */
    private static final long DB_FALLBACK_COOLDOWN_MS = 30 * 1000;
    /**
     * Fifteen-second limit that startTimeout arms for connect plus discovery, for each
     * characteristic read and for the exit write.
     */
    private static final long GATT_TIMEOUT_MS = 15000;
    /**
     * drainQueue opens a session only while fewer than this many are active, so with a value of 1
     * connections run strictly one after another.
     */
    private static final int MAX_CONCURRENT = 1;
    /**
     * Cap on queued plus active devices, checked in enqueue. Devices arriving past 20 are dropped,
     * not held back.
     */
    private static final int MAX_QUEUE_SIZE = 20;
    /**
     * Pause before drainQueue runs again after it starts a session or answers from the database.
     */
    private static final long CONNECT_DELAY_MS = 500;
    /**
     * Set by enqueue once retries run out. It blocks the address for 5 minutes in both enqueue and
     * drainQueue.
     */
    private static final long FAILED_COOLDOWN_MS = 5 * 60 * 1000;
    /**
     * Minimum gap after a failed session before enqueue accepts the same address again.
     */
    private static final long RETRY_DELAY_MS = 10 * 1000;
    /**
     * When retryCountMap reaches 2, the next enqueue turns the address into a 5-minute failed
     * cooldown and clears its retry state.
     */
    private static final int MAX_RETRY = 2;

    /**
     * Service that holds both the temperature/humidity characteristic and the exit characteristic
     * written before disconnecting.
     */
    private static final UUID UUID_IBEACONS_SERVICE =
            UUID.fromString("0000ff80-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Bluetooth Battery Service. Its Battery Level characteristic is defined below, and
     * only its first byte is used.
     */
    private static final UUID UUID_BATTERY_SVC =
            UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_BATTERY_CHAR =
            UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_CURRENT_TEMP =
            UUID.fromString("0000ff8c-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_EXIT =
            UUID.fromString("0000ff89-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BleRecordDao bleRecordDao;
    /**
     * Main-thread handler. connectGatt runs on it, and every SensorData reaches the callback
     * through it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs drainQueue, the timeouts, the delayed reads and the disconnect steps. It is started in
     * the constructor and quit in release.
     */
    private final HandlerThread bleThread;
    private final Handler bleHandler;

    /**
     * Unbounded queue. enqueue enforces the MAX_QUEUE_SIZE limit itself, before offering.
     */
    private final BlockingQueue<BleDevice> pendingQueue = new LinkedBlockingQueue<>();
    /**
     * Time of the last successful live read for each address. Only finishSession writes it, and
     * isCooledDown reads it.
     */
    private final Map<String, Long> lastReadTimeMap = new ConcurrentHashMap<>();
    /**
     * Time of the last failed session for each address. enqueue measures the retry delay from it,
     * and a success or a database answer removes it.
     */
    private final Map<String, Long> failedRetryMap = new ConcurrentHashMap<>();
    /**
     * Count of failures since the last success or database answer for each address. finishSession
     * increments it.
     */
    private final Map<String, Integer> retryCountMap = new ConcurrentHashMap<>();
    /**
     * Nothing removes entries here except release. An entry simply stops applying once
     * FAILED_COOLDOWN_MS has passed.
     */
    private final Map<String, Long> failedCooldownMap = new ConcurrentHashMap<>();
    private final Map<String, Long> dbFallbackCooldownMap = new ConcurrentHashMap<>();

    /**
     * Holds an address from just before connectAndRead until finishSession or release. Its size
     * gates concurrency and counts toward the queue cap.
     */
    private final ConcurrentHashMap<String, DeviceSession> activeSessions = new ConcurrentHashMap<>();
    /**
     * Holds at most one pending timeout per address: startTimeout replaces the entry and
     * cancelTimeout removes it.
     */
    private final ConcurrentHashMap<String, Runnable> timeoutMap = new ConcurrentHashMap<>();

    /**
     * May be null. Each delivery checks it first, and nothing is queued for later when it is
     * unset.
     */
    private SensorDataCallback sensorDataCallback;

    /**
     * True when the trimmed string parses as a float. For example, " 23.5 " gives true, while
     * "abc" or null gives false.
     */
    private static boolean isValidFloat(String str) {
        if (str == null) return false;
        try {
            Float.parseFloat(str.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns 0 for null or unparsable input. drainQueue and finishSession only call it after
     * isValidFloat has passed.
     */
    private static float parseFloatSafely(String str) {
        if (str == null) return 0;
        try {
            return Float.parseFloat(str.trim());
        } catch (NumberFormatException e) {
            Log.w(TAG, "解析传感器数值失败, 返回0: \"" + str + "\"");
            return 0;
        }
    }

    /**
     * Called on the main thread with either live data or fallback data.
     */
    public interface SensorDataCallback {
        void onSensorDataReady(SensorData data);
    }

    /**
     * source is 1 when the values came from the database. It stays 0 for a live read and also for
     * the all-zero result sent when a read fails with no usable record.
     */
    public static class SensorData {
        public String address;
        public int battery;
        public float temperature;
        public float humidity;
        public int source = 0;
    }

    /**
     * The starting values act as sentinels: battery -1 and temperature -999 mean the value has not
     * been read. The test temperature > -999 decides whether a session counts as a success.
     */
    private static class DeviceSession {
        final String address;
        volatile BluetoothGatt gatt;
        volatile int batteryLevel = -1;
        volatile float temperature = -999;
        volatile float humidity = -1;
        /**
         * Tells a firing timeout that the exit write was already sent, so it disconnects directly
         * instead of writing again.
         */
        boolean exitWritten;
        /**
         * finishSession claims this flag with compareAndSet, so its body runs only once even when
         * a timeout, a disconnect callback and the forced close race each other.
         */
        final AtomicBoolean finished = new AtomicBoolean(false);

        DeviceSession(String address) {
            this.address = address;
        }
    }

    /**
     * Starts the handler thread at once. release must be called to stop it.
     */
    public BleSensorReader(Context context, BleRecordDao bleRecordDao) {
        this.context = context.getApplicationContext();
        this.bleRecordDao = bleRecordDao;
        this.bleThread = new HandlerThread("BleSensorReader");
        this.bleThread.start();
        this.bleHandler = new Handler(bleThread.getLooper());

        this.lastReadTimeMap.clear();
        Log.i(TAG, "BleSensorReader初始化, 已清空冷却记录");
    }

    public void setSensorDataCallback(SensorDataCallback callback) {
        this.sensorDataCallback = callback;
    }

    /**
     * Can be called from any thread, and its database lookup runs on the caller's thread. The
     * gates apply in this order: active session, 30-minute cooldown, exhausted retries, retry
     * delay, failed cooldown, database-fallback cooldown, then capacity.
     */
    public void enqueue(BleDevice device) {
        if (device == null || device.getAddress() == null) return;

        String address = device.getAddress();

        if (activeSessions.containsKey(address)) {
            Log.d(TAG, "enqueue跳过(已连接): " + address);
            return;
        }

        BleRecord dbRecord = bleRecordDao.getLatestByAddress(address, COOLDOWN_MS);
        // Only requires that neither stored value is the string "0". drainQueue also requires both
        // values to parse as floats before it will use the record.
        boolean hasValidHistoryData = dbRecord != null &&
                !"0".equals(dbRecord.lywd) &&
                !"0".equals(dbRecord.lysd);

        // A device in its success cooldown still passes when a usable record exists, and
        // drainQueue will then answer from that record instead of connecting.
        if (isCooledDown(address)) {
            if (hasValidHistoryData) {
                Log.d(TAG, "enqueue检测到历史数据, 绕过30分钟冷却: " + address);
            } else {
                Log.d(TAG, "enqueue跳过(冷却): " + address);
                return;
            }
        }

        Long failedRetryTime = failedRetryMap.get(address);
        if (failedRetryTime != null) {
            Integer retryCount = retryCountMap.get(address);
            // Example: after the second failure the count is 2. The next enqueue moves the address
            // into the 5-minute cooldown and returns, and after that cooldown the address starts
            // again with no retry state.
            if (retryCount != null && retryCount >= MAX_RETRY) {
                failedCooldownMap.put(address, System.currentTimeMillis());
                failedRetryMap.remove(address);
                retryCountMap.remove(address);
                Log.d(TAG, "enqueue跳过(重试耗尽): " + address + " 已重试" + retryCount + "次, 5分钟冷却");
                return;
            }
            // Example: if a session failed at time t, an enqueue at t+4s is skipped and the log
            // reports 6 seconds left.
            long elapsed = System.currentTimeMillis() - failedRetryTime;
            if (elapsed < RETRY_DELAY_MS) {
                Log.d(TAG, "enqueue跳过(重试延迟): " + address + " 剩余" + (RETRY_DELAY_MS - elapsed) / 1000 + "秒");
                return;
            }
        }

        Long failedTime = failedCooldownMap.get(address);
        if (failedTime != null && (System.currentTimeMillis() - failedTime) < FAILED_COOLDOWN_MS) {
            Log.d(TAG, "enqueue跳过(失败冷却): " + address + " 剩余" +
                    (FAILED_COOLDOWN_MS - (System.currentTimeMillis() - failedTime)) / 1000 + "秒");
            return;
        }

        Long dbFallbackTime = dbFallbackCooldownMap.get(address);
        if (dbFallbackTime != null && (System.currentTimeMillis() - dbFallbackTime) < DB_FALLBACK_COOLDOWN_MS) {
            Log.d(TAG, "enqueue跳过(DB降级冷却): " + address + " 剩余" +
                    (DB_FALLBACK_COOLDOWN_MS - (System.currentTimeMillis() - dbFallbackTime)) / 1000 + "秒");
            return;
        }

        if (pendingQueue.size() + activeSessions.size() >= MAX_QUEUE_SIZE) {
            Log.d(TAG, "enqueue跳过(队列满): " + address);
            return;
        }

        // Only activeSessions is checked for duplicates, so the same address can sit in the queue
        // more than once.
        pendingQueue.offer(device);
        Log.d(TAG, "enqueue入队: " + address + " 队列=" + pendingQueue.size() + " 活跃=" + activeSessions.size());
        // Posting instead of calling directly keeps all queue draining on bleThread.
        bleHandler.post(this::drainQueue);
    }

    /**
     * Looks only at in-memory success times, so it returns true for 30 minutes after the last live
     * read.
     */
    private boolean isCooledDown(String address) {
        Long lastTime = lastReadTimeMap.get(address);
        if (lastTime != null && (System.currentTimeMillis() - lastTime) < COOLDOWN_MS) {
            Log.d(TAG, "冷却中(内存Map): " + address + " 剩余" +
                    (COOLDOWN_MS - (System.currentTimeMillis() - lastTime)) / 1000 + "秒");
            return true;
        }
        return false;
    }

    /**
     * Runs only on bleThread and starts at most one session per run. Each branch that uses up a
     * device without connecting posts itself again so the rest of the queue moves on. After a
     * session starts, the delayed repost returns at once while the slot is full, and finishSession
     * posts again when the slot frees.
     */
    private void drainQueue() {
        if (activeSessions.size() >= MAX_CONCURRENT) return;

        BleDevice device = pendingQueue.poll();
        if (device == null) return;

        String address = device.getAddress();
        // The device is dropped here without a repost. The queue resumes through finishSession's
        // repost or a later enqueue.
        if (activeSessions.containsKey(address)) return;

        // A device polled here and skipped is dropped and re-posts drainQueue, so the rest of the
        // queue goes on. The skipped device comes back only through a later enqueue.
        if (isDeviceConnected(address)) {
            Log.d(TAG, "设备已连接, 跳过: " + address);
            bleHandler.post(this::drainQueue);
            return;
        }

        Long dbFallbackTime = dbFallbackCooldownMap.get(address);
        if (dbFallbackTime != null && (System.currentTimeMillis() - dbFallbackTime) < DB_FALLBACK_COOLDOWN_MS) {
            Log.d(TAG, "drainQueue跳过(DB降级冷却): " + address + " 剩余" +
                    (DB_FALLBACK_COOLDOWN_MS - (System.currentTimeMillis() - dbFallbackTime)) / 1000 + "秒");
            bleHandler.post(this::drainQueue);
            return;
        }

        // Answering from the database sets a 30-second fallback cooldown and clears the retry
        // state, so a device that keeps being answered this way never runs out of retries.
        BleRecord dbRecord = bleRecordDao.getLatestByAddress(address, COOLDOWN_MS);
        if (dbRecord != null &&
                isValidFloat(dbRecord.lywd) &&
                isValidFloat(dbRecord.lysd) &&
                !"0".equals(dbRecord.lywd) &&
                !"0".equals(dbRecord.lysd)) {

            Log.d(TAG, "数据库有30分钟内历史数据, 跳过GATT连接: " + address);

            SensorData data = new SensorData();
            data.address = address;
            data.battery = dbRecord.lydl;
            data.temperature = parseFloatSafely(dbRecord.lywd);
            data.humidity = parseFloatSafely(dbRecord.lysd);
            data.source = 1;

            dbFallbackCooldownMap.put(address, System.currentTimeMillis());

            failedRetryMap.remove(address);
            retryCountMap.remove(address);

            if (sensorDataCallback != null) {
                mainHandler.post(() -> sensorDataCallback.onSensorDataReady(data));
                Log.i(TAG, "历史数据:"+data.toString());
            }

            bleHandler.postDelayed(this::drainQueue, CONNECT_DELAY_MS);
            return;
        }

        // This check comes after the database check, so a device in cooldown with no usable record
        // is dropped without any data being sent.
        if (isCooledDown(address)) {
            bleHandler.post(this::drainQueue);
            return;
        }

        Long failedTime = failedCooldownMap.get(address);
        if (failedTime != null && (System.currentTimeMillis() - failedTime) < FAILED_COOLDOWN_MS) {
            Log.d(TAG, "drainQueue跳过(失败冷却): " + address);
            bleHandler.post(this::drainQueue);
            return;
        }

        // The session is registered before connecting so that enqueue and drainQueue can see it.
        // If connectAndRead fails early it calls finishSession, which removes the session again.
        DeviceSession session = new DeviceSession(address);
        activeSessions.put(address, session);
        connectAndRead(session, device);
        bleHandler.postDelayed(this::drainQueue, CONNECT_DELAY_MS);
    }

    /**
     * Asks BluetoothManager which devices the system reports as connected over the GATT profile.
     */
    private boolean isDeviceConnected(String address) {
        BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (btManager == null) return false;
        List<BluetoothDevice> connected = btManager.getConnectedDevices(BluetoothProfile.GATT);
        for (BluetoothDevice d : connected) {
            if (address.equals(d.getAddress())) return true;
        }
        return false;
    }

    /**
     * Runs on bleThread. A missing or disabled adapter, or a missing remote device, ends the
     * session as a failure, which brings in the database fallback and counts a retry.
     */
    private void connectAndRead(DeviceSession session, BleDevice device) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            Log.w(TAG, "蓝牙不可用, 跳过 " + session.address);
            finishSession(session, false);
            return;
        }

        BluetoothDevice remoteDevice = adapter.getRemoteDevice(session.address);
        if (remoteDevice == null) {
            finishSession(session, false);
            return;
        }

        Log.i(TAG, "开始连接: " + device.getDisplayName() + " [" + session.address + "]");

        // Armed before connecting and cancelled only in onServicesDiscovered, so connect and
        // discovery share one 15-second limit that ends in disconnectGatt.
        startTimeout(session);

        // connectGatt runs on the main thread. The finished check covers a session that ended
        // between the post and the run, through a timeout or release. The call uses no
        // auto-connect, LE transport and the 1M PHY.
        mainHandler.post(() -> {
            if (session.finished.get()) return;
            try {
                session.gatt = remoteDevice.connectGatt(context, false,
                        createGattCallback(session),
                        BluetoothDevice.TRANSPORT_LE,
                        BluetoothDevice.PHY_LE_1M_MASK);
                if (session.gatt == null) {
                    Log.e(TAG, "connectGatt返回null: " + session.address);
                    finishSession(session, false);
                }
            } catch (Exception e) {
                Log.e(TAG, "connectGatt异常: " + session.address + " " + e.getMessage());
                finishSession(session, false);
            }
        });
    }

    /**
     * Each session gets its own callback that captures it, so the finished checks turn late
     * callbacks from an ended session into no-ops.
     */
    private BluetoothGattCallback createGattCallback(DeviceSession session) {
        return new BluetoothGattCallback() {

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (session.finished.get()) return;

                // True only when the status is a failure and the state is not connected. A failing
                // status that still reports connected falls through to discovery.
                if (status != BluetoothGatt.GATT_SUCCESS && newState != BluetoothProfile.STATE_CONNECTED) {
                    Log.w(TAG, "GATT连接失败: " + session.address + " status=" + status);
                    closeGatt(session, gatt);
                    return;
                }

                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i(TAG, "已连接: " + session.address);
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.w(TAG, "已断开: " + session.address + " status=" + status);
                    // closeGatt ends the session, and it counts as a success only if a temperature
                    // was already parsed.
                    closeGatt(session, gatt);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                cancelTimeout(session);
                if (session.finished.get()) return;

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.i(TAG, "服务发现成功: " + session.address);
                    readBatteryLevel(session, gatt);
                } else {
                    Log.w(TAG, "服务发现失败: " + session.address + " status=" + status);
                    disconnectGatt(session);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic, int status) {
                cancelTimeout(session);
                if (session.finished.get()) return;

                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.w(TAG, "特征读取失败: " + characteristic.getUuid() + " status=" + status);
                    disconnectGatt(session);
                    return;
                }

                UUID charUuid = characteristic.getUuid();
                byte[] value = characteristic.getValue();

                // Compares the string forms of the UUIDs, which matches UUID.equals.
                if (UUID_BATTERY_CHAR.toString().equals(charUuid.toString())) {
                    if (value != null && value.length > 0) {
                        // Masking reads the byte as unsigned. For example, 0x64 gives 100 and 0xFF
                        // gives 255.
                        session.batteryLevel = value[0] & 0xFF;
                        Log.i(TAG, "电量读取成功[" + session.address + "]: " + session.batteryLevel +
                                "%, 原始=" + HexUtil.bytesToHex(value));
                    } else {
                        Log.w(TAG, "电量数据为空[" + session.address + "]");
                    }
                    // The temperature read follows after 200 ms even when the battery value was
                    // empty. The battery then stays -1 and is reported as 0.
                    bleHandler.postDelayed(() -> readCurrentTempHumidity(session, gatt), 200);

                } else if (UUID_CURRENT_TEMP.toString().equals(charUuid.toString())) {
                    parseTempHumidity(session, value);
                    Log.i(TAG, "温湿度读取成功[" + session.address + "]: " +
                            session.temperature + "℃, " + session.humidity + "%, 原始=" + HexUtil.bytesToHex(value));
                    // If the value was shorter than 5 bytes, the temperature stays -999 and the
                    // session ends as a failure after disconnecting.
                    bleHandler.postDelayed(() -> disconnectGatt(session), 200);
                }
            }

            // Reacts only to the exit characteristic, and both outcomes go on to disconnect. If
            // this callback never arrives, the timeout armed in disconnectGatt sees exitWritten
            // and disconnects.
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic, int status) {
                cancelTimeout(session);

                if (UUID_EXIT.equals(characteristic.getUuid())) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.i(TAG, "退出指令已确认: " + session.address);
                    } else {
                        Log.w(TAG, "退出指令写入失败 status=" + status + ": " + session.address);
                    }
                    doGattDisconnect(session, gatt);
                }
            }
        };
    }

    /**
     * A missing battery service or characteristic skips straight to the temperature read.
     */
    private void readBatteryLevel(DeviceSession session, BluetoothGatt gatt) {
        BluetoothGattService batteryService = gatt.getService(UUID_BATTERY_SVC);
        if (batteryService == null) {
            Log.w(TAG, "无电量服务[" + session.address + "], 直接读温湿度");
            readCurrentTempHumidity(session, gatt);
            return;
        }

        BluetoothGattCharacteristic batteryChar = batteryService.getCharacteristic(UUID_BATTERY_CHAR);
        if (batteryChar == null) {
            Log.w(TAG, "无电量服务[" + session.address + "], 直接读温湿度");
            readCurrentTempHumidity(session, gatt);
            return;
        }

        Log.i(TAG, "开始读取电量[" + session.address + "]");
        // If the read produces no callback, this timeout disconnects after 15 seconds.
        startTimeout(session);
        gatt.readCharacteristic(batteryChar);
    }

    private void readCurrentTempHumidity(DeviceSession session, BluetoothGatt gatt) {
        // This method is reached through a delayed post, so the session may already have ended.
        if (session.finished.get()) return;

        BluetoothGattService tempService = gatt.getService(UUID_IBEACONS_SERVICE);
        // With no temperature service the session disconnects with temperature still at -999, so
        // it ends as a failure.
        if (tempService == null) {
            Log.w(TAG, "无温湿度特征[" + session.address + "]");
            disconnectGatt(session);
            return;
        }

        BluetoothGattCharacteristic tempChar = tempService.getCharacteristic(UUID_CURRENT_TEMP);
        if (tempChar == null) {
            Log.w(TAG, "无温湿度特征[" + session.address + "]");
            disconnectGatt(session);
            return;
        }

        Log.i(TAG, "开始读取温湿度[" + session.address + "]");
        startTimeout(session);
        gatt.readCharacteristic(tempChar);
    }

    /**
     * Reads five bytes from the hex string two characters at a time: a sign byte, then the whole
     * and tenths parts of temperature, then the same for humidity. Example: 00 19 05 3C 02 gives
     * +25.5 ℃ and 60.2 %.
     */
    private void parseTempHumidity(DeviceSession session, byte[] value) {
        if (value == null || value.length < 5) {
            Log.w(TAG, "温湿度数据不足5字节[" + session.address + "]: " +
                    (value == null ? "null" : value.length));
            return;
        }

        String hex = HexUtil.bytesToHex(value);
        // Any first byte other than 00 makes the temperature negative. For example, 01 19 05 gives
        // -25.5.
        boolean isPositive = "00".equals(hex.substring(0, 2));
        int tempInt = Integer.parseInt(hex.substring(2, 4), 16);
        int tempDec = Integer.parseInt(hex.substring(4, 6), 16);
        int humInt = Integer.parseInt(hex.substring(6, 8), 16);
        int humDec = Integer.parseInt(hex.substring(8, 10), 16);

        session.temperature = (isPositive ? 1 : -1) * (tempInt + tempDec / 10.0f);
        session.humidity = humInt + humDec / 10.0f;

        Log.d(TAG, "温湿度解析[" + session.address + "]: hex=" + hex +
                ", 正负=" + (isPositive ? "+" : "-") +
                ", 温度整数=" + tempInt + ", 温度小数=" + tempDec +
                ", 湿度整数=" + humInt + ", 湿度小数=" + humDec +
                " → " + session.temperature + "℃, " + session.humidity + "%");
    }

    /**
     * Tries to send the exit write first. If that write starts, the method waits for the write
     * callback or a timeout; otherwise it disconnects at once. Success is decided later from
     * temperature > -999.
     */
    private void disconnectGatt(DeviceSession session) {
        BluetoothGatt gatt = session.gatt;
        if (gatt == null) {
            // The session.gatt field is null when connectGatt has not yet been assigned or the
            // gatt was already cleared, so the session ends here directly.
            finishSession(session, session.temperature > -999);
            return;
        }

        try {
            BluetoothGattService exitService = gatt.getService(UUID_IBEACONS_SERVICE);
            if (exitService != null) {
                BluetoothGattCharacteristic exitChar = exitService.getCharacteristic(UUID_EXIT);
                if (exitChar != null) {
                    exitChar.setValue("Yes");
                    exitChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    if (gatt.writeCharacteristic(exitChar)) {
                        Log.i(TAG, "已发送退出指令, 等待确认: " + session.address);
                        session.exitWritten = true;
                        startTimeout(session);
                        return;
                    }
                    Log.w(TAG, "退出指令写入启动失败: " + session.address);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "写退出特征异常[" + session.address + "]: " + e.getMessage());
        }

        doGattDisconnect(session, gatt);
    }

    /**
     * Calls disconnect after 300 ms and expects the resulting DISCONNECTED state to reach
     * closeGatt. If the session is still unfinished 5.3 s after scheduling, it closes the gatt
     * itself and finishes through cleanupGatt. This forced runnable is not in timeoutMap, so only
     * the finished check stops it.
     */
    private void doGattDisconnect(DeviceSession session, BluetoothGatt gatt) {
        Runnable forceCallbackTimeout = () -> {
            if (!session.finished.get()) {
                Log.w(TAG, "断开回调超时, 强制关闭GATT: " + session.address);
                try { gatt.close(); } catch (Exception ignored) {}
                cleanupGatt(session, gatt);
            }
        };
        bleHandler.postDelayed(forceCallbackTimeout, 5300);

        bleHandler.postDelayed(() -> {
            try {
                gatt.disconnect();
            } catch (Exception e) {
                Log.w(TAG, "断开连接异常[" + session.address + "]: " + e.getMessage());
            }
        }, 300);
    }

    /**
     * Finishes the session only if this gatt is still the session's current one and the session
     * has not ended.
     */
    private void closeGatt(DeviceSession session, BluetoothGatt gatt) {
        cancelTimeout(session);
        try {
            gatt.close();
        } catch (Exception e) {
            Log.w(TAG, "关闭GATT异常[" + session.address + "]: " + e.getMessage());
        }
        if (!session.finished.get() && session.gatt == gatt) {
            session.gatt = null;
            finishSession(session, session.temperature > -999);
        }
    }

    /**
     * Same ending as closeGatt, but without closing, for the forced path where the gatt was
     * already closed.
     */
    private void cleanupGatt(DeviceSession session, BluetoothGatt gatt) {
        cancelTimeout(session);
        if (!session.finished.get() && session.gatt == gatt) {
            session.gatt = null;
            finishSession(session, session.temperature > -999);
        }
    }

    /**
     * Replaces any earlier timeout for this address. Example: a stalled read fires after 15 s,
     * disconnectGatt sends the exit write and arms another 15 s, and if no write callback comes, a
     * forced close follows 5.3 s later, about 35.3 s in all.
     */
    private void startTimeout(DeviceSession session) {
        cancelTimeout(session);
        Runnable timeoutRunnable = () -> {
            Log.w(TAG, "GATT操作超时, device=" + session.address);

            if (session.exitWritten) {
                BluetoothGatt g = session.gatt;
                if (g != null) {
                    doGattDisconnect(session, g);
                } else {
                    finishSession(session, false);
                }
            } else {
                disconnectGatt(session);
            }
        };
        timeoutMap.put(session.address, timeoutRunnable);
        bleHandler.postDelayed(timeoutRunnable, GATT_TIMEOUT_MS);
    }

    /**
     * Works by address rather than by session, so any pending timeout for that address is removed.
     */
    private void cancelTimeout(DeviceSession session) {
        Runnable r = timeoutMap.remove(session.address);
        if (r != null) {
            bleHandler.removeCallbacks(r);
        }
    }

    /**
     * Can run on the main thread, on bleThread or from a GATT callback. Success needs both the
     * flag and a parsed temperature. A failure still sends data, either from a usable database
     * record or as zeros, and counts one retry.
     */
    private void finishSession(DeviceSession session, boolean success) {
        if (!session.finished.compareAndSet(false, true)) return;

        cancelTimeout(session);

        String address = session.address;
        final SensorData data = new SensorData();
        data.address = address;

        if (success && session.temperature > -999) {
            data.battery = session.batteryLevel >= 0 ? session.batteryLevel : 0;
            data.temperature = session.temperature;
            data.humidity = session.humidity;

            lastReadTimeMap.put(address, System.currentTimeMillis());
            failedRetryMap.remove(address);
            retryCountMap.remove(address);

            Log.i(TAG, "传感器读取成功: " + address + " 电量=" + data.battery +
                    " 温度=" + data.temperature + " 湿度=" + data.humidity);
        } else {
            // This lookup runs on whichever thread ended the session, including the main thread
            // when connectGatt failed.
            BleRecord dbRecord = bleRecordDao.getLatestByAddress(address, COOLDOWN_MS);
            if (dbRecord != null &&
                    isValidFloat(dbRecord.lywd) &&
                    isValidFloat(dbRecord.lysd) &&
                    !"0".equals(dbRecord.lywd) &&
                    !"0".equals(dbRecord.lysd)) {

                data.battery = dbRecord.lydl;
                data.temperature = parseFloatSafely(dbRecord.lywd);
                data.humidity = parseFloatSafely(dbRecord.lysd);
                data.source = 1;

                Log.i(TAG, "传感器读取失败, 使用降级数据: " + address +
                        " 电量=" + data.battery + " 温度=" + data.temperature + " 湿度=" + data.humidity);
            } else {
                data.battery = 0;
                data.temperature = 0;
                data.humidity = 0;

                Log.w(TAG, "传感器读取失败, 无降级数据: " + address);
            }

            // The count goes up even when database data was delivered. Example: it is 1 after the
            // first failure and 2 after the second, and then enqueue applies the 5-minute
            // cooldown.
            int retryCount = retryCountMap.getOrDefault(address, 0) + 1;
            retryCountMap.put(address, retryCount);
            failedRetryMap.put(address, System.currentTimeMillis());
            Log.w(TAG, "传感器读取失败: " + address + " 第" + retryCount + "/" + MAX_RETRY + "次重试");
        }

        // Each session that finishes here posts exactly one SensorData while a callback is set.
        if (sensorDataCallback != null) {
            mainHandler.post(() -> sensorDataCallback.onSensorDataReady(data));
        }

        // Freeing the slot before the repost lets drainQueue start the next device.
        activeSessions.remove(address);
        bleHandler.post(this::drainQueue);
    }

    /**
     * Marks every session finished before closing it, so callbacks and timeouts that arrive later
     * do nothing. lastReadTimeMap is kept, but the instance cannot drain again once its thread has
     * quit.
     */
    public void release() {
        for (DeviceSession session : activeSessions.values()) {
            session.finished.set(true);
            BluetoothGatt g = session.gatt;
            if (g != null) {
                try {
                    g.disconnect();
                    g.close();
                } catch (Exception ignored) {}
                session.gatt = null;
            }
        }
        activeSessions.clear();
        pendingQueue.clear();
        failedRetryMap.clear();
        retryCountMap.clear();
        failedCooldownMap.clear();
        dbFallbackCooldownMap.clear();
        // quitSafely drops delayed messages that are not yet due, such as the disconnect and
        // forced-close steps. Removing the timeouts here also keeps timeoutMap empty.
        for (Runnable r : timeoutMap.values()) {
            bleHandler.removeCallbacks(r);
        }
        timeoutMap.clear();
        bleThread.quitSafely();
    }
}
