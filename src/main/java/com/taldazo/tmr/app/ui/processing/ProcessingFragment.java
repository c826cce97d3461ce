/*
 * Runs the weighing screen for feed-mixing diet orders. A date-keyed list of diet orders feeds a
 * list of processing rows, one row per feed. Scale frames arrive from BaseWeightFragment through
 * updateWeightDisplay and onImmediateWeightUpdate. Those frames pass through several gates before
 * submitProcessingData, updateOrderStatus or the countdown tick turns them into START, PROCESS and
 * END rows in ProcessingWeightDao, and flushFeed, flushPendingShangliao and flushXialiaoRecords
 * later send those rows as cpjg or cpxl batches. The running fields spsl, cysl, wcsl, wwcs,
 * updateweight and weight_sc are shared by nearly every path. onWorkOrderSelected,
 * applyProcessingOrders and onProcessingOrderSelected reset them in a fixed order whenever the
 * selection changes. A diet order moves from up-feed to completeAllShangliao, then a mixing
 * countdown, then down-feed, and is closed by updateWorkStatus or postToClose.
 */
package com.taldazo.tmr.app.ui.processing;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;
import com.google.gson.Gson;
import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.api.TmrApiService;
import com.taldazo.tmr.app.core.base.BaseWeightFragment;
import com.taldazo.tmr.app.core.http.HttpUtil;
import com.taldazo.tmr.app.core.sync.SyncService;
import com.taldazo.tmr.app.core.thread.TaskManager;
import com.taldazo.tmr.app.core.update.AppUpdater;
import com.taldazo.tmr.app.core.utils.DateUtil;
import com.taldazo.tmr.app.core.utils.DialogUtil;
import com.taldazo.tmr.app.core.utils.ImageRetryHelper;
import com.taldazo.tmr.app.core.utils.LogUtil;
import com.taldazo.tmr.app.core.utils.MapSafeUtil;
import com.taldazo.tmr.app.core.utils.NumberUtil;
import com.taldazo.tmr.app.core.utils.ProcessingRecordUtil;
import com.taldazo.tmr.app.core.utils.ScaleTrendDetector;
import com.taldazo.tmr.app.core.utils.TimerUtils;
import com.taldazo.tmr.app.core.utils.ToastUtil;
import com.taldazo.tmr.app.core.utils.TtsUtil;
import com.taldazo.tmr.app.core.utils.WeightClusterBuffer;
import com.taldazo.tmr.app.core.utils.WeightClusterUtil;
import com.taldazo.tmr.app.core.video.VlcPlayerUtil;
import com.taldazo.tmr.app.data.db.FailRecordDao;
import com.taldazo.tmr.app.data.db.ProcessingOrderDao;
import com.taldazo.tmr.app.data.db.ProcessingWeightDao;
import com.taldazo.tmr.app.data.db.ProcessingWeightRecord;
import com.taldazo.tmr.app.data.db.ProcessingWorkOrderDao;
import com.taldazo.tmr.app.data.model.User;
import com.taldazo.tmr.app.ui.main.MainActivity;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * The left list shows diet orders (日粮单) and the right list shows the processing orders of the
 * selected one. Both fall back to the local database when the server call fails.
 *
 * 加工作业 Fragment
 *
 * Weighing screen for processing orders. Up-feed records form per-mxid chains (START, process
 * readings, END) under pendingrlid. Down-feed records use an empty mxid. Nothing is written while
 * isSwitchingWorkOrder is true.
 *
 * Sends loading (cpjg) and unloading (cpxl) weight batches and manual completion (rlxl). Any
 * request that fails, is rejected or is made offline is stored in FailRecordDao and resent by
 * SyncService.
 *
 * Fragment that runs the feed-processing countdown. While the timer runs, each tick records
 * confirmed weight rises as PROCESS records, restarts or cancels the countdown as the weight
 * changes, and at expiry writes an END record and switches to the next feed.
 */
public class ProcessingFragment extends BaseWeightFragment {
    private static final long IMMEDIATE_SWITCH_DELAY_MS = 1000L;
    private static final long XIALIAO_IMAGE_UPLOAD_INTERVAL_MS = 5000L;
    /**
     * Forward feed-switch button. Its click calls onFeedSwitchClick(1), which opens the confirm
     * dialog for the row after the current one and wraps to row 0 past the end.
     */
    private ImageButton btnFeedSwitch;
    /**
     * Backward feed-switch button, using mode 0. On row 0 it targets row 0 again instead of
     * wrapping to the last row.
     */
    private ImageButton btnFeedSwitch_l;
    /**
     * Manual completion button. Clicks less than 5000 ms after btnNextFeedtime are ignored. LED
     * close requests registered in loadWorkOrders also press it through performClick.
     */
    private Button btnNextFeed;
    /**
     * The beep handler, runnable and tone generator are created together by startBeep and cleared
     * together by stopBeep. All three being set, with a matching currentBeepIntervalMs, means the
     * requested beep is already playing.
     */
    private Handler countdownBeepHandler;
    private Runnable countdownBeepRunnable;
    private ToneGenerator countdownToneGenerator;
    /**
     * Date whose diet orders are listed, in yyyy-MM-dd form. loadWorkOrders sets it to today when
     * it is still null. The next-day button parses it, and request callbacks compare it with the
     * date captured at request time.
     */
    private String currentWorkDate;
    private View detailPanel;
    /**
     * These three belong to the most recently built work-order list dialog.
     * refreshWorkOrderListDialog writes through them only while that dialog is showing.
     */
    private RecyclerView dialogRv;
    private TextView dialogTvEmpty;
    private WorkOrderAdapter dialogWorkOrderAdapter;
    // 左侧工单列表适配器
    private WorkOrderAdapter leftAdapter;
    // 全部加载 CheckBox
    private CheckBox mCbShowAll;
    // 页面标题
    private TextView ordertitle;
    //提交数据时使用的时间
    private String posttime;
    // Adapters
    // 加工单列表适配器
    private ProcessingOrderAdapter processingAdapter;
    private ProgressBar progressProcessing;
    /**
     * Receives the gated weight of each frame in updateWeightDisplay. Its continuous-rise and
     * continuous-fall callbacks switch pendingPhase between the up-feed and down-feed values.
     */
    private ScaleTrendDetector scaleTrendDetector;
    /**
     * The row map last chosen in onProcessingOrderSelected. rebuildProcessingDisplay looks it up
     * again to find its index after the visible list is filtered differently.
     */
    private Map<String, Object> selectedProcessingOrder;
    //选中的工单
    /** 左侧选中的当前工单 */
    private Map<String, Object> selectedWorkOrder;
    // 计时相关
    private Dialog timerDialog;
    /**
     * Counts up elapsed time for the auto-switch countdown. While it runs, or while
     * countdownStarted is set, updateWeightDisplay stops early and the listener's onTick does the
     * booking instead.
     */
    private TimerUtils timerUtils;
    private MaterialTextView tvDetailInfo;
    private TextView tvProcessingEmpty;
    private TextView tvTimerDisplay;
    /**
     * Shows the elapsed countdown as mm:ss:cc and is blanked whenever the countdown ends, expires
     * or is undone.
     */
    private TextView tv_timer;
    /**
     * Label whose text switches between cumulative weight and down-feed weight depending on the
     * phase being shown.
     */
    private TextView vDetailwwc;
    // 日粮单列表弹窗
    // 弹窗
    private Dialog workOrderListDialog;
    //工单
    // 本地数据
    // region 数据字段
    private ArrayList<Map<String, Object>> workOrders = new ArrayList<>();
    //加工任务
    // 当前展示的加工单
    // 加工订单列表
    private ArrayList<Map<String, Object>> processingOrders = new ArrayList<>();
    //全部加工任务
    // 全部加工单数据
    // 全部明细
    /**
     * This holds all processing orders. The completion check reads this list.
     */
    // 全部加工单
    private ArrayList<Map<String, Object>> mAllProcessingOrders = new ArrayList<>();
    /**
     * This is an index into processingOrders. Negative values are treated as 0 when switching.
     */
    // 当前选中加工工单索引（默认0）
    // 选中的加工订单索引
    int selectedProcessingIndex = 0;
    /**
     * Main-looper handler whose pending image refresh runnable is removed in closeWeight.
     * cleanupResources drops all of its messages.
     */
    private Handler videohandler = new Handler(Looper.getMainLooper());
    /** 本 Fragment 的累计重量缓存 */
    /**
     * An empty updateweight counts as a previous weight of 0 in submitProcessingData.
     */
    // 上次提交重量
    private String updateweight = "";
    /**
     * Set while a showdia dialog is up and cleared by its dismiss listener or its buttons.
     * switchNext checks it so that automatic switching never stacks a second dialog.
     */
    private boolean isshowing = false;
    /**
     * Interval of the beep now running, or 0 when none runs. startBeep compares against it so a
     * repeated call with the same interval does nothing.
     */
    private long currentBeepIntervalMs = 0L;
    /**
     * Timestamp of the last accepted btnNextFeed click, used for its 5-second debounce.
     */
    private long btnNextFeedtime = 0L;
    // 跳变判断重量
    private double min_jump_amount = 10.0;
    // 最小跳变时间（秒）
    int min_jump_time = 3;
    int spread_interval = 0;
    /**
     * A value of 0 turns off the interval filter in submitCpjgBatch.
     */
    //间隔时间（秒）
    int sw_interval = 0;
    // 跳变阈值
    int Jumpamount = 20;
    // 上限校验、倒计时重置与自动切料的确认门
    private final L3AcceptanceGuard l3AcceptanceGuard = new L3AcceptanceGuard();
    // ============ 封装類引用 ============
    private final BigDeltaWindow bigDeltaWindow = new BigDeltaWindow();
    private final CountdownConfirmGate countdownConfirmGate = new CountdownConfirmGate();
    /** 自动确认网关 */
    private final AutoFeedSwitchGate autoFeedSwitchGate = new AutoFeedSwitchGate();
    /**
     * Field initialisers run in declaration order, so this reads Jumpamount as 20 and the
     * tolerance is fixed at 20.0. Later changes to Jumpamount do not reach the buffer.
     */
    // 投料与倒计时的重量簇追踪，容差至少 2.0
    private final WeightClusterBuffer weightClusterBuffer = new WeightClusterBuffer(Math.max(Jumpamount, 2.0));
    // 自动到点切料时确认的 END 重量
    private double autoSwitchConfirmedEndWeight = 0.0;
    /**
     * Highest weight written as PROCESS since the countdown started. At expiry the END weight is
     * capped at the larger of this value and the last submitted baseline.
     */
    private double countdownPeakWeight = 0.0;
    // 是否正在执行自动切料
    private boolean isAutoSwitching = false;
    // 倒计时启动标记（volatile 保证可见性）
    private volatile boolean countdownStarted = false;
    /**
     * 0 selects single-camera capture; 1, the default, is dual-camera.
     */
    // 默认为双摄
    private int isImageOne = 1;
    // 权重字段
    // 当前点进来的档次的重量
    private double cysl = 0.0;
    // 理论上料数量
    // 计划数量
    private double spsl = 0.0;
    // 已完成数量
    private double wcsl = 0.0;
    // 未完成数量
    private double wwcs = 0.0;
    /**
     * Server-side processed total of the selected row, loaded by resetShangliaoBaselineForFeed
     * together with the baseline.
     */
    private double jgzs = 0.0;
    /**
     * Sum of wcsl over the feeds already switched away from in the current diet order. It resets
     * to 0 when the previous mxid is not in the loaded list, and it feeds autoFeedSwitchGate's
     * cumulative target.
     */
    private double cumulativeActualInvested = 0.0;
    /** 下出状态 */
    // ---- 下料状态 XialiaoState ----
    /**
     * 下料状态：峰值跟踪、聚类峰值与完成标记。
     */
    private final XialiaoState xialiaoState = new XialiaoState();
    /**
     * Counts down-feed PROCESS inserts in updateWorkStatus. Every third insert triggers
     * flushXialiaoRecords and resets the count; order changes and completion also zero it.
     */
    private int testnum = 0;
    // 累计完成
    private String ljsl = "0.00";
    // LED 上次推送的秒数，同一秒内只推一次
    private int lastLedPushedSecond = -1;
    /**
     * Epoch time of the last booking attempt in updateOrderStatus or updateWorkStatus.
     */
    private long updatetime = 0L;
    /**
     * True when the row's jgtz equals "是". In switchNext this lets mode 1 switch straight to the
     * next feed instead of asking through showdia; its starting value is true.
     */
    private boolean jgtz = true;
    // ===== 本地状态 =====
    // 是否正在切换工单
    private boolean isSwitchingWorkOrder = false;
    // 趋势下降是否已确认
    private boolean trendFallConfirmed = false;
    private final WeightAcceptanceGate weightAcceptanceGate = new WeightAcceptanceGate();
    // 上料稳定性门禁
    /** 上料净重稳定性检测状态 */
    private final ShangliaoStabilityGate shangliaoStabilityGate = new ShangliaoStabilityGate();
    private long shangliaoSessionStartMs = 0L;
    // F4 跳变确认门
    private final F4ConfirmGate f4ConfirmGate = new F4ConfirmGate();
    /** 抬料倒计时状态门控 */
    private final MixingCountdownGate mixingCountdownGate = new MixingCountdownGate();
    private CountDownTimer mixingCountdownTimer = null;
    private Dialog mixingDialog = null;
    private TextView tvMixingCountdown = null;
    private TextView tvMixingInfo = null;
    private TextView tvMixingError = null;
    // 手动操作防抖
    // 用户手动切料标记
    private boolean manualActionPending = false;
    /**
     * While true, submitProcessingData only records the rejected weight.
     */
    // 完工锁：为 true 时不处理上料数据
    private boolean manualCompletionFrozen = false;
    /**
     * Declared volatile because it may be read off the UI thread.
     */
    // 本工单全部完成标志
    private volatile boolean iscyAll = false;
    /**
     * Set by completeAllShangliao or by submitRlxlData when every feed is done. Once true, frames
     * are treated as down-feed or post-completion readings instead of up-feed increments.
     */
    protected boolean isAllComple = false;
    private boolean isclearWeight = false;
    // ===== ProcessingFragment 自动下出状态 =====
    // 上料 | 下出
    private String pendingPhase = "\u4e0a\u6599";
    /**
     * This is reset to an empty string rather than null whenever the order changes.
     */
    // 最近记录的 mxid
    private String lastRecordedMxid = "";
    /**
     * mxid whose left-list djgs_disp was already replaced by the value settled from its START and
     * END records. It stops completeAllShangliao and a later switch from settling the same feed
     * twice.
     */
    private String settledMxid = null;
    private final ImageCaptureWindow imageCaptureWindow = new ImageCaptureWindow();
    // 图片上传状态
    /** 为 true 时，上料提交成功后图片仅标记，延后到下料闲时补传 */
    private boolean deferImageUploadAtCompletion = false;
    /**
     * Set when images were only marked instead of sent, by completion or by closing the capture
     * window. startXialiaoImageUploader only runs its retry loop while this is true.
     */
    private boolean imageUploadDeferred = false;
    /**
     * Guards the 5-second image retry loop so that only one copy runs. The loop clears it when it
     * stops.
     */
    private boolean xialiaoImageUploaderRunning = false;
    /**
     * Toggled by onExecuteClick; it only picks the button label and which branch the next click
     * takes.
     */
    private boolean isExecuting = false;
    private final List<Double> processngWeights = new ArrayList<>();

    /**
     * Assigned in onCreateView only after loadWorkOrders(null) has already been started. The
     * callbacks and the record writers check it for null before use.
     */
    private ProcessingWeightDao processingWeightDao;
    // DAO
    private ProcessingWorkOrderDao processingWorkOrderDao;
    private ProcessingOrderDao processingOrderDao;
    private static final boolean ADD_FEED_ENABLED = false;
    // 左侧：日粮单
    // 右侧：加工单
    private RecyclerView recyclerWorkOrders, recyclerProcessingOrders;

    /**
     * Pull-to-refresh reloads the current date's diet orders. Both load callbacks stop the
     * spinner.
     */
    private SwipeRefreshLayout swipeRefresh;

    //任务执行状态
    private String rlzt;

    // TTS
    private TtsUtil ttsUtil;
    /**
     * Read and cleared by showdia and switchNext right after they call onProcessingOrderSelected,
     * so it only reports on that one call.
     */
    private boolean vetoSwitch = false; // 切料被否决时置位

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_processing, container, false);
        apiService = TmrApiService.getInstance();

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            currentUser = activity.getCurrentUser();
        }

        // The panels and lists are built before loadWorkOrders runs, because its callback writes
        // into recyclerWorkOrders and the processing adapter.
        initTitleBar(root);
        initLeftPanel(root);
        initWeightPanel(root);
        initProcessingViews(root);
        setupRecyclerViews();
        loadWorkOrders(null);
        initTimer();
        initMixingDialog();
        initWeightAndVideo(root); // 用 BaseWeightFragment 封装
        // Every threshold below comes from the "tmr_settings" preferences as strings. Only
        // sw_interval is parsed inside a try block with a 0 fallback.
        SharedPreferences sp = requireContext().getSharedPreferences("tmr_settings", android.content.Context.MODE_PRIVATE);
        // The default "0" leaves the jump amount at 0 until it is configured;
        // initScaleTrendDetector raises it to at least 1.0 for its own thresholds.
        min_jump_amount=Double.parseDouble(sp.getString("min_jump_amount", "0"));
        // Clamped to at least 1 second. autoFeedSwitchGate.shouldSwitchNow compares elapsed
        // countdown seconds against it.
        min_jump_time = Math.max(Integer.parseInt(sp.getString("min_jump_time", "0")), 1);
        spread_interval = Integer.parseInt(sp.getString("spread_interval", "0"));
        /**切换间隔*/
        try {
            sw_interval = Integer.parseInt(sp.getString("sw_interval", "0"));
        } catch (NumberFormatException e) {
            sw_interval = 0;
        }
        // Jumpamount drives most tolerances below: jump detection, re-anchor thresholds, band
        // widths and cluster tolerance.
        Jumpamount = Integer.parseInt(sp.getString("jump_amount", "10"));//jumpamount成为聚类容差
        // The field initialiser built the buffer from the earlier value of 20, so the tolerance is
        // set again here. For example, jump_amount "1" gives max(1, 2.0) = 2.0 and "30" gives
        // 30.0.
        weightClusterBuffer.setTolerance(Math.max(Jumpamount, 2.0));
        // 0 selects single-camera capture and any other value dual-camera; uploadProcessingImages
        // and markImagesForBatch branch on it.
        isImageOne = Integer.parseInt(sp.getString("sw_image", "1"));
        processingWeightDao = new ProcessingWeightDao(requireContext());
        processingWorkOrderDao = new ProcessingWorkOrderDao(requireContext());
        processingOrderDao = new ProcessingOrderDao(requireContext());
        ttsUtil = TtsUtil.getInstance(requireContext());
        // Created last because it reads min_jump_amount, which is only loaded from preferences a
        // few lines above.
        initScaleTrendDetector();
        return root;
    }


    /**
     * 初始化称重趋势检测器
     */
    private void initScaleTrendDetector() {
        // With the default min_jump_amount of 0, mj becomes 1.0. That gives rise and fall step
        // thresholds of 0.5, a 10-sample rise totalling 10 and an 8-sample fall totalling 8.
        double mj = Math.max(min_jump_amount, 1.0);
        scaleTrendDetector = new ScaleTrendDetector(new ScaleTrendDetector.Listener() {
            @Override
            public void onTrendChanged(ScaleTrendDetector.Trend prev, ScaleTrendDetector.Trend current) {
            }

            @Override
            public void onContinuousRise(double weight, double prevWeight, double total) {
                // The rise callback is posted to handler, and the isAdded check drops it after
                // detach. It only moves the phase back from down-feed to up-feed; an up-feed phase
                // is left alone.
                handler.post(() -> {
                    if (!isAdded()) return;
                    // 连续上升时切回上料模式
                    if ("下料".equals(pendingPhase)) {
                        pendingPhase = "上料";
                        trendFallConfirmed = false;
                        VlcPlayerUtil.isDownInterval = false;
                        Log.i("BaseWeightFragment", "趋势持续上升，自动切回上料模式");
                    }
                });
            }

            @Override
            public void onContinuousFall(double weight, double prevWeight, double total) {
                handler.post(() -> {
                    if (!isAdded()) return;
                    // 连续下降且全部上料完成时进入下料模式
                    if ("上料".equals(pendingPhase) && isAllComple) {
                        pendingPhase = "下料";
                        trendFallConfirmed = true;
                        VlcPlayerUtil.isDownInterval = true;
                        xialiaoState.peak = Math.max(xialiaoState.peak, weight);
                        // 下料峰值取聚类后的共识峰值
                        Log.i("BaseWeightFragment", "fix#113 下料聚类窗(onContinuousFall): "
                                + WeightClusterUtil.describeCluster(xialiaoState.peakWeights, clusterTolerance()));
                        // The peak is the larger of the tracked peak and the clustered consensus
                        // peak of the collected peak frames. That peak becomes the down-feed start
                        // anchor.
                        double bestPeak = xialiaoState.consumeClusteredPeak(clusterTolerance());
                        xialiaoState.peak = Math.max(xialiaoState.peak, bestPeak);
                        // 锚定下料起点
                        if (anchorXialiaoStart(xialiaoState.peak, prevWeight)) {
                            xialiaoState.startAnchored = true;
                        }
                        // Any up-feed rows still waiting are uploaded as soon as the phase becomes
                        // down-feed.
                        flushPendingShangliao();
                        Log.i("BaseWeightFragment", "趋势持续下降，自动切入下料模式并提交上料记录");
                    }
                });
            }

            @Override
            public void onReset() {
                // Unlike the other callbacks this one is not posted; it clears the flag on
                // whatever thread runs the detector's reset.
                trendFallConfirmed = false;
            }
        });
        // 检测器阈值按最小跳变量换算
        scaleTrendDetector.setRiseThreshold(mj / 2.0);
        scaleTrendDetector.setRiseSamples(10);
        scaleTrendDetector.setRiseAmount(mj * 10);
        scaleTrendDetector.setFallThreshold(mj / 2.0);
        scaleTrendDetector.setFallSamples(8);
        scaleTrendDetector.setFallAmount(mj * 8);
    }


    private void initProcessingViews(View root) {//初始化投料管理视图

        recyclerWorkOrders = root.findViewById(R.id.recycler_work_orders);
        recyclerProcessingOrders = root.findViewById(R.id.recycler_processing_orders);
        swipeRefresh = root.findViewById(R.id.swipe_refresh);
        detailPanel = root.findViewById(R.id.detail_panel);

        tvDetailInfo = root.findViewById(R.id.tv_detail_info);
        ordertitle = root.findViewById(R.id.ordertitle);

        progressProcessing = root.findViewById(R.id.progress_processing);
        tvProcessingEmpty = root.findViewById(R.id.tv_processing_empty);
        // 勾选状态变化时重建加工列表显示
        mCbShowAll = root.findViewById(R.id.cb_show_all_processing);
        // Checked shows every processing row. Unchecked shows only rows whose djgs exceeds cysl.
        // Each toggle rebuilds the list, and the completion paths toggle it themselves.
        mCbShowAll.setOnCheckedChangeListener((v, c) -> rebuildProcessingDisplay());

        btnNextFeed = root.findViewById(R.id.btn_next_feed);
        totalweight = root.findViewById(R.id.totalweight);

        /**左侧工单详情*/
        tv_timer = root.findViewById(R.id.tv_timer);
        vDetailwwc = root.findViewById(R.id.v_detail_wwc);
        // 标题显示版本号，点击弹出信息对话框
        if (fragmenttitle != null) {
            // The title shows the app version, and tapping it opens the info dialog from the base
            // class.
            fragmenttitle.setText("v" + AppUpdater.getAppVersionName(requireActivity()));
            fragmenttitle.setOnClickListener(v -> showInfoDialog());
        }
        // Passing null keeps currentWorkDate, so a refresh reloads the date already shown.
        swipeRefresh.setOnRefreshListener(() -> loadWorkOrders(null));

        btnExecute.setOnClickListener(v -> onExecuteClick());
        btnFeedSwitch = root.findViewById(R.id.btn_feed_switch);
        btnFeedSwitch_l = root.findViewById(R.id.btn_feed_switch_l);
        if (btnFeedSwitch != null) btnFeedSwitch.setOnClickListener(v -> onFeedSwitchClick(1));
        if (btnFeedSwitch_l != null) btnFeedSwitch_l.setOnClickListener(v -> onFeedSwitchClick(0));

        if (btnOpenWorkOrderList != null) {
            // Flag 1 makes showWorkOrderListDialog refuse to open while the current diet order is
            // mixing, unloading, or has a started feed.
            btnOpenWorkOrderList.setOnClickListener(v -> showWorkOrderListDialog(1));
        }
        detailPanel.setVisibility(View.GONE);
        if (btnNextFeed!=null){
            // Debounce: a click at t = 10000 ms sets btnNextFeedtime, and a second click at 13000
            // ms is ignored because 3000 is not above 5000.
            btnNextFeed.setOnClickListener(v -> {
                if(DateUtil.getCurrentTimestamp()- btnNextFeedtime>5000) {
                    btnNextFeedtime=DateUtil.getCurrentTimestamp();
                    // 先关闭计时对话框
                    hideTimerDialog();
                    Log.d("BaseWeightFragment", "btnNextFeed:iscyAll=" + iscyAll);
                    // After up-feed is complete and down-feed has started, the button closes the
                    // whole diet order through postToClose. postToClose refuses while 50 kg or
                    // more is on the scale.
                    if (iscyAll && xialiaoState.started) {
                        // 搅拌完成后的下料完成
                        if (mixingDialog != null && mixingDialog.isShowing()) {
                            mixingDialog.dismiss();
                        }
                        if (pendingrlid != null && !pendingrlid.isEmpty()) {
                            postToClose();
                        }
                    } else {
                        // 标记为手动操作
                        manualActionPending = true;
                        // With a current feed, submitProcessingEnd books it as complete at the
                        // scale weight through the "close" form of updateOrderStatus. Without one,
                        // the diet order is closed instead.
                        if (pendingMxid != null && !pendingMxid.isEmpty()) {
                            // 正常上料流程手动完成
                            submitProcessingEnd();
                        } else {
                            // 下料阶段点击事件
                            if (mixingDialog != null && mixingDialog.isShowing()) {
                                mixingDialog.dismiss();
                            }
                            if (pendingrlid != null && !pendingrlid.isEmpty()) {
                                postToClose();
                            }
                        }
                    }
                }
            });
        }
    }

    public void onExecuteClick() {
        // The stop branch only restores the label and clears the flag; it calls nothing that stops
        // weight reading.
        if (isExecuting) {
            // 点击"完成执行"：恢复按钮文字
            btnExecute.setText("开始执行");
            isExecuting=false;
        } else {
            // 点击"开始执行"：切换按钮文字并执行第一个加工列表
            Map<String, Object> currentOrder = (processingOrders != null && selectedProcessingIndex >= 0 && selectedProcessingIndex < processingOrders.size())
                    ? processingOrders.get(selectedProcessingIndex) : null;
            if (currentOrder == null) {
                Toast.makeText(requireContext(), "暂无加工工单", Toast.LENGTH_SHORT).show();
                return;
            }

            // 验证加工单ID
            String mxidStr = currentOrder.get("mxid") != null ? currentOrder.get("mxid").toString() : "";
            if (mxidStr.isEmpty()) {
                Toast.makeText(requireContext(), "加工单ID无效", Toast.LENGTH_SHORT).show();
                return;
            }

            // 验证用户
            if (currentUser == null) {
                Toast.makeText(requireContext(), "用户未登录", Toast.LENGTH_SHORT).show();
                return;
            }

            btnExecute.setText("完成执行");
            isExecuting=true;
            startWeightReadingOnPanel(currentUser);
        }
    }
    private void startWeightReadingOnPanel(User user) {
        if (processingOrders == null || processingOrders.isEmpty()) {
            Toast.makeText(requireContext(), "暂无料单", Toast.LENGTH_SHORT).show();
            return;
        }
        // Scans every row. The first row with djgs above 0 and jgzt 0 wins and ends the scan. Rows
        // with djgs above 0 but another jgzt are remembered, and the last one is kept. For
        // example, djgs [0, 5, 8] with jgzt [1, 1, 1] selects index 2, and jgzt [0, 1, 0] with
        // djgs [5, 3, 2] selects 0. With no positive djgs the index stays 0.
        selectedProcessingIndex = 0;
        for (int i = 0; i < processingOrders.size(); i++) {
            if(MapSafeUtil.dbl(processingOrders.get(i).get("djgs"))>0){
                if(MapSafeUtil.dbl(processingOrders.get(i).get("jgzt"))==0){
                    selectedProcessingIndex=i;
                    break;
                }else{
                    selectedProcessingIndex=i;
                }

            }
        }


        if (selectedProcessingIndex >= 0 && selectedProcessingIndex < processingOrders.size()) {

            onProcessingOrderSelected(processingOrders.get(selectedProcessingIndex));
        } else {
            selectedProcessingIndex=0;
            onProcessingOrderSelected(processingOrders.get(0));
        }
        // 更新适配器的选中位置，确保默认选中项高亮显示
        if (processingAdapter != null) {
            processingAdapter.setSelectedPosition(selectedProcessingIndex);
        }

        Map<String, Object> selectedOrder = processingOrders.get(selectedProcessingIndex);
        pendingMxid = selectedOrder.get("mxid") != null ? selectedOrder.get("mxid").toString() : "";
        pendingrlid = selectedOrder.get("rlid") != null ? selectedOrder.get("rlid").toString() : "";
        // spsl of the chosen row becomes the auto-submit target weight. A missing spsl leaves
        // targetWeight and isAutoSubmitEnabled as they were, and an unparsable one sets 0 and
        // disables auto-submit.
        String targetWeightStr = selectedOrder.get("spsl") != null ? selectedOrder.get("spsl").toString() : "";

        if (pendingMxid.isEmpty()) {
            Toast.makeText(requireContext(), "工单ID无效", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!targetWeightStr.isEmpty()) {
            try {
                targetWeight = Double.parseDouble(targetWeightStr.trim());
                isAutoSubmitEnabled = true;
            } catch (NumberFormatException e) {
                targetWeight = 0;
                isAutoSubmitEnabled = false;
            }
        }

        // Reading starts on weightHandler's thread, not on the UI handler used by most other
        // methods here.
        weightHandler.post(() -> {
            startWeightReading();
        });
    }

    @Override
    protected void updateWeightDisplay(String value) {
        // With no processing rows, the frame is dropped before currentWeight is updated.
        if(processingOrders==null||processingOrders.size()==0){
            return;
        }
        // The raw frame is stored first. The countdown tick, submitProcessingEnd, postToClose and
        // several guards read currentWeight instead of the gated value.
        currentWeight = value;
        if (tvWeight != null && NumberUtil.isNumeric(currentWeight)) {
            {   //实时更新
                tvDetailbc.setText(currentWeight);
                try{
                    // Every numeric frame enters the cluster buffer before any gate runs, so
                    // clusteredOrRaw sees the full stream even when the frame is rejected later.
                    weightClusterBuffer.feed(Double.parseDouble(currentWeight)) ;
                }catch (Exception ignored){}
                // After down-feed completes, frames only update the display and LED and the button
                // is hidden. Nothing is booked any more.
                if(xialiaoState.completed){
                    tvDetailbc.setText(currentWeight);
                    if(btnNextFeed !=null){
                        btnNextFeed.setVisibility(View.GONE);
                    }
                    if(ordertitle !=null){
                        LedEND(currentWeight,"下料完成",ordertitle.getText().toString().trim());
                    }
                    return ;
                }
                // During the mixing countdown, a frame the gate classifies as anything other than
                // 1 is stored as a 搅拌 record and stops here. The first class-1 frame (the log
                // treats it as a clear drop) moves the order into down-feed waiting.
                if (mixingCountdownGate.active) {
                    double w;
                    try { w = Double.parseDouble(currentWeight); } catch (Exception e) { w = 0; }
                    int mixClass = mixingCountdownGate.classifyFrame(w, Jumpamount);
                    if (mixClass != 1) {
                        try { recordRejectedMixingWeight(w); } catch (Exception ignore) {}
                        return;
                    }
                    if (!xialiaoState.started) {
                        Log.i("BaseWeightFragment",
                                "搅拌期间重量显著下降(" + String.format("%.2f", mixingCountdownGate.startWeight)
                                        + " → " + String.format("%.2f", w) + "), 转下料状态");
                        xialiaoState.started = true;
                        xialiaoState.waitingDisplay = true;
                    }
                }
                double weight = Double.parseDouble(value);
                // Uses the tolerance check: a row counts as done once djgs is at most cysl, even
                // though the priority check used elsewhere still waits for djgs to reach 0.
                boolean wwcsflg = isAllOrdersCompleted(false);
                {

                    Boolean allOrdersBox = wwcsflg;

                    // While the countdown runs, or is marked as started, the timer tick does all
                    // booking. This method does nothing more for the frame.
                    if (timerUtils != null && (timerUtils.isRunning()||countdownStarted)) {
                        return;
                    }
                    double cumulativeWeight = this.wcsl;
                    double expected = this.spsl;
                    boolean pumpStopReached;
                    // Near-target test. With spsl 500, cysl 5 and Jumpamount 20, wcsl 481 gives
                    // 481 + 20 >= 500, which is true. wcsl 470 is false on both tests. Near the
                    // target the big-delta check below is skipped.
                    if(cumulativeWeight>=expected-cysl||cumulativeWeight+Jumpamount>=expected){
                        pumpStopReached = true;
                    }else{
                        pumpStopReached = false;
                    }
                    // The big-delta window only guards up-feed frames of an unfinished feed that
                    // still has weight left and is not near its target.
                    if (!isAllComple && !allOrdersBox && wwcs > 0.0 && "上料".equals(pendingPhase)  && !pumpStopReached) {
                        double newW = Math.max(0.0, weight);
                        double prevW = (updateweight != null && !updateweight.isEmpty())
                                ? Double.parseDouble(updateweight) : 0.0;

                        // While the window is confirming, a frame that leaves it unresolved stops
                        // here. A frame that resolves it by confirming, rejecting, recovering or
                        // timing out carries on through the rest of this method.
                        if (bigDeltaWindow.bigDeltaConfirming) {
                            if (!feedBigDeltaWindow(newW)) {
                                return;
                            }

                        } else {
                            // 跳变过大时先开窗确认，不直接接受
                            double delta = Math.abs(newW - prevW);
                            boolean accumulated = (wcsl + delta) >= spsl;
                            double sanityBound = l3AcceptanceGuard.computeWeightSanityBound(Jumpamount, spsl);
                            boolean exceedsSanityBound = !accumulated ? false : delta >= sanityBound;
                            boolean impossibleDelta = delta > wwcs;
                            boolean bounceReject = !exceedsSanityBound ? false : prevW > 0.0;
                            if (!accumulated && impossibleDelta) {
                                openBigDeltaWindow(newW, prevW, false);
                                return;
                            } else if (bounceReject) {
                                openBigDeltaWindow(newW, prevW, true);
                                return;
                            }
                        }
                    }

                    // L3 smart-reanchor
                    if ( !isAllComple && !wwcsflg
                        && reanchorShangliaoBaseline(weight)) {
                        handleReanchorShangliao(Math.max(0.0, weight));
                    }
                    double currentWeightvlue = Math.max(0.0, Double.parseDouble(currentWeight.isEmpty() ? "0" : currentWeight));
                    // The gate may replace the frame with its cluster value. All booking and
                    // display below use this value; only the raw-weight branches use
                    // currentWeight.
                    currentWeightvlue = weightAcceptanceGate.feedCluster(currentWeightvlue, spsl, Jumpamount, isAllComple, iscyAll, pendingPhase);

                    {
                        double displayLogicValue;
                        if (timerUtils != null && timerUtils.isRunning()) {
                            displayLogicValue = clusteredOrRaw(currentWeightvlue);
                        } else {
                            displayLogicValue = currentWeightvlue;
                        }
                        // Completed display. The status starts from the diet order's rlzt, or
                        // "上料完成" when no row is selected. "下料中" becomes "下料等待". Once down-feed has
                        // started, "搅拌中", empty and "上料完成" show as "下料中"; before that, "搅拌中" and
                        // empty show as "上料完成". The waiting flag overrides all of these with
                        // "下料等待".
                        if ((isAllComple || allOrdersBox) && !shangliaoStabilityGate.pending) {
                            rlzt = "上料完成";
                            Map<String, Object> selectedOrder = MapSafeUtil.safeGet(workOrders, selectedWorkOrderIndex);
                            if (selectedOrder != null) {
                                rlzt = MapSafeUtil.str(selectedOrder.get("rlzt"));
                            } else if (selectedWorkOrder != null && selectedWorkOrder.size() > 0) {
                                rlzt = MapSafeUtil.str(selectedWorkOrder.get("rlzt"));
                            }
                            if ("下料中".equals(rlzt)) {
                                rlzt = "下料等待";
                            }
                            if (xialiaoState.started) {
                                if ("搅拌中".equals(rlzt) || "".equals(rlzt) || "上料完成".equals(rlzt)) {
                                    rlzt = "下料中";
                                }
                            } else {
                                if ("搅拌中".equals(rlzt)) {
                                    rlzt = "上料完成";
                                }
                                if ("".equals(rlzt)) {
                                    rlzt = "上料完成";
                                }
                            }
                            if (xialiaoState.waitingDisplay) {
                                rlzt = "下料等待";
                            }
                            tvWeight.setText(rlzt);
                            tvDetailnsmc.setText(ordertitle.getText().toString().trim());
                            if (selectedOrder != null) {
                                double jhsl = MapSafeUtil.dbl(selectedOrder.get("jhsl"));
                                tvDetailrw.setText(String.format("%.2f", jhsl));
                                // The next button is visible while waiting for down-feed, or
                                // before down-feed starts on a mixing or blank order. Otherwise it
                                // is hidden.
                                if (xialiaoState.waitingDisplay) {
                                    btnNextFeed.setVisibility(View.VISIBLE);
                                } else if (MapSafeUtil.eq(selectedOrder.get("rlzt"), "搅拌中") || MapSafeUtil.eq(selectedOrder.get("rlzt"), "")) {
                                    if (xialiaoState.started) {
                                        btnNextFeed.setVisibility(View.GONE);
                                    } else {
                                        btnNextFeed.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    btnNextFeed.setVisibility(View.GONE);
                                }
                            }
                            Map<String, Object> selectedOrder1 = MapSafeUtil.safeLast(mAllProcessingOrders);
                            if (selectedOrder1 != null) {
                                tvDetailslmc.setText(MapSafeUtil.str(selectedOrder1.get("jgzs")));
                            }
                            // Unloaded weight: weight_sc minus the current reading. For example,
                            // 800 kg at completion and 650 kg now shows 150.00.
                            double lostWeight = weight_sc - Double.parseDouble(currentWeight.isEmpty() ? "0" : currentWeight);
                            tvDetailslwc.setText(String.format("%.2f", lostWeight));
                            double currentKg = Double.parseDouble(currentWeight.isEmpty() ? "0" : currentWeight);
                            vdetailwc.setVisibility(View.GONE);
                            if (mCbShowAll != null && !mCbShowAll.isChecked()) {
                                mCbShowAll.setChecked(true);
                            }
                            // Before down-feed starts, a scale at or below 50 kg pushes the
                            // priority LED line with the completed text, and heavier loads push
                            // the status text. After down-feed starts, the status line is pushed
                            // until completion.
                            if (!xialiaoState.started) {
                                if (currentKg <= 50) {
                                    LedENDPriority(currentWeight, "下料完成", ordertitle.getText().toString().trim());
                                } else {
                                    LedEND(value, tvWeight.getText().toString().trim(), ordertitle.getText().toString().trim());
                                }
                            } else if (!xialiaoState.completed) {
                                LedEND(value, tvWeight.getText().toString().trim(), ordertitle.getText().toString().trim());
                            }
                        } else {
                            // Unfinished orders show the remaining amount of the current feed,
                            // computed from the gated weight against the baseline.
                            double remainingDisplay = computeRemainingDisplay(displayLogicValue);
                            tvWeight.setText(String.format("%.2f", remainingDisplay));
                            btnNextFeed.setVisibility(View.VISIBLE);
                            if (updateweight.isEmpty()) updateweight = "0";
                            vDetailwwc.setText("累计重量");
                            Ledpush(tvWeight.getText().toString().trim(), ljsl);
                        }
                        {

                            if (timerUtils != null && timerUtils.isRunning()) {
                                countdownConfirmGate.feedCountdownWeight(currentWeightvlue, 5);
                            }
                            // Frames after all feeding is done but still in the up-feed phase feed
                            // the peak tracker. The down-feed anchor later comes from that peak.
                            if ((isAllComple||iscyAll)&&"上料".equals(pendingPhase)){
                                xialiaoState.feedPeakWeight(currentWeightvlue, clusterTolerance(), 5);
                            }
                            if (scaleTrendDetector != null) {
                                scaleTrendDetector.feed(currentWeightvlue);
                            }

                            // Stability gate results: 2 completes up-feed at once and ends the
                            // frame; 1 refreshes the remaining display and then completes; any
                            // other value only stores the reading for the next comparison.
                            if (shangliaoStabilityGate.pending) {
                                int stabResult = shangliaoStabilityGate.feed(currentWeightvlue, Jumpamount, 5);
                                if (stabResult == 2) {
                                    completeAllShangliao();
                                    return;
                                }
                                shangliaoStabilityGate.lastReading = currentWeightvlue;
                                double remainingDisplay = computeRemainingDisplay(displayLogicValue);
                                tvWeight.setText(String.format("%.2f", remainingDisplay));
                                if (stabResult == 1) {
                                    completeAllShangliao();
                                }
                            }
                            // Pushes remaining, done and outstanding into the row map and
                            // refreshes that row with the "djgs_sync" payload.
                            if (!isAllComple) {
                                double remainingDisplay = computeRemainingDisplay(displayLogicValue);
                                Map<String, Object> detailOrder = MapSafeUtil.safeGet(processingOrders, selectedProcessingIndex);
                                if (detailOrder != null) {
                                    detailOrder.put("djgs_disp", remainingDisplay);
                                    detailOrder.put("wcsl", wcsl);
                                    detailOrder.put("wwcs", wwcs);
                                    notifyProcessingOrderChanged(selectedProcessingIndex, "djgs_sync");
                                }
                                if (!allOrdersBox) {
                                    tvWeight.setText(String.format("%.2f", remainingDisplay));
                                    Ledpush(tvWeight.getText().toString().trim(), ljsl);
                                }
                            }
                            Map<String, Object> rowOrder = MapSafeUtil.safeGet(workOrders, selectedWorkOrderIndex);
                            // The whole condition reduces to: the diet-order list is non-null and
                            // non-empty, and the selected row is missing or not in "待撒料". A
                            // selected "待撒料" row goes to the status display at the end instead.
                            if (workOrders != null && (workOrders == null || workOrders.size() != 0) && (workOrders.size() <= 0 || rowOrder == null || !MapSafeUtil.eq(rowOrder.get("rlzt"), "待撒料"))) {
                                // Readings of 0.5 kg or less count as an empty scale and go to the
                                // close check in the else branch.
                                if (currentWeightvlue > 0.5) {
                                    String reg = updateweight.isEmpty() ? "0" : updateweight;
                                    double previousWeight = Double.parseDouble(reg);
                                    if (!isAllComple && (currentWeightvlue - previousWeight > 0)) {
                                        // A jump is a rise larger than max(Jumpamount, 2.0). With
                                        // Jumpamount 10 and a last submission of 200, a reading of
                                        // 215 is a jump and 205 is an ordinary rise.
                                        boolean jumpChange = currentWeightvlue - previousWeight > Math.max(Jumpamount, 2.0);

                                        if ("上料".equals(pendingPhase)&& jumpChange) {
                                            // r22 is the rise since the session's physical
                                            // reference, or the raw reading when no reference
                                            // exists. The F4 gate is told a completing jump is
                                            // expected when r22 reaches spsl - max(cysl, 1) and
                                            // the tare is not marked obscured.
                                            double r22 = autoFeedSwitchGate.f93PhysRef > 0.0?(currentWeightvlue - autoFeedSwitchGate.f93PhysRef):currentWeightvlue;
                                            boolean expectedR22 = !autoFeedSwitchGate.f93TareObscured && (r22 >= (spsl - Math.max(cysl, 1.0)));
                                            // F4 outcomes: 1 opens a candidate, 2 and 3 keep
                                            // waiting, 4 accepts the confirmed level, and 5 drops
                                            // a transient. Each of these ends the frame. Outcome
                                            // 6, or any other value, falls through so the current
                                            // reading is booked as an ordinary rise below.
                                            int f4Result = f4ConfirmGate.feed(currentWeightvlue, previousWeight, Jumpamount, expectedR22,
                                                    System.currentTimeMillis(), getWeightFrameSeq());
                                            if (f4Result == 1) {
                                                Log.i("BaseWeightFragment",
                                                        "F4 上升跳变候选: level=" + String.format("%.2f", f4ConfirmGate.candidate)
                                                                + " lastSubmit=" + String.format("%.2f", previousWeight)
                                                                + " (须2帧同水平确认, tol=" + String.format("%.2f", Math.max(Jumpamount / 4.0, 2.0)) + ")");
                                                return;
                                            } else if (f4Result == 2) {
                                                return;
                                            } else if (f4Result == 3) {
                                                return;
                                            } else if (f4Result == 4) {
                                                double confirmed = f4ConfirmGate.acceptedValue;
                                                Log.i("BaseWeightFragment",
                                                        "F4 跳变确认接受: " + String.format("%.2f", confirmed)
                                                                + " lastSubmit=" + String.format("%.2f", previousWeight));
                                                if (timerUtils != null && timerUtils.isRunning()) {
                                                    long nowCd = System.currentTimeMillis();
                                                    if (nowCd - countdownConfirmGate.lastCountdownResetMs >= 2000L) {
                                                        timerUtils.reset();
                                                        countdownConfirmGate.lastCountdownResetMs = nowCd;
                                                        countdownConfirmGate.countdownBaselineWeight = confirmed;
                                                    }
                                                }
                                                submitProcessingData(String.format("%.2f", confirmed));
                                                return;
                                            } else if (f4Result == 5) {
                                                Log.w("BaseWeightFragment",
                                                        "F4 跳变暂态丢弃: candidate=" + String.format("%.2f", f4ConfirmGate.lastDiscardedCandidate)
                                                                + " cur=" + String.format("%.2f", currentWeightvlue));
                                                return;
                                            } else if (f4Result == 6) {
                                                Log.w("BaseWeightFragment",
                                                        "F4 候选废弃(读数回基线): candidate=" + String.format("%.2f", f4ConfirmGate.lastDiscardedCandidate)
                                                                + " cur=" + String.format("%.2f", currentWeightvlue));
                                            }
                                        } else {
                                            // A rise that is not an up-feed jump clears any open
                                            // F4 candidate, so an old candidate cannot confirm
                                            // against later frames.
                                            f4ConfirmGate.reset();
                                        }


                                        if (timerUtils != null && timerUtils.isRunning()) {
                                            if (countdownConfirmGate.isCountdownGenuineRise(5, Jumpamount, min_jump_amount)) {
                                                long nowCd = System.currentTimeMillis();
                                                if (nowCd - countdownConfirmGate.lastCountdownResetMs >= 2000L) {
                                                    timerUtils.reset();
                                                    countdownConfirmGate.lastCountdownResetMs = nowCd;
                                                    countdownConfirmGate.countdownBaselineWeight = currentWeightvlue;
                                                }
                                            }
                                        }
                                        // Ordinary rises go straight to submitProcessingData. That
                                        // method may start the countdown and then books the
                                        // increment.
                                        submitProcessingData(String.format("%.2f", currentWeightvlue));
                                    } else if ((isAllComple||iscyAll) && !shangliaoStabilityGate.pending) {
                                        if (currentWeightvlue - previousWeight > 0) {
                                            Map<String, Object> detailOrder = null;
                                            detailOrder = MapSafeUtil.safeGet(processingOrders, selectedProcessingIndex);
                                            if (!isAllComple) {
                                                if (detailOrder != null) {
                                                    tvDetailnsmc.setText(MapSafeUtil.str(detailOrder.get("spmc")));
                                                }
                                            }
                                            submitProcessingData(String.format("%.2f", currentWeightvlue));
                                            if (!isAllComple && wwcs > 0.0 && wcsl < spsl) {
                                                updateweight = String.format("%.2f", currentWeightvlue);
                                            }
                                            if (!isAllComple) recordRejectedXialiaoWeight(currentWeightvlue);
                                            return;
                                        }
                                        // With no baseline, the drop is measured from the reading
                                        // plus 0.01. That cannot exceed the jump threshold, so no
                                        // down-feed reading is sent.
                                        if (updateweight.isEmpty()) {
                                            previousWeight = currentWeightvlue + 0.01;
                                        }
                                        tvDetailnsmc.setText(ordertitle.getText().toString().trim());
                                        Map<String, Object> selectedOrder1 = MapSafeUtil.safeLast(mAllProcessingOrders);
                                        if (selectedOrder1 != null) {
                                            tvDetailslmc.setText(MapSafeUtil.str(selectedOrder1.get("jgzs")));
                                        }
                                        // A drop of more than max(Jumpamount, 2.0) below the last
                                        // baseline is sent as a down-feed reading. submitRlxlData
                                        // also switches the phase and anchors the start.
                                        if (previousWeight - currentWeightvlue > Math.max(Jumpamount, 2.0)) {
                                            submitRlxlData(String.format("%.2f", currentWeightvlue));
                                        }

                                        // Auto-close: once the reading is at or below 20% of the
                                        // peak (200 kg for a 1000 kg peak), five consecutive
                                        // frames within max(Jumpamount / 2, 2.0) of each other
                                        // close the down-feed.
                                        if (isAllComple && xialiaoState.peak> 0 && currentWeightvlue <= xialiaoState.peak * 0.2) {
                                            double sTol = Math.max(Jumpamount / 2.0, 2.0);
                                            boolean sameBand = Math.abs(currentWeightvlue - xialiaoState.lastReading) <= sTol;
                                            xialiaoState.lastReading = currentWeightvlue;
                                            if (sameBand) xialiaoState.stableCount++;
                                            else xialiaoState.stableCount = 0;
                                            if (xialiaoState.stableCount >= 5) {
                                                submitRlxlData("close");
                                            }
                                        }
                                    } else {
                                        // A non-rising up-feed frame goes to the L3 guard. A
                                        // result of 1 moves the baseline and weight_sc to the
                                        // level the guard anchored and marks the tare as obscured
                                        // for the auto-switch checks.
                                        if ( !isAllComple && !iscyAll && "上料".equals(pendingPhase) && currentWeightvlue > 0) {
                                            double stripRef = updateweight.isEmpty() ? 0.0
                                                    : Double.parseDouble(updateweight);
                                            int blk = l3AcceptanceGuard.feedGateBlocked(currentWeightvlue, stripRef);
                                            if (blk == 1) {
                                                updateweight = String.format("%.2f", l3AcceptanceGuard.anchoredLevel);
                                                weight_sc = l3AcceptanceGuard.anchoredLevel;
                                                autoFeedSwitchGate.markTareObscured();
                                                Log.w("BaseWeightFragment",
                                                        "gate 阻塞自愈重锚: "
                                                                + String.format("%.2f", stripRef)
                                                                + " -> " + String.format("%.2f", l3AcceptanceGuard.anchoredLevel)
                                                                + " (被拒帧=8)");
                                            }
                                        }
                                        // Every non-rising frame in this branch, whether or not
                                        // the baseline moved, is stored through
                                        // recordRejectedShangliaoWeight.
                                        recordRejectedShangliaoWeight(currentWeightvlue);
                                    }
                                } else {
                                    // 秤近乎清空时，下料阶段提交读数并判断是否可自动关闭
                                    if (isAllComple) {
                                        // On an emptied scale after completion, a down-feed phase
                                        // sends the reading. ProcessingRecordUtil.canAutoClose
                                        // then decides from phase, unsent down-feed rows and the
                                        // confirmed fall whether to close.
                                        boolean isXialiaoPhase = "下料".equals(pendingPhase);
                                        boolean hasUnuploaded = processingWeightDao != null && pendingrlid != null && !pendingrlid.isEmpty()
                                                && !processingWeightDao.getUnuploadedByRlidAndPhase(pendingrlid, "下料").isEmpty();
                                        if (isXialiaoPhase) {
                                            submitRlxlData(String.format("%.2f", currentWeightvlue));
                                        }
                                        if (ProcessingRecordUtil.canAutoClose(isXialiaoPhase, hasUnuploaded, trendFallConfirmed)) {
                                            submitRlxlData("close");
                                        }
                                    }
                                    return;
                                }
                                Log.i("BaseWeightFragment", "重量更新: " + currentWeightvlue);
                            } else if (workOrders != null && workOrders.size() > 0) {
                                // Reached only for a selected diet order in "待撒料". The status text
                                // replaces the weight both on screen and on the LED.
                                String currentStatus = MapSafeUtil.str(rowOrder.get("rlzt"));
                                tvDetailnsmc.setText(ordertitle.getText().toString().trim());
                                tvWeight.setText(currentStatus);
                                rlzt = currentStatus;
                                LedEND(value, currentStatus, ordertitle.getText().toString().trim());

                            }
                        }
                    }
                }
            }
        }
    }

    private void setupRecyclerViews() {
        // 左侧日粮单
        recyclerWorkOrders.setLayoutManager(new LinearLayoutManager(requireContext()));
        leftAdapter = new WorkOrderAdapter(workOrders);
        recyclerWorkOrders.setAdapter(leftAdapter);
        leftAdapter.setOnItemClickListener(item -> {
            // indexOf compares maps by equals, so two rows with identical content resolve to the
            // first one.
            int clickedPos = workOrders.indexOf(item);
            onWorkOrderSelected(item);
            if (leftAdapter != null && clickedPos >= 0) {
                leftAdapter.setSelectedPosition(clickedPos);
            }
        });

        // 右侧加工单
        LinearLayoutManager loadgxLayoutManager = new LinearLayoutManager(requireContext());
        loadgxLayoutManager.setItemPrefetchEnabled(false);
        recyclerProcessingOrders.setLayoutManager(loadgxLayoutManager);
        processingAdapter = new ProcessingOrderAdapter(processingOrders);
        recyclerProcessingOrders.setAdapter(processingAdapter);

        // 添加点击事件
        processingAdapter.setOnItemClickListener(order -> {
            // 获取jgzt（缺省为1）
            String leftjgzt = "1";
            Object jgztObj = order.get("jgzt");
            if (jgztObj != null) {
                leftjgzt = jgztObj.toString();
            }
            if (mCbShowAll.isChecked() == false) {
                return;  // 未开启手动配置不能使用
            }
            // 只在jgzt为0且djgs>cysl时显示对话框
            if (MapSafeUtil.dbl(leftjgzt) == 0
                    && !(MapSafeUtil.dbl(order.get("djgs")) <= MapSafeUtil.dbl(order.get("cysl")))) {
                showdia(order);
            } else {
                ToastUtil.showShort(requireContext(), "禁止操作", 24.0F);
            }
        });
    }

    /**
     * 加载日粮单（工单）
     */
    private void loadWorkOrders() {
        loadWorkOrders(null);
    }

    /**
     * 加载工单（支持指定日期参数）
     */
    private void loadWorkOrders(String required) {
        // An explicit date replaces currentWorkDate. A null argument keeps the current date, or
        // uses today when none is set yet.
        if(required != null) {
            currentWorkDate = required;
        }else if(required == null && currentWorkDate == null){
            currentWorkDate = DateUtil.getTodayString();
        }

        // 防日期竞态：记录请求发起时所属日期，回调时比对当前日期，防旧请求数据覆盖新日期
        final String requestedDate = currentWorkDate;
        apiService.getWorkOrders(currentWorkDate, new TmrApiService.ApiWorkOrdersCallback<ArrayList<Map<String, Object>>>() {
            @Override
            public void onSuccess(ArrayList<Map<String, Object>> list) {
                // 把后端返回的日粮单写入本地库
                if (processingWorkOrderDao != null && list != null && !list.isEmpty()) {
                    // Saved on the callback's own thread before the UI work is posted, so a later
                    // offline load of that date can use loadByDate.
                    processingWorkOrderDao.saveAll(list);
                }
                handler.post(() -> {
                    if (!isAdded()) return;
                    swipeRefresh.setRefreshing(false);
                    // A reply for a date that is no longer current goes to the stale branch below,
                    // so it cannot overwrite the orders of the date picked since.
                    if (list != null && !list.isEmpty() && requestedDate.equals(currentWorkDate)) {
                        workOrders.clear();
                        workOrders.addAll(list);
                        recyclerWorkOrders.getAdapter().notifyDataSetChanged();

                        // 加工单为空时清零累计重量
                        if (processingOrders == null || processingOrders.isEmpty()) {
                            // Without processing rows, weight_sc and the baseline are zeroed so
                            // leftover weight from an earlier diet order is not used.
                            weight_sc = 0.00;
                            updateweight = "";
                        }

                        // 注册关闭请求监听器：收到关闭请求时自动点击下一批按钮
                        if (ledPushManager != null) {
                            // Returning true tells the LED manager the close request was taken.
                            // The click itself is posted so it runs on the UI handler.
                            ledPushManager.setOnCloseRequestListener(() -> {
                                if (!isAdded() || btnNextFeed == null) return false;
                                handler.post(() -> btnNextFeed.performClick());
                                return true;
                            });
                        }
                        startLanBroadcastService();

                        // 更新当前工单（选中项越界时取第一条）
                        if (!workOrders.isEmpty()) {
                            // Keeps the previously selected position when it still fits the new
                            // list, and falls back to row 0 otherwise.
                            int targetPos = (selectedWorkOrderIndex >= 0 && selectedWorkOrderIndex < workOrders.size())
                                    ? selectedWorkOrderIndex : 0;
                            updateCurrentWorkOrder(workOrders.get(targetPos));
                        }
                    } else {
                        // 防日期竞态：回调时比对当前日期，过时日期丢弃不清空 UI
                        if (requestedDate != null && requestedDate.equals(currentWorkDate)) {
                            LogUtil.c("BaseWeightFragment", "loadWorkOrders-PROCCESSING: 该日期无数据, 清空旧工单, date=" + currentWorkDate);
                            workOrders.clear();
                            recyclerWorkOrders.getAdapter().notifyDataSetChanged();
                            processingOrders.clear();
                            mAllProcessingOrders.clear();
                            if (processingAdapter != null) {
                                processingAdapter.notifyDataSetChanged();
                            }
                            pendingrlid = null;
                            pendingMxid = null;
                        } else {
                            LogUtil.c("BaseWeightFragment", "loadWorkOrders-PROCCESSING: 响应过时(请求="+requestedDate+" 当前="+currentWorkDate+"), 保留本地数据");
                        }
                    }
                    // With no processing rows loaded, which is the case on first start, the
                    // diet-order dialog opens (flag 0 skips the mixing check) so one can be
                    // chosen.
                    if (processingOrders != null && !processingOrders.isEmpty()) {
                        if (workOrderListDialog != null && workOrderListDialog.isShowing()) {
                            refreshWorkOrderListDialog();
                        }
                    } else{
                        if ((workOrderListDialog != null && workOrderListDialog.isShowing())) {
                            // 列表为空但弹窗开着 → 刷新弹窗
                            refreshWorkOrderListDialog();
                        } else {
                            // 弹窗没开 → 显示日粮单列表弹窗
                            showWorkOrderListDialog(0);
                        }
                    }

                });
            }

            @Override
            public void onError(String error) {
                handler.post(() -> {
                    if (!isAdded()) return;
                    swipeRefresh.setRefreshing(false);
                    LogUtil.c("BaseWeightFragment", "loadWorkOrders-PROCCESSING失败: " + error);

                    // The offline fallback reads the cached rows for currentWorkDate at the time
                    // the error arrives, not the date captured at request time.
                    ArrayList<Map<String, Object>> fallback = processingWorkOrderDao != null
                            ? processingWorkOrderDao.loadByDate(currentWorkDate)
                            : new ArrayList<Map<String, Object>>();
                    if (!fallback.isEmpty()) {
                        // 有当日缓存：显示缓存数据
                        workOrders.clear();
                        workOrders.addAll(fallback);
                        recyclerWorkOrders.getAdapter().notifyDataSetChanged();

                        refreshWorkOrderListDialog();
                        // 更新当前工单（选中项越界时取第一条）
                        if (!workOrders.isEmpty()) {
                            int targetPos = (selectedWorkOrderIndex >= 0 && selectedWorkOrderIndex < workOrders.size())
                                    ? selectedWorkOrderIndex : 0;
                            updateCurrentWorkOrder(workOrders.get(targetPos));
                        }
                        ToastUtil.showLong(requireContext(), "离线模式·显示缓存数据", 24.0F);
                    } else {
                        workOrders.clear();
                        recyclerWorkOrders.getAdapter().notifyDataSetChanged();
                        processingOrders.clear();
                        mAllProcessingOrders.clear();
                        processingAdapter.notifyDataSetChanged();
                        refreshWorkOrderListDialog();

                        // With no cached rows and no list dialog showing, the timer dialog is
                        // reused to show the empty message through showRlDialog.
                        if(workOrderListDialog == null || (workOrderListDialog != null && !workOrderListDialog.isShowing()))
                            showRlDialog("暂无日粮单");
                    }
                });
            }
        });
    }

    /**
     * 工单被选中
     */
    private void onWorkOrderSelected(Map<String, Object> workOrder) {
        selectedWorkOrder = workOrder;
        // 检查必要字段
        if (workOrder.get("rlid") == null || workOrder.get("rlid").toString().isEmpty()) {
            return;
        }
        
        if(tvDetailrq != null){
            tvDetailrq.setText(ProcessingRecordUtil.rlrqFallback(MapSafeUtil.str(workOrder.get("rlrq")), workOrder, currentWorkDate));
        }

        // 先收尾上一工单可能正在累积的待上料 / 待下出记录。
        flushPendingShangliao();
        flushXialiaoRecords();
        // 停止提示音，清除下料间隔标记
        stopBeep();
        VlcPlayerUtil.isDownInterval = false;

        // 标记正在切换工单
        isSwitchingWorkOrder = true;

        // 先清空旧工单的加工单列表和适配器
        processingOrders.clear();
        mAllProcessingOrders.clear();
        if (processingAdapter != null) {
            processingAdapter.notifyDataSetChanged();
        }

        // 同步 selectedWorkOrderIndex，使其指向当前选中项
        selectedWorkOrderIndex = workOrders.indexOf(workOrder);

        // 更新当前工单
        Map<String, Object> targetWo = MapSafeUtil.safeGet(workOrders, selectedWorkOrderIndex);
        if (targetWo != null) {
            updateCurrentWorkOrder(targetWo);
        }

        // 更新标题
        ordertitle.setText(workOrder.get("rlid") + "" + workOrder.get("pfmc"));
        // The rlid was checked above, so this is never the text "null". pendingMxid is cleared so
        // that the next onProcessingOrderSelected does no switch bookkeeping against the old
        // order.
        pendingrlid = workOrder.get("rlid") + "";
        pendingMxid = null;
        lastRecordedMxid = "";
        Log.i("BaseWeightFragment", "DIAG6843 D1 reset切工单: rlid=" + pendingrlid + " pendingMxid=" + pendingMxid);
        settledMxid = null;

        // 新工单切换：全部状态重置
        updateweight = "";
        weight_sc = 0.00;

        xialiaoState.resetAll();
        resetSessionWeightState();
        testnum = 0;
        deferImageUploadAtCompletion = false;
        imageUploadDeferred = false;
        xialiaoImageUploaderRunning = false;

        resetWeightFrameSession();

        // 记录下出会话开始时间
        xialiaoState.sessionStartMs = System.currentTimeMillis();

        // 重置自动确认网关的会话基准
        autoFeedSwitchGate.resetSessionReference();
        manualActionPending = false;
        manualCompletionFrozen = false;
        // Only acts if a mixing countdown is active. With false it pushes the matching LED line
        // and may enter down-feed waiting for the order being left.
        finishMixingCountdown(false);

        pendingPhase = "上料";

        if (scaleTrendDetector != null) scaleTrendDetector.reset();
        trendFallConfirmed = false;
        isAllComple = false;
        iscyAll = false;

        // 切换日粮单后弹窗再次询问
        showZeroCheckDialog(workOrder);
    }

    /**
     * 切换日粮单后弹窗询问地磅称是否已清零，取消→显示日粮单列表，确定→加载加工单
     *
     * @param workOrder 切换到的目标日粮单
     */
    private void showZeroCheckDialog(Map<String, Object> workOrder) {
        DialogUtil.showConfirmDialog(requireContext(),
                "提示",
                "地磅称是否已清零？",
                "取消","确定",
                () -> showWorkOrderListDialog(0),
                () -> loadProcessingOrdersFor(workOrder),
                1);
    }

    /**
     * 加载日粮单对应的加工单
     *
     * @param wo 日粮单详情（jhsl 用作总重量目标）
     */
    private void loadProcessingOrdersFor(Map<String, Object> wo) {
        if (wo == null) return;
        if (progressProcessing != null) {
            progressProcessing.setVisibility(View.VISIBLE);
        }

        // 把日粮单数据中的总重量放入 totalwei
        totalwei = Double.parseDouble(wo.get("jhsl") != null ? wo.get("jhsl").toString() : "0");

        String rlid = wo.get("rlid") != null ? wo.get("rlid").toString() : "";
        apiService.getProcessingOrders(rlid, new TmrApiService.ApiCallback<ArrayList<Map<String, Object>>>() {
            @Override
            public void onSuccess(ArrayList<Map<String, Object>> list) {
                // 把本工单对应的加工单列表写入本地库
                if (processingOrderDao != null && list != null && !list.isEmpty()) {
                    processingOrderDao.saveAll(list);
                }
                handler.post(() -> {
                    if (!isAdded()) return;
                    if (progressProcessing != null) progressProcessing.setVisibility(View.GONE);
                    // applyProcessingOrders resets the session and selects a feed before the
                    // switching flag clears. Only after that can record writes go through again.
                    applyProcessingOrders(list, wo);
                    isSwitchingWorkOrder = false;
                });

                // 在称重线程上开始读取重量
                weightHandler.post(() -> {
                    startWeightReadingOnPanel(currentUser);
                });
            }

            @Override
            public void onError(String error) {
                // 缓存兜底：按 rlid 读取本地加工单
                ArrayList<Map<String, Object>> fallback = processingOrderDao != null
                        ? processingOrderDao.loadByRlid(rlid) : new ArrayList<Map<String, Object>>();
                handler.post(() -> {
                    if (!isAdded()) return;
                    if (progressProcessing != null) progressProcessing.setVisibility(View.GONE);
                    if (!fallback.isEmpty()) {
                        applyProcessingOrders(fallback, wo);
                        isSwitchingWorkOrder = false;
                        ToastUtil.showLong(requireContext(), "离线模式·显示缓存料单", 24.0F);
                    } else {
                        processingOrders.clear();
                        processingAdapter.notifyDataSetChanged();
                        isSwitchingWorkOrder = false;
                        Toast.makeText(requireContext(), "加载加工工单失败: " + error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * 加载工单及其料单明细
     */
    private void applyProcessingOrders(ArrayList<Map<String, Object>> spb, Map<String, Object> workOrder) {
        if (spb == null) {
            spb = new ArrayList<>();
        }

        xialiaoState.sessionStartMs = System.currentTimeMillis();

        // 工单切换：停蜂鸣并重置放料门禁与趋势判别，避免旧工单状态串入
        stopBeep();
        shangliaoStabilityGate.reset();
        testnum = 0;
        resetSessionWeightState();
        if (scaleTrendDetector != null) scaleTrendDetector.reset();
        trendFallConfirmed = false;
        xialiaoState.started = false;
        xialiaoState.waitingDisplay = false;
        manualActionPending = false;
        manualCompletionFrozen = false;
        settledMxid = null;
        finishMixingCountdown(false);
        deferImageUploadAtCompletion = false;
        imageUploadDeferred = false;
        xialiaoImageUploaderRunning = false;
        xialiaoState.resetPeakState();
        autoFeedSwitchGate.resetSessionReference();
        // 加载料单时重置快照帧门禁
        resetWeightFrameSession();

        mAllProcessingOrders.clear();
        mAllProcessingOrders.addAll(spb);

        // 累进累计数量
        double ljsl = 0;
        for (Map<String, Object> order : mAllProcessingOrders) {
            double spsl = MapSafeUtil.dbl(order.get("spsl"));

            ljsl += spsl;
            order.put("ljsl", Math.max(0, ljsl));
        }

        rebuildProcessingDisplay();

        if (spb.isEmpty()) {
            if (tvProcessingEmpty != null) tvProcessingEmpty.setVisibility(View.VISIBLE);
        } else {
            if (tvProcessingEmpty != null) tvProcessingEmpty.setVisibility(View.GONE);

            if (!processingOrders.isEmpty()) {
                selectedProcessingIndex = 0;

                // 优先找第一个待下料（djgs > 0）的物料
                for (int i = 0; i < processingOrders.size(); i++) {
                    if (MapSafeUtil.dbl(processingOrders.get(i).get("djgs")) > 0) {
                        selectedProcessingIndex = i;
                        break;
                    }
                }
                // 兜底：索引越界时回到第一个
                if (selectedProcessingIndex < 0 || selectedProcessingIndex >= processingOrders.size()) {
                    selectedProcessingIndex = 0;
                }

                Map<String, Object> first = MapSafeUtil.safeGet(processingOrders, selectedProcessingIndex);
                if (first != null) {
                    // pendingMxid was cleared by onWorkOrderSelected, so this selection skips the
                    // switch bookkeeping and the F94 check that need an old mxid.
                    onProcessingOrderSelected(first);
                }
                String cleanupRlid = workOrder != null ? MapSafeUtil.str(workOrder.get("rlid")) : pendingrlid;
                if (cleanupRlid != null && !cleanupRlid.isEmpty() && processingWeightDao != null) {
                    Log.i("BaseWeightFragment", "DIAG6843 D2 deleteByRlid前: rlid=" + cleanupRlid
                            + " lastRecordedMxid=" + lastRecordedMxid + " pendingMxid=" + pendingMxid);
                    // All local records of this diet order are deleted after every load, so the
                    // chains start again from the server's jgzs baseline.
                    processingWeightDao.deleteByRlid(cleanupRlid);
                    Log.i("BaseWeightFragment", "加载料单后清理该工单全部记录: rlid=" + cleanupRlid);
                    Log.i("BaseWeightFragment", "DIAG6843 D2 deleteByRlid后: rlid=" + cleanupRlid
                            + " lastRecordedMxid=" + lastRecordedMxid);
                }
                xialiaoState.completed = false;
                // 重置上料基线
                resetShangliaoBaselineForFeed();
                if (processingAdapter != null) {
                    processingAdapter.setSelectedPosition(selectedProcessingIndex);
                }
            }
        }
        totalweight.setText(String.format("总重：%.2f", totalwei));
        int selectedPosition = workOrders.indexOf(workOrder);
        if (leftAdapter != null && selectedPosition >= 0) {
            leftAdapter.setSelectedPosition(selectedPosition);
        }
        //判断本工单所有物料是否都完成
        isAllComple = isAllOrdersCompleted(true);
        //判断本工单加载的料单是否都完成
        iscyAll = isAllOrdersCompleted(false);
        // Setting the checkbox fires its listener, which calls rebuildProcessingDisplay again with
        // the new filter.
        if (iscyAll) {
            if (mCbShowAll != null && !mCbShowAll.isChecked()) {
                mCbShowAll.setChecked(true);
            }
        } else {
            if (mCbShowAll != null && mCbShowAll.isChecked()) {
                mCbShowAll.setChecked(false);
            }
        }

        // 全库清理残留未上传报工
        if (processingWeightDao != null) {
            // Marks unsent rows of every diet order invalid, not only this one, after the
            // rlid-specific delete above.
            int cleaned = processingWeightDao.invalidateAllUnuploaded();
            if (cleaned > 0) {
                Log.w("BaseWeightFragment", "F70 加载料单及明细前全库清理残留未上传数据: " + cleaned + "条(标记无效)");
            }
        }

        // 已完成工单：定格峰值，并决定是否允许续传追加
        String rlzt = MapSafeUtil.str(workOrder != null ? workOrder.get("rlzt") : null);
        if (!rlzt.isEmpty() && ("上料完成".equals(rlzt) || "下料完成".equals(rlzt))) {
            if (weight_sc > 0) {
                xialiaoState.peak = weight_sc;
                Log.i("BaseWeightFragment", "F65 重载下料峰值定格: " + String.format("%.2f", xialiaoState.peak));
            }
            xialiaoState.appendBlocked = "下料完成".equals(rlzt);
            Log.i("BaseWeightFragment", "F65 重载工单状态=" + rlzt + " 续传追加=" + !xialiaoState.appendBlocked);
        }

        // 下料工单关闭抓拍窗口；其余在已连接且未全部完成时打开
        if (isXialiaoWorkOrder(workOrder)) {
            closeCaptureWindow();
        } else if (isConnectedForCapture() && !isAllComple) {
            openCaptureWindow();
        }
    }

    private void onProcessingOrderSelected(Map<String, Object> order) {
        String oldMxid = pendingMxid;

        // 切料时重置闸门的会话参考
        autoFeedSwitchGate.resetSessionReference();

        // 手动切料校验: 旧料结束重量低于开始重量时拦截切换
        if (oldMxid != null && !oldMxid.isEmpty()
                && !oldMxid.equals(order.get("mxid") != null ? order.get("mxid").toString() : "")
                && sameRlidFeed(oldMxid) && !isSwitchingWorkOrder && !isAllComple && !iscyAll
                && "上料".equals(pendingPhase) && !isAutoSwitching) {
            if (f94EndBelowStart(oldMxid)) {
                vetoSwitch = true;
                ToastUtil.showLong(requireContext(), "当前料结束重量低于开始重量，请继续上料", 24f);
                Log.w("BaseWeightFragment", "F94 切料校验拦截: " + oldMxid + " END < START, 继续上料");
                return;
            }
        }

        selectedProcessingOrder = order;
        selectedProcessingIndex = processingOrders.indexOf(order);

        // 选中料的 mxid 作为 pendingMxid
        Map<String, Object> selRow = MapSafeUtil.safeGet(processingOrders, selectedProcessingIndex);
        if (selRow != null) {
            pendingMxid = MapSafeUtil.str(selRow.get("mxid"));
        }

        if (processingAdapter != null) {
            processingAdapter.setSelectedPosition(selectedProcessingIndex);
        }
        recyclerProcessingOrders.smoothScrollToPosition(selectedProcessingIndex);
        detailPanel.setVisibility(View.GONE);

        // A stored jgsl counts only if the scale currently reads at least that much. For example,
        // jgsl 300 with 120 kg on the scale resets jgsl to 0 and djgs to the full spsl.
        double orderSpsl = Double.parseDouble(order.get("spsl") != null ? order.get("spsl").toString() : "0");
        double jgsl = Double.parseDouble(order.get("jgsl") != null ? order.get("jgsl").toString() : "0");
        double dangrjzl = 0;
        try { dangrjzl = Double.parseDouble(currentWeight); } catch (Exception ignored) {}
        // jgsl 超过当前重量(或当前无重量)时视为无效, 置 0
        if (jgsl > 0 && (dangrjzl <= 0 || jgsl > dangrjzl)) {
            Log.w("BaseWeightFragment", "fix#101 幽灵jgsl种子置0: jgsl=" + jgsl + " 链首=" + String.format("%.2f", dangrjzl) + " " + order.get("spmc"));
            jgsl = 0.0;
            order.put("jgsl", 0.0);
            order.put("djgs", orderSpsl);
            order.put("djgs_disp", orderSpsl);
        }
        double djgs = order.get("djgs_disp") != null
                ? Double.parseDouble(order.get("djgs_disp").toString())
                : Double.parseDouble(order.get("djgs") != null ? order.get("djgs").toString() : "0");
        double orderLjsl = Double.parseDouble(order.get("ljsl") != null ? order.get("ljsl").toString() : "0");
        // The cumulative total restarts when there is no previous feed or the previous mxid is not
        // in this diet order.
        if (oldMxid == null || !sameRlidFeed(oldMxid)) {
            cumulativeActualInvested = 0.0;
        }

        autoFeedSwitchGate.updateTargetCumulative(cumulativeActualInvested, wwcs);
        tvDetailInfo.setText(String.format("%.2f", orderSpsl));
        // 入  料 总 计
        tvDetailrw.setText(String.format("%.2f", totalwei));
        // 料 日 期：rlrq 为空则 fallback 到本地 currentWorkDate
        tvDetailrq.setText(ProcessingRecordUtil.rlrqFallback(
                MapSafeUtil.str(order.get("rlrq")), order, currentWorkDate));
        // 商 品 数 量
        tvDetailslmc.setText(String.format("%.2f", orderSpsl));
        tvDetailnsmc.setText(order.get("spmc") + "");
        // 加 工 数 量
        tvDetailslwc.setText(String.format("%.2f", jgsl));
        // 累 计 重 量
        tvDetailwwc.setText(String.format("%.2f", orderLjsl));
        vDetailwwc.setText("累计重量:");

        pendingMxid = order.get("mxid") != null ? order.get("mxid").toString() : "";
        // 检测切料: 旧 mxid 非空、与新 mxid 不同且在同一 rlid 内
        if (oldMxid != null && !oldMxid.isEmpty() && !oldMxid.equals(pendingMxid)
                && sameRlidFeed(oldMxid)) {
            // 自动切料时用确认完成重量作为边界
            double switchVal;
            // An auto-switch uses the END weight confirmed at countdown expiry. A manual switch
            // uses the raw scale reading, or 0 if unparsable.
            if (isAutoSwitching && autoSwitchConfirmedEndWeight > 0) {
                switchVal = autoSwitchConfirmedEndWeight;
                Log.i("BaseWeightFragment", "自动切料使用确认完成重量作为边界: " + String.format("%.2f", switchVal));
            } else {
                try { switchVal = Double.parseDouble(currentWeight); } catch (Exception ignored) { switchVal = 0; }
            }
            long switchInsertTs = System.currentTimeMillis();
            if (!isSwitchingWorkOrder && !isAllComple && !iscyAll
                    && "上料".equals(pendingPhase) && switchVal > 0) {
                ProcessingWeightRecord oldLast = processingWeightDao.getLastValidByRlidAndMxidAndPhaseIncludingUploaded(pendingrlid, oldMxid, "上料");

                // 跳变守卫: 切料值与旧料链末值相差过大时取链末值
                if (oldLast != null && Math.abs(switchVal - oldLast.weight) > Math.max(Jumpamount, 2.0)) {
                    Log.w("BaseWeightFragment",
                            "F3 " + "\u5207" + "\u6599\u8df3\u53d8\u5b88\u536b: switchVal="
                                    + String.format("%.2f", switchVal) + " oldLast="
                                    + String.format("%.2f", oldLast.weight) + " -> " + "\u53d6\u94fe" + "\u672b\u503c"
                                    + "(oldLast.weight)");
                    switchVal = oldLast.weight;
                }

                // 旧料延伸: 切料值高于旧料链末值时补写 process 记录
                if (oldLast != null && switchVal > oldLast.weight + 0.005) {
                    long delayTs = switchInsertTs;
                    insertProcessingRecord(oldMxid, switchVal, "process", delayTs, true);
                    Log.i("BaseWeightFragment", "F67 旧料延伸: " + oldMxid
                            + " " + String.format("%.2f", oldLast.weight) + " -> " + String.format("%.2f", switchVal));
                }
                // 切料值不低于旧料链末值
                if (oldLast != null && oldLast.weight > switchVal) {
                    switchVal = oldLast.weight;
                }

                // END预写: 旧料没有有效 END 时用切料值补写 END
                boolean hasOldEnd = oldLast != null && processingWeightDao != null
                        && pendingrlid != null && !pendingrlid.isEmpty()
                        && processingWeightDao.hasEndByRlidAndMxidAndPhase(pendingrlid, oldMxid, "上料");
                if (oldLast != null && !hasOldEnd) {
                    long endTs = switchInsertTs;
                    insertProcessingRecord(oldMxid, switchVal, "end", endTs, true);
                    Log.i("BaseWeightFragment", "F67 旧料END预写: " + oldMxid + " END值=" + String.format("%.2f", switchVal));
                } else if (hasOldEnd) {
                    Log.i("BaseWeightFragment", "F67 旧料已有有效END, 跳过预写: " + oldMxid);
                }
            }

            // 切料确认: 以切料值为新基线, 重置验收状态并重建参考
            updateweight = String.format("%.2f", switchVal);
            weight_sc = switchVal;
            l3AcceptanceGuard.resetAccepted();
            autoFeedSwitchGate.establishReference(switchVal, jgsl);
            // 累计加上旧料实投, 新料待投单独传入
            cumulativeActualInvested += wcsl;
            autoFeedSwitchGate.updateTargetCumulative(cumulativeActualInvested, wwcs);
            Log.i("BaseWeightFragment", "切料累计更新: 旧料实投=" + String.format("%.2f", wcsl)
                    + " 前序累计=" + String.format("%.2f", cumulativeActualInvested)
                    + " 新料待投=" + String.format("%.2f", wwcs)
                    + " 累计目标=" + String.format("%.2f", autoFeedSwitchGate.getCurrentFeedTargetCumulative()));
            // Uploads the closed old chain at once, before the new chain's START is written.
            flushFeed(oldMxid);

            // 新料尚无上料记录时以切料值写入 START
            if (switchVal > 0) {
                ProcessingWeightRecord existingStart = processingWeightDao.getLastValidByRlidAndMxidAndPhase(pendingrlid, pendingMxid, "上料");
                if (existingStart == null) {
                    // One millisecond after the old END's timestamp, so the new START always
                    // carries a later time than the old chain's last rows.
                    long startTs = switchInsertTs + 1;
                    long insertId = insertProcessingRecord(pendingMxid, switchVal, "start", startTs, true);
                    lastRecordedMxid = pendingMxid;
                    Log.i("BaseWeightFragment", "DIAG6843 D3 F67" + "\u65b0\u94fe" + "\u9996START: mxid=" + pendingMxid
                            + " switchVal=" + String.format("%.2f", switchVal)
                            + " insertId=" + insertId + " lastRecordedMxid=" + lastRecordedMxid);
                }
            }

            // 旧料首次结算: 就地覆写左列中旧料的 djgs_disp
            if (!oldMxid.equals(settledMxid) && processingWeightDao != null) {
                Map<String, Object> oldOrder = null; double oldSpsl = 0;
                for (Map<String, Object> o : processingOrders) {
                    if (o != null && oldMxid.equals(String.valueOf(o.get("mxid")))) { oldOrder = o; oldSpsl = MapSafeUtil.dbl(o.get("spsl")); break; }
                }
                Double v = settleFeedDisplayValue(pendingrlid, oldMxid, oldSpsl);
                if (v != null) {
                    if (oldOrder != null) { oldOrder.put("djgs_disp", v); settledMxid = oldMxid; Log.i("BaseWeightFragment", "Option B 左列切料结算: " + oldMxid + " 待投=" + String.format("%.2f", v)); }
                    else Log.w("BaseWeightFragment", "Option B 左列切料结算: " + oldMxid + " 未在列表找到(跳过写入)");
                }
            }
        }
        // 切到不同 mxid 时清空 lastRecordedMxid
        if (!pendingMxid.equals(lastRecordedMxid)) {
            lastRecordedMxid = "";
        }
        double newDjgs;
        // Resuming is kept only if the check above left 0 < jgsl <= scale reading and the scale
        // reads at most cysl. For example, cysl 5, scale 4 and jgsl 3 give wcsl 3 and wwcs spsl -
        // 3; everything else restarts at wcsl 0.
        if (jgsl>0 && dangrjzl<=cysl){
            wcsl = jgsl; //完成重量
            newDjgs = Math.max(0, orderSpsl - jgsl); //待投重量
            wwcs = newDjgs;
        }else{
            wcsl = 0.0; //完成重量
            newDjgs = orderSpsl; //待投重量
            wwcs = newDjgs;
        }
        // Write newDjgs to selectedProcessingOrder Map so LEFT LIST displays the updated value
        order.put("djgs", newDjgs);
        order.put("djgs_disp", newDjgs);
        cysl = Double.parseDouble(order.get("cysl") != null ? order.get("cysl").toString() : "0");
        spsl = Double.parseDouble(order.get("spsl") != null ? order.get("spsl").toString() : "0");
        ljsl = String.format("%.2f", orderLjsl);

        // Any jgtz other than the exact string "是" turns direct auto-switching off for this feed.
        jgtz = order.get("jgtz") != null && "是".equals(order.get("jgtz"));
        resetSessionWeightState();
        stopBeep();
        shangliaoStabilityGate.reset();
        deferImageUploadAtCompletion = false;
        resetWeightFrameSession();
        // When the tolerance check already finds every feed done, the panel shows the diet order
        // status and a zero down-feed weight instead of the feed's remaining amount.
        if(iscyAll) {
            tvDetailnsmc.setText(ordertitle.getText().toString().trim());
            // Read status: try workOrders[selectedWorkOrderIndex].rlzt first, fallback to "上料完成"
            Map<String,Object> woStatus = MapSafeUtil.safeGet(workOrders, selectedWorkOrderIndex);
            String status = woStatus != null ? MapSafeUtil.str(woStatus.get("rlzt")) : "上料完成";
            if(status.equals("搅拌中")) {
                status = "上料完成";
            }
            if (status.equals("")) {
                status = "上料完成";
            }
            // Get last item from mAllProcessingOrders for jgzs
            Map<String,Object> lastItem = MapSafeUtil.safeLast(mAllProcessingOrders);
            if (lastItem != null) {
                tvDetailslmc.setText(MapSafeUtil.str(lastItem.get("jgzs")));
            }
            vDetailwwc.setText("下料重量:");
            // 累计重量清零
            tvDetailwwc.setText("0.00");
            tvWeight.setText(status);

            vdetailwc.setVisibility(View.GONE);
            btnNextFeed.setVisibility(View.VISIBLE);
            LedEND(currentWeight, tvWeight.getText().toString().trim(), ordertitle.getText().toString());
        } else {
            btnNextFeed.setVisibility(View.VISIBLE);
            tvWeight.setText(String.format("%.2f", djgs));
            //目标重量
            targetWeight = MapSafeUtil.dbl(order.get("jgsl"));
            Ledpush(tvWeight.getText().toString().trim(), ljsl);
        }
        hideTimerDialog();
        if (processingAdapter != null) {
            processingAdapter.notifyDataSetChanged();
        }

        // 切料收尾: 清除自动切料状态和倒计时峰值
        isAutoSwitching = false;
        autoSwitchConfirmedEndWeight = 0.0;
        countdownPeakWeight = 0.0;
    }

    /**
     * 按当前选中料的 jgzs 重置上料基线；没有工单或料时清零。
     */
    private void resetShangliaoBaselineForFeed() {
        if (processingWeightDao == null || pendingrlid == null || pendingrlid.isEmpty()
                || pendingMxid == null || pendingMxid.isEmpty()) {
            weight_sc = 0.0;
            jgzs = 0.0;
            updateweight = "";
            return;
        }
        // The server's processed total becomes the baseline and weight_sc. For example, jgzs 350
        // gives updateweight "350.00", so only weight added above 350 is booked.
        Map<String, Object> order = MapSafeUtil.safeGet(processingOrders, selectedProcessingIndex);

        double serverJgzs = order != null ? MapSafeUtil.dbl(order.get("jgzs")) : 0.0;
        jgzs = serverJgzs;
        weight_sc = serverJgzs;
        updateweight = String.format("%.2f", serverJgzs);
        Log.d("BaseWeightFragment", "ServerJGZS:" + serverJgzs);
    }
    private void rebuildProcessingDisplay() {
        ArrayList<Map<String, Object>> displayList = new ArrayList<>();

        if (mCbShowAll != null && mCbShowAll.isChecked()) {
            // Show All: display everything
            displayList.addAll(mAllProcessingOrders);
            // The previously chosen row map is found again by equals in the new list. A missing
            // row, or no prior choice, falls back to index 0.
            selectedProcessingIndex = selectedProcessingOrder == null ? 0 : mAllProcessingOrders.indexOf(selectedProcessingOrder);
            if (selectedProcessingIndex < 0) {
                selectedProcessingIndex = 0;
            }
        } else {
            // Default: only items with djgs > cysl are shown.
            for (Map<String, Object> o : mAllProcessingOrders) {
                double djgs = MapSafeUtil.dbl(o.get("djgs"));
                double cysl = MapSafeUtil.dbl(o.get("cysl"));
                // Rows at or below their tolerance are hidden. For example, djgs 3 with cysl 5
                // disappears, while djgs 6 stays.
                if (djgs > cysl) {
                    displayList.add(o);
                }
            }
            selectedProcessingIndex = selectedProcessingOrder == null ? 0 : displayList.indexOf(selectedProcessingOrder);
            if (selectedProcessingIndex < 0) {
                selectedProcessingIndex = 0;
            }
        }

        processingOrders.clear();
        processingOrders.addAll(displayList);

        if (processingAdapter != null) {
            // The adapter receives a copy, while processingOrders keeps the same list object other
            // methods index into.
            processingAdapter.setItems(new ArrayList<>(processingOrders));
            processingAdapter.setSelectedPosition(selectedProcessingIndex);
            processingAdapter.notifyDataSetChanged();
        }
    }

    private void notifyProcessingOrderChanged(int index, Object payload) {
        if (processingAdapter != null && index >= 0 && index < processingOrders.size()) {
            if (payload != null) {
                // A payload lets the adapter rebind just the changed fields of that row. The
                // bounds check ignores stale indexes silently.
                processingAdapter.notifyItemChanged(index, payload);
            } else {
                processingAdapter.notifyItemChanged(index);
            }
        }
    }

    /**
     * 剩余待投显示值: spsl - (当前重量 - 基线 + 已完成)，不超过 spsl。
     */
    private double computeRemainingDisplay(double consumed) {
        // Example with spsl 500, baseline 300, wcsl 120 and a reading of 350: 500 - (50 + 120) =
        // 330. A reading of 100 would give 580, and the min caps that at 500. An empty or negative
        // baseline counts as 0.
        double w = (updateweight != null && !updateweight.isEmpty()) ? Double.parseDouble(updateweight) : 0;
        if (w < 0) { w = 0; }
        return Math.min(spsl, spsl - (consumed - w + wcsl));
    }

    // ═════════════════════════════════════════════════════════════════════════
    // onImmediateWeightUpdate — 实时标准重量显示接口的实现
    // ═════════════════════════════════════════════════════════════════════════
    /**
     * 实时更新当前加工单的剩余量显示，并同步到缓存数据
     *
     * @param currentWeightStr 当前秤的实时重量（字符串格式）
     */
    @Override
    protected void onImmediateWeightUpdate(String currentWeightStr) {
        // Display-only path: nothing is booked here, and it stands aside after completion, during
        // mixing and while the countdown runs.
        if (processingOrders == null || processingOrders.isEmpty()) return;
        if (tvWeight == null || currentWeightStr == null || currentWeightStr.isEmpty() || !NumberUtil.isNumeric(currentWeightStr)) return;
        if (xialiaoState.completed || isAllComple) return;
        // 抬料倒计时期间不更新
        if (mixingCountdownGate.active) return;

        // 计时器运行中不更新
        if (timerUtils != null && timerUtils.isRunning()) return;

        // Feeds whose plan fits within one jump (spsl 15 with Jumpamount 20) get no immediate
        // display and are shown only by updateWeightDisplay.
        if (spsl > 0 && spsl <= Jumpamount) return;

        double cw = Double.parseDouble(currentWeightStr);
        cw = Math.max(0, cw);

        // 净重 → 剩余显示
        double remaining = computeRemainingDisplay(cw);
        tvWeight.setText(String.format("%.2f", remaining));

        // 同步更新缓存数据（含 wcsl/wwcs）
        Map<String, Object> curItem = MapSafeUtil.safeGet(processingOrders, selectedProcessingIndex);
        if (curItem != null) {
            curItem.put("djgs_disp", remaining);
            curItem.put("wcsl", wcsl);
            curItem.put("wwcs", wwcs);
            notifyProcessingOrderChanged(selectedProcessingIndex, "djgs_sync");
        }
    }

    // endregion

    // region 加工单操作

    private void onFeedSwitchClick(int mode) {
        if (processingOrders == null || processingOrders.isEmpty()) {
            ToastUtil.showLong(requireContext(), "暂无加工工单", 24.0F);
            return;
        }
        // Example with 4 rows and index 3: mode 1 targets 4 and wraps to 0. Mode 0 on index 0
        // stays on 0. The target is only proposed through the confirm dialog.
        int curIdx = Math.max(selectedProcessingIndex, 0);
        int targetIdx;
        if (mode == 0) {
            targetIdx = curIdx > 0 ? curIdx - 1 : curIdx;
        } else {
            targetIdx = curIdx + 1;
        }
        if (targetIdx >= processingOrders.size()) targetIdx = 0;
        showdia(processingOrders.get(targetIdx));
    }

    private void showdia(Map<String, Object> map) {
        // isshowing is cleared whenever the dialog goes away. While it is true, switchNext opens
        // no further dialog.
        isshowing = true;
        // setContentView is called after show, replacing the dialog body with the custom
        // feed-switch layout, and the width is then set to 40% of the screen.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setOnDismissListener(d -> isshowing = false);
        alertDialog.show();
        alertDialog.setContentView(R.layout.dialog_feed_switch);
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_feed_switch_bg);
            WindowManager.LayoutParams attrs = alertDialog.getWindow().getAttributes();
            attrs.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.4);
            attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
            alertDialog.getWindow().setAttributes(attrs);
        }
        TextView tvMessage = alertDialog.findViewById(R.id.tv_dialog_message);
        if (tvMessage != null) {
            tvMessage.setText(buildSwitchMessage(map));
        }
        TextView tvCancel = alertDialog.findViewById(R.id.btn_dialog_cancel);
        if (tvCancel != null) {
            tvCancel.setOnClickListener(v -> {
                isshowing = false;
                alertDialog.dismiss();
            });
        }
        TextView tvConfirm = alertDialog.findViewById(R.id.btn_dialog_confirm);
        if (tvConfirm != null) {
            // The list is rebuilt before the row is selected, so onProcessingOrderSelected
            // computes its index against the list now on screen. A vetoed switch leaves the dialog
            // open and drops the manual flag.
            tvConfirm.setOnClickListener(v -> {
                manualActionPending = true;
                isshowing = false;

                rebuildProcessingDisplay();
                onProcessingOrderSelected(map);
                // 切料被否决时保持弹窗
                if (vetoSwitch) {
                    vetoSwitch = false;
                    manualActionPending = false;
                    return;
                }
                alertDialog.dismiss();
            });
        }
    }

    /**
     * 构建对话框消息的SpannableString，设置"下一料"标题和名称的字体样式
     */
    private SpannableString buildSwitchMessage(Map<String, Object> item) {
        String spmc = MapSafeUtil.str(MapSafeUtil.safeGet(item, "spmc"));
        String fullText = "下一料\n" + spmc;
        SpannableString ss = new SpannableString(fullText);
        // "下一料"标题：正常大小粗体
        ss.setSpan(new RelativeSizeSpan(1.0f), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 名称：放大粗体
        ss.setSpan(new RelativeSizeSpan(2.9f), 4, fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new StyleSpan(Typeface.BOLD), 4, fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 全文居中对齐
        ss.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    private void delayedImmediateSwitch(int mode) {
        // Skipped after completion or while a diet order is loading. Otherwise the next feed is
        // switched to directly after one second, without a dialog.
        if (isAllComple || isSwitchingWorkOrder) return;
        handler.postDelayed(() -> switchNext(mode), 1000L);
    }

    /**
     * 从 selectedProcessingIndex 开始查找下一个未完成（djgs > cysl 且 jgzt=="0"）的加工单
     * <p>
     * mode参数：
     * 0 = 总是弹窗确认
     * 2 = 直接切料
     * 其它 = jgtz 为 true 时直接切料，否则弹窗确认
     *
     * @return 是否找到并处理了目标加工单
     */
    private boolean switchNext(int mode) {
        if (isAllComple) {
            return false;
        }

        int startIndex = selectedProcessingIndex;
        if (startIndex < 0) startIndex = 0;

        if (processingOrders == null || processingOrders.size() == 0) {
            return false;
        }

        // 第一轮：从 selectedProcessingIndex ~ size-1 查找满足条件的并处理
        for (int i = startIndex; i < processingOrders.size(); i++) {
            Map<String, Object> item = processingOrders.get(i);
            // A target must still have more than cysl left and jgzt exactly "0".
            if (!(MapSafeUtil.dbl(item.get("djgs")) <= MapSafeUtil.dbl(item.get("cysl"))) && MapSafeUtil.eq(item.get("jgzt"), "0")) {
                if (mode == 0) {
                    if (!isshowing) {
                        showdia(item);
                    }
                    return true;
                }
                if (mode == 2 || jgtz) {
                    // A veto restores the old index and selection and breaks out. The second pass
                    // then runs and may reach the same vetoed row again.
                    int rollbackIndex = selectedProcessingIndex;
                    selectedProcessingIndex = i;
                    onProcessingOrderSelected(item);
                    if (vetoSwitch) {
                        // 被否决：回滚选中项，再从头查找
                        vetoSwitch = false;
                        selectedProcessingIndex = rollbackIndex;
                        if (processingAdapter != null)
                            processingAdapter.setSelectedPosition(rollbackIndex);
                        recyclerProcessingOrders.smoothScrollToPosition(selectedProcessingIndex);
                        break;
                    }
                    if (processingAdapter != null) processingAdapter.setSelectedPosition(i);
                    recyclerProcessingOrders.smoothScrollToPosition(i);
                    // Speaks the feed name with its displayed remaining amount, or raw djgs when
                    // no display value exists yet.
                    if (ttsUtil != null)
                        ttsUtil.speakWeightFound(MapSafeUtil.str(item.get("spmc")), MapSafeUtil.dbl(item.get("djgs_disp") != null ? item.get("djgs_disp") : item.get("djgs")));
                    rebuildProcessingDisplay();
                    return true;
                } else {
                    // jgtz=false → 弹窗确认
                    if (!isshowing) {
                        showdia(item);
                    }
                    return true;
                }
            }
        }
        // 第二轮：从 0 ~ selectedProcessingIndex 循环查找
        for (int i = 0; i <= selectedProcessingIndex; i++) {
            Map<String, Object> item = processingOrders.get(i);
            if (!(MapSafeUtil.dbl(item.get("djgs")) <= MapSafeUtil.dbl(item.get("cysl"))) && MapSafeUtil.eq(item.get("jgzt"), "0")) {
                if (mode == 0) {
                    if (!isshowing) {
                        showdia(item);
                    }
                    return true;
                }
                if (mode == 2 || jgtz) {
                    int rollbackIndex = selectedProcessingIndex;
                    selectedProcessingIndex = i;
                    onProcessingOrderSelected(item);
                    if (vetoSwitch) {
                        vetoSwitch = false;
                        selectedProcessingIndex = rollbackIndex;
                        if (processingAdapter != null)
                            processingAdapter.setSelectedPosition(rollbackIndex);
                        recyclerProcessingOrders.smoothScrollToPosition(selectedProcessingIndex);
                        break; // vetoSwitch：循环结束不弹
                    }
                    if (processingAdapter != null) processingAdapter.setSelectedPosition(i);
                    recyclerProcessingOrders.smoothScrollToPosition(i);
                    if (ttsUtil != null)
                        ttsUtil.speakWeightFound(MapSafeUtil.str(item.get("spmc")), MapSafeUtil.dbl(item.get("djgs_disp") != null ? item.get("djgs_disp") : item.get("djgs")));
                    rebuildProcessingDisplay();
                    return true;
                } else {
                    // jgtz=false → 弹窗确认
                    if (!isshowing) {
                        showdia(item);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 检查所有加工工单是否全部完成
     * priorityCheck: true=jgzt=="0" 且 djgs>0 视为未完成，false=jgzt=="0" 且 djgs>cysl 视为未完成
     */
    private boolean isAllOrdersCompleted(boolean priorityCheck) {
        // An empty or missing list counts as complete. Only rows with jgzt "0" can hold completion
        // back.
        if (mAllProcessingOrders == null || mAllProcessingOrders.isEmpty()) return true;
        for (Map<String, Object> item : mAllProcessingOrders) {
            if (!priorityCheck) {
                if (!(MapSafeUtil.dbl(item.get("djgs")) <= MapSafeUtil.dbl(item.get("cysl"))) &&
                        MapSafeUtil.eq(item.get("jgzt"), "0")) {
                    return false;
                }
            } else {
                if (!(MapSafeUtil.dbl(item.get("djgs")) <= 0) && MapSafeUtil.eq(item.get("jgzt"), "0")) {
                    return false;
                }
            }
        }
        return true;
    }

    private void refreshWorkOrderListDialog() {
        if (workOrderListDialog != null && workOrderListDialog.isShowing()) {
            if (dialogWorkOrderAdapter != null) {
                dialogWorkOrderAdapter.replaceData(workOrders != null ? new ArrayList<>(workOrders) : new ArrayList<>());
            }
            if (dialogRv != null) {
                dialogRv.setVisibility(workOrders != null && !workOrders.isEmpty() ? View.VISIBLE : View.GONE);
            }
            if (dialogTvEmpty != null) {
                // The empty message shows the date being viewed, falling back to today, above the
                // no-orders text.
                dialogTvEmpty.setText((currentWorkDate == null ? DateUtil.getTodayString() : currentWorkDate) + "\n暂无料单");
                dialogTvEmpty.setVisibility(workOrders != null && !workOrders.isEmpty() ? View.GONE : View.VISIBLE);
            }
        }
    }

    // endregion

    // region 工单选择与弹窗

    private void showWorkOrderListDialog(int flag) {
        if (flag == 1) {
            Map<String, Object> curOrder = MapSafeUtil.safeGet(workOrders, selectedWorkOrderIndex);
            // 使用本Fragment专有状态 selectedProcessingIndex，不用基类 selectedWorkOrderIndex
            Map<String, Object> curProcOrder = MapSafeUtil.safeGet(processingOrders, selectedProcessingIndex);
            // Refused as busy when the diet order is mixing or unloading, or has no status yet
            // while its selected feed already has a processed total.
            boolean isWeighing = (curOrder != null) && (MapSafeUtil.eq(curOrder.get("rlzt"), "搅拌中") || MapSafeUtil.eq(curOrder.get("rlzt"), "下料中") || (MapSafeUtil.eq(curOrder.get("rlzt"), "") && curProcOrder != null && MapSafeUtil.dbl(curProcOrder.get("jgzs")) > 0));
            if (isWeighing) {
                ToastUtil.showShort(requireContext(), "正在搅拌中...", 24.0F);
                return;
            }
        }
        // 防重入
        if (workOrderListDialog != null && workOrderListDialog.isShowing()) return;

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(requireContext());
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_work_order_list, null);
        builder.setView(dialogView);
        android.app.AlertDialog dialog = builder.create();
        // The dialog cannot be cancelled. It closes only by picking a diet order or through the
        // exit confirmation.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        RecyclerView recyclerView = dialogView.findViewById(R.id.recycler_work_order_list);
        SwipeRefreshLayout swipeRefreshLayout = dialogView.findViewById(R.id.swipe_refresh_work_orders);
        MaterialButton btnClose = dialogView.findViewById(R.id.btn_close_work_order_list);
        MaterialButton btnToday = dialogView.findViewById(R.id.btn_today);
        MaterialButton btnNextDay = dialogView.findViewById(R.id.btn_next_day);
        TextView tvEmptyWorkOrders = dialogView.findViewById(R.id.tv_empty_work_orders);

        dialogRv = recyclerView;
        dialogTvEmpty = tvEmptyWorkOrders;

        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
            dialogWorkOrderAdapter = new WorkOrderAdapter(new ArrayList<>(workOrders));
            recyclerView.setAdapter(dialogWorkOrderAdapter);
            dialogWorkOrderAdapter.setOnItemClickListener(item -> {
                // 先按引用查找，找不到再按 equals 查找
                int idx = -1;
                for (int i = 0; i < workOrders.size(); i++) {
                    if (workOrders.get(i) == item) {
                        idx = i;
                        break;
                    }
                }
                if (idx < 0) idx = workOrders.indexOf(item);
                onWorkOrderSelected(item);
                if (leftAdapter != null && idx >= 0) leftAdapter.setSelectedPosition(idx);
                dialog.dismiss();
            });
        }

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(() -> {
                // The spinner stops at once; the list refreshes later when loadWorkOrders'
                // callback calls refreshWorkOrderListDialog.
                loadWorkOrders();
                swipeRefreshLayout.setRefreshing(false);
            });
        }
        if (btnClose != null) {
            btnClose.setOnClickListener(v -> DialogUtil.showConfirmDialog(requireContext(), "退出确认", "确定要退出应用吗？", "取消", "确定", () -> showWorkOrderListDialog(0), this::exitApp));
        }
        if (btnToday != null) {
            btnToday.setOnClickListener(v -> {
                currentWorkDate = DateUtil.getTodayString();
                loadWorkOrders(currentWorkDate);
                refreshWorkOrderListDialog();
            });
        }
        if (btnNextDay != null) {
            btnNextDay.setOnClickListener(v -> {
                // Moves one day past currentWorkDate. The refresh right after still shows the old
                // rows until the load callback replaces them.
                Date curDate = DateUtil.parse(currentWorkDate, "yyyy-MM-dd");
                Date nextDate = DateUtil.addDays(curDate, 1);
                if (nextDate != null) {
                    loadWorkOrders(DateUtil.formatDate(nextDate, "yyyy-MM-dd"));
                    refreshWorkOrderListDialog();
                }
            });
        }

        workOrderListDialog = dialog;
        dialog.show();
        if (dialogWorkOrderAdapter != null) {
            dialogWorkOrderAdapter.replaceData(workOrders != null ? new ArrayList<>(workOrders) : new ArrayList<>());
        }
        if (dialogRv != null) {
            dialogRv.setVisibility(workOrders != null && !workOrders.isEmpty() ? View.VISIBLE : View.GONE);
        }
        if (dialogTvEmpty != null) {
            dialogTvEmpty.setText((currentWorkDate == null ? DateUtil.getTodayString() : currentWorkDate) + "\n暂无料单");
            dialogTvEmpty.setVisibility(workOrders != null && !workOrders.isEmpty() ? View.GONE : View.VISIBLE);
        }
        // Each opening also reloads the current date, so the dialog fills in when the request
        // returns.
        loadWorkOrders();
    }

    // endregion

    // region 杂质处理

    /**
     * 上料数据处理
     * <p>
     * 完工锁期间只记录被拒绝的重量；稳定性检测等待中直接更新状态；
     * 否则在满足自动切料条件时启动倒计时（全部完成时改为清零显示），再更新状态。
     *
     * @param weightStr 称量值（如 "5.20"）
     */
    private void submitProcessingData(String weightStr) {
        // 完工锁：期间不处理上料数据，仅记录
        if (manualCompletionFrozen) {
            // While frozen, a reading is only stored through recordRejectedShangliaoWeight; wcsl
            // and the baseline stay unchanged.
            try {
                double weight = Double.parseDouble(weightStr);
                recordRejectedShangliaoWeight(weight);
            } catch (Exception e) {
                // 静默处理
            }
            return;
        }

        // 稳定性检测等待中：直接更新状态
        if (shangliaoStabilityGate.pending) {
            // During the stability wait the reading is booked directly. No countdown can start,
            // and upateStatustoNext decides completion.
            updateOrderStatus(weightStr);
            return;
        }

        double ol = 0;
        try {
            ol = Double.parseDouble(currentWeight);
        } catch (Exception e) {}

        // delta is the rise over the last submitted baseline, with an empty baseline taken as 0.
        // For example, a baseline of 480 and a reading of 495 give 15.
        double delta = 0;
        try {
            double prevWeightValue = updateweight.isEmpty() ? 0 : Double.parseDouble(updateweight);
            delta = Double.parseDouble(weightStr) - prevWeightValue;
        } catch (Exception e) {}

        if (autoFeedSwitchGate.shouldStartCountdown(wcsl, wwcs, spsl, cysl, delta, ol)) {
            // After all feeding is done, this frame is stored as post-completion noise and
            // pendingMxid is cleared. Later frames therefore skip that recording, and nothing is
            // booked.
            if (isAllComple) {
                // 全部完成：记录重量并清零显示
                double wsl2 = Double.parseDouble(weightStr);
                if (wsl2 > 0) {
                    recordPostCompletionShangliaoWeight(wsl2);
                }
                tvDetailslwc.setText("0");
                pendingMxid = null;
                // 下料累计峰值
                xialiaoState.peak = Math.max(xialiaoState.peak, weight_sc);
                tvDetailnsmc.setText(ordertitle.getText().toString().trim());
                if (!"下料完成".equals(rlzt) && !xialiaoState.started) {
                    tvWeight.setText("上料完成");
                }
                Map<String, Object> selectedWorkOrder = MapSafeUtil.safeGet(workOrders, selectedWorkOrderIndex);
                vdetailwc.setVisibility(View.GONE);
                return;
            }
            Log.i("BaseWeightFragment", "DIAG6843 D8 shouldStartCountdown=true: cyl=" + String.format("%.2f", delta) + " wcsl=" + String.format("%.2f", wcsl) + " wwcs=" + String.format("%.2f", wwcs) + " spsl=" + String.format("%.2f", spsl) + " lastRecordedMxid=" + lastRecordedMxid + " currentWeight=" + currentWeight);
            // showTimerDialog may decline to start, for example on the last feed or when a
            // countdown is already running. The reading is booked in either case.
            showTimerDialog();
        }

        updateOrderStatus(weightStr);
    }


    // endregion

    public void submitProcessingEnd()
    {

        // Builds the "close" form, for example "close512.30". updateOrderStatus takes the weight
        // after the first five characters as the completion weight.
        String cWeight=currentWeight != null && !currentWeight.isEmpty()?currentWeight:"0";
        updateOrderStatus("close"+cWeight);
    }



    private void submitRlxlData(String cWeight)
    {
        // Residual readings after down-feed completion are dropped. Before isAllComple is set, the
        // tolerance check has to pass, and it then promotes the order to completed.
        if (xialiaoState.completed) return; // 下料已完成,丢弃残余重量
        if (!isAllComple) {
            iscyAll = isAllOrdersCompleted(false);
            if (!iscyAll) {
                return;   // 上料未全部完成,不进入下料
            }
            isAllComple = true;
        }
        // Remaining up-feed rows are uploaded before the phase becomes down-feed. The flushes
        // query the up-feed phase explicitly.
        flushPendingShangliao();
        boolean firstXialiaoEntry = !xialiaoState.startAnchored;
        double fallStartWeight = scaleTrendDetector != null ? scaleTrendDetector.getFallStartWeight() : 0;
        // 记录进入下料前的峰值重量
        xialiaoState.peak = Math.max(xialiaoState.peak, Math.max(weight_sc, fallStartWeight));
        pendingPhase = "下料";
        // Only the first real reading anchors the down-feed start. "close" never anchors, and
        // later readings only log that the anchor was skipped.
        if (!xialiaoState.startAnchored && !"close".equals(cWeight)) {
            // 首条非 close 下料重量作为下料起点
            anchorXialiaoStartIfNeeded(cWeight);
            xialiaoState.startAnchored = true;
        } else if (!"close".equals(cWeight)) {
            Log.i("BaseWeightFragment", "下料锚点跳过: cWeight=" + cWeight + " firstXialiaoEntry=" + firstXialiaoEntry);
        }
        updateWorkStatus(cWeight);
    }

    /**
     * 上料期地磅清零/去皮检测: 读数比基线低出阈值以上,且读数接近链首或零点时,
     * 把基线重锚到当前读数。返回 true 表示已重锚。
     */
    private boolean reanchorShangliaoBaseline(double reading) {
        if (isAllComple || iscyAll) return false;
        if (!"上料".equals(pendingPhase)) return false; // 只处理上料期
        if (reading < 0) return false;
        if (updateweight == null || updateweight.isEmpty()) return false; // 尚无基准
        double base; try { base = Double.parseDouble(updateweight); } catch (NumberFormatException e) { return false; }
        if (base <= 0) return false;
        // Example with Jumpamount 20: the threshold is max(200, 50) = 200. A baseline of 600 and a
        // reading of 380 give a gap of 220, which is checked further.
        double reAnchorTh = Math.max(Jumpamount * 10, 50);
        double gap = base - reading;
        if (gap >= reAnchorTh) {
            Map<String, Object> curOrder = MapSafeUtil.safeGet(processingOrders, selectedProcessingIndex);
            String reanchorMxid = curOrder != null ? MapSafeUtil.str(curOrder.get("mxid")) : "";
            ProcessingWeightRecord firstProcessRecord = null;
            if (processingWeightDao != null && pendingrlid != null && !pendingrlid.isEmpty()
                    && reanchorMxid != null && !reanchorMxid.isEmpty()) {
                firstProcessRecord = processingWeightDao.getFirstValidByRlidAndMxidAndPhase(pendingrlid, reanchorMxid, "上料");
            }
            final double d4eNearTol = Math.max(Jumpamount / 2.0, 2);
            boolean nearBaseline;
            // With a chain head, the reading must be within max(Jumpamount / 2, 2) of it, or near
            // zero. Without one, any reading up to max(Jumpamount * 5, 50) counts as near.
            if (firstProcessRecord != null) {
                nearBaseline = Math.abs(reading - firstProcessRecord.weight) <= d4eNearTol
                        || reading <= d4eNearTol;
            } else {
                nearBaseline = reading <= Math.max(Jumpamount * 5, 50);
            }
            if (nearBaseline) {
                // 读数回到链首附近时用记账增量反证:记账增量过大则不是真实去皮
                if (firstProcessRecord != null && Math.abs(reading - firstProcessRecord.weight) <= d4eNearTol) {
                    // A return to the chain head is refused as a zeroing when the amount booked
                    // since the accounting base exceeds max(Jumpamount * 2, 10). For Jumpamount
                    // 20, booking 150 kg exceeds 40 and blocks the re-anchor.
                    double bookedGrowth = Math.max(0.0,
                            wcsl - (autoFeedSwitchGate.f93AcctBase > 0.0 ? autoFeedSwitchGate.f93AcctBase : 0.0));
                    double accTol = Math.max(Jumpamount * 2.0, 10.0);
                    if (bookedGrowth > accTol) {
                        Log.w("BaseWeightFragment", "去皮检测拦截(记账一致性反证): 读数=" + reading
                                + " 链首=" + String.format("%.2f", firstProcessRecord.weight)
                                + " 记账增量=" + String.format("%.2f", bookedGrowth)
                                + " 物理增量≈" + String.format("%.2f", reading - firstProcessRecord.weight)
                                + " accTol=" + String.format("%.2f", accTol)
                                + " （wcsl 被脏帧污染的回落到链首，非真实去皮，拒绝重锚）");
                        return false;
                    }
                }
                String oldBase = updateweight;
                updateweight = String.format("%.2f", reading);
                weight_sc = reading;
                // The new baseline counts as accepted by the L3 guard. The tare flag lets later
                // auto-switch checks skip comparisons against the old physical reference.
                l3AcceptanceGuard.markAccepted();
                autoFeedSwitchGate.f93TareObscured = true;
                Log.w("BaseWeightFragment", "地磅清零/去皮检测: 基线重锚 " + oldBase + " -> " + updateweight
                        + " (gap=" + String.format("%.1f", gap) + ", 阈值=" + reAnchorTh + ")");
                return true;
            }
            Log.i("BaseWeightFragment", "去皮检测拦截: 读数=" + reading + " 基线=" + base
                    + " gap=" + String.format("%.1f", gap)
                    + " 链首=" + (firstProcessRecord != null ? String.valueOf(firstProcessRecord.weight) : "无")
                    + " |delta链首|=" + String.format("%.1f",
                    Math.abs(reading - (firstProcessRecord != null ? firstProcessRecord.weight : 0.0)))
                    + " （读数非去皮/清零——停料回落/传感器异常/抖动，继续上料）");
        }
        return false;
    }

    /**
     * The parameter shadows the field: updateweight here is the new reading or "close" text, and
     * this.updateweight is the stored baseline, which is replaced only at the end.
     */
    private void updateOrderStatus(String updateweight)
    {
        // Every call, "close" included, puts the phase back to up-feed and clears the
        // down-interval flag.
        pendingPhase = "上料";
        VlcPlayerUtil.isDownInterval = false;
        posttime = DateUtil.formatNow("yyyy-MM-dd HH:mm:ss");

        // Duplicate readings within the gate's window are dropped. "close" calls always pass.
        if (!updateweight.startsWith("close")&&weightAcceptanceGate.checkDedupe(updateweight, System.currentTimeMillis()))
        {
            return;
        }

        updatetime = DateUtil.getCurrentTimestamp();
        if(!updateweight.startsWith("close")) {
            double its_weight = Double.parseDouble(updateweight);
            // 地磅清零/去皮时先重锚基线,本拍不再记账
            if (reanchorShangliaoBaseline(its_weight)) {
                handleReanchorShangliao(its_weight);
                return;
            }
            double preWeight = this.updateweight.isEmpty() ? 0 : Double.parseDouble(this.updateweight);
            double cyl = its_weight - preWeight;
            // Readings at or below the baseline book nothing and leave the baseline unchanged.
            if (cyl<=0) {
                return;
            }
            // L3 验收：1=单帧增量超限拒绝,2=持续高值重锚基线
            int l3Action = l3AcceptanceGuard.feedL3Reject(cyl, its_weight, preWeight,
                    Jumpamount, spsl);
            // 1 rejects a single-frame jump above the L3 bound and stores it as an invalid record.
            // 2 moves the baseline to a level held high over several frames and books nothing.
            if (l3Action == 1) {
                Log.w("BaseWeightFragment", "L3 单帧增量超限拒绝: cyl=" + cyl + " 上界=" + l3AcceptanceGuard.lastSanityBound
                        + " reading=" + its_weight + " prev=" + preWeight);
                recordL3RejectedShangliaoWeight(its_weight);
                return;
            }
            if (l3Action == 2) {
                this.updateweight = String.format("%.2f", l3AcceptanceGuard.anchoredLevel);
                this.weight_sc = l3AcceptanceGuard.anchoredLevel;
                autoFeedSwitchGate.markTareObscured();
                Log.w("BaseWeightFragment", "L3 持续高值重锚基线: " + String.format("%.2f", preWeight)
                        + " -> " + String.format("%.2f", l3AcceptanceGuard.anchoredLevel)
                        + " (持续帧=" + l3AcceptanceGuard.lastElevationFrames
                        + ", 上界=" + l3AcceptanceGuard.lastSanityBound + ")");
                return;
            }
            this.weight_sc = its_weight;
            l3AcceptanceGuard.markAccepted();

            Map<String, Object> orderMap =  MapSafeUtil.safeGet(processingOrders,selectedProcessingIndex);
            if (orderMap != null&&orderMap.size()>0&&this.weight_sc > 0) {
                String taskMxid = MapSafeUtil.str(orderMap.get("mxid"));
                // 当前明细已落 END 记录:只追基线,不再记账
                if (processingWeightDao != null && pendingrlid != null && !pendingrlid.isEmpty()
                        && processingWeightDao.hasEndByRlidAndMxidAndPhase(pendingrlid, taskMxid, pendingPhase)) {
                    this.updateweight = updateweight;
                    l3AcceptanceGuard.markAccepted();
                    lastRecordedMxid = taskMxid;
                    Log.i("BaseWeightFragment", "DIAG6843 D9 END-guard置lastRecordedMxid=" + lastRecordedMxid
                            + " mxidRec=" + taskMxid + " temwei=" + updateweight);
                    return;
                }
                // djgs may go negative when the rise exceeds what was left. For example, wwcs 50
                // and a rise of 60 give -10.
                orderMap.put("djgs", (wwcs - cyl));
                orderMap.put("djgs_disp", (wwcs - cyl));
                if (shangliaoStabilityGate.pending && (wwcs - cyl) <= 0) {
                    startBeep(200);
                }
                orderMap.put("jgsl", (wcsl+cyl));
                wcsl +=cyl;
                wwcs -=cyl;
                if (cyl > 0) {
                    Log.i("BaseWeightFragment", "DIAG6843 D7 updateOrderStatus: mxidRec=" + taskMxid
                            + " lastRecordedMxid(前)=" + lastRecordedMxid
                            + " prevWeight=" + String.format("%.2f", preWeight)
                            + " temwei=" + updateweight
                            + " cyl=" + String.format("%.2f", cyl)
                            + " wcsl=" + String.format("%.2f", wcsl));
                    // The first booking of a feed writes a START at the old baseline and then a
                    // PROCESS at the reading. For example, baseline 300 and reading 340 give START
                    // 300 and PROCESS 340. Later bookings write PROCESS only.
                    String recType = taskMxid.equals(lastRecordedMxid) ? "process" : "start";
                    // 新明细的首条记录:先记上料起点再按 process 落库
                    if (recType.equals("start")) {
                        recordShangliaoStartIfNeeded(taskMxid, preWeight);
                        // The auto-switch gate's first-read reference is taken before this rise:
                        // the pre-rise weight and the booked amount without it.
                        autoFeedSwitchGate.establishFirstReadReference(preWeight, wcsl - cyl);
                        recType = "process";
                    }
                    lastRecordedMxid = taskMxid;
                    Log.i("BaseWeightFragment", "DIAG6843 D7 落库: recType=" + recType
                            + " recId=" + insertProcessingRecord(taskMxid, Double.parseDouble(updateweight), recType)
                            + " lastRecordedMxid(后)=" + lastRecordedMxid);
                }
            }
            this.updateweight = updateweight;
        }
        else{
            // "close" marks the feed fully done, with wcsl equal to spsl and nothing outstanding,
            // whatever was actually weighed.
            Map<String, Object> orderMap =  MapSafeUtil.safeGet(processingOrders,selectedProcessingIndex);
            if (orderMap != null&&orderMap.size()>0&&updateweight.startsWith("close")) {
                orderMap.put("djgs", 0);
                orderMap.put("jgsl", spsl);
                wcsl=spsl;
                wwcs=0;
                String taskMxid = MapSafeUtil.str(orderMap.get("mxid"));
                // close 后缀为完成时重量,缺失或无法解析时用当前重量
                double closeWeight = weight_sc;
                try {
                    String rest = updateweight.substring(5);
                    if (!rest.isEmpty()) closeWeight = Double.parseDouble(rest);
                } catch (Exception ex) {
                    // keep fallback
                }
                // A completion weight above the current weight adds one last PROCESS at that
                // weight before the END, and weight_sc follows it.
                if (closeWeight > weight_sc) {
                    insertProcessingRecord(taskMxid, closeWeight, "process");
                    weight_sc = closeWeight;
                    l3AcceptanceGuard.markAccepted();
                    lastRecordedMxid = taskMxid;
                    Log.i("BaseWeightFragment", "手动完成补写PROCESS末条: weight=" + closeWeight);
                    Log.i("BaseWeightFragment", "DIAG6843 D9 close补写置lastRecordedMxid=" + lastRecordedMxid
                            + " mxidRec=" + taskMxid + " closeWeight=" + closeWeight);
                }
                if (processingWeightDao == null || pendingrlid == null || pendingrlid.isEmpty()
                        || !processingWeightDao.hasEndByRlidAndMxidAndPhase(pendingrlid, taskMxid, pendingPhase)) {
                    insertProcessingRecord(taskMxid, closeWeight, "end");
                }
                Map<String, Object> curOrder = MapSafeUtil.safeGet(processingOrders, selectedProcessingIndex);
                String curMxid = curOrder != null ? MapSafeUtil.str(curOrder.get("mxid")) : "";
                boolean chainHasRecords = false;
                if (processingWeightDao != null && pendingrlid != null && !pendingrlid.isEmpty()
                        && curMxid != null && !curMxid.isEmpty()) {
                    chainHasRecords = processingWeightDao.getFirstValidByRlidAndMxidAndPhase(
                            pendingrlid, curMxid, "上料") != null;
                }
                // Keeps pendingMxid as the last recorded feed only if its up-feed chain has any
                // valid record, so a reopened feed does not write a second START.
                lastRecordedMxid = chainHasRecords && pendingMxid != null && !pendingMxid.isEmpty() ? pendingMxid : "";
                Log.i("BaseWeightFragment", "DIAG6843 D9 close条件清空: lastRecordedMxid=" + lastRecordedMxid
                        + " chainHasRecords=" + chainHasRecords + " pendingMxid=" + pendingMxid);
                flushFeed(taskMxid);
            }
        }

        tvDetailslwc.setText(String.format("%.2f",wcsl));
        notifyProcessingOrderChanged(selectedProcessingIndex, "djgs_sync");

        // "close" moves on through mode 0, with a direct switch or completion. Weighing uses mode
        // 1, with a countdown or stability wait.
        if(updateweight.startsWith("close")) {
            upateStatustoNext(0);
        }else{
            upateStatustoNext(1);
        }

    }

    /**
     * 上料状态推进。
     * @param mode 0=手动完成(close), 1=称重推进
     */
    private void upateStatustoNext(int mode) {
        // This branch covers orders where the priority check still finds open feeds. The tolerance
        // check then decides between moving to the next feed and finishing the order.
        if (!isAllOrdersCompleted(true) && !isAllComple) {
            iscyAll = isAllOrdersCompleted(false);
            if (!iscyAll) {
                // 当前明细进入容差范围
                if (wcsl >= spsl - cysl && wcsl < spsl) {
                    if (mode==0) {
                        delayedImmediateSwitch(2);
                    } else {
                        double currentWeightNum = 0.0;
                        try { currentWeightNum = Double.parseDouble(currentWeight); } catch (Exception ignore) {}
                        if (autoFeedSwitchGate.investedOverHalf(wcsl, currentWeightNum, spsl)) {
                            showTimerDialog();
                        } else {
                            Log.i("BaseWeightFragment", "fix#107 未过半禁止启动倒计时(容差分支): wcsl=" + String.format("%.2f", wcsl) + " cur=" + String.format("%.2f", currentWeightNum) + " spsl=" + String.format("%.2f", spsl));
                        }
                    }
                }
                double currentWeightNum = 0.0;
                try { currentWeightNum = Double.parseDouble(currentWeight); } catch (Exception ignore) {}
                // Checked as well as the band above. showTimerDialog's own countdownStarted guard
                // stops a second start. In mode 1 the guard can first undo a completion that fails
                // its check.
                if (autoFeedSwitchGate.shouldStartCountdown(wcsl, wwcs, spsl, cysl, 0.0, currentWeightNum)) {
                    if (mode==0) {
                        delayedImmediateSwitch(2);
                    } else {
                        if (!guardAutoCompletionSwitch()) {
                            return;
                        }
                        showTimerDialog();
                    }
                }
            } else {
                // Every feed passes the tolerance check. Completion is recomputed from the current
                // feed's band or the diet order's cumulative target.
                iscyAll = wcsl >= spsl - cysl || wcsl >= autoFeedSwitchGate.getCurrentFeedTargetCumulative();
                // A weighed completion first enters the stability wait, with a 200 ms beep when
                // nothing is left and 500 ms otherwise. The wait's own result later calls
                // completeAllShangliao.
                if (iscyAll&&!isAllComple&& mode==1){
                    if (!shangliaoStabilityGate.pending) { // 只在首次进入判定区时提示
                        shangliaoStabilityGate.enterPending();
                        Map<String, Object> warnMap = MapSafeUtil.safeGet(processingOrders, selectedProcessingIndex);
                        if (warnMap != null) {
                            double warnDjgs = MapSafeUtil.dbl(warnMap.get("djgs"));
                            startBeep(warnDjgs <= 0 ? 200 : 500);
                            Log.i("BaseWeightFragment", "容差提示音启动: djgs=" + warnDjgs + (warnDjgs <= 0 ? " 急促" : " 正常"));
                        }
                    }
                    return;
                }
                if (mCbShowAll != null && !mCbShowAll.isChecked()){
                    mCbShowAll.setChecked(true);
                    if (processingAdapter != null&&processingOrders.size()>0) {
                        processingAdapter.setSelectedPosition(selectedProcessingIndex);
                    }
                }
                flushPendingShangliao();
                ToastUtil.showLong(requireContext(), "数据同步检查中");
                if (mode==0) {
                    completeAllShangliao();
                } else {
                    double currentWeightNum = 0.0;
                    try { currentWeightNum = Double.parseDouble(currentWeight); } catch (Exception ignore) {}
                    if (autoFeedSwitchGate.investedOverHalf(wcsl, currentWeightNum, spsl)) {
                        showTimerDialog();
                    } else {
                        Log.i("BaseWeightFragment", "fix#107 未过半禁止启动倒计时(整单分支): wcsl=" + String.format("%.2f", wcsl) + " cur=" + String.format("%.2f", currentWeightNum) + " spsl=" + String.format("%.2f", spsl));
                    }
                }
            }
        } else {
            // The priority check found every feed done: weighing enters the stability wait once,
            // while "close" completes at once.
            iscyAll = true;
            if (!isAllComple&& mode==1){
                if (!shangliaoStabilityGate.pending) {
                    shangliaoStabilityGate.enterPending();
                    Map<String, Object> warnMap = MapSafeUtil.safeGet(processingOrders, selectedProcessingIndex);
                    if (warnMap != null) {
                        double warnDjgs = MapSafeUtil.dbl(warnMap.get("djgs"));
                        startBeep(warnDjgs <= 0 ? 200 : 500);
                        Log.i("BaseWeightFragment", "容差提示音启动(精确完成): djgs=" + warnDjgs + (warnDjgs <= 0 ? " 急促" : " 正常"));
                    }
                }
                return;
            }
            completeAllShangliao();
        }
    }

    private void completeAllShangliao() {
        // Runs once per diet order. The F94 check can still refuse when the current feed's last
        // chain weight is below its START.
        if (isAllComple) {
            return;
        }
        if (pendingMxid != null && !pendingMxid.isEmpty() &&
            pendingrlid != null && !pendingrlid.isEmpty() &&
            f94EndBelowStart(pendingMxid)) {
            android.util.Log.w("BaseWeightFragment", "F94 \u5B8C\u6210\u6821\u9A8C\u62E6\u622A: " + pendingMxid + " END < START, \u7EE7\u7EED\u4E0A\u6599");
            ToastUtil.showLong(requireContext(), "\u5F53\u524D\u6599\u7ED3\u675F\u91CD\u91CF\u4F4E\u4E8E\u5F00\u59CB\u91CD\u91CF\uFF0C\u8BF7\u7EE7\u7EED\u4E0A\u6599", 24f);
            return;
        }

        if (manualActionPending) {
            manualCompletionFrozen = true;
            manualActionPending = false;
        }

        // Settles the current row's display from its START/END chain before pendingMxid is
        // cleared. The spsl of the row is passed as the planned amount.
        if (pendingMxid != null && !pendingMxid.isEmpty() && !pendingMxid.equals(settledMxid)
            && processingWeightDao != null) {
            Map<String, Object> _od = MapSafeUtil.safeGet(processingOrders, selectedProcessingIndex);
            double _cysl = _od != null ? MapSafeUtil.dbl(_od.get("spsl")) : 0;
            Double _cdid = settleFeedDisplayValue(pendingrlid, pendingMxid, _cysl);
            if (_cdid != null && _od != null) {
                _od.put("djgs_disp", _cdid);
                settledMxid = pendingMxid;
                android.util.Log.i("BaseWeightFragment", "Option B \u5DE6\u5217\u5B8C\u6210\u7ED3\u7B97: " + pendingMxid + " \u5F85\u6295=" + String.format("%.2f", _cdid));
            } else {
                android.util.Log.w("BaseWeightFragment", "Option B \u5DE6\u5217\u5B8C\u6210\u7ED3\u7B97\u4E0D\u53EF\u7528(\u5DE6\u5217\u4E0D\u52A8): " + pendingMxid);
            }
        }

        shangliaoStabilityGate.reset();
        testnum = 0;

        // From here on, cpjg successes only mark images. The down-feed uploader sends them later.
        deferImageUploadAtCompletion = true;
        imageUploadDeferred = true;

        flushPendingShangliao();

        xialiaoState.peak = Math.max(xialiaoState.peak, weight_sc);
        xialiaoState.zeroRecorded = false;
        xialiaoState.startAnchored = false;

        xialiaoState.completed = false;
        xialiaoState.appendBlocked = false;
        xialiaoState.started = false;
        xialiaoState.waitingDisplay = false;

        resetSessionWeightState();
        xialiaoState.sessionStartMs = System.currentTimeMillis();

        xialiaoState.resetPeakState();

        // The peak becomes the baseline, so down-feed drops are measured from it. For example, a
        // 1200 peak and a reading of 1100 give a 100 drop, which exceeds the jump threshold.
        updateweight = String.format("%.2f", xialiaoState.peak);

        rebuildProcessingDisplay();

        // Feed amounts, weight_sc and the total are zeroed. The panel and LED now describe the
        // diet order rather than a single feed.
        pendingMxid = null;
        spsl = 0.0;
        wcsl = 0.0;
        wwcs = 0.0;
        cysl = 0.0;
        dqzl = 0.0;
        weight_sc = 0.0;
        totalwei = 0.0;
        isAllComple = true;

        tvWeight.setText("上料完成");
        tvDetailslwc.setText("0");

        Map<String, Object> _r1 = MapSafeUtil.safeGet(workOrders, selectedWorkOrderIndex);
        if (_r1 != null) {
            double _jhsl = MapSafeUtil.dbl(_r1.get("jhsl"));
            tvDetailrw.setText(String.format("%.2f", _jhsl));
        }

        Map<String, Object> _r2 = MapSafeUtil.safeLast(mAllProcessingOrders);
        if (_r2 != null) {
            tvDetailslmc.setText(MapSafeUtil.str(_r2.get("jgzs")));
        }

        String _jhdh = ordertitle.getText().toString().trim();
        tvDetailnsmc.setText(_jhdh);

        if (mCbShowAll != null) {
            mCbShowAll.setChecked(true);
        }
        vdetailslmc.setVisibility(View.GONE);
        vdetailwc.setVisibility(View.GONE);
        hideTimerDialog();

        ToastUtil.showLong(requireContext(), "上料完成", 24f);

        closeCaptureWindow();

        // The mixing countdown lasts jgsc seconds from the diet order, or 5 when jgsc is not
        // positive. With no selected diet order it goes straight to down-feed waiting.
        Map<String, Object> _r0 = MapSafeUtil.safeGet(workOrders, selectedWorkOrderIndex);
        if (_r0 != null) {
            int jgsc = (int) MapSafeUtil.dbl(_r0.get("jgsc"));
            if (jgsc > 0) {
                showMixingCountdownDialog(jgsc);
            } else {
                showMixingCountdownDialog(5);
            }
        } else {
            xialiaoState.started = true;
            xialiaoState.waitingDisplay = true;
            tvWeight.setText("下料等待");
        }
    }

    private void updateWorkStatus(String weight) {
        pendingPhase = "\u4E0B\u6599";
        VlcPlayerUtil.isDownInterval=true;

        // After completion, later calls only set the phase flags.
        if (xialiaoState.completed) {
            return;
        }

        xialiaoState.started = true;
        xialiaoState.waitingDisplay = false;

        // Starts the deferred image retry loop on the first down-feed reading, if images were
        // deferred.
        startXialiaoImageUploader();

        if(!weight.equals("close")){
            updateweight = weight;
            weight_sc = Double.parseDouble(weight);
        }

        hideTimerDialog();

        posttime = DateUtil.formatNow("yyyy-MM-dd HH:mm:ss");
        updatetime = DateUtil.getCurrentTimestamp();

        // A zero reading or "close" ends down-feed. Either way a diet order already marked "下料完成"
        // just zeroes the baseline and stops.
        if ((!weight.equals("close") && Double.parseDouble(weight) == 0) || weight.equals("close")) {
            Map<String, Object> _r1 = MapSafeUtil.safeGet(workOrders, selectedWorkOrderIndex);
            if (_r1 != null && "\u4E0B\u6599\u5B8C\u6210".equals(MapSafeUtil.str(_r1.get("rlzt")))) {
                xialiaoState.completed = true;
                updateweight = "0";
                weight_sc = 0.0;
                return;
            }
            // A zero reading stores one 0 PROCESS and uploads it. "close" writes nothing here.
            if(!weight.equals("close")){
                insertProcessingRecord("", 0, "process");
                flushXialiaoRecords();
            }

            updateweight = "0";
            weight_sc = 0.0;

            Map<String, Object> _r2 = MapSafeUtil.safeGet(workOrders, selectedWorkOrderIndex);
            if (_r2 == null || "\u4E0B\u6599\u5B8C\u6210".equals(MapSafeUtil.str(_r2.get("rlzt")))) {
                return;
            }
            _r2.put("rlzt", "\u4E0B\u6599\u5B8C\u6210");
            rlzt = "\u4E0B\u6599\u5B8C\u6210";
            // The END row carries the peak weight with an empty mxid and is flushed at once. The
            // panel then shows the peak as the down-feed weight.
            insertProcessingRecord("", xialiaoState.peak, "end");
            flushXialiaoRecords();

            VlcPlayerUtil.isDownInterval=false;
            xialiaoState.completed = true;
            if (_r2 != null) {
                double jhsl = MapSafeUtil.dbl(_r2.get("jhsl"));
                tvDetailrw.setText(String.format("%.2f", jhsl));
                tvDetailslwc.setText(String.format("%.2f", jhsl));
            }
            tvDetailslmc.setText("0.00");
            tvWeight.setText("下料完成");
            vDetailwwc.setText("\u4E0B\u6599\u91CD\u91CF");
            tvDetailwwc.setText(String.format("%.2f", xialiaoState.peak));

            String _xinghao = ordertitle.getText().toString().trim();
            LedENDPriority(currentWeight, "\u4E0B\u6599\u5B8C\u6210", _xinghao);
        } else {

            // Ongoing down-feed. For example, peak 1200 and a reading of 700 show 500 unloaded,
            // and the remaining field shows jhsl minus the reading.
            double weightd = Double.parseDouble(weight);
            Map<String, Object> _r3 = MapSafeUtil.safeGet(workOrders, selectedWorkOrderIndex);
            if (_r3 == null) return;
            if (!"\u4E0B\u6599\u5B8C\u6210".equals(MapSafeUtil.str(_r3.get("rlzt")))) {
                _r3.put("rlzt", "\u4E0B\u6599\u4E2D");
                _r3.put("isup", false);
                rlzt = "\u4E0B\u6599\u4E2D";
            }
            insertProcessingRecord("", Double.parseDouble(weight), "process");
            double jhslx = MapSafeUtil.dbl(_r3.get("jhsl"));
            tvDetailrw.setText(String.format("%.2f", jhslx));
            tvDetailslwc.setText(String.format("%.2f", jhslx - weightd));
            vDetailwwc.setText("\u4E0B\u6599\u91CD\u91CF");
            tvDetailwwc.setText(String.format("%.2f", Math.max(0, xialiaoState.peak - weightd)));
            if (++testnum >= 3) {
                testnum = 0;
                flushXialiaoRecords();
            }
        }
    }

    private String rlrqFromDetail() {
        // Uses the date shown on the detail panel, with fallbacks handled by
        // ProcessingRecordUtil.rlrqFallback against the selected diet order and currentWorkDate.
        String _d = tvDetailrq != null ? tvDetailrq.getText().toString().trim() : "";
        return com.taldazo.tmr.app.core.utils.ProcessingRecordUtil.rlrqFallback(
                _d, selectedWorkOrder, currentWorkDate);
    }

    /**
     * Reports false when the fragment has no context, so callers treat a detached fragment as
     * offline.
     */
    private boolean isNetworkAvailable() {
        android.content.Context ctx = getContext();
        if (ctx == null) return false;
        android.net.ConnectivityManager cm =
                (android.net.ConnectivityManager) ctx.getSystemService(
                        android.content.Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        android.net.NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * True only when the mxid belongs to a row of the loaded diet order, so switch bookkeeping
     * never crosses diet orders.
     */
    private boolean sameRlidFeed(String fmxid) {
        if (mAllProcessingOrders == null || fmxid == null || fmxid.isEmpty())
            return false;
        for (Map<String, Object> o : mAllProcessingOrders) {
            if (fmxid.equals(MapSafeUtil.str(o.get("mxid"))))
                return true;
        }
        return false;
    }

    private boolean f94EndBelowStart(String mxid) {
        if (processingWeightDao == null || pendingrlid == null || pendingrlid.isEmpty()
            || mxid == null || mxid.isEmpty()) return false;
        // Compares the first valid up-feed record with the last one, uploaded ones included. For
        // example, START 300 and END 299.99 give 299.995 < 300, which refuses. Lookup errors
        // return false and allow the switch.
        try {
            double F94_CMP_THRESH = 0.005;
            com.taldazo.tmr.app.data.db.ProcessingWeightRecord startRec =
                    processingWeightDao.getFirstValidByRlidAndMxidAndPhase(pendingrlid, mxid, "\u4E0A\u6599");
            com.taldazo.tmr.app.data.db.ProcessingWeightRecord endRec =
                    processingWeightDao.getLastValidByRlidAndMxidAndPhaseIncludingUploaded(pendingrlid, mxid, "\u4E0A\u6599");
            if (startRec != null && endRec != null) {
                boolean below = endRec.weight + F94_CMP_THRESH < startRec.weight;
                if (below) {
                    android.util.Log.i("BaseWeightFragment",
                        "F94 END-START\u6821\u9A8C: " + mxid + " END=" + String.format("%.2f", endRec.weight)
                        + " START=" + String.format("%.2f", startRec.weight)
                        + " -> \u62E6\u622A (\u5F00\u59CB\u503Cuploaded=" + startRec.uploaded + ", \u7ED3\u675F\u503Cuploaded=" + endRec.uploaded + ")");
                }
                return below;
            }
            return false;
        } catch (Exception e) {
            android.util.Log.w("BaseWeightFragment", "F94 END-START\u6821\u9A8C\u5F02\u5E38: " + mxid, e);
            return false;
        }
    }

    private Double settleFeedDisplayValue(String rlid, String mxid, double plannedYing) {
        if (rlid == null || rlid.isEmpty() || mxid == null || mxid.isEmpty()
            || processingWeightDao == null) return null;
        // No planned amount, or a chain missing START or END, returns null, and callers leave the
        // row's display untouched.
        if (plannedYing <= 0.0) return null;
        try {
            com.taldazo.tmr.app.data.db.ProcessingWeightRecord startRec =
                    processingWeightDao.getFirstValidByRlidAndMxidAndPhase(rlid, mxid, "\u4E0A\u6599");
            com.taldazo.tmr.app.data.db.ProcessingWeightRecord endRec =
                    processingWeightDao.getLastValidByRlidAndMxidAndPhaseIncludingUploaded(rlid, mxid, "\u4E0A\u6599");
            if (startRec == null || endRec == null) {
                android.util.Log.w("BaseWeightFragment", "Option B \u7ED3\u7B97\u94FE\u7F3A\u5931(\u5DE6\u5217\u4E0D\u52A8): rlid=" + rlid + " mxid=" + mxid);
                return null;
            }
            // The settled outstanding amount is the plan minus what the chain shows was actually
            // added, never above the plan. An END below START raises it to the plan.
            double realMass = endRec.weight - startRec.weight;
            double injected = java.lang.Math.min(plannedYing, plannedYing - realMass);
            android.util.Log.i("BaseWeightFragment", "Option B \u7ED3\u7B97: mxid=" + mxid
                + " START=" + String.format("%.2f", startRec.weight)
                + " \u672B=" + String.format("%.2f", endRec.weight)
                + " \u5B9E\u6295=" + String.format("%.2f", realMass)
                + " \u5F85\u6295=" + String.format("%.2f", injected));
            return injected;
        } catch (Exception e) {
            android.util.Log.w("BaseWeightFragment", "Option B \u7ED3\u7B97\u5F02\u5E38(\u5DE6\u5217\u4E0D\u52A8): " + mxid, e);
            return null;
        }
    }

    private long insertProcessingRecord(String equipId, double weight, String processType) {
        // Timestamps with the current time and keeps the monotonic filters. The five-argument form
        // lets switch and chain fix-ups skip them.
        return insertProcessingRecord(equipId, weight, processType, System.currentTimeMillis(), false);
    }

    private long insertProcessingRecord(String equipId, double weight, String processType, long timestampMs) {
        return insertProcessingRecord(equipId, weight, processType, timestampMs, false);
    }

    private long insertProcessingRecord(String equipId, double weight, String processType, long timestampMs, boolean skipMonotonicFilter) {
        // Writes are dropped while a diet order is loading, without a DAO, or without a diet
        // order. Each case returns -1 like a failed insert.
        if (isSwitchingWorkOrder) return -1;
        if (processingWeightDao == null) return -1;
        if (pendingrlid == null || pendingrlid.isEmpty()) return -1;

        // END rows skip every filter below.
        if (!"end".equals(processType)) {
            // Only one zero reading is kept per down-feed session. Repeats are stored and
            // immediately marked invalid.
            if (weight == 0 && "\u4E0B\u6599".equals(pendingPhase)) {
                if (xialiaoState.zeroRecorded) {
                    long invalidId = processingWeightDao.insert(pendingrlid, equipId, weight, processType, pendingPhase, rlrqFromDetail(), timestampMs);
                    if (invalidId > 0) {
                        processingWeightDao.markInvalid(java.util.Collections.singletonList(invalidId));
                        android.util.Log.i("BaseWeightFragment",
                            "重复0读数标记无效: weight=0.00 本下料会话已记录0");
                    }
                    return -1;
                }
                xialiaoState.zeroRecorded = true;
            }

            if (!skipMonotonicFilter) {
                // An up-feed PROCESS equal to the feed's last value within 0.005 invalidates the
                // older row and keeps this one, so the later time survives.
                if ("\u4E0A\u6599".equals(pendingPhase) && "process".equals(processType) && equipId != null && !equipId.isEmpty()
                    && processingWeightDao != null && pendingrlid != null && !pendingrlid.isEmpty()) {
                    // A repeated reading of the same value replaces the previous record; the new one is kept
                    com.taldazo.tmr.app.data.db.ProcessingWeightRecord _lastSame =
                            processingWeightDao.getLastValidByRlidAndMxidAndPhase(pendingrlid, equipId, "\u4E0A\u6599");
                    if (_lastSame != null && Math.abs(_lastSame.weight - weight) <= 0.005) {
                        processingWeightDao.markInvalid(java.util.Collections.singletonList(_lastSame.id));
                        android.util.Log.i("BaseWeightFragment", "\u4E0A\u6599\u540C\u503CPROCESS\u53BB\u91CD(\u672B\u6761\u53D6\u8FDF): mxid=" + equipId
                                + " weight=" + String.format("%.2f", weight)
                                + " \u65E7\u6761lastId=" + _lastSame.id + "(uploaded=" + _lastSame.uploaded
                                + ") \u6807\u8BB0\u65E0\u6548, \u672C\u5E27\u4FDD\u7559");
                    }
                }
                // Down-feed readings are checked against the last row of this session, uploaded
                // rows included. Rows created before sessionStartMs are ignored. A reading that
                // ProcessingRecordUtil.isMonotonicViolation rejects is stored invalid and returns
                // -1.
                if ("\u4E0B\u6599".equals(pendingPhase)) {
                    com.taldazo.tmr.app.data.db.ProcessingWeightRecord _lastIncl =
                            processingWeightDao.getLastValidByRlidAndPhaseIncludingUploaded(pendingrlid, pendingPhase);
                    if (_lastIncl != null && _lastIncl.createdAt < xialiaoState.sessionStartMs) {
                        _lastIncl = null;
                    }
                    if (_lastIncl != null) {
                        if (ProcessingRecordUtil.isMonotonicViolation(
                                _lastIncl.weight, weight, false)) {
                            long invalidId = processingWeightDao.insert(pendingrlid, equipId, weight, processType, pendingPhase, rlrqFromDetail(), timestampMs);
                            if (invalidId > 0) {
                                processingWeightDao.markInvalid(java.util.Collections.singletonList(invalidId));
                                android.util.Log.w("BaseWeightFragment", "\u975E\u5355\u8C03\u91CD\u91CF\u8BB0\u5F55\u6807\u8BB0\u65E0\u6548: " + pendingPhase
                                        + " weight=" + String.format("%.2f", weight)
                                        + " lastValid=" + String.format("%.2f", _lastIncl.weight));
                            }
                            return -1;
                        }
                    }
                }
            }
        }

        // DAO exceptions are logged and reported as -1, so callers test for a positive id.
        try {
            return processingWeightDao.insert(pendingrlid, equipId, weight, processType, pendingPhase, rlrqFromDetail(), timestampMs);
        } catch (Exception e) {
            android.util.Log.e("BaseWeightFragment", "\u91CD\u91CF\u8BB0\u5F55\u843D\u5E93\u5931\u8D25: " + e.getMessage());
            return -1;
        }
    }

    private void openBigDeltaWindow(double rawWeight, double wcsl, boolean isDown) {
        // The second argument is the baseline the jump is measured from; callers pass prevW.
        bigDeltaWindow.bigDeltaOpen(rawWeight, wcsl, isDown);
        android.util.Log.w("BaseWeightFragment", "\u4E0A\u6599\u72B6\u6001\u8F6C\u53D8\u786E\u8BA4\u7A97\u53E3\u5F00\u542F: \u5355\u5E27|\u0394|="
                + String.format("%.2f", Math.abs(rawWeight - wcsl))
                + " > wwcs=" + String.format("%.2f", wwcs)
                + " \u8F6C\u53D8\u5E27=" + String.format("%.2f", rawWeight) + "\uFF08\u5F53\u524D\u5E27\u4E0D\u5904\u7406\uff09");
    }

    /**
     * 向大跳变窗口喂入一帧读数。
     * 结果 2：确认转变；3：连续递减满帧拒绝；1/4：恢复/超时未确认。
     * 返回 true 表示该帧已被窗口处理（窗口随后重置）。
     */
    private boolean feedBigDeltaWindow(double currentWeight) {
        // Window results 0 and others leave it pending and return false. 2 writes the END at the
        // transition weight. 3, 1 and 4 store the transition frame as an up-feed record. Each
        // resolved case resets the window.
        int result = bigDeltaWindow.bigDeltaFeed(currentWeight, Jumpamount, 5);
        if (result == 2) {
            confirmBigDeltaTransition();
            bigDeltaWindow.bigDeltaReset();
            return true;
        }
        if (result == 3) {
            recordRejectedShangliaoWeight(bigDeltaWindow.bigDeltaTransitionWeight);
            Log.w("BaseWeightFragment", "R2 大跳变窗口连续递减满帧不确认(拒绝): 转变帧="
                    + String.format("%.2f", bigDeltaWindow.bigDeltaTransitionWeight)
                    + " 基线=" + String.format("%.2f", bigDeltaWindow.bigDeltaBaseline));
            bigDeltaWindow.bigDeltaReset();
            return true;
        }
        if (result != 4 && result != 1) {
            return false;
        }
        recordRejectedShangliaoWeight(bigDeltaWindow.bigDeltaTransitionWeight);
        Log.w("BaseWeightFragment", (result == 1 ? "上料状态转变未确认(恢复)" : "上料状态转变未确认(超时)")
                + ": 转变帧=" + String.format("%.2f", bigDeltaWindow.bigDeltaTransitionWeight)
                + " cv=" + String.format("%.2f", currentWeight)
                + " 基线=" + String.format("%.2f", bigDeltaWindow.bigDeltaBaseline));
        bigDeltaWindow.bigDeltaReset();
        return true;
    }

    /**
     * 大跳变窗口确认：上料状态转变时调用
     * 转变帧的稳态值就是当前料的结束值，写入END + 基线同步，不自动切下一批
     */
    private void confirmBigDeltaTransition() {
        // Skipped while a diet order loads, and without a current feed nothing changes.
        if (isSwitchingWorkOrder) {
            return;
        }
        if (pendingMxid != null && !pendingMxid.isEmpty()) {
            boolean skipEndWrite = false;
            if (processingWeightDao != null && pendingrlid != null && !pendingrlid.isEmpty()) {
                if (processingWeightDao.hasEndByRlidAndMxidAndPhase(pendingrlid, pendingMxid, pendingPhase)) {
                    skipEndWrite = true;
                    Log.i("BaseWeightFragment", "上料状态转变确认: 当前料已有有效END, 跳过写入END");
                }
            }

            if (!skipEndWrite) {
                Log.i("BaseWeightFragment", "上料状态转变确认: 当前料结束值=" + String.format("%.2f", bigDeltaWindow.bigDeltaTransitionWeight) + "（写END + 基线同步，不自动切料）");
                insertProcessingRecord(pendingMxid, bigDeltaWindow.bigDeltaTransitionWeight, "end");
            }
            // The baseline and weight_sc move to the confirmed level even when an END already
            // existed. Later increments count from there without switching feeds.
            updateweight = String.format("%.2f", bigDeltaWindow.bigDeltaTransitionWeight);
            weight_sc = bigDeltaWindow.bigDeltaTransitionWeight;
        }
    }
    /**
     * 重置大跳变窗口
     */
    private void resetBigDeltaWindow() {
        bigDeltaWindow.bigDeltaReset();
    }

    /**
     * 上料大跳变未确认重量落库（拒绝路径）
     */
    private void recordRejectedShangliaoWeight(double transitionWeight) {
        // Inserts a plain up-feed PROCESS directly through the DAO, bypassing
        // insertProcessingRecord's filters, and leaves it valid.
        if (isSwitchingWorkOrder) {
            return;
        }
        if (processingWeightDao != null && pendingrlid != null && !pendingrlid.isEmpty()
                && pendingMxid != null && !pendingMxid.isEmpty()) {
            try {
                processingWeightDao.insert(pendingrlid, pendingMxid, transitionWeight,
                        "process", "上料", rlrqFromDetail());
            } catch (Exception e) {
                Log.e("BaseWeightFragment", "上料过程记录落库失败: " + e.getMessage());
            }
        }
    }

    /**
     * F1 完成态追读噪声落库并立即标记无效。
     */
    private void recordPostCompletionShangliaoWeight(double reading) {
        // Post-completion frames are stored and immediately marked invalid, so the record exists
        // but does not count as a valid reading.
        if (isSwitchingWorkOrder) return;
        if (processingWeightDao == null || pendingrlid == null || pendingrlid.isEmpty()
                || pendingMxid == null || pendingMxid.isEmpty()) return;
        try {
            long id = processingWeightDao.insert(pendingrlid, pendingMxid, reading,
                    "process", "上料", rlrqFromDetail());
            if (id > 0) {
                processingWeightDao.markInvalid(java.util.Collections.singletonList(id));
            }
            Log.w("BaseWeightFragment", "F1 完成态噪声立即无效: " + String.format("%.2f", reading)
                    + " id=" + id + " mxid=" + pendingMxid);
        } catch (Exception e) {
            Log.e("BaseWeightFragment", "F1 完成态噪声落库失败: " + e.getMessage());
        }
    }

    /**
     * L3 上料连跳丢弃：中间紧跳帧落库并立即标记无效。
     */
    private void recordL3RejectedShangliaoWeight(double reading) {
        // Same pattern for frames refused by the L3 bound: stored against the current feed, then
        // marked invalid.
        if (isSwitchingWorkOrder) return;
        if (processingWeightDao == null || pendingrlid == null || pendingrlid.isEmpty()
                || pendingMxid == null || pendingMxid.isEmpty()) return;
        try {
            long id = processingWeightDao.insert(pendingrlid, pendingMxid, reading,
                    "process", "上料", rlrqFromDetail());
            if (id > 0) {
                processingWeightDao.markInvalid(java.util.Collections.singletonList(id));
            }
        } catch (Exception e) {
            Log.e("BaseWeightFragment", "L3 无效记录落库失败: " + e.getMessage());
        }
    }

    /**
     * 下料未确认重量落库（拒绝路径），写库后立即标记无效。
     */
    private void recordRejectedXialiaoWeight(double rejectedWeight) {
        if (isSwitchingWorkOrder) {
            return;
        }
        // Down-feed rejects use an empty mxid and are marked invalid right after insertion.
        if (processingWeightDao != null && pendingrlid != null && !pendingrlid.isEmpty()) {
            try {
                long id = processingWeightDao.insert(pendingrlid, "", rejectedWeight,
                        "process", "下料", rlrqFromDetail());
                if (id > 0) {
                    processingWeightDao.markInvalid(Collections.singletonList(id));
                }
            } catch (Exception e) {
                Log.e("BaseWeightFragment", "下料无效记录落库失败: " + e.getMessage());
            }
        }
    }

    /**
     * 写入上料链首 START 记录。
     * 跳过条件：dao null / rlid 空 / mxid 空 / startValue<0 / 链末已是开始值 / 链首已是 START。
     */
    private void recordShangliaoStartIfNeeded(String mxid, double startValue) {
        if (processingWeightDao == null || pendingrlid == null || pendingrlid.isEmpty()
                || mxid == null || mxid.isEmpty()) {
            Log.i("BaseWeightFragment", "DIAG6843 D4 RSIN skip: guard(dao/rlid/mxid空) mxid=" + mxid + " rlid=" + pendingrlid);
            return;
        }
        if (startValue < 0) {
            Log.i("BaseWeightFragment", "DIAG6843 D4 RSIN skip: startValue<0 mxid=" + mxid + " startValue=" + startValue);
            return;
        }
        // 链末记录已等于开始值则跳过
        ProcessingWeightRecord last = processingWeightDao
                .getLastValidByRlidAndMxidAndPhase(pendingrlid, mxid, "上料");
        // Skips when the chain already ends at this value within 0.005, or already begins with
        // START. Repeated first bookings therefore never add a second head.
        if (last != null && Math.abs(last.weight - startValue) <= 0.005) {
            Log.i("BaseWeightFragment", "DIAG6843 D4 RSIN skip: F2b链末已是开始值 mxid=" + mxid
                    + " last.weight=" + String.format("%.2f", last.weight)
                    + " startValue=" + String.format("%.2f", startValue));
            return;
        }
        // 链首已是 START 则跳过
        ProcessingWeightRecord firstRec = processingWeightDao
                .getFirstValidByRlidAndMxidAndPhase(pendingrlid, mxid, "上料");
        if (firstRec != null && "start".equals(firstRec.recordType)) {
            Log.i("BaseWeightFragment", "DIAG6843 D4 RSIN skip: 链首START已存在 mxid=" + mxid
                    + " firstRec.type=" + firstRec.recordType
                    + " firstRec.weight=" + String.format("%.2f", firstRec.weight));
            return;
        }
        // Dated one second in the past, so the START sorts before the PROCESS written right after
        // it in updateOrderStatus.
        long startCreatedAt = syntheticRecordCreatedAt();
        long rowid = insertProcessingRecord(mxid, startValue, "start", startCreatedAt);
        if (rowid > 0) {
            android.util.Log.i("BaseWeightFragment", "上料开始值写入链首: mxid=" + mxid
                    + " 开始值=" + String.format("%.2f", startValue)
                    + " created_at=" + startCreatedAt + " now=" + System.currentTimeMillis()
                    + " (fix#55b: START 与首读 jgsj 秒差=" + (System.currentTimeMillis() / 1000 - startCreatedAt / 1000) + ")");
        } else {
            Log.w("BaseWeightFragment", "DIAG6843 D5 RSIN insert失败: mxid=" + mxid
                    + " startValue=" + String.format("%.2f", startValue) + " id=" + rowid);
        }
    }

    /**
     * F58 | F91 重加料重锚：按当前选中工单的 mxid 补写链首 START，
     * 更新 lastRecordedMxid；累计量加读数达到计划量时自动完成并切料。
     * 护栏：reading 必须 >= 0；pendingrlid / mxid 必须非空。
     */
    private void handleReanchorShangliao(double reading) {
        if (processingWeightDao == null || pendingrlid == null || pendingrlid.isEmpty()) return;
        if (reading < 0) return;

        // Marking the tare as obscured makes later auto-switch checks skip comparisons against the
        // physical reference taken before the zeroing.
        autoFeedSwitchGate.f93TareObscured = true;

        Map<String, Object> selectedOrder = MapSafeUtil.safeGet(processingOrders, selectedProcessingIndex);
        String reanchorMxid = selectedOrder != null ? MapSafeUtil.str(selectedOrder.get("mxid")) : "";
        if (reanchorMxid == null || reanchorMxid.isEmpty()) return;

        ProcessingWeightRecord reanchorLast = processingWeightDao
                .getLastValidByRlidAndMxidAndPhaseIncludingUploaded(pendingrlid, reanchorMxid, "上料");
        ProcessingWeightRecord reanchorFirst = processingWeightDao
                .getFirstValidByRlidAndMxidAndPhase(pendingrlid, reanchorMxid, "上料");
        // A START is needed when the chain is empty or its last value differs from the reading. It
        // is written only if the chain does not already begin with START.
        boolean needStartWrite = reanchorLast == null
                || Math.abs(reanchorLast.weight - reading) > 0.005;
        boolean chainHeadExists = reanchorFirst != null
                && "start".equals(reanchorFirst.recordType);
        Log.i("BaseWeightFragment", "DIAG6843 D6 重锚: mxid=" + reanchorMxid
                + " reading=" + String.format("%.2f", reading)
                + " needStartWrite=" + needStartWrite + " chainHeadExists=" + chainHeadExists
                + " lastRecordedMxid(前)=" + lastRecordedMxid);
        if (needStartWrite && !chainHeadExists) {
            long rowid = insertProcessingRecord(reanchorMxid, reading,
                    "start", syntheticRecordCreatedAt(), true);
            if (rowid > 0) {
                Log.i("BaseWeightFragment", "F58 重锚链首START写入: mxid=" + reanchorMxid + " 开始值=" + String.format("%.2f", reading));
            }
        } else if (needStartWrite) {
            // 链首已是 START，不重复写入
            Log.i("BaseWeightFragment", "F91 重锚链首防重铸跳过: mxid=" + reanchorMxid
                    + " 已有链首START=" + String.format("%.2f", reanchorFirst.weight)
                    + " 读数=" + String.format("%.2f", reading));
        }
        // Set even when no START was written, so the next booking for this feed is treated as a
        // PROCESS.
        lastRecordedMxid = reanchorMxid;
        Log.i("BaseWeightFragment", "DIAG6843 D6 重锚置lastRecordedMxid=" + lastRecordedMxid + " (可能未写START)");

        // 累计量加本次读数已达计划量 → 一次到位完成并切料
        double spsl = this.spsl;
        // A re-anchor reading that covers the rest of the plan finishes the feed at once. For
        // example, wcsl 450 plus a reading of 60 reaches spsl 500. upateStatustoNext(1) then
        // decides on the countdown or completion.
        if (wcsl + reading >= spsl) {
            wcsl = spsl;
            wwcs = 0.0;
            if (selectedOrder != null) {
                selectedOrder.put("djgs", 0);
                selectedOrder.put("jgsl", this.spsl);
            }
            notifyProcessingOrderChanged(selectedProcessingIndex, "djgs_sync");
            Log.i("BaseWeightFragment", "F58 重锚一次到位自动完成: mxid=" + reanchorMxid
                    + " reading=" + String.format("%.2f", reading)
                    + " 完成并切料");
            upateStatustoNext(1);
        }
    }

    /**
     * 上传指定 mxid 的未上传上料记录：缺 END 时补写 END，链中只有 END 时补写链首 START。
     */
    private void flushFeed(String mxid) {
        if (processingWeightDao == null || mxid == null || mxid.isEmpty()
                || pendingrlid == null || pendingrlid.isEmpty()) {
            return;
        }
        List<ProcessingWeightRecord> records = processingWeightDao.getUnuploadedByRlidAndMxid(pendingrlid, mxid);
        boolean hasNonEnd = false;
        boolean hasEnd = false;
        for (ProcessingWeightRecord record : records) {
            if ("end".equals(record.recordType)) {
                hasEnd = true;
            } else {
                hasNonEnd = true;
            }
        }
        // Nothing unsent for this mxid: if the diet order still has unsent up-feed rows under
        // other mxids, they are flushed per mxid instead.
        if (!hasNonEnd && !hasEnd) {
            // 按 mxid 查不到时，改为按 rlid 上传全部未上传上料记录
            List<ProcessingWeightRecord> phaseRecords = processingWeightDao.getUnuploadedByRlidAndPhase(pendingrlid, "上料");
            if (!phaseRecords.isEmpty()) {
                Log.w("BaseWeightFragment", "flushFeed 按 mxid 查空但 rlid 存在未上传上料记录，改走 flushPendingShangliao: mxid="
                        + mxid + " 共" + phaseRecords.size() + "条");
                flushPendingShangliao();
            }
            return;
        }
        // A valid END already uploaded earlier counts as present, so no second END is written.
        if (!hasEnd && processingWeightDao.hasEndByRlidAndMxidAndPhase(pendingrlid, mxid, "上料")) {
            Log.i("BaseWeightFragment", "flushFeed 已有有效END(含已上传), 跳过写入: mxid=" + mxid);
            hasEnd = true;
        }
        if (!hasEnd) {
            // The END uses weight_sc, the last accepted weight, and the list is reread so the new
            // row is part of the batch.
            insertProcessingRecord(mxid, weight_sc, "end", syntheticRecordCreatedAt());
            records = processingWeightDao.getUnuploadedByRlidAndMxid(pendingrlid, mxid);
        }
        boolean hasNonEndRecord = false;
        if (records != null) {
            for (ProcessingWeightRecord record : records) {
                if (!"end".equals(record.recordType)) {
                    hasNonEndRecord = true;
                    break;
                }
            }
        }
        // A batch holding only an END gets a START at weight_sc, unless the chain already ends at
        // that value. The batch is reread before sending.
        if (!hasNonEndRecord) {
            ProcessingWeightRecord last = processingWeightDao
                    .getLastValidByRlidAndMxidAndPhaseIncludingUploaded(pendingrlid, mxid, "上料");
            if ((last == null || Math.abs(last.weight - weight_sc) > 0.005)
                    && insertProcessingRecord(mxid, weight_sc, "start", syntheticRecordCreatedAt(), true) > 0) {
                Log.w("BaseWeightFragment", "F58 链完整性兜底补链首START: mxid=" + mxid
                        + " 开始值=" + String.format("%.2f", weight_sc));
            }
            records = processingWeightDao.getUnuploadedByRlidAndMxid(pendingrlid, mxid);
            if (records == null || records.isEmpty()) {
                return;
            }
        }
        submitCpjgBatch(mxid, records);
    }

    /**
     * 按 mxid 逐个上传当前 rlid 下全部未上传的上料记录。
     */
    private void flushPendingShangliao() {
        if (processingWeightDao == null || pendingrlid == null || pendingrlid.isEmpty()) {
            return;
        }
        List<ProcessingWeightRecord> records = processingWeightDao.getUnuploadedByRlidAndPhase(pendingrlid, "上料");
        if (records.isEmpty()) {
            return;
        }
        // Insertion order keeps mxids in the order their first unsent row appears. Rows without
        // mxid are not flushed by this method.
        LinkedHashSet<String> mxids = new LinkedHashSet<>();
        for (ProcessingWeightRecord record : records) {
            if (record.mxid != null && !record.mxid.isEmpty()) {
                mxids.add(record.mxid);
            }
        }
        for (String mxid : mxids) {
            flushFeed(mxid);
        }
    }

    /**
     * 上传下料/搅拌记录；禁止追加时只标记为已上传。
     */
    private void flushXialiaoRecords() {
        if (processingWeightDao == null || pendingrlid == null || pendingrlid.isEmpty()) {
            return;
        }
        // Down-feed and mixing rows are sent together as one cpxl batch.
        List<ProcessingWeightRecord> records = processingWeightDao.getUnuploadedByRlidAndPhases(pendingrlid,
                Arrays.asList("下料", "搅拌"));
        if (records.isEmpty()) {
            return;
        }
        // For a reloaded order already unloaded, the rows are marked uploaded without being sent.
        if (xialiaoState.appendBlocked) {
            List<Long> ids = new ArrayList<>(records.size());
            for (ProcessingWeightRecord record : records) {
                ids.add(record.id);
            }
            processingWeightDao.markUploaded(ids);
            Log.i("BaseWeightFragment", "F65 重载下料完成工单，下料记录不追加上传: " + ids.size() + " 条已标记");
            return;
        }
        submitCpxlBatch(records);
    }

    private long syntheticRecordCreatedAt() {
        // One second before now, so a synthetic START or END gets an earlier jgsj second than a
        // reading written in the same moment.
        return System.currentTimeMillis() - 1000;
    }

    /**
     * 下料转变锚点：将转变帧的重量作为下料锚点写入库
     */
    private boolean anchorXialiaoStart(double transitionWeight, double target) {
        if (processingWeightDao == null || pendingrlid == null || pendingrlid.isEmpty()) {
            return false;
        }
        if (transitionWeight <= 0) {
            return false;
        }
        //this is for initial check to only support approach from above
        if (transitionWeight-target<=0)
        {
            return false;
        }

        insertProcessingRecord("", transitionWeight, "process",
                syntheticRecordCreatedAt());
        Log.i("BaseWeightFragment", "下料转变锚点写入: " + String.format("%.2f", transitionWeight));
        return true;
    }

    /**
     * 按需写入本次下料开始量锚点（一条 PROCESS 记录）。
     *
     * @return true=锚点已入库；false=未写入
     */
    private boolean anchorXialiaoStartIfNeeded(String weightStr) {
        if (processingWeightDao == null || pendingrlid == null || pendingrlid.isEmpty()) {
            return false;
        }
        double current;
        try {
            current = Double.parseDouble(weightStr);
        } catch (NumberFormatException ignored) {
            return false;
        }
        Log.i("BaseWeightFragment", "fix#113 下料聚类窗(anchorXialiaoStartIfNeeded): "
                + WeightClusterUtil.describeCluster(xialiaoState.peakWeights, clusterTolerance()));
        // 取聚类峰值、峰值、下降起点重量中的最大值作为锚点
        double anchor = Math.max(
                xialiaoState.consumeClusteredPeak(clusterTolerance()),
                Math.max(xialiaoState.peak,
                        scaleTrendDetector != null ? scaleTrendDetector.getFallStartWeight() : 0.0));
        if (anchor <= 0) {
            Log.w("BaseWeightFragment", "下料开始量锚点未写入: peak缺失 fallStartWeight="
                    + (scaleTrendDetector != null ? scaleTrendDetector.getFallStartWeight() : 0.0)
                    + " xialiaoState.peak=" + xialiaoState.peak
                    + " weight_sc=" + weight_sc);
            return false;
        }
        // ProcessingRecordUtil.shouldAnchorXialiaoStart decides from the anchor and the current
        // reading; the log treats a refusal as the reading still sitting at the peak.
        if (!ProcessingRecordUtil.shouldAnchorXialiaoStart(anchor, current, 0.0)) {
            Log.i("BaseWeightFragment", "下料开始量锚点未写入: 读数仍在峰值 peak="
                    + String.format("%.2f", anchor) + " current=" + String.format("%.2f", current));
            return false;
        }
        insertProcessingRecord("", anchor, "process", syntheticRecordCreatedAt());
        Log.i("BaseWeightFragment", "下料开始量锚点写入: " + String.format("%.2f", anchor));
        return true;
    }

    /**
     * 提交 cpjg（上料）批量数据。
     * 失败或离线时转存待同步。
     */
    private void submitCpjgBatch(String mxid, List<ProcessingWeightRecord> records) {
        if (records == null || records.isEmpty()) return;
        Context ctx = getContext();
        if (ctx == null) return;

        // 以本批最后一条 PROCESS 记录的重量作为 ceiling 初值
        ProcessingWeightRecord lastProcess = null;
        for (ProcessingWeightRecord rec : records) {
            if ("process".equals(rec.recordType)) {
                lastProcess = rec;
            }
        }
        if (lastProcess != null) {
            // Ceiling starts at the batch's last PROCESS weight and rises to the chain's last
            // valid weight, uploaded rows included, when that is heavier.
            double ceiling = lastProcess.weight;
            // 链级ceiling抬升：同 mxid 链末（含已上传）的上料记录更重时以其为准
            try {
                ProcessingWeightRecord last = null;
                if (processingWeightDao != null && pendingrlid != null) {
                    last = processingWeightDao.getLastValidByRlidAndMxidAndPhaseIncludingUploaded(
                            pendingrlid, mxid, "上料");
                }
                if (last != null && last.weight > ceiling) {
                    Log.i("BaseWeightFragment", "cpjg 链级ceiling抬升: " + String.format("%.2f", ceiling)
                            + " -> " + String.format("%.2f", last.weight) + " (链末含已上传, mxid=" + mxid + ")");
                    ceiling = last.weight;
                }
            } catch (Exception e) {
                Log.e("BaseWeightFragment", "cpjg 链级ceiling查询失败: " + e.getMessage());
            }
            List<Long> invalidIds = new ArrayList<>();
            // The cleaning pass keeps only strictly rising PROCESS weights up to the ceiling. For
            // example, START 300, then PROCESS 320, 318, 340 and 360 with ceiling 340, invalidates
            // 318 and 360. prev starts at -1, so with no START the first PROCESS is always kept.
            double prev = -1;
            for (ProcessingWeightRecord rec : records) {
                if ("end".equals(rec.recordType)) continue;
                if ("start".equals(rec.recordType)) {
                    prev = rec.weight; continue;
                }
                if ("process".equals(rec.recordType)) {
                    if (rec.weight > ceiling + 0.005) {
                        // 高于 ceiling 的记录标无效，不更新 prev
                        invalidIds.add(rec.id);
                    } else if (rec.weight > prev + 0.005) {
                        prev = rec.weight;
                    } else {
                        // 非严格递增的记录标无效
                        invalidIds.add(rec.id);
                    }
                }
            }
            if (!invalidIds.isEmpty()) {
                processingWeightDao.markInvalid(invalidIds);
                Log.w("BaseWeightFragment", "cpjg 上料严格递增+天花板清洗(ceiling=" + String.format("%.2f", ceiling) + "): "
                        + invalidIds.size() + "条, mxid=" + mxid);
                // After invalidating, the batch is reread from the database, so only rows still
                // valid and unsent go on.
                records = processingWeightDao.getUnuploadedByRlidAndMxid(pendingrlid, mxid);
                if (records == null || records.isEmpty()) return;
            }
        }

        // 间隔过滤（sw_interval > 0 才生效）
        if (sw_interval > 0) {
            List<Long> invalidIds = ProcessingRecordUtil.filterByInterval(records, sw_interval);
            if (!invalidIds.isEmpty()) {
                processingWeightDao.markInvalid(invalidIds);
                Log.w("BaseWeightFragment", "cpjg 上料间隔过滤跳过: " + invalidIds.size() + "条(sw_interval=" + sw_interval
                        + "s), mxid=" + mxid);
                records = new ArrayList<>(records);
                records.removeIf(r -> invalidIds.contains(r.id));
                if (records.isEmpty()) return;
            }
        }

        // 中间PROCESS与末条PROCESS同秒标无效
        {
            // Middle PROCESS rows sharing the last PROCESS row's second are invalidated, since
            // their jgsj values would read the same.
            List<Long> sameSecInvalid = ProcessingRecordUtil.sameSecondAsLastProcessInvalidIds(records);
            if (!sameSecInvalid.isEmpty()) {
                processingWeightDao.markInvalid(sameSecInvalid);
                Log.w("BaseWeightFragment", "fix#118 中间PROCESS与末条PROCESS同秒标无效: "
                        + sameSecInvalid.size() + "条, mxid=" + mxid);
                records = new ArrayList<>(records);
                records.removeIf(r -> sameSecInvalid.contains(r.id));
                if (records.isEmpty()) return;
            }
        }

        // 拼接逗号分隔字段 + 收集 id（END 标记不上传）
        StringBuilder spsl = new StringBuilder();
        StringBuilder spslzl = new StringBuilder();
        StringBuilder jgsj = new StringBuilder();
        List<Long> allIds = new ArrayList<>();

        int count = 0;
        for (int i = 0; i < records.size(); i++) {
            ProcessingWeightRecord rec = records.get(i);
            // END rows are collected for the uploaded mark but never sent. A batch of only END
            // rows is marked and ends without a request.
            if ("end".equals(rec.recordType)) {
                // END不拼入字段也不上传,但id需标记已上传
                allIds.add(rec.id);
                continue;
            }
            if (count > 0) {
                spsl.append(",");
                spslzl.append(",");
                jgsj.append(",");
            }
            spsl.append(rec.mxid);
            // Each sent row adds its mxid, its weight with two decimals, and its time to second
            // precision to parallel comma-separated lists. The image upload later splits them by
            // position.
            spslzl.append(rec.weight == 0 ? "0.00" : String.format("%.2f", rec.weight));
            jgsj.append(DateUtil.formatDate(new java.util.Date(rec.createdAt), "yyyy-MM-dd HH:mm:ss"));
            allIds.add(rec.id);
            count++;
        }

        // 没有实际数据需要上传
        if (count == 0) {
            processingWeightDao.markUploaded(allIds);
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("action", "cpjg");
        params.put("mxid", spsl.toString());
        params.put("ztbh", currentUser != null ? currentUser.getZtbh() : "");
        params.put("rlrq", rlrqFromDetail());
        params.put("spsl", spslzl.toString());
        params.put("jgsj", jgsj.toString());

        // 离线：直接失败保存
        if (!isNetworkAvailable()) {
            // Offline, the batch goes to FailRecordDao and the rows are marked uploaded at once,
            // so only SyncService resends it. Images are marked for later retry.
            FailRecordDao failRecordDao = new FailRecordDao(ctx);
            failRecordDao.insert("cpjg", params);
            processingWeightDao.markUploaded(allIds);
            markImagesForBatch(records);
            SyncService.start(ctx);
            Log.w("BaseWeightFragment", "离线 cpjg 移交待同步: mxid=" + mxid + " 共" + allIds.size() + "条");
            return;
        }

        // 提交给 API
        final String finalJgsj = jgsj.toString();
        final String finalMxid = spsl.toString();
        final String finalRlrq = rlrqFromDetail();
        final List<ProcessingWeightRecord> finalRecords = records;

        apiService.submitProcessingPostResult(params, new TmrApiService.ApiCallback<ArrayList<Map<String, Object>>>() {
            @Override
            public void onSuccess(ArrayList<Map<String, Object>> data) {
                handler.post(() -> {
                    // 判定服务端是否真正接收（jgrow>0）
                    int jgrow = 0;
                    if (data != null && !data.isEmpty()) {
                        Object v = data.get(0).get("jgrow");
                        if (v != null) {
                            try { jgrow = Integer.parseInt(v.toString()); } catch (NumberFormatException ignored) {}
                        }
                    }
                    // The server counts as accepting only when the first result row's jgrow parses
                    // to a positive number. Anything else is stored for SyncService like an error.
                    if (jgrow > 0) {
                        processingWeightDao.markUploaded(allIds);
                        // 成功后才上传图片（根据模式）
                        if (isHttpImageMode() && playerUtil != null) {
                            // 图片熔断：跳过实际上传，图片仅标记保活
                            if (ImageRetryHelper.isUploadBlocked()) {
                                markImagesForBatch(finalRecords);
                                Log.w("BaseWeightFragment", "图片上传已熔断，cpjg 成功后图片仅标记保活: mxid=" + mxid);
                            } else if (deferImageUploadAtCompletion) {
                                // 延后上传：图片仅标记，下料闲时补传
                                markImagesForBatch(finalRecords);
                                imageUploadDeferred = true;
                                Log.i("BaseWeightFragment", "上料完成图片延后上传（下料闲时补传）: mxid=" + mxid
                                        + " 共" + finalRecords.size() + "条");
                            } else {
                                // 逐条错开：每条图片 +500ms 偏移，避免请求叠加
                                String[] jgsjs = finalJgsj.split(",");
                                String[] mxids = finalMxid.split(",");
                                for (int i = 0; i < jgsjs.length; i++) {
                                    final int idx = i;
                                    handler.postDelayed(() ->
                                        TaskManager.getInstance().submitBackground(() ->
                                            uploadProcessingImages(
                                                currentUser != null ? currentUser.getKey() : "",
                                                finalRlrq, mxids[idx], jgsjs[idx]),
                                            "updateimage"), i * 500L);
                                }
                            }
                        }
                    } else {
                        // 服务端拒绝，保存失败
                        Context c = getContext();
                        if (c != null) {
                            FailRecordDao dao = new FailRecordDao(c);
                            dao.insert("cpjg", params);
                            processingWeightDao.markUploaded(allIds);
                            markImagesForBatch(finalRecords);
                            SyncService.start(c);
                        }
                    }
                });
            }

            @Override
            public void onError(String errorMsg) {
                // The error callback works on the thread it arrives on without posting. It needs a
                // context to save, and logs in every case.
                Context c = getContext();
                if (c != null) {
                    FailRecordDao dao = new FailRecordDao(c);
                    dao.insert("cpjg", params);
                    processingWeightDao.markUploaded(allIds);
                    markImagesForBatch(finalRecords);
                    SyncService.start(c);
                }
                Log.e("BaseWeightFragment", "cpjg 上传失败，已转待同步: " + errorMsg + ", mxid=" + mxid);
            }
        });
    }

    /**
     * 提交 cpxl（下料）批量数据。
     * 逗号分隔合并提交，失败或离线时转存待同步并标记已上传。
     */
    private void submitCpxlBatch(List<ProcessingWeightRecord> records) {
        if (records == null || records.isEmpty()) return;
        Context ctx = getContext();
        if (ctx == null) return;

        // 下料非单调记录标无效后重新读取
        List<Long> invalidIds = ProcessingRecordUtil.filterNonMonotonic(records, false);
        if (!invalidIds.isEmpty()) {
            processingWeightDao.markInvalid(invalidIds);
            Log.w("BaseWeightFragment", "cpxl 下料非单调记录标记无效: " + invalidIds.size()
                    + "条, rlid=" + pendingrlid);
            records = processingWeightDao.getUnuploadedByRlidAndPhase(
                    pendingrlid, "下料");
            if (records == null || records.isEmpty()) return;
        }

        // 拼接逗号分隔字段 + 收集 id（END 标记不上传）
        StringBuilder rid = new StringBuilder();
        StringBuilder jgsj = new StringBuilder();
        List<Long> allIds = new ArrayList<>();

        int count = 0;
        for (int i = 0; i < records.size(); i++) {
            ProcessingWeightRecord rec = records.get(i);
            if ("end".equals(rec.recordType)) {
                allIds.add(rec.id);
                continue;
            }
            if (count > 0) {
                rid.append(",");
                jgsj.append(",");
            }
            rid.append(rec.weight == 0 ? "0.00" : String.format("%.2f", rec.weight));
            jgsj.append(DateUtil.formatDate(new java.util.Date(rec.createdAt), "yyyy-MM-dd HH:mm:ss"));
            allIds.add(rec.id);
            count++;
        }

        // 没有实际数据需要上传
        if (count == 0) {
            processingWeightDao.markUploaded(allIds);
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("action", "cpxl");
        params.put("ztbh", currentUser != null ? currentUser.getZtbh() : "");
        params.put("rlid", pendingrlid);
        params.put("rlrq", rlrqFromDetail());
        params.put("spsl", rid.toString());
        params.put("jgsj", jgsj.toString());

        // 离线：直接失败保存
        if (!isNetworkAvailable()) {
            FailRecordDao failRecordDao = new FailRecordDao(ctx);
            failRecordDao.insert("cpxl", params);
            processingWeightDao.markUploaded(allIds);
            SyncService.start(ctx);
            Log.w("BaseWeightFragment", "离线 cpxl 移交待同步: rlid=" + pendingrlid + " 共" + allIds.size() + "条");
            return;
        }

        apiService.submitFeedingPostResult(params, new TmrApiService.ApiCallback<ArrayList<Map<String, Object>>>() {
            @Override
            public void onSuccess(ArrayList<Map<String, Object>> data) {
                handler.post(() -> {
                    int jgrow = 0;
                    if (data != null && !data.isEmpty()) {
                        Object v = data.get(0).get("jgrow");
                        if (v != null) {
                            try { jgrow = Integer.parseInt(v.toString()); } catch (NumberFormatException ignored) {}
                        }
                    }
                    if (jgrow > 0) {
                        processingWeightDao.markUploaded(allIds);
                    } else {
                        Context c = getContext();
                        if (c != null) {
                            FailRecordDao dao = new FailRecordDao(c);
                            dao.insert("cpxl", params);
                            processingWeightDao.markUploaded(allIds);
                            SyncService.start(c);
                        }
                    }
                });
            }

            @Override
            public void onError(String errorMsg) {
                Context c = getContext();
                if (c != null) {
                    FailRecordDao dao = new FailRecordDao(c);
                    dao.insert("cpxl", params);
                    processingWeightDao.markUploaded(allIds);
                    SyncService.start(c);
                }
                Log.e("BaseWeightFragment", "cpxl 上传失败，已转待同步: " + errorMsg + ", rlid=" + pendingrlid);
            }
        });
    }


    /**
     * 手动完成（rlxl + spsl=close）：
     * 提交成功后把当前选中工单本地置为"下料完成"。
     */
    private void postToClose() {
        Log.d("BaseWeightFragment", "postToClose:" + currentWeight);
        // 50 kg or more still on the scale blocks manual closing.
        if (currentWeight != null && MapSafeUtil.dbl(currentWeight) >= 50) {
            ToastUtil.showShort(getActivity(), "当前称重有余料，禁止手动完成", 24f);
            return;
        }
        // 先提交剩余的下料记录
        flushXialiaoRecords();
        Map<String, String> pamas = new HashMap<>();
        pamas.put("action", "rlxl");
        pamas.put("ztbh", currentUser != null ? currentUser.getZtbh() : "");
        pamas.put("rlid", pendingrlid != null ? pendingrlid : "0");
        pamas.put("rlrq", rlrqFromDetail());
        pamas.put("spsl", "close");
        pamas.put("jgsj", posttime);
        apiService.submitFeedingResult(pamas, new TmrApiService.ApiCallback<String>() {
            @Override
            public void onSuccess(String data) {
                handler.post(() -> {
                    // An empty reply changes nothing. Otherwise the selected diet order is marked
                    // "下料完成" and uploaded locally, and the panel, flag and LED switch to
                    // completed.
                    if (data.isEmpty()) return;
                    // 更新当前选中工单的状态
                    Map<String, Object> matchWo = MapSafeUtil.safeGet(workOrders, selectedWorkOrderIndex);
                    if (matchWo == null) return;
                    matchWo.put("rlzt", "下料完成");
                    matchWo.put("isup", true);
                    tvWeight.setText("下料完成");
                    rlzt = "下料完成";
                    xialiaoState.completed = true;
                    if (isAdded()) ToastUtil.showLong(requireContext(), "下料完成", 24f);
                    LedENDPriority(currentWeight, "下料完成", ordertitle.getText().toString().trim());
                });
            }

            @Override
            public void onError(String errorMsg) {
                // A failed close is saved for SyncService, which resends it; the local order stays
                // open until another close succeeds.
                saveFailedAndStartSync("rlxl", pamas, errorMsg);
            }
        });
    }

    /**
     * 保存失败记录到本地 SQLite 并启动 SyncService 进行同步。
     */
    private void saveFailedAndStartSync(String action, Map<String, String> params, String errorMsg) {
        Context ctx = getContext();
        if (ctx == null) return;
        // The toast is posted to handler, while the database write and service start run on the
        // calling thread.
        handler.post(() -> ToastUtil.showLong(ctx, "提交失败，已保存到本地待同步: " + errorMsg));
        FailRecordDao dao = new FailRecordDao(ctx);
        dao.insert(action, params);
        Log.i("ProcessingFragment", "Saved failed " + action + " to local DB: " + errorMsg);
        SyncService.start(ctx);
    }

    /**
     * 判断当前是否处于 CONNECTED 连接状态。
     */
    private boolean isConnectedForCapture() {
        return currentConnectionState == ConnectionState.CONNECTED;
    }

    // ========================================
    // 下料图片采图窗口（ImageCaptureWindow 开关）
    // ========================================

    private boolean isXialiaoWorkOrder(Map<String, Object> workOrder) {
        if (workOrder == null) return false;
        String rlzt = MapSafeUtil.str(workOrder.get("rlzt"));
        return "下料中".equals(rlzt) || "下料完成".equals(rlzt);
    }

    /**
     * 打开采图窗口（1Hz 自动抓拍）
     */
    private void openCaptureWindow() {
        // Opens only once, in HTTP image mode with a player, and while feeding is unfinished.
        if (imageCaptureWindow.open) return;
        if (playerUtil == null || !isHttpImageMode()) return;
        if (isAllComple) return;
        imageCaptureWindow.open(System.currentTimeMillis());
        // 启动周期性抓拍（1Hz）
        playerUtil.startPeriodicCapture();
        Log.i("BaseWeightFragment", "图片抓取窗口打开（1Hz）");
    }

    /**
     * 关闭采图窗口，停止周期性抓拍
     */
    private void closeCaptureWindow() {
        if (!imageCaptureWindow.open) return;
        imageCaptureWindow.close();
        // The epoch read at close is handed to the cleanup 30 s later.
        // imageCaptureWindow.shouldRunSessionCleanup decides from it whether the cleanup still
        // applies.
        long epoch = imageCaptureWindow.epoch;
        // 停止周期性抓拍
        if (playerUtil != null) {
            playerUtil.stopPeriodicCapture();
        }
        Log.i("BaseWeightFragment", "图片抓取窗口关闭");
        String keym = currentUser != null ? currentUser.getKey() : "";
        // A user key means the images captured in this window can still be sent, so they are
        // flagged for the down-feed retry loop.
        if (keym != null && !keym.isEmpty()) {
            imageUploadDeferred = true;
        }
        // 30s后清理未标记图片
        handler.postDelayed(() -> {
            if (imageCaptureWindow.shouldRunSessionCleanup(epoch) && playerUtil != null) {
                playerUtil.cleanupUnmarkedImages();
            }
        }, 30000);
    }

    private void startXialiaoImageUploader() {
        if (xialiaoImageUploaderRunning) return;
        if (!imageUploadDeferred) return;
        if (!isHttpImageMode() || playerUtil == null || currentUser == null) return;
        String keym = currentUser != null ? currentUser.getKey() : "";
        if (keym == null || keym.isEmpty()) return;
        xialiaoImageUploaderRunning = true;
        // Every 5 s it sends marked images in the background while down-feed is in progress. Once
        // down-feed completes or deferral ends, it makes one last attempt and stops. A blocked
        // upload state stops it at once.
        Runnable uploadTask = new Runnable() {
            @Override
            public void run() {
                if (!xialiaoImageUploaderRunning) {
                    return;
                }
                if (ImageRetryHelper.isUploadBlocked()) {
                    Log.w("BaseWeightFragment", "图片上传已熔断，下料闲时补传循环停止");
                    xialiaoImageUploaderRunning = false;
                    return;
                }
                if (xialiaoState.completed || !imageUploadDeferred) {
                    if (isNetworkAvailable()) {
                        TaskManager.getInstance().submitBackground(() -> {
                            try {
                                retryMarkedImageUploads(keym);
                            } catch (Exception e) {
                                Log.e("BaseWeightFragment", "下料结束补传图片异常", e);
                            }
                        }, "xialiaoimg-final");
                    }
                    xialiaoImageUploaderRunning = false;
                    return;
                }
                if (isNetworkAvailable()) {
                    TaskManager.getInstance().submitBackground(() -> {
                        try {
                            retryMarkedImageUploads(keym);
                        } catch (Exception e) {
                            Log.e("BaseWeightFragment", "下料闲时补传图片异常", e);
                        }
                    }, "xialiaoimg");
                }
                handler.postDelayed(this, 5000);
            }
        };
        handler.postDelayed(uploadTask, 5000);
    }

    /**
     * 称重连接成功回调 — 打开采图窗口
     */
    @Override
    protected void onScaleConnected() {
        // The check runs on handler after posting. Capture stays off when feeding is done or the
        // diet order is unloading.
        handler.post(() -> {
            if (!isAdded()) return;
            if (isAllComple) return;
            Map<String, Object> workOrder = MapSafeUtil.safeGet(workOrders, selectedWorkOrderIndex);
            if (isXialiaoWorkOrder(workOrder)) return;
            openCaptureWindow();
        });
    }

    /**
     * 称重连接断开回调 — 关闭采图窗口，30s后清理未标记图片
     */
    @Override
    protected void onScaleDisconnected() {
        handler.post(this::closeCaptureWindow);
    }

    /**
     * 直传上料图片
     */
    private void uploadProcessingImages(String keym, String rlrq, String mxid, String jgsj) {
        if (playerUtil == null || keym == null || keym.isEmpty()) return;
        if (ImageRetryHelper.isUploadBlocked()) {
            Log.w("BaseWeightFragment", "图片上传已熔断，直传跳过并标记保活: mxid=" + mxid + " jgsj=" + jgsj);
            markDirectUploadImagesFailed(rlrq, mxid, jgsj);
            return;
        }

        String url = TmrApiService.getBaseUrl() + "/tmr.ashx";

        // 取本 slot 的 latest 帧
        String jgxpB64;
        String xp01B64 = null;
        String xp02B64 = null;
        // The request always carries jgxp; xp01 and xp02 are added only in dual-camera mode.
        if (isImageOne == 0) {
            // 单摄：mxid 图对应 camera 0
            jgxpB64 = playerUtil.getImage(playerUtil.getjgsjLatestImage(jgsj, 0));
        } else {
            // 双摄：mxid 图对应 camera 2；xp01→camera 1；xp02→camera 0
            jgxpB64 = playerUtil.getImage(playerUtil.getjgsjLatestImage(jgsj, 2));
            xp01B64 = playerUtil.getImage(playerUtil.getjgsjLatestImage(jgsj, 1));
            xp02B64 = playerUtil.getImage(playerUtil.getjgsjLatestImage(jgsj, 0));
        }

        Map<String, Object> body = new HashMap<>();
        body.put("action", "jgxp");
        body.put("keym", keym);
        body.put("ztbh", currentUser != null ? currentUser.getZtbh() : "");
        body.put("rlrq", rlrq);
        body.put("mxid", mxid);
        body.put("jgsj", jgsj);
        body.put("jgxp", jgxpB64 != null ? jgxpB64 : "");
        if (xp01B64 != null) body.put("xp01", xp01B64);
        if (xp02B64 != null) body.put("xp02", xp02B64);
        String json = new Gson().toJson(body);

        HttpUtil.getInstance().postAsync(url, json, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(String result) {
                // A success records a good result for ImageRetryHelper, removes unmarked local
                // images and retries images marked earlier. A failure records a bad result and
                // marks this set for retry.
                ImageRetryHelper.recordImageResult(true);
                // 上传成功 → 清理未标记的本地图
                if (playerUtil != null) playerUtil.cleanupUnmarkedImages();
                // 同时补传已标记的历史图片
                retryMarkedImageUploads(keym);
            }

            @Override
            public void onError(String error) {
                Log.e("BaseWeightFragment", "上料图片上传失败: " + error);
                ImageRetryHelper.recordImageResult(false);
                markDirectUploadImagesFailed(rlrq, mxid, jgsj);
            }
        });
    }

    private void markDirectUploadImagesFailed(String rlrq, String mxid, String jgsj) {
        if (playerUtil == null) return;
        Map<String, String> extras = new HashMap<>();
        extras.put("action", "jgxp");
        extras.put("mxid", mxid);
        extras.put("ztbh", currentUser != null ? currentUser.getZtbh() : "");
        extras.put("rlrq", rlrq);
        extras.put("jgsj", jgsj);
        // Marks the latest image from cameras 2, 1 and 0 for this timestamp, with the same extras
        // used by the batch marking.
        File jgxpFile = playerUtil.getjgsjLatestImage(jgsj, 2);
        File xp01File = playerUtil.getjgsjLatestImage(jgsj, 1);
        File xp02File = playerUtil.getjgsjLatestImage(jgsj, 0);
        if (jgxpFile != null) playerUtil.renameFailedUpload(jgxpFile, extras);
        if (xp01File != null) playerUtil.renameFailedUpload(xp01File, extras);
        if (xp02File != null) playerUtil.renameFailedUpload(xp02File, extras);
    }

    private void markImagesForBatch(List<ProcessingWeightRecord> records) {
        if (records == null || records.isEmpty()) return;
        if (!isHttpImageMode() || playerUtil == null || currentUser == null) return;
        String ztbh = currentUser.getZtbh();
        String rlrq = rlrqFromDetail();
        for (ProcessingWeightRecord r : records) {
            // END rows and rows without mxid have no images. The jgsj format matches the one sent
            // in cpjg, so the file lookup finds the frames of that reading.
            if (r == null || "end".equals(r.recordType)) continue;
            if (r.mxid == null || r.mxid.isEmpty()) continue;
            String jgsj = DateUtil.formatDate(new Date(r.createdAt), "yyyy-MM-dd HH:mm:ss");
            Map<String, String> extras = new HashMap<>();
            extras.put("action", "jgxp");
            extras.put("mxid", r.mxid);
            extras.put("rlrq", rlrq);
            extras.put("jgsj", jgsj);
            extras.put("ztbh", ztbh);
            if (isImageOne == 0) {
                // 单摄
                markImage(jgsj, 0, extras);
            } else {
                // 双摄：mxid→camera2, xp01→camera1, xp02→camera0
                markImage(jgsj, 2, extras);
                markImage(jgsj, 1, extras);
                markImage(jgsj, 0, extras);
            }
        }
    }

    private void markImage(String jgsj, int cameraIdx, Map<String, String> extras) {
        if (playerUtil == null) return;
        File file = playerUtil.getjgsjLatestImage(jgsj, cameraIdx);
        // Already-marked files are left alone, so marking the same batch twice does not rename
        // again.
        if (file != null && !playerUtil.isMarkedImage(file)) {
            playerUtil.renameFailedUpload(file, extras);
        }
    }

    private void retryMarkedImageUploads(String keym) {
        if (playerUtil == null || keym == null || keym.isEmpty()) return;
        ImageRetryHelper.retryMarkedProcessImages(playerUtil.getImageSaveDir(), keym, null);
    }

    // ========================================
    // 面板切换覆盖
    // ========================================

    @Override
    public String getPanelExpandText() {
        return "隐藏料单";
    }

    @Override
    public String getPanelCollapseText() {
        return "显示料单";
    }

    // ========================================
    // LED 推送覆盖
    // ========================================

    @Override
    protected String getLedNextLabel() {
        // Shows the next row's name. If that row is not open (jgzt not "0"), it scans from the
        // current index for the first open row with djgs above 0, which may be the current row.
        // Without a next row it shows "无".
        Map<String, Object> nextOrder = MapSafeUtil.safeGet(processingOrders, selectedProcessingIndex + 1);
        if (nextOrder != null) {
            String spmc = MapSafeUtil.str(nextOrder.get("spmc"));
            if (!MapSafeUtil.str(nextOrder.get("jgzt")).equals("0")) {
                for (int i = Math.max(0, selectedProcessingIndex); i < processingOrders.size(); i++) {
                    Map<String, Object> order2 = processingOrders.get(i);
                    if (MapSafeUtil.eq(order2.get("jgzt"), "0") && MapSafeUtil.dbl(order2.get("djgs")) > 0) {
                        spmc = MapSafeUtil.str(order2.get("spmc"));
                        break;
                    }
                }
            }
            return spmc;
        } else {
            return "无";
        }
    }

    @Override
    protected String getLedNextQuantity() {
        // Same selection as getLedNextLabel, returning the chosen row's djgs text, or "0" without
        // a next row.
        Map<String, Object> nextOrder = MapSafeUtil.safeGet(processingOrders, selectedProcessingIndex + 1);
        if (nextOrder != null) {
            String djgs = MapSafeUtil.str(nextOrder.get("djgs"));
            if (!MapSafeUtil.str(nextOrder.get("jgzt")).equals("0")) {
                for (int i = Math.max(0, selectedProcessingIndex); i < processingOrders.size(); i++) {
                    Map<String, Object> order2 = processingOrders.get(i);
                    if (MapSafeUtil.eq(order2.get("jgzt"), "0") && MapSafeUtil.dbl(order2.get("djgs")) > 0) {
                        djgs = MapSafeUtil.str(order2.get("djgs"));
                        break;
                    }
                }
            }
            return djgs;
        } else {
            return "0";
        }
    }

    // ========================================
    // 搅拌倒计时弹窗（全屏剩余时间 + 计划/当前信息 + 强制按钮）
    // ========================================

    private void initMixingDialog() {
        // Built once in onCreateView and reused. It is fullscreen and cannot be cancelled, and its
        // only button stops the countdown and then tries postToClose.
        mixingDialog = new Dialog(requireContext(),
                android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        mixingDialog.setContentView(R.layout.dialog_mixing_countdown);
        mixingDialog.setCancelable(false);
        mixingDialog.setCanceledOnTouchOutside(false);
        if (mixingDialog.getWindow() != null) {
            mixingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            mixingDialog.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        }
        tvMixingCountdown = mixingDialog.findViewById(R.id.tv_mixing_countdown);
        tvMixingInfo = mixingDialog.findViewById(R.id.tv_mixing_info);
        tvMixingError = mixingDialog.findViewById(R.id.tv_mixing_error);
        Button btnCancel = mixingDialog.findViewById(R.id.btn_mixing_force);
        btnCancel.setOnClickListener(v -> {
            finishMixingCancel();
            postToClose();
        });
    }

    private void showMixingCountdownDialog(int countdownSeconds) {
        if (countdownSeconds <= 0) return;

        // 解析当前重量
        double rejectedGross = 0;
        try {
            rejectedGross = Double.parseDouble(currentWeight);
        } catch (Exception ignored) {}
        // The gate starts from the current scale weight, which classifyFrame compares later frames
        // against in updateWeightDisplay.
        mixingCountdownGate.start(rejectedGross);

        if (mixingDialog != null && !mixingDialog.isShowing()) {
            if (tvMixingError != null) tvMixingError.setVisibility(View.GONE);
            tvMixingCountdown.setText(formatMixingTime(countdownSeconds));
            // 显示附加信息：计划 + 当前
            if (tvMixingInfo != null) {
                Map<String, Object> order = MapSafeUtil.safeGet(workOrders, selectedWorkOrderIndex);
                String planStr = String.format("%.2f", order != null ? MapSafeUtil.dbl(order.get("jhsl")) : 0.0);
                String curStr = String.format("%.2f", xialiaoState.peak);
                tvMixingInfo.setText("计划: " + planStr + "  当前: " + curStr);
                tvMixingInfo.setVisibility(View.VISIBLE);
            }
            mixingDialog.show();
            // 自动缩放信息文本：使文字宽度等于倒计时控件宽度
            if (tvMixingInfo != null) {
                tvMixingInfo.post(() -> {
                    int containerW = tvMixingCountdown.getWidth();
                    if (containerW <= 0 || tvMixingInfo.getText() == null) return;
                    float textW = tvMixingInfo.getPaint().measureText(tvMixingInfo.getText().toString());
                    if (textW <= 0) return;
                    // Scales the info text to the countdown's width. For example, a 40 px font
                    // measuring 400 px inside a 600 px countdown becomes 60 px.
                    float sz = tvMixingInfo.getTextSize() * containerW / textW;
                    tvMixingInfo.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, sz);
                });
            }
        }

        if (mixingCountdownTimer != null) {
            mixingCountdownTimer.cancel();
        }
        // Ticks every second. The LED is pushed once per distinct second, and a single beep
        // sequence starts when 10 seconds or fewer remain. Finishing stops the beep and runs
        // finishMixingCountdown(false).
        mixingCountdownTimer = new CountDownTimer(countdownSeconds * 1000L, 1000) {
            private boolean mixingBeepPlayed = false;

            @Override
            public void onTick(long millisUntilFinished) {
                int secondsLeft = (int) (millisUntilFinished / 1000);
                if (tvMixingCountdown != null) {
                    tvMixingCountdown.setText(formatMixingTime(secondsLeft));
                }
                // 去重推送
                if (secondsLeft != lastLedPushedSecond) {
                    lastLedPushedSecond = secondsLeft;
                    Ledjb(String.valueOf(secondsLeft), currentWeight, "搅拌中", ordertitle.getText().toString().trim());
                }
                // 剩余 ≤10 秒蜂鸣（只响一次）
                if (secondsLeft <= 10 && !mixingBeepPlayed) {
                    mixingBeepPlayed = true;
                    startBeep();
                }
            }

            @Override
            public void onFinish() {
                stopBeep();
                finishMixingCountdown(false);
            }
        }.start();
        Log.i("BaseWeightFragment", "搅拌倒计时启动: " + countdownSeconds + "s");
    }

    /**
     * 取消搅拌倒计时（弹窗按钮）
     */
    private void finishMixingCancel() {
        // Stops the countdown without the LED and state updates that finishMixingCountdown does.
        // The caller then attempts postToClose.
        if (!mixingCountdownGate.active) return;
        mixingCountdownGate.stop();
        if (mixingCountdownTimer != null) {
            mixingCountdownTimer.cancel();
            mixingCountdownTimer = null;
        }
        if (mixingDialog != null && mixingDialog.isShowing()) {
            mixingDialog.dismiss();
        }
        stopBeep();
        Log.i("BaseWeightFragment", "搅拌倒计时取消");
    }

    /**
     * 结束当前一轮搅拌倒计时。
     * completed（手动完成）→ 推送下料完成并 postToClose
     * 否则（自然到零）→ 按下料状态推送下料完成、下料中或进入下料等待
     */
    private void finishMixingCountdown(boolean completed) {
        // Inactive gates return at once, so callers such as onWorkOrderSelected and
        // cleanupResources may call this freely.
        if (!mixingCountdownGate.active) return;
        mixingCountdownGate.stop();
        if (mixingCountdownTimer != null) {
            mixingCountdownTimer.cancel();
            mixingCountdownTimer = null;
        }
        if (mixingDialog != null && mixingDialog.isShowing()) {
            mixingDialog.dismiss();
        }
        stopBeep();
        if (completed) {
            // 手动完成
            LedENDPriority(currentWeight, "下料完成", ordertitle.getText().toString().trim());
            Log.i("BaseWeightFragment", "手动完成, 执行postToClose");
            tvWeight.setText("下料完成");
            postToClose();
        } else {
            // 自然到零
            if (xialiaoState.completed) {
                LedENDPriority(currentWeight, "下料完成", ordertitle.getText().toString().trim());
                Log.i("BaseWeightFragment", "搅拌倒计时归零, 下料已完成, 推送下料完成");
            } else if (xialiaoState.started) {
                // 搅拌期间已开始下料
                LedENDPriority(currentWeight, "下料中", ordertitle.getText().toString().trim());
                Log.i("BaseWeightFragment", "搅拌倒计时归零, 下料已在搅拌期间开始, 推送下料中");
            } else {
                LedENDPriority(currentWeight, "下料等待", ordertitle.getText().toString().trim());
                // Reaching zero before any drop puts the order into down-feed waiting, which
                // updateWeightDisplay shows and which re-enables btnNextFeed.
                xialiaoState.started = true;       // 搅拌归零后进入下料
                xialiaoState.waitingDisplay = true; // 显示下料等待
                tvWeight.setText("下料等待");
                Log.i("BaseWeightFragment", "搅拌倒计时归零, 进入下料等待");
            }
        }
    }

    /**
     * 搅拌倒计时期间记录未达标重量
     */
    private void recordRejectedMixingWeight(double rejectedWeight) {
        if (pendingrlid == null || processingWeightDao == null) return;
        try {
            // Mixing-phase rows use an empty mxid and stay valid. flushXialiaoRecords sends them
            // with down-feed rows.
            processingWeightDao.insert(pendingrlid, "", rejectedWeight, "process", "搅拌", rlrqFromDetail());
        } catch (Exception e) {
            Log.e("BaseWeightFragment", "搅拌记录落库失败: " + e.getMessage());
        }
    }

    private String formatMixingTime(int totalSeconds) {
        // For example, 125 seconds gives "02:05".
        int m = totalSeconds / 60;
        int s = totalSeconds % 60;
        return String.format("%02d:%02d", m, s);
    }

    
    /**
     * 初始化计时器
     */
    private void initTimer() {
        // 初始化计时工具类
        timerUtils = new TimerUtils();
        
        // 初始化对话框
        timerDialog = new Dialog(requireContext());
        timerDialog.setContentView(R.layout.dialog_timer);
        timerDialog.setCancelable(false); // 不可取消
        timerDialog.setCanceledOnTouchOutside(false);
        
        // 设置对话框宽度：横屏 40%，竖屏 85%
        if (timerDialog.getWindow() != null) {
            timerDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            int orientation = getResources().getConfiguration().orientation;
            // 40% of screen width in landscape and 85% in portrait.
            int percent = orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? 40
                    : 85;
            timerDialog.getWindow().setLayout(
                    (int) (getResources().getDisplayMetrics().widthPixels * percent / 100.0),
                    WindowManager.LayoutParams.WRAP_CONTENT
            );
        }
        
        // 获取计时显示控件
        tvTimerDisplay = timerDialog.findViewById(R.id.tv_timer_display);
        
        // 关闭按钮点击事件
        timerDialog.findViewById(R.id.btn_timer_close).setOnClickListener(v -> {
            hideTimerDialog();
        });
        
        // 设置计时监听
        timerUtils.setOnTimerListener(new TimerUtils.OnTimerListener() {
            @Override
            public void onTick(long elapsedMillis) {
                    // The timer counts up. For example, 65430 ms shows "01:05:43", with the last
                    // part in hundredths.
                    int totalSecs = (int)(elapsedMillis / 1000);
                    int mins = totalSecs / 60;
                    int secs = totalSecs % 60;
                    int msPart = (int)((elapsedMillis % 1000) / 10);
                    String timeText = String.format("%02d:%02d:%02d", mins, secs, msPart);
                    if (tv_timer != null) tv_timer.setText(timeText);

                    // LED 每跨一秒推送一次
                    if (totalSecs != lastLedPushedSecond) {
                        lastLedPushedSecond = totalSecs;
                        // 直接用 tvWeight 的显示内容推送
                        String wVal = tvWeight.getText().toString().trim();
                        String times = String.format("%02d:%02d", mins, secs);
                        Ledpush(wVal, times, ljsl);
                    }
                    // 本次落库的 PROCESS 重量，未落库为 -1
                    double committedProcessWeight = -1;
                    // 计时运行中才做投料累计与显示刷新
                    if (timerUtils != null && timerUtils.isRunning()) {
                    double cwVal = 0;
                    try { cwVal = Double.parseDouble(currentWeight); } catch (Exception ignored) {}
                    // Rises during the countdown are booked here. The baseline is the last
                    // submitted weight, and delta is the reading minus it.
                    double lastSubmitted = updateweight.isEmpty() ? 0 : Double.parseDouble(updateweight);
                    double delta = cwVal - lastSubmitted;
                    if (delta > 0) {
                        // L3 上限拒绝：仅在已有提交基线(lastSubmitted>0)时生效
                        double l3MaxPerCycle = l3AcceptanceGuard.computeWeightSanityBound(Jumpamount, spsl);
                        // With a baseline above 0, a rise at or above the L3 sanity bound is
                        // stored invalid and not booked.
                        if (lastSubmitted > 0 && delta >= l3MaxPerCycle) {
                            Log.w("BaseWeightFragment", "fix#116 上料倒计时F4尖峰拒绝: cyl=" + String.format("%.2f", delta)
                                    + " 上界=" + String.format("%.2f", l3MaxPerCycle)
                                    + " cwVal=" + String.format("%.2f", cwVal)
                                    + " lastSubmit=" + String.format("%.2f", lastSubmitted));
                            recordL3RejectedShangliaoWeight(cwVal);
                        } else {
                            // 倒计时投料也走 F4 确认门
                            int action = f4ConfirmGate.feed(cwVal, lastSubmitted, Jumpamount, false, System.currentTimeMillis(), getWeightFrameSeq());
                            if (action == 4) {
                                // 跳变确认接受
                                committedProcessWeight = f4ConfirmGate.acceptedValue;
                                Log.i("BaseWeightFragment", "倒计时F4跳变确认接受: " + String.format("%.2f", committedProcessWeight)
                                        + " lastSubmit=" + String.format("%.2f", lastSubmitted));
                                insertProcessingRecord(pendingMxid, committedProcessWeight, "process");
                                countdownPeakWeight = Math.max(countdownPeakWeight, committedProcessWeight);
                                double acceptedDelta = committedProcessWeight - lastSubmitted;
                                wcsl += acceptedDelta;
                                wwcs = Math.max(0, wwcs - acceptedDelta);
                                updateweight = String.format("%.2f", committedProcessWeight);
                            } else if (action == 0) {
                                // 直接接受当前读数
                                insertProcessingRecord(pendingMxid, cwVal, "process");
                                countdownPeakWeight = Math.max(countdownPeakWeight, cwVal);
                                wcsl += delta;
                                wwcs = Math.max(0, wwcs - delta);
                                updateweight = String.format("%.2f", cwVal);
                                committedProcessWeight = cwVal;
                            } else if (action == 1) {
                                Log.i("BaseWeightFragment", "倒计时F4跳变候选: level=" + String.format("%.2f", f4ConfirmGate.candidate) + " lastSubmit=" + String.format("%.2f", lastSubmitted) + " (须2帧同水平确认)");
                            } else if (action == 2) {
                                Log.i("BaseWeightFragment", "倒计时F4候选上移: " + String.format("%.2f", f4ConfirmGate.candidate));
                            } else if (action == 5) {
                                Log.w("BaseWeightFragment", "倒计时F4跳变暂态丢弃: candidate=" + String.format("%.2f", f4ConfirmGate.lastDiscardedCandidate) + " cur=" + String.format("%.2f", cwVal));
                            } else if (action == 6) {
                                // 读数回到基线，丢弃候选
                                Log.w("BaseWeightFragment", "倒计时F4候选废弃(读数回基线): candidate=" + String.format("%.2f", f4ConfirmGate.lastDiscardedCandidate));
                            }
                        }
                    }
                    // The display and the row map use the cluster value when one exists, so the
                    // remaining amount does not jitter during the countdown.
                    double displayWeight = clusteredOrRaw(cwVal);
                    double currentRemaining = computeRemainingDisplay(displayWeight);
                    if (tvWeight != null) tvWeight.setText(String.format("%.2f", currentRemaining));

                    Map<String, Object> order = MapSafeUtil.safeGet(processingOrders, selectedProcessingIndex);
                    if (order != null) {
                        order.put("djgs_disp", currentRemaining);
                        order.put("wcsl", wcsl);
                        order.put("wwcs", wwcs);
                        notifyProcessingOrderChanged(selectedProcessingIndex, "djgs_sync");
                    }
                    }
                // 倒计时期间持续投料时重置倒计时
                if (timerUtils != null && timerUtils.isRunning()) {
                    double cwForReset = 0;
                    try { cwForReset = Double.parseDouble(currentWeight); } catch (Exception ignored) {}
                    // The reset check reads the submitted baseline, not the raw frame. Only booked
                    // increases can restart the countdown.
                    double lastSubForReset = updateweight.isEmpty() ? 0 : Double.parseDouble(updateweight);
                    countdownConfirmGate.feedCountdownWeight(lastSubForReset, 5);
                    weightClusterBuffer.feed(lastSubForReset);
                    // A genuine rise restarts the countdown at most once per 2 seconds. The
                    // restart ends this tick, so cancel and expiry are not checked until the next
                    // tick.
                    if (countdownConfirmGate.isCountdownGenuineRise(5, Jumpamount, min_jump_amount)) {
                        // 2 秒防抖
                        long nowMs = System.currentTimeMillis();
                        if (nowMs - countdownConfirmGate.lastCountdownResetMs >= 2000) {
                            timerUtils.restart();
                            countdownConfirmGate.lastCountdownResetMs = nowMs;
                            countdownConfirmGate.countdownBaselineWeight = lastSubForReset;
                            // 重置后下一帧立即重新推送 LED
                            lastLedPushedSecond = -1;
                            Log.i("BaseWeightFragment", "fix#113 倒计时聚类窗(重置): " + WeightClusterUtil.describeCluster(
                                    new ArrayList<>(countdownConfirmGate.countdownWeights), clusterTolerance()));
                            Log.i("BaseWeightFragment", "倒计时重置(持续投料): 重量=" + String.format("%.2f", lastSubForReset) + " 基线同步→" + String.format("%.2f", lastSubForReset));
                            return;
                        }
                    }
                }
                    // 倒计时期间撤料时取消倒计时
                if (timerUtils != null && timerUtils.isRunning()) {
                    double cancelVal = 0;
                    try { cancelVal = Double.parseDouble(currentWeight); } catch (Exception ignored) {}
                    cancelVal = clusteredOrRaw(cancelVal);
                    // 输出簇追踪便于定位
                    Log.i("BaseWeightFragment", "fix#113 §3 cancelVal=" + String.format("%.2f", cancelVal) + " " + weightClusterBuffer.describeClusterTrace());
                    // autoFeedSwitchGate.evaluateCountdown decides from booked and clustered
                    // weight whether the countdown still holds. CANCEL hides it and books nothing
                    // further.
                    AutoFeedSwitchGate.CountdownAction cdAction = autoFeedSwitchGate.evaluateCountdown(wcsl, cancelVal, wwcs, spsl, cysl, Jumpamount);
                    if (cdAction == AutoFeedSwitchGate.CountdownAction.CANCEL) {
                        hideTimerDialog();
                        return;
                    }
                }
                // 到达最小跳变时间后自动切料
                if (autoFeedSwitchGate.shouldSwitchNow(totalSecs, min_jump_time)) {
                    // 停止计时
                    timerUtils.stop();
                    // 清空计时显示
                    if (tv_timer != null) tv_timer.setText("");
                    // 自动切料，使用当前重量作为消耗重量
                    double finalWeight = 0;
                    try {
                        finalWeight = Double.parseDouble(currentWeight);
                    } catch (Exception ignored) {}
                    double expiryVal = clusteredOrRaw(finalWeight);
                    // END 重量不超过倒计时峰值与上次提交重量中的较大者；两者为 0 时不裁剪
                    double peak = countdownPeakWeight;
                    if (!updateweight.isEmpty()) {
                        try { peak = Math.max(peak, Double.parseDouble(updateweight)); } catch (Exception ignored) {}
                    }
                    if (peak > 0 && expiryVal > peak) {
                        Log.w("BaseWeightFragment", "fix#112 到点END超记账上限裁剪: " + String.format("%.2f", expiryVal) + " -> " + String.format("%.2f", peak));
                        expiryVal = peak;
                    }
                    Log.i("BaseWeightFragment", "fix#113 §3 到点 expiryVal=" + String.format("%.2f", expiryVal) + " " + weightClusterBuffer.describeClusterTrace());
                    // A failed final check restores the row from wcsl and wwcs and hides the
                    // countdown without switching feeds.
                    if (!autoFeedSwitchGate.shouldAutoSwitch(wcsl, spsl, cysl, autoFeedSwitchGate.f93PhysRef, autoFeedSwitchGate.f93AcctBase, expiryVal)) {
                        undoSpuriousCompletion();  // 撤销误判的完成
                        hideTimerDialog();
                        return;
                    }
                    // END 不上抬到倒计时峰值，仅记录日志
                    if (countdownPeakWeight > 0 && countdownPeakWeight > expiryVal) {
                        Log.i("BaseWeightFragment", "fix#115 到期END不取倒计时峰值: expiryVal=" + String.format("%.2f", expiryVal) + " peak=" + String.format("%.2f", countdownPeakWeight));
                    }
                    // END 与末次 PROCESS 同值时跳过 END 记录
                    boolean dupEndAfterProcess = expiryVal > 0 && committedProcessWeight > 0
                            && Math.abs(expiryVal - committedProcessWeight) <= 0.005;
                    if (dupEndAfterProcess) {
                        Log.i("BaseWeightFragment", "倒计时到期 END 与末次 PROCESS 同值, 跳过 END insert: " + String.format("%.2f", expiryVal));
                    } else {
                        // END 记录（当前重量）
                        insertProcessingRecord(pendingMxid, expiryVal, "end");
                        Log.i("BaseWeightFragment", "倒计时到期落库 END 重量: " + String.format("%.2f", expiryVal));
                    }

                    // 同步本地订单：剩余与未完成清零，完成数量记为计划数量
                    Map<String, Object> curOrder = MapSafeUtil.safeGet(processingOrders, selectedProcessingIndex);
                    if (curOrder != null) {
                        curOrder.put("djgs", 0.0);
                        curOrder.put("wwcs", 0.0);
                        curOrder.put("wcsl", spsl);
                    }
                    // 记录确认的 END 重量并标记自动切料
                    autoSwitchConfirmedEndWeight = 0;
                    try { autoSwitchConfirmedEndWeight = expiryVal; } catch (Exception ignored) {}
                    isAutoSwitching = true;
                    
                    // 切换到下一料
                    if (handler != null) {
                        handler.post(() -> switchNext(1));
                    } else {
                        switchNext(1);
                    }
                }
            }
        });
    }

    /**
     * 是否存在当前项以外、剩余大于 cysl 且未加工(jgzt=0)的料
     */
    private boolean hasNextUnprocessedFeed() {
        // Every row other than the current one is checked, before and after it. A list of one row
        // never has a next feed.
        if (processingOrders == null || processingOrders.size() <= 1) return false;
        int fromIdx = Math.max(selectedProcessingIndex, 0);
        for (int i = 0; i < processingOrders.size(); i++) {
            if (i == fromIdx) continue;
            Map<String, Object> o = processingOrders.get(i);
            if (!(MapSafeUtil.dbl(o.get("djgs")) <= MapSafeUtil.dbl(o.get("cysl")))
                    && MapSafeUtil.eq(o.get("jgzt"), "0")) return true;
        }
        return false;
    }

    private void showTimerDialog() {
        // 检查是否有加工订单
        if (processingOrders == null || processingOrders.size() <= 0) {
            return;
        }

        // 没有下一未完成料时不启动倒计时
        if (!hasNextUnprocessedFeed()) {
            Log.i("BaseWeightFragment", "末料无下一未完成料，跳过自动切料倒计时（S4 稳定门接管）");
            return;
        }

        // 倒计时已启动，跳过重复启动
        if (countdownStarted) {
            Log.i("BaseWeightFragment", "showTimerDialog: 倒计时已启动，跳过重复调用");
            return;
        }

        // 对话框存在且未显示时才启动倒计时
        if (timerDialog != null && !timerDialog.isShowing()) {
            double initW = 0;
            try { initW = Double.parseDouble(currentWeight != null && !currentWeight.isEmpty() ? currentWeight : "0"); } catch (Exception ignored) {}
            // 起点重量取同簇值落库
            double clusterStart = clusteredOrRaw(initW);
            // A PROCESS at the clustered starting weight marks where the countdown began. It also
            // seeds the peak used to cap the END at expiry.
            insertProcessingRecord(pendingMxid, clusterStart, "process");
            Log.i("BaseWeightFragment", "倒计时启动落库启动重量: " + String.format("%.2f", clusterStart) + " " + weightClusterBuffer.describeClusterTrace());
            countdownPeakWeight = clusterStart;
            startCountdownTimer();
            // 记录倒计时启动锚点
            {
                double cw93 = 0;
                try { cw93 = Double.parseDouble(currentWeight); } catch (Exception ignored) {}
                autoFeedSwitchGate.markCountdownStart(clusteredOrRaw(cw93));
            }
            // 计时运行中刷新剩余显示
            if (timerUtils != null && timerUtils.isRunning()) {
                double cwDisp = 0;
                try { cwDisp = Double.parseDouble(currentWeight); } catch (Exception ignored) {}
                double newRemaining = computeRemainingDisplay(cwDisp);
                if (tvWeight != null) tvWeight.setText(String.format("%.2f", newRemaining));
                notifyProcessingOrderChanged(selectedProcessingIndex, "djgs_sync");
            }
        }
    }

    private void startCountdownTimer() {
        if (countdownStarted) {
            android.util.Log.i("BaseWeightFragment", "startCountdownTimer: 倒计时已启动，跳过重复调用");
            return;
        }
        if (timerDialog != null && !timerDialog.isShowing()) {
            double endWei = 0;
            try {
                endWei = Double.parseDouble(
                        (currentWeight != null && !currentWeight.isEmpty()) ? currentWeight : "0");
            } catch (Exception ignored) {}
            // The countdown gate's baseline is the clustered current weight. The flag is set
            // before starting so a second call returns at once.
            countdownConfirmGate.countdownBaselineWeight = clusteredOrRaw(endWei);
            lastLedPushedSecond = -1;
            countdownStarted = true;
            timerUtils.reset();
            timerUtils.start();
            if (tv_timer != null) {
                tv_timer.setText("00:00:00");
            }
            android.util.Log.i("BaseWeightFragment", "启动自动切料倒计时: 结束重量="
                    + String.format("%.2f", endWei) + " " + weightClusterBuffer.describeClusterTrace());
        }
        // The beep starts even when the block above was skipped; startBeep returns early if the
        // same interval is already playing.
        startBeep();
    }

    private void startBeep() {
        startBeep(500);
    }

    private void startBeep(long intervalMs) {
        if (countdownToneGenerator != null && countdownBeepHandler != null
                && currentBeepIntervalMs == intervalMs) {
            return;
        }
        // A different interval restarts the tone. If the tone generator cannot be created, no beep
        // runs and the interval stays 0.
        stopBeep();
        try {
            countdownToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
        } catch (Exception e) {
            return;
        }
        countdownBeepHandler = new Handler(Looper.getMainLooper());
        countdownBeepRunnable = new Runnable() {
            @Override
            public void run() {
                if (countdownToneGenerator != null) {
                    try {
                        countdownToneGenerator.startTone(93, 200);
                    } catch (Exception ignored) {}
                }
                if (countdownBeepHandler != null) {
                    countdownBeepHandler.postDelayed(this, intervalMs);
                }
            }
        };
        // The first tone plays immediately, then every intervalMs until stopBeep removes the
        // callback.
        countdownBeepHandler.postDelayed(countdownBeepRunnable, 0);
        currentBeepIntervalMs = intervalMs;
    }

    private void stopBeep() {
        if (countdownBeepHandler != null && countdownBeepRunnable != null) {
            countdownBeepHandler.removeCallbacks(countdownBeepRunnable);
        }
        countdownBeepHandler = null;
        countdownBeepRunnable = null;
        if (countdownToneGenerator != null) {
            try {
                countdownToneGenerator.stopTone();
                countdownToneGenerator.release();
            } catch (Exception ignored) {}
            countdownToneGenerator = null;
        }
        currentBeepIntervalMs = 0;
    }

    private void resetSessionWeightState() {
        // Clears the gates that hold per-feed frame history: clusters, L3 acceptance, the
        // big-delta window, F4 candidates and the cluster buffer.
        weightAcceptanceGate.clearCluster();
        l3AcceptanceGuard.reset();
        resetBigDeltaWindow();
        shangliaoSessionStartMs = System.currentTimeMillis();
        resetF4Confirm();
        weightClusterBuffer.reset();
    }

    private void resetWeightFrameSession() {
        // Resets the base class's frame gate and the dedupe memory, so the first frame after a
        // selection is never dropped as a duplicate.
        resetWeightFrameGate();
        weightAcceptanceGate.clearDedup();
    }

    private void resetF4Confirm() {
        f4ConfirmGate.reset();
    }

    private void undoSpuriousCompletion() {
        // The row is restored from wcsl and wwcs, which the countdown had not zeroed. The records
        // already written stay, as the log notes.
        Map<String, Object> order = MapSafeUtil.safeGet(processingOrders, selectedProcessingIndex);
        if (order != null) {
            order.put("djgs", wwcs);
            order.put("djgs_disp", wwcs);
            order.put("jgsl", wcsl);
        }
        // Clearing lastRecordedMxid makes the next booking try a START.
        // recordShangliaoStartIfNeeded still skips it when the chain already begins with START.
        lastRecordedMxid = "";
        android.util.Log.i("BaseWeightFragment", "DIAG6843 D9 undoSpuriousCompletion清空lastRecordedMxid");
        if (tv_timer != null) tv_timer.setText("");
        hideTimerDialog();
        android.util.Log.w("BaseWeightFragment", "撤销误完成: wwcs=" + String.format("%.2f", wwcs)
                + " wcsl=" + String.format("%.2f", wcsl) + " 完成帧记录保留");
        isAutoSwitching = false;
        autoSwitchConfirmedEndWeight = 0.0;
        notifyProcessingOrderChanged(selectedProcessingIndex, "djgs_sync");
        tvDetailslwc.setText(String.format("%.2f", wcsl));
        tvWeight.setText(String.format("%.2f", wwcs));
    }

    private void hideTimerDialog() {
        // Full countdown teardown: flags, timer, beep, dialog, sample window, F4, clusters,
        // auto-switch marker and peak. Every path that ends or cancels the countdown uses it.
        countdownStarted = false;
        if (timerUtils != null && timerUtils.isRunning()) {
            timerUtils.stop();
        }
        stopBeep();
        if (timerDialog != null && timerDialog.isShowing()) {
            timerDialog.dismiss();
        }
        if (tv_timer != null) tv_timer.setText("");
        countdownConfirmGate.countdownWeights.clear();
        countdownConfirmGate.countdownBaselineWeight = 0.0;
        resetF4Confirm();
        weightAcceptanceGate.clearCluster();
        weightClusterBuffer.reset();
        isAutoSwitching = false;
        autoSwitchConfirmedEndWeight = 0.0;
        countdownPeakWeight = 0.0;
    }

    private double clusterTolerance() {
        // The same tolerance the cluster buffer uses, max(Jumpamount, 2.0), so peak and trace
        // clustering agree with it.
        return Math.max(Jumpamount, 2.0);
    }

    private double clusteredOrRaw(double readWeight) {
        // Returns the buffer's cluster value when it is positive, and the given reading otherwise.
        double c = weightClusterBuffer.clustered();
        return c > 0 ? c : readWeight;
    }

    private boolean passesEndStartCheck() {
        try {
            if (autoFeedSwitchGate.f93TareObscured) {
                android.util.Log.i("BaseWeightFragment", "F93 END-START校验: 去皮/重锚会话豁免, 放行切料");
                return true;
            }
            if (autoFeedSwitchGate.f93PhysRef <= 0.0) {
                android.util.Log.w("BaseWeightFragment", "F93 END-START校验: 会话参照未建立(physRef<=0), 放行切料"
                        + " rlid=" + pendingrlid + " mxid=" + pendingMxid);
                return true;
            }
            double readWei;
            try {
                readWei = Double.parseDouble(this.currentWeight);
            } catch (Exception e) {
                readWei = 0.0;
            }
            double amountDelta   = wcsl - autoFeedSwitchGate.f93AcctBase;
            double physicalDelta = readWei - autoFeedSwitchGate.f93PhysRef;
            double tol = Math.max(cysl, Math.max(Jumpamount, 2.0));
            double gap = amountDelta - physicalDelta;
            boolean pass = gap <= tol;
            android.util.Log.i("BaseWeightFragment", "F93 END-START校验: 读数="
                    + String.format("%.2f", readWei)
                    + " 参照=" + String.format("%.2f", autoFeedSwitchGate.f93PhysRef)
                    + " 物理增量=" + String.format("%.2f", physicalDelta)
                    + " 记账增量=" + String.format("%.2f", amountDelta)
                    + " 缺口=" + String.format("%.2f", Math.max(0.0, gap))
                    + " tol=" + String.format("%.2f", tol)
                    + " 结论=" + (pass ? "通过" : "拦截(上料量不足)"));
            return pass;
        } catch (Exception e) {
            android.util.Log.w("BaseWeightFragment", "F93 END-START校验异常, 放行切料: " + e.getMessage());
            return true;
        }
    }

    private boolean guardAutoCompletionSwitch() {
        // The delta passed on is the reading minus the baseline. For example, a reading of 495
        // over a baseline of 480 gives 15, and an empty baseline uses the full reading.
        double readWeight = 0.0;
        double lastWeight = 0.0;
        try {
            readWeight = Double.parseDouble(currentWeight);
        } catch (Exception ignored) { }
        try {
            double current = Double.parseDouble(currentWeight);
            if (!updateweight.isEmpty()) {
                lastWeight = Double.parseDouble(updateweight);
            }
            lastWeight = current - lastWeight;
        } catch (Exception ignored) { }

        if (autoFeedSwitchGate.shouldStartCountdown(
                wcsl, wwcs, spsl, cysl, lastWeight, readWeight)) {
            return true;
        }

        // When the countdown gate refuses, the row is restored and the countdown hidden, and
        // upateStatustoNext returns without starting it.
        undoSpuriousCompletion();
        hideTimerDialog();
        return false;
    }

    private void showRlDialog(String rlid) {
        // Reuses the countdown dialog's text field to show a message, only when that dialog is not
        // already up.
        if (timerDialog != null && !timerDialog.isShowing()) {
            tvTimerDisplay.setText(rlid);
            timerDialog.show();
        }
    }

    @Override
    protected void closeWeight() {
        // Stops the countdown, images, LED and capture first, then removes pending reads, releases
        // the player, and closes the Bluetooth or TCP connection depending on btMode.
        if (timerUtils != null) timerUtils.stop();
        stopBeep();
        if (timerDialog != null && timerDialog.isShowing()) {
            timerDialog.dismiss();
        }
        stopHttpImageDisplay();
        isReading.set(false);
        Ledoc(false);
        imageCaptureWindow.close();

        if (playerUtil != null) {
            playerUtil.cleanupRetainedImages();
        }
        if (readWeightRunnable != null) {
            weightHandler.removeCallbacks(readWeightRunnable);
        }
        if (imageRefreshRunnable != null) {
            videohandler.removeCallbacks(imageRefreshRunnable);
        }
        if (playerUtil != null) {
            playerUtil.stopHttpImageMode();
            playerUtil.release();
            playerUtil = null;
        }
        if (btMode) {
            if (btScaleService != null) {
                btScaleService.destroy();
                btScaleService = null;
            }
        } else {
            if (tcpClient != null) {
                tcpClient.disableKeepAlive();
                tcpClient.disableAutoReconnect();
                tcpClient.close("ProcessingFragment关闭");
                tcpClient = null;
            }
            if (executor != null) {
                executor.shutdownNow();
                executor = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On return, marked images are retried if online, and unsent down-feed rows are flushed. A
        // flush error is only logged.
        retryPendingImagesIfOnline();
        try {
            flushXialiaoRecords();
        } catch (Exception ex) {
            Log.e("BaseWeightFragment", "onResume 补传下料记录异常", ex);
        }
    }

    private void retryPendingImagesIfOnline() {
        if (!isAdded()) return;
        if (ImageRetryHelper.isUploadBlocked()) {
            return;
        }
        // Skipped when uploads are blocked, outside HTTP image mode, or without a user or network;
        // the retry runs on TaskManager's background pool.
        if (!isHttpImageMode() || playerUtil == null || currentUser == null) return;

        if (!isNetworkAvailable()) {
            return;
        }

        final String key = currentUser.getKey();
        TaskManager.getInstance().submitBackground(() -> {
            try {
                retryMarkedImageUploads(key);
            } catch (Exception ex) {
                Log.e("BaseWeightFragment", "回网补传标记图片异常", ex);
            }
        }, "retryimg");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Pending rows are flushed through close() before resources are released and the view is
        // destroyed.
        VlcPlayerUtil.isDownInterval = false;
        close();
        cleanupResources();
        super.onDestroyView();
    }

    @Override
    protected void exitApp() {
        super.exitApp();
    }

    public void close(){
        // Sends all unsent up-feed rows per mxid, then the down-feed and mixing rows of the
        // current diet order.
        flushPendingShangliao();
        flushXialiaoRecords();
    }

    @Override
    protected void cleanupResources() {
        super.cleanupResources();
        // Also ends any running mixing countdown with its natural-end handling and drops every
        // pending videohandler message.
        imageCaptureWindow.close();
        if (workOrderListDialog != null && workOrderListDialog.isShowing()) {
            workOrderListDialog.dismiss();
        }
        if (timerUtils != null) {
            timerUtils.stop();
        }
        stopBeep();
        finishMixingCountdown(false);
        if (videohandler != null) {
            videohandler.removeCallbacksAndMessages(null);
        }
    }
}
