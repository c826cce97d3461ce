/*
 * Sets up process-wide state when the app process starts: the crash handler, photo and upload
 * directories, logging, a lifecycle listener, the API and task singletons, a retry of failed crash
 * uploads, and turning Bluetooth on. Static fields expose the instance, the admin-login flag and
 * the two paths to other code. The Bluetooth scale connection is torn down from four places: the
 * last activity being destroyed, onTerminate, restartApp and a runtime shutdown hook. Each of
 * these ignores exceptions thrown by destroy. Storage paths are set before LogUtil.init is called.
 */
package com.taldazo.tmr.app;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.taldazo.tmr.app.api.TmrApiService;
import com.taldazo.tmr.app.core.ble.BleBackgroundService;
import com.taldazo.tmr.app.core.ble.GpsBackgroundService;
import com.taldazo.tmr.app.core.bt.BtScaleService;
import com.taldazo.tmr.app.core.thread.TaskManager;
import com.taldazo.tmr.app.core.utils.LogUtil;
import com.taldazo.tmr.app.ui.login.LoginActivity;

import java.io.File;

/**
 * TMR Application 入口
 *
 * 初始化优先级：
 * 1. 崩溃日志（CrashHandler） — 最先初始化，确保所有异常都被捕获
 * 2. 日志系统（LogUtil） — 崩溃日志准备好后立即初始化
 * 3. 其余组件（蓝牙、BLE等）— 日志就绪后再初始化
 */
public class TmrApplication extends Application {

    private static final String TAG = "TmrApplication";

    /** 全局 Context */
    private static TmrApplication instance;

    /** 管理员登录标志 */
    public static boolean isAdminLogin = false;

    public static String filePath; //保存the image 使用的目录
    public static String photoPath; //临时照片目录

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any other step, so getInstance is non-null for the rest of startup, and
        // restartApp can read it.
        instance = this;

        // ========== 第一步：崩溃日志 — 最先初始化，捕获所有后续异常 ==========
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());

        // ========== 第二步：日志系统 — 崩溃日志就绪后立即初始化 ==========
        initStoragePaths();
        // Runs only after initStoragePaths has filled filePath and photoPath.
        LogUtil.init(this);
        Log.i(TAG, "TMR Application 启动");

        // ========== 第三步：注册 Activity 生命周期监听 ==========
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // Counts activities created and not yet destroyed. Recreating the only activity
            // destroys it first, so the count briefly reaches zero; that destroy is not treated as
            // the last activity closing.
            private int activityCount = 0;

            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
                // Added to every activity as it is created, so every screen in the app keeps the
                // display awake while it is shown.
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                activityCount++;
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {}

            @Override
            public void onActivityResumed(@NonNull Activity activity) {}

            @Override
            public void onActivityPaused(@NonNull Activity activity) {}

            @Override
            public void onActivityStopped(@NonNull Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                activityCount--;
                // With one activity open, the count goes from 1 to 0 on its destroy, and the scale
                // is disconnected unless that activity is being recreated. Testing for <= 0 rather
                // than == 0 still triggers teardown if the count ever drops below zero.
                if (activityCount <= 0 && !activity.isChangingConfigurations()) {
                    BtScaleService btService = BtScaleService.getInstance();
                    if (btService != null) {
                        Log.i(TAG, "最后Activity销毁，断开蓝牙地磅");
                        try {
                            // Failures are discarded so they cannot escape the lifecycle callback.
                            btService.destroy();
                        } catch (Exception e) {}
                    }
                }
            }
        });

        // ========== 第四步：其余组件初始化 ==========
        TmrApiService.getInstance();
        // The returned instance is discarded; the call is made only for its effect.
        TaskManager.getInstance();

        // Runs after the API service singleton has been requested.
        crashHandler.retryFailedUploads();

        // 冷启动自动开启蓝牙
        try {
            // getDefaultAdapter returns null on hardware without Bluetooth, hence the null check.
            // The surrounding catch keeps a refused enable from aborting startup.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
                Log.i(TAG, "冷启动自动开启蓝牙");
            }
        } catch (Exception e) {
            Log.w(TAG, "冷启动自动开启蓝牙失败", e);
        }

        // 注册进程退出时的清理
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Shutdown hooks run only on a normal runtime exit. The killProcess in restartApp does
            // not run them, so restartApp destroys the scale itself first.
            BtScaleService btService = BtScaleService.getInstance();
            if (btService != null) {
                try { btService.destroy(); } catch (Exception e) {}
            }
        }));
    }

    /**
     * 初始化存储路径
     */
    private void initStoragePaths() {
        // External app storage is chosen when media is mounted or when the storage is built in.
        // For example, built-in emulated storage makes isExternalStorageRemovable false, so the
        // external branch is taken whatever the mount state is.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            photoPath = getApplicationContext().getExternalFilesDir("temp").getPath();
            filePath = getApplicationContext().getExternalFilesDir("upimage").getPath();
        } else {
            photoPath = new File(getApplicationContext().getFilesDir(), "temp").getPath();
            // 外部存储不可用时使用内部 files 目录
            filePath = getApplicationContext().getFilesDir().getPath();
        }

        File file = new File(filePath);
        if (!file.exists()) {
            // mkdir creates only the last path level, and its result is ignored. For the internal
            // temp path the parent files directory already exists.
            file.mkdir();
        }
        File file1 = new File(photoPath);
        if (!file1.exists()) {
            file1.mkdir();
        }
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated process environments, never on production
        // devices, so this cleanup cannot be relied on there.
        super.onTerminate();
        // 断开蓝牙地磅连接
        BtScaleService btService = BtScaleService.getInstance();
        if (btService != null) {
            try { btService.destroy(); } catch (Exception e) {}
        }
        // Stops both the BLE and the GPS background services.
        stopBleService(this);
        TaskManager.getInstance().shutdown();
        LogUtil.shutdown();
        Log.i(TAG, "TMR Application 终止");
    }

    // ==================== BLE 服务管理 ====================

    /**
     * 启动 BLE 后台服务
     */
    private void startBleService() {
        try {
            Context context = getApplicationContext();
            SharedPreferences prefs = getSharedPreferences("login_pref", MODE_PRIVATE);
            // A missing key yields 0, which the check below treats as no vehicle bound, so the
            // service is not started.
            int vehicleType = prefs.getInt("vehicleType", 0);

            // 只有已绑定车辆且非管理员登录才启动 BLE 服务
            if (context != null && vehicleType != 0 && !isAdminLogin) {
                BleBackgroundService.start(context);
                Log.i(TAG, "BLE后台服务已启动");
            }
        } catch (Exception e) {
            Log.e(TAG, "启动BLE服务失败", e);
        }
    }

    /**
     * 启动 GPS 后台服务（仅有车辆绑定时）
     */
    private void startGpsService() {
        try {
            Context context = getApplicationContext();
            SharedPreferences prefs = getSharedPreferences("login_pref", MODE_PRIVATE);
            int vehicleType = prefs.getInt("vehicleType", 0);

            // Logs whether a context was obtained along with the stored vehicle type, before the
            // start decision is made.
            Log.i(TAG, "startGpsService: vehicleType=" + vehicleType + ", context=" + (context != null));

            // 只有已绑定车辆才启动 GPS 服务
            if (context != null && vehicleType != 0 && !isAdminLogin) {
                GpsBackgroundService.start(context);
                Log.i(TAG, "GPS后台服务已启动");
            } else {
                Log.w(TAG, "GPS后台服务未启动: vehicleType=" + vehicleType);
            }
        } catch (Exception e) {
            Log.e(TAG, "启动GPS服务失败", e);
        }
    }

    /**
     * 停止 BLE + GPS 后台服务
     */
    public static void stopBleService(Context context) {
        // Nothing is stopped for a null context. Because both stops share one try, an exception
        // from the BLE stop also skips the GPS stop.
        if (context != null) {
            try {
                BleBackgroundService.stop(context);
                GpsBackgroundService.stop(context);
                Log.i(TAG, "BLE/GPS后台服务已停止");
            } catch (Exception e) {
                Log.e(TAG, "停止BLE服务失败", e);
            }
        }
    }

    /**
     * 获取全局实例
     */
    public static TmrApplication getInstance() {
        // Null until onCreate has run.
        return instance;
    }

    /**
     * 重启应用
     */
    public void restartApp() {
        // 断开蓝牙地磅连接
        BtScaleService btService = BtScaleService.getInstance();
        if (btService != null) {
            try { btService.destroy(); } catch (Exception e) {}
        }
        // Uses the static instance rather than this, as do the intent and startActivity below.
        stopBleService(instance);
        // 跳转到登录页
        Intent intent = new Intent(instance, LoginActivity.class);
        // NEW_TASK is required to start an activity from an application context. CLEAR_TOP removes
        // activities above an existing login screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        instance.startActivity(intent);
        // The process is killed right after the launch request is handed to the system, so any
        // code after this call never runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

}
