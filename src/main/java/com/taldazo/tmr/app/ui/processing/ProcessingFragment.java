package com.taldazo.tmr.app.ui.processing;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.textview.MaterialTextView;
import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.api.TmrApiService;
import com.taldazo.tmr.app.core.base.BaseWeightFragment;
import com.taldazo.tmr.app.core.update.AppUpdater;
import com.taldazo.tmr.app.core.utils.DateUtil;
import com.taldazo.tmr.app.core.utils.MapSafeUtil;
import com.taldazo.tmr.app.core.utils.ScaleTrendDetector;
import com.taldazo.tmr.app.core.utils.TimerUtils;
import com.taldazo.tmr.app.core.utils.TtsUtil;
import com.taldazo.tmr.app.core.utils.WeightClusterBuffer;
import com.taldazo.tmr.app.core.utils.WeightClusterUtil;
import com.taldazo.tmr.app.core.video.VlcPlayerUtil;
import com.taldazo.tmr.app.data.db.ProcessingOrderDao;
import com.taldazo.tmr.app.data.db.ProcessingWeightDao;
import com.taldazo.tmr.app.data.db.ProcessingWorkOrderDao;
import com.taldazo.tmr.app.data.model.User;
import com.taldazo.tmr.app.ui.main.MainActivity;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProcessingFragment extends BaseWeightFragment {
    private static final long IMMEDIATE_SWITCH_DELAY_MS = 1000L;
    private static final long XIALIAO_IMAGE_UPLOAD_INTERVAL_MS = 5000L;
    private ImageButton btnFeedSwitch;
    private ImageButton btnFeedSwitch_l;
    private Button btnNextFeed;
    private Handler countdownBeepHandler;
    private Runnable countdownBeepRunnable;
    private ToneGenerator countdownToneGenerator;
    private String currentWorkDate;
    private View detailPanel;
    private RecyclerView dialogRv;
    private TextView dialogTvEmpty;
    private WorkOrderAdapter dialogWorkOrderAdapter;
    private WorkOrderAdapter leftAdapter;
    private CheckBox mCbShowAll;
    private TextView ordertitle;
    private String posttime;
    private ProcessingOrderAdapter processingAdapter;
    private ProgressBar progressProcessing;
    private ScaleTrendDetector scaleTrendDetector;
    private Map<String, Object> selectedProcessingOrder;
    private Map<String, Object> selectedWorkOrder;
    private Dialog timerDialog;
    private TimerUtils timerUtils;
    private MaterialTextView tvDetailInfo;
    private TextView tvProcessingEmpty;
    private TextView tvTimerDisplay;
    private TextView tv_timer;
    private TextView vDetailwwc;
    private Dialog workOrderListDialog;
    private ArrayList<Map<String, Object>> workOrders = new ArrayList<>();
    private ArrayList<Map<String, Object>> processingOrders = new ArrayList<>();
    private ArrayList<Map<String, Object>> mAllProcessingOrders = new ArrayList<>();
    int selectedProcessingIndex = 0;
    private Handler videohandler = new Handler(Looper.getMainLooper());
    private String updateweight = "";
    private boolean isshowing = false;
    private long currentBeepIntervalMs = 0L;
    private long btnNextFeedtime = 0L;
    private double min_jump_amount = 10.0;
    int min_jump_time = 3;
    int spread_interval = 0;
    int sw_interval = 0;
    int Jumpamount = 20;
    private final L3AcceptanceGuard l3AcceptanceGuard = new L3AcceptanceGuard();
    private final BigDeltaWindow bigDeltaWindow = new BigDeltaWindow();
    private final CountdownConfirmGate countdownConfirmGate = new CountdownConfirmGate();
    private final AutoFeedSwitchGate autoFeedSwitchGate = new AutoFeedSwitchGate();
    /**
     * Built with the field default of 20; onCreateView replaces the tolerance once jump_amount is
     * read from settings.
     */
    private final WeightClusterBuffer weightClusterBuffer = new WeightClusterBuffer(Math.max(Jumpamount, 2.0));
    private double autoSwitchConfirmedEndWeight = 0.0;
    private double countdownPeakWeight = 0.0;
    private boolean isAutoSwitching = false;
    /**
     * Marked volatile because the flag is read and written from more than one thread.
     */
    private volatile boolean countdownStarted = false;
    private int isImageOne = 1;
    private double cysl = 0.0;
    private double spsl = 0.0;
    private double wcsl = 0.0;
    private double wwcs = 0.0;
    private double jgzs = 0.0;
    private double cumulativeActualInvested = 0.0;
    private final XialiaoState xialiaoState = new XialiaoState();
    private int testnum = 0;
    private String ljsl = "0.00";
    private int lastLedPushedSecond = -1;
    private long updatetime = 0L;
    private boolean jgtz = true;
    private boolean isSwitchingWorkOrder = false;
    private boolean trendFallConfirmed = false;
    private final WeightAcceptanceGate weightAcceptanceGate = new WeightAcceptanceGate();
    private final ShangliaoStabilityGate shangliaoStabilityGate = new ShangliaoStabilityGate();
    private long shangliaoSessionStartMs = 0L;
    private final F4ConfirmGate f4ConfirmGate = new F4ConfirmGate();
    private final MixingCountdownGate mixingCountdownGate = new MixingCountdownGate();
    private CountDownTimer mixingCountdownTimer = null;
    private Dialog mixingDialog = null;
    private TextView tvMixingCountdown = null;
    private TextView tvMixingInfo = null;
    private TextView tvMixingError = null;
    private boolean manualActionPending = false;
    private boolean manualCompletionFrozen = false;
    private boolean f94VetoSwitch = false;
    /**
     * Marked volatile for the same cross-thread visibility.
     */
    private volatile boolean iscyAll = false;
    protected boolean isAllComple = false;
    private boolean isclearWeight = false;
    private String pendingPhase = "\u4e0a\u6599";
    private String lastRecordedMxid = "";
    private String settledMxid = null;
    private final ImageCaptureWindow imageCaptureWindow = new ImageCaptureWindow();
    private boolean deferImageUploadAtCompletion = false;
    private boolean imageUploadDeferred = false;
    private boolean xialiaoImageUploaderRunning = false;
    private boolean isExecuting = false;
    private final List<Double> processngWeights = new ArrayList<>();

    private ProcessingWeightDao processingWeightDao;
    private ProcessingWorkOrderDao processingWorkOrderDao;
    private ProcessingOrderDao processingOrderDao;
    private static final boolean ADD_FEED_ENABLED = false;
    private RecyclerView recyclerWorkOrders, recyclerProcessingOrders;

    private SwipeRefreshLayout swipeRefresh;

    private String rlzt;

    private TtsUtil ttsUtil;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_processing, container, false);
        apiService = TmrApiService.getInstance();

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            currentUser = activity.getUser_2();
        }

        initTitleBar(root);
        initLeftPanel(root);
        initWeightPanel(root);
        initProcessingViews(root);
        setupRecyclerViews();
        loadWorkOrders(null);
        initTimer();
        initMixingDialog();
        initWeightAndVideo(root); // 用 BaseWeightFragment 封装
        SharedPreferences sp = requireContext().getSharedPreferences("tmr_settings", android.content.Context.MODE_PRIVATE);
        min_jump_amount=Double.parseDouble(sp.getString("min_jump_amount", "0"));
        // min_jump_time is floored at 1, so a stored 0 or a negative value still yields 1.
        min_jump_time = Math.max(Integer.parseInt(sp.getString("min_jump_time", "0")), 1);
        spread_interval = Integer.parseInt(sp.getString("spread_interval", "0"));
        /**切换间隔*/
        try {
            // An unparsable sw_interval falls back to 0 instead of aborting view creation.
            sw_interval = Integer.parseInt(sp.getString("sw_interval", "0"));
        } catch (NumberFormatException e) {
            sw_interval = 0;
        }
        Jumpamount = Integer.parseInt(sp.getString("jump_amount", "10"));//jumpamount成为聚类容差
        // Tolerance never drops below 2, whatever jump_amount holds. Note that the jump_amount
        // default here is 10, not the field default of 20.
        weightClusterBuffer.setTolerance(Math.max(Jumpamount, 2.0));
        isImageOne = Integer.parseInt(sp.getString("sw_image", "1"));
        processingWeightDao = new ProcessingWeightDao(requireContext());
        processingWorkOrderDao = new ProcessingWorkOrderDao(requireContext());
        processingOrderDao = new ProcessingOrderDao(requireContext());
        // This must run after min_jump_amount is read, because the detector thresholds are derived
        // from it once, here.
        initScaleTrendDetector();
        return root;
    }


    /**
     * 初始化称重趋势检测器
     */
    private void initScaleTrendDetector() {
        // Thresholds below scale from this floored value, so a stored min_jump_amount of 0 still
        // gives usable limits. Example: 5 gives a rise or fall step of 2.5, a rise of 50 over 10
        // samples and a fall of 40 over 8 samples; 0 becomes 1 and gives 0.5, 10 and 8.
        double mj = Math.max(min_jump_amount, 1.0);
        scaleTrendDetector = new ScaleTrendDetector(new ScaleTrendDetector.Listener() {
            @Override
            public void onTrendChanged(ScaleTrendDetector.Trend prev, ScaleTrendDetector.Trend current) {
            }

            @Override
            public void onContinuousRise(double weight, double prevWeight, double total) {
                // Phase changes are posted to the handler, and the isAdded check drops callbacks
                // that arrive after the fragment is detached.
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
                        // The raw weight is folded in before the clustered peak, and both use max,
                        // so the clustered value can only raise the peak, never lower it.
                        xialiaoState.peak = Math.max(xialiaoState.peak, weight);
                        // 下料峰值取聚类后的共识峰值
                        Log.i("BaseWeightFragment", "fix#113 下料聚类窗(onContinuousFall): "
                                + WeightClusterUtil.describeCluster(xialiaoState.peakWeights, clusterTolerance()));
                        double bestPeak = xialiaoState.consumeClusteredPeak(clusterTolerance());
                        xialiaoState.peak = Math.max(xialiaoState.peak, bestPeak);
                        // 锚定下料起点
                        if (anchorXialiaoStart(xialiaoState.peak, prevWeight)) {
                            xialiaoState.startAnchored = true;
                        }
                        // Pending 上料 records are flushed only after pendingPhase is already 下料.
                        flushPendingShangliao();
                        Log.i("BaseWeightFragment", "趋势持续下降，自动切入下料模式并提交上料记录");
                    }
                });
            }

            @Override
            public void onReset() {
                // This clears the flag directly, without posting to the handler and without the
                // isAdded check.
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
        // Toggling "show all" rebuilds the list shown in the processing panel.
        mCbShowAll.setOnCheckedChangeListener((v, c) -> rebuildProcessingDisplay());

        btnNextFeed = root.findViewById(R.id.btn_next_feed);
        totalweight = root.findViewById(R.id.totalweight);

        /**左侧工单详情*/
        tv_timer = root.findViewById(R.id.tv_timer);
        vDetailwwc = root.findViewById(R.id.v_detail_wwc);
        // 标题显示版本号，点击弹出信息对话框
        if (fragmenttitle != null) {
            // The title shows the app version and opens the info dialog when clicked.
            fragmenttitle.setText("v" + AppUpdater.getAppVersionName(requireActivity()));
            fragmenttitle.setOnClickListener(v -> showInfoDialog());
        }
        swipeRefresh.setOnRefreshListener(() -> loadWorkOrders(null));

        btnExecute.setOnClickListener(v -> onExecuteClick());
        btnFeedSwitch = root.findViewById(R.id.btn_feed_switch);
        btnFeedSwitch_l = root.findViewById(R.id.btn_feed_switch_l);
        if (btnFeedSwitch != null) btnFeedSwitch.setOnClickListener(v -> onFeedSwitchClick(1));
        if (btnFeedSwitch_l != null) btnFeedSwitch_l.setOnClickListener(v -> onFeedSwitchClick(0));

        if (btnOpenWorkOrderList != null) {
            btnOpenWorkOrderList.setOnClickListener(v -> showWorkOrderListDialog(1));
        }
        detailPanel.setVisibility(View.GONE);
        if (btnNextFeed!=null){
            btnNextFeed.setOnClickListener(v -> {
                // Clicks within 5000 ms of the last accepted one are ignored. The first click
                // always passes because btnNextFeedtime starts at 0.
                if(DateUtil.getCurrentTimestamp()- btnNextFeedtime>5000) {
                    btnNextFeedtime=DateUtil.getCurrentTimestamp();
                    // 先关闭计时对话框
                    hideTimerDialog();
                    Log.d("BaseWeightFragment", "btnNextFeed:iscyAll=" + iscyAll);
                    // Once all items are loaded and unloading has started, the button closes the
                    // batch instead of ending the current item.
                    if (iscyAll && xialiaoState.started) {
                        // 搅拌完成后的下料完成
                        if (mixingDialog != null && mixingDialog.isShowing()) {
                            mixingDialog.dismiss();
                        }
                        // postToClose runs only when an rlid is pending; otherwise only the mixing
                        // dialog is closed.
                        if (pendingrlid != null && !pendingrlid.isEmpty()) {
                            postToClose();
                        }
                    } else {
                        // 标记为手动操作
                        manualActionPending = true;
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
        // Finishing only restores the label and the flag; nothing in this method stops the weight
        // reading that starting began.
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

            // The label and the flag change only after the order, mxid and user checks all pass.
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
        // Picks the first order with djgs > 0 and jgzt == 0; failing that, the last order with
        // djgs > 0; if no order has djgs > 0 the index stays 0. Example: djgs [0, 3, 2], jgzt [0,
        // 1, 1] selects index 2.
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


        // After the loop the index is always within the list, so the fallback to 0 applies only if
        // the selection logic changes.
        if (selectedProcessingIndex >= 0 && selectedProcessingIndex < processingOrders.size()) {

            onProcessingOrderSelected(processingOrders.get(selectedProcessingIndex));
        } else {
            selectedProcessingIndex=0;
            onProcessingOrderSelected(processingOrders.get(0));
        }
        // 更新适配器的选中位置，确保默认选中项高亮显示
        if (processingAdapter != null) {
            // Keeps the highlighted row in step with the auto-selected order.
            processingAdapter.setSelectedPosition(selectedProcessingIndex);
        }

        Map<String, Object> selectedOrder = processingOrders.get(selectedProcessingIndex);
        // Missing mxid or rlid values become empty strings, so later isEmpty checks need no null
        // test.
        pendingMxid = selectedOrder.get("mxid") != null ? selectedOrder.get("mxid").toString() : "";
        pendingrlid = selectedOrder.get("rlid") != null ? selectedOrder.get("rlid").toString() : "";
        String targetWeightStr = selectedOrder.get("spsl") != null ? selectedOrder.get("spsl").toString() : "";

        if (pendingMxid.isEmpty()) {
            Toast.makeText(requireContext(), "工单ID无效", Toast.LENGTH_SHORT).show();
            return;
        }

        // An empty spsl leaves targetWeight and isAutoSubmitEnabled as the previous order set
        // them; only an unparsable value resets them to 0 and false.
        if (!targetWeightStr.isEmpty()) {
            try {
                targetWeight = Double.parseDouble(targetWeightStr.trim());
                isAutoSubmitEnabled = true;
            } catch (NumberFormatException e) {
                targetWeight = 0;
                isAutoSubmitEnabled = false;
            }
        }

        // Reading starts on weightHandler, after pendingMxid, pendingrlid and targetWeight are set
        // for the selected order.
        weightHandler.post(() -> {
            startWeightReading();
        });
    }
}
