package com.taldazo.tmr.app.core.ble;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.taldazo.tmr.app.core.sync.SyncService;
import com.taldazo.tmr.app.core.utils.DateUtil;
import com.taldazo.tmr.app.core.utils.GpsCoordinateConverter;
import com.taldazo.tmr.app.data.db.BleRecord;
import com.taldazo.tmr.app.data.db.BleRecordDao;

import java.util.Locale;

/**
 * Foreground service that keeps the latest GCJ-02 fix and stores it as GPS_ONLY records. The tick
 * interval follows the mode: 1 s, 3 s, 5 min, 15 min or 60 min.
 */
public class GpsBackgroundService extends Service {

    private static final String TAG = "GpsBackgroundService";
    private static final int NOTIFICATION_ID = 3001;

    private static final long GPS_SAVE_INTERVAL_NORMAL = 300_000;
    private static final long GPS_SAVE_INTERVAL_FAST_3S = 3_000;
    private static final long GPS_SAVE_INTERVAL_FAST_1S = 1_000;
    private static final float DISTANCE_SAME_POSITION = 5.0f;
    private static final float DISTANCE_MOVING = 20.0f;
    private static final int SAME_POSITION_COUNT_SLOW_3S = 3;
    private static final int SAME_POSITION_COUNT_SLOW_5M = 5;
    private static final int SAME_POSITION_COUNT_SLOW_15M = 8;
    private static final int SAME_POSITION_COUNT_SLOW_60M = 10;
    private static final long POSITION_TIMEOUT_MS = 5 * 60 * 1000; // 5 min: fast modes revert to normal
    private static final long GPS_SAVE_INTERVAL_SLOW_15M = 15 * 60 * 1000;
    private static final long GPS_SAVE_INTERVAL_SLOW_60M = 60 * 60 * 1000;

    public static final String GPS_MODE_NORMAL = "normal";
    public static final String GPS_MODE_FAST_1S = "fast_1s";
    public static final String GPS_MODE_FAST_3S = "fast_3s";
    public static final String GPS_MODE_SLOW_15M = "slow_15m";
    public static final String GPS_MODE_SLOW_60M = "slow_60m";

    public static final String ACTION_SET_GPS_MODE = "com.taldazo.tmr.app.action.SET_GPS_MODE";
    public static final String EXTRA_GPS_MODE = "gps_mode";
    public static final String ACTION_SET_TUI_LIAO = "com.taldazo.tmr.app.action.SET_TUI_LIAO";
    public static final String EXTRA_TUI_LIAO_ACTIVE = "tuiliao_active";

    private BleRecordDao bleRecordDao;
    private Handler handler;
    private Runnable gpsSaveTask;
    private LocationManager locationManager;
    private LocationListener locationListener;

    // Latest fix, converted to GCJ-02.
    private static double lastLat;
    private static double lastLon;
    /**
     * Static so the static getters answer without a bound service. Only the listener writes these,
     * and the flag is never set back to false, so after onDestroy the getters keep returning the
     * last fix.
     */
    private static boolean hasValidFix;

    private volatile String currentGpsMode = GPS_MODE_NORMAL;

    // Last position-change check (for MOVING detection in fast_3s)
    private double lastMoveCheckLat;
    private double lastMoveCheckLon;

    // Last actually saved position (for static-skip comparison)
    private double lastSavedLat;
    private double lastSavedLon;
    /**
     * Ticks in a row within 5 m of the previous fix; this count drives the stationary mode steps.
     */
    private int consecutiveSamePositionCount;

    // Timestamp of the last time position actually changed (for timeout detection)
    private long lastPositionChangedTime;

    // 推料状态: when active, movement detected in NORMAL mode upgrades GPS to FAST_3S
    private boolean isTuiLiaoActive = false;
    private double tuiliaoMoveCheckLat;
    private double tuiliaoMoveCheckLon;

    /** @return true if a valid GPS fix has been acquired */
    public static boolean hasValidFix() { return hasValidFix; }
    /** @return last GCJ-02 latitude */
    public static double getLastLatitude() { return lastLat; }
    /** @return last GCJ-02 longitude */
    public static double getLastLongitude() { return lastLon; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Location callbacks are also delivered on the main looper. So the listener, the save
        // timer and onStartCommand all run on one thread and share these fields without locks.
        handler = new Handler(Looper.getMainLooper());
        bleRecordDao = new BleRecordDao(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        createNotificationChannel();
        // Without fine location no listener is created. No fix ever arrives, the timer only skips,
        // and mode changes leave location updates untouched.
        startActiveGpsUpdates();
        startGpsSaveTimer(GPS_SAVE_INTERVAL_NORMAL);
        Log.i(TAG, "GpsBackgroundService created (mode=" + currentGpsMode + ")");
    }

    /**
     * Start the GPS foreground service.
     * Handles ACTION_SET_GPS_MODE and ACTION_SET_TUI_LIAO actions.
     *
     * @param intent   start intent, may be null
     * @param flags    start flags
     * @param startId  start id
     * @return START_STICKY, or START_NOT_STICKY if the foreground start failed
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_SET_GPS_MODE.equals(intent.getAction())) {
            String mode = intent.getStringExtra(EXTRA_GPS_MODE);
            if (mode != null) applyGpsMode(mode);
            return START_STICKY;
        }
        if (intent != null && ACTION_SET_TUI_LIAO.equals(intent.getAction())) {
            boolean active = intent.getBooleanExtra(EXTRA_TUI_LIAO_ACTIVE, false);
            isTuiLiaoActive = active;
            Log.i(TAG, "TuiLiao mode: " + active);
            // Leaving TuiLiao forces normal mode, which also zeroes the count and lowers BLE
            // priority, unless the mode is already normal.
            if (!active) {
                applyGpsMode(GPS_MODE_NORMAL);
            } else {
                // 进入推料模式: 用当前位置作为基准，方便后续移动检测
                tuiliaoMoveCheckLat = lastLat;
                tuiliaoMoveCheckLon = lastLon;
            }
            return START_STICKY;
        }
        // Only plain starts reach this point; mode and TuiLiao intents return early without it.
        // start() uses startForegroundService on API 26+, which requires startForeground soon
        // after.
        Notification notification = new NotificationCompat.Builder(this, "gps_channel")
                .setContentTitle("GPS定位服务").setContentText("正在获取位置...")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation).setOngoing(true).build();
        try {
            // On API 34+ the location type is passed explicitly; it has to be declared for this
            // service in the manifest.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            Log.e(TAG, "startForeground failed", e);
            // Not sticky, so the system does not recreate a service that cannot go foreground.
            stopSelf();
            return START_NOT_STICKY;
        }
        Log.i(TAG, "onStartCommand");
        return START_STICKY;
    }

    /**
     * Binding is not supported.
     *
     * @param intent bind intent
     * @return always null
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Removing the timer and the updates keeps the main-looper handler and the listener from
        // firing into a destroyed service.
        super.onDestroy();
        stopGpsSaveTimer();
        if (locationManager != null && locationListener != null) {
            try {
                locationManager.removeUpdates(locationListener);
            } catch (Exception e) {
                Log.w(TAG, "removeUpdates error", e);
            }
        }
        Log.i(TAG, "GpsBackgroundService destroyed");
    }

    /**
     * Starts the service, as a foreground service on API 26+.
     *
     * @param context context
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, GpsBackgroundService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Stops the service.
     *
     * @param context context
     */
    public static void stop(Context context) {
        context.stopService(new Intent(context, GpsBackgroundService.class));
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the "gps_channel" id used by the notification builder.
            NotificationChannel c = new NotificationChannel(
                    "gps_channel", "GPS定位服务", NotificationManager.IMPORTANCE_LOW);
            NotificationManager m = getSystemService(NotificationManager.class);
            if (m != null) m.createNotificationChannel(c);
        }
    }

    private void startActiveGpsUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "startActiveGpsUpdates: FINE_LOCATION not granted");
            return;
        }
        if (locationManager == null) return;

        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                // Store the fix converted from WGS-84 to GCJ-02
                double[] gcj = GpsCoordinateConverter.wgs84ToGcj02(location.getLatitude(), location.getLongitude());
                lastLat = gcj[0];
                lastLon = gcj[1];
                if (!hasValidFix) {
                    hasValidFix = true;
                    Log.i(TAG, "First GPS fix acquired: " + lastLat + "," + lastLon);
                }
            }

            @Override
            public void onStatusChanged(String p, int s, Bundle e) {}

            @Override
            public void onProviderEnabled(String p) {}

            @Override
            public void onProviderDisabled(String p) {}
        };

        try {
            // minDistance 0 makes updates purely time based. Both providers feed one listener, so
            // lastLat/lastLon hold whichever provider reported last.
            long interval = intervalForMode(GPS_MODE_NORMAL);
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, interval, 0, locationListener, Looper.getMainLooper());
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, interval, 0, locationListener, Looper.getMainLooper());
            Log.i(TAG, "Active GPS updates requested (interval=" + interval + "ms)");
        } catch (Exception e) {
            Log.e(TAG, "requestLocationUpdates error", e);
        }
    }

    /**
     * An unknown mode string gets the normal interval.
     */
    private long intervalForMode(String mode) {
        switch (mode) {
            case GPS_MODE_FAST_1S: return GPS_SAVE_INTERVAL_FAST_1S;
            case GPS_MODE_FAST_3S: return GPS_SAVE_INTERVAL_FAST_3S;
            case GPS_MODE_SLOW_15M: return GPS_SAVE_INTERVAL_SLOW_15M;
            case GPS_MODE_SLOW_60M: return GPS_SAVE_INTERVAL_SLOW_60M;
            default: return GPS_SAVE_INTERVAL_NORMAL;
        }
    }

    /**
     * Same mode is a no-op: no timer restart and no counter reset. This is also called from inside
     * a save tick; the timer's self-check copes with the restart.
     */
    private synchronized void applyGpsMode(String newMode) {
        // newMode must be non-null; onStartCommand filters out null extras.
        if (newMode.equals(currentGpsMode)) return;
        String oldMode = currentGpsMode;
        currentGpsMode = newMode;
        long interval = intervalForMode(newMode);
        Log.i(TAG, "GPS mode: " + oldMode + " → " + newMode + " (interval=" + interval + "ms)");
        reconfigureLocationUpdates(interval);
        restartSaveTimer(interval);
        if (GPS_MODE_FAST_3S.equals(newMode)) {
            lastMoveCheckLat = lastLat;
            lastMoveCheckLon = lastLon;
            // Reset timeout clock when entering fast_3s
            lastPositionChangedTime = System.currentTimeMillis();
        }
        // Reset consecutive same-position counter when switching to slow modes
        if (GPS_MODE_SLOW_15M.equals(newMode) || GPS_MODE_SLOW_60M.equals(newMode)) {
            consecutiveSamePositionCount = 0;
        }
        // GPS切换到NORMAL时，恢复BLE优先级为NORMAL
        if (GPS_MODE_NORMAL.equals(newMode)) {
            consecutiveSamePositionCount = 0;
            BleBackgroundService.setBlePriority(this, false);
        }
    }

    /**
     * Both providers are re-requested with the new interval as their minimum time between updates.
     */
    private void reconfigureLocationUpdates(long interval) {
        if (locationManager == null || locationListener == null) return;
        try {
            locationManager.removeUpdates(locationListener);
        } catch (Exception ignored) {}
        try {
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, interval, 0, locationListener, Looper.getMainLooper());
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, interval, 0, locationListener, Looper.getMainLooper());
        } catch (Exception e) {
            Log.w(TAG, "reconfigureLocationUpdates error", e);
        }
    }

    private void startGpsSaveTimer(long intervalMs) {
        stopGpsSaveTimer();
        // saveGpsRecord can call applyGpsMode, which replaces gpsSaveTask. Each runnable compares
        // itself with the field, so a replaced one stops rescheduling and only one timer chain
        // stays alive.
        gpsSaveTask = new Runnable() {
            @Override
            public void run() {
                if (gpsSaveTask != this) return; // 已被新 timer 替代，不再递归
                saveGpsRecord();
                if (gpsSaveTask == this) { // save 中可能切换了模式（重启了新 timer）
                    handler.postDelayed(this, intervalMs);
                }
            }
        };
        handler.postDelayed(gpsSaveTask, intervalMs);
    }

    private void restartSaveTimer(long newInterval) {
        stopGpsSaveTimer();
        startGpsSaveTimer(newInterval);
    }

    private void stopGpsSaveTimer() {
        if (gpsSaveTask != null) {
            handler.removeCallbacks(gpsSaveTask);
            gpsSaveTask = null;
        }
    }

    private void saveGpsRecord() {
        if (!hasValidFix) {
            Log.d(TAG, "saveGpsRecord: no valid GPS fix yet, skipping");
            return;
        }
        long now = System.currentTimeMillis();

        // 推料模式: 在NORMAL模式下監測移動，超出閾值則升級到FAST_3S
        if (GPS_MODE_NORMAL.equals(currentGpsMode) && isTuiLiaoActive && hasValidFix) {
            float[] tld = new float[1];
            Location.distanceBetween(lastLat, lastLon, tuiliaoMoveCheckLat, tuiliaoMoveCheckLon, tld);
            // The TuiLiao baseline also advances every tick, so this needs more than 20 m within
            // one normal interval of 300 s.
            if (tld[0] > DISTANCE_MOVING) {
                Log.i(TAG, "推料模式: 移动检测 " + String.format("%.1f", tld[0]) + "m, 升级FAST_3S");
                // Entering fast_3s also resets the timeout clock and the move baseline to the
                // current fix. So neither the timeout check nor the 1 s upgrade check below fires
                // in this same tick.
                applyGpsMode(GPS_MODE_FAST_3S);
            }
            tuiliaoMoveCheckLat = lastLat;
            tuiliaoMoveCheckLon = lastLon;
        }

        // --- Position timeout check (fast modes only) ---
        if (GPS_MODE_FAST_3S.equals(currentGpsMode) || GPS_MODE_FAST_1S.equals(currentGpsMode)) {
            // lastPositionChangedTime moves only on a saved record or on entering fast_3s, not on
            // entering fast_1s. At 3 s ticks the 5 min limit is about 100 ticks without a 5 m
            // move.
            long sinceLastChange = now - lastPositionChangedTime;
            if (sinceLastChange > POSITION_TIMEOUT_MS) {
                Log.w(TAG, "Position unchanged for " + (sinceLastChange / 1000) + "s, reverting to normal mode");
                applyGpsMode(GPS_MODE_NORMAL);
                return; // back to normal mode; nothing is saved this round
            }
        }

        // --- ≥5m save check ---
        float[] distResult = new float[1];
        // lastSavedLat/Lon start at 0,0, so the first tick with a fix is normally far from the
        // reference and saves a record.
        Location.distanceBetween(lastLat, lastLon, lastSavedLat, lastSavedLon, distResult);
        float distance = distResult[0];

        // The reference follows every fix, so this test is tick to tick: a creep under 5 m per
        // tick never produces a saved record.
        if (distance < DISTANCE_SAME_POSITION) {
            // Position < 5m from last saved — user hasn't moved since last save
            lastSavedLat = lastLat;
            lastSavedLon = lastLon;
            consecutiveSamePositionCount++;

            // Worked map from the running count: 1–2 changes nothing, 3–4 gives fast_3s, 5–7
            // normal, 8–9 slow_15m, and 10 or more slow_60m. Switching into normal or a slow mode
            // zeroes the count, while entering fast_3s keeps it.
            int targetCount = 0;
            if (consecutiveSamePositionCount >= SAME_POSITION_COUNT_SLOW_60M) {
                targetCount = SAME_POSITION_COUNT_SLOW_60M;
            } else if (consecutiveSamePositionCount >= SAME_POSITION_COUNT_SLOW_15M) {
                targetCount = SAME_POSITION_COUNT_SLOW_15M;
            } else if (consecutiveSamePositionCount >= SAME_POSITION_COUNT_SLOW_5M) {
                targetCount = SAME_POSITION_COUNT_SLOW_5M;
            } else if (consecutiveSamePositionCount >= SAME_POSITION_COUNT_SLOW_3S) {
                targetCount = SAME_POSITION_COUNT_SLOW_3S;
            }
            // else count < 3: targetCount = 0 → no mode change

            String targetMode = targetCount >= SAME_POSITION_COUNT_SLOW_60M ? GPS_MODE_SLOW_60M
                    : targetCount >= SAME_POSITION_COUNT_SLOW_15M ? GPS_MODE_SLOW_15M
                    : targetCount >= SAME_POSITION_COUNT_SLOW_5M ? GPS_MODE_NORMAL
                    : targetCount >= SAME_POSITION_COUNT_SLOW_3S ? GPS_MODE_FAST_3S : null;

            if (targetMode != null && !targetMode.equals(currentGpsMode)) {
                Log.i(TAG, "静止降频: 连续" + consecutiveSamePositionCount + "次同位置 → " + targetMode);
                applyGpsMode(targetMode);
            }
            Log.d(TAG, "skip save, distance=" + String.format("%.1f", distance)
                    + "m, sameCount=" + consecutiveSamePositionCount);
            // Skip save — position is stale (same as previously saved)
        } else {
            // --- Position changed by ≥ 5m from last saved ---
            consecutiveSamePositionCount = 0;

            // Exit slow modes when movement detected
            if (GPS_MODE_SLOW_15M.equals(currentGpsMode) || GPS_MODE_SLOW_60M.equals(currentGpsMode)) {
                Log.i(TAG, "检测到移动, 从 " + currentGpsMode + " 恢复 NORMAL");
                // Back in normal mode the timer restarts at 300 s.
                applyGpsMode(GPS_MODE_NORMAL);
            }

            BleRecord r = new BleRecord();
            r.lydm = "GPS_ONLY";
            r.lymc = "";
            r.lysj = DateUtil.formatNow("yyyy-MM-dd HH:mm:ss");
            r.lyjl = 0;
            r.lydl = 0;
            // dwjd holds lastLat and dwwd holds lastLon, at 6 decimals, about 0.1 m in latitude.
            r.dwjd = String.format(Locale.US, "%.6f", lastLat);
            r.dwwd = String.format(Locale.US, "%.6f", lastLon);
            r.createdAt = now;
            bleRecordDao.insert(r);

            lastSavedLat = lastLat;
            lastSavedLon = lastLon;
            // Only a saved record moves the timeout clock forward.
            lastPositionChangedTime = now;

            Log.i(TAG, "GPS record saved: " + r.dwjd + "," + r.dwwd + " mode=" + currentGpsMode
                    + " dist=" + String.format("%.1f", distance) + "m");
            // An upload is triggered only after a saved record, not on skipped ticks.
            SyncService.startGpsUpload(this);
        }

        // 3-second: check for movement → upgrade to 1s
        if (GPS_MODE_FAST_3S.equals(currentGpsMode)) {
            // 20 m between 3 s ticks is about 6.7 m/s, roughly 24 km/h. The baseline advances
            // every tick, so the distance is per tick, not cumulative.
            float[] moveResult = new float[1];
            Location.distanceBetween(lastLat, lastLon, lastMoveCheckLat, lastMoveCheckLon, moveResult);
            float moveDistance = moveResult[0];
            lastMoveCheckLat = lastLat;
            lastMoveCheckLon = lastLon;
            if (moveDistance > DISTANCE_MOVING) {
                Log.i(TAG, "Moving detected: " + String.format("%.1f", moveDistance)
                        + "m, upgrading to fast_1s");
                applyGpsMode(GPS_MODE_FAST_1S);
            }
        }
    }
}
