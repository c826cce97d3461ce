/*
 * Runs the login screen: it restores saved form values from the "login_pref" SharedPreferences,
 * puts all setup behind a privacy consent dialog, and fetches server settings into "tmr_settings"
 * in the background. A login click validates the form, checks Bluetooth and GPS for non-admin
 * vehicle users, then calls TmrApiService.login. On success it saves credentials and device
 * settings, starts sync services and opens the dashboard, admin or main screen. On failure it can
 * fall back to an offline login built from saved preferences and local feed-order tables. API
 * callbacks go through a main-looper Handler before touching views, and a bottom-sheet menu
 * reaches server setup, vehicle switching, updates, account deletion and exit.
 */
package com.taldazo.tmr.app.ui.login;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.TmrApplication;
import com.taldazo.tmr.app.api.TmrApiService;
import com.taldazo.tmr.app.core.base.BaseActivity;
import com.taldazo.tmr.app.core.ble.BleBackgroundService;
import com.taldazo.tmr.app.core.ble.BlePermissionHelper;
import com.taldazo.tmr.app.core.ble.GpsBackgroundService;
import com.taldazo.tmr.app.core.http.HttpUtil;
import com.taldazo.tmr.app.core.sync.FtpUploadService;
import com.taldazo.tmr.app.core.sync.SyncService;
import com.taldazo.tmr.app.core.thread.TaskManager;
import com.taldazo.tmr.app.core.update.AppUpdater;
import com.taldazo.tmr.app.core.utils.AppPermissionHelper;
import com.taldazo.tmr.app.core.utils.DateUtil;
import com.taldazo.tmr.app.core.utils.DeviceCheckUtil;
import com.taldazo.tmr.app.core.utils.ImageRetryHelper;
import com.taldazo.tmr.app.core.utils.LogUtil;
import com.taldazo.tmr.app.core.utils.LoginDataCleanupUtil;
import com.taldazo.tmr.app.core.utils.NetworkCheckUtil;
import com.taldazo.tmr.app.core.utils.NetworkUtil;
import com.taldazo.tmr.app.core.utils.ToastUtil;
import com.taldazo.tmr.app.data.db.FeedWorkOrderDao;
import com.taldazo.tmr.app.data.db.FeedingOrderDao;
import com.taldazo.tmr.app.data.model.User;
import com.taldazo.tmr.app.ui.admin.AdminActivity;
import com.taldazo.tmr.app.ui.dashboard.DashboardActivity;
import com.taldazo.tmr.app.ui.main.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 登录/设置页面
 * <p>
 * 服务器地址配置 → 登录按钮 → 管理员切换
 * <p>
 * 精准饲喂默认登录，点击三角开关切换为管理后台。
 */
public class LoginActivity extends BaseActivity {
    /**
     * Request code passed to ActivityCompat.requestPermissions for POST_NOTIFICATIONS. The grant
     * result comes back through onRequestPermissionsResult, which only forwards it to the
     * permission helpers and logs it, so nothing here waits on this code.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 1002;

    // 顶部
    private TextView btnServerConfig;
    private Button btnKb;               // 看板按钮（已安装则打开，否则下载安装）
    private TextView btnAdminToggle;
    private ImageView btnQcodeToggle;       // 二维码按钮
    /**
     * Used by the password focus listener both to schedule its delayed focus check and to test
     * whether the window still has focus before reclaiming it.
     */
    private ScrollView loginScrollView;

    // 登录表单
    private TextInputLayout tilUserNo;
    private TextInputLayout tilPassword;
    private TextInputLayout tilShift;
    private TextInputEditText etUserNo;
    private TextInputEditText etPassword;
    private AutoCompleteTextView etShift;           // 日粮班次
    private AutoCompleteTextView etVehicleNo;           // 车号
    private Button btnLogin;
    private CheckBox cbRemember;
    private CheckBox cbShowDashboard;

    // 底部
    private TextView tvForgotPassword;
    private TextView tvChangePassword;
    /**
     * Shown and hidden only through setLoading, which also disables the login button while a
     * request is in flight.
     */
    private View progressBar;
    private TextView tvCopyright;
    /**
     * Backed by the "login_pref" file: credentials, login mode, server URL, vehicle, key and
     * consent flags live here. Scale, LED and server-config values go to the separate
     * "tmr_settings" file.
     */
    private SharedPreferences prefs;
    private TmrApiService apiService;
    /**
     * Each map carries at least "clmc" (the name shown to the user) and "clbh" (the value sent to
     * login). The whole list is replaced on every successful fetch and stays empty until one
     * succeeds; getSelectedVehicleValue searches it by name.
     */
    private ArrayList<Map<String, String>> vehicleList=new ArrayList<>();
    /**
     * The starting value is overwritten by loadSavedCredentials from KEY_LOGIN_TYPE. Every later
     * change is copied back to TmrApplication.isAdminLogin so both stay equal.
     */
    private boolean isAdminLogin = TmrApplication.isAdminLogin;
    /**
     * Built by loadVehicleList after a fetch, so it is null before the first success. The
     * remember-checkbox listener detaches it when fields lock and reattaches it when they unlock.
     */
    ArrayAdapter<String> adapter_VehicleNo;
    /**
     * Bound to the main looper. API and HTTP callbacks post through it before touching views,
     * because those callbacks may arrive on worker threads.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Result of checkwifi. It stays true when no dedicated network name ("cnet") has been saved,
     * so the SSID check only applies once a login response has provided one.
     */
    private boolean iswifi=true;
    // SharedPreferences 键名
    private static final String PREF_NAME = "login_pref";
    /**
     * Package probed by isAppInstalled to decide between launching the dashboard app and
     * downloading it.
     */
    private static final String DASHBOARD_PACKAGE = "com.taldazo.tmr.dashboard";

    /**
     * Download address handed to AppUpdater.downloadAndInstall when the dashboard package is
     * missing; the file is saved under DASHBOARD_APK_NAME.
     */
    private static final String DASHBOARD_APK_URL = "http://update.example/update/app/kb.apk";
    private static final String DASHBOARD_APK_NAME = "kanban.apk";

    private static final String KEY_USER_NO = "user_no";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_SERVER_URL = "server_url";
    private static final String KEY_SHIFT = "shift";
    private static final String KEY_REMEMBER = "remember";
    private static final String KEY_LOGIN_TYPE = "login_type"; // true=管理后台,false=精准饲喂
    private static final String KEY_TEST_MODE = "test_mode"; // true=测试模式,跳过蓝牙-GPS检测
    /**
     * Read at onCreate. Until it is true, no views are bound and no config is loaded; only the
     * consent dialog is shown.
     */
    private static final String KEY_PRIVACY_CONSENTED = "privacy_consented";
    private static final String KEY_SHOW_DASHBOARD = "show_dashboard";
    /**
     * Holds the vehicle "clbh" value. The display name is stored separately under the literal key
     * "vehicle_no_name", and both are written together by saveCredentials and by the vehicle
     * picker.
     */
    private static final String KEY_VEHICLE_NO = "vehicle_no";
    /**
     * Server key from the last successful login. It is sent as "keym" in the config request, and a
     * non-empty value is one of the conditions for offline login.
     */
    private static final String KEY_M = "keym";
    /**
     * Stored in "tmr_settings", not in login_pref. Login success writes it as DA_MODE_BT485 or
     * DA_MODE_TCP, and offline login reads it back.
     */
    private static final String KEY_DATA_ACQUISITION_MODE = "data_acquisition_mode";
    // 采集模式：0=TCP, 1=BT485
    private static final int DA_MODE_TCP = 0;
    /**
     * Chosen at login when the user's btmac contains a colon; any other value, including null,
     * maps to DA_MODE_TCP.
     */
    private static final int DA_MODE_BT485 = 1;

    private static final String TAG = "LoginActivity";

    private static final boolean NETWORK_CHECK_ENABLED = false;

    /**
     * Parallel to SHIFT_LABELS: the label at index i stands for the value at index i. For example
     * "三班" is index 2 and maps to "3" in getSelectedShiftValue, and the reverse mapping is done in
     * loadSavedCredentials.
     */
    private static final String[] SHIFT_VALUES = {"1", "2", "3", "4"};
    private static final String[] SHIFT_LABELS = {"一班", "二班", "三班", "四班"};
    String appVersion;
    private TextView til_title_name;
    // 网络检测结果详情（用于结果弹窗展示）
    private List<String> networkCheckDialogItems = new ArrayList<>();
    // 网络检测进度对话框（全屏居中加载动画）
    private Dialog checkProgressDialog;
    // 网络检测结果摘要（登录成功后写入日志）
    private String pendingNetworkCheckSummary;
    // 网络检测进行中时为 true，期间禁止登录
    private boolean connectivityCheckRunning = false;
    // 待弹出的系统通知
    private String pendingNotification = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title window feature must be requested before super.onCreate and setContentView;
        // requesting it after content is attached throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);
        // 允许布局随键盘弹出而调整
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The base URL is restored before any view or request exists, so loadSystemConfig and
        // every TmrApiService call target the saved server. An empty saved value keeps whatever
        // base URL TmrApiService already had.
        apiService = TmrApiService.getInstance();
        prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // 在主线程初始化 BASE_URL
        String savedUrl = prefs.getString(KEY_SERVER_URL, "");
        if (!savedUrl.isEmpty()) {
            TmrApiService.setBaseUrl(savedUrl);
        }

        // 隐私政策同意验证
        if (!isPrivacyConsented()) {
            // On first launch, init is deferred into the dialog's agree callback, which records
            // consent before doNormalInit. Rejecting closes every activity without saving consent,
            // so the dialog appears again on the next launch.
            showPrivacyDialog(() -> {
                setPrivacyConsented(true);
                doNormalInit();
            });
        } else {
            doNormalInit();
        }
    }

    /**
     * 查询用户是否已同意隐私政策
     */
    private boolean isPrivacyConsented() {
        // Defaults to false, so a fresh install or cleared preferences always leads to the consent
        // dialog.
        return prefs.getBoolean(KEY_PRIVACY_CONSENTED, false);
    }

    /**
     * 记录用户是否已同意隐私政策
     */
    private void setPrivacyConsented(boolean consented) {
        // apply() writes asynchronously, which is enough here because the value is only read at
        // the next onCreate.
        prefs.edit().putBoolean(KEY_PRIVACY_CONSENTED, consented).apply();
    }

    /**
     * 正常初始化流程（无隐私政策弹窗）
     */
    private void doNormalInit() {
        // 检查并请求所需权限
        AppPermissionHelper.checkAndRequestAll(this);

        // initViews must run first: loadSavedCredentials and setupListeners dereference the view
        // fields it assigns. The config load is posted to the Handler afterwards, so it runs once
        // the current main-thread work finishes.
        initViews();
        loadSavedCredentials();
        setupListeners();
        // 加载系统配置
        handler.post(()->loadSystemConfig());
    }




    /**
     * Looks up every view field, including tilVehicleNo, which is declared further down in the
     * class. It then gives the shift field a dropdown of SHIFT_LABELS only.
     */
    private void initViews() {
        tilUserNo = findViewById(R.id.til_user_no);
        tilPassword = findViewById(R.id.til_password);
        tilShift = findViewById(R.id.til_shift);
        etUserNo = findViewById(R.id.et_user_no);
        etPassword = findViewById(R.id.et_password);
        etShift = findViewById(R.id.et_shift);
        etVehicleNo = findViewById(R.id.et_vehicle_no);
        tilVehicleNo = findViewById(R.id.til_vehicle_no);
        btnLogin = findViewById(R.id.btn_login);
        cbRemember = findViewById(R.id.cb_remember);
        cbShowDashboard = findViewById(R.id.cb_show_dashboard);
        tvForgotPassword = findViewById(R.id.tv_forgot_password);
        tvChangePassword = findViewById(R.id.tv_change_password);
        progressBar = findViewById(R.id.progress_bar);
        btnServerConfig = findViewById(R.id.btn_server_config);
        btnKb = findViewById(R.id.btn_kb);
        btnAdminToggle = findViewById(R.id.btn_admin_toggle);
        btnQcodeToggle = findViewById(R.id.btn_qcode_toggle);
        loginScrollView = findViewById(R.id.login_scroll_view);
        tvCopyright = findViewById(R.id.tv_copyright);
        til_title_name = findViewById(R.id.til_title_name);
        // 初始化日粮班次下拉框
        ArrayAdapter<String> shiftAdapter = new ArrayAdapter<>(this,android.R.layout.simple_dropdown_item_1line, SHIFT_LABELS);
        // The dropdown shows labels only; the stored and sent value is recovered from the label
        // text by getSelectedShiftValue.
        etShift.setAdapter(shiftAdapter);
    }
    /**
     * 加载保存的登录信息
     */
    private void loadSavedCredentials() {
        // Restores the form from login_pref. The user number, shift and vehicle name are always
        // restored; the password and field locking depend on the remember flag saved at the last
        // successful login.
        boolean remember = prefs.getBoolean(KEY_REMEMBER, false);
        cbRemember.setChecked(remember);
        // 恢复管理后台状态
        isAdminLogin = prefs.getBoolean(KEY_LOGIN_TYPE, false);
        // Copies the restored mode into the application-wide flag so code outside this activity
        // sees the same mode.
        TmrApplication.isAdminLogin = isAdminLogin;
        // Sets the colour theme for the restored mode. updateLoginUIForMode at the end applies the
        // same theme again and also sets the toggle button's text.
        if (isAdminLogin) {
            til_title_name.setText("管理后台");
            til_title_name.setTextColor(Color.parseColor("#F57C00"));
            btnLogin.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#F57C00")));
            btnAdminToggle.setBackgroundResource(R.drawable.bg_admin_triangle); // 橙色三角
        }else{
            til_title_name.setText("精准饲喂");
            til_title_name.setTextColor(Color.parseColor("#2196F3"));
            btnLogin.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#2196F3")));
            btnAdminToggle.setBackgroundResource(R.drawable.bg_user_triangle); // 蓝色三角
        }
        // 恢复自动跳转看板状态
        boolean showDashboard = prefs.getBoolean(KEY_SHOW_DASHBOARD, false);
        cbShowDashboard.setChecked(showDashboard);
        // 填充保存的用户编号（始终保留）
        etUserNo.setText(prefs.getString(KEY_USER_NO, ""));
        // 恢复日粮班次（始终保留）
        String savedShift = prefs.getString(KEY_SHIFT, "1");
        // Finds the label whose value equals the saved shift; the default "1" gives "一班". A saved
        // value outside SHIFT_VALUES leaves the field empty, and getSelectedShiftValue then falls
        // back to "1".
        for (int i = 0; i < SHIFT_VALUES.length; i++) {
            if (SHIFT_VALUES[i].equals(savedShift)) {
                etShift.setText(SHIFT_LABELS[i], false);
                break;
            }
        }
        // 恢复车号显示名称（始终保留）
        String savedVehicleName = prefs.getString("vehicle_no_name", "");
        // setText with filter false fills the field without opening the dropdown. An empty saved
        // name leaves the field empty, so vehicle validation relies on the saved KEY_VEHICLE_NO.
        if (!savedVehicleName.isEmpty()) {
            etVehicleNo.setText(savedVehicleName, false);
        }
        // With remember on, the user number, password and vehicle fields are locked and the
        // vehicle dropdown is removed. loadVehicleList(0) still fetches the list, using the
        // password just restored, so getSelectedVehicleValue can map the shown name back to its
        // clbh.
        if (remember) {
            // 勾选了"记住员工密码"才恢复密码
            etPassword.setText(prefs.getString(KEY_PASSWORD, ""));
            //如果勾选记住，则锁定用户输入框、密码和车号
            etUserNo.setEnabled(false);
            etPassword.setEnabled(false);
            etVehicleNo.setEnabled(false);
            etVehicleNo.setAdapter(null);
            // 加载车辆列表（不设置下拉适配器）
            loadVehicleList(0);
        }
        // Called last so the toggle text and theme match the restored mode.
        updateLoginUIForMode();
    }

    /**
     * 设置监听器
     */
    private void setupListeners() {
        // Wires the click handlers for login, mode toggle, bottom menu, dashboard app, QR code and
        // password links, plus the password focus and remember behaviours.
        btnLogin.setOnClickListener(v -> attemptLogin());

        // 管理后台切换
        btnAdminToggle.setOnClickListener(v -> toggleLoginMode());

        // 底部菜单按钮
        btnServerConfig.setOnClickListener(v -> showBottomSheetMenu());

        // btn_kb（看板按钮）：已安装则打开，否则从服务器下载安装
        btnKb.setOnClickListener(v -> openOrInstallKanban());

        // btn_qcode（二维码按钮）：显示二维码 Dialog
        btnQcodeToggle.setOnClickListener(v -> showQrCodeDialog());

        tvChangePassword.setOnClickListener(v -> onChangePasswordClick());
        tvForgotPassword.setOnClickListener(v -> onForgotPasswordClick());

        // 密码输入框获得焦点后延迟检查，失去焦点且可见时重新获取焦点
        android.view.View.OnFocusChangeListener pwdFocusListener =
                (v, hasFocus) -> {
                    // When the password field gains focus, a check runs 500 ms later. If focus has
                    // moved elsewhere while the window is still focused and the field is at least
                    // partly on screen, focus is put back on the password field.
                    if (hasFocus && loginScrollView != null) {
                        loginScrollView.postDelayed(() -> {
                            if (etPassword.hasFocus()) return;
                            if (!loginScrollView.hasWindowFocus()) return;
                            Rect r = new Rect();
                            if (!etPassword.getGlobalVisibleRect(r)) return;
                            etPassword.requestFocus();
                        }, 500);
                    }
                };
        etPassword.setOnFocusChangeListener(pwdFocusListener);


        //记住复选框点击生效
        cbRemember.setOnCheckedChangeListener((v,isChecked)-> {
            //还未登录过，不锁定
            if (!etUserNo.getText().toString().isEmpty()) {
                // Locking applies only to fields that already hold text, so a first-time user who
                // ticks remember can still type their details.
                etUserNo.setEnabled(!isChecked);
            }
            if (!etPassword.getText().toString().isEmpty()) {
                etPassword.setEnabled(!isChecked);
            }
            // 勾选记住密码时禁用车号下拉
            // 未登录过（无车号输入）时不禁用，确保可以选择车号
            if (!etVehicleNo.getText().toString().isEmpty()) {
                // When locking, the vehicle adapter is removed so no dropdown can open. When
                // unlocking, the cached adapter is restored; it may still be null if no list has
                // loaded yet.
                etVehicleNo.setEnabled(!isChecked);
                if (isChecked) {
                    etVehicleNo.setAdapter(null);
                } else {
                    etVehicleNo.setAdapter(adapter_VehicleNo);
                }
            }
        });

        // 车号点击后加载车辆列表
        etVehicleNo.setOnClickListener(v -> {
            // The list is fetched only on the first tap. Level 1 attaches the adapter, so the
            // dropdown becomes usable once the request returns.
            if (vehicleList.isEmpty()) {
                loadVehicleList(1);
            }
        });
    }
    /**
     * 加载车辆列表；level 为 0 时只缓存列表，不设置下拉适配器
     */
    private void loadVehicleList(int level) {
        // 从输入框获取（可能用户已修改）
        String userNo = etUserNo.getText()!=null? etUserNo.getText().toString().trim():"";
        if (userNo.isEmpty() ) {
            tilUserNo.setError("请输入用户编号");
            return;
        } else {
            tilUserNo.setError(null);
        }
        // Checks the untrimmed text, so a password of only spaces passes here. It becomes empty at
        // the trim below and the method returns silently at the next guard.
        if (etPassword.getText().toString().isEmpty() ) {
            tilPassword.setError("请输入用户密码");
            return;
        } else {
            tilPassword.setError(null);
        }
        String password = etPassword.getText()!=null? etPassword.getText().toString().trim():"";
        if (userNo.isEmpty() || password.isEmpty()) return;
        // Both callbacks post to the main Handler, because they change views and vehicleList may
        // also be read there.
        apiService.getVehicleList(userNo,password, new TmrApiService.ApiCallback<ArrayList<Map<String, String>>>() {
            @Override
            public void onSuccess(ArrayList<Map<String, String>> result) {
                handler.post(() -> {
                    vehicleList = result;
                    // 替换适配器（自动刷新下拉框并显示）
                    List<String> vehicleNoList = new ArrayList<>();
                    // Names are added in list order, so the adapter positions line up with
                    // vehicleList entries.
                    for (Map<String, String> clxx : result) {
                        vehicleNoList.add(clxx.get("clmc"));
                    }
                     adapter_VehicleNo = new ArrayAdapter<>(LoginActivity.this, android.R.layout.simple_dropdown_item_1line, vehicleNoList);
                    if (level!=0) {
                        etVehicleNo.setAdapter(adapter_VehicleNo);
                    }
                });
            }

            @Override
            public void onError(String message) {
                handler.post(() -> {
                    Toast.makeText(LoginActivity.this, "获取车辆列表失败: " + message, Toast.LENGTH_SHORT).show();
                });
            }
        });

    }

    /**
     * 切换管理后台/精准饲喂登录模式（直接切换，无弹窗验证）
     */
    private void toggleLoginMode() {
        // The new mode is only written to preferences (KEY_LOGIN_TYPE) by a successful login;
        // until then a restart brings back the saved mode.
        isAdminLogin = !isAdminLogin;
        TmrApplication.isAdminLogin = isAdminLogin;

        updateLoginUIForMode();
    }

    /**
     * 根据当前登录模式更新按钮和标题的外观
     */
    private void updateLoginUIForMode() {

        // The toggle button shows the name of the other mode, the one a tap would switch to.
        btnAdminToggle.setText(isAdminLogin?"现场\n业务": "管理\n后台");
        if (isAdminLogin) {
            // 管理后台模式：橙色主题
            til_title_name.setText("管理后台");
            til_title_name.setTextColor(Color.parseColor("#F57C00"));
            btnLogin.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#F57C00")));
            btnAdminToggle.setBackgroundResource(R.drawable.bg_admin_triangle); // 橙色三角
        } else {
            // 精准饲喂模式：蓝色主题
            til_title_name.setText("精准饲喂");
            til_title_name.setTextColor(Color.parseColor("#2196F3"));
            btnLogin.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#2196F3")));
            btnAdminToggle.setBackgroundResource(R.drawable.bg_user_triangle); // 蓝色三角
        }
    }
    /**
     * Only runs when the last login saved a "cnet" network name. It first checks whether the
     * device is on that SSID; if not, it asks NetworkUtil to connect using "cpwd", with a fixed
     * fallback password when none is saved. iswifi ends true on success or when no name is saved.
     * Its only caller is the login success path, which blocks navigation while iswifi is false.
     */
    private void checkwifi() { //专用网络检查
        if (!prefs.getString("cnet","").isEmpty()){
            iswifi=NetworkUtil.isConnectedToSSID(this,prefs.getString("cnet",""));
            if (!iswifi){
                boolean ok=NetworkUtil.ensureConnectedToWifi(this,prefs.getString("cnet",""),prefs.getString("cpwd","12345678"));
                if(!ok){
                    Toast.makeText(this,"非专用网络，正在重连: "+
                            prefs.getString("cnet",""),Toast.LENGTH_LONG).show();
                } else {
                    iswifi = true;
                }
            }
        }else {
            iswifi=true;
        }
    }
    /**
     * 显示服务器配置弹窗
     * 包含服务器地址输入框 + 测试模式开关
     */
    private void showServerConfigDialog() {
        // 读取当前采集模式（结果未使用）
        getSharedPreferences("tmr_settings", MODE_PRIVATE)
                .getInt(KEY_DATA_ACQUISITION_MODE, 0);

        // 外层 ScrollView 保证内容不截断
        android.widget.ScrollView rootScroll = new android.widget.ScrollView(this);

        // Padding values are raw pixels, unlike createSpacer, which scales its height by display
        // density.
        android.widget.LinearLayout layout = new android.widget.LinearLayout(this);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 24);

        // 服务器地址输入框
        TextView tvServer = new TextView(this);
        tvServer.setText("服务器地址");
        tvServer.setTextSize(14);
        tvServer.setPadding(0, 0, 0, 8);
        layout.addView(tvServer);
        EditText etServerUrl = new EditText(this);
        etServerUrl.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        // Pre-filled with the base URL in use, with the cursor placed at the end for editing.
        etServerUrl.setText(TmrApiService.getBaseUrl());
        etServerUrl.setSelection(etServerUrl.getText().length());
        etServerUrl.setSingleLine(true);
        layout.addView(etServerUrl);
        layout.addView(createSpacer(16));

        // The address field can only be edited while test mode is ticked, both at open and as the
        // box changes.
        CheckBox cbTestMode = new CheckBox(this);
        cbTestMode.setText("测试模式");
        cbTestMode.setChecked(prefs.getBoolean(KEY_TEST_MODE, false));
        // 初始状态：未勾选时锁定地址框
        etServerUrl.setEnabled(cbTestMode.isChecked());
        // 实时联动：勾选→可编辑，取消→锁定
        cbTestMode.setOnCheckedChangeListener((btn, checked) -> {
            etServerUrl.setEnabled(checked);
        });
        layout.addView(cbTestMode);

        rootScroll.addView(layout);

        new AlertDialog.Builder(this)
                .setTitle("服务器地址配置")
                .setView(rootScroll)
                .setPositiveButton("确认", (dialog, which) -> {
                    // Test mode is saved whether or not a URL is entered. An empty URL leaves the
                    // current base URL and the saved value unchanged, and no confirmation toast is
                    // shown.
                    prefs.edit().putBoolean(KEY_TEST_MODE, cbTestMode.isChecked()).apply();
                    String serverUrl = etServerUrl.getText().toString().trim();
                    if (!serverUrl.isEmpty()) {
                        // Updates the live API base URL at once and persists it, so onCreate
                        // restores it on the next launch.
                        TmrApiService.setBaseUrl(serverUrl);
                        prefs.edit().putString(KEY_SERVER_URL, serverUrl).apply();
                        Toast.makeText(this, "配置已保存", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
    /**
     * 创建间距视图
     */
    private android.view.View createSpacer(int dp) {
        // Converts dp to pixels using display density; for example 16 dp at density 2.0 gives a 32
        // px tall, full-width spacer.
        android.view.View spacer = new android.view.View(this);
        spacer.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (dp * getResources().getDisplayMetrics().density)));
        return spacer;
    }

    /**
     * 是否处于测试模式（跳过蓝牙-GPS设备检测）
     */
    private boolean isTestMode() {
        // Read at each login attempt, so ticking the option in the config dialog takes effect on
        // the next login without a restart.
        return prefs.getBoolean(KEY_TEST_MODE, false);
    }

    /**
     * 显示底部菜单弹窗（BottomSheetDialog）
     * 包含：服务器地址配置、检查更新、车号切换、退出APP、注销账号、隐私政策
     */
    private void showBottomSheetMenu() {
        // Each option dismisses the sheet before starting its own dialog or action, so two dialogs
        // never stack.
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        View contentView = getLayoutInflater().inflate(R.layout.bottom_sheet_server_menu, null);

        // 1. 服务器地址配置
        contentView.findViewById(R.id.bs_option_server_config).setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            showServerConfigDialog();
        });

        // 2. 检查更新
        contentView.findViewById(R.id.bs_option_update).setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            AppUpdater updater = new AppUpdater(LoginActivity.this);
            updater.checkUpdate(0); // 未登录，传入0
        });

        // 3. 车号切换
        contentView.findViewById(R.id.bs_option_vehicle).setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            showVehicleSelectDialog();
        });

        // 4. 退出APP
        contentView.findViewById(R.id.bs_option_exit).setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            exitApp();
        });

        // 5. 账号注销
        contentView.findViewById(R.id.bs_option_logout).setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            showAccountDeletionDialog();
        });

        // 6. 隐私政策（可关闭弹窗）
        contentView.findViewById(R.id.bs_option_privacy).setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            showPrivacyPolicyDialog();
        });

        bottomSheetDialog.setContentView(contentView);
        // On show, the window and sheet container are forced to full width and the sheet is
        // expanded, so all options are visible instead of opening at the peek height.
        bottomSheetDialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            Window window = d.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            FrameLayout bottomSheetLayout = d.findViewById(
                    com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheetLayout != null) {
                ViewGroup.LayoutParams params = bottomSheetLayout.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                bottomSheetLayout.setLayoutParams(params);
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheetLayout);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        bottomSheetDialog.show();
    }

    /**
     * 打开看板应用（已安装），或从服务器下载安装（未安装）
     */
    private void openOrInstallKanban() {
        // If the package is installed it is launched; otherwise a toast is shown and AppUpdater
        // downloads and installs the app file.
        if (isAppInstalled(DASHBOARD_PACKAGE)) {
            openApp(DASHBOARD_PACKAGE);
        } else {
            Toast.makeText(this, R.string.kanban_not_installed, Toast.LENGTH_SHORT).show();
            AppUpdater updater = new AppUpdater(this);
            updater.downloadAndInstall(DASHBOARD_APK_URL, DASHBOARD_APK_NAME,
                    getString(R.string.kanban_open), "正在下载看板应用...");
        }
    }

    /**
     * PackageManager throws NameNotFoundException for an absent package; that exception is the
     * only signal used for "not installed".
     */
    private boolean isAppInstalled(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Uses the package's launch intent when one exists; otherwise it builds a MAIN/LAUNCHER intent
     * limited to the package. Any failure, such as no matching activity, shows the install-failed
     * toast.
     */
    private void openApp(String packageName) {
        try {
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                // NEW_TASK starts the other app in its own task rather than on top of this
                // activity's stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                // 兜底：直接设包名打开
                Intent launch = new Intent(Intent.ACTION_MAIN);
                launch.setPackage(packageName);
                launch.addCategory(Intent.CATEGORY_LAUNCHER);
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launch);
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.kanban_install_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 显示二维码 Dialog：微信二维码 + 看板二维码
     */
    private void showQrCodeDialog() {
        // 获取 ztbh：优先当前用户，登录页无用户时回退到 SharedPreferences
        User currentUser = TmrApiService.getInstance().getCurrentUser();
        String ztbh;
        // Takes ztbh from the current user when it is non-empty, otherwise from the "ztbt"
        // preference written by saveCredentials. With neither, the dialog is not shown.
        if (currentUser != null && currentUser.getZtbh() != null && !currentUser.getZtbh().isEmpty()) {
            ztbh = currentUser.getZtbh();
        } else {
            ztbh = prefs.getString("ztbt", "");
        }
        if (ztbh == null || ztbh.isEmpty()) {
            Toast.makeText(this, "当前应用未初始登录", Toast.LENGTH_SHORT).show();
            return;
        }
        final String ztbh_fixed = ztbh;
        // The page address with ztbh appended is URL-encoded and passed as a query parameter to
        // the QR image service. Encoding failure aborts before any dialog opens.
        final String wechatUrl = "http://qr.example/wap/index.aspx?zt=" + ztbh_fixed;
        String wechatQrUrl;
        try {
            wechatQrUrl = "http://qr.example/qrcode.ashx?buynum=" + URLEncoder.encode(wechatUrl, "UTF-8");
        } catch (Exception e) {
            Toast.makeText(this, "生成二维码地址失败", Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog opens before the image arrives; the progress bar stays visible until the
        // download finishes or fails.
        Dialog dialog = new Dialog(this, R.style.Theme_TMRApp_QrDialog);
        dialog.setContentView(R.layout.dialog_qrcode);

        ImageView ivWechatQr = dialog.findViewById(R.id.iv_wechat_qr);
        ImageView ivKanbanQr = dialog.findViewById(R.id.iv_kanban_qr);
        ProgressBar pbWechatLoading = dialog.findViewById(R.id.pb_wechat_loading);
        ImageButton btnQrClose = dialog.findViewById(R.id.iv_qr_close);

        // 关闭按钮：关闭 Dialog
        btnQrClose.setOnClickListener(v -> dialog.dismiss());

        // 看板二维码点击：处理下载安装或启动
        ivKanbanQr.setOnClickListener(v -> openOrInstallKanban());

        dialog.show();

        // 异步加载微信二维码（OkHttp 需要子线程）
        TaskManager.getInstance().submitNetwork(() -> {
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(wechatQrUrl).build();
                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        // decodeStream returns null when the body is not a decodable image; that
                        // case gets the same failure toast as a non-success HTTP status.
                        Bitmap bmp = BitmapFactory.decodeStream(response.body().byteStream());
                        handler.post(() -> {
                            if (bmp != null) {
                                ivWechatQr.setImageBitmap(bmp);
                            } else {
                                Toast.makeText(this, "二维码加载失败", Toast.LENGTH_SHORT).show();
                            }
                            pbWechatLoading.setVisibility(View.GONE);
                        });
                    } else {
                        handler.post(() -> {
                            Toast.makeText(this, "二维码加载失败", Toast.LENGTH_SHORT).show();
                            pbWechatLoading.setVisibility(View.GONE);
                        });
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "加载二维码失败", e);
                handler.post(() -> {
                    Toast.makeText(this, "二维码加载失败", Toast.LENGTH_SHORT).show();
                    pbWechatLoading.setVisibility(View.GONE);
                });
            }
        });
    }

    /**
     * 显示隐私政策弹窗（全屏布局，含复选框和同意/不同意按钮）
     * 必须复选后才能点同意，同意后继续初始化，不同意退出APP
     */
    private void showPrivacyDialog(Runnable onAgree) {
        // The full-screen dialog cannot be cancelled by back or by touching outside it. Only the
        // agree or reject button closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        View contentView = getLayoutInflater().inflate(R.layout.dialog_privacy_policy, null);

        WebView wvPrivacy = contentView.findViewById(R.id.wv_privacy);
        CheckBox cbAgree = contentView.findViewById(R.id.cb_agree);
        Button btnAgree = contentView.findViewById(R.id.btn_agree);
        Button btnReject = contentView.findViewById(R.id.btn_reject);

        loadPrivacyPolicyHtml(wvPrivacy);

        // 复选后才允许点击同意
        btnAgree.setEnabled(false);
        // The agree button follows the checkbox, so consent needs an explicit tick first.
        cbAgree.setOnCheckedChangeListener((buttonView, isChecked) -> btnAgree.setEnabled(isChecked));

        AlertDialog dialog = builder.setView(contentView)
                .setCancelable(false)
                .create();

        // The dialog is dismissed before the callback runs, so doNormalInit binds views with no
        // dialog left on top.
        btnAgree.setOnClickListener(v -> {
            dialog.dismiss();
            onAgree.run();
        });

        // Rejecting stops the BLE service and finishes every activity in this task; consent stays
        // unset.
        btnReject.setOnClickListener(v -> {
            dialog.dismiss();
            TmrApplication.stopBleService(this);
            finishAffinity();
        });

        dialog.show();
    }

    /**
     * 从 assets 加载隐私政策 HTML 到 WebView，读取失败时显示提示
     */
    private void loadPrivacyPolicyHtml(WebView wvPrivacy) {
        // Reads the asset line by line, re-adding a newline after each line. On an IOException the
        // fallback HTML is appended, so any lines read before the failure stay in front of it.
        StringBuilder html = new StringBuilder();
        try (InputStream in = getAssets().open("privacy_policy.html");
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                html.append(line).append("\n");
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to read privacy_policy.html", e);
            html.append("<html><body>无法加载隐私政策</body></html>");
        }
        wvPrivacy.getSettings().setJavaScriptEnabled(true);
        // A null base URL loads the page without a real origin, so relative links in the HTML do
        // not resolve to any server.
        wvPrivacy.loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", null);
    }

    /**
     * 启动后台服务
     * <p>
     * 生产线端（vehicleType==0）、管理后台或看板模式不启动 BLE 扫描和 GPS。
     */
    private void startBackgroundServices() {
        // BLE and GPS services start only when all three hold: not admin mode, a vehicleType other
        // than 0 saved from a login, and the dashboard box unticked. In every other case the BLE
        // service is stopped.
        int vehicleType = prefs.getInt("vehicleType", 0);
        if (!isAdminLogin && vehicleType != 0 && !cbShowDashboard.isChecked()) {
            // Android 13 (TIRAMISU) and later need the notification runtime permission for the
            // services' notifications. Older versions start the services directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestNotificationPermission(() -> {
                    BleBackgroundService.start(getApplicationContext());
                    GpsBackgroundService.start(getApplicationContext());
                });
            } else {
                BleBackgroundService.start(getApplicationContext());
                GpsBackgroundService.start(getApplicationContext());
            }
        } else {
            // 其他情况停止 BLE/GPS 后台服务
            TmrApplication.stopBleService(this);
        }
    }

    /**
     * Android 13+ 请求 POST_NOTIFICATIONS 运行时权限
     */
    private void requestNotificationPermission(Runnable then) {
        // The continuation runs in every branch: already granted, after the system request is
        // launched, or on refusal. requestPermissions does not wait for the user, so the services
        // start whatever the grant outcome.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            then.run();
            return;
        }
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("需要通知权限")
                .setMessage("用于显示 BLE/GPS 后台服务运行状态")
                .setPositiveButton("同意", (dlg, w) -> {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            NOTIFICATION_PERMISSION_REQUEST_CODE);
                    then.run();
                })
                .setNegativeButton("拒绝", (dlg, w) -> then.run())
                .show();
    }

    /**
     * 显示账号注销确认弹窗
     */
    private void showAccountDeletionDialog() {
        // Needs a logged-in current user. Without one it shows a toast and no confirmation dialog.
        User currentUser = TmrApiService.getInstance().getCurrentUser();
        if (currentUser == null) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("账号注销")
                .setMessage("注销后，您的所有数据将被清除且不可恢复。确定要注销吗？")
                .setPositiveButton("确认注销", (dialog, which) -> {
                    // The loading state disables the login button until the delete call returns.
                    setLoading(true);
                    TmrApiService.getInstance().logoutAccount(
                            currentUser.getUserNo(), currentUser.getKey(),
                            new TmrApiService.ApiCallback<String>() {
                                @Override
                                public void onSuccess(String account) {
                                    handler.post(() -> {
                                    setLoading(false);
                                    Toast.makeText(LoginActivity.this, "注销成功", Toast.LENGTH_SHORT).show();
                                    // 清理本地数据
                                    prefs.edit().clear().apply();
                                    getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit().clear().apply();
                                    getSharedPreferences("tmr_settings", MODE_PRIVATE).edit().clear().apply();
                                    // 停止所有服务
                                    BleBackgroundService.stop(LoginActivity.this);
                                    GpsBackgroundService.stop(LoginActivity.this);
                                    SyncService.stop(LoginActivity.this);
                                    // 清除当前用户
                                    TmrApiService.getInstance().setCurrentUser(null);
                                    finishAffinity();
                                    });
                                }

                                @Override
                                public void onError(String message) {
                                    handler.post(() -> {
                                    setLoading(false);
                                    Toast.makeText(LoginActivity.this, "注销失败: " + message, Toast.LENGTH_LONG).show();
                                    });
                                }
                            });
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 显示隐私政策查看弹窗（可关闭，仅显示内容，不含同意/拒绝）
     */
    private void showPrivacyPolicyDialog() {
        // Reuses the consent layout but hides the checkbox, reject button and optional divider,
        // and turns the agree button into a close button. Unlike the consent dialog, back or an
        // outside touch can also close it.
        Dialog dialog = new Dialog(this, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        View contentView = getLayoutInflater().inflate(R.layout.dialog_privacy_policy, null);

        WebView wvPrivacy = contentView.findViewById(R.id.wv_privacy);
        // 隐藏同意相关控件，仅保留纯 WebView，底部换成"关闭"
        contentView.findViewById(R.id.cb_agree).setVisibility(View.GONE);
        contentView.findViewById(R.id.btn_reject).setVisibility(View.GONE);
        View divider = contentView.findViewById(R.id.btn_divider);
        // The divider view is looked up as optional; a layout without it skips the hide.
        if (divider != null) divider.setVisibility(View.GONE);
        Button btnAgree = contentView.findViewById(R.id.btn_agree);
        btnAgree.setText("关闭");

        loadPrivacyPolicyHtml(wvPrivacy);

        dialog.setContentView(contentView);
        dialog.setCancelable(true);

        btnAgree.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * 退出APP：先启动 {@link FtpUploadService} 前台服务，再停止 BLE 后台服务并结束 Activity 栈。
     */
    private void exitApp() {
        // The upload service is started before the activities are finished, so the upload runs as
        // a service after the UI closes. BLE and GPS are stopped first.
        FtpUploadService.start(this);
        // 退出APP时停止BLE传感器和GPS服务
        TmrApplication.stopBleService(this);
        finishAffinity();
    }

    /**
     * 车号切换弹窗（直接展示车号列表可供选择）
     */
    private void showVehicleSelectDialog() {
        // Reuses an already fetched list. Otherwise it needs both the user number and password
        // from the form to fetch one, and shows a toast when either is missing.
        if (vehicleList.isEmpty()) {
            // 未加载过车号列表，先尝试从输入框取用户信息加载
            String userNo = etUserNo.getText()!=null? etUserNo.getText().toString().trim():"";
            String password = etPassword.getText()!=null? etPassword.getText().toString().trim():"";
            if (userNo.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "请先输入用户编号和密码", Toast.LENGTH_SHORT).show();
                return;
            }
            loadVehicleListForDialog(userNo, password);
        } else {
            showVehiclePickDialog();
        }
    }

    /**
     * 加载车辆列表并在回调中展示选择弹窗
     */
    private void loadVehicleListForDialog(String userNo, String password) {
        // Unlike loadVehicleList, it builds no dropdown adapter. It stores the list and opens the
        // picker directly, posting both to the main thread.
        apiService.getVehicleList(userNo, password, new TmrApiService.ApiCallback<ArrayList<Map<String, String>>>() {
            @Override
            public void onSuccess(ArrayList<Map<String, String>> result) {
                handler.post(() -> {
                    vehicleList = result;
                    showVehiclePickDialog();
                });
            }

            @Override
            public void onError(String message) {
                handler.post(() -> {
                    Toast.makeText(LoginActivity.this, "获取车辆列表失败: " + message, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * 展示车号列表单选弹窗
     */
    private void showVehiclePickDialog() {
        // An empty server response ends here with a toast rather than opening an empty dialog.
        if (vehicleList.isEmpty()) {
            Toast.makeText(this, "无可选车号", Toast.LENGTH_SHORT).show();
            return;
        }
        List<String> names = new ArrayList<>();
        for (Map<String, String> vehicle : vehicleList) {
            names.add(vehicle.get("clmc"));
        }
        // 查找当前选中车号名称
        String savedName = prefs.getString("vehicle_no_name", "");
        // -1 means no row is pre-selected; this happens when the saved "vehicle_no_name" matches
        // no name in the list.
        int checkedIndex = -1;
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equals(savedName)) {
                checkedIndex = i;
                break;
            }
        }
        new AlertDialog.Builder(this)
                .setTitle("选择车号")
                .setSingleChoiceItems(names.toArray(new String[0]), checkedIndex, (dialog, which) -> {
                    String selectedName = names.get(which);
                    // The tapped index maps straight into vehicleList, because names was built in
                    // the same order. The clbh and name are saved, and "scale_host" is blanked
                    // with a synchronous commit so the next login response supplies the scale
                    // address for the new vehicle.
                    String selectedClbh = vehicleList.get(which).get("clbh");
                    // 保存选中车号到本地
                    prefs.edit()
                            .putString(KEY_VEHICLE_NO, selectedClbh)
                            .putString("vehicle_no_name", selectedName)
                            .apply();
                    // 清除地磅地址
                    getSharedPreferences("tmr_settings", MODE_PRIVATE).edit().putString("scale_host", "").commit();
                    // 输入框显示所选车号，登录时按它取车号
                    etVehicleNo.setText(selectedName, false);
                    // The picked name goes into the form without opening the dropdown, so
                    // getSelectedVehicleValue resolves it at login.
                    dialog.dismiss();
                    Toast.makeText(LoginActivity.this, "已选择车号: " + selectedName, Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Error holder for the vehicle field; it is assigned in initViews and used by attemptLogin
     * when no vehicle can be resolved.
     */
    private TextInputLayout tilVehicleNo;

    /**
     * 修改登录密码
     */
    private void onChangePasswordClick() {
        // The dialog is pre-filled with the user number from the login form when there is one.
        String initUserNo = etUserNo.getText()!=null? etUserNo.getText().toString().trim():"";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("修改密码");
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_change_password, null);

        TextInputLayout tilDlgUserNo = dialogView.findViewById(R.id.til_dlg_user_no);
        TextInputEditText etDlgUserNo = dialogView.findViewById(R.id.et_dlg_user_no);
        TextInputLayout tilDlgOldPwd = dialogView.findViewById(R.id.til_dlg_old_pwd);
        TextInputEditText etDlgOldPwd = dialogView.findViewById(R.id.et_dlg_old_pwd);
        TextInputLayout tilDlgNewPwd = dialogView.findViewById(R.id.til_dlg_new_pwd);
        TextInputEditText etDlgNewPwd = dialogView.findViewById(R.id.et_dlg_new_pwd);

        if (!initUserNo.isEmpty()) {
            etDlgUserNo.setText(initUserNo);
        }

        builder.setView(dialogView);
        builder.setPositiveButton("确认", null); // 点击事件在弹窗显示后覆盖，防止自动关闭
        builder.setNegativeButton("取消", null);
        AlertDialog dialog = builder.create();
        // The positive button's listener is replaced after show, so failed validation or an API
        // error keeps the dialog open. It is dismissed only on success.
        dialog.setOnShowListener(dialogInterface -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                String userNo = etDlgUserNo.getText()!=null? etDlgUserNo.getText().toString().trim():"";
                String oldPwd = etDlgOldPwd.getText()!=null? etDlgOldPwd.getText().toString().trim():"";
                String newPwd = etDlgNewPwd.getText()!=null? etDlgNewPwd.getText().toString().trim():"";

                if (userNo.isEmpty()) { tilDlgUserNo.setError("请输入用户编号"); return; }
                else tilDlgUserNo.setError(null);
                if (oldPwd.isEmpty()) { tilDlgOldPwd.setError("请输入原密码"); return; }
                else tilDlgOldPwd.setError(null);
                if (newPwd.isEmpty()) { tilDlgNewPwd.setError("请输入新密码"); return; }
                else tilDlgNewPwd.setError(null);

                // All three fields must be non-empty after trimming; the first empty one gets an
                // error and no request is sent.
                apiService.changePassword(userNo, oldPwd, newPwd, new TmrApiService.ApiCallback<String>() {
                    @Override
                    public void onSuccess(String count) {
                        handler.post(() -> {
                            // The success value is shown as given by the server, as the toast
                            // text.
                            Toast.makeText(LoginActivity.this, count, Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        });
                    }
                    @Override
                    public void onError(String message) {
                        handler.post(() -> {
                            Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
                        });
                    }
                });
            });
        });
        dialog.show();
    }

    /**
     * 找回密码
     */
    private void onForgotPasswordClick() {
        // Needs only the user number. Success just clears the loading state without a message;
        // failure shows the server's message.
        String userNo = etUserNo.getText()!=null?etUserNo.getText().toString().trim():"";
        if (userNo.isEmpty()) {
            tilUserNo.setError("请输入用户编号");
            return;
        }
        tilUserNo.setError(null);

        setLoading(true);
        apiService.retrievePassword(userNo, new TmrApiService.ApiCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject result) {
                handler.post(() -> {
                    setLoading(false);
                });
            }

            @Override
            public void onError(String message) {
                handler.post(() -> {
                    setLoading(false);
                    Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * 登录入口
     */
    private void attemptLogin() {
        // Validation order is user number, password, vehicle, then (for non-admin mode only) a
        // running network check and the shift text. Each failure sets its field error and stops.
        // Device checks follow, then the async login call.
        String userNo = etUserNo.getText()!=null? etUserNo.getText().toString().trim():"";
        String password = etPassword.getText()!=null? etPassword.getText().toString().trim():"";
        // The shift is resolved before validation; text that matches no label becomes "1".
        String shift = getSelectedShiftValue();
        // Resolves the shown name to its clbh via vehicleList, falling back to the saved
        // KEY_VEHICLE_NO. Null means neither is available.
        String vehicleNo = getSelectedVehicleValue();

        // 输入验证
        if (userNo.isEmpty()) {
            tilUserNo.setError("请输入用户编号");
            return;
        }
        tilUserNo.setError(null);

        if (password.isEmpty()) {
            tilPassword.setError("请输入密码");
            return;
        }
        tilPassword.setError(null);

        if (vehicleNo == null || vehicleNo.isEmpty()) {
            tilVehicleNo.setError("请选择车号");
            return;
        }
        tilVehicleNo.setError(null);

        if (!isAdminLogin) {
            // 网络检测进行中时禁止登录
            if (connectivityCheckRunning) {
                // While startPostConfigCheckUnit has a check running, non-admin logins are refused
                // until its callback clears the flag.
                ToastUtil.showShort(this, "正在检查网络，请稍候", 24);
                return;
            }
            String shiftval = etShift.getText()!=null? etShift.getText().toString().trim():"";
            if (shiftval.isEmpty()) {
                tilShift.setError("请选择日粮班次");
                return;
            }
            tilShift.setError(null);
        }

        // 蓝牙/GPS 检测：不满足要求不放行，测试模式跳过
        int vehicleType = prefs.getInt("vehicleType", 0);
        // vehicleType comes from the previous successful login with a default of 0, so the first
        // login on a device skips the Bluetooth and GPS checks.
        if (!isAdminLogin && vehicleType != 0 && !isTestMode()) {
            // The error is placed on the password field, since there is no dedicated field for
            // device state.
            if (!DeviceCheckUtil.ensureBluetoothEnabled(3000L)) {
                tilPassword.setError("蓝牙未开启，请先开启蓝牙");
                return;
            }
            // When GPS is off, the location settings screen is opened as well as showing the
            // error, and the login stops.
            if (!DeviceCheckUtil.isGpsEnabled(this)) {
                DeviceCheckUtil.openGpsSettings(this);
                ToastUtil.showShort(this, "请先开启GPS精确定位", 24);
                tilPassword.setError("GPS定位未开启");
                return;
            }
        }
        // IMEI 获取：优先 SharedPreferences，没有则运行时获取
        String imei = prefs.getString("imei", "");
        // The device id is looked up once and cached in login_pref; later logins reuse it.
        if (imei.isEmpty()) {
            imei = NetworkUtil.getDeviceId(this);
            prefs.edit().putString("imei", imei).apply();
        }
        // 获取APP版本名
        String version = "1.0";
        // Falls back to "1.0" if the installed package info cannot be read.
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {}

        setLoading(true);
        // The response decides between the online path below and the offline fallback in onError.
        apiService.login(userNo, password, shift, vehicleNo, imei, version,
                new TmrApiService.ApiCallback<User>() {
                    @Override
                    public void onSuccess(User user) {
                        handler.post(() -> {
                                setLoading(false);
                            Toast.makeText(LoginActivity.this, "登录成功: " + user.getUserName(), Toast.LENGTH_SHORT).show();
                            // Credentials are saved before anything else, because
                            // startBackgroundServices and checkwifi read vehicleType, cnet and
                            // cpwd back from login_pref. The tmr_settings write that follows maps
                            // btmac to the collection mode; for example a value containing ":"
                            // gives 1 (BT485), while null or plain text gives 0 (TCP).
                            saveCredentials(userNo, password, shift, vehicleNo, user.getKey(), user.getVehicleType(), user.getVersion(), user.getCnet(), user.getCpwd(), user.getZtbh(), user.getUserName());

                            // 保存地磅/LED 地址和采集模式到 tmr_settings
                            getSharedPreferences("tmr_settings", MODE_PRIVATE).edit()
                                    .putString("scale_host", user.getIpAddress() != null ? user.getIpAddress() : "")
                                    .putInt("scale_port", user.getIpPort())
                                    .putString("led_host", user.getLedAddress() != null ? user.getLedAddress() : "")
                                    .putInt("led_port", user.getLedPort())
                                    .putInt(KEY_DATA_ACQUISITION_MODE,
                                            user.getBtmac() != null && user.getBtmac().contains(":") ? DA_MODE_BT485 : DA_MODE_TCP)
                                    .apply();
                            // 3. 按车型启动同步服务
                            if (user.isMixingVehicle()){
                                //启动 cpjg/cpxl 类型的同步
                               SyncService.startForTypes(LoginActivity.this,"cpjg","cpxl");
                            }
                            else if (user.isFeedingVehicle()){
                                // 启动 cpsw 类型的同步
                                SyncService.startForTypes(LoginActivity.this,"cpsw");
                            }
                            // 启动传感器数据上传
                            SyncService.startSensorUpload(LoginActivity.this);

                            // When checckversion returns true for the saved server version, the
                            // update flow runs and the user stays on the login page. The loading
                            // state is already off, so login can be retried.
                            if(new AppUpdater(LoginActivity.this).checckversion(prefs.getInt("version",1))){
                                new AppUpdater(LoginActivity.this).checkUpdate(prefs.getInt("version",1));
                            }else{
                                checkwifi();
                                // Not being on the saved dedicated SSID blocks navigation, and no
                                // background services are started.
                                if (!iswifi){
                                    tilPassword.setError("未接入专用网");
                                }else{
                                    // 4.BLE+GPS前台服务
                                    startBackgroundServices();
                                    // 上传缓存的远程日志
                                    LogUtil.flushRemoteLogs();
                                    // 5.跳转主页面
                                    Intent intent;
                                    // The dashboard checkbox wins over admin mode, and admin mode
                                    // wins over the default main screen.
                                    if (cbShowDashboard.isChecked()) {
                                        intent = new Intent(LoginActivity.this, DashboardActivity.class);
                                    } else if (isAdminLogin) {
                                        intent = new Intent(LoginActivity.this, AdminActivity.class);
                                    } else {
                                        intent = new Intent(LoginActivity.this, MainActivity.class);
                                    }
                                    intent.putExtra("user", user);
                                    startActivity(intent);
                                    // Finishing removes this activity from the back stack, so back
                                    // cannot return to the login form.
                                    finish(); // 登录页面关闭，不能退回登录页面
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(String message) {
                        handler.post(() -> {
                            setLoading(false);
                            // 有密钥、用户编号与本地保存的一致(记住密码时密码也一致)且非管理后台登录时尝试离线登录
                            boolean hasKeym = !prefs.getString(KEY_M, "").isEmpty();
                            String savedPwd = prefs.getString(KEY_PASSWORD, "");
                            boolean pwdMatches = (savedPwd.isEmpty() || savedPwd.equals(password))
                                    && userNo.equals(prefs.getString(KEY_USER_NO, ""));
                            if (hasKeym && pwdMatches && !isAdminLogin) {
                                Log.i(TAG, "在线登录失败(" + message + "),尝试离线登录");
                                attemptOfflineLogin();
                            } else {
                                Toast.makeText(LoginActivity.this, "登录失败: " + message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
    }

    /**
     * 保存登录凭据（登录成功后持久化）
     *
     * @param userNo  用户编号
     * @param password 密码（勾选记住时保存）
     * @param shift   日粮班次
     * @param vehicleNo 车号（clbh）
     * @param key     服务端密钥（后续请求使用）
     */
    private void saveCredentials(String userNo, String password,
                                 String shift, String vehicleNo, String key,
                                 int vehicleType, int cversin,String cnet,
                                 String cpwd,String ztbh,String userName) {
        // The remember flag, user number, user name, shift, key, vehicle, mode flags and
        // login-response fields are always written. The password is kept only when remember is
        // ticked and is removed otherwise.
        boolean remember = cbRemember.isChecked();
        SharedPreferences.Editor editor = prefs.edit();

        // 保存记住状态
        editor.putBoolean(KEY_REMEMBER, remember);

        // 始终保存用户编号和用户名（离线登录凭证）
        editor.putString(KEY_USER_NO, userNo);
        editor.putString("user_name", userName != null ? userName : "");

        // 始终保存日粮班次和密钥
        editor.putString(KEY_SHIFT, shift);
        // The key is saved whatever the remember flag, because offline login and the config
        // request both read it.
        editor.putString(KEY_M, key);

        // 勾选记住时保存密码，否则清除
        if (remember) {
            editor.putString(KEY_PASSWORD, password);
        } else {
            editor.remove(KEY_PASSWORD);
        }

        // 始终保存车号信息（下次登录自动选入）
        String selectedVehicleName = etVehicleNo.getText()!=null?etVehicleNo.getText().toString().trim():"";

        // Stores the resolved clbh together with the name from the form, so both the dropdown text
        // and the login value come back next time.
        editor.putString(KEY_VEHICLE_NO, vehicleNo);
        editor.putString("vehicle_no_name", selectedVehicleName);

        // 保存管理后台状态
        editor.putBoolean(KEY_LOGIN_TYPE, isAdminLogin);
        // 保存自动跳转看板状态
        editor.putBoolean(KEY_SHOW_DASHBOARD, cbShowDashboard.isChecked());

        // 保存车型/版本/WiFi/账套等字段
        editor.putInt("vehicleType", vehicleType);
        editor.putInt("version", cversin);
        editor.putString("cnet", cnet);
        editor.putString("cpwd", cpwd);
        // The ztbh value is stored under "ztbt"; the QR dialog and offline login read it back with
        // that same key.
        editor.putString("ztbt", ztbh);
        editor.apply();
        TmrApiService.getInstance().getCurrentUser().setWifi(NetworkUtil.getCurrentSSID(getBaseContext()));
        LogUtil.cAt("LogUtil", "初始化生产端：" + NetworkUtil.getLocalIP() + "设备：" + selectedVehicleName +
                "版本号:" + AppUpdater.getAppVersionCode(this), true, System.currentTimeMillis());
        // 记录网络检测结果摘要
        if (pendingNetworkCheckSummary != null) {
            // The summary exists only after startPostConfigCheckUnit has finished; otherwise it is
            // null and nothing is logged.
            LogUtil.cAt("Check", pendingNetworkCheckSummary, true, System.currentTimeMillis());
        }
    }

    /**
     * 离线登录
     * 前提：本地有之前成功登录保存的 key/userNo，且本地有今日日粮料单及对应明细
     * 不调用 API，直接用本地数据构建 User 并进入主页面
     */
    private void attemptOfflineLogin() {
        // Runs without any API call. It needs a saved key and user number, a feed work order for
        // today and the selected shift, and at least one of those orders with matching detail
        // rows. It then builds a User from saved preferences and always opens MainActivity.
        String key = prefs.getString(KEY_M, "");
        String userNo = prefs.getString(KEY_USER_NO, "");
        if (key.isEmpty() || userNo.isEmpty()) {
            ToastUtil.showShort(this, "无离线登录凭据，请先在线登录一次", 24);
            return;
        }
        // 检查本地是否有今日该班次的料单
        String shift = getSelectedShiftValue();
        // Uses today's date and the shift from the form, so a changed shift selection can turn up
        // no orders.
        String date = DateUtil.getTodayString();
        FeedWorkOrderDao feedWorkOrderDao = new FeedWorkOrderDao(this);
        ArrayList<Map<String, Object>> todayFeedOrders =
                feedWorkOrderDao.loadByDateAndShift(date, shift);
        if (todayFeedOrders.isEmpty()) {
            ToastUtil.showShort(this, "数据库无今日" + shift + "班次的料单，无法离线登录", 24);
            return;
        }
        // 检查今日料单中是否至少有一条在本地明细中存在（按 rlid 匹配）
        FeedingOrderDao feedingOrderDao = new FeedingOrderDao(this);
        // Every detail row is loaded and scanned for each of today's orders until the first match.
        // A match needs the detail's "rlid" to be a String equal to the order's rlid text.
        ArrayList<Map<String, Object>> allDetails = feedingOrderDao.loadAll();
        boolean vehicleHasDetail = false;
        for (Map<String, Object> wo : todayFeedOrders) {
            String rlid = wo.get("rlid")!=null?wo.get("rlid").toString():"";
            for (Map<String, Object> detail : allDetails) {
                if (rlid.equals(detail.get("rlid"))) {
                    vehicleHasDetail = true;
                    break;
                }
            }
            if (vehicleHasDetail) break;
        }
        if (!vehicleHasDetail) {
            ToastUtil.showShort(this, "数据库无今日料单对应的牛舍明细，无法离线登录", 24);
            return;
        }

        // 构建 User 对象（最小可用字段集）
        User offlineUser = new User();
        // Fields are refilled from values saved by the last online login. Defaults apply when keys
        // are missing: vehicleType 1, version 1, scale port 9000 and LED port 5005.
        offlineUser.setUserNo(userNo);
        offlineUser.setUserName(prefs.getString("user_name", userNo));
        offlineUser.setShift(shift);
        offlineUser.setKey(key);
        offlineUser.setVehicleNo(prefs.getString(KEY_VEHICLE_NO, ""));
        offlineUser.setVehicleName(prefs.getString("vehicle_no_name", ""));
        offlineUser.setVehicleType(prefs.getInt("vehicleType", 1));
        offlineUser.setVersion(prefs.getInt("version", 1));
        offlineUser.setCnet(prefs.getString("cnet", ""));
        offlineUser.setCpwd(prefs.getString("cpwd", ""));
        offlineUser.setZtbh(prefs.getString("ztbt", ""));
        offlineUser.setImei(prefs.getString("imei", ""));
        offlineUser.setLastLoginTime(System.currentTimeMillis());
        // 地磅/LED 地址和端口
        SharedPreferences tmrPrefs = getSharedPreferences("tmr_settings", MODE_PRIVATE);
        offlineUser.setIpAddress(tmrPrefs.getString("scale_host", ""));
        offlineUser.setIpPort(tmrPrefs.getInt("scale_port", 9000));
        offlineUser.setLedAddress(tmrPrefs.getString("led_host", ""));
        offlineUser.setLedPort(tmrPrefs.getInt("led_port", 5005));
        // 采集模式：1=BT485, 0/其他=TCP
        if (tmrPrefs.getInt(KEY_DATA_ACQUISITION_MODE, DA_MODE_TCP) == DA_MODE_BT485) {
            // The "mac" clxh marks BT485 collection; in TCP mode clxh is left as User creates it.
            offlineUser.setClxh("mac");
        }
        // 保存到 TmrApiService 使 API 层可用
        TmrApiService.getInstance().setCurrentUser(offlineUser);

        ToastUtil.showShort(this, "离线登录: " + offlineUser.getUserName(), 24);
        // The service rule still reads vehicleType from login_pref and the dashboard checkbox,
        // even though navigation always goes to MainActivity.
        startBackgroundServices();
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        intent.putExtra("user", offlineUser);
        startActivity(intent);
        finish();
    }

    /**
     * 加载系统配置
     * 调用 tmr.ashx?action=xtcs&keym=密钥，获取 key 数组，
     * 按 blmc 名称提取对应的 blms 值并保存到 tmr_settings
     */
    private void loadSystemConfig() {
        // 结果未使用
        getSharedPreferences("tmr_settings", MODE_PRIVATE).getString("min_jump_amount", "").isEmpty();

        // Sends a GET to the saved base URL plus "/tmr.ashx" with action "xtcs" and the saved key.
        // Before any login the key is empty, and the server decides the result.
        String baseUrl = TmrApiService.getBaseUrl();
        String url = baseUrl + "/tmr.ashx";
        String keym = prefs.getString(KEY_M, "");
        Map<String, String> params = new HashMap<>();
        params.put("action", "xtcs");
        params.put("keym", keym);

        // The callback parses the response and writes tmr_settings before any view work. Only the
        // final completion step is posted to the main Handler.
        HttpUtil.getInstance().getAsync(url, params, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(String responseBody) {
                try {
                    Gson gson = new Gson();
                    JsonObject result = gson.fromJson(responseBody, JsonObject.class);
                    // Only errcode 1 counts as success; a missing or different errcode is logged
                    // and nothing is saved.
                    if (!result.has("errcode") || result.get("errcode").getAsInt() != 1) {
                        Log.w(TAG, "获取系统配置失败: errcode=" +
                                (result.has("errcode") ? result.get("errcode").getAsString() : "unknown"));
                        return;
                    }
                    JsonArray keys = result.getAsJsonArray("key");
                    if (keys == null) return;

                    // logMode starts as "0" and becomes "2" only if the server sends that; the
                    // value "2" later starts the FTP upload.
                    String logMode = "0"; // 上传过磅日志
                    String minJumpTime = "";
                    String spreadInterval = "";
                    String spreadErrorRatio = "";
                    String spreadErrorAmount = "";
                    String spreadJumpTime = "";
                    String spreadBle = "";
                    String swInterval = "";
                    String swImage = "";
                    String jumpAmount = "";
                    String appVersion = "";
                    String notification = "";

                    // Each item's name is tested against every label with contains(). The name's
                    // JSON text keeps its quotes, which does not affect contains(). Values have
                    // quotes stripped, so "\"15\"" becomes 15. If two items match the same label,
                    // the later one wins.
                    for (int i = 0; i < keys.size(); i++) {
                        JsonObject item = gson.fromJson(keys.get(i), JsonObject.class);
                        String blmc = item.get("blmc").toString();
                        if (blmc.contains("跳转波动数量")) {
                            jumpAmount = item.get("blms").toString().replace("\"", "");
                        }
                        if (gson.fromJson(keys.get(i), JsonObject.class).get("blmc").toString().contains("混料抓拍间隔")) {
                            swInterval = new Gson().fromJson(keys.get(i), JsonObject.class).get("blms").toString().replace("\"", "");
                        }
                        if (gson.fromJson(keys.get(i), JsonObject.class).get("blmc").toString().contains("混料过程抓拍")) {
                            swImage = new Gson().fromJson(keys.get(i), JsonObject.class).get("blms").toString().replace("\"", "");
                        }
                        if (gson.fromJson(keys.get(i), JsonObject.class).get("blmc").toString().contains("最小跳转时间")) {
                            minJumpTime = new Gson().fromJson(keys.get(i), JsonObject.class).get("blms").toString().replace("\"", "");
                        }
                        if (gson.fromJson(keys.get(i), JsonObject.class).get("blmc").toString().contains("料单误差比例")) {
                            spreadErrorRatio = new Gson().fromJson(keys.get(i), JsonObject.class).get("blms").toString().replace("\"", "");
                        }
                        if (gson.fromJson(keys.get(i), JsonObject.class).get("blmc").toString().contains("撒料允许误差")) {
                            spreadErrorAmount = new Gson().fromJson(keys.get(i), JsonObject.class).get("blms").toString().replace("\"", "");
                        }
                        if (gson.fromJson(keys.get(i), JsonObject.class).get("blmc").toString().contains("撒料跳转时间")) {
                            spreadJumpTime = new Gson().fromJson(keys.get(i), JsonObject.class).get("blms").toString().replace("\"", "");
                        }
                        if (gson.fromJson(keys.get(i), JsonObject.class).get("blmc").toString().contains("撒料间隔时间")) {
                            spreadInterval = new Gson().fromJson(keys.get(i), JsonObject.class).get("blms").toString().replace("\"", "");
                        }
                        if (gson.fromJson(keys.get(i), JsonObject.class).get("blmc").toString().contains("撒料定位精度")) {
                            spreadBle = new Gson().fromJson(keys.get(i), JsonObject.class).get("blms").toString().replace("\"", "");
                        }
                        if (gson.fromJson(keys.get(i), JsonObject.class).get("blmc").toString().contains("上传过磅日志")) {
                            logMode = new Gson().fromJson(keys.get(i), JsonObject.class).get("blms").toString().replace("\"", "");
                        }
                        if (gson.fromJson(keys.get(i), JsonObject.class).get("blmc").toString().contains("系统通知")) {
                            notification = new Gson().fromJson(keys.get(i), JsonObject.class).get("blms").toString().replace("\"", "");
                        }
                        if (gson.fromJson(keys.get(i), JsonObject.class).get("blmc").toString().contains("APP版本")) {
                            appVersion = new Gson().fromJson(keys.get(i), JsonObject.class).get("blms").toString().replace("\"", "");
                        }
                    }
                    // Empty values for spread interval, error ratio, error amount and jump amount
                    // fall back to "10", "1", "10" and "10". "min_jump_amount" is always stored as
                    // "0", and the other keys keep whatever text was parsed, including empty.
                    getSharedPreferences("tmr_settings", MODE_PRIVATE).edit()
                            .putString("min_jump_amount", "0")
                            .putString("min_jump_time", minJumpTime)
                            .putString("spread_interval", !spreadInterval.isEmpty() ? spreadInterval : "10")
                            .putString("spread_errorratio", !spreadErrorRatio.isEmpty() ? spreadErrorRatio : "1")
                            .putString("spread_erroramount", !spreadErrorAmount.isEmpty() ? spreadErrorAmount : "10")
                            .putString("spread_jumptime", spreadJumpTime)
                            .putString("spread_ble", spreadBle)
                            .putString("gp_log", logMode)
                            .putString("sw_interval", swInterval)
                            .putString("sw_image", swImage)
                            .putString("jump_amount", !jumpAmount.isEmpty() ? jumpAmount : "10")
                            .putString("app_version", appVersion)
                            .apply();
                    Log.i(TAG, "系统配置已加载: minJumpAmount=0"
                            + ", minJumpTime=" + minJumpTime
                            + ", spreadInterval=" + spreadInterval
                            + ", appVersion=" + appVersion
                    );

                    // 系统通知：check_ 开头的指令忽略，其余在配置加载完成后弹窗
                    pendingNotification = notification;
                    // A notification starting with "check_" is discarded and never shown.
                    if (pendingNotification.startsWith("check_")) {
                        Log.w(TAG, "未知系统指令，已忽略: " + pendingNotification);
                        pendingNotification = "";
                    }
                    final String finalLogMode = logMode;
                    // Completion is posted to the main thread because it can open a dialog and
                    // reads activity state.
                    handler.post(() -> onLoadConfigComplete(finalLogMode));
                } catch (Exception e) {
                    // Any parse failure, such as a missing field in an item, drops the whole
                    // config load; nothing after the failing step runs.
                    Log.e(TAG, "解析系统配置失败", e);
                }
            }

            @Override
            public void onError(String error) {
                // On failure only a log line is written: no notification, cleanup, image retry or
                // upload starts.
                Log.e(TAG, "获取系统配置失败: " + error);
            }

            // 启动配置加载后的网络检测（未被调用）
            private void startConfigCheck(String logMode) {
            startPostConfigCheckUnit(logMode);
            }
        });
    }

    /**
     * Sets the flag that blocks non-admin login and shows the progress dialog before starting the
     * check. The callback stores the summary and a copy of the dialog items, closes the progress
     * dialog and clears the flag. It then shows the notification and starts the uploads before
     * posting the result dialog.
     */
    private void startPostConfigCheckUnit(String logMode) {
        connectivityCheckRunning = true;
        showCheckProgress("正在检查网络...");
        NetworkCheckUtil.run(LoginActivity.this, result -> {
            try {
                pendingNetworkCheckSummary = result.toSummary();
            } catch (Exception e) {
                Log.e(TAG, "写入网络检查日志失败", e);
            }
            networkCheckDialogItems = result.dialogItems != null
                    ? new ArrayList<>(result.dialogItems) : new ArrayList<>();

            dismissCheckProgress();

            // 检测结束，允许登录
            connectivityCheckRunning = false;
            showNotificationThenUpload(logMode);
            showNetworkCheckResult();
        });
    }

    // 配置加载完成后：弹通知并执行清理/补传/上传
    private void onLoadConfigComplete(String logMode) {
        // Runs on the main thread after the config load and hands the log mode to the notification
        // and upload step.
        showNotificationThenUpload(logMode);
    }

    /**
     * 显示系统通知弹窗 + 异步执行登录数据清理 + 触发图片补传 + 按日志模式启动 FTP 上传。
     */
    private void showNotificationThenUpload(String logMode) {
        // 1. 通知弹窗（pendingNotification 由系统配置解析得到）
        if (!pendingNotification.isEmpty()) {
            // The notification is cleared before the dialog is posted, so it is shown at most once
            // even if this method runs again.
            final String notifText = pendingNotification;
            pendingNotification = "";
            handler.post(() -> {
                // The dialog is skipped if the activity is finishing or destroyed, because showing
                // a window for a dead activity would throw.
                if (!isFinishing() && !isDestroyed()) {
                    new AlertDialog.Builder(LoginActivity.this)
                            .setTitle("系统通知")
                            .setMessage(notifText)
                            .setPositiveButton("确定", null)
                            .show();
                }
            });
        }

        // 2. 异步清理登录数据
        TaskManager.getInstance()
                .submitIO(() -> LoginDataCleanupUtil.cleanup(LoginActivity.this));

        // 3. 补传已标记的过程图片
        User user = TmrApiService.getInstance().getCurrentUser();
        // On the login page there is often no current user yet. Without a key the image retry is
        // skipped, while cleanup still runs.
        final String orphanKey = user != null ? user.getKey() : null;
        if (orphanKey != null && !orphanKey.isEmpty()
                && !ImageRetryHelper.isUploadBlocked()) {
            TaskManager.getInstance()
                    .submitBackground(() -> {
                        try {
                            // Retries marked images from the "http_images" directory in the app
                            // cache, using the current user's key.
                            File imgDir = new File(getCacheDir(), "http_images");
                            ImageRetryHelper.retryMarkedProcessImages(
                                    imgDir, orphanKey, null);
                        } catch (Exception e) {
                            Log.e(TAG, "登录补传标记图片异常", e);
                        }
                    }, "login-retryimg");
        }

        // 4. 日志模式为 "2" 时启动 FTP 上传
        if ("2".equals(logMode)) {
            // Only the log mode "2" from the server config starts the upload service here.
            FtpUploadService.start(this);
        }
    }

    // 展示网络检测结果弹窗
    private void showNetworkCheckResult() {
        // A copy of the items is taken before posting, so a later change to the field does not
        // alter the dialog text.
        if (networkCheckDialogItems == null || networkCheckDialogItems.isEmpty()) return;
        final List<String> items = new ArrayList<>(networkCheckDialogItems);
        handler.post(() -> {
            if (isFinishing() || isDestroyed()) return;
            new AlertDialog.Builder(LoginActivity.this)
                    .setTitle("网络通讯检查结果")
                    .setMessage(TextUtils.join("\n", items))
                    .setPositiveButton("确定", null)
                    .show();
        });
    }

    /**
     * 显示网络检测进度对话框（居中加载动画）
     */
    private void showCheckProgress(String msg) {
        // Any earlier progress dialog is closed first, so at most one exists. If building or
        // showing it fails, the field is left null and the check goes on without a visible
        // indicator.
        try {
            dismissCheckProgress();
            checkProgressDialog = new Dialog(this);
            checkProgressDialog.setContentView(R.layout.dialog_check_progress);
            checkProgressDialog.setCancelable(false);
            checkProgressDialog.setCanceledOnTouchOutside(false);
            if (checkProgressDialog.getWindow() != null) {
                checkProgressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            TextView tvMsg = checkProgressDialog.findViewById(R.id.tv_check_progress_msg);
            if (tvMsg != null) {
                tvMsg.setText(msg);
            }
            checkProgressDialog.show();
        } catch (Exception e) {
            Log.w(TAG, "显示检查进度框失败", e);
            checkProgressDialog = null;
        }
    }

    /**
     * 关闭检查进度对话框
     */
    private void dismissCheckProgress() {
        // The dismiss is wrapped in a try because the window may already be detached. The field is
        // always cleared so a later show starts fresh.
        if (checkProgressDialog != null && checkProgressDialog.isShowing()) {
            try { checkProgressDialog.dismiss(); } catch (Exception ignored) {}
        }
        checkProgressDialog = null;
    }

    @Override
    protected void onDestroy() {
        // Closing the progress dialog before destruction keeps its window from leaking past the
        // activity.
        dismissCheckProgress();
        super.onDestroy();
    }

    /**
     * 设置加载状态
     */
    private void setLoading(boolean loading) {
        // The button is disabled while loading, so a second tap cannot send a duplicate request.
        btnLogin.setEnabled(!loading);
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * 根据班次显示文字获取班次值（如"1"、"2"）
     */
    private String getSelectedShiftValue() {
        // Maps the shown label back to its value; for example "二班" gives "2", and empty or unknown
        // text gives "1".
        String text = etShift.getText()!=null?etShift.getText().toString().trim():"";
        for (int i = 0; i < SHIFT_LABELS.length; i++) {
            if (SHIFT_LABELS[i].equals(text)) {
                return SHIFT_VALUES[i];
            }
        }
        return "1"; // 默认一班
    }

    /**
     * For example, with a list entry clmc "A" and clbh "7", the text "A" returns "7". Text with no
     * match returns the saved KEY_VEHICLE_NO, or null when none is saved.
     */
    private String getSelectedVehicleValue() {
        String text = etVehicleNo.getText()!=null? etVehicleNo.getText().toString().trim():"";
        for (Map<String, String> clxx : vehicleList) {
            if (clxx.get("clmc").equals(text)) {
                return clxx.get("clbh");
            }
        }
        // 输入框文字未匹配到列表项时，尝试从 SharedPreferences 读取已保存的车号
        String saved = prefs.getString(KEY_VEHICLE_NO, "");
        return saved.isEmpty() ? null : saved;
    }

    /**
     * 权限回调转发
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Forwards the result to both permission helpers; the outcome is only logged, and nothing
        // here retries or blocks.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (AppPermissionHelper.onRequestPermissionsResult(requestCode, grantResults)) {
            Log.i(TAG, "权限已授予 requestCode=" + requestCode);
        } else {
            Log.w(TAG, "部分权限未授予 requestCode=" + requestCode);
        }
        if (BlePermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            Log.i(TAG, "BLE权限已授予");
        }
    }

    /**
     * 悬浮窗权限返回结果转发
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Overlay permission results come back through the activity result and are passed to
        // AppPermissionHelper to handle.
        AppPermissionHelper.onOverlayResult(this, requestCode, resultCode);
    }
}
