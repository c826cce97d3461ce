/*
 * Runs as an Android foreground service that uploads locally buffered data to the server's
 * tmr.ashx endpoint and retries failed submissions until none remain. Static helpers send intents;
 * onStartCommand either runs one single-type upload (BLE, sensor or GPS) or starts a single retry
 * chain on the main-looper handler. Each retry round runs on a background task: without a type
 * filter it first pushes BLE, GPS and sensor batches and may join a configured Wi-Fi network, then
 * it replays stored fail records. A network callback and a Wi-Fi callback can reset the backoff
 * and restart a round early. Overlapping runs are kept apart by atomic flags and a drain gate.
 */
package com.taldazo.tmr.app.core.sync;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.taldazo.tmr.app.api.TmrApiService;
import com.taldazo.tmr.app.core.http.HttpUtil;
import com.taldazo.tmr.app.core.thread.TaskManager;
import com.taldazo.tmr.app.core.utils.DateUtil;
import com.taldazo.tmr.app.core.utils.NetworkUtil;
import com.taldazo.tmr.app.data.db.BleRecord;
import com.taldazo.tmr.app.data.db.BleRecordDao;
import com.taldazo.tmr.app.data.db.FailRecord;
import com.taldazo.tmr.app.data.db.FailRecordDao;
import com.taldazo.tmr.app.data.db.SensorRecord;
import com.taldazo.tmr.app.data.db.SensorRecordDao;
import com.taldazo.tmr.app.data.model.User;
import com.taldazo.tmr.app.ui.login.LoginActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyncService extends Service {
    private static final String TAG = "SyncService";
    private static final String ACTION_SYNC = "com.taldazo.tmr.app.action.SYNC";

    // 按类型启动同步，多个类型以逗号拼接
    public static void start(Context context) { startForTypes(context, (String[]) null); }
    /**
     * Joins the non-blank, trimmed types into the comma-separated extra that onStartCommand turns
     * back into a set. For example ("a", " ", null, " b ") gives "a,b", which is read back as {a,
     * b}.
     */
    public static void startForTypes(Context context, String... types) {
        Intent i = new Intent(context, SyncService.class);
        i.setAction(ACTION_SYNC);
        // A null or empty varargs array adds no extra, so the service clears its type filter and
        // runs an unfiltered sync.
        if (types != null && types.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (String t : types) {
                if (t == null || t.trim().isEmpty()) continue;
                if (sb.length() > 0) sb.append(",");
                sb.append(t.trim());
            }
            // If every element was blank, nothing is added, and the call behaves like start().
            if (sb.length() > 0) i.putExtra(EXTRA_SYNC_TYPES, sb.toString());
        }
        // From API 26 a service started with startForegroundService must call startForeground soon
        // after. onStartCommand does this on every non-stop action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(i);
        } else {
            context.startService(i);
        }
    }
    /**
     * Uses a plain startService because the stop path calls stopSelf without ever going to the
     * foreground.
     */
    public static void stop(Context context) {
        Intent i = new Intent(context, SyncService.class);
        i.setAction(ACTION_STOP);
        context.startService(i);
    }
    // Actions for single-type upload
    private static final String ACTION_BLE_UPLOAD = "com.taldazo.tmr.app.action.BLE_UPLOAD";
    private static final String ACTION_SENSOR_UPLOAD = "com.taldazo.tmr.app.action.SENSOR_UPLOAD";
    private static final String ACTION_GPS_UPLOAD = "com.taldazo.tmr.app.action.GPS_UPLOAD";
    private static final String ACTION_STOP = "com.taldazo.tmr.app.action.STOP";

    // 同步类型列表（逗号分隔）
    private static final String EXTRA_SYNC_TYPES = "sync_types";

    /**
     * One notification id is shared by every foreground start and by updateNotification, so each
     * new text replaces the current notification.
     */
    private static final String CHANNEL_ID = "sync_service_channel";
    private static final int NOTIFICATION_ID = 1002;

    private FailRecordDao dao;
    private BleRecordDao bleRecordDao;
    private SensorRecordDao sensorRecordDao;
    private Gson gson;
    private Handler handler;
    /**
     * Volatile because onStartCommand writes it on the main thread and the background retry task
     * reads it. Null means no filter, so all types are synced.
     */
    private volatile Set<String> typeFilter = null;
    /**
     * True while a retry chain is scheduled or running. It keeps a second start command from
     * posting a parallel chain and is cleared when the service stops.
     */
    private AtomicBoolean hasPending;
    /**
     * Delay before the next retry round in milliseconds. It starts at 30 s, doubles per failed
     * round up to 300 s, and is reset to 30 s by network or Wi-Fi events.
     */
    private long currentDelay = INITIAL_RETRY_DELAY;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Wall-clock time of the last Wi-Fi attempt, used to throttle tryConnectToTargetWifi to one
     * attempt per WIFI_SCAN_INTERVAL.
     */
    private long lastWifiScanTime = 0;
    private static final long WIFI_SCAN_INTERVAL = 60000;

    // CPDW 串行 drain：最多 50 轮，每轮一批
    private static final int BLE_DRAIN_ROUND_CAP = 50;
    /**
     * Shared by every BLE upload path, so only one caller drains at a time. It is built with the
     * round cap and batch size, which allows up to 50 × 200 = 10000 records per drain.
     */
    private final BleUploadDrainGate bleDrainGate =
            new BleUploadDrainGate(BLE_DRAIN_ROUND_CAP, BLE_BATCH_SIZE);
    /**
     * Guards the body of a retry round, so a round posted early by a network or Wi-Fi event is
     * skipped while another round is still running.
     */
    private final AtomicBoolean isSyncing = new AtomicBoolean(false);

    // BLE/GPS 每批条数
    private static final int BLE_BATCH_SIZE = 200;

    // 失败记录重试延迟（毫秒）
    private static final long INITIAL_RETRY_DELAY = 30000;
    private static final long MAX_RETRY_DELAY = 300000;

    /**
     * Per-instance guard for GPS uploads. A second caller simply returns; unlike the sensor path,
     * no recheck is queued.
     */
    private final AtomicBoolean isGpsUploading = new AtomicBoolean(false);
    private static final int SENSOR_BATCH_SIZE = 200;
    /**
     * Once the unuploaded sensor backlog is above 5000, the retry delay is pinned to 30 s instead
     * of backing off.
     */
    private static final int SENSOR_BACKLOG_SOFT_GATE = 5000;
    /**
     * These two flags are static, so they stay shared even if the service is destroyed and
     * recreated while an upload task is still running.
     */
    private static final AtomicBoolean isSensorUploading = new AtomicBoolean(false);
    private static final AtomicBoolean sensorRecheck = new AtomicBoolean(false);
    private static final int SENSOR_DRAIN_ROUND_CAP = 50;
    /**
     * Result codes of a single sensor batch. Only PROGRESS lets the drain loop continue.
     */
    private static final int SENSOR_DRAIN_PROGRESS = 0;
    private static final int SENSOR_DRAIN_STOP_NO_MORE = 1;
    private static final int SENSOR_DRAIN_STOP_RETRY_LATER = 2;

    /**
     * Triggers one BLE upload without touching the retry chain or hasPending.
     */
    public static void startBleUpload(Context context) {
        Intent i = new Intent(context, SyncService.class);
        i.setAction(ACTION_BLE_UPLOAD);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(i);
        } else {
            context.startService(i);
        }
    }

    public static void startSensorUpload(Context context) {
        Intent i = new Intent(context, SyncService.class);
        i.setAction(ACTION_SENSOR_UPLOAD);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(i);
        } else {
            context.startService(i);
        }
    }

    public static void startGpsUpload(Context context) {
        Intent i = new Intent(context, SyncService.class);
        i.setAction(ACTION_GPS_UPLOAD);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(i);
        } else {
            context.startService(i);
        }
    }

    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * Sets up the DAOs, the notification channel and the network callback once per service
     * instance, before any onStartCommand runs.
     */
    @Override public void onCreate() {
        super.onCreate();
        // Uses the main looper, so retrySync and its postDelayed rescheduling always run on the
        // main thread; the actual work is handed to TaskManager.
        handler = new Handler(Looper.getMainLooper());
        dao = new FailRecordDao(this);
        bleRecordDao = new BleRecordDao(this);
        sensorRecordDao = new SensorRecordDao(this);
        gson = new Gson();
        hasPending = new AtomicBoolean(false);
        createNotificationChannel();
        registerNetworkCallback();
        Log.i(TAG, "SyncService created");
    }

    /**
     * Every start parses the type extra first, so even a stop or single-type intent replaces the
     * filter left by an earlier start.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting the sticky service. It is ignored without
        // going to the foreground.
        if (intent == null) return START_STICKY;
        String action = intent.getAction();
        // 解析本次传递的 type 列表（若有 EXTRA_SYNC_TYPES 字符串）。
        String typesStr = intent.getStringExtra(EXTRA_SYNC_TYPES);
        // For example "a,,b " becomes {a, b}; a string made only of commas or spaces gives an
        // empty set and is stored as null.
        if (typesStr != null && !typesStr.trim().isEmpty()) {
            Set<String> ts = new HashSet<>();
            for (String t : typesStr.split(",")) {
                if (t != null && !t.trim().isEmpty()) ts.add(t.trim());
            }
            typeFilter = ts.isEmpty() ? null : ts;
            Log.i(TAG, "SYNC type filter set: " + typeFilter);
        } else {
            // Without the extra, any earlier filter is dropped, so the next round processes all
            // types.
            typeFilter = null;
        }
        // The stop check follows the filter parsing, so a stop intent also clears typeFilter.
        if (ACTION_STOP.equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // 单类型上传：直接进入前台服务并提交上传任务，不依赖 hasPending
        if (ACTION_BLE_UPLOAD.equals(action)) {
            Log.i(TAG, "onStartCommand: received ACTION_BLE_UPLOAD");
            Notification n = createNotification("数据同步", "正在上传BLE定位数据...");
            // From API 34 a data-sync foreground service must pass its service type to
            // startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, n);
            }
            // The upload runs on the IO pool and START_STICKY is returned at once. The service
            // keeps running until the retry chain, onDestroy or a stop intent ends it.
            TaskManager.getInstance().submitIO(this::uploadBleRecordsBatch, "cpdw-upload");
            return START_STICKY;
        }
        if (ACTION_SENSOR_UPLOAD.equals(action)) {
            Log.i(TAG, "onStartCommand: received ACTION_SENSOR_UPLOAD");
            Notification n = createNotification("数据同步", "正在同步后台数据...");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, n);
            }
            TaskManager.getInstance().submitIO(this::uploadSensorRecordsBatch, "sensor-upload");
            return START_STICKY;
        }
        if (ACTION_GPS_UPLOAD.equals(action)) {
            Log.i(TAG, "onStartCommand: received ACTION_GPS_UPLOAD");
            Notification n = createNotification("数据同步", "正在上传GPS定位数据...");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, n);
            }
            TaskManager.getInstance().submitIO(this::uploadGpsRecordsBatch, "gps-upload");
            return START_STICKY;
        }
        // Any other action, including ACTION_SYNC, shows the checking notification and starts the
        // retry chain.
        Notification n = createNotification("数据同步", "正在检查待提交数据...");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, n);
        }

        // getAndSet(true) lets only the first start post the chain. Later starts just update
        // typeFilter, which the running chain reads on its next round.
        if (!hasPending.getAndSet(true)) {
            currentDelay = INITIAL_RETRY_DELAY;
            handler.post(retrySyncTask);
        }
        return START_STICKY;
    }

    /**
     * Clearing hasPending first makes any retrySync still queued return early.
     */
    @Override public void onDestroy() {
        hasPending.set(false);
        // A null token removes every pending retrySyncTask and any other runnable posted to this
        // handler.
        handler.removeCallbacksAndMessages(null);
        unregisterNetworkCallback();
        // STOP_FOREGROUND_REMOVE also removes the ongoing notification.
        stopForeground(Service.STOP_FOREGROUND_REMOVE);
        Log.i(TAG, "SyncService destroyed");
        super.onDestroy();
    }

    // ===== Sync retry task (existing failed records) =====

    private final Runnable retrySyncTask = this::retrySync;

    /**
     * Runs on the main thread from the handler. It hands the work to a background task, which
     * posts the next round itself unless it stops the service.
     */
    private void retrySync() {
        // Once the chain has been ended, a retrySyncTask that was already queued does nothing.
        if (!hasPending.get()) return;

        TaskManager.getInstance().submitBackground(() -> {
            // If a round is still running when an early repost arrives, the new round returns
            // without scheduling. The running round posts the follow-up.
            if (!isSyncing.compareAndSet(false, true)) {
                Log.w(TAG, "Sync record loop already running, skip this round");
                return;
            }
            try {
                Set<String> filter = typeFilter;
                // 未指定类型时，先批量上传 BLE/GPS/传感器数据并尝试连接 WiFi
                boolean isNearby = filter != null && !filter.isEmpty();
                // The three batch calls run one after another on this background thread. Each one
                // guards itself, so running at the same time as the single-type actions is handled
                // inside them.
                if (!isNearby) {
                Log.i(TAG, "retrySync: calling uploadBleRecordsBatch");
                uploadBleRecordsBatch();
                Log.i(TAG, "retrySync: calling uploadGpsRecordsBatch");
                uploadGpsRecordsBatch();
                Log.i(TAG, "retrySync: calling uploadSensorRecordsBatch");
                uploadSensorRecordsBatch();
                tryConnectToTargetWifi();
                } // end if (!isNearby)

                // Legacy fail_record loop
                try {
                    List<FailRecord> records;
                    // 指定了类型时只处理这些类型的失败记录
                    if (filter != null && !filter.isEmpty()) {
                        // The DAO is given a copy of the filter as a list.
                        records = dao.getByTypes(new ArrayList<>(filter));
                    } else {
                        records = dao.getAll();
                    }
                    // With nothing left in the fail table, the chain ends here and the finally
                    // block still clears isSyncing. BLE and sensor records uploaded above are not
                    // counted.
                    if (records.isEmpty()) {
                        Log.i(TAG, "No pending records, stopping service");
                        hasPending.set(false);
                        stopSelf();
                        return;
                    }
                    // Only the fail-record count is shown in the notification.
                    updateNotification(records.size() + "条待提交");
                    boolean allOk = true;
                    for (FailRecord r : records) {
                        // Every record is tried even after a failure, so one bad record does not
                        // block the rest.
                        if (!doSync(r)) allOk = false;
                    }
                    // doSync returns true for deleted records and for session-expired ones, so a
                    // round with only those results stops the service.
                    if (allOk) {
                        hasPending.set(false);
                        Log.i(TAG, "All records synced successfully");
                        stopSelf();
                        return;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Sync error", e);
                }

                // 传感器积压超过阈值时锁定 30s 重试，否则指数退避
                int neighCount = 0;
                // Set to false when counting fails, so the code below leaves currentDelay
                // unchanged.
                boolean backlogOk = true;
                try {
                    neighCount = sensorRecordDao.countUnuploaded();
                } catch (Exception e) {
                    backlogOk = false; // 取积压数失败时保持当前延迟
                    Log.w(TAG, "sensor backlog count failed, keep current delay", e);
                }
                // For example, with a backlog of 6000 the delay stays at 30 s every round. With a
                // backlog of 100 it goes 30 → 60 → 120 → 240 → 300 → 300 s.
                if (backlogOk && neighCount > SENSOR_BACKLOG_SOFT_GATE) {
                    if (currentDelay != INITIAL_RETRY_DELAY) {
                        Log.i(TAG, "Sensor backlog " + neighCount + " > " + SENSOR_BACKLOG_SOFT_GATE + ", lock retry delay at 30s");
                    }
                    currentDelay = INITIAL_RETRY_DELAY;
                } else if (backlogOk) {
                    // The delay doubles before it is used, so the first failed round waits 60 s,
                    // not 30 s.
                    currentDelay = Math.min(currentDelay * 2, MAX_RETRY_DELAY);
                }
                Log.i(TAG, "Retry in " + (currentDelay / 1000) + "s");
                // The next round is posted from the background thread to the main handler. It runs
                // only if hasPending is still true at that point.
                handler.postDelayed(retrySyncTask, currentDelay);
            } finally {
                // isSyncing is released even after the early returns above, so the next round can
                // start.
                isSyncing.set(false);
            }
        }, "sync-retry");
    }

    /**
     * Tries to join the Wi-Fi network stored on the current user at most once per minute. On
     * success it restarts the retry chain at once.
     */
    private void tryConnectToTargetWifi() {
        long now = System.currentTimeMillis();
        // For example, last attempt at t=0: a call at t=45 s returns, a call at t=61 s goes ahead.
        if (now - lastWifiScanTime < WIFI_SCAN_INTERVAL) return;
        // The timestamp is set before the user and SSID checks, so an attempt with no user or no
        // SSID still uses up the one-minute window.
        lastWifiScanTime = now;

        User user = TmrApiService.getInstance().getCurrentUser();
        if (user == null) return;
        String ssid = user.getCnet();
        String password = user.getCpwd();
        if (ssid == null || ssid.isEmpty()) return;
        // 15000L is the connect timeout in milliseconds. The result comes back through the
        // callback, not as a return value.
        WifiConnectionHelper.tryConnect(this, ssid, password, 15000L,
                new WifiConnectionHelper.WifiConnectCallback() {
                    @Override public void onConnected() {
                        Log.i(TAG, "Connected to target WiFi: " + ssid);
                        // 连上 WiFi 后重置延迟并立即重试
                        if (hasPending.get()) {
                            currentDelay = INITIAL_RETRY_DELAY;
                            handler.removeCallbacks(retrySyncTask);
                            handler.post(retrySyncTask);
                        }
                    }
                    @Override public void onFailed(String reason) {
                        Log.d(TAG, "WiFi connect attempt to " + ssid + " failed: " + reason);
                    }
                });
    }

    /**
     * Replays one stored request as JSON with the current session key. It returns false only when
     * the record stays and counts as a failure; deleted or session-expired records return true.
     */
    private boolean doSync(FailRecord fr) {
        try {
            Map<String, String> params = dao.parseParams(fr);
            // Parameters that cannot be parsed are removed for good and count as success, so they
            // never block a round.
            if (params == null) {
                // 参数解析失败，直接删除
                dao.delete(fr.id);
                return true;
            }
            // keym is replaced with the current user's key, so a record saved under an old session
            // is sent with the current one.
            if (TmrApiService.getInstance().getCurrentUser() != null) {
                params.put("keym", TmrApiService.getInstance().getCurrentUser().getKey());
            }

            String url = TmrApiService.getBaseUrl() + "/tmr.ashx";
            String json = gson.toJson(params);
            String resp = HttpUtil.getInstance().post(url, json);
            // A null response counts as one retry attempt and may drop the record.
            if (resp == null) {
                retryOrDrop(fr, "no response");
                return false;
            }
            // 先在原始响应里检测 errcode:2
            if (resp.contains("errcode:2")) {
                // 登录失效：保留记录、不重置 retryCount，重新登录后重试
                Log.w(TAG, "Sync 登录已失效(errcode:2)，保留记录待重登录后重试: id=" + fr.id + " type=" + fr.type);
                return true;
            }
            JsonObject obj;
            try {
                // A body that is not JSON and has no errcode:2 text counts as a failed attempt.
                obj = gson.fromJson(resp, JsonObject.class);
            } catch (Exception jsonEx) {
                Log.e(TAG, "Sync response not valid JSON: " + resp, jsonEx);
                retryOrDrop(fr, "response not valid JSON");
                return false;
            }
            // Catches JSON bodies whose errcode 2 is not written exactly as "errcode:2", for
            // example with quotes or spaces.
            if (obj != null && obj.has("errcode") && obj.get("errcode").getAsInt() == 2) {
                Log.w(TAG, "Sync 登录已失效(errcode:2 JSON)，保留记录待重登录后重试: id=" + fr.id + " type=" + fr.type);
                return true;
            }
            // Only errcode 0 (and 2, handled above) is an error. A missing errcode or any other
            // value falls through to delete as a success.
            String errMsg = checkApiError(obj);
            if (errMsg != null) {
                retryOrDrop(fr, errMsg);
                return false;
            }
            dao.delete(fr.id);
            Log.i(TAG, "Synced record " + fr.id + " type=" + fr.type);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Sync failed for record " + fr.id, e);
            retryOrDrop(fr, e.getMessage());
            return false;
        }
    }

    private void retryOrDrop(FailRecord fr, String errMsg) {
        // 本次失败后达到 50 次上限则删除记录，否则更新重试计数
        if (fr.retryCount + 1 >= 50) {
            dao.delete(fr.id);
            Log.w(TAG, "Record exceeded max retries (50), dropped: " + fr.id);
            return;
        }
        dao.updateRetry(fr, errMsg);
    }

    // ===== CPDW Batch Upload =====
    // 通过 BleUploadDrainGate 串行 drain 未上传的 BLE 记录
    private void uploadBleRecordsBatch() {
        // Trims the unuploaded BLE table to 20000 records, then lets the drain gate call
        // uploadBleBatchOnce in repeated rounds. If the gate is taken, the holder's recheck
        // callback submits this method again as a background task.
        Log.i(TAG, "CPDW upload initiated");
        // 未上传 BLE 记录最多保留 20000 条
        bleRecordDao.trimUnuploadedBleTo(20000);

        // gate 占到才跑；没占到时由持有方负责复查
        BleUploadDrainGate.Result result = bleDrainGate.drain(this::uploadBleBatchOnce,
                reason -> TaskManager.getInstance().submitBackground(this::uploadBleRecordsBatch, reason));
        // Not acquired means another thread holds the gate. This call does nothing more and relies
        // on the holder to pick up the new records.
        if (result.isAcquired()) {
            Log.i(TAG, "CPDW drain finished: rounds=" + result.getRounds() +
                    ", drained≈" + result.getDrainedRecords() +
                    ", outcome=" + result.getOutcome());
        } else {
            Log.w(TAG, "CPDW upload skipped: already uploading (will be rechecked by holder)");
        }
    }

    // 单批 CPDW 上传，返回 0=成功，1=无更多，2=稍后重试
    private int uploadBleBatchOnce() {
        // Builds one cpdw form from up to 200 unuploaded BLE records and posts it. It returns 0
        // after marking the batch uploaded, 1 when nothing is left, and 2 for anything that should
        // stop the drain and retry later.
        try {
            // Records are only marked uploaded on success, so a failed batch is read again next
            // time.
            List<BleRecord> records = bleRecordDao.getUnuploadedBleRecords(BLE_BATCH_SIZE);
            if (records.isEmpty()) {
                Log.i(TAG, "CPDW upload skipped: no unuploaded BLE records");
                return 1;
            }

            // A missing user or empty key returns 2 before any request is built, and the records
            // stay unuploaded.
            User user = TmrApiService.getInstance().getCurrentUser();
            if (user == null) {
                Log.w(TAG, "CPDW upload skipped: no current user, records will retry later");
                return 2;
            }
            String keym = user.getKey();
            if (keym == null || keym.isEmpty()) {
                Log.w(TAG, "CPDW upload skipped: empty keym, records will retry later");
                return 2;
            }

            // Keeps the database ids in the same order as the columns, so that exactly the records
            // sent are marked uploaded.
            List<Long> ids = new ArrayList<>();
            StringBuilder lydmSb = new StringBuilder();
            StringBuilder lysjSb = new StringBuilder();
            StringBuilder lyjlSb = new StringBuilder();
            StringBuilder lymcSb = new StringBuilder();
            StringBuilder lydlSb = new StringBuilder();
            StringBuilder dwjdSb = new StringBuilder();
            StringBuilder dwwdSb = new StringBuilder();
            StringBuilder lywdSb = new StringBuilder();
            StringBuilder lysdSb = new StringBuilder();
            StringBuilder nsidSb = new StringBuilder();
            StringBuilder dqzlSb = new StringBuilder();
            StringBuilder dm1Sb = new StringBuilder();
            StringBuilder jl1Sb = new StringBuilder();
            StringBuilder wd1Sb = new StringBuilder();
            StringBuilder sd1Sb = new StringBuilder();
            StringBuilder dl1Sb = new StringBuilder();
            StringBuilder dm2Sb = new StringBuilder();
            StringBuilder jl2Sb = new StringBuilder();
            StringBuilder wd2Sb = new StringBuilder();
            StringBuilder sd2Sb = new StringBuilder();
            StringBuilder dl2Sb = new StringBuilder();
            StringBuilder dm3Sb = new StringBuilder();
            StringBuilder jl3Sb = new StringBuilder();
            StringBuilder wd3Sb = new StringBuilder();
            StringBuilder sd3Sb = new StringBuilder();
            StringBuilder dl3Sb = new StringBuilder();

            // Each field becomes one column string, and position i in every column belongs to
            // record i. For two records the lydm column could read "A,B".
            for (int i = 0; i < records.size(); i++) {
                BleRecord r = records.get(i);
                ids.add(r.id);

                // The separator goes before every value except the first, so n records give n−1
                // commas per column.
                if (i > 0) {
                    lydmSb.append(","); lysjSb.append(","); lyjlSb.append(","); lymcSb.append(",");
                    lydlSb.append(","); dwjdSb.append(","); dwwdSb.append(","); lywdSb.append(",");
                    lysdSb.append(","); nsidSb.append(","); dqzlSb.append(",");
                    dm1Sb.append(","); jl1Sb.append(","); wd1Sb.append(",");
                    sd1Sb.append(","); dl1Sb.append(",");
                    dm2Sb.append(","); jl2Sb.append(","); wd2Sb.append(","); sd2Sb.append(","); dl2Sb.append(",");
                    dm3Sb.append(","); jl3Sb.append(","); wd3Sb.append(","); sd3Sb.append(","); dl3Sb.append(",");
                }

                // cpv sends "0" for null or empty strings, so every column has exactly one token
                // per record.
                lydmSb.append(cpv(r.lydm));
                lysjSb.append(cpv(r.lysj));
                // Locale.US keeps the decimal point as '.', so it cannot be confused with the
                // comma separator. For example 3.456 becomes "3.46", and 0 or a negative value
                // becomes "0".
                lyjlSb.append(r.lyjl > 0 ? String.format(Locale.US, "%.2f", r.lyjl) : "0");
                lymcSb.append(cpv(r.lymc));
                // lydl and the dlN fields are ints and are appended as they are, with no fallback
                // to "0".
                lydlSb.append(r.lydl);
                dwjdSb.append(cpv(r.dwjd));
                dwwdSb.append(cpv(r.dwwd));
                lywdSb.append(cpv(r.lywd));
                lysdSb.append(cpv(r.lysd));
                nsidSb.append(cpv(r.nsid));
                dqzlSb.append(cpv(r.dqzl));
                dm1Sb.append(cpv(r.dm1));
                jl1Sb.append(r.jl1 > 0 ? String.format(Locale.US, "%.2f", r.jl1) : "0");
                wd1Sb.append(cpv(r.wd1));
                sd1Sb.append(cpv(r.sd1));
                dl1Sb.append(r.dl1);
                dm2Sb.append(cpv(r.dm2));
                jl2Sb.append(r.jl2 > 0 ? String.format(Locale.US, "%.2f", r.jl2) : "0");
                wd2Sb.append(cpv(r.wd2));
                sd2Sb.append(cpv(r.sd2));
                dl2Sb.append(r.dl2);
                dm3Sb.append(cpv(r.dm3));
                jl3Sb.append(r.jl3 > 0 ? String.format(Locale.US, "%.2f", r.jl3) : "0");
                wd3Sb.append(cpv(r.wd3));
                sd3Sb.append(cpv(r.sd3));
                dl3Sb.append(r.dl3);
            }

            // 构造 cpdw 字段 map（cpdw 走 HttpUtil.postForm 表单提交）
            Map<String, String> cpdwFields = new HashMap<>();
            // Account and device fields are sent once per request; only the per-record columns
            // repeat.
            cpdwFields.put("action", "cpdw");
            cpdwFields.put("keym", keym);
            cpdwFields.put("ztbh", cpv(user.getZtbh()));
            cpdwFields.put("clbh", cpv(user.getVehicleNo()));
            cpdwFields.put("yhid", cpv(user.getUserId()));
            cpdwFields.put("yhmc", cpv(user.getUserName()));
            // The device id is sent without cpv, so it is not replaced with "0".
            cpdwFields.put("imei", NetworkUtil.getDeviceId(this));
            cpdwFields.put("lydm", lydmSb.toString());
            cpdwFields.put("lysj", lysjSb.toString());
            cpdwFields.put("lyjl", lyjlSb.toString());
            cpdwFields.put("lymc", lymcSb.toString());
            cpdwFields.put("lydl", lydlSb.toString());
            cpdwFields.put("dwjd", dwjdSb.toString());
            cpdwFields.put("dwwd", dwwdSb.toString());
            cpdwFields.put("lywd", lywdSb.toString());
            cpdwFields.put("lysd", lysdSb.toString());
            cpdwFields.put("nsid", nsidSb.toString());
            cpdwFields.put("dqzl", dqzlSb.toString());
            cpdwFields.put("dm1", dm1Sb.toString());
            cpdwFields.put("jl1", jl1Sb.toString());
            cpdwFields.put("wd1", wd1Sb.toString());
            cpdwFields.put("sd1", sd1Sb.toString());
            cpdwFields.put("dl1", dl1Sb.toString());
            cpdwFields.put("dm2", dm2Sb.toString());
            cpdwFields.put("jl2", jl2Sb.toString());
            cpdwFields.put("wd2", wd2Sb.toString());
            cpdwFields.put("sd2", sd2Sb.toString());
            cpdwFields.put("dl2", dl2Sb.toString());
            cpdwFields.put("dm3", dm3Sb.toString());
            cpdwFields.put("jl3", jl3Sb.toString());
            cpdwFields.put("wd3", wd3Sb.toString());
            cpdwFields.put("sd3", sd3Sb.toString());
            cpdwFields.put("dl3", dl3Sb.toString());

            // 逐条打印报文字段
            Log.i(TAG, "CPDW报文(ble) 开始 count=" + records.size()
                    + " keym=***"
                    + " ztbh=" + cpv(user.getZtbh())
                    + " clbh=" + cpv(user.getVehicleNo())
                    + " yhid=" + cpv(user.getUserId())
                    + " yhmc=" + cpv(user.getUserName())
                    + " imei=" + NetworkUtil.getDeviceId(this));
            // Logs each record on its own line. These lines use the default locale for numbers, so
            // they can differ in format from the form values.
            for (int i = 0; i < records.size(); i++) {
                BleRecord r = records.get(i);
                StringBuilder line = new StringBuilder();
                line.append("CPDW报文(ble) #").append(i + 1).append('/').append(records.size()).append("|");
                line.append("lydm=").append(cpv(r.lydm));
                line.append(", lysj=").append(cpv(r.lysj));
                line.append(", lyjl=").append(r.lyjl > 0 ? String.format("%.2f", r.lyjl) : "0");
                line.append(", lymc=").append(cpv(r.lymc));
                line.append(", lydl=").append(r.lydl);
                line.append(", dwjd=").append(cpv(r.dwjd));
                line.append(", dwwd=").append(cpv(r.dwwd));
                line.append(", lysd=").append(cpv(r.lysd));
                line.append(", lywd=").append(cpv(r.lywd));
                line.append(", nsid=").append(cpv(r.nsid));
                line.append(", dqzl=").append(cpv(r.dqzl));
                appendCpdwCompanion(line, 1, r.dm1, r.jl1, r.wd1, r.sd1, r.dl1);
                appendCpdwCompanion(line, 2, r.dm2, r.jl2, r.wd2, r.sd2, r.dl2);
                appendCpdwCompanion(line, 3, r.dm3, r.jl3, r.wd3, r.sd3, r.dl3);
                Log.i(TAG, line.toString());
            }
            Log.i(TAG, "CPDW报文(ble) 结束 count=" + records.size());

            // BLE, sensor, GPS and fail-record requests all go to this same endpoint and are told
            // apart by the action field.
            String url = TmrApiService.getBaseUrl() + "/tmr.ashx";
            Log.i(TAG, "CPDW upload starting: " + records.size() + " records, url=" + url);
            // Sent as a form post, unlike doSync, which posts JSON.
            String resp = HttpUtil.getInstance().postForm(url, cpdwFields);
            // A null response returns 2, which ends this drain. The records stay for a later
            // drain.
            if (resp == null) {
                Log.w(TAG, "CPDW upload no response, " + records.size() + " records will retry later");
                return 2;
            }
            // Gson 解析失败时（obj==null），用正则从原始响应体里取第一个 errcode；此时一律稍后重试
            JsonObject obj = null;
            // A parse error leaves obj null, which sends control to the regex fallback below.
            try {
                obj = gson.fromJson(resp, JsonObject.class);
            } catch (Exception parseEx) {
                Log.w(TAG, "CPDW response not valid JSON, attempting raw parse: " + resp);
            }
            if (obj == null) {
                // Takes the first "errcode : digits" match in the raw body.
                Matcher m = Pattern
                        .compile("errcode\\s*:\\s*(\\d+)")
                        .matcher(resp != null ? resp : "");
                if (m.find()) {
                    int rawCode = Integer.parseInt(m.group(1));
                    // Session expiry is only logged differently; every outcome of the raw-parse
                    // branch returns 2.
                    if (rawCode == 2) {
                        Log.w(TAG, "CPDW session expired (raw parse), keep " + ids.size() + " records for retry after re-login");
                        return 2;
                    }
                    Log.w(TAG, "CPDW upload failed (raw parse), errcode=" + rawCode);
                } else {
                    Log.w(TAG, "CPDW upload unparseable, records will retry");
                }
                // Here even a raw errcode of 1 leaves the batch unmarked. Only a JSON errcode of 1
                // marks records uploaded.
                return 2;
            }
            // getAsInt throws on a value that is not numeric; the outer catch turns that into 2.
            if (obj.has("errcode")) {
                int code = obj.get("errcode").getAsInt();
                if (code == 1) {
                    // 成功 → 标记已上传（带 batch_id）
                    String batchId = UUID.randomUUID().toString();
                    // Every id in the batch gets the same random batch id.
                    bleRecordDao.markAsUploaded(ids, batchId);
                    Log.i(TAG, "CPDW upload success, batch=" + batchId + ", count=" + ids.size());
                    return 0;
                }
                // Session expiry keeps the records and returns 2, so the drain stops instead of
                // resending with an expired key.
                if (code == 2) {
                    Log.w(TAG, "CPDW session expired, keep " + ids.size() + " records for retry after re-login");
                    return 2;
                }
                Log.w(TAG, "CPDW upload failed: " + (obj.has("errmsg") ? obj.get("errmsg").getAsString() : "unknown"));
                // Any other errcode, such as 0, also returns 2, so a rejected batch is read and
                // sent again in a later drain.
                return 2;
            }
            // A JSON body without an errcode is treated as a failure, not a success.
            Log.w(TAG, "CPDW upload response has no errcode: " + resp);
            return 2;
        } catch (Exception e) {
            Log.e(TAG, "CPDW batch upload error", e);
            return 2;
        }
    }

    /**
     * Trims the sensor backlog to 20000 and then uploads batches one after another, up to 50 per
     * run. The static CAS flag lets only one thread drain, and a caller that finds it busy leaves
     * the sensorRecheck flag for the holder to act on.
     */
    private void uploadSensorRecordsBatch() {
        // CAS占用：busy 时置 sensorRecheck，由持锁方在 finally 里补跑
        if (!isSensorUploading.compareAndSet(false, true)) {
            // The busy caller does not wait. The holder will see the flag in its finally block and
            // queue one more drain.
            sensorRecheck.set(true);
            Log.w(TAG, "Sensor upload busy, recheck flag set");
            return;
        }
        // Everything after a successful CAS is inside try, so the flag is always released, even if
        // trimming throws.
        try {
            // 未上传传感器记录最多保留 20000 条
            sensorRecordDao.trimUnuploadedTo(20000);

            // 一批接一批连续上传，直到无更多、失败或达到轮数上限
            int totalOk = 0;
            // The starting value is always overwritten, because the loop runs at least once.
            int drainStatus = SENSOR_DRAIN_STOP_NO_MORE; // 0进展 1无更多 2失败停
            // For example, three full batches followed by an empty read leave drainStatus at 1 and
            // totalOk at 600.
            for (int round = 0; round < SENSOR_DRAIN_ROUND_CAP; round++) {
                drainStatus = uploadSensorBatchOnce();
                if (drainStatus == SENSOR_DRAIN_PROGRESS) {
                    // A rough count: every progress round adds 200, even if the last batch was
                    // smaller.
                    totalOk += SENSOR_BATCH_SIZE;
                } else {
                    break;
                }
            }
            Log.i(TAG, "Sensor drain finished: drained~" + totalOk + "条, outcome=" + drainStatus);
            // 轮数用尽时仍有进展，提交后台任务继续
            if (drainStatus == SENSOR_DRAIN_PROGRESS) {
                // If the 50th round still made progress, a new background task continues the
                // drain. That task can only get the flag after the finally below clears it.
                TaskManager.getInstance().submitBackground(this::uploadSensorRecordsBatch, "sensor-drain-continue");
            }
        } finally {
            // The flag is cleared before the recheck is read, so the resubmitted task can take it.
            isSensorUploading.set(false);
            // getAndSet(false) turns any number of busy callers during this run into one extra
            // drain.
            if (sensorRecheck.getAndSet(false)) {
                TaskManager.getInstance().submitBackground(this::uploadSensorRecordsBatch, "sensor-recheck");
            }
        }
    }

    // 单批传感器上传（200条一批），返回 0=有进展，1=无更多，2=失败停
    private int uploadSensorBatchOnce() {
        // Returns PROGRESS (0) only after the server confirms with a JSON errcode of 1. Every
        // failure returns 2, which stops the drain until something triggers it again.
        List<SensorRecord> records = sensorRecordDao.getUnuploadedRecords(SENSOR_BATCH_SIZE);
        if (records.isEmpty()) {
            Log.i(TAG, "Sensor upload skipped: no unuploaded records");
            return SENSOR_DRAIN_STOP_NO_MORE;
        }
        // No user or key stops the drain with 2 before anything is built or sent.
        User user = TmrApiService.getInstance().getCurrentUser();
        if (user == null) return SENSOR_DRAIN_STOP_RETRY_LATER;
        String key = user.getKey();
        if (key == null || key.isEmpty()) return SENSOR_DRAIN_STOP_RETRY_LATER;

        String resp;
        List<Long> ids;
        // These columns follow the same order rules as the BLE form, one comma-separated token per
        // record.
        try {
            ids = new ArrayList<>();
            StringBuilder addressSb = new StringBuilder();
            StringBuilder nameSb = new StringBuilder();
            StringBuilder batterySb = new StringBuilder();
            StringBuilder temperatureSb = new StringBuilder();
            StringBuilder humiditySb = new StringBuilder();
            StringBuilder distanceSb = new StringBuilder();
            StringBuilder dwjdSb = new StringBuilder();
            StringBuilder dwwdSb = new StringBuilder();
            StringBuilder timeSb = new StringBuilder();
            StringBuilder nsidSb = new StringBuilder();
            StringBuilder dqzlSb = new StringBuilder();
            // Sensor fields are sent under the cpdw names: address as lydm, name as lymc, battery
            // as lydl, temperature as lywd, humidity as lysd and distance as lyjl.
            for (int i = 0; i < records.size(); i++) {
                SensorRecord r = records.get(i);
                ids.add(r.id);
                if (i > 0) {
                    addressSb.append(","); nameSb.append(",");
                    batterySb.append(","); temperatureSb.append(",");
                    humiditySb.append(","); distanceSb.append(",");
                    dwjdSb.append(","); dwwdSb.append(","); timeSb.append(",");
                    nsidSb.append(","); dqzlSb.append(",");
                }
                addressSb.append(cpv(r.address));
                nameSb.append(cpv(r.name));
                // A battery value of zero or below is sent as "0".
                batterySb.append(r.battery > 0 ? String.valueOf(r.battery) : "0");
                // Values of −999 or below are sent as "0"; anything above uses one decimal, for
                // example −5.25 becomes "-5.3" or "-5.2" depending on rounding.
                temperatureSb.append(r.temperature > -999 ? String.format(Locale.US, "%.1f", r.temperature) : "0");
                // Negative humidity becomes "0", while 0 itself is sent as "0.0".
                humiditySb.append(r.humidity >= 0 ? String.format(Locale.US, "%.1f", r.humidity) : "0");
                // Distance uses two decimals with Locale.US, so the decimal point cannot collide
                // with the comma separator.
                distanceSb.append(r.distance > 0 ? String.format(Locale.US, "%.2f", r.distance) : "0");
                dwjdSb.append(cpv(r.dwjd));
                dwwdSb.append(cpv(r.dwwd));
                nsidSb.append(cpv(r.nsid));
                dqzlSb.append(cpv(r.dqzl));
                // The creation timestamp is formatted as the lysj time, for example "2000-01-01
                // 08:30:00" in this pattern.
                timeSb.append(DateUtil.formatDate(DateUtil.timestampToDate(r.createdAt), "yyyy-MM-dd HH:mm:ss"));
            }

            // Unlike the BLE form, no dmN, jlN, wdN, sdN or dlN fields are sent, and lywd is
            // filled from temperature.
            Map<String, String> params = new HashMap<>();
            params.put("action", "cpdw");
            params.put("keym", key);
            params.put("ztbh", cpv(user.getZtbh()));
            params.put("clbh", cpv(user.getVehicleNo()));
            params.put("yhid", cpv(user.getUserId()));
            params.put("yhmc", cpv(user.getUserName()));
            params.put("imei", NetworkUtil.getDeviceId(this));
            params.put("lydm", addressSb.toString());
            params.put("lymc", nameSb.toString());
            params.put("lysj", timeSb.toString());
            params.put("lyjl", distanceSb.toString());
            params.put("dwjd", dwjdSb.toString());
            params.put("dwwd", dwwdSb.toString());
            params.put("lydl", batterySb.toString());
            params.put("lywd", temperatureSb.toString());
            params.put("lysd", humiditySb.toString());
            params.put("nsid", nsidSb.toString());
            params.put("dqzl", dqzlSb.toString());

            // 逐条打印原始 sensor_record 字段
            Log.i(TAG, "CPDW报文(sensor) 开始 count=" + records.size()
                    + " keym=***"
                    + " ztbh=" + cpv(user.getZtbh())
                    + " clbh=" + cpv(user.getVehicleNo())
                    + " yhid=" + cpv(user.getUserId())
                    + " yhmc=" + cpv(user.getUserName())
                    + " imei=" + NetworkUtil.getDeviceId(this));
            // Each record is logged as one line. The number formatting here follows the default
            // locale.
            for (int i = 0; i < records.size(); i++) {
                SensorRecord r = records.get(i);
                StringBuilder line = new StringBuilder();
                line.append("CPDW报文(sensor) #").append(i + 1).append('/').append(records.size()).append("|");
                line.append("lydm(address)=").append(cpv(r.address));
                line.append(", lymc(name)=").append(cpv(r.name));
                line.append(", lysj=").append(DateUtil.formatDate(DateUtil.timestampToDate(r.createdAt), "yyyy-MM-dd HH:mm:ss"));
                line.append(", lyjl(distance)=").append(r.distance > 0 ? String.format("%.2f", r.distance) : "0");
                line.append(", dwjd=").append(cpv(r.dwjd));
                line.append(", dwwd=").append(cpv(r.dwwd));
                line.append(", lydl(battery)=").append(r.battery > 0 ? String.valueOf(r.battery) : "0");
                line.append(", lywd(temperature)=").append(r.temperature > -999 ? String.format("%.1f", r.temperature) : "0");
                line.append(", lysd(humidity)=").append(r.humidity >= 0 ? String.format("%.1f", r.humidity) : "0");
                line.append(", nsid=").append(cpv(r.nsid));
                line.append(", dqzl=").append(cpv(r.dqzl));
                Log.i(TAG, line.toString());
            }
            Log.i(TAG, "CPDW报文(sensor) 结束 count=" + records.size());

            String url = TmrApiService.getBaseUrl() + "/tmr.ashx";
            Log.i(TAG, "Sensor upload starting: " + records.size() + " records");
            // Both the sensor and BLE paths post action cpdw to the same endpoint.
            resp = HttpUtil.getInstance().postForm(url, params);
            if (resp == null) {
                Log.w(TAG, "Sensor upload no response, will retry later");
                // Every failure from here on returns 2; none of them leaves the records marked.
                return 2;
            }

            JsonObject obj;
            try {
                // Unlike the BLE and GPS paths, a body that is not JSON is not searched for a raw
                // errcode.
                obj = gson.fromJson(resp, JsonObject.class);
            } catch (Exception jsonEx) {
                Log.e(TAG, "Sensor upload response not valid JSON: " + resp, jsonEx);
                return 2;
            }
            // A null result from Gson or a missing errcode falls through to the no-errcode failure
            // below.
            if (obj != null && obj.has("errcode")) {
                int code = obj.get("errcode").getAsInt();
                if (code == 1) {
                    // 成功 → 标记已上传（批量）
                    String batchId = UUID.randomUUID().toString();
                    // Only this branch marks records, so the next batch read returns new records.
                    sensorRecordDao.markAsUploaded(ids, batchId);
                    Log.i(TAG, "Sensor upload success, batch=" + batchId + ", count=" + ids.size());
                    return 0;
                }
                if (code == 2) {
                    Log.w(TAG, "Sensor session expired (errcode=2), kept " + ids.size() + " records for retry after re-login");
                    return 2;
                }
                Log.w(TAG, "Sensor upload failed: " + (obj.has("errmsg") ? obj.get("errmsg").getAsString() : "unknown"));
                // A rejected batch stops the drain, and the same records are read again on the
                // next trigger.
                return 2;
            }
            Log.w(TAG, "Sensor upload response has no errcode: " + resp);
            return 2;
        } catch (Exception e) {
            Log.e(TAG, "Sensor batch upload error", e);
            return 2;
        }
    }

    /** 拼单条报文 logcat 一行里的「dmN, jlN, wdN, sdN, dlN」5字段块 */
    private static void appendCpdwCompanion(StringBuilder sb, int n,
                                             String dm, double jl, String wd, String sd, int dl) {
        // Appends the dm, jl, wd, sd and dl fields for one numbered slot to a log line, with the
        // same zero rules as the form. For example n=2 adds ", dm2=…, jl2=…".
        sb.append(", dm").append(n).append('=').append(cpv(dm))
          .append(", jl").append(n).append('=').append(jl > 0 ? String.format("%.2f", jl) : "0")
          .append(", wd").append(n).append('=').append(cpv(wd))
          .append(", sd").append(n).append('=').append(cpv(sd))
          .append(", dl").append(n).append('=').append(dl);
    }

    /**
     * Null or empty becomes "0", which keeps each comma-separated column aligned with its record
     * and gives every scalar field a value.
     */
    private static String cpv(String v) {
        return v == null || v.isEmpty() ? "0" : v;
    }

    /**
     * Uploads at most one batch of 200 unuploaded GPS rows per call. There is no drain loop, so a
     * larger backlog needs further calls from retry rounds or direct triggers.
     */
    private void uploadGpsRecordsBatch() {
        Log.i(TAG, "GPS upload initiated");
        // The losing caller returns at once, and no recheck is queued for it.
        if (!isGpsUploading.compareAndSet(false, true)) {
            Log.w(TAG, "GPS upload skipped: already uploading");
            return;
        }
        try {
            // 未上传的 GPS 记录
            List<BleRecord> gpsRecords = bleRecordDao.getUnuploadedGpsRecords(BLE_BATCH_SIZE);
            // Each early return still goes through finally, which releases isGpsUploading.
            if (gpsRecords.isEmpty()) {
                Log.i(TAG, "GPS upload skipped: no unuploaded GPS records");
                return;
            }
            User user = TmrApiService.getInstance().getCurrentUser();
            // No user or key ends the call silently, and the records stay for a later call.
            if (user == null) return;
            String key = user.getKey();
            if (key == null || key.isEmpty()) return;

            List<Long> ids = new ArrayList<>();
            StringBuilder timeSb = new StringBuilder();
            StringBuilder dwjdSb = new StringBuilder();
            StringBuilder dwwdSb = new StringBuilder();
            // Only time and coordinates are sent. A null lysj becomes an empty token, not "0", but
            // it still holds its position.
            for (int i = 0; i < gpsRecords.size(); i++) {
                BleRecord r = gpsRecords.get(i);
                ids.add(r.id);
                if (i > 0) { timeSb.append(","); dwjdSb.append(","); dwwdSb.append(","); }
                timeSb.append(r.lysj != null ? r.lysj : "");
                dwjdSb.append(cpv(r.dwjd));
                dwwdSb.append(cpv(r.dwwd));
            }

            Map<String, String> fields = new HashMap<>();
            // Uses action gps with the time column named dwsj, unlike the cpdw forms.
            fields.put("action", "gps");
            fields.put("keym", key);
            fields.put("ztbh", cpv(user.getZtbh()));
            fields.put("clbh", cpv(user.getVehicleNo()));
            fields.put("yhid", cpv(user.getUserId()));
            fields.put("yhmc", cpv(user.getUserName()));
            fields.put("imei", NetworkUtil.getDeviceId(this));
            fields.put("dwsj", timeSb.toString());
            fields.put("dwjd", dwjdSb.toString());
            fields.put("dwwd", dwwdSb.toString());

            String url = TmrApiService.getBaseUrl() + "/tmr.ashx";
            Log.i(TAG, "GPS upload starting: " + gpsRecords.size() + " records");
            // The result is only logged and the method returns nothing, so callers cannot tell
            // success from failure.
            String resp = HttpUtil.getInstance().postForm(url, fields);
            if (resp == null) {
                Log.w(TAG, "GPS upload no response, will retry later");
                return;
            }

            JsonObject obj = null;
            // A parse failure leaves obj null and switches to the regex fallback below.
            try { obj = gson.fromJson(resp, JsonObject.class); }
            catch (Exception parseEx) { Log.w(TAG, "GPS response not valid JSON: " + resp); }

            // Once the body is JSON, a missing errcode or an unknown code just returns and leaves
            // the rows unuploaded.
            if (obj != null) {
                if (obj.has("errcode")) {
                    int code = obj.get("errcode").getAsInt();
                    if (code == 1) {
                        String batchId = UUID.randomUUID().toString();
                        bleRecordDao.markAsUploaded(ids, batchId);
                        Log.i(TAG, "GPS upload success, batch=" + batchId + ", count=" + ids.size());
                        return;
                    }
                    // An expired session keeps the rows for the next retry round or trigger.
                    if (code == 2) {
                        Log.w(TAG, "GPS session expired, will retry next cycle");
                        return;
                    }
                    Log.w(TAG, "GPS upload failed: " + (obj.has("errmsg") ? obj.get("errmsg").getAsString() : "unknown"));
                }
                // Reached after logging a failure code or when errcode is missing.
                return;
            }
            // Gson 解析失败 → 正则取第一个 errcode
            Matcher m = Pattern
                    .compile("errcode\\s*:\\s*(\\d+)").matcher(resp != null ? resp : "");
            // In this path a raw errcode of 1 does mark the rows uploaded, unlike the BLE
            // raw-parse path.
            if (m.find()) {
                int rawCode = Integer.parseInt(m.group(1));
                // Uses the same markAsUploaded call as the JSON success path, with a new batch id.
                if (rawCode == 1) {
                    String batchId = UUID.randomUUID().toString();
                    bleRecordDao.markAsUploaded(ids, batchId);
                    Log.i(TAG, "GPS upload success (raw parse), batch=" + batchId + ", count=" + ids.size());
                } else if (rawCode == 2) {
                    Log.w(TAG, "GPS session expired, will retry next cycle");
                } else {
                    Log.w(TAG, "GPS upload failed (raw parse), errcode=" + rawCode);
                }
            } else {
                Log.w(TAG, "GPS upload unparseable, records will retry");
            }
        } catch (Exception e) {
            Log.e(TAG, "GPS batch upload error", e);
        } finally {
            // The flag is cleared on every exit, including exceptions, so the next call can run.
            isGpsUploading.set(false);
        }
    }

    /**
     * Returns an error message for codes 0 and 2 and null for everything else. This includes 1,
     * other codes, a missing errcode and a null object, all of which doSync treats as success.
     */
    private String checkApiError(JsonObject obj) {
        // getAsInt below throws on a non-numeric errcode, and doSync's outer catch handles that.
        if (obj == null || !obj.has("errcode")) return null;
        int code = obj.get("errcode").getAsInt();
        // Code 0 gets a fixed message, and that message is stored on the record through
        // retryOrDrop.
        if (code == 0) return "操作失败";
        if (code == 2) return obj.has("errmsg") ? obj.get("errmsg").getAsString() : "登录已失效";
        // Any code other than 0 or 2 gives null, so doSync deletes the record.
        return null;
    }

    /**
     * Listens for any network with internet capability. Each time one becomes available it
     * restarts the retry chain if it is active and submits sensor and BLE uploads.
     */
    private void registerNetworkCallback() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        // Only NET_CAPABILITY_INTERNET is required, so mobile data and Wi-Fi both trigger the
        // callback.
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
        // onAvailable runs on a ConnectivityManager thread, not on the handler. Posting
        // retrySyncTask moves the round start back to the main thread.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                Log.i(TAG, "Network available, triggering sync");
                // Removing the pending callback before posting keeps exactly one retry queued, now
                // at the reset 30 s step.
                if (hasPending.get()) {
                    currentDelay = INITIAL_RETRY_DELAY;
                    handler.removeCallbacks(retrySyncTask);
                    handler.post(retrySyncTask);
                }
                // 网络恢复：立即补传未上传传感器数据
                TaskManager.getInstance().submitBackground(() -> {
                    // The sensor and BLE recovery uploads are submitted even when hasPending is
                    // false. Their own CAS flag and drain gate keep them from overlapping with
                    // uploads already running.
                    Log.i(TAG, "Network available: calling uploadSensorRecordsBatch");
                    uploadSensorRecordsBatch();
                }, "sensor-recover");
                // 网络恢复：立即补传未上传 CPDW 数据
                TaskManager.getInstance().submitBackground(() -> {
                    Log.i(TAG, "Network available: calling uploadBleRecordsBatch");
                    uploadBleRecordsBatch();
                }, "ble-recover");
            }
        };
        // Registered once per instance in onCreate and removed in onDestroy.
        cm.registerNetworkCallback(request, networkCallback);
    }

    /**
     * Clearing the field after unregistering makes a second call do nothing instead of
     * unregistering twice.
     */
    private void unregisterNetworkCallback() {
        if (networkCallback != null) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) cm.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }

    /**
     * Notification channels exist only from API 26. Before that, the CHANNEL_ID passed to the
     * builder is ignored.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "数据同步", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("后台数据同步通知");
            channel.setShowBadge(false);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(channel);
        }
    }

    /**
     * Builds the ongoing notification used for foreground starts and progress updates. Tapping it
     * opens LoginActivity.
     */
    private Notification createNotification(String title, String text) {
        Intent intent = new Intent(this, LoginActivity.class);
        // SINGLE_TOP reuses LoginActivity when it is already on top of its task.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents from API 31. FLAG_UPDATE_CURRENT refreshes
        // the extras of the existing intent with request code 0.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_upload)
                .setContentTitle(title).setContentText(text)
                .setContentIntent(pi).setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW).build();
    }

    /**
     * Replaces the foreground notification's text by posting again under the same NOTIFICATION_ID.
     */
    private void updateNotification(String text) {
        // getSystemService(Class) exists only from API 23, so on older devices the update is
        // skipped and the earlier text stays.
        NotificationManager nm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? getSystemService(NotificationManager.class) : null;
        // The title is always the same sync label; only the content text changes, for example
        // "3条待提交".
        if (nm != null) nm.notify(NOTIFICATION_ID, createNotification("数据同步", text));
    }
}
