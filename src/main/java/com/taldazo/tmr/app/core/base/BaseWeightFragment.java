/*
 * Shared base fragment for weighing screens. It binds the title bar, the collapsible work-order
 * panel and the weight panel, then picks a scale channel (Bluetooth or TCP) from the user record
 * or from settings. Every frame from either channel goes through parseWeightData into
 * WeightFrameIngestor and then acceptWeight, which updates the detail field at once and coalesces
 * the main display to one refresh per 120 ms. A watchdog on weightHandler checks the active
 * channel every 30 s; after two failed rounds it either switches channel or stops retrying, and a
 * manual reconnect through tcgConnection first restores the priority channel. The fragment also
 * formats three-line LED pushes, polls camera images and shows an info dialog that probes the
 * scale and LED and refreshes server settings, and cleanupResources tears all of this down.
 */
package com.taldazo.tmr.app.core.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.TmrApplication;
import com.taldazo.tmr.app.api.TmrApiService;
import com.taldazo.tmr.app.core.bt.BtScaleService;
import com.taldazo.tmr.app.core.http.HttpUtil;
import com.taldazo.tmr.app.core.led.LedPushManager;
import com.taldazo.tmr.app.core.sync.FtpUploadService;
import com.taldazo.tmr.app.core.tcp.TcpClientUtil;
import com.taldazo.tmr.app.core.thread.TaskManager;
import com.taldazo.tmr.app.core.update.AppUpdater;
import com.taldazo.tmr.app.core.utils.DeviceCheckUtil;
import com.taldazo.tmr.app.core.utils.DialogUtil;
import com.taldazo.tmr.app.core.utils.LogUtil;
import com.taldazo.tmr.app.core.utils.NetworkUtil;
import com.taldazo.tmr.app.core.utils.NumberUtil;
import com.taldazo.tmr.app.core.utils.StringUtil;
import com.taldazo.tmr.app.core.utils.WeightFrameIngestor;
import com.taldazo.tmr.app.core.utils.WeightLogger;
import com.taldazo.tmr.app.core.video.VlcPlayerUtil;
import com.taldazo.tmr.app.data.db.DbHelper;
import com.taldazo.tmr.app.data.model.User;
import com.taldazo.tmr.app.ui.login.BleDeviceActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 称重界面基类。
 * <p>
 * 子类需要实现的抽象方法：
 * <ul>
 *     <li>{@link #closeWeight()} - 关闭称重</li>
 *     <li>{@link #updateWeightDisplay(String)} - 更新称重显示UI</li>
 *     <li>{@link #getPanelExpandText()} - 获取面板展开时的按钮文本</li>
 *     <li>{@link #getPanelCollapseText()} - 获取面板收起时的按钮文本</li>
 *     <li>{@link #getLedNextLabel()} - 获取LED下一条标签</li>
 *     <li>{@link #getLedNextQuantity()} - 获取LED下一条数量</li>
 * </ul>
 */
public abstract class BaseWeightFragment extends Fragment {

    // ===== 常量 =====
    protected static final String TAG = "BaseWeightFragment";
    /**
     * Key in the "tmr_settings" preferences that holds the panel state; updatePanelState writes it
     * only when the user toggles the panel (animate == true).
     */
    protected static final String PREFS_PANEL_EXPANDED = "panel_expanded";
    protected static final byte[] WEIGHT_READ_CMD = {0x1b, 0x70};
    protected static final int READ_INTERVAL = 1000;
    protected static final int CONSECUTIVE_THRESHOLD = 5;

    /** 通道故障转移配置 */
    private static final long CHANNEL_CONNECT_TIMEOUT_MS = 30_000; // 30s连接窗口
    /**
     * With a 30 s check interval and two failed rounds, a channel gets about 60 s before failover
     * is considered. For example, connect starts at t=0, the watchdog counts 1 at 30 s and 2 at 60
     * s, and then switches.
     */
    private static final int MAX_CHANNEL_FAILS = 2; // 切换前最大失败轮数

    /** 优先级通道复探备用通道的最小间隔 */
    private static final long ALT_PROBE_INTERVAL_MS = 60_000;

    /** 重量UI刷新间隔：120ms(~8FPS) */
    private static final long UI_UPDATE_INTERVAL_MS = 120;

    /** 局域网秤扫描回调 */
    private interface ScaleScanCallback { void onFound(String host); }


    // ===== 连接状态 =====
    public enum ConnectionState { CONNECTED, DISCONNECTED, ABNORMAL }

    /**
     * Changed only through onScaleConnectionChanged; startImage reads it to replay
     * onScaleConnected when the camera starts after the scale.
     */
    protected ConnectionState currentConnectionState = ConnectionState.DISCONNECTED;

    // ===== 左侧面板 =====
    protected View layoutLeftWorkOrders;
    protected ImageButton btnToggleLeftPanel;
    protected ProgressBar progressCollapse;
    /**
     * Loaded from preferences in initLeftPanel and flipped by toggleLeftPanel.
     */
    protected boolean isPanelExpanded = false;

    // ===== 顶部控件 =====
    protected TextView tvConnectionStatus;
    protected MaterialButton btnOpenWorkOrder, btnOpenWorkOrderList;
    protected ImageButton btn_close;
    protected TextView fragmenttitle;

    // ===== 中间称重面板 =====
    protected TextView tvWeight;
    protected TextView tvDetailInfo;
    protected TextView tvDetailrq;
    protected TextView tvDetailbc;
    protected TextView tvDetailwwc;
    protected TextView tvDetailrw;
    protected TextView tvDetailslmc;
    protected TextView tvDetailnsmc;
    protected TextView tvDetailslwc;
    protected View vDetailwwc;
    protected TableRow vdetailslmc, vdetailwc;
    protected TextView totalweight;
    protected MaterialButton btnExecute;

    // ===== 数据访问 =====
    protected TmrApiService apiService;
    protected User currentUser;
    /**
     * Two-thread pool for blocking TCP connects. It is created lazily, shut down and nulled in
     * cleanupResources, and recreated on demand by tcgConnection or connectTcpChannel.
     */
    protected ExecutorService executor;

    // ===== 待处理工单 =====
    protected String pendingMxid;
    protected String pendingrlid;

    // ===== 通信 =====
    protected TcpClientUtil tcpClient;
    protected TcpClientUtil scaleClient;
    protected String scaleHost;
    /**
     * The default 9000 is overwritten in initWeightAndVideo by preferences (default 8000), then by
     * the user record, and reset to 9000 only when the host ends up empty.
     */
    protected int scalePort = 9000;
    /**
     * scaleClient and scaleOk serve only the info-dialog check in checkTcpScaleConnection; they
     * are separate from the live tcpClient.
     */
    protected boolean scaleOk = false;
    /** 单线程扫描线程池 */
    private final ExecutorService scanExecutor = Executors.newSingleThreadExecutor(r -> new Thread(r, "scale-lan-scan"));
    /**
     * Holds the channel that is currently active. priorityIsBt holds the preferred one, and the
     * two differ only while running on the alternate channel.
     */
    protected boolean btMode = false;
    private String btScaleMac;
    protected BtScaleService btScaleService;

    /** 优先级类型：true=蓝牙优先, false=TCP优先 */
    private boolean priorityIsBt = false;
    /** 上次备用通道复探时间戳 */
    private long lastAlternateProbeMs = 0;
    /** 是否在等待备用通道复探（防止重复打印日志） */
    private boolean lastProbeWaitLogged = false;

    // ===== 通道故障转移 =====
    /** 当前是否处于备用通道 */
    private boolean channelSwitched = false;
    /** 当前通道故障转移是否已耗尽（两通道均不可用，停止重试等待手动操作） */
    private boolean channelFailoverDone = false;
    /** 当前通道连接失败计数（轮次），到达 MAX_CHANNEL_FAILS 后切换 */
    private int channelFailCount = 0;
    /** 通道连接看门狗 Runnable（定期检测当前通道是否已连接） */
    private Runnable channelWatchdog;

    // ===== 读取状态 =====
    protected final AtomicBoolean isReading = new AtomicBoolean(false);
    /**
     * Last normalized weight string; acceptWeight writes it on whatever thread delivered the
     * frame.
     */
    protected String currentWeight = "0.0";

    // weightHandler：重量相关的主线程回调（显示刷新、通道看门狗）
    protected Handler weightHandler = new Handler(Looper.getMainLooper());
    // handler：主线程 UI 操作
    protected Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set while a coalesced display refresh is pending on weightHandler. It must be cleared
     * whenever weightHandler callbacks are removed, or later refreshes will never be scheduled.
     */
    private boolean uiUpdateScheduled = false;
    /**
     * Cleared by tcpListener.onDisconnected on the calling thread.
     */
    protected boolean sent = false;

    // ===== 称重状态 =====
    protected double targetWeight = 0.0;
    protected int consecutiveCount = 0;
    protected boolean isAutoSubmitEnabled = false;
    protected double weight_sc = 0.0;
    protected double dqzl = 0.0;
    protected List<Double> numbers = new ArrayList<>();

    // 重量历史统计
    protected final WeightHistory weightHistory = new WeightHistory(1000);

    // ===== LED推送 =====
    protected LedPushManager ledPushManager;
    protected String ledUrl;
    protected int ledPort = 5005;

    // ===== 视频 =====
    protected VlcPlayerUtil playerUtil;
    protected String videoUrl;
    protected Runnable imageRefreshRunnable;

    // ===== 数据日志 =====
    protected WeightLogger weightLogger;

    // ===== Runnable =====
    protected Runnable readWeightRunnable;

    // ===== 当前数据 =====
    protected double totalwei = 0.0;

    // ===== 操作状态 =====
    protected int selectedWorkOrderIndex = 0;

    /** 重量帧解析器：解析后的重量交给 acceptWeight，原始帧写入日志 */
    protected final WeightFrameIngestor weightFrameIngestor = new WeightFrameIngestor(
            (normalizedWeight, weightValue, timestamp) -> acceptWeight(normalizedWeight, weightValue, timestamp),
            this::writeRawWeightFrame,
            (frame, warn) -> {
                // The ingestor's warn flag selects the log level for the frame text.
                if (warn) {
                    Log.w(TAG, "重量帧: " + frame);
                } else {
                    Log.d(TAG, "重量帧: " + frame);
                }
            });

    /**
     * Null-safe because weightLogger exists only between initWeightAndVideo and cleanupResources.
     */
    private void writeRawWeightFrame(String frame) {
        if (weightLogger != null) weightLogger.writeRaw(frame);
    }

    protected long getWeightFrameSeq() {
        return weightFrameIngestor.currentFrameSeq();
    }

    protected void resetWeightFrameGate() {
        weightFrameIngestor.resetGate();
    }

    /**
     * A non-blank clxh on the user decides the answer: BT is preferred only when clxh trims to
     * "mac" (any case) and btmac is non-blank. Otherwise the data_acquisition_mode setting
     * decides, with 1 meaning BT. For example, clxh "MAC " with btmac "" gives false, and an empty
     * clxh with mode 1 gives true.
     */
    protected boolean isBtPriority() {
        if (currentUser != null && currentUser.getClxh() != null && !currentUser.getClxh().trim().isEmpty()) {
            return currentUser != null && currentUser.getBtmac() != null && !currentUser.getBtmac().trim().isEmpty()
                    && "mac".equalsIgnoreCase(currentUser.getClxh().trim());
        }
        // This fallback calls requireContext, so it needs the fragment to be attached.
        SharedPreferences p = requireContext().getSharedPreferences("tmr_settings", Context.MODE_PRIVATE);
        return p.getInt("data_acquisition_mode", 0) == 1;
    }

    @Override
    public void onDestroyView() {
        // Resources are released before super.onDestroyView so that posted callbacks and open
        // channels stop while the views still exist.
        cleanupResources();
        super.onDestroyView();
    }

    /**
     * Reading stops and both handlers are cleared first, so no watchdog, display refresh or image
     * refresh runs against torn-down objects.
     */
    protected void cleanupResources() {
        isReading.set(false);
        if (weightHandler != null) weightHandler.removeCallbacksAndMessages(null);
        uiUpdateScheduled = false;
        resetChannelFailover();
        if (handler != null) handler.removeCallbacksAndMessages(null);
        // The listener is detached and auto-reconnect switched off before close. Nulling the field
        // also makes in-flight connect lambdas, which compare tcpClient with the client they
        // captured, close that client instead of configuring it.
        if (tcpClient != null) {
            tcpClient.removeListener(tcpListener);
            tcpClient.disableKeepAlive();
            tcpClient.disableAutoReconnect();
            tcpClient.close("Fragment销毁-cleanupResources");
            tcpClient = null;
        }
        if (btScaleService != null) {
            btScaleService.destroy();
            btScaleService = null;
        }
        if (executor != null) { executor.shutdownNow(); executor = null; }
        scanExecutor.shutdownNow();
        if (playerUtil != null) {
            playerUtil.stopHttpImageMode();
            playerUtil.release();
            playerUtil = null;
        }
        if (ledPushManager != null) ledPushManager.release();
        // The Runnables are nulled so startHttpImageDisplay builds a fresh one, and no stale
        // reference is reposted.
        readWeightRunnable = null;
        imageRefreshRunnable = null;
        if (weightLogger != null) { weightLogger.close(); weightLogger = null; }
    }

    // ===== 初始化方法 =====

    protected void initTitleBar(View view) {
        fragmenttitle = view.findViewById(R.id.fragmenttitle);
        tvConnectionStatus = view.findViewById(R.id.tv_connection_status);
        btnOpenWorkOrder = view.findViewById(R.id.btn_open_work_order);
        btnOpenWorkOrderList = view.findViewById(R.id.btn_open_work_order_list);
        btn_close = view.findViewById(R.id.btn_close);

        if (fragmenttitle != null) {
            // The title shows "v" plus the version name; showInfoDialog later reuses this text as
            // the version line, and tapping the title opens that dialog.
            String ver = AppUpdater.getAppVersionName(requireActivity());
            fragmenttitle.setText("v" + ver);
            fragmenttitle.setOnClickListener(v -> showInfoDialog());
        }
        if (btn_close != null) {
            btn_close.setOnClickListener(v -> showExitDialog());
        }
    }

    protected void initLeftPanel(View view) {
        layoutLeftWorkOrders = view.findViewById(R.id.layout_left_work_orders);
        btnToggleLeftPanel = view.findViewById(R.id.btn_toggle_left_panel);
        progressCollapse = view.findViewById(R.id.progress_collapse);

        SharedPreferences prefs = requireContext().getSharedPreferences("tmr_settings", Context.MODE_PRIVATE);
        isPanelExpanded = prefs.getBoolean(PREFS_PANEL_EXPANDED, false);
        // Applies the saved state without animate, so nothing is written back to preferences
        // during setup.
        updatePanelState(false);

        if (btnToggleLeftPanel != null) {
            btnToggleLeftPanel.setOnClickListener(v -> toggleLeftPanel());
        }
        if (btnOpenWorkOrder != null) {
            // Both the arrow button and the top work-order button toggle the same panel.
            btnOpenWorkOrder.setOnClickListener(v -> toggleLeftPanel());
        }
    }

    protected void initWeightPanel(View view) {
        tvWeight = view.findViewById(R.id.tv_weight);
        tvDetailInfo = view.findViewById(R.id.tv_detail_info);
        tvDetailrq = view.findViewById(R.id.tv_detail_rq);
        tvDetailbc = view.findViewById(R.id.tv_detail_bc);
        tvDetailwwc = view.findViewById(R.id.tv_detail_wwc);
        tvDetailrw = view.findViewById(R.id.tv_detail_rw);
        tvDetailslmc = view.findViewById(R.id.tv_detail_slmc);
        tvDetailnsmc = view.findViewById(R.id.tv_detail_nsmc);
        tvDetailslwc = view.findViewById(R.id.tv_detail_wc);
        vDetailwwc = view.findViewById(R.id.v_detail_wwc);
        vdetailslmc = view.findViewById(R.id.v_detail_slmc);
        vdetailwc = view.findViewById(R.id.v_detail_wc);
        totalweight = view.findViewById(R.id.totalweight);
        btnExecute = view.findViewById(R.id.btn_execute);
        // Already bound in initTitleBar; looking it up again keeps this panel usable on its own,
        // and this click listener replaces any earlier one.
        tvConnectionStatus = view.findViewById(R.id.tv_connection_status);
        if (tvConnectionStatus != null) {
            // Tapping the status shows "connecting" and disables the view. It is re-enabled by
            // updateConnectionStatus, by the BT state callback, or by the early-return paths in
            // tcgConnection.
            tvConnectionStatus.setOnClickListener(v -> {
                tvConnectionStatus.setText("正在连接"); tvConnectionStatus.setTextColor(requireContext().getColor(android.R.color.holo_orange_light));
                tvConnectionStatus.setEnabled(false);
                tcgConnection();
            });
        }
    }

    protected void initWeightAndVideo(View view) {
        SharedPreferences prefs = requireContext().getSharedPreferences("tmr_settings", Context.MODE_PRIVATE);
        scaleHost = prefs.getString("scale_host", "");
        scalePort = prefs.getInt("scale_port", 8000);

        if (currentUser != null) {
            videoUrl = currentUser.getVideoAddress();
            ledUrl = currentUser.getLedAddress();
            ledPort = currentUser.getLedPort();

            ledPushManager = LedPushManager.getInstance();
            ledPushManager.setLedConfig(requireContext(), ledUrl, ledPort);

            // These overwrite the preference values even when the user's address is empty; the
            // empty case is caught by the fallback just below.
            scaleHost = currentUser.getIpAddress();
            scalePort = currentUser.getIpPort();
        }

        if (scaleHost == null || scaleHost.isEmpty()) {
            scaleHost = "192.168.5.18";
            scalePort = 9000;
        }

        prefs.getInt("data_acquisition_mode", 0);
        // Both start equal, so the fragment always begins on its priority channel and failover
        // state counts from there.
        btMode = isBtPriority();
        priorityIsBt = btMode;
        if (btMode) {
            // The BT path connects immediately inside initBtScale, while the TCP path only creates
            // the client; startWeightReading or tcgConnection opens it later.
            initBtScale(prefs);
        } else {
            initTcpScale();
        }

        // 启动视频采集
        if (videoUrl != null && !videoUrl.isEmpty()) {
            // The camera starts on the network pool because startImage may block while creating
            // the player.
            TaskManager.getInstance().submitNetwork(
                    this::startImage, "DownImage_" + hashCode());
        }

        // 启动称重日志
        if (weightLogger == null) {
            // The logger is created only once. A gp_log of "0", or a missing key (which reads as
            // "0"), creates it with logging disabled, so a gp_log change from refreshSystemConfig
            // applies only to a logger built later.
            File dir = requireContext().getExternalFilesDir("weight_logs");
            if (dir != null) {
                String logSetting = prefs.getString("gp_log", "0");
                boolean enableLog = !"0".equals(logSetting);
                weightLogger = new WeightLogger(dir.getPath(), enableLog);
            }
        }
    }

    /** TCP 称重初始化（只创建客户端，不连接） */
    private void initTcpScale() {
        tcpClient = new TcpClientUtil();
        tcpClient.addListener(tcpListener);
        if (executor == null) {
            // Two threads are enough for one pending connect plus one more queued task; the same
            // pool is reused by every TCP connect path.
            executor = Executors.newFixedThreadPool(2);
        }
    }

    private void initBtScale(SharedPreferences prefs) {
        // Raw BT frames go straight to parseWeightData, so BT needs no polling loop. The state
        // callback is posted to the main looper because it touches views and the failover
        // counters.
        btScaleService = new BtScaleService(requireContext());
        btScaleService.setRawFrameCallback(this::parseWeightData);
        btScaleService.setConnectionStateCallback((connected, msg) -> weightHandler.post(() -> {
            if (connected) {
                // An empty or null message from the service falls back to a plain connected or
                // disconnected label.
                tvConnectionStatus.setText(msg == null || msg.isEmpty() ? "已连接" : msg);
                tvConnectionStatus.setTextColor(requireContext().getColor(android.R.color.holo_green_light));
            } else {
                tvConnectionStatus.setText(msg == null || msg.isEmpty() ? "断开" : msg);
                tvConnectionStatus.setTextColor(requireContext().getColor(android.R.color.holo_red_light));
            }
            tvConnectionStatus.setEnabled(true);
            onScaleConnectionChanged(connected ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED);
            // BT连接也需通知 onChannelConnected() 重置失败计数
            if (connected) onChannelConnected();
        }));
        // The MAC comes from the user record first, then from the "bt_scale_mac" preference; an
        // empty result is still passed to connect.
        String mac = currentUser != null ? currentUser.getBtmac() : null;
        if (mac == null || mac.isEmpty()) {
            mac = prefs.getString("bt_scale_mac", "");
        }
        btScaleMac = mac;
        btScaleService.connect(btScaleMac);
    }

    /**
     * 手动重连时的优先级复原：
     * 如果当前处于备用通道模式（btMode != priorityIsBt）且未连接，
     * 先切回优先级通道。
     */
    private void restorePriorityChannel() {
        // Only the alternate channel's object is torn down here; the caller, tcgConnection,
        // rebuilds and connects the priority channel.
        if (btMode == priorityIsBt) return; // 已在优先级通道，无需复原
        if (isCurrentChannelConnected()) return; // 当前备用通道仍在线，保持

        LogUtil.c(TAG, "手动重连回优先级称重通道(" + (priorityIsBt ? "BT" : "TCP") + ")");
        stopChannelWatchdog();
        // btMode still names the alternate channel at this point, so the branch destroys that
        // channel before btMode is flipped to the priority value.
        if (btMode) {
            // 当前在BT备用,回TCP优先级
            if (btScaleService != null) {
                btScaleService.destroy();
                btScaleService = null;
            }
        } else {
            // 当前在TCP备用,回BT优先级
            if (tcpClient != null) {
                tcpClient.disableAutoReconnect();
                tcpClient.disconnect();
                tcpClient = null;
            }
        }
        btMode = priorityIsBt;
    }

    // ===== 左侧面板切换 =====

    protected void toggleLeftPanel() {
        // A user toggle passes animate=true, which also persists the new state.
        isPanelExpanded = !isPanelExpanded;
        updatePanelState(true);
    }

    protected abstract String getPanelExpandText();
    protected abstract String getPanelCollapseText();

    /**
     * The panel container must sit in a LinearLayout and the toggle button in a RelativeLayout, or
     * the layout-params casts throw. btnOpenWorkOrder must already be bound by initTitleBar,
     * because it is used without a null check.
     */
    protected void updatePanelState(boolean animate) {
        if (layoutLeftWorkOrders == null) return;
        View container = (View) layoutLeftWorkOrders.getParent();
        if (container == null) return;

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) container.getLayoutParams();

        if (isPanelExpanded) {
            btnOpenWorkOrder.setText(getPanelExpandText());
            layoutLeftWorkOrders.setVisibility(View.VISIBLE);
            // Width 0 with weight 0.4 lets the LinearLayout size the panel as a share of the free
            // space.
            layoutParams.width = 0;
            layoutParams.weight = 0.4f;

            if (btnToggleLeftPanel != null) {
                btnToggleLeftPanel.setImageResource(R.drawable.ic_chevron_left);
                RelativeLayout.LayoutParams btnP = (RelativeLayout.LayoutParams) btnToggleLeftPanel.getLayoutParams();
                btnP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                btnP.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                // The -12 dp right margin pulls the button over the panel edge; at density 2.0
                // that is -24 px.
                btnP.rightMargin = (int) (-12 * getResources().getDisplayMetrics().density);
                btnToggleLeftPanel.setLayoutParams(btnP);
            }
            if (progressCollapse != null) progressCollapse.setVisibility(View.GONE);
        } else {
            btnOpenWorkOrder.setText(getPanelCollapseText());
            layoutLeftWorkOrders.setVisibility(View.GONE);
            // When collapsed the container has a fixed 50 raw pixels (not dp) and no weight,
            // leaving room for the centered button and progress bar.
            layoutParams.width = 50;
            layoutParams.weight = 0;

            if (btnToggleLeftPanel != null) {
                btnToggleLeftPanel.setImageResource(R.drawable.ic_chevron_right);
                RelativeLayout.LayoutParams btnP = (RelativeLayout.LayoutParams) btnToggleLeftPanel.getLayoutParams();
                btnP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                btnP.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                btnP.rightMargin = 0;
                btnToggleLeftPanel.setLayoutParams(btnP);
            }
            if (progressCollapse != null) progressCollapse.setVisibility(View.VISIBLE);
        }

        container.setLayoutParams(layoutParams);

        // Only user toggles persist, so restoring state in initLeftPanel cannot overwrite the
        // stored value.
        if (animate) {
            SharedPreferences prefs = requireContext().getSharedPreferences("tmr_settings", Context.MODE_PRIVATE);
            prefs.edit().putBoolean(PREFS_PANEL_EXPANDED, isPanelExpanded).apply();
        }
    }

    // ===== TCP连接 =====

    protected void tcgConnection() {
        // 优先级复原：备用通道 → 优先级通道
        restorePriorityChannel();
        // Runs after restorePriorityChannel, which needs the old priorityIsBt. The reset then
        // clears the watchdog, the counters and the exhausted flag, and rereads the priority from
        // settings for a fresh failover run.
        resetChannelFailover(); // 重新检查优先级，清除旧的回退状态
        if (btMode) {
            // BT 模式：停重量读循环（BT 是被动接收，不需要 readWeightRunnable）
            isReading.set(false);
            if (readWeightRunnable != null) weightHandler.removeCallbacks(readWeightRunnable);
            // restorePriorityChannel or switchChannel may have destroyed the service, so it is
            // rebuilt here; initBtScale already connects, and the disconnect/connect below
            // restarts that attempt.
            if (btScaleService == null) {
                SharedPreferences prefs = requireContext().getSharedPreferences("tmr_settings", Context.MODE_PRIVATE);
                initBtScale(prefs);
            }
            if (btScaleService != null) {
                btScaleService.disconnect();
                btScaleService.connect(btScaleMac);
            }
            // The watchdog is armed even if connect has not finished; it judges the channel after
            // 30 s.
            startChannelWatchdog();
        } else {
            // 秤模式：停重量读循环（TCP 手动重连流程）
            isReading.set(false);
            if (readWeightRunnable != null) weightHandler.removeCallbacks(readWeightRunnable);

            // TCP 连接在 executor 上异步执行（connect 可能阻塞）
            if (tcpClient == null) {
                tcpClient = new TcpClientUtil();
                tcpClient.addListener(tcpListener);
            }
            if (executor == null) executor = Executors.newFixedThreadPool(2);
            // Connecting can block for up to 5 s, so it runs off the main thread, and every view
            // change from here is posted back.
            executor.execute(() -> {
                // The field is captured once so a replacement made during the blocking connect can
                // be detected.
                TcpClientUtil client = tcpClient;
                if (client == null) {
                    handler.post(() -> { if (tvConnectionStatus != null) tvConnectionStatus.setEnabled(true); });
                    return;
                }
                // 如果已连接，先断开
                if (client.isConnected()) {
                    LogUtil.c(TAG, "手动地磅TCP连接先断开已有连接");
                    client.disableAutoReconnect();
                    client.disconnect();
                }
                if (scaleHost == null || scaleHost.isEmpty()) {
                    Log.e(TAG, "称重服务器地址未设置");
                    handler.post(() -> tvConnectionStatus.setEnabled(true));
                    return;
                }
                Log.i(TAG, "手动启动称重读取: " + scaleHost + ":" + scalePort);
                // 连接超时 5000ms——手动操作需等待连接结果
                boolean ok = client.connect(scaleHost, scalePort, 5000);
                // If cleanup, switchChannel or restorePriorityChannel replaced or nulled tcpClient
                // during the connect, this client is abandoned and closed instead of being kept
                // alive.
                if (tcpClient != client) { client.close("Fragment已销毁"); return; }
                // 连接成功或失败，都启用自动重连+通道监控
                client.enableKeepAlive();
                client.enableAutoReconnect();
                client.enableHeartbeat("\r\n", 60_000);
                if (!ok) { LogUtil.c(TAG, "手动地磅TCP连接失败，进入自动重连+通道监控"); }
                // Posted because the watchdog state lives on the main looper.
                weightHandler.post(this::startChannelWatchdog);
            });
        }
    }

    // ===== 称重读取 =====

    protected void startWeightReading() {
        // Only the first call proceeds until isReading is cleared by tcgConnection, paseWeight,
        // cleanup, or the no-host exit below.
        if (!isReading.compareAndSet(false, true)) {
            return;
        }
        // btScaleMac is set by initBtScale, which runs whenever btMode starts true, so it is
        // non-null here on that path.
        if (btMode && !btScaleMac.isEmpty()) {
            if (btScaleService == null) {
                SharedPreferences prefs = requireContext().getSharedPreferences("tmr_settings", Context.MODE_PRIVATE);
                initBtScale(prefs);
            }
            if (!btScaleService.isConnected()) {
                btScaleService.connect(btScaleMac);
            }
            // If the link is already up, the status is set at once instead of waiting for the
            // service callback.
            if (btScaleService.isConnected()) {
                weightHandler.post(() -> updateConnectionStatus(ConnectionState.CONNECTED));
            }
            startChannelWatchdog();
            return;
        }
        if (scaleHost != null && !scaleHost.isEmpty()) {
            connectTcpChannel();
            return;
        }
        // With no host configured, the flag is released so a later call can retry.
        isReading.set(false);
        Log.e(TAG, "称重服务器地址未设置");
    }

    /**
     * Unlike tcgConnection, an existing connection is kept and only a missing one is opened;
     * switchChannel and startWeightReading use this path.
     */
    private void connectTcpChannel() {
        // 只建立连接，不发指令轮询
        Log.i(TAG, "启动称重读取: " + scaleHost + ":" + scalePort);
        if (tcpClient == null) {
            tcpClient = new TcpClientUtil();
            tcpClient.addListener(tcpListener);
        }
        if (executor == null) {
            executor = Executors.newFixedThreadPool(2);
        }
        final TcpClientUtil ref = tcpClient;
        executor.execute(() -> {
            if (!ref.isConnected()) {
                Log.i(TAG, "TCP未连接，尝试连接...");
                boolean connected = ref.connect(scaleHost, scalePort, 5000);
                // This is the same replacement check as in tcgConnection: a client abandoned
                // during connect is closed.
                if (tcpClient != ref) { ref.close("Fragment已销毁"); return; }
                ref.enableKeepAlive();
                ref.enableAutoReconnect();
                ref.enableHeartbeat("\r\n", 60_000);
                if (connected) Log.i(TAG, "TCP连接成功");
                else { LogUtil.c(TAG, "TCP连接失败，进入自动重连+通道监控"); }
            } else {
                Log.i(TAG, "TCP已连接");
            }
            weightHandler.post(this::startChannelWatchdog);
        });
    }

    // ===== 通道故障转移 =====

    /**
     * 检测当前通道是否已连接。
     * BT 模式：btScaleService.isConnected()
     * TCP 模式：tcpClient.isConnected()
     */
    private boolean isCurrentChannelConnected() {
        // The check follows btMode, so after a switch it always tests the newly active channel.
        if (btMode) {
            return btScaleService != null && btScaleService.isConnected();
        } else {
            return tcpClient != null && tcpClient.isConnected();
        }
    }

    /**
     * 启动通道连接看门狗。
     * 每隔 CHANNEL_CONNECT_TIMEOUT_MS 检测当前通道是否已连接。
     * 未连接则累加失败计数，达到 MAX_CHANNEL_FAILS 后由 switchChannel() 切换。
     */
    private void startChannelWatchdog() {
        if (channelFailoverDone) return; // 已耗尽，不再重试
        stopChannelWatchdog();
        // The Runnable reschedules itself every 30 s. With TCP as priority and no link: at 60 s
        // the count reaches 2 and, since lastAlternateProbeMs starts at 0, it switches to BT.
        // switchChannel zeroes the count, so BT fails at 120 s and switches back, stamping the
        // probe time. TCP fails again at 180 s, when 60 s have passed, so the channels alternate
        // roughly once a minute.
        channelWatchdog = new Runnable() {
            @Override
            public void run() {
                if (channelFailoverDone) return; // 已耗尽，停止递归
                if (!isCurrentChannelConnected()) {
                    // The count only rises while disconnected; a successful connection clears it
                    // through onChannelConnected.
                    channelFailCount++;
                    LogUtil.c(TAG, "称重通道(" + (btMode ? "BT" : "TCP") + ") "
                            + (CHANNEL_CONNECT_TIMEOUT_MS / 1000) + "s 内未连接，累计"
                            + channelFailCount + "/" + MAX_CHANNEL_FAILS);
                    if (channelFailCount >= MAX_CHANNEL_FAILS) {
                        if (btMode != priorityIsBt) {
                            // 备用通道2次仍未连接 → 切回优先级通道重试
                            lastAlternateProbeMs = System.currentTimeMillis();
                            LogUtil.c(TAG, "备用称重通道(" + (btMode ? "BT" : "TCP")
                                    + ") " + MAX_CHANNEL_FAILS + " 次仍未连接，回切优先级称重通道");
                            switchChannel();
                            return;
                        } else {
                            // 当前已在优先级通道，每60秒复探备用通道
                            if (System.currentTimeMillis() - lastAlternateProbeMs >= ALT_PROBE_INTERVAL_MS) {
                                lastAlternateProbeMs = System.currentTimeMillis();
                                LogUtil.c(TAG, "优先级称重通道(" + (btMode ? "BT" : "TCP")
                                        + ") " + MAX_CHANNEL_FAILS + " 次未恢复，复探备用称重通道");
                                switchChannel();
                                return;
                            } else if (!lastProbeWaitLogged) {
                                // The flag limits the waiting message to one log line per stretch;
                                // it clears once the count is below the threshold again.
                                lastProbeWaitLogged = true;
                                LogUtil.c(TAG, "优先级称重通道未连接，等待下一次复探备用通道 (60s)");
                            }
                        }
                    } else {
                        lastProbeWaitLogged = false;
                    }
                }
                // 持续检测
                startChannelWatchdog();
            }
        };
        // The first check runs only after a full window, so a connect that is still in progress is
        // not counted as a failure.
        weightHandler.postDelayed(channelWatchdog, CHANNEL_CONNECT_TIMEOUT_MS);
    }

    /** 停止通道看门狗 */
    private void stopChannelWatchdog() {
        // Nulling the field lets startChannelWatchdog and restorePriorityChannel call this again
        // without side effects.
        if (channelWatchdog != null) {
            weightHandler.removeCallbacks(channelWatchdog);
            channelWatchdog = null;
        }
    }

    /**
     * 停止当前通道的自动重试，避免停止后仍有 IO 线程在后台反复尝试连接。
     * 用于两个通道都不可用时，彻底停止重连直到用户手动触发。
     */
    private void stopCurrentChannelRetry() {
        // Called only when failover is exhausted, so background reconnect loops stop until the
        // user taps the status.
        if (btMode) {
            if (btScaleService != null) btScaleService.stopAutoReconnect();
        } else {
            if (tcpClient != null) tcpClient.disableAutoReconnect();
        }
    }

    /** 更新通道失败状态栏：告知用户通道都不可用，已停止重连 */
    private void showChannelFailureStatus() {
        handler.post(() -> {
            if (tvConnectionStatus != null) {
                // The text names the channel that failed and the priority, for example
                // "TCP通道·连接失败·已停止重连·优先级BT".
                tvConnectionStatus.setText((btMode ? "BT通道" : "TCP通道") + "·连接失败·已停止重连·优先级" + (priorityIsBt ? "BT" : "TCP"));
                tvConnectionStatus.setTextColor(requireContext().getColor(android.R.color.holo_red_light));
                tvConnectionStatus.setEnabled(true);
            }
        });
    }

    /**
     * 弹出"地磅连接失败"确认弹窗。<br>
     * 点击确认后在后台重启蓝牙，完成后重置故障转移状态并重新连接。
     */
    private void showBtRestartDialog() {
        // Posted from switchChannel, so the fragment may have been detached in between; the dialog
        // is skipped in that case.
        if (!isAdded() || getActivity() == null) return;
        DialogUtil.showConfirmDialog(requireContext(),
                "地磅连接失败",
                "蓝牙连接超时，建议重启蓝牙服务后重新连接地磅。\n\n点击【确定】将自动重启蓝牙。",
                null,
                "确定",
                null,
                () -> TaskManager.getInstance().submitBackground(() -> {
                    Log.i(TAG, "用户确认重启蓝牙: 开始执行 disable→enable 周期");
                    // The restart blocks for up to 5000 ms, which is why it runs on the background
                    // pool.
                    boolean ok = DeviceCheckUtil.forceRestartBluetooth(requireContext(), 5000);
                    Log.i(TAG, "用户确认重启蓝牙: " + (ok ? "完成" : "失败/超时"));
                    handler.post(() -> {
                        // The user may leave during the restart, so reconnecting is skipped unless
                        // the fragment is still added.
                        if (!isAdded()) return;
                        resetChannelFailover();
                        tcgConnection();
                    });
                }, "bt-force-restart"));
    }

    /** 当前通道连接成功回调，重置失败计数 */
    private void onChannelConnected() {
        // This is logged only when there were failures to clear; both the TCP and BT connect
        // callbacks arrive here.
        if (channelFailCount != 0) {
            LogUtil.c(TAG, "称重通道(" + (btMode ? "BT" : "TCP") + ") 连接成功，重置失败计数");
        }
        channelFailCount = 0;
    }

    /** 检查备用通道是否可用（IP地址非空 或 BTmac有效） */
    private boolean canConnectToOtherChannel() {
        // Only the user record is checked, not the preference fallbacks. TCP needs a non-blank IP,
        // and BT needs a MAC containing ':' (for example "AA:BB" passes and "" fails). A null user
        // makes any switch count as exhausted.
        if (currentUser == null) return false;
        if (btMode) {
            // 当前BT，检查TCP是否可连
            String ip = currentUser.getIpAddress();
            return ip != null && !ip.trim().isEmpty();
        } else {
            // 当前TCP，检查BT是否可配
            String mac = currentUser.getBtmac();
            return mac != null && mac.contains(":");
        }
    }

    // ===== 称重通道管理 =====

    /**
     * 切换称重通道 (BT↔TCP)。
     * 另一通道不可用时按耗竭处理，停止重试等待手动重连。
     */
    private void switchChannel() {
        // When the other channel is unusable, failover stops for good: the watchdog is not
        // re-armed and retries stop until tcgConnection resets the state.
        if (!canConnectToOtherChannel()) {
            String reason = btMode ? "IP地址空" : "BTmac无效";
            LogUtil.c(TAG, "切换忽略(" + reason + "): 另一通道不可用，按耗竭处理，停止重试等待手动重连");
            channelFailoverDone = true;
            stopCurrentChannelRetry();
            showChannelFailureStatus();
            // BT 通道耗竭 → 弹窗提示用户可手动重启蓝牙
            if (btMode) {
                // The restart offer appears only when the exhausted channel is BT.
                handler.post(this::showBtRestartDialog);
            }
            return;
        }
        LogUtil.c(TAG, "切换称重通道: " + (btMode ? "蓝牙→TCP" : "TCP→蓝牙"));
        // The old watchdog and count are cleared before the new channel starts, so the new channel
        // gets its own two rounds.
        stopChannelWatchdog();
        channelFailCount = 0;

        if (btMode) {
            // 当前BT → 切换到TCP（消除BT背景重连）
            if (btScaleService != null) {
                // Destroying the service, not just disconnecting it, stops its background
                // reconnect so the two channels never compete.
                btScaleService.destroy();
                btScaleService = null;
            }
            btMode = false;
            connectTcpChannel();
        } else {
            // 当前TCP → 切换到BT（消除TCP背景重连）
            if (tcpClient != null) {
                // Auto-reconnect is disabled before disconnect so the old TCP client does not dial
                // again, and nulling the field makes any pending connect lambda discard it.
                tcpClient.disableAutoReconnect();
                tcpClient.disconnect();
                tcpClient = null;
            }
            btMode = true;
            SharedPreferences prefs = requireContext().getSharedPreferences("tmr_settings", Context.MODE_PRIVATE);
            // initBtScale builds a new service and connects immediately, reading the MAC again
            // from the user record or preferences.
            initBtScale(prefs);
        }
        // 标记是否处于备用通道
        channelSwitched = (btMode != priorityIsBt);
        startChannelWatchdog(); // 继续监控新通道
        handler.post(() -> {
            if (tvConnectionStatus != null) {
                tvConnectionStatus.setText(btMode ? "BT通道·连接中" : "TCP通道·连接中");
                tvConnectionStatus.setTextColor(requireContext().getColor(android.R.color.holo_orange_light));
            }
        });
    }

    /**
     * 重置称重通道故障转移状态。
     * <p>
     * 清除所有failover相关字段，并重新从配置中检查优先级类型。
     */
    private void resetChannelFailover() {
        // Stopping the watchdog first means no queued check can act on the cleared counters.
        stopChannelWatchdog();
        channelSwitched = false;
        channelFailoverDone = false;
        channelFailCount = 0;
        lastProbeWaitLogged = false;
        lastAlternateProbeMs = 0;
        // Reads the user record or settings again; when clxh is blank this needs an attached
        // context.
        priorityIsBt = isBtPriority(); // 重新检查优先级（配置可能已变更）
    }

    // ===== 通道监听器 =====

    protected final TcpClientUtil.TcpListener tcpListener = new TcpClientUtil.TcpListener() {
        @Override
        public void onConnected() {
            // Listener methods can be called off the main thread, so view and counter updates are
            // posted to the main looper.
            weightHandler.post(() -> { updateConnectionStatus(ConnectionState.CONNECTED); onChannelConnected(); });
        }

        @Override
        public void onDisconnected() {
            weightHandler.post(() -> updateConnectionStatus(ConnectionState.DISCONNECTED));
            // Cleared directly on the calling thread, not inside the posted block.
            sent = false;
        }

        @Override
        public void onReceive(String message) {
            Log.d(TAG, "收到数据: " + message);
            // Parsing runs on the thread that delivered the data; acceptWeight posts its view
            // work.
            parseWeightData(message);
        }

        @Override
        public void onError(String error) { Log.e(TAG, "TCP错误: " + error);
            // Errors show the orange "abnormal" state and do not reset the failover counters.
            weightHandler.post(() -> updateConnectionStatus(ConnectionState.ABNORMAL)); }
    };

    protected void updateConnectionStatus(ConnectionState state) {
        // Returns early when the view is gone or the fragment is detached, because requireContext
        // would throw.
        if (tvConnectionStatus == null || !isAdded()) return;
        tvConnectionStatus.setText(state == ConnectionState.CONNECTED ? "已连接" : (state == ConnectionState.ABNORMAL ? "异常" : "断开"));
        tvConnectionStatus.setTextColor(requireContext().getColor(
                state == ConnectionState.CONNECTED ? android.R.color.holo_green_light :
                        state == ConnectionState.ABNORMAL ? android.R.color.holo_orange_light : android.R.color.holo_red_light));
        tvConnectionStatus.setEnabled(true);
        // The subclass hooks fire here for TCP; the BT state callback calls
        // onScaleConnectionChanged directly.
        onScaleConnectionChanged(state);
    }

    /**
     * 秤连接状态变化回调（内部状态管理，子类可覆盖扩展）
     */
    protected void onScaleConnectionChanged(ConnectionState newState) {
        // Every state other than CONNECTED, including ABNORMAL, ends the logger session and calls
        // onScaleDisconnected. The frame session resets only when the state actually changes.
        // Subclasses that override this must call super to keep both.
        ConnectionState oldState = this.currentConnectionState;
        this.currentConnectionState = newState;
        if (oldState != newState) {
            weightFrameIngestor.resetSession();
        }
        if (newState == ConnectionState.CONNECTED) {
            onScaleConnected();
            if (weightLogger != null) weightLogger.startSession();
        } else {
            onScaleDisconnected();
            if (weightLogger != null) weightLogger.endSession();
        }
    }

    /**
     * 秤连接成功后的扩展操作（子类覆盖）
     */
    protected void onScaleConnected() {}

    /**
     * 秤断开后的扩展操作（子类覆盖）
     */
    protected void onScaleDisconnected() {}

    /** 待合并刷新的显示重量 */
    private String pendingDispWeight = "0.0";

    // ===== 重量解析与显示 =====

    protected void parseWeightData(String data) {
        // Null or empty frames are dropped before reaching the ingestor.
        if (data == null || data.isEmpty()) return;
        try {
            // Parse errors are caught and logged so one bad frame cannot break the TCP or BT
            // receive thread.
            weightFrameIngestor.ingest(data);
        } catch (Exception e) {
            Log.e(TAG, "重量帧处理失败: [" + data + "]", e);
        }
    }

    /**
     * 接受解析后的重量数据，延迟 UI 更新合并为 ~8 FPS 显示刷新。
     */
    private void acceptWeight(String normalizedWeight, double weightValue, long nanoTime) {
        // Runs on the thread that delivered the frame. The two fields are read later on the main
        // looper, so the last frame written wins.
        currentWeight = normalizedWeight;
        pendingDispWeight = normalizedWeight;

        // 直接写入详情区重量（不经合并刷新）
        weightHandler.post(() -> {
            // The detail field and the immediate hook see every frame; only updateWeightDisplay is
            // coalesced.
            if (tvDetailbc != null) {
                tvDetailbc.setText(normalizedWeight);
            }
            // 即时回调（不依赖 UI 合并延迟）
            onImmediateWeightUpdate(normalizedWeight, nanoTime);
        });

        // 重量UI刷新合并 ~120ms(~8FPS)
        if (!uiUpdateScheduled) {
            // For frames at 0, 40 and 80 ms, the first schedules a refresh for 120 ms and the
            // others only overwrite pendingDispWeight, so the display shows the 80 ms value once.
            uiUpdateScheduled = true;
            weightHandler.postDelayed(() -> {
                uiUpdateScheduled = false;
                updateWeightDisplay(pendingDispWeight);
            }, UI_UPDATE_INTERVAL_MS);
        }

        // History and the weight log record every frame, not only displayed ones.
        weightHistory.record(weightValue);
        if (weightLogger != null) weightLogger.write(weightValue);
    }

    /**
     * 子类覆盖：在每个秤帧中即时执行的动作（在 UI 合并延迟之前）。
     * <p>默认委托给 {@link #onImmediateWeightUpdate(String)}，子类只需实现其中一个。
     *
     * @param weight 当前秤读取的重量字符串
     * @param nanoTime 帧时间戳
     */
    protected void onImmediateWeightUpdate(String weight, long nanoTime) {
        // 默认委托单参数方法
        onImmediateWeightUpdate(weight);
    }

    /**
     * 单参数即时回调，子类可覆盖。
     */
    protected void onImmediateWeightUpdate(String weight) {}

    protected abstract void updateWeightDisplay(String weight);

    /**
     * 发送LED推送（首行显示当前牛舍）
     */
    protected void Ledpush(String num, String zl) {
        // Runs directly when already on the main looper, because doLedpush reads tvDetailnsmc.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            doLedpush(num, null, zl);
        } else {
            weightHandler.post(() -> doLedpush(num, null, zl));
        }
    }

    private void doLedpush(String num, String zl2, String zl) {
        // A numeric value gets two decimals, so "3.1" becomes "3.10"; non-numeric text passes
        // through unchanged.
        if (NumberUtil.isNumeric(num)) num = String.format("%.2f", Double.parseDouble(num));
        if (ledUrl == null || ledUrl.isEmpty()) return;
        String nextMc = getLedNextLabel();
        getLedNextQuantity();

        // With zl2, the house name is cut to 5 characters and zl2 appended; otherwise "当前:" is
        // prefixed to the full name. Each line is then cut to 16 units by truncateChinese.
        String text1 = zl2 != null
                ? StringUtil.shotString(tvDetailnsmc.getText().toString().trim(), 5) + " " + zl2
                : "当前:" + tvDetailnsmc.getText().toString().trim();
        text1 = StringUtil.truncateChinese(text1, 16);

        String text2 = StringUtil.truncateChinese("还差:" + num, 16);
        // The third line carries two segments of at most 16 units each, joined by "%r".
        String text3 = StringUtil.truncateChinese("累计:" + zl, 16) + "%r"
                + StringUtil.truncateChinese("准备:" + nextMc, 16);

        String dmxData = LedPushManager.formatLedLine(text1, text2, text3);
        if (ledPushManager != null) ledPushManager.sendLedPush(dmxData);
    }

    /**
     * 发送LED推送（带参数版本）
     */
    protected void Ledpush(String num, String zl2, String zl) {
        // This is the same threading rule as the two-argument Ledpush.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            doLedpush(num, zl2, zl);
        } else {
            weightHandler.post(() -> doLedpush(num, zl2, zl));
        }
    }

    /**
     * 发送LED完成推送
     */
    protected void LedEND(String zl, String state, String state2){
        // Pushes three lines: state2, then "状态:" with state, then "重量:" with zl.
        if (ledUrl == null || ledUrl.isEmpty()) return;
        getLedNextLabel();
        getLedNextQuantity();

        String text1 = StringUtil.truncateChinese(state2, 16);
        String text2 = StringUtil.truncateChinese("状态:" + state, 16);
        String text3 = StringUtil.truncateChinese("重量:" + zl, 16);

        // 组合为LED显示数据
        String dmxData = LedPushManager.formatLedLine(text1, text2, text3);

        if (ledPushManager != null) ledPushManager.sendLedPush(dmxData);
    }

    /**
     * 优先级LED完成推送。
     */
    protected void LedENDPriority(String zl, String state, String state2){
        // This has the same layout as LedEND but goes through sendLedPushPriority.
        if (ledUrl == null || ledUrl.isEmpty()) return;
        getLedNextLabel();
        getLedNextQuantity();

        String text1 = StringUtil.truncateChinese(state2, 16);
        String text2 = StringUtil.truncateChinese("状态:" + state, 16);
        String text3 = StringUtil.truncateChinese("重量:" + zl, 16);

        // 组合为LED显示数据
        String dmxData = LedPushManager.formatLedLine(text1, text2, text3);

        if (ledPushManager != null) ledPushManager.sendLedPushPriority(dmxData);
    }

    /**
     * 带计时的LED推送
     */
    protected void Ledjb(String zl, String state, String state2 ,String state3){
        // The arguments map to lines out of order: state3 is the first line, state2 the status,
        // state the weight, and zl the timer segment after "%r".
        if (ledUrl == null || ledUrl.isEmpty()) return;
        getLedNextLabel();
        getLedNextQuantity();

        String text1 = StringUtil.truncateChinese(state3, 16);
        String text2 = StringUtil.truncateChinese("状态:" + state2, 16);
        String text3 = StringUtil.truncateChinese("重量:" + state, 16)+"%r"
                +StringUtil.truncateChinese("计时:" + zl, 16);

        // 组合为LED显示数据
        String dmxData = LedPushManager.formatLedLine(text1, text2, text3);

        if (ledPushManager != null) ledPushManager.sendLedPush(dmxData);
    }

    protected abstract String getLedNextLabel();
    protected abstract String getLedNextQuantity();

    /**
     * 启用/禁用LED
     */
    protected void Ledoc(boolean state){
        // Sends one of two fixed command strings, chosen by state, over the priority path.
        String dmxData = state ? "EQ001S1@" : "EQ001S0@";
        if (ledPushManager != null) ledPushManager.sendLedPushPriority(dmxData);
    }

    /**
     * 刷新 LED 推送的当前工单缓存。
     */
    protected void updateCurrentWorkOrder(Map<String, Object> workOrder) {
        if (ledPushManager != null) {
            ledPushManager.setCurrentWorkOrder(workOrder);
        }
    }

    /**
     * 启动 LED 局域网广播服务。
     */
    protected void startLanBroadcastService() {
        if (ledPushManager != null) {
            ledPushManager.startLanService();
        }
    }

    // ===== 视频播放 =====

    /**
     * 启动HTTP图片模式
     */
    protected void startImage() {
        // Runs on the network pool from initWeightAndVideo; the player is created once and later
        // calls reuse it.
        if (videoUrl == null || videoUrl.isEmpty()) return;
        if (playerUtil == null) {
            playerUtil = new VlcPlayerUtil(requireContext());
            playerUtil.startHttpImageMode(videoUrl, getImageSaveDir());
        }
        // 摄像头启动后补发秤已连接回调（摄像头可能晚于秤初始化）
        if (currentConnectionState == ConnectionState.CONNECTED) {
            // The replayed hook is posted to the main handler because this method runs off the
            // main thread.
            handler.post(this::onScaleConnected);
        }
    }

    protected void startHttpImageDisplay() {
        if (imageRefreshRunnable == null) {
            // The Runnable reposts itself every 1000 ms until stopHttpImageDisplay, paseWeight or
            // cleanup removes it.
            imageRefreshRunnable = () -> {
                updateHttpImage();
                handler.postDelayed(imageRefreshRunnable, 1000);
            };
        }
        handler.post(imageRefreshRunnable);
    }

    protected void stopHttpImageDisplay() {
        if (imageRefreshRunnable != null) {
            // Nulling the field makes the next start build a new Runnable.
            handler.removeCallbacks(imageRefreshRunnable);
            imageRefreshRunnable = null;
        }
    }

    protected void updateHttpImage() {
        if (!isHttpImageMode() || playerUtil == null) return;
        File image = playerUtil.getLatestImage(5);
        if (image != null && image.exists()) {
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
                // Undecodable files give a null bitmap and are skipped without calling the hook.
                if (bitmap != null) onHttpImageUpdated(bitmap, image);
            } catch (Exception e) {
                Log.e(TAG, "更新HTTP图片失败", e);
            }
        }
    }

    /**
     * HTTP图片更新回调，子类可覆盖
     */
    protected void onHttpImageUpdated(Bitmap bitmap, File imageFile) {}

    protected boolean isHttpImageMode() {
        return videoUrl != null && videoUrl.toLowerCase().startsWith("http://");
    }

    protected File getImageSaveDir() {
        // Camera frames are stored under the cache directory, so the info dialog's clean-up also
        // removes them.
        File dir = new File(requireContext().getCacheDir(), "http_images");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * Re-encodes the file as JPEG at quality 80 and returns Base64 with no line breaks. It returns
     * null for a missing file, an undecodable file or any exception.
     */
    protected String getImageBase64(File imageFile) {
        if (imageFile == null || !imageFile.exists()) return null;
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            if (bitmap == null) return null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "读取图片失败", e);
            return null;
        }
    }

    // ===== 信息面板 =====

    /**
     * 信息面板弹窗（子类可覆盖）
     */
    protected void showInfoDialog() {
        // The dialog shows the current channel, scale, LED and settings values. Its check button
        // probes the devices and reloads server settings, and the clean button wipes local data.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        View dialogView = inflater.inflate(R.layout.dialog_info_panel, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        TextView tvInfoUser = dialogView.findViewById(R.id.tv_info_user);
        TextView tvInfoVersion = dialogView.findViewById(R.id.tv_info_version);
        TextView tvInfoBizAddr = dialogView.findViewById(R.id.tv_info_biz_addr);
        TextView tvInfoMinJumpAmount = dialogView.findViewById(R.id.tv_info_min_jump_amount);
        TextView tvInfoMinJumpTime = dialogView.findViewById(R.id.tv_info_min_jump_time);
        TextView tvInfoSpreadInterval = dialogView.findViewById(R.id.tv_info_spread_interval);
        TextView tvInfoScaleAddr = dialogView.findViewById(R.id.tv_info_scale_addr);
        TextView tvInfoScaleStatus = dialogView.findViewById(R.id.tv_info_scale_status);
        TextView tvInfoLedAddr = dialogView.findViewById(R.id.tv_info_led_addr);
        TextView tvInfoLedStatus = dialogView.findViewById(R.id.tv_info_led_status);
        TextView tvInfoClose = dialogView.findViewById(R.id.tv_info_close);
        Button btnInfoCheck = dialogView.findViewById(R.id.btn_info_check);
        TextView tvInfoIp = dialogView.findViewById(R.id.tv_info_ip);
        final Button btnCheck = btnInfoCheck;
        Button btnInfoUpgrade = dialogView.findViewById(R.id.btn_info_upgrade);
        Button btnInfoDevice = dialogView.findViewById(R.id.btn_info_device);
        Button btnInfoClean = dialogView.findViewById(R.id.btn_info_clean);

        tvInfoClose.setOnClickListener(v -> dialog.dismiss());

        SharedPreferences prefs = requireContext().getSharedPreferences("tmr_settings", Context.MODE_PRIVATE);

        String userName = currentUser != null ? currentUser.getUserName() : "--";
        // Reuses the "v"-prefixed title text set in initTitleBar.
        String devId = fragmenttitle != null ? fragmenttitle.getText().toString() : "--";
        String bizAddr = TmrApiService.getBaseUrl();

        // 秤通道状态动态展示
        String chLabel = (btMode ? "蓝牙(BT)" : "IP(TCP)") + (btMode != priorityIsBt ? "·备用" : "·优先级") + (channelFailoverDone ? "·failover已停" : "") + "·复探60s";
        String scaleAddr;
        if (btMode) {
            scaleAddr = chLabel + ": " + btScaleMac;
        } else {
            scaleAddr = chLabel + ": " + (currentUser != null ? currentUser.getIpAddress() : "--") + " : " + (currentUser != null ? currentUser.getIpPort() : 0);
        }

        String ledAddr = currentUser != null ? currentUser.getLedAddress() : "--";
        String ledAddrLabel;
        // The LED line shows BT with its link state or UDP with the port, following the manager's
        // current mode.
        if (ledPushManager != null && ledPushManager.isBluetoothMode()) {
            ledAddrLabel = "BT: " + ledAddr
                    + (ledPushManager.isBluetoothConnected() ? "（已连接）" : "（未连接/重连中）");
        } else {
            ledAddrLabel = "UDP: " + ledAddr + " : " + (currentUser != null ? currentUser.getLedPort() : 0);
        }

        tvInfoUser.setText("当前用户: " + userName);
        tvInfoVersion.setText("APP版本: " + devId);
        tvInfoIp.setText("本机IP: " + getLocalIpAddress());
        tvInfoBizAddr.setText("业务地址: " + bizAddr);
        tvInfoScaleAddr.setText("地址: " + scaleAddr);
        tvInfoLedAddr.setText("地址: " + ledAddrLabel);

        TextView finalTvStatus = tvInfoScaleStatus;
        // The scale status starts from a live channel check, while the LED status starts offline
        // until the check button runs.
        updateScaleStatusText(finalTvStatus);
        TextView finalTvLedStatus = tvInfoLedStatus;
        updateLedStatusText(finalTvLedStatus);

        // The three settings views are filled from keys that differ from their ids:
        // spread_interval goes to tvInfoMinJumpAmount and jump_amount to tvInfoSpreadInterval.
        String interval = prefs.getString("spread_interval", "0") + "s";
        tvInfoMinJumpAmount.setText("间隔时间: " + interval);

        String minJumpTime = prefs.getString("min_jump_time", "0") + "s";
        tvInfoMinJumpTime.setText("最小跳转时间: " + minJumpTime);

        String jumpAmount = prefs.getString("jump_amount", "0");
        tvInfoSpreadInterval.setText("跳转量: " + jumpAmount);

        final TextView infoScaleStatus = tvInfoScaleStatus;
        final TextView infoLedStatus = tvInfoLedStatus;
        final TextView infoJumpAmount = tvInfoMinJumpAmount;
        final TextView infoMinJumpTime = tvInfoMinJumpTime;
        final TextView infoSpreadInterval = tvInfoSpreadInterval;

        // The button stays disabled until refreshSystemConfig re-enables it at the end of its
        // task, whether the refresh succeeds or fails.
        btnCheck.setOnClickListener(v -> {
            btnCheck.setEnabled(false);
            btnCheck.setText("检查中...");
            TaskManager.getInstance().submitNetwork(() -> {
                // 1. Check LED App connectivity
                boolean ledOnline = checkLedConnection();

                // 2. Check Scale connectivity
                if (btMode) {
                    // Both probes run on the network pool, and the TCP probe may block through a
                    // full subnet scan.
                    checkBtScaleConnection(infoScaleStatus);
                } else {
                    checkTcpScaleConnection(infoScaleStatus);
                }

                // 3. Update LED status on UI
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() ->
                        updateLedStatusText(infoLedStatus, ledOnline));
                }

                // 4. Send LED start/restart command if App is online
                if (ledOnline && ledPushManager != null) {
                    // The start command is sent on the priority path only after the LED probe
                    // succeeds.
                    ledPushManager.sendLedPushPriority("EQ001S1@");
                }

                // 5. Refresh system config
                refreshSystemConfig(infoJumpAmount, infoMinJumpTime, infoSpreadInterval, btnCheck);
            }, "cscheck");
        });

        btnInfoUpgrade.setOnClickListener(v -> {
            new AppUpdater(getActivity()).checkUpdate(0);
        });

        btnInfoDevice.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), BleDeviceActivity.class));
        });

        btnInfoClean.setOnClickListener(v ->
            new AlertDialog.Builder(requireContext())
                .setTitle("确认清理")
                .setMessage("将清空本地数据库、撒料日粮工单、撒料牛舍明细、撒料重量记录表、BLE及位置记录、BLE传感器记录、信标地图、上传同步记录、应用缓存、下载图片库和重量日志，确定继续？")
                .setPositiveButton("确定", (clickDialog, which) -> {
                    clickDialog.dismiss();
                    dialog.dismiss();
                    // The confirm dialog and the info dialog close first, and the deletion runs on
                    // the background pool.
                    TaskManager.getInstance().submitBackground(() -> {
                        // Clear all DB tables
                        try {
                            DbHelper.getInstance(requireContext()).clearAllData();
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to clear DB", e);
                        }

                        // Clear app cache (including HTTP images)
                        try {
                            // deleteDir removes the contents but keeps the directory, so the cache
                            // directory itself remains.
                            deleteDir(requireContext().getCacheDir());
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to clear cache", e);
                        }

                        // Clear weight logs
                        try {
                            File dir = requireContext().getExternalFilesDir("weight_logs");
                            if (dir != null) deleteDir(dir);
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to clear weight logs", e);
                        }

                        if (getActivity() != null) {
                            // The toast is shown whatever the individual steps did, because each
                            // failure is only logged.
                            getActivity().runOnUiThread(() -> Toast.makeText(getContext(), "清理完成", Toast.LENGTH_SHORT).show());
                        }
                    }, "cleanup");
                })
                .setNegativeButton("取消", null)
                .show());

        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int dialogWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
            // The dialog is sized to 70% of the screen height with wrapped width, and this must
            // come after show() for the window to exist.
            int dialogHeight = (int) (metrics.heightPixels * 0.7f);
            window.setLayout(dialogWidth, dialogHeight);
        }
    }

    private String getLocalIpAddress() {
        String ip = NetworkUtil.getLocalIP();
        // "未知" is the placeholder for an empty result, and scanScaleLanParallel checks for it.
        return ip.isEmpty() ? "未知" : ip;
    }

    /** 局域网并行扫描地磅：每批20个IP各起一个线程探测端口，发现设备即停止 */
    private void scanScaleLanParallel(ScaleScanCallback callback) {
        String localIp = getLocalIpAddress();
        if (localIp == null || localIp.isEmpty() || "未知".equals(localIp)
                || "127.0.0.1".equals(localIp)) {
            callback.onFound(null);
            return;
        }
        // The prefix keeps everything up to and including the last dot.
        String subnet = localIp.substring(0, localIp.lastIndexOf('.') + 1);
        // The user's port is probed, or 9000 when there is no user.
        int port = currentUser != null ? currentUser.getIpPort() : 9000;
        Log.i(TAG, "开始并行局域网扫描地磅, 子网: " + subnet + "x, 端口: " + port);
        final String[] found = {null};
        List<Thread> threads = new ArrayList<>();
        // batchEnd is capped at 255, so the last batch probes 240 to 254 and there are at most 13
        // batches.
        for (int batchStart = 0; batchStart < 254; batchStart += 20) {
            int batchEnd = Math.min(batchStart + 20, 255);
            for (int i = batchStart; i < batchEnd; i++) {
                String ip = subnet + i;
                Thread th = new Thread(() -> {
                    if (NetworkUtil.checkPort(ip, port, 100)) {
                        synchronized (found) {
                            // The lock on the array keeps only the first thread to find an open
                            // port within a batch, which need not be the lowest address.
                            if (found[0] == null) found[0] = ip; // 只记录最先发现的
                        }
                    }
                });
                th.start();
                threads.add(th);
            }
            // The whole batch is joined before the found check, so a hit stops the scan only after
            // its batch finishes.
            for (Thread th : threads) {
                try { th.join(); } catch (InterruptedException e) { /* ignore */ }
            }
            threads.clear();
            if (found[0] != null) break;
        }
        if (found[0] != null) {
            Log.i(TAG, "地磅扫描发现设备: " + found[0] + ":" + port);
        } else {
            Log.i(TAG, "局域网扫描完成, 未发现地磅设备");
        }
        callback.onFound(found[0]);
    }

    /**
     * First tries the user's own address for 3 s. If that fails it scans the subnet; a found host
     * is written to the user record, to the "scale_host" preference and to scaleHost, then
     * retested. The scan callback runs synchronously, so scaleOk is final before the result is
     * shown.
     */
    private void checkTcpScaleConnection(final TextView tv) {
        String host = currentUser != null ? currentUser.getIpAddress() : null;
        int port = currentUser != null ? currentUser.getIpPort() : 0;
        scaleClient = null;
        scaleOk = false;

        if (host != null && !host.isEmpty() && port > 0) {
            scaleClient = new TcpClientUtil();
            try {
                scaleOk = scaleClient.connect(host, port, 3000);
            } catch (Exception e) {
                scaleOk = false;
            }
        }

        if (!scaleOk && getActivity() != null) {
            // 启动局域网地磅扫描
            final int scanPort = port;
            scanScaleLanParallel(new ScaleScanCallback() {
                @Override
                public void onFound(String foundHost) {
                    // A null host means the scan found nothing, and scaleOk stays false.
                    if (foundHost == null) return;
                    // 保存发现的地址并测试连接
                    if (currentUser != null) currentUser.setIpAddress(foundHost);
                    SharedPreferences prefs = requireContext().getSharedPreferences(
                            "tmr_settings", Context.MODE_PRIVATE);
                    prefs.edit().putString("scale_host", foundHost).apply();
                    scaleHost = foundHost;
                    if (scaleClient != null) scaleClient.close();
                    scaleClient = new TcpClientUtil();
                    try {
                        scaleOk = scaleClient.connect(foundHost, scanPort, 3000);
                    } catch (Exception e1) {
                        scaleOk = false;
                    }
                }
            });
        }

        // The test client is always closed here; the live tcpClient is never used by this check.
        if (scaleClient != null) scaleClient.close();
        final boolean result = scaleOk;
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (result) {
                    tv.setText("通讯: ● 已连接");
                    tv.setTextColor(0xFF4CAF50);
                } else {
                    updateScaleStatusText(tv, false);
                }
            });
        }
    }

    /**
     * Reports only the service's current link state and does not try to connect.
     */
    private void checkBtScaleConnection(TextView tvStatus) {
        if (btScaleService == null) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    tvStatus.setText("通讯: ○ 未初始化");
                    tvStatus.setTextColor(0xFFF44336);
                });
            }
            return;
        }
        boolean connected = btScaleService.isConnected();
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (connected) {
                    tvStatus.setText("通讯: ● 已连接");
                    tvStatus.setTextColor(0xFF4CAF50);
                } else {
                    tvStatus.setText("通讯: ○ 蓝牙未连接");
                    tvStatus.setTextColor(0xFFF44336);
                }
            });
        }
    }

    /**
     * In BT mode the result is the manager's link state. In UDP mode "online" means a test
     * datagram was sent without an exception; no reply is read.
     */
    private boolean checkLedConnection() {
        String ledIp = currentUser != null ? currentUser.getLedAddress() : null;
        int ledPt = currentUser != null ? currentUser.getLedPort() : 0;

        if (ledIp == null || ledIp.isEmpty()) return false;
        if (ledPushManager != null && ledPushManager.isBluetoothMode()) {
            return ledPushManager.isBluetoothConnected();
        }
        if (ledPt <= 0) return false;
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(2000);
            InetAddress address = InetAddress.getByName(ledIp);
            // Fixed test payload, encoded as GBK.
            byte[] testData = "!#001ping$$".getBytes("GBK");
            DatagramPacket packet = new DatagramPacket(testData, testData.length, address, ledPt);
            socket.send(packet);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (socket != null) socket.close();
        }
    }

    /**
     * Uses the active channel chosen by btMode.
     */
    private void updateScaleStatusText(TextView tv) {
        boolean connected = isCurrentChannelConnected();
        updateScaleStatusText(tv, connected);
    }

    private void updateScaleStatusText(TextView tv, boolean connected) {
        tv.setText("通讯: " + (connected ? "● 已连接" : "○ 断开"));
        // The colors are opaque ARGB green and red.
        tv.setTextColor(connected ? 0xFF4CAF50 : 0xFFF44336);
    }

    private void updateLedStatusText(TextView tv) {
        updateLedStatusText(tv, false);
    }

    private void updateLedStatusText(TextView tv, boolean connected) {
        tv.setText("通讯: " + (connected ? "● 在线" : "○ 离线"));
        tv.setTextColor(connected ? 0xFF4CAF50 : 0xFFF44336);
    }

    /**
     * Sends a GET to the base URL plus "/tmr.ashx" with action "xtcs" and the stored keym. An
     * errcode of 1 counts as success. Each entry of the "key" array is matched by substrings of
     * its blmc name and its blms value kept, and the three dialog views and the settings are
     * updated.
     */
    private void refreshSystemConfig(final TextView msi, final TextView mjt, final TextView ja, final Button btn) {
        TaskManager.getInstance().submit(() -> {
            try {
                String url = TmrApiService.getBaseUrl() + "/tmr.ashx";
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "xtcs");
                Context ctx = getContext();
                params.put("keym", ctx != null
                        ? ctx.getSharedPreferences("login_pref", Context.MODE_PRIVATE).getString("keym", "")
                        : "");
                String response = HttpUtil.getInstance().get(url, params);
                // Network, parse and missing-field failures all fall into the catch, which only
                // logs; the button is re-enabled afterwards.
                JsonObject root = new Gson().fromJson(response, JsonObject.class);
                if (root.has("errcode") && root.get("errcode").getAsInt() == 1) {
                    JsonArray keyArr = root.getAsJsonArray("key");
                    if (keyArr != null) {
                        String mixInterval = "";
                        String mixImage = "";
                        String minJumpTime = "";
                        String gp = "";
                        String minJumpAmount = "";
                        String spreadInterval = "";
                        String errRatio = "";
                        String errAmount = "";
                        String jumpTime = "";
                        String spreadBle = "";
                        String appVersion = "";
                        for (int ki = 0; ki < keyArr.size(); ki++) {
                            JsonObject keyItem = new Gson().fromJson(keyArr.get(ki), JsonObject.class);
                            // toString on a JSON element keeps the surrounding quotes, which is
                            // why the values below strip them with replace.
                            String blmc = keyItem.get("blmc").toString();
                            if (blmc.contains("跳转波动数量")) {
                                minJumpAmount = keyItem.get("blms").toString().replace("\"", "");
                            }
                            if (blmc.contains("混料抓拍间隔")) {
                                mixInterval = keyItem.get("blms").toString().replace("\"", "");
                            }
                            if (blmc.contains("混料过程抓拍")) {
                                mixImage = keyItem.get("blms").toString().replace("\"", "");
                            }
                            if (blmc.contains("最小跳转时间")) {
                                minJumpTime = keyItem.get("blms").toString().replace("\"", "");
                            }
                            if (blmc.contains("料单误差比例")) {
                                errRatio = keyItem.get("blms").toString().replace("\"", "");
                            }
                            if (blmc.contains("撒料允许误差")) {
                                errAmount = keyItem.get("blms").toString().replace("\"", "");
                            }
                            if (blmc.contains("撒料跳转时间")) {
                                jumpTime = keyItem.get("blms").toString().replace("\"", "");
                            }
                            if (blmc.contains("撒料间隔时间")) {
                                spreadInterval = keyItem.get("blms").toString().replace("\"", "");
                            }
                            if (blmc.contains("撒料定位精度")) {
                                spreadBle = keyItem.get("blms").toString().replace("\"", "");
                            }
                            if (blmc.contains("上传过磅日志")) {
                                gp = keyItem.get("blms").toString().replace("\"", "");
                            }
                            if (blmc.contains("系统通知")) {
                                keyItem.get("blms").toString().replace("\"", "");
                            }
                            if (blmc.contains("APP版本")) {
                                appVersion = keyItem.get("blms").toString().replace("\"", "");
                            }
                        }
                        // The mix interval, minimum jump time and jump amount go to the three
                        // views in the order they were passed.
                        final String f1 = mixInterval, f2 = minJumpTime, f3 = minJumpAmount;
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                msi.setText("饲喂间隔时间: " + f1 + "s");
                                mjt.setText("最小跳转时间: " + f2 + "s");
                                ja.setText("跳转量: " + f3);
                            });
                        }
                        // Empty values fall back to "10" for spread_interval, "1" for the error
                        // ratio, "10" for the error amount and "10" for jump_amount.
                        // min_jump_amount is always written as "0", and the other keys are stored
                        // as received, even when empty.
                        if (ctx != null) {
                            ctx.getSharedPreferences("tmr_settings",
                                    Context.MODE_PRIVATE).edit()
                                    .putString("min_jump_amount", "0")
                                    .putString("min_jump_time", minJumpTime)
                                    .putString("spread_interval", !spreadInterval.isEmpty() ? spreadInterval : "10")
                                    .putString("spread_errorratio", !errRatio.isEmpty() ? errRatio : "1")
                                    .putString("spread_erroramount", !errAmount.isEmpty() ? errAmount : "10")
                                    .putString("spread_jumptime", jumpTime)
                                    .putString("spread_ble", spreadBle)
                                    .putString("gp_log", gp)
                                    .putString("sw_interval", mixInterval)
                                    .putString("sw_image", mixImage)
                                    .putString("jump_amount", !minJumpAmount.isEmpty() ? minJumpAmount : "10")
                                    .putString("app_version", appVersion).apply();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "刷新系统配置失败", e);
            }
            // Runs after both success and failure so the check button never stays disabled.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    btn.setEnabled(true);
                    btn.setText("检查");
                });
            }
        }, "refreshSystemConfig", TaskManager.Priority.NORMAL);
    }

    protected void showExitDialog() {
        DialogUtil.showConfirmDialog(requireContext(),
                "退出确认", "确定要退出应用吗？",
                "取消", "确定",
                () -> {},
                () -> exitApp());
    }

    /**
     * Starts the upload service, lets the subclass stop its loops, stops the BLE service, and only
     * then finishes every activity in the task.
     */
    protected void exitApp() {
        FtpUploadService.start(requireContext());
        closeWeight();
        TmrApplication.stopBleService(getActivity());
        requireActivity().finishAffinity();
    }

    /**
     * 停止秤：子类必须实现停止其独立循环
     */
    protected abstract void closeWeight();

    /**
     * 暂停称重：断开当前通道并清理读取与故障转移状态
     */
    protected void paseWeight() {
        // Channels are disconnected but their objects kept, so a later start reuses them. Failover
        // is reset so no watchdog brings the link back on its own.
        isReading.set(false);
        if (btMode) {
            if (btScaleService != null) btScaleService.disconnect();
        } else {
            if (tcpClient != null) {
                tcpClient.disableAutoReconnect();
                tcpClient.disconnect();
            }
        }
        // 称重结束清除保留图片缓存
        if (playerUtil != null) playerUtil.cleanupRetainedImages();
        // 用户手动停止秤 → 清除 failover 状态，避免看门狗误触发自动恢复
        resetChannelFailover();
        // Clears every weightHandler callback, including a pending display refresh, so
        // uiUpdateScheduled is cleared as well.
        weightHandler.removeCallbacksAndMessages(null);
        uiUpdateScheduled = false;
        // The image Runnable is only removed, not nulled, so startHttpImageDisplay can reuse it.
        if (imageRefreshRunnable != null) handler.removeCallbacks(imageRefreshRunnable);
        consecutiveCount = 0;
        LogUtil.c(TAG, "称重已关闭，模式=" + (btMode ? "蓝牙" : "TCP"));
    }

    // ===== 工具方法 =====

    private void deleteDir(File dir) {
        // Deletes the directory's contents recursively but not the directory itself, and ignores
        // whether each delete worked.
        if (dir == null || !dir.exists()) return;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) deleteDir(file);
                file.delete();
            }
        }
    }

    /**
     * 重量记录（时间戳 + 重量值）
     */
    public static class WeightRecord {
        /**
         * Immutable pair of weight and wall-clock time in milliseconds, stamped when the record is
         * written.
         */
        public final double weight;
        public final long timestamp;
        WeightRecord(double weight, long timestamp) { this.weight = weight; this.timestamp = timestamp; }
    }

    /**
     * 环形缓冲区：无锁的重量历史记录。
     */
    private static class WeightHistory {
        /**
         * The write counter only grows, and the slot is counter modulo capacity, so the newest
         * entries overwrite the oldest.
         */
        private final int capacity;
        private final WeightRecord[] buffer;
        private final AtomicInteger writeIdx = new AtomicInteger(0);

        WeightHistory(int capacity) {
            this.capacity = capacity;
            this.buffer = new WeightRecord[capacity];
        }

        void record(double weight) {
            // The mask keeps the index non-negative after the counter passes Integer.MAX_VALUE.
            // With capacity 1000, write number 1005 lands in slot 5.
            int idx = writeIdx.getAndIncrement() & 0x7FFFFFFF;
            buffer[idx % capacity] = new WeightRecord(weight, System.currentTimeMillis());
        }

        /**
         * Returns oldest to newest. With 1005 writes, count is 1000 and start is 5, so slots 5 to
         * 999 come first, then 0 to 4. Empty slots are skipped.
         */
        List<WeightRecord> snapshot() {
            int total = writeIdx.get();
            int count = Math.min(total & 0x7FFFFFFF, capacity);
            List<WeightRecord> result = new ArrayList<>(count);
            int start = (total - count) & 0x7FFFFFFF;
            for (int i = 0; i < count; i++) {
                WeightRecord rec = buffer[(start + i) % capacity];
                if (rec != null) result.add(rec);
            }
            return result;
        }

        /**
         * Returns null before the first record; otherwise it returns the slot of the previous
         * write.
         */
        WeightRecord latest() {
            int idx = writeIdx.get();
            if (idx == 0) return null;
            return buffer[((idx - 1) & 0x7FFFFFFF) % capacity];
        }

        /**
         * Grows with each write until it reaches capacity, then stays there.
         */
        int size() {
            return Math.min(writeIdx.get() & 0x7FFFFFFF, capacity);
        }
    }
}
