/*
 * Runs the barn feed-spreading screen. A left list of work orders and a right list of per-barn
 * feeding orders drive a live scale readout that counts down what is still to spread in the chosen
 * barn. Each weight frame goes through updateWeightDisplay, which updates the countdown, the
 * beeps, the rise dialog and the auto-flush check, then calls recordFeedWeight to store START,
 * PROCESS and END rows in a local SQLite table. Closing or switching a barn writes an END row and
 * either uploads that barn's rows directly or, after filterAndMarkInvalidRecords, moves them into
 * a queue that SyncService sends. Per-barn fields such as currentnsid, updateweight and dsws are
 * reset on every barn or work-order change.
 */
package com.taldazo.tmr.app.ui.feeding;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.api.TmrApiService;
import com.taldazo.tmr.app.core.base.BaseWeightFragment;
import com.taldazo.tmr.app.core.ble.BleBackgroundService;
import com.taldazo.tmr.app.core.ble.GpsBackgroundService;
import com.taldazo.tmr.app.core.sync.SyncService;
import com.taldazo.tmr.app.core.utils.DateUtil;
import com.taldazo.tmr.app.core.utils.FeedingRecordUtil;
import com.taldazo.tmr.app.core.utils.MapSafeUtil;
import com.taldazo.tmr.app.core.utils.NumberUtil;
import com.taldazo.tmr.app.core.utils.ToastUtil;
import com.taldazo.tmr.app.core.utils.WeightAssessor;
import com.taldazo.tmr.app.data.db.FailRecordDao;
import com.taldazo.tmr.app.data.db.FeedWorkOrderDao;
import com.taldazo.tmr.app.data.db.FeedingOrderDao;
import com.taldazo.tmr.app.data.db.FeedingWeightDao;
import com.taldazo.tmr.app.data.db.FeedingWeightRecord;
import com.taldazo.tmr.app.ui.main.MainActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 牛舍撒料 Fragment
 */
public class FeedingFragment extends BaseWeightFragment {

    private static final String TAG = "FeedingFragment";
    /**
     * Broadcast action the BLE receiver is registered for; matching intents are passed to
     * handleBleDeviceUpdate.
     */
    private static final String ACTION_BLE_DEVICE_UPDATE = "com.taldazo.tmr.app.action.BLE_DEVICE_LIST_UPDATE";
    private static final boolean AUTO_CLOSE_ENABLED = false;
    /**
     * How long, in milliseconds, the weight must go without a new low before
     * updateAutoCompleteDetection flushes pending rows.
     */
    private static final long COMPLETION_SUSTAIN_MS = 3000;
    /**
     * Minimum gap between two automatic flushes from updateAutoCompleteDetection. A condition that
     * stays true for one minute therefore flushes at most six times.
     */
    private static final long AUTO_CONDITION_FLUSH_COOLDOWN_MS = 10000;
    /**
     * The urgent beep loop checks this on every tick and stops itself once this much time has
     * passed since startFeedingUrgentBeep, even if nothing else calls stopFeedingUrgentBeep.
     */
    private static final long URGENT_BEEP_DURATION_MS = 30000;
    /**
     * Number of consecutive frames with 30 or less remaining needed before the urgent beep starts.
     * One frame above 30 resets the count, so a single noisy reading cannot start it.
     */
    private static final int URGENT_BEEP_STABLE_FRAMES = 3;

    // ==================== 撒料专用控件 ====================
    private ProgressBar progressFeeding;
    private TextView tvFeedingEmpty;
    private SwipeRefreshLayout swipeRefresh;
    private TextView ordertitle;
    private RecyclerView recyclerFeedingOrders; // 右侧：饲喂单列表
    private RecyclerView recyclerWorkOrders; // 左侧：日粮单列表
    private FeedingOrderAdapter feedingAdapter;
    private FeedingWorkOrderAdapter leftAdapter;
    /**
     * Drag helper for the right list. Both the long-press start and onMove refuse to reorder while
     * a barn is selected.
     */
    private ItemTouchHelper feedingTouchHelper;
    /**
     * Switches between showing every feeding order and only those with dsws above 0. Each change
     * of the box rebuilds the right list through its listener.
     */
    private CheckBox mCbShowAll;

    /**
     * Status line shared by the weight-rise warnings and, before any barn is chosen, by the
     * over/under plan-total message.
     */
    private TextView tv_timer;
    /**
     * While true, updateAutoCompleteDetection returns at once. It is cleared on every work-order
     * change and every barn reset.
     */
    private boolean completionPromptShown = false;
    /**
     * Set by updateOrderStatusClose when a barn is closed. While true, updateWeightDisplay takes
     * the completed branch and recordFeedWeight stores readings only as invalid rows. clearNow
     * clears it again when a work order is selected.
     */
    private boolean manualCompletionDone = false;
    /**
     * Lowest display weight seen since the current completion candidate began; 0 means no
     * candidate is running.
     */
    private double completionMinRaw = 0;
    /**
     * Time at which completionMinRaw was last lowered. The candidate counts as stable once
     * COMPLETION_SUSTAIN_MS pass without a lower reading.
     */
    private long completionStableSince = 0;
    /**
     * Time of the last automatic flush, for the cooldown check. It is reset to 0 on a work-order
     * change so the first candidate there can flush at once.
     */
    private long lastAutoConditionFlushMs = 0;


    // 增料检测与重写START
    private boolean riseDialogShown = false;
    /**
     * Remaining amount captured when a rise is detected. -1 means no rise dialog is pending. Any
     * value at or above 0 suppresses further dialogs until one of the dialog handlers sets it back
     * to -1.
     */
    private double riseSnapshotRemaining = -1;
    /**
     * Raw scale weight at the moment of the rise. It becomes the START weight of the new segment
     * if spreading continues.
     */
    private double riseSnapshotRaw = 0;
    // 牛舍作业期间的最小重量（用于END取值，排除增料干扰）
    private double barnSessionMinWeight = 0;
    // 自动切换牛舍设置
    private boolean autoSwitchBarn = false;
    /**
     * Barn closed by updateOrderStatusClose. It is kept after currentnsid is nulled, so the
     * trailing zero row and completion-mode rows can still be attributed to that barn.
     */
    private String lastClosedNsid = null;

    // 料单完成后是否已补录末位0重量
    private boolean completionZeroCaptured = false;

    // 上传互斥（防并发重复上传）
    private final java.util.concurrent.atomic.AtomicBoolean uploadInFlight =
            new java.util.concurrent.atomic.AtomicBoolean(false);
    // 下一牛舍按钮
    private Button btnNextFeed;
    /**
     * Currently open work-order picker. showWorkOrderListDialog does not open a second one while
     * this one is showing.
     */
    private Dialog workOrderListDialog;
    /**
     * Views of the open picker, kept so applyTabFilter can refill them from workOrders after a
     * reload.
     */
    private RecyclerView dialogRv;
    private TextView dialogTvEmpty;
    private FeedingWorkOrderAdapter dialogWorkOrderAdapter;
    /**
     * Nulled when the picker is dismissed, so refreshWorkOrderListDialog no longer touches that
     * picker's spinner.
     */
    private SwipeRefreshLayout dialogSwipeRefresh;

    // ==================== 数据集合 ====================
    private String currentWorkDate;
    /**
     * nsid of the barn being spread. Null or empty means no barn is active, which sends most
     * per-frame logic down its no-barn path.
     */
    private String currentnsid;
    /**
     * rlrq of the selected feeding order. It is written into every local weight row for that barn.
     */
    private String currentrlrq;
    /**
     * Tab index last chosen in the work-order picker (0 to 3). applyCurrentTabFilter reapplies it
     * after a reload.
     */
    private int currentWorkOrderTab = 0;
    private ArrayList<Map<String, Object>> workOrders = new ArrayList<>();
    private ArrayList<Map<String, Object>> feedingOrders = new ArrayList<>(); // 显示中的饲喂单(右侧)
    private ArrayList<Map<String, Object>> mAllFeedingOrders = new ArrayList<>(); // 全部饲喂单(右侧)
    /**
     * Filled from the server or from SQLite by loadFeedingOrdersAll. applyFeedingOrdersFor copies
     * the entries whose rlid matches into mAllFeedingOrders, as the same map objects.
     */
    private ArrayList<Map<String, Object>> allFeedingOrdersCache = new ArrayList<>(); // 全量料单缓存(供料单切换复用)
    /**
     * Index into feedingOrders, not into mAllFeedingOrders. rebuildFeedingDisplay finds it again
     * by reference whenever the visible list changes.
     */
    private int selectedFeedingIndex = 0; // 选中的饲喂单索引
    private int selectedWorkOrderIndex = 0; // 选中的日料单索引
    private Map<String, Object> selectedFeedingOrder; // 选中的饲喂单(右侧)
    private Map<String, Object> selectedWorkOrder; // 选择的日料单(左侧)
    /**
     * Last weight written as a local row. It is NaN before the first row, so the first reading
     * passes every duplicate check: comparisons with NaN are always false.
     */
    private double lastRecordedWeight = Double.NaN;
    /**
     * Write time of lastRecordedWeight, used by the 1 kg / 300 ms throttle in recordFeedWeight.
     */
    private long lastRecordedTime = 0;
    /**
     * Lowest accepted weight of the current segment. A later reading above it is still stored, but
     * it is marked invalid as a rise.
     */
    private double lastValidWeight = Double.NaN;
    /**
     * Whether a START row exists for the current barn segment. Until one does, readings of 0 or
     * below are not stored.
     */
    private boolean startRecorded = false;
    /**
     * swsl of the selected feeding order, shown as the amount already spread.
     */
    private double swsl = 0;
    private double nssl = 0; // 牛舍缺料量
    private double dsws = 0; // 待撒量
    /**
     * Scale reading, kept as a two-decimal string, that serves as the barn's starting weight.
     * Spread so far is updateweight minus the current reading. Empty means no baseline yet.
     */
    private String updateweight = "";
    private long updatetime = 0;
    /**
     * Allowed shortfall as a percentage of a barn's nssl. It is read from settings and used in
     * isAllOrdersCompleted and in the plan-total bounds.
     */
    private int spread_errorratio = 1;
    /**
     * Fixed shortfall allowance in kg. onCreateView overwrites it from settings, where a missing
     * key yields 0.
     */
    private double spread_erroramount = 10;
    /**
     * Minimum spacing in seconds between kept rows. At 0 the interval filter in uploads and
     * flushes is skipped.
     */
    private int spread_interval = 0; // 撒料间隔（秒）0=不过滤
    /**
     * Jump threshold passed to WeightAssessor. A quarter of it also sets a floor for the
     * auto-flush tolerance.
     */
    private int Jumpamount = 20;
    /**
     * Time of the last accepted next-barn click, used for a 5 second debounce.
     */
    private long btnNextFeedtime=0;
    // 数据库操作对象
    private FeedingWeightDao feedingWeightDao;
    private FeedWorkOrderDao feedWorkOrderDao;
    private FeedingOrderDao feedingOrderDao;
    private WeightAssessor weightAssessor;

    // 全部饲喂单是否已完成
    protected boolean isAllComple = false;
    /**
     * Cleared on a work-order change and when the selection is cancelled. updateWeightDisplay uses
     * it to choose between the plan-total message and the large-gain warning.
     */
    private boolean hasSelectedBarn = false; // 是否已选过牛舍

    /**
     * Wires views and lists, starts the work-order load and the scale/video connection, then reads
     * the spreading settings. Network and cache results are posted to handler, so they run after
     * this method has returned and the settings are set.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feeding, container, false);

        apiService = TmrApiService.getInstance();
        // The cast assumes the host activity is MainActivity. When the fragment has no activity,
        // currentUser keeps its previous value.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            currentUser = activity.getCurrentUser();
        }

        initTitleBar(view);
        initLeftPanel(view);
        initWeightPanel(view);
        initFeedingViews(view);
        setupRecyclerViews();
        loadfeedWorkOrders();
        initWeightAndVideo(view);
        SharedPreferences prefs = requireContext()
                .getSharedPreferences("tmr_settings", Context.MODE_PRIVATE);
        // Settings are stored as strings and parsed here. A missing spread_erroramount key gives
        // 0, which replaces the field's default of 10.
        spread_erroramount = Double.parseDouble(prefs.getString("spread_erroramount", "0")); // 从 Settings 读误差重量
        spread_errorratio = Integer.parseInt(prefs.getString("spread_errorratio", "1")); // 从 Settings 读误差比例
        spread_interval = Integer.parseInt(prefs.getString("spread_interval", "0")); // 从 Settings 读撒料间隔
        Jumpamount = Integer.parseInt(prefs.getString("jump_amount", "20")); // 从 Settings 读跳变阈值
        autoSwitchBarn = "true".equals(prefs.getString("auto_switch_barn", "false")); // 自动切换牛舍

        // Built only after Jumpamount is read, because the assessor receives its threshold at
        // construction.
        initWeightAssessor();
            // Guarded by a null check, so the later call from onResume does not register a second
            // receiver.
            registerBleReceiver();

        return view;
    }

    // ==================== WeightAssessor 评估器 ====================
    private void initWeightAssessor() {
        // Only the middle argument comes from settings. The assessor is reset on every barn and
        // work-order change, so frames from the previous one do not shape the new trend.
        weightAssessor = new WeightAssessor(5, Jumpamount, 3);
    }

    @Override
    public void onResume() {
        // Re-registers the BLE receiver, which onPause dropped.
        super.onResume();
        // Fragment可见后尝试移交未同步记录（可能从后台返回）
            registerBleReceiver();

        // Outside an active barn, unuploaded rows from any work order are filtered and queued,
        // unless a direct upload is still running.
        if (currentnsid == null || currentnsid.isEmpty()) {
            if (!uploadInFlight.get()) flushAllUnuploadedData();
        }
    }

    /**
     * While the screen is hidden, the BLE receiver is dropped and GPS mode and BLE priority go
     * back to normal; updateLedGps raises them again once heavy readings arrive.
     */
    @Override
    public void onPause() {
        super.onPause();
            unregisterBleReceiver();
        setGpsMode("normal");
        BleBackgroundService.setBlePriority(requireContext(), false);
    }

    /**
     * Stops both beep loops and clears the urgent trigger so a later barn can beep again. It then
     * queues the current work order's leftover rows before the base class releases its resources.
     */
    @Override
    protected void cleanupResources() {
        // 停止待撒量提醒
        stopFeedingBeep();
        stopFeedingUrgentBeep();
        urgentBeepCandidateCount = 0;
        feedingUrgentBeepTriggered = false;
        // 切换Fragment时移交剩余未上传记录
        flushPendingBatchData();
        super.cleanupResources();
    }

    /**
     * Per-frame handler for a new scale reading. With a barn active it turns the drop since
     * updateweight into a remaining amount, drives the beeps, the rise dialog and the auto-flush
     * check, and records the reading. Once the work order or barn is completed, it shows the
     * finished state instead.
     */
    @Override
    protected void updateWeightDisplay(String weight) {
        this.currentWeight = weight;
        // Non-numeric readings are stored in currentWeight but are otherwise ignored for this
        // frame.
        if (null == tvWeight || !NumberUtil.isNumeric(currentWeight)) {
            return;
        }
        if (!isAdded()) {
            return;
        }
        // An unset work-order index of -1 is treated as 0.
        if (selectedWorkOrderIndex == -1) {
            selectedWorkOrderIndex = 0;
        }
        double liveWeight = Double.parseDouble(currentWeight);
        // weight_sc keeps the highest reading seen. loadFeedingOrdersFor and onWorkOrderSelected
        // reset it.
        if (liveWeight > weight_sc) {
            weight_sc = liveWeight;
        }
        // Without an assessor the trend counts as STABLE, so the auto-flush check still runs, on
        // raw readings.
        WeightAssessor.Trend trend = weightAssessor != null
                ? weightAssessor.feed(liveWeight)
                : WeightAssessor.Trend.STABLE;
        // The assessor's estimate, when positive, is used for the session minimum, the plan-total
        // checks and the auto-flush. The raw reading still drives the countdown and what is
        // recorded.
        double displayWeight = weightAssessor != null && weightAssessor.getEstimated() > 0
                ? weightAssessor.getEstimated()
                : liveWeight;

        // Active branch: it runs until the work order is complete or a barn has been closed
        // manually.
        if (!isAllComple && !manualCompletionDone) {
            // 记录牛舍作业期间的最小重量（用于END取值）
            if (FeedingRecordUtil.hasNsid(currentnsid) && displayWeight > 0
                    && (barnSessionMinWeight <= 0 || displayWeight < barnSessionMinWeight)) {
                // The session minimum feeds resolveBarnEndWeight, so feed added later in the same
                // barn does not raise the END weight.
                barnSessionMinWeight = displayWeight;
            }
            // 记录首个有效重量值
            if (FeedingRecordUtil.hasNsid(currentnsid) && updateweight.isEmpty() && liveWeight > 0) {
                // The first positive reading in a barn becomes the baseline when
                // onFeedingOrderSelected left updateweight empty.
                updateweight = String.format("%.2f", liveWeight);
            }
            double cylWeight = Math.max(0, liveWeight);
            // c is the amount spread so far, and the remaining amount is dsws minus c, capped at
            // dsws. Example: with updateweight 2000.00 and dsws 500, a reading of 1700 gives c 300
            // and 200 left. A reading of 2100 gives c -100 and min(500, 600) = 500, so added feed
            // never raises the countdown.
            double c = FeedingRecordUtil.hasNsid(currentnsid) && !updateweight.isEmpty()
                    ? Double.parseDouble(updateweight) - cylWeight
                    : 0;
            // 剩余待撒量 = min(dsws, dsws - (updateweight - 当前称重))，只减不加
            double remaining = FeedingRecordUtil.hasNsid(currentnsid) ? Math.min(dsws, dsws - c) : 0;
            // 剩余待撒量<100kg时启动循环蜂鸣提醒
            if (FeedingRecordUtil.hasNsid(currentnsid) && remaining > 0 && remaining < 100 && !feedingBeepTriggered) {
                // The normal beep fires once per barn, the first time the remaining amount is
                // above 0 and below 100. feedingBeepTriggered is cleared only when a barn is
                // selected.
                feedingBeepTriggered = true;
                startFeedingBeep();
            }
            // Counts consecutive qualifying frames. Values at or below 30 include zero and
            // negative amounts, so an overshoot also starts the urgent beep.
            if (FeedingRecordUtil.hasNsid(currentnsid) && remaining <= 30 && !feedingUrgentBeepTriggered) {
                urgentBeepCandidateCount++;
                if (urgentBeepCandidateCount >= URGENT_BEEP_STABLE_FRAMES) {
                    startFeedingUrgentBeep();
                    feedingUrgentBeepTriggered = true;
                }
            } else if (FeedingRecordUtil.hasNsid(currentnsid) && remaining > 30) {
                urgentBeepCandidateCount = 0;
            }
            // When the assessor reports a rise, the rest of the frame is skipped: no row is stored
            // and the countdown is not redrawn while feed is being added.
            boolean riseDetected = weightAssessor != null && weightAssessor.consumeRiseThresholdReached();
            if (FeedingRecordUtil.hasNsid(currentnsid) && riseDetected) {
                // Only the first rise opens a dialog. Later rises keep returning early until a
                // dialog handler sets the snapshot back to -1.
                if (riseSnapshotRemaining < 0) {
                    riseSnapshotRemaining = remaining;
                    riseSnapshotRaw = liveWeight;
                    handleRiseDialog();
                }
                updateLedGps(liveWeight);
                return; // 增料时不走后续处理
            }
            // The gain is shown only when it exceeds spread_erroramount. Above 200 kg after a barn
            // has been picked it reads as a large gain in black; otherwise it reads as a rise in
            // white.
            if (c < 0 && Math.abs(c) > spread_erroramount) {
                if (hasSelectedBarn && Math.abs(c) > 200) {
                    tv_timer.setText("大幅增重:" + String.format("%.2f", Math.abs(c)));
                    tv_timer.setTextColor(ContextCompat.getColor(requireContext(), R.color.black));
                } else {
                    tv_timer.setText("重量上浮:" + String.format("%.2f", Math.abs(c)));
                    tv_timer.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
                }
            } else {
                tv_timer.setText("");
            }
            // The large readout shows the remaining amount, not the scale weight; the scale weight
            // goes to tvDetailbc.
            tvWeight.setText(String.format("%.2f", remaining));
            Log.d(TAG,"dsws: " + dsws + "#cyl" + c + "#updateweight" + updateweight + "#raw" + liveWeight);
            tvDetailbc.setText(String.format("%.2f", liveWeight));
            tvDetailslwc.setText(String.format("%.2f", swsl));
            // recordFeedWeight applies its own duplicate and throttle filters, so many frames
            // produce no row.
            recordFeedWeight();
            if (FeedingRecordUtil.hasNsid(currentnsid)) {
                Map<String, Object> order = MapSafeUtil.safeGet(feedingOrders, selectedFeedingIndex);
                // curDsws and curSwsl are live values for the list row. dsws and swsl on the order
                // change only when the barn is closed or switched.
                if (order != null && order.size() > 0) {
                    order.put("curDsws", remaining);
                    order.put("curSwsl", nssl - remaining);
                }
                // 局部刷新待撒量
                notifyFeedingOrderChanged(selectedFeedingIndex, "dsws_sync");
            }
            // 未选牛舍时：比较当前料重与计划总重的误差范围
            if (!FeedingRecordUtil.hasNsid(currentnsid) && !hasSelectedBarn) {
                // ① 超出计划总重
                if (displayWeight > totalwei * (spread_errorratio + 100) / 100.0) {
                    // The bounds are totalwei plus or minus spread_errorratio percent. Example:
                    // totalwei 5000 and ratio 1 give 4950 to 5050; a display weight of 5100 shows
                    // an excess of 50.00KG, and 4900 shows a shortfall of 50.00KG.
                    tv_timer.setVisibility(View.VISIBLE);
                    String msg = "当前料重超出"
                            + String.format("%.2f", displayWeight - totalwei * (spread_errorratio + 100) / 100.0)
                            + "KG";
                    tv_timer.setText(msg);
                } else if (displayWeight < totalwei * (100 - spread_errorratio) / 100.0) {
                    // ② 低于计划总重
                    String msg = "当前料重不足"
                            + String.format("%.2f", totalwei * (100 - spread_errorratio) / 100.0 - displayWeight)
                            + "KG";
                    tv_timer.setText(msg);
                } else {
                    tv_timer.setText("");
                }
            }
            // Runs on every active-branch frame, but it returns at once when no barn is active.
            updateNextFeedVisibility();

            // Reached only when no rise was detected in this frame.
            updateAutoCompleteDetection(trend, displayWeight);
            updateLedGps(liveWeight);
            return;
        }
        // Completed branch. The trailing zero row is written once, only when isAllComple is set
        // and manualCompletionDone is not, the scale reads exactly 0, and the closed barn's last
        // row is not already 0. The row is stored as invalid, so batchTransferToSync never queues
        // it.
        if (!completionZeroCaptured && !manualCompletionDone && lastClosedNsid != null && !lastClosedNsid.isEmpty()
                && liveWeight == 0 && !lastRecordIsZero(pendingrlid, lastClosedNsid)) {
            try {
                long insertId = feedingWeightDao.insert(pendingrlid, lastClosedNsid, 0, "end", currentrlrq);
                if (insertId > 0) feedingWeightDao.markInvalid(java.util.Collections.singletonList(insertId));
                completionZeroCaptured = true;
                Log.i(TAG, "料单完成补录末位0重量(只落库不上传): nsid=" + lastClosedNsid);
                if (!uploadInFlight.get()) flushPendingBatchData();
            } catch (Exception e) {
                Log.e(TAG, "末位0补录失败", e);
            }
        }
        // Finished view: the readout shows 已撒料, the left row's status is updated in memory, and
        // the right list switches to show every order.
        tvDetailnsmc.setText(ordertitle.getText().toString().trim());
        tvWeight.setText(
                "已撒料");
        if (workOrders != null && selectedWorkOrderIndex >= 0
                && selectedWorkOrderIndex < workOrders.size()) {
            workOrders.get(selectedWorkOrderIndex).put(
                    "rlzt",
                    "已撒料"
            );
        }
        btnNextFeed.setVisibility(View.GONE);
        tvDetailbc.setText(String.format("%.2f", liveWeight));
        tvDetailslwc.setText(String.format("%.2f", totalwei));
        // Checking the box fires its listener, which rebuilds the list. The explicit rebuild that
        // follows also refreshes the list when the box was already checked and no listener fired.
        mCbShowAll.setChecked(true);
        rebuildFeedingDisplay();
        updateLedGps(liveWeight);
        // In completion mode, recordFeedWeight stores non-zero readings as invalid rows against
        // lastClosedNsid.
        recordFeedWeight();
    }

    /**
     * Shows the next-barn button only when the selected barn has spread something and every order
     * that needs feed (nssl above 0) also has curSwsl above 0. With no active barn or no orders it
     * returns without changing the button.
     */
    private void updateNextFeedVisibility() {
        if (currentnsid == null
                || currentnsid.isEmpty()
                || mAllFeedingOrders == null
                || mAllFeedingOrders.isEmpty()) {
            return;
        }

        Map<String, Object> current =
                MapSafeUtil.safeGet(feedingOrders, selectedFeedingIndex);

        if (current == null
                || MapSafeUtil.dbl(current.get("curSwsl")) <= 0) {
            btnNextFeed.setVisibility(View.GONE);
            return;
        }

        boolean canShow = true;

        for (Map<String, Object> order : mAllFeedingOrders) {

            // These locals hide the fields of the same names; only the looped order's values are
            // read here.
            double nssl = MapSafeUtil.dbl(order.get("nssl"));
            double swsl = MapSafeUtil.dbl(order.get("curSwsl"));

            if (nssl > 0 && swsl <= 0) {
                canShow = false;
                break;
            }
        }
        btnNextFeed.setVisibility(
                canShow ? View.VISIBLE : View.GONE
        );
    }

    /**
     * Looks for a settled end of spreading. All visible orders must be within tolerance, the last
     * row's curDsws within the deviation, and the weight must not drop below its lowest point for
     * COMPLETION_SUSTAIN_MS. It then queues pending rows, at most once per cooldown, and never
     * closes the barn itself.
     */
    private void updateAutoCompleteDetection(WeightAssessor.Trend trend, double displayWeight) {
        if (completionPromptShown) return;
        if (mAllFeedingOrders == null || mAllFeedingOrders.isEmpty()) return;

        // Any moving trend restarts the stable window.
        if (trend == WeightAssessor.Trend.FALLING || trend == WeightAssessor.Trend.RISING) {
            resetCompletionCandidate();
            return;
        }
        double lastBarnRemaining = getLastBarnRemaining();
        List<Map<String, Object>> check = (feedingOrders != null && !feedingOrders.isEmpty()) ? feedingOrders : mAllFeedingOrders;
        if (check == null || check.isEmpty()) {
            resetCompletionCandidate();
            return;
        }
        Map<String, Object> current = MapSafeUtil.safeGet(feedingOrders, selectedFeedingIndex);
        if (current == null || MapSafeUtil.dbl(current.get("curSwsl")) <= 0) {
            resetCompletionCandidate();
            return;
        }
        // 不自动关单，仅在条件满足时移交未上传撒料记录
        double deviation = Math.max(spread_erroramount, Jumpamount / 4.0);
        boolean allCompleted = isAllOrdersCompleted();
        if (!allCompleted || lastBarnRemaining > deviation) {
            resetCompletionCandidate();
            return;
        }

        // 重量持续稳定 COMPLETION_SUSTAIN_MS 后移交记录（有冷却间隔）
        if (displayWeight <= 0) {
            return;
        }
        long now = System.currentTimeMillis();

        // A new low restarts the window, so the weight has to stop falling, not merely stay near
        // its low. Example: 1500 at t0, then 1498 at t0+2 s restarts the window, and the flush
        // needs no lower value until t0+5 s.
        if (completionMinRaw <= 0 || displayWeight < completionMinRaw) {
            completionMinRaw = displayWeight;
            completionStableSince = now;
            return;
        }

        if (completionStableSince <= 0) {
            completionStableSince = now;
            return;
        }
        if (now - completionStableSince < COMPLETION_SUSTAIN_MS) {
            return;
        }
        // The cooldown uses a fresh clock read; AUTO_CONDITION_FLUSH_COOLDOWN_MS spaces repeated
        // flushes while the condition keeps holding.
        long nowCooldown = System.currentTimeMillis();
        if (nowCooldown - lastAutoConditionFlushMs >= AUTO_CONDITION_FLUSH_COOLDOWN_MS) {
            lastAutoConditionFlushMs = nowCooldown;
            flushPendingBatchData();
            Log.i(TAG, "不自动关单：符合自动关单条件，移交未上传撒料记录");
        }
    }

    private void resetCompletionCandidate() {
        completionMinRaw = 0;
        completionStableSince = 0;
    }

    /**
     * Returns curDsws of the last row of the visible list, or of the full list when nothing is
     * visible. Both lists empty gives 0, which passes the deviation check.
     */
    private double getLastBarnRemaining() {
        // 优先用待执行列表，fallback用mAllFeedingOrders（待执行列表为空时）
        List<Map<String, Object>> list = (feedingOrders != null && !feedingOrders.isEmpty()) ? feedingOrders : mAllFeedingOrders;
        if (list == null || list.isEmpty()) {
            return 0;
        }
        return MapSafeUtil.dbl(list.get(list.size() - 1).get("curDsws"));
    }

    /**
     * Hysteresis: at 100 kg or more while reading, GPS goes fast and BLE priority goes up; at 20
     * kg or less, or when reading stops, both go back to normal. Between 20 and 100 the current
     * mode is kept, so small swings do not toggle the services.
     */
    private void updateLedGps(double rawWeight) {
        if (isReading.get() && rawWeight >= 100) {
            setGpsMode("fast_3s");
            BleBackgroundService.setBlePriority(requireContext(), true);
        } else if (rawWeight <= 20 || !isReading.get()) {
            setGpsMode("normal");
            BleBackgroundService.setBlePriority(requireContext(), false);
        }
    }

    // ==================== 处理重量上升弹窗 ====================
    private void handleRiseDialog() {
        // Posted to the main handler. riseDialogShown stops a second dialog when two posts are
        // queued before the first one runs.
        handler.post(() -> {
            if (!isAdded() || riseDialogShown) {
                return;
            }
            riseDialogShown = true;

            // ★ 存快照，防止dialog等待期间被继续覆盖
            final double snapRem = riseSnapshotRemaining;
            final double snapRaw = riseSnapshotRaw;

            String message = "检测到重量上升（增料）\n"
                    + "当前剩余待撒量: " + String.format("%.2f", Math.max(0, snapRem)) + " KG\n"
                    + "是否继续撒料？";

            new AlertDialog.Builder(requireContext())
                    .setTitle("增料提示")
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("继续撒料", (dialog, which) -> {
                        riseDialogShown = false;
                        riseSnapshotRemaining = -1;
                        // Moves the baseline so the countdown resumes from the snapshot. Example:
                        // dsws 500, snapshot remaining 200 and raw 2300 give updateweight 2600; a
                        // later reading of 2250 gives c 350 and min(500, 150) = 150 left.
                        updateweight = String.format("%.2f", dsws - snapRem + snapRaw); // 弹窗确认时更新
                        // ★ 增料后重写START，开始新的记录段
                        if (pendingrlid != null && !pendingrlid.isEmpty() && FeedingRecordUtil.hasNsid(currentnsid)) {
                            // The new START at the snapshot weight opens a fresh segment.
                            // filterAndMarkInvalidRecords takes each positive START as a new upper
                            // bound, so the rise itself is not treated as spreading.
                            feedingWeightDao.insert(pendingrlid, currentnsid, snapRaw, "start", currentrlrq);
                            startRecorded = true;
                            lastRecordedWeight = snapRaw;
                            lastValidWeight = snapRaw;
                            lastRecordedTime = System.currentTimeMillis();
                            Log.i(TAG, "增料确认继续，重写START新段: nsid=" + currentnsid + ", raw=" + String.format("%.2f", snapRaw));
                        }
                        if (weightAssessor != null) {
                            // Clears the assessor so the rising frames of the addition do not
                            // count toward the next trend.
                            weightAssessor.reset();
                        }
                    })
                    .setNegativeButton("结束牛舍", (dialog, which) -> {
                        riseDialogShown = false;
                        riseSnapshotRemaining = -1;
                        // Ends the barn through the same path as the next-barn button, including
                        // its END row and its upload or queueing.
                        updateOrderStatusClose();
                    })
                    .setOnDismissListener(dialog -> {
                        // 对话框关闭时重置状态
                        riseDialogShown = false;
                        // This listener also runs after either button, since choosing one
                        // dismisses the dialog; the repeated reset changes nothing.
                        riseSnapshotRemaining = -1;
                    })
                    .show();
        });
    }

    // ==================== LED同步回调 ====================
    @Override
    public String getPanelExpandText() {
        return "隐藏牛舍";
    }

    @Override
    public String getPanelCollapseText() {
        return "显示牛舍";
    }

    @Override
    protected String getLedNextLabel() {
        // Name of the row after the selected one in feedingOrders, or 无 when the selected row is
        // the last.
        if (feedingOrders != null && feedingOrders.size() > selectedFeedingIndex + 1) {
            return MapSafeUtil.str(feedingOrders.get(selectedFeedingIndex + 1).get("nsmc"));
        }
        return "无";
    }

    @Override
    protected String getLedNextQuantity() {
        // nssl of the row after the selected one, or 0 when there is none.
        if (feedingOrders != null && feedingOrders.size() > selectedFeedingIndex + 1) {
            return MapSafeUtil.str(feedingOrders.get(selectedFeedingIndex + 1).get("nssl"));
        }
        return "0";
    }

    private void setGpsMode(String mode) {
        // Asks GpsBackgroundService to switch mode through a start command that carries gps_mode.
        Intent intent = new Intent(requireContext(), GpsBackgroundService.class);
        intent.setAction("com.taldazo.tmr.app.action.SET_GPS_MODE");
        intent.putExtra("gps_mode", mode);
        requireContext().startService(intent);
    }

    // ==================== 待撒量蜂鸣提醒 ====================
    private boolean feedingBeepTriggered = false; // 当前牛舍中是否已触发蜂鸣
    /**
     * True while the normal loop keeps rescheduling itself; clearing it ends the loop at its next
     * tick.
     */
    private boolean feedingBeepActive = false; // 蜂鸣循环是否运行中
    private android.media.ToneGenerator feedingToneGenerator;
    /**
     * Handler used only by the normal loop, so removeCallbacksAndMessages(null) on it cancels both
     * the ticks and the pending 5 second stop without touching other work.
     */
    private final Handler feedingBeepHandler = new Handler(Looper.getMainLooper());
    private Runnable feedingBeepRunnable;

    private boolean feedingUrgentBeepActive = false;
    private android.media.ToneGenerator feedingUrgentToneGenerator;
    private final Handler feedingUrgentBeepHandler = new Handler(Looper.getMainLooper());
    private Runnable feedingUrgentBeepRunnable;
    /**
     * Start time that each urgent tick compares against URGENT_BEEP_DURATION_MS.
     */
    private long feedingUrgentBeepStartTime = 0;
    /**
     * Consecutive frames with 30 or less remaining; it is reset by a frame above 30 and on every
     * barn or work-order change.
     */
    private int urgentBeepCandidateCount = 0;
    /**
     * Keeps the urgent beep from restarting in the same barn after its 30 second run ends.
     */
    private boolean feedingUrgentBeepTriggered = false;

    /**
     * Plays a short tone every 500 ms and stops itself after 5 s, so about ten tones sound. A call
     * while a loop is active does nothing.
     */
    private void startFeedingBeep() {
        if (feedingBeepActive) return;
        feedingBeepActive = true;
        try {
            // If creating the generator throws, the catch clears the active flag so a later call
            // can start again.
            feedingToneGenerator = new android.media.ToneGenerator(android.media.AudioManager.STREAM_RING, 100);
            feedingBeepRunnable = new Runnable() {
                @Override
                public void run() {
                    if (feedingBeepActive && feedingToneGenerator != null) {
                        try {
                            feedingToneGenerator.startTone(93, 150);
                        } catch (Exception ignored) {}
                        feedingBeepHandler.postDelayed(this, 500);
                    }
                }
            };
            feedingBeepHandler.post(feedingBeepRunnable);
            feedingBeepHandler.postDelayed(this::stopFeedingBeep, 5000);
            Log.i(TAG, "待撒量高频提醒启动(5s)");
        } catch (Exception e) {
            Log.e(TAG, "启动蜂鸣失败", e);
            feedingBeepActive = false;
        }
    }

    /**
     * Can be called when nothing is playing: clearing callbacks also cancels the pending 5 s stop,
     * and the generator is released so each start creates a fresh one.
     */
    private void stopFeedingBeep() {
        feedingBeepActive = false;
        if (feedingBeepHandler != null) feedingBeepHandler.removeCallbacksAndMessages(null);
        if (feedingToneGenerator != null) {
            try { feedingToneGenerator.stopTone(); feedingToneGenerator.release(); } catch (Exception ignored) {}
            feedingToneGenerator = null;
        }
    }

    /**
     * Tones every 200 ms for 30 s. Each tick checks the elapsed time and stops the loop itself, so
     * no separate stop is scheduled.
     */
    private void startFeedingUrgentBeep() {
        if (feedingUrgentBeepActive) return;
        feedingUrgentBeepActive = true;
        feedingUrgentBeepStartTime = System.currentTimeMillis();
        try {
            feedingUrgentToneGenerator = new android.media.ToneGenerator(android.media.AudioManager.STREAM_RING, 150);
            feedingUrgentBeepRunnable = new Runnable() {
                @Override
                public void run() {
                    if (feedingUrgentBeepActive && feedingUrgentToneGenerator != null) {
                        if (System.currentTimeMillis() - feedingUrgentBeepStartTime >= URGENT_BEEP_DURATION_MS) {
                            stopFeedingUrgentBeep();
                            return;
                        }
                        try {
                            feedingUrgentToneGenerator.startTone(93, 200);
                        } catch (Exception ignored) {}
                        feedingUrgentBeepHandler.postDelayed(this, 200);
                    }
                }
            };
            feedingUrgentBeepHandler.post(feedingUrgentBeepRunnable);
            Log.i(TAG, "待撒量≤0急促提醒启动(30s)");
        } catch (Exception e) {
            Log.e(TAG, "启动急促蜂鸣失败", e);
            feedingUrgentBeepActive = false;
        }
    }

    /**
     * Clears the flag and every pending tick. feedingUrgentBeepTriggered is left unchanged, so the
     * callers decide whether the beep may restart.
     */
    private void stopFeedingUrgentBeep() {
        feedingUrgentBeepActive = false;
        if (feedingUrgentBeepHandler != null) feedingUrgentBeepHandler.removeCallbacksAndMessages(null);
        if (feedingUrgentToneGenerator != null) {
            try { feedingUrgentToneGenerator.stopTone(); feedingUrgentToneGenerator.release(); } catch (Exception ignored) {}
            feedingUrgentToneGenerator = null;
        }
    }


    /**
     * Tears down a running session: stops the beeps and the GPS/BLE boost, writes an END row for
     * an active barn with the current reading, queues the work order's rows, then stops reading,
     * video and the scale connection.
     */
    @Override
    protected void closeWeight() {
        stopFeedingBeep();
        stopFeedingUrgentBeep();
        urgentBeepCandidateCount = 0;
        feedingUrgentBeepTriggered = false;
        setGpsMode("normal");
        BleBackgroundService.setBlePriority(requireContext(), false);
        unregisterBleReceiver();
        if (currentnsid != null && !currentnsid.isEmpty() && pendingrlid != null && !pendingrlid.isEmpty()) {
            try {
                // Uses the raw current reading rather than resolveBarnEndWeight, so this END is
                // not lowered to the session minimum.
                double endWeight = Double.parseDouble(currentWeight.isEmpty() ? "0" : currentWeight);
                feedingWeightDao.insert(pendingrlid, currentnsid, endWeight, "end", currentrlrq);
                Log.i(TAG, "关闭/退出记录END: nsid=" + currentnsid + ", weight=" + endWeight);
            } catch (Exception e) {
                Log.e(TAG, "关闭/退出记录END失败", e);
            }
            // Cleared so that no later step treats the barn as still open.
            currentnsid = null;
        }
        // Runs even without an active barn, so the leftovers of the current work order are still
        // queued.
        flushPendingBatchData();
        // 停止读重与视频
        isReading.set(false);
        Ledoc(false);
        if (playerUtil != null) {
            playerUtil.cleanupRetainedImages();
        }
        if (readWeightRunnable != null) {
            weightHandler.removeCallbacks(readWeightRunnable);
        }
        if (imageRefreshRunnable != null) {
            handler.removeCallbacks(imageRefreshRunnable);
        }
        // 关闭视频连接
        if (playerUtil != null) {
            playerUtil.stopHttpImageMode();
            playerUtil.release();
            playerUtil = null;
        }
        // 关闭蓝牙/网络连接
        if (btMode) {
            if (btScaleService != null) {
                btScaleService.destroy();
                btScaleService = null;
            }
        } else {
            if (tcpClient != null) {
                tcpClient.disableKeepAlive();
                tcpClient.disableAutoReconnect();
                tcpClient.close("FeedingFragment关闭");
                tcpClient = null;
            }
            if (executor != null) {
                executor.shutdownNow();
                executor = null;
            }
        }
    }

    /**
     * Queues unuploaded rows from every work order before the base class handles the pause, then
     * reloads the work-order list.
     */
    @Override
    protected void paseWeight() {
        flushAllUnuploadedData();
        super.paseWeight();
        loadfeedWorkOrders();
    }

    /**
     * After the flush, any remaining unuploaded count is only logged; the exit continues either
     * way.
     */
    @Override
    protected void exitApp() {
        // 退出前移交剩余未上传记录
        flushPendingBatchData();
        // 检查是否还有未上传的撒料记录
        if (feedingWeightDao != null) {
            int remaining = feedingWeightDao.getUnuploadedCount();
            if (remaining > 0) {
                Log.w(TAG, "退出前尚有 " + remaining + " 条撒料记录未同步");
            }
        }
        super.exitApp();
    }
    // ==================== 初始化撒料视图 ====================

    private void initFeedingViews(View view) {
        // Binds the right-side views and listeners, then opens the three DAOs and prunes the
        // weight table. onCreateView runs this before loading data, so the DAOs exist before any
        // result or flush needs them.
        recyclerFeedingOrders = view.findViewById(R.id.recycler_feeding_orders);
        recyclerWorkOrders = view.findViewById(R.id.recycler_work_orders);
        swipeRefresh = view.findViewById(R.id.swipe_refresh);

        ordertitle = view.findViewById(R.id.ordertitle);

        progressFeeding = view.findViewById(R.id.progress_feeding);
        tvFeedingEmpty = view.findViewById(R.id.tv_feeding_empty);
        mCbShowAll = view.findViewById(R.id.cb_show_all_feeding);
        totalweight = view.findViewById(R.id.totalweight);
        btnNextFeed = view.findViewById(R.id.btn_next_feed);
        tv_timer = view.findViewById(R.id.tv_timer);
        mCbShowAll.setOnCheckedChangeListener((buttonView, isChecked) -> rebuildFeedingDisplay());

        // 下拉刷新
        swipeRefresh.setOnRefreshListener(() -> {
            // Pull-to-refresh queues every pending row, and drops the feeding-order cache only
            // when online, so an offline refresh still has cached orders to apply.
            flushAllUnuploadedData();
            if (isNetworkAvailable())
                allFeedingOrdersCache.clear();
            loadfeedWorkOrders();
        });

        // 打开料单列表
        if (btnOpenWorkOrderList != null) {
            btnOpenWorkOrderList.setOnClickListener(v -> showWorkOrderListDialog());

        }
        if (btnNextFeed != null) {
            btnNextFeed.setOnClickListener( v -> {

                // A click counts only if 5 s have passed since the last accepted one, and it
                // closes the barn only when a barn is active.
                if( DateUtil.getCurrentTimestamp() - btnNextFeedtime > 5000){
                    btnNextFeedtime = DateUtil.getCurrentTimestamp();
                    if (currentnsid != null && !currentnsid.isEmpty()){
                        updateOrderStatusClose();
                    }
                }
            });
        }
        // 初始化数据库操作对象
        feedingWeightDao = new com.taldazo.tmr.app.data.db.FeedingWeightDao(requireContext());
        feedWorkOrderDao = new com.taldazo.tmr.app.data.db.FeedWorkOrderDao(requireContext());
        feedingOrderDao = new com.taldazo.tmr.app.data.db.FeedingOrderDao(requireContext());

        // 清理 7 天前的记录
        long sevenDaysAgo = System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L;
        feedingWeightDao.deleteOlderThan(sevenDaysAgo);

        // 将 nsid 为空的记录标记无效
        feedingWeightDao.markInvalidEmptyNsid();

    }

    /**
     * Resets the panel and per-barn state after a barn is closed. When the whole work order is
     * complete it marks the left row 已撒料 and persists that; otherwise it prompts for the next
     * barn. Nothing happens without a selected work order.
     */
    private void clearNow() {
        if (selectedWorkOrder != null && selectedWorkOrder.size() > 0) {
            if (isAllComple) {
                tvDetailnsmc.setText(ordertitle.getText().toString().trim());
                tvWeight.setText(MapSafeUtil.str(selectedWorkOrder.get("rlzt")));
                btnNextFeed.setVisibility(View.GONE);
                if (workOrders != null && selectedWorkOrderIndex >= 0
                        && selectedWorkOrderIndex < workOrders.size()) {
                    Map<String, Object> order =
                            workOrders.get(selectedWorkOrderIndex);

                    order.put("rlzt", "已撒料");
                    persistWorkOrderStatus(
                            MapSafeUtil.str(order.get("rlid"))
                    );

                    if (leftAdapter != null) {
                        leftAdapter.notifyItemChanged(selectedWorkOrderIndex);
                    }
                }
                tvDetailslmc.setText("");
                tvDetailslwc.setText(String.format("%.2f", totalwei));
                tvDetailbc.setText(String.format("%.2f", 0.0));
                tvDetailwwc.setText("");
            } else {
                tvDetailInfo.setText("重量: " +
                        (selectedWorkOrder.get("jhsl") != null ? MapSafeUtil.str(selectedWorkOrder.get("jhsl")) : "--") +
                        "kg");
                tvDetailrw.setText(String.format("%.2f", totalwei));
                tvDetailrq.setText(MapSafeUtil.str(selectedWorkOrder.get("rlrq")));
                tvDetailnsmc.setText("请选择牛舍");
                tvWeight.setText("0.00");
                btnNextFeed.setVisibility(View.GONE);
                ToastUtil.showShort(requireContext(), "请选择牛舍", 24f);
            }
            tvDetailslmc.setText("");
            tvDetailslwc.setText(String.format("%.2f", 0.0));
            targetWeight = 0.0;
            nssl = 0.0;
            swsl = 0.0;
            dsws = 0.0;
            // Clearing the barn here makes later frames take the no-barn path.
            currentnsid = null;
            lastRecordedWeight = Double.NaN;
            lastValidWeight = Double.NaN;
            startRecorded = false;
            completionPromptShown = false;
            // Clears the flag that updateOrderStatusClose has just set, so later frames follow
            // isAllComple rather than the manual-completion path.
            manualCompletionDone = false;
            riseDialogShown = false;
            riseSnapshotRemaining = -1;
            riseSnapshotRaw = 0;
            resetCompletionCandidate();
            // The current reading becomes the baseline text; onFeedingOrderSelected replaces it
            // when the next barn is picked.
            updateweight = currentWeight;

        }
    }
    /**
     * Same resets as clearNow, except that currentnsid is kept, so the active barn stays selected.
     */
    private void clearshow() {
        if (selectedWorkOrder != null && selectedWorkOrder.size() > 0) {
            if (isAllComple) {
                tvDetailnsmc.setText(ordertitle.getText().toString().trim());
                tvWeight.setText(MapSafeUtil.str(selectedWorkOrder.get("rlzt")));
                btnNextFeed.setVisibility(View.GONE);
                if (workOrders != null && selectedWorkOrderIndex >= 0
                        && selectedWorkOrderIndex < workOrders.size()) {
                    Map<String, Object> order =
                            workOrders.get(selectedWorkOrderIndex);

                    order.put("rlzt", "已撒料");
                    persistWorkOrderStatus(
                            MapSafeUtil.str(order.get("rlid"))
                    );

                    if (leftAdapter != null) {
                        leftAdapter.notifyItemChanged(selectedWorkOrderIndex);
                    }
                }
                tvDetailslmc.setText("");
                tvDetailslwc.setText(String.format("%.2f", totalwei));
                tvDetailbc.setText(String.format("%.2f", 0.0));
                tvDetailwwc.setText("");
            } else {
                tvDetailInfo.setText("重量: " +
                        (selectedWorkOrder.get("jhsl") != null ? MapSafeUtil.str(selectedWorkOrder.get("jhsl")) : "--") +
                        "kg");
                tvDetailrw.setText(String.format("%.2f", totalwei));
                tvDetailrq.setText(MapSafeUtil.str(selectedWorkOrder.get("rlrq")));
                tvDetailnsmc.setText("请选择牛舍");
                tvWeight.setText("0.00");
                btnNextFeed.setVisibility(View.GONE);
                ToastUtil.showShort(requireContext(), "请选择牛舍", 24f);
            }
            tvDetailslmc.setText("");
            tvDetailslwc.setText(String.format("%.2f", 0.0));
            targetWeight = 0.0;
            nssl = 0.0;
            swsl = 0.0;
            dsws = 0.0;
            lastRecordedWeight = Double.NaN;
            lastValidWeight = Double.NaN;
            startRecorded = false;
            completionPromptShown = false;
            manualCompletionDone = false;
            riseDialogShown = false;
            riseSnapshotRemaining = -1;
            riseSnapshotRaw = 0;
            resetCompletionCandidate();
            updateweight = currentWeight;

        }
    }
    /**
     * Connects both lists to adapters built on the fragment's own ArrayLists, so later
     * clear/addAll calls followed by a notify update them in place.
     */
    private void setupRecyclerViews() {
        // 左侧日粮单列表
        recyclerWorkOrders.setLayoutManager(new LinearLayoutManager(requireContext()));
        leftAdapter = new FeedingWorkOrderAdapter(workOrders);
        recyclerWorkOrders.setAdapter(leftAdapter);
        leftAdapter.setOnItemClickListener(item -> {
            // indexOf uses Map equality, so two work orders with equal contents resolve to the
            // first one.
            int position = workOrders.indexOf(item); // 用item反查位置，不用RecyclerView原始索引
            onWorkOrderSelected(item);
            if (leftAdapter != null && position >= 0) {
                leftAdapter.setSelectedPosition(position);
            }
        });

        // 右侧饲喂单列表
        recyclerFeedingOrders.setLayoutManager(new LinearLayoutManager(requireContext()));
        feedingAdapter = new FeedingOrderAdapter(feedingOrders);
        recyclerFeedingOrders.setAdapter(feedingAdapter);
        feedingAdapter.setOnItemClickListener(new FeedingOrderAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Map<String, Object> order) {
                // Rows with nothing left to spread cannot be chosen.
                if(MapSafeUtil.dbl(order.get("dsws")) <= 0) {
                    ToastUtil.showLong(getContext(), "禁止操作", 24f);
                    return;
                }
                // When the scale is connected but reads nothing positive, the switch is refused.
                if (currentConnectionState == ConnectionState.CONNECTED  && (!NumberUtil.isNumeric(currentWeight) || Double.parseDouble(currentWeight) <= 0)) {
                    ToastUtil.showShort(getContext(), "暂未检测到可撒的饲料", 24f);
                    return;
                }
                // The barn changes only after the user confirms in showdia.
                showdia(order);
            }

            @Override
            public void onItemLongClick(Map<String, Object> order, int position) {
                // Dragging is allowed only while no barn is selected, so the barn order cannot
                // change during an active session.
                if (selectedFeedingOrder != null) return;
                RecyclerView.ViewHolder holder =  recyclerFeedingOrders.findViewHolderForAdapterPosition(position);
                if (holder != null && feedingTouchHelper != null) {
                    feedingTouchHelper.startDrag(holder);
                }
            }
        });
        feedingTouchHelper = new ItemTouchHelper(
                new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
                    @Override
                    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
                        if (selectedFeedingOrder != null) return false;
                        int from = source.getAdapterPosition();
                        int to = target.getAdapterPosition();
                        feedingAdapter.moveItem(from, to);
                        return true;
                    }
                    @Override public void onSwiped(@NonNull RecyclerView.ViewHolder vh, int d) {}
                    @Override public void onSelectedChanged(@Nullable RecyclerView.ViewHolder vh, int actionState) {
                        if (vh != null) { vh.itemView.setAlpha(0.7f); vh.itemView.setElevation(8f); }
                    }
                    @Override public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder vh) {
                        vh.itemView.setAlpha(1.0f); vh.itemView.setElevation(0f);
                        // After a drag, the visible rows in their new order go first in
                        // mAllFeedingOrders, followed by the hidden rows in their previous order.
                        java.util.LinkedHashSet<Map<String, Object>> visibleSet =
                                new java.util.LinkedHashSet<>(feedingOrders);
                        ArrayList<Map<String, Object>> newAll = new ArrayList<>(feedingOrders);
                        for (Map<String, Object> o : mAllFeedingOrders) {
                            if (!visibleSet.contains(o)) newAll.add(o);
                        }
                        mAllFeedingOrders.clear();
                        mAllFeedingOrders.addAll(newAll);
                        // ★ 校准 sysl 累计：按新顺序从 totalwei 依次扣 nssl
                        double running = totalwei;
                        for (Map<String, Object> order : feedingOrders) {
                            running -= MapSafeUtil.dbl(order.get("nssl"));
                            order.put("sysl", Math.max(0, running));
                            order.put("curDsws", MapSafeUtil.dbl(order.get("dsws")));
                            order.put("curSwsl", MapSafeUtil.dbl(order.get("swsl")));
                        }
                        if (selectedFeedingOrder != null) feedingAdapter.setSelectedPosition(selectedFeedingIndex);
                        else feedingAdapter.setSelectedPosition(-1);
                        feedingAdapter.notifyDataSetChanged();
                    }
                });
        feedingTouchHelper.attachToRecyclerView(recyclerFeedingOrders);
    }

    private void loadfeedWorkOrders() {
        loadfeedWorkOrders(null);
    }

    /**
     * Fetches work orders for a date; null keeps the last date, which is today on the first call.
     * Success caches them in SQLite; failure falls back to the cached rows for that date.
     */
    private void loadfeedWorkOrders(String selectWorkDate) {
        // 记住当前选中的日期（首次默认今天）
        if (selectWorkDate != null) {
            currentWorkDate = selectWorkDate;
        } else if (currentWorkDate == null) {
            currentWorkDate = DateUtil.getTodayString();
        }

        apiService.getfeedWorkOrders(currentWorkDate,
                new TmrApiService.ApiWorkOrdersCallback<ArrayList<Map<String, Object>>>() {
                    @Override
                    public void onSuccess(ArrayList<Map<String, Object>> data) {
                        if (feedWorkOrderDao != null) {
                            feedWorkOrderDao.saveAll(data);
                        }
                        handler.post(() -> {
                            if (!isAdded()) return;
                            swipeRefresh.setRefreshing(false);
                            workOrders.clear();
                            workOrders.addAll(data);

                            if (recyclerWorkOrders.getAdapter() != null) {
                                recyclerWorkOrders.getAdapter().notifyDataSetChanged();
                            }
                            refreshWorkOrderListDialog();

                            // With no active barn the picker opens. The picker calls this loader
                            // again, and because the picker is showing by then, the second result
                            // only refreshes it.
                            if (!workOrders.isEmpty()) {
                                if (currentnsid != null && !currentnsid.isEmpty()) {
                                    refreshWorkOrderListDialog();
                                } else {
                                    showWorkOrderListDialog();
                                }
                            } else {
                                ToastUtil.showLong(getContext(), "暂无待撒料日粮单", 24f);
                            }
                            // Feeding orders reload after every successful work-order load, but
                            // not on the offline path.
                            loadFeedingOrdersAll();
                        });
                    }

                    @Override
                    public void onError(String message) {
                        handler.post(() -> {
                            if (!isAdded()) return;
                            swipeRefresh.setRefreshing(false);
                            ArrayList<Map<String, Object>> cached;
                            if (feedWorkOrderDao != null) {
                                cached = feedWorkOrderDao.loadByDate(currentWorkDate);
                            } else {
                                cached = new ArrayList<>();
                            }
                            if (!cached.isEmpty()) {
                                workOrders.clear();
                                workOrders.addAll(cached);
                                if (recyclerWorkOrders.getAdapter() != null) {
                                    recyclerWorkOrders.getAdapter().notifyDataSetChanged();
                                }
                                // ★ 使用缓存数据刷新弹窗
                                refreshWorkOrderListDialog();
                                if (!workOrders.isEmpty()) {
                                    if (currentnsid != null && !currentnsid.isEmpty()) {
                                        refreshWorkOrderListDialog();
                                    } else {
                                        showWorkOrderListDialog();
                                    }
                                }
                                ToastUtil.showLong(getContext(), "离线模式·显示缓存数据", 24f);
                            } else {
                                // No cache either: both lists are emptied and the server's message
                                // is shown.
                                workOrders.clear();
                                recyclerWorkOrders.getAdapter().notifyDataSetChanged();
                                feedingOrders.clear();
                                feedingAdapter.notifyDataSetChanged();
                                refreshWorkOrderListDialog();
                                ToastUtil.showLong(getContext(), message, 24f);
                                btnNextFeed.setVisibility(View.GONE);
                            }
                        });
                    }
                });
    }

    /**
     * Switches to another work order. Any active barn is closed first, or else the old work
     * order's pending rows are queued; both happen before pendingrlid changes, so they act on the
     * old rlid.
     */
    private void onWorkOrderSelected(Map<String, Object> workOrder) {
            if (currentnsid != null && !currentnsid.isEmpty() && pendingrlid != null && !pendingrlid.isEmpty()) {
                try {
                    updateOrderStatusClose();
                } catch (Exception e) {
                    Log.e(TAG, "切换料单结束记录失败", e);
                }
            } else if(pendingrlid != null && !pendingrlid.isEmpty()){
                flushPendingBatchData();
            }
        selectedWorkOrder = workOrder;
        selectedWorkOrderIndex = workOrders.indexOf(workOrder);
        // A work order without rlid is recorded as selected, but no state is reset and no feeding
        // orders are loaded.
        if (!MapSafeUtil.str(workOrder.get("rlid")).isEmpty()) {
            ordertitle.setText(
                    MapSafeUtil.str(workOrder.get("rlid")) +
                            MapSafeUtil.str(workOrder.get("pfmc")));
            pendingrlid = MapSafeUtil.str(workOrder.get("rlid"));
            // Every local row of the newly selected rlid is deleted, so selecting a work order
            // again starts its local record from scratch.
            feedingWeightDao.deleteByRlid(pendingrlid);
            selectedFeedingIndex = 0;
            currentnsid = null;
            selectedFeedingOrder = null;
            hasSelectedBarn = false; // 切换日粮单，重置牛舍已选标志
            lastRecordedWeight = Double.NaN;
            lastValidWeight = Double.NaN;
            completionPromptShown = false;
            updatetime = 0;
            updateweight = "";
            weight_sc = 0.0;
            targetWeight = 0.0;
            isAllComple = false;
            riseDialogShown = false;
            riseSnapshotRemaining = -1;
            riseSnapshotRaw = 0;
            lastClosedNsid = null;
            completionZeroCaptured = false;
            resetCompletionCandidate();
            lastAutoConditionFlushMs = 0;
            resetWeightFrameGate();

            if (weightAssessor != null) {
                weightAssessor.reset();
            }
            urgentBeepCandidateCount = 0;
            feedingUrgentBeepTriggered = false;
            feedingOrders.clear();
            if (feedingAdapter != null) {
                feedingAdapter.notifyDataSetChanged();
            }
            // 加载该日粮单的料单
            loadFeedingOrdersFor(workOrder);
        }
    }

    private void loadFeedingOrdersFor(Map<String, Object> workOrder) {
        if (workOrder == null)
            return;
        if (progressFeeding != null)
            progressFeeding.setVisibility(View.VISIBLE);

        // totalwei comes from the work order's jhsl; weight_sc starts there, so the maximum
        // tracker never starts below the plan total.
        totalwei = MapSafeUtil.dbl(workOrder.get("jhsl"));

        weight_sc = totalwei;

        loadFeedingOrdersAll(workOrder);

    }

    // 加载全部饲喂单；pendingWo 非空时按其筛选，否则按当前选中的日粮单筛选
    private void loadFeedingOrdersAll() { loadFeedingOrdersAll(null); }
    /**
     * Fetches every feeding order and caches them, then applies the rows for pendingWo, or for the
     * selected work order when no barn is active. With a barn active, the cache is refreshed but
     * the right list is left unchanged.
     */
    private void loadFeedingOrdersAll(Map<String, Object> pendingWo) {
        apiService.getFeedingOrders("0",
                new TmrApiService.ApiCallback<ArrayList<Map<String, Object>>>() {
                    @Override
                    public void onSuccess(ArrayList<Map<String, Object>> data) {
                        if (feedingOrderDao != null)
                            feedingOrderDao.saveAll(data);
                        handler.post(() -> {
                            if (!isAdded()) return;
                            if (progressFeeding != null)
                                progressFeeding.setVisibility(View.GONE);
                            allFeedingOrdersCache.clear();
                            allFeedingOrdersCache.addAll(data);
                            if (pendingWo != null) {
                                applyFeedingOrdersFor(pendingWo);
                            } else if (selectedWorkOrder != null && (currentnsid == null || currentnsid.isEmpty())) {
                                applyFeedingOrdersFor(selectedWorkOrder);
                            }
                        });
                    }

                    @Override
                    public void onError(String message) {
                        // 离线 fallback：读本地SQLite缓存
                        ArrayList<Map<String, Object>> cached = feedingOrderDao != null
                                ? feedingOrderDao.loadAll()
                                : new ArrayList<>();

                        // The SQLite cache is read on the callback's thread, before the result is
                        // posted to the main handler.
                        handler.post(() -> {
                            if (!isAdded()) return;
                            if (progressFeeding != null)
                                progressFeeding.setVisibility(View.GONE);

                            if (!cached.isEmpty()) {
                                allFeedingOrdersCache.clear();
                                allFeedingOrdersCache.addAll(cached);
                                // ★ 优先用传入的workOrder，兜底用当前选中的日粮单
                                if (pendingWo != null) {
                                    applyFeedingOrdersFor(pendingWo);
                                } else if (selectedWorkOrder != null && (currentnsid == null || currentnsid.isEmpty())) {
                                    applyFeedingOrdersFor(selectedWorkOrder);
                                }
                                else {
                                    ToastUtil.showLong(getContext(), "离线模式·显示缓存料单", 24f);
                                }
                            } else {
                                ToastUtil.showLong(getContext(), "离线无缓存料单数据", 24f);
                                btnNextFeed.setVisibility(View.GONE);
                            }

                        });
                    }
                });
    }

    // 按日粮单筛选料单并渲染(右侧)
    private void applyFeedingOrdersFor(Map<String, Object> workOrder) {
        // Fills the right list for one work order and sets its starting state; the completion
        // check and the start of weight reading follow.
        if (workOrder == null) return;
        // Posted again, so this always runs through handler whoever the caller is.
        handler.post(() -> {
            if (!isAdded()) return;
            if (progressFeeding != null) progressFeeding.setVisibility(View.GONE);

            String rlid = MapSafeUtil.str(workOrder.get("rlid"));
            // ★ 只清空当前选中日粮单的所有记录
            if (feedingWeightDao != null && !rlid.isEmpty() && !uploadInFlight.get()) {
                // Skipped while an upload is in flight, so rows that upload will mark are not
                // removed under it.
                feedingWeightDao.deleteByRlid(rlid);
                Log.i(TAG, "加载料单后清除该工单全部记录: rlid=" + rlid);
            }

            // mAllFeedingOrders holds the same map objects as the cache, so the values written
            // below are visible through both.
            mAllFeedingOrders.clear();
            for (Map<String, Object> o : allFeedingOrdersCache) {
                if (rlid.equals(MapSafeUtil.str(o.get("rlid")))) {
                    mAllFeedingOrders.add(o);
                }
            }

            // ★ 校准 sysl：按 nssl 累计从 totalwei 扣减
            double running = totalwei;
            for (Map<String, Object> order : mAllFeedingOrders) {
                running -= MapSafeUtil.dbl(order.get("nssl"));
                order.put("sysl", Math.max(0, running));
                // curDsws and curSwsl start from the stored dsws and swsl; frames then update them
                // live.
                order.put("curDsws", MapSafeUtil.dbl(order.get("dsws")));
                order.put("curSwsl", MapSafeUtil.dbl(order.get("swsl")));
            }

            rebuildFeedingDisplay();
            if (mAllFeedingOrders.isEmpty()) {
                if (tvFeedingEmpty != null)
                    tvFeedingEmpty.setVisibility(View.VISIBLE);
            } else {
                if (tvFeedingEmpty != null)
                    tvFeedingEmpty.setVisibility(View.GONE);
                if (!feedingOrders.isEmpty()) {
                    // Passing null runs the deselect path, which resets the panel to the work
                    // order so the user has to pick a barn.
                    onFeedingOrderSelected(null);
                }
            }
            // 检查是否所有料单都已完成
            if (isAllOrdersCompleted()) {
                // An empty visible list also counts as complete, so a work order with no matching
                // feeding orders is shown and persisted as 已撒料.
                isAllComple = true;
                tvWeight.setText("已撒料");
                tvDetailnsmc.setText(ordertitle.getText().toString().trim());
                btnNextFeed.setVisibility(View.GONE);
                if( workOrders != null && selectedWorkOrderIndex >= 0&& selectedWorkOrderIndex < workOrders.size() ){
                    workOrders.get(selectedWorkOrderIndex).put("rlzt", "已撒料");
                    persistWorkOrderStatus(MapSafeUtil.str(workOrders.get(selectedWorkOrderIndex).get("rlid")));
                }
            }
            totalweight.setText(String.format("总重：%.2f", totalwei));

            int wizi = workOrders.indexOf(workOrder);
            if (leftAdapter != null && wizi >= 0) {
                leftAdapter.setSelectedPosition(wizi);
                targetWeight = 0;
            }
            // Reading starts on weightHandler for the selected row; with an empty list
            // startWeightReadingOnPanel only shows a toast.
            weightHandler.post(() -> startWeightReadingOnPanel(currentUser));
        });
    }

    /**
     * 将所有未上传记录标记无效
     */
    private void cleanupResidualUnuploadedRecords() {
        // Marks every unuploaded row invalid across all work orders and logs how many were
        // changed.
        if (feedingWeightDao == null) return;
        int cleaned = feedingWeightDao.invalidateAllUnuploaded();
        if (cleaned > 0) {
            Log.w(TAG, "加载料单及明细前清理残留未上传数据: " + cleaned + "条(标记无效)");
        }
    }

    // 重建右侧显示
    private void rebuildFeedingDisplay() {
        // Rebuilds feedingOrders from mAllFeedingOrders: every row when the box is checked,
        // otherwise only rows with dsws above 0.
        feedingOrders.clear();
        if (mCbShowAll != null && mCbShowAll.isChecked()) {
            feedingOrders.addAll(mAllFeedingOrders);
        } else {
            for (Map<String, Object> o : mAllFeedingOrders) {
                if (MapSafeUtil.dbl(o.get("dsws")) > 0) {
                    feedingOrders.add(o);
                }
            }
            // ★ 防护：待执行列表被筛空（如dsws全0），兜底显示全部避免空白
            if (mAllFeedingOrders != null && !mAllFeedingOrders.isEmpty() && feedingOrders.isEmpty()) {
                // If filtering hides every row, all rows are shown and the box is checked;
                // checking it fires its listener, which rebuilds again with the same result.
                feedingOrders.addAll(mAllFeedingOrders);
                if (mCbShowAll != null) mCbShowAll.setChecked(true);
            }
        }
        // 维持选中状态（用引用查找，避免索引偏移）
        selectedFeedingIndex = 0;
        // The selection is looked up by reference in the new list. If the selected order is no
        // longer visible, the index falls back to 0 and that row is highlighted instead.
        if (selectedFeedingOrder != null) {
            selectedFeedingIndex = feedingOrders.indexOf(selectedFeedingOrder);
            if (selectedFeedingIndex < 0)
                selectedFeedingIndex = 0;
        }
        if (feedingAdapter != null) {
            if (selectedFeedingOrder != null) {
                feedingAdapter.setSelectedPosition(selectedFeedingIndex);
            } else {
                feedingAdapter.setSelectedPosition(-1);
            }
            feedingAdapter.notifyDataSetChanged();
        }
    }

    /** 刷新指定位置的饲喂单 */
    private void notifyFeedingOrderChanged(int index) {
        // Indexes outside the list are ignored, which covers an empty list and the default index
        // of 0.
        if (feedingAdapter != null && index >= 0 && index < feedingOrders.size()) {
            feedingAdapter.notifyItemChanged(index);
        }
    }
    /** 带payload局部刷新指定位置的饲喂单 */
    private void notifyFeedingOrderChanged(int index, Object payload) {
        // The payload is passed to the adapter for a partial rebind of that one row.
        if (feedingAdapter != null && index >= 0 && index < feedingOrders.size()) {
            feedingAdapter.notifyItemChanged(index, payload);
        }
    }

    // 选中某一饲喂单(右侧)
    private void onFeedingOrderSelected(Map<String, Object> order) {

        // Switches the active barn, or cancels the selection when order is null. It first settles
        // the previous barn (remaining amount from its last PROCESS row, then an END row and an
        // upload or queueing), then loads the new barn's targets and writes its START row.
        if(order!=null && currentConnectionState == ConnectionState.CONNECTED && Double.parseDouble(currentWeight) <= 0) {
            ToastUtil.showShort(requireContext(),"暂未检测到可撒的饲料", 24f);
            return;
        }

        // Beep state belongs to one barn, so both loops stop and their triggers clear before
        // anything else.
        stopFeedingBeep();
        stopFeedingUrgentBeep();
        feedingBeepTriggered = false;
        urgentBeepCandidateCount = 0;
        feedingUrgentBeepTriggered = false;

        double lastendWeight=0;
        FeedingWeightRecord lastProcess = null;
        if (currentnsid != null && !currentnsid.isEmpty()) {
            // 有之前的牛舍：取结束重量并更新其待撒量
                lastProcess = feedingWeightDao.getLastProcessByRlidAndNsid(pendingrlid, currentnsid);
                if (lastProcess != null) {
                    lastendWeight = lastProcess.weight;
                } else {
                    lastendWeight = resolveBarnEndWeight();
                }
            Map<String, Object> lastOrderForc = MapSafeUtil.safeGet(feedingOrders, selectedFeedingIndex);
            if (lastOrderForc != null && lastOrderForc.size() > 0) {
                // 按结束重量更新原牛舍的剩余待撒量（只减不加）
                if (!updateweight.isEmpty()) {
                    // Example: dsws 500, updateweight 2000 and end weight 1650 leave 500 - 350 =
                    // 150, and swsl becomes nssl - 150. The cap at dsws ignores a net addition.
                    double preFeedRemaining = dsws - (Double.parseDouble(updateweight) - lastendWeight);
                    preFeedRemaining = Math.min(dsws, preFeedRemaining);
                    lastOrderForc.put("dsws", preFeedRemaining);
                    lastOrderForc.put("swsl", nssl - preFeedRemaining);
                    lastOrderForc.put("curDsws", preFeedRemaining);
                    lastOrderForc.put("curSwsl", nssl - preFeedRemaining);
                }
            }
                notifyFeedingOrderChanged(selectedFeedingIndex, "dsws_sync"); // ★ 待撒量变化 局部刷新
        }

        // 无order(取消选中) → 用左侧日粮单数据重置面板
        if (order == null && selectedWorkOrder != null) {
            // Deselect path: the previous barn's order was updated above, but no END row is
            // written and nothing is uploaded before the state is cleared.
            tvDetailInfo.setText("重量: " +
                    (selectedWorkOrder.get("jhsl") != null ? MapSafeUtil.str(selectedWorkOrder.get("jhsl")) : "--") +
                    "kg");
            tvDetailrw.setText(String.format("%.2f", totalwei));
            tvDetailrq.setText(MapSafeUtil.str(selectedWorkOrder.get("rlrq")));
            tvDetailnsmc.setText("请选择牛舍");
            tvWeight.setText("0.00");
            isAllComple=false;
            btnNextFeed.setVisibility(View.GONE);
            tv_timer.setText("");
            tvDetailslmc.setText("");
            tvDetailslwc.setText(String.format("%.2f", 0.0));
            targetWeight = 0.0;
            nssl = 0.0;
            swsl = 0.0;
            dsws = 0.0;
            currentnsid = null;
            currentrlrq = "";
            selectedFeedingOrder = null;
            hasSelectedBarn = false; // 取消选中时重置
            barnSessionMinWeight = 0; // 取消选中，清除本牛舍最小重量
            resetCompletionCandidate();
            return;
        }
        
        // 为上一个牛舍记录结束重量并上传
        if (currentnsid != null && !currentnsid.isEmpty() && pendingrlid != null) {
            try {
                // !(x > 0) also catches NaN and negative values, which fall back to
                // resolveBarnEndWeight.
                if (!(lastendWeight > 0)) {
                    lastendWeight = resolveBarnEndWeight();
                }
                feedingWeightDao.insert(pendingrlid, currentnsid, lastendWeight, "end", currentrlrq);
                Log.i(TAG, "牛舍结束记录: nsid=" + currentnsid + ", weight=" + lastendWeight);
                // Online, the barn is uploaded directly; offline, the work order's rows are queued
                // for SyncService.
                if (isNetworkAvailable()) {
                    uploadBarnRecords(pendingrlid, currentnsid, currentrlrq);
                } else {
                    Log.w(TAG, "网络不可用，结束记录转入离线队列: nsid=" + currentnsid);
                    flushPendingBatchData();
                }
            } catch (Exception e) {
                Log.e(TAG, "牛舍结束记录失败", e);
            }
        }

                // Records that a barn was chosen, which switches updateWeightDisplay from the
                // plan-total message to the rise warnings.
                hasSelectedBarn = true; // 已选过牛舍
                if (weightAssessor != null) { weightAssessor.reset(); }
            // 当前重量为空或0时清空起始重量
            updateweight = (currentWeight.isEmpty()  ||  Double.parseDouble(currentWeight.isEmpty() ? "0" : currentWeight) == 0) ? "" : currentWeight;
            // 基于最新列表重建并定位选中项
            rebuildFeedingDisplay();
            // The rebuild runs before the order is located, because the dsws changes above can
            // hide or reveal rows.
            selectedFeedingIndex = feedingOrders.indexOf(order);
            if (selectedFeedingIndex < 0) selectedFeedingIndex = 0;
            selectedFeedingOrder = order;
            currentnsid = MapSafeUtil.safeGet(feedingOrders, selectedFeedingIndex) != null
                    ? MapSafeUtil.str(MapSafeUtil.safeGet(feedingOrders, selectedFeedingIndex).get("nsid"))
                    : "";


        if (feedingAdapter != null) {
            feedingAdapter.setSelectedPosition(selectedFeedingIndex);
        }
        recyclerFeedingOrders.smoothScrollToPosition(selectedFeedingIndex);

        if (tvDetailInfo != null) {
            // nssl 作为 目标重量

            tvDetailInfo.setText("重量: " +
                    (order.get("jgsl") != null ? MapSafeUtil.str(order.get("jgsl")) : "--") + "kg");
            tvDetailrw.setText(String.format("%.2f", totalwei));
            tvDetailrq.setText(MapSafeUtil.str(order.get("rlrq")));
            String ssSL = order.get("nssl") != null ? MapSafeUtil.str(order.get("nssl")).trim(): "0";
            tvDetailslmc.setText(String.format("%.2f", Double.parseDouble(ssSL)));
            tvDetailnsmc.setText("当前牛舍:" + MapSafeUtil.str(order.get("nsmc")));

            // swsl 已撒量，dsws 待撒量，sysl 剩余
            double slcl = MapSafeUtil.dbl(order.get("swsl"));
            double dsdf = MapSafeUtil.dbl(order.get("dsws"));
            double xysl = MapSafeUtil.dbl(order.get("sysl"));

            tvDetailslwc.setText(String.format("%.2f", slcl));
            tvDetailwwc.setText(String.format("%.2f", xysl));

            // targetWeight and nssl both take the order's nssl; nssl minus the remaining amount is
            // later shown as curSwsl.
            targetWeight = Double.parseDouble(ssSL); // 需要的缺口
            nssl = Double.parseDouble(ssSL); // 需要的缺口
            currentnsid = MapSafeUtil.str(order.get("nsid"));
            currentrlrq = MapSafeUtil.str(order.get("rlrq"));
            tvWeight.setText(String.format("%.2f",MapSafeUtil.dbl(order.get("dsws")))); // 待撒量
            swsl = MapSafeUtil.dbl(order.get("swsl")); // 已撒量
            this.dsws = MapSafeUtil.dbl(order.get("dsws")); // 待撒量

            // 重置记录状态
            startRecorded = false;
            lastRecordedWeight = Double.NaN;
            lastValidWeight = Double.NaN;
            lastRecordedTime = 0;

            riseDialogShown = false; // 每个牛舍重置弹窗状态，不让旧牛舍锁死
            riseSnapshotRemaining = -1; // 每个牛舍开始清空快照
            riseSnapshotRaw = 0;
            barnSessionMinWeight = 0; // 每个牛舍重置最小重量记录
            manualCompletionDone = false; // 每个牛舍重置手动完成锁，避免卡住
            resetCompletionCandidate();
            // Rows of this barn that were already uploaded are deleted locally before a new START
            // is written.
            if (pendingrlid != null && !pendingrlid.isEmpty() ) {
                // 清除该牛舍已上传的记录
                feedingWeightDao.deleteUploadedByRlidAndNsid(pendingrlid, currentnsid);
                try {
                    // 优先取上一牛舍最后一条PROCESS重量作为开始重量
                    double start_weight = (lastProcess != null && lastProcess.weight > 0)
                            ? lastProcess.weight
                            : Double.parseDouble(currentWeight.isEmpty() ? "0" : currentWeight);
                    // The new START reuses the previous barn's last PROCESS weight when it is
                    // positive, so both barns share one boundary weight; otherwise the current
                    // reading is used.
                    if (lastProcess != null && lastProcess.weight > 0) {
                        Log.i(TAG, "新牛舍START取旧牛舍PROCESS末条: nsid=" + currentnsid + ", weight=" + start_weight);
                    }
                    // No START is written for a weight of 0; recordFeedWeight writes one at the
                    // first positive reading instead.
                    if (start_weight > 0) {
                        feedingWeightDao.insert(pendingrlid, currentnsid, start_weight, "start", currentrlrq);
                        Log.i(TAG, "牛舍开始记录: nsid=" + currentnsid + ", weight=" + start_weight);
                        startRecorded = true;
                        lastValidWeight = start_weight;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "牛舍开始记录失败", e);
                }
            }
        }
    }

    /**
     * Toggles the execute button. If it already shows something other than 开始执行, only the text is
     * reset. Otherwise it checks the selected row, its nsid and the user, sets 完成执行 and starts
     * reading.
     */
    public void onExecuteClick() {
        // 已开始（按钮不是"开始执行"）→ 直接切换状态，不重新加载
        if (btnExecute != null && !btnExecute.getText().equals("开始执行")) {
            btnExecute.setText("开始执行");
            return;
        }
        Map<String, Object> order = (feedingOrders != null && !feedingOrders.isEmpty() && selectedFeedingIndex >= 0 && selectedFeedingIndex < feedingOrders.size())
                ? feedingOrders.get(selectedFeedingIndex) : null;
        if (order == null || order.size() == 0) {
            Toast.makeText(requireContext(), "暂无料单", Toast.LENGTH_SHORT).show();
            return;
        }
        if (MapSafeUtil.str(order.get("nsid")).isEmpty()) {
            Toast.makeText(requireContext(), "饲喂单ID无效", Toast.LENGTH_SHORT).show();
            return;
        }
        // User safety check
        if (currentUser == null) {
            Toast.makeText(requireContext(), "用户未登录", Toast.LENGTH_SHORT).show();
            return;
        }
        if (btnExecute != null) {
            btnExecute.setText("完成执行");
        }
        startWeightReadingOnPanel(currentUser);
    }
    // 在面板显示料单
    private void startWeightReadingOnPanel(com.taldazo.tmr.app.data.model.User user) {
        // Copies the user's video and scale addresses into the base fields, sets pendingrlid and
        // targetWeight from the selected row, then posts startWeightReading to weightHandler.
        Map<String, Object> order = (feedingOrders != null && !feedingOrders.isEmpty() && selectedFeedingIndex >= 0 && selectedFeedingIndex < feedingOrders.size())
                ? feedingOrders.get(selectedFeedingIndex) : null;
        if (order == null) {
            Toast.makeText(requireContext(), "暂无料单", Toast.LENGTH_SHORT).show();
            return;
        }
        videoUrl = user.getVideoAddress();
        scaleHost = user.getIpAddress();
        scalePort = user.getIpPort();
        pendingrlid = MapSafeUtil.str(order.get("rlid"));
        String nssl = MapSafeUtil.str(order.get("nssl"));
        // 空值校验
        if (pendingrlid.isEmpty()) {
            Toast.makeText(requireContext(), "饲喂单ID无效", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!nssl.isEmpty()) {
            try {
                // An unparseable nssl sets targetWeight to 0; an empty nssl leaves the previous
                // value.
                targetWeight = Double.parseDouble(nssl.trim());
            } catch (NumberFormatException e) {
                targetWeight = 0.0;
            }
        }

        weightHandler.post(() -> startWeightReading());
    }

    private void showdia(Map<String, Object> order) {

        // Confirmation dialog 40 percent of the screen wide; only the confirm button switches
        // barns, through onFeedingOrderSelected.
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.show();
        // The layout is set after show(), replacing the alert's default content.
        dialog.setContentView(R.layout.dialog_feed_switch);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_feed_switch_bg);
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.4);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(lp);
        }

        TextView tv = dialog.findViewById(R.id.tv_dialog_message);
        if (tv != null) {
            tv.setText(buildSwitchMessage(order));
        }

        TextView btnCancel = dialog.findViewById(R.id.btn_dialog_cancel);
        if (btnCancel != null) {
            btnCancel.setOnClickListener(v -> dialog.dismiss());
        }

        TextView btnConfirm = dialog.findViewById(R.id.btn_dialog_confirm);
        if (btnConfirm != null) {
            btnConfirm.setOnClickListener(v -> {
                        dialog.dismiss();
                        onFeedingOrderSelected(order);
            });
        }
    }

    /**
     * Builds two centered lines: 换到牛舍 in bold at normal size, then the barn name in bold at 2.9
     * times the size. The prefix is 5 characters including its newline, so the title spans cover 0
     * to 4 and the name span starts at 5.
     */
    private SpannableString buildSwitchMessage(Map<String, Object> onmc) {
        String p = "换到牛舍\n";
        String str = MapSafeUtil.str(MapSafeUtil.safeGet(onmc, "nsmc"));

        String text = p + str;

        SpannableString span = new SpannableString(text);
        // 标题部分不含换行符
        span.setSpan(new RelativeSizeSpan(1f), 0, p.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new StyleSpan(Typeface.BOLD), 0, p.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        span.setSpan(new RelativeSizeSpan(2.9f), p.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new StyleSpan(Typeface.BOLD), p.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        span.setSpan(
                new android.text.style.AlignmentSpan.Standard(
                        android.text.Layout.Alignment.ALIGN_CENTER),
                0, text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return span;
    }

    /**
     * An order counts as done when curDsws is at most max(nssl × spread_errorratio / 100,
     * spread_erroramount). Example: nssl 1200, ratio 1 and amount 10 allow 12 kg left. Only
     * visible rows are checked, and an empty list counts as complete.
     */
    public boolean isAllOrdersCompleted() {
        if (feedingOrders == null || feedingOrders.isEmpty()) {
            return true;
        }
        for (Map<String, Object> order : feedingOrders) {
            double required = MapSafeUtil.dbl(order.get("nssl"));
            double maxAllowed = Math.max(required * spread_errorratio / 100.0, spread_erroramount);// 允许误差
            double remain = MapSafeUtil.dbl(order.get("curDsws"));
            if (remain > maxAllowed) {
                return false;
            }
        }
        return true;
    }

    /**
     * 记录称重数据到数据库
     */
    private void recordFeedWeight() {
        // Writes at most one local row per frame. After completion, non-zero readings become
        // invalid PROCESS rows of the closed barn. Otherwise a START is written at the first
        // positive reading, and later readings that pass the duplicate and throttle checks become
        // PROCESS rows.
        if (pendingrlid == null || pendingrlid.isEmpty()) return;
        // In completion mode with no active barn, rows go to lastClosedNsid.
        String targetNsid = !FeedingRecordUtil.hasNsid(currentnsid) && (isAllComple || manualCompletionDone)
                && FeedingRecordUtil.hasNsid(lastClosedNsid)
                ? lastClosedNsid : currentnsid;
        boolean inCompletionMode = isAllComple || manualCompletionDone;
        if (!FeedingRecordUtil.hasNsid(targetNsid)) {
            return;
        }
        if (inCompletionMode) {
            try {
                double cw = Double.parseDouble(currentWeight);
                if (cw == 0) return;
                // 完成后记录归属已关闭的牛舍并标记无效
                long insertId = feedingWeightDao.insert(pendingrlid, targetNsid, cw, "process", currentrlrq);
                if (insertId > 0) {
                    feedingWeightDao.markInvalid(java.util.Collections.singletonList(insertId));
                    Log.i(TAG, "完成后记录标记无效: nsid=" + targetNsid + ", weight=" + cw);
                }
            } catch (Exception e) {
                Log.e(TAG, "完成后记录标记无效失败", e);
            }
            return;
        }
        try {
            double weight = Double.parseDouble(currentWeight);

            // Before the START, zero and negative readings are dropped; after it, one zero can
            // still be stored, since the next check only blocks a second one.
            if(weight <= 0 && !startRecorded){
                return;
            }
            // 前置拦截：0=0 不落库（避免数据库污染）
            if (weight == 0 && lastRecordedWeight == 0) {
                return;
            }
            if (weight == lastRecordedWeight) {
                return;
            }
            long now = System.currentTimeMillis();
            // Throttle: changes under 1.0 kg within 300 ms are skipped. Example: 1800.0 stored at
            // t, then 1800.6 at t+200 ms is skipped, while the same value at t+400 ms is stored.
            if (Math.abs(weight - lastRecordedWeight) < 1.0 && (now - lastRecordedTime) < 300) {
                return;
            }
            // 重量高于上次有效重量视为回升
            boolean isHealthyRise = !Double.isNaN(lastValidWeight) && weight > lastValidWeight;
            // These move even for rows later marked as a rise, so a repeat of a rise value is also
            // skipped as a duplicate.
            lastRecordedWeight = weight;
            lastRecordedTime = now;
            long rowId;
            if (!startRecorded && weight > 0) {
                rowId = feedingWeightDao.insert(pendingrlid, targetNsid, weight, "start", currentrlrq);
                Log.i(TAG, "记录开始重量: nsid=" + targetNsid + ", weight=" + weight);
                startRecorded = true;
                lastValidWeight = weight;
            } else {
                rowId = feedingWeightDao.insert(pendingrlid, targetNsid, weight, "process", currentrlrq);
                // 回升记录入库后直接标记无效
                if (isHealthyRise && rowId > 0) {
                    // Example: with lastValidWeight 1800, a reading of 1810 is stored and marked
                    // invalid, while a reading of 1790 is kept and becomes the new
                    // lastValidWeight.
                    feedingWeightDao.markInvalid(java.util.Collections.singletonList(rowId));
                    Log.i(TAG, "非递减回升记录标记无效: nsid=" + targetNsid + ", weight=" + weight);
                } else {
                    Log.d(TAG, "记录过程重量: nsid=" + targetNsid + ", weight=" + weight);
                    // lastValidWeight moves only when the insert returned a row id.
                    if (rowId > 0 && !Double.isNaN(lastValidWeight)) {
                        lastValidWeight = weight;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "recordFeedWeight error", e);
        }
    }

    // 过滤处理并标记无效
    private void filterAndMarkInvalidRecords(List<FeedingWeightRecord> allRecords) {
        // Marks one barn's rows invalid so that the kept PROCESS weights follow a positive START,
        // stay at or below their segment's START, and strictly decrease. The only START rows ever
        // marked are non-positive ones, and END rows are never marked. Lists with fewer than two
        // rows are left untouched.
        if (allRecords == null || allRecords.size() < 2) {
            return;
        }

        // Sorts in place by creation time, with ties broken by id, so the caller's list order
        // changes too.
        allRecords.sort((a, b) -> {
            int cmp = Long.compare(a.createdAt, b.createdAt);
            if (cmp != 0)
                return cmp;
            return Long.compare(a.id, b.id);
        });

        // 1. 找开始重量和最后过程重量
        double startWeight = -1;
        double lastProcessWeight = -1;

        // 先找第一条有效的start记录
        int startIdx = -1;
        List<Long> invalidIds = new ArrayList<>();
        // Scans for the first positive START; any zero or negative START found before it is marked
        // invalid.
        for (int i = 0; i < allRecords.size(); i++) {
            FeedingWeightRecord record = allRecords.get(i);
            if ("start".equals(record.recordType)) {
                if (record.weight <= 0) { // START 0/负值：标记无效，不作为基准
                    invalidIds.add(record.id);
                    continue;
                }
                startWeight = record.weight;
                startIdx = i;
                break;
            }
        }
        // 无有效 START 时：用第一条带nsid的过程重量作基准
        if (startIdx < 0) {
            // Without a START, the first non-START/END row with an nsid becomes the baseline and
            // is itself kept.
            int firstReadingIdx = -1;
            for (int i = 0; i < allRecords.size(); i++) {
                FeedingWeightRecord r = allRecords.get(i);
                if ("start".equals(r.recordType) || "end".equals(r.recordType)) {
                    continue;
                }
                if (r.nsid == null || r.nsid.isEmpty()) continue;
                firstReadingIdx = i;
                break;
            }
            if (firstReadingIdx >= 0) {
                startIdx = firstReadingIdx; // 基准记录，从下一条起筛
                startWeight = allRecords.get(firstReadingIdx).weight; // 基准 = 首条过程重量
            } else {
                // 无可用基准：将所有非START/END记录标记无效
                List<Long> allInvalid = new ArrayList<>();
                // With no baseline at all, every non-START/END row is marked and the method
                // returns.
                for (FeedingWeightRecord r : allRecords) {
                    if ("start".equals(r.recordType) || "end".equals(r.recordType)) continue;
                    allInvalid.add(r.id);
                }
                if (!allInvalid.isEmpty()) {
                    feedingWeightDao.markInvalid(allInvalid);
                    Log.i(TAG, "过滤无效记录(无NSID) " + allInvalid.size() + " 条");
                }
                return;
            }
        }
        // 从后往前找最后一个有效的process记录
        for (int i = allRecords.size() - 1; i >= startIdx; i--) {
            // Only the isValid flags loaded with the rows are checked here, not the marks
            // collected earlier in this call.
            FeedingWeightRecord record = allRecords.get(i);
            if ("process".equals(record.recordType) && record.isValid) {
                lastProcessWeight = record.weight;
                break;
            }
        }

        // The last positive START opens the final segment; the lower bound applies only there.
        int lastStartIdx = startIdx;
        // Finds the last positive START after the baseline; the lower bound from lastProcessWeight
        // is applied only to rows after it.
        for (int i = allRecords.size() - 1; i > startIdx; i--) {
            FeedingWeightRecord record = allRecords.get(i);
            if ("start".equals(record.recordType) && record.weight > 0) {
                lastStartIdx = i;
                break;
            }
        }

        // 2. 标记基准之前的所有非start和end记录为无效
        for (int i = 0; i < startIdx; i++) {
            FeedingWeightRecord record = allRecords.get(i);
            if (!"start".equals(record.recordType) && !"end".equals(record.recordType)) {
                invalidIds.add(record.id);
            }
        }

        // 3. 从基准之后逐条过滤：
        // - 无效START(weight<=0)标记无效，有效START更新当前基准
        // - 最后一段中低于最后有效PROCESS重量 → 无效
        // - 高于本段开始重量 → 无效
        // - 非递减 → 无效
        double currentMax = startWeight;
        double segmentStart = startWeight;
        // Trace: START 2000, PROCESS 1900, 1950, 0, 1800, END 1800, with lastProcessWeight 1800.
        // 1900 lowers the bound; 1950 is not below 1900 and is marked; 0 is under 1800 and is
        // marked; 1800 is kept.
        for (int i = startIdx + 1; i < allRecords.size(); i++) {
            FeedingWeightRecord record = allRecords.get(i);
            if ("start".equals(record.recordType)) {
                if (record.weight > 0) { // 只接受有效的 START
                    currentMax = record.weight;
                    segmentStart = record.weight;
                } else {
                    invalidIds.add(record.id);
                }
                continue;
            }
            if ("end".equals(record.recordType)) {
                continue;
            }
            // a.小于最后有效过程重量 → 丢弃
            if (i > lastStartIdx && lastProcessWeight >= 0 && record.weight < lastProcessWeight - 0.000001) {
                // The 0.000001 margin here and in the upper-bound check lets weights that are
                // equal within rounding pass.
                invalidIds.add(record.id);
                continue;
            }
            // b.大于开始重量 → 丢弃
            if (segmentStart > 0 && record.weight > segmentStart + 0.000001) {
                invalidIds.add(record.id);
                continue;
            }
            // c.递减：当前重量<当前基准 则正常
            if (record.weight < currentMax) {
                // Equal weights fail the strict less-than and are marked, so a repeated reading is
                // kept only once.
                currentMax = record.weight;
            } else {
                // d.非递减：剔除
                invalidIds.add(record.id);
            }
        }

        if (!invalidIds.isEmpty()) {
            // Marks go to the DAO only; the in-memory rows keep their old isValid, which is why
            // callers re-read before sending.
            feedingWeightDao.markInvalid(invalidIds);
            Log.i(TAG, "过滤无效记录 " + invalidIds.size() + " 条 (nsid=" +
                    (allRecords.isEmpty() ? "" : allRecords.get(0).nsid) +
                    ", startWeight=" + startWeight + ", lastProcessWeight=" + lastProcessWeight + ")");
        }
    }

    private boolean lastRecordIsZero(String rlid, String nsid) {
        // Looks only at the last row returned by getByRlidAndNsid. An empty result gives false, so
        // the trailing zero is still written for a barn with no rows.
        List<FeedingWeightRecord> all = feedingWeightDao.getByRlidAndNsid(rlid, nsid);
        if (all.isEmpty()) return false;
        return all.get(all.size() - 1).weight == 0;
    }

    // 上传指定牛舍的记录（由牛舍结束/关闭触发）
    private void uploadBarnRecords(String rlid, String nsid, String rlrq) {
        // Uploads one barn's pending rows directly. Rows are filtered, re-read, reduced to the
        // valid ones, joined into comma lists and posted. A positive swrow marks them uploaded;
        // any other reply or an error queues the current work order's rows instead.
        if (rlrq == null || rlrq.isEmpty() || rlid == null || rlid.isEmpty() || nsid == null || nsid.isEmpty()) {
            return;
        }

        List<FeedingWeightRecord> unuploaded = feedingWeightDao.getUnuploadedByRlidAndNsid(rlid, nsid);
        if (unuploaded.isEmpty()) {
            return;
        }

        filterAndMarkInvalidRecords(unuploaded);
        if (spread_interval > 0) {
            // Interval filtering runs after the shape filter; FeedingRecordUtil picks which rows
            // fall inside spread_interval seconds.
            List<Long> skipIds = FeedingRecordUtil.filterByInterval(unuploaded, spread_interval);
            if (!skipIds.isEmpty()) {
                feedingWeightDao.markInvalid(skipIds);
                Log.i(TAG, "撒料间隔过滤跳过: " + skipIds.size() + "条(sw_interval=" + spread_interval + "s, nsid=" + nsid + ")");
            }
        }

        // Re-read because the marks above were written to the database, not to these objects.
        unuploaded = feedingWeightDao.getUnuploadedByRlidAndNsid(rlid, nsid);
        if (unuploaded.isEmpty()) {
            return;
        }

        // 只上传有效记录
        List<FeedingWeightRecord> validRecords = new ArrayList<>();
        for (FeedingWeightRecord record : unuploaded) {
            if (record.isValid) {
                validRecords.add(record);
            }
        }
        if (validRecords.isEmpty()) {
            return;
        }

        // Passes the first row's rlrq, the caller's rlrq and the first row's time;
        // FeedingRecordUtil decides which date is sent.
        String effectiveRlrq = FeedingRecordUtil.resolveRlrq(validRecords.get(0).rlrq, rlrq, validRecords.get(0).createdAt);

        // 末条END与前一条PROCESS重量相同时去掉END
        final List<Long> droppedEndIds = new ArrayList<>();
        if (validRecords.size() > 1) {
            // A trailing END equal to the previous process weight is not sent. That END is
            // marked uploaded together with the sent records.
            FeedingWeightRecord lastNew = validRecords.get(validRecords.size() - 1);
            FeedingWeightRecord secondNew = validRecords.get(validRecords.size() - 2);
            if ("end".equals(lastNew.recordType) && "process".equals(secondNew.recordType)
                    && lastNew.weight == secondNew.weight) {
                // Example: PROCESS 1650 followed by END 1650 sends only the PROCESS; the END id is
                // kept so markUploaded covers it on success.
                droppedEndIds.add(lastNew.id);
                validRecords.remove(validRecords.size() - 1);
            }
        }

        // 拼接上传参数
        StringBuilder nsidStr = new StringBuilder();
        StringBuilder weightStr = new StringBuilder();
        StringBuilder timeStr = new StringBuilder();
        // Builds three parallel lists of nsid, weight with two decimals, and time; weights 2000
        // and 1900 give spsl "2000.00,1900.00".
        for (int i = 0; i < validRecords.size(); i++) {
            if (i > 0) {
                nsidStr.append(",");
                weightStr.append(",");
                timeStr.append(",");
            }
            nsidStr.append(validRecords.get(i).nsid);
            weightStr.append(String.format("%.2f", validRecords.get(i).weight));
            timeStr.append(DateUtil.formatDate(new java.util.Date(validRecords.get(i).createdAt), "yyyy-MM-dd HH:mm:ss"));
        }

        // Connectivity is checked again after filtering; when offline, the rows stay local with
        // their new marks.
        if (!isNetworkAvailable()) {
            Log.w(TAG, "网络不可用，跳过上传: rlid=" + rlid + ", nsid=" + nsid);
            return;
        }
        java.util.Map<String, String> params = new java.util.HashMap<>();
        params.put("action", "cpsw");
        params.put("ztbh", currentUser != null ? currentUser.getZtbh() : "");
        params.put("rlrq", effectiveRlrq);
        params.put("rlid", rlid);
        params.put("nsid", nsidStr.toString());
        params.put("spsl", weightStr.toString());
        params.put("swsj", timeStr.toString());

        // 进入上传互斥区，防并发重复传
        uploadInFlight.set(true);
        // uploadInFlight is set just before the request and cleared on the main thread by either
        // callback. While it is set, other paths skip their deletes and flushes.
        apiService.submitProcessingPostResult(params, new TmrApiService.ApiCallback<ArrayList<Map<String, Object>>>() {
            @Override
            public void onSuccess(ArrayList<Map<String, Object>> result) {
                handler.post(() -> {
                    uploadInFlight.set(false);
                    if (result != null && !result.isEmpty()) {
                        Object swrowValue = result.get(0).get("swrow");
                        if (swrowValue == null) {
                            Log.w(TAG, "撒料记录上传返回swrow为空, 转入离线队列: nsid=" + nsid);
                            flushPendingBatchData();
                            return;
                        }
                        // The ids include the dropped END, so no later flush sends it.
                        int swrow = Integer.parseInt(swrowValue.toString());
                        java.util.List<Long> ids = new java.util.ArrayList<>();
                        for (FeedingWeightRecord r : validRecords) ids.add(r.id);
                        ids.addAll(droppedEndIds);
                        if (swrow > 0) {
                            feedingWeightDao.markUploaded(ids);
                            Log.i(TAG, "撒料记录上传成功: nsid=" + nsid + ", 共" + ids.size() + "条");
                        } else {
                            Log.w(TAG, "撒料记录上传返回row<=0, 转入离线队列: nsid=" + nsid);
                            // A zero or negative row count is treated as a failure, and the rows
                            // are queued by flushPendingBatchData.
                            flushPendingBatchData();
                        }
                    } else {
                        Log.w(TAG, "撒料记录上传返回空结果, 转入离线队列: nsid=" + nsid);
                        flushPendingBatchData();
                    }
                });
            }

            @Override
            public void onError(String error) {
                // Cleared on the main thread, just before the flush.
                Log.e(TAG, "撒料记录上传失败: " + error + ", 转入离线队列: nsid=" + nsid);
                handler.post(() -> {
                    uploadInFlight.set(false);
                    flushPendingBatchData();
                });
            }
        });
    }
    // ==================== 移交未上传撒料记录到同步队列 ====================

    /** 检查网络是否可用 */
    private boolean isNetworkAvailable() {
        // False when the fragment is detached, when there is no connectivity service, or when no
        // active network is connected.
        Context ctx = getContext();
        if (ctx == null) return false;
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        android.net.NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 将当前日粮单的未上传记录过滤后批量移交到离线同步队列
     */
    private void flushPendingBatchData() {
        // Queues the current work order's unuploaded rows. Each barn's rows are filtered, the
        // table is re-read to pick up the marks, and the rows go to batchTransferToSync. It needs
        // pendingrlid, the DAO and an attached context.
        if (pendingrlid == null || pendingrlid.isEmpty()) return;
        if (feedingWeightDao == null) return;

        List<FeedingWeightRecord> unuploaded = feedingWeightDao.getUnuploadedByRlid(pendingrlid);
        if (unuploaded.isEmpty()) return;


        //  无效nsid记录清理
        if (getContext() == null) return;
        feedingWeightDao.markInvalidEmptyNsid();
        // Grouped by nsid so that each barn's sequence is filtered on its own.
        Map<String, List<FeedingWeightRecord>> nsidGroups = new HashMap<>();
        for (FeedingWeightRecord r : unuploaded) {
            nsidGroups.computeIfAbsent(r.nsid, k -> new ArrayList<>()).add(r);
        }
        for (List<FeedingWeightRecord> group : nsidGroups.values()) {
            filterAndMarkInvalidRecords(group);
        }
        // 重新获取（可能有些牛舍的记录被过滤了）
        unuploaded = feedingWeightDao.getUnuploadedByRlid(pendingrlid);
        if (unuploaded.isEmpty()) return;

        batchTransferToSync(unuploaded);
    }

    /**
     * 将全部未上传记录过滤后移交到离线同步队列
     */
    private void flushAllUnuploadedData() {
        // Same steps as flushPendingBatchData, for every work order; groups are keyed by rlid and
        // nsid joined with a vertical bar.
        if (feedingWeightDao == null) return;

        List<FeedingWeightRecord> unuploaded = feedingWeightDao.getAllUnuploaded();
        if (unuploaded.isEmpty()) return;

        if (getContext() == null) return;
        feedingWeightDao.markInvalidEmptyNsid();

        // 按 rlid|nsid 分组过滤
        Map<String, List<FeedingWeightRecord>> groups = new HashMap<>();
        for (FeedingWeightRecord r : unuploaded) {
            groups.computeIfAbsent(r.rlid + "|" + r.nsid, k -> new ArrayList<>()).add(r);
        }
        for (List<FeedingWeightRecord> group : groups.values()) {
            filterAndMarkInvalidRecords(group);
        }

        unuploaded = feedingWeightDao.getAllUnuploaded();
        if (unuploaded.isEmpty()) return;

        batchTransferToSync(unuploaded);
    }

    /**
     * 按 (rlid, nsid) 合并记录写入离线同步队列
     */
    private void batchTransferToSync(List<FeedingWeightRecord> records) {
        // Turns rows into one queued cpsw request per rlid|nsid group, in the direct-upload format
        // plus keym. Queued rows are deleted locally, together with interval-skipped rows and
        // dropped trailing ENDs; rows whose queue insert fails stay for a retry.
        Context ctx = getContext();
        if (ctx == null) return;

        Map<String, List<FeedingWeightRecord>> groups = new HashMap<>();
        for (FeedingWeightRecord r : records) {
            // Invalid rows and rows without an nsid are left in the table untouched.
            if (!r.isValid || !FeedingRecordUtil.hasNsid(r.nsid)) continue;

            groups.computeIfAbsent(r.rlid + "|" + r.nsid, k -> new ArrayList<>()).add(r);
        }
        if (groups.isEmpty()) return;

        FailRecordDao syncLog = new FailRecordDao(ctx);
        List<Long> transferredIds = new ArrayList<>();
        List<Long> uploadedIds = new ArrayList<>();
        for (Map.Entry<String, List<FeedingWeightRecord>> entry : groups.entrySet()) {
            List<FeedingWeightRecord> group = entry.getValue();
            if (group.isEmpty()) continue;
            // Interval-skipped ids are both marked invalid and collected for deletion.
            if (spread_interval > 0) {
                List<Long> skipIds = FeedingRecordUtil.filterByInterval(group, spread_interval);
                if (!skipIds.isEmpty()) {
                    feedingWeightDao.markInvalid(skipIds);
                    transferredIds.addAll(skipIds);
                    Log.i(TAG, "离线批量间隔过滤跳过: " + skipIds.size() + "条(sw_interval=" + spread_interval + "s)");
                }
                List<FeedingWeightRecord> filtered = new ArrayList<>();
                for (FeedingWeightRecord r : group) {
                    if (r.isValid) filtered.add(r);
                }
                group = filtered;
            }
            if (group.isEmpty()) continue;
            // 末条END与前一条PROCESS重量相同时去掉END
            if (group.size() > 1) {
                FeedingWeightRecord last = group.get(group.size() - 1);
                FeedingWeightRecord last2 = group.get(group.size() - 2);
                if ("end".equals(last.recordType) && "process".equals(last2.recordType)
                        && last.weight == last2.weight) {
                    // A dropped END is deleted even if the queue insert for its group fails later.
                    transferredIds.add(last.id);
                    group = new ArrayList<>(group);
                    group.remove(group.size() - 1);
                }
            }

            if (group.isEmpty()) continue;

            StringBuilder nsidStr = new StringBuilder();
            StringBuilder weightStr = new StringBuilder();
            StringBuilder timeStr = new StringBuilder();
            for (int i = 0; i < group.size(); i++) {
                if (i > 0) {
                    nsidStr.append(",");
                    weightStr.append(",");
                    timeStr.append(",");
                }
                FeedingWeightRecord r = group.get(i);
                nsidStr.append(r.nsid);
                weightStr.append(String.format("%.2f", r.weight));
                timeStr.append(DateUtil.formatDate(new java.util.Date(r.createdAt), "yyyy-MM-dd HH:mm:ss"));
            }

            // Uses the two-argument resolveRlrq, since there is no caller-supplied rlrq here.
            String swrq = FeedingRecordUtil.resolveRlrq(group.get(0).rlrq, group.get(0).createdAt);

            Map<String, String> params = new HashMap<>();
            params.put("action", "cpsw");
            params.put("keym", currentUser != null ? currentUser.getKey() : "");
            params.put("ztbh", currentUser != null ? currentUser.getZtbh() : "");
            params.put("rlrq", swrq);
            params.put("rlid", group.get(0).rlid);
            params.put("nsid", nsidStr.toString());
            params.put("spsl", weightStr.toString());
            params.put("swsj", timeStr.toString());

            try {
                // insert returns a row id; only a positive id releases the group's rows for
                // deletion.
                long row = syncLog.insert("cpsw", params, null);
                if (row > 0) {
                    for (FeedingWeightRecord r : group) {
                        uploadedIds.add(r.id);
                    }
                } else {
                    // insert失败：保留本地记录待重试
                    Log.e(TAG, "批量转队失败(SQLite), 保留本地待重试: rlid=" + group.get(0).rlid + " nsid=" + group.get(0).nsid);
                }
            } catch (Exception e) {
                // 异常：保留本地记录待重试
                Log.e(TAG, "批量转队异常, 保留本地待重试: rlid=" + group.get(0).rlid + " nsid=" + group.get(0).nsid, e);
            }
        }
        // 批量删除并触发同步
        transferredIds.addAll(uploadedIds);
        // Deletion runs once after all groups; SyncService starts only if at least one group was
        // queued.
        if (!transferredIds.isEmpty()) {
            feedingWeightDao.deleteByIds(transferredIds);
        }

        if(!uploadedIds.isEmpty()) {
            SyncService.start(ctx);
        }
    }

    private double resolveBarnEndWeight() {
        // Returns the current reading, or the session minimum when the reading is higher. Example:
        // minimum 1650 and reading 1700 give 1650; when no minimum was recorded (0), the reading
        // is returned.
        double endWeight = Double.parseDouble(currentWeight.isEmpty() ? "0" : currentWeight);
        // 当前重量高于本牛舍期间最小重量时取最小重量（排除增料）
        if (barnSessionMinWeight > 0 && endWeight > barnSessionMinWeight + 0.000001) {
            Log.i(TAG, "END取撒料结束值(排除增量): " + String.format("%.2f", barnSessionMinWeight) + " (当前秤值 " + String.format("%.2f", endWeight) + ")");
            endWeight = barnSessionMinWeight;
        }
        return endWeight;
    }

    // ==================== 在线结算 / 离线记录 ====================

    public void updateOrderStatusClose() {
        // Closes the active barn. It needs an active barn, a work order and a valid row index. It
        // writes an END with the current reading, updates that row's remaining amount, uploads or
        // queues the barn, then checks whether the work order is complete and resets through
        // clearNow.
        if (currentnsid == null || currentnsid.isEmpty() || pendingrlid == null || pendingrlid.isEmpty() || feedingOrders == null ||     selectedFeedingIndex < 0 || selectedFeedingIndex >= feedingOrders.size()) {
            return;
        }
        stopFeedingBeep();
        stopFeedingUrgentBeep();

        updatetime = DateUtil.getCurrentTimestamp();

        // A non-numeric reading gives an END of 0.
        double onsl = NumberUtil.isNumeric(currentWeight) ? Double.parseDouble(currentWeight) : 0;
        try {
            feedingWeightDao.insert(pendingrlid, currentnsid, onsl, "end", currentrlrq);
            Log.i(TAG, "手动完成/关闭: nsid=" + currentnsid + ", weight=" + onsl);
        } catch (Exception e) {
            Log.e(TAG, "关闭记录失败", e);
        }

        if (currentnsid != null && !currentnsid.isEmpty()) {
            Map<String, Object> order = MapSafeUtil.safeGet(feedingOrders, selectedFeedingIndex);
            if (order != null && order.size() > 0) {
                Log.d(TAG, "updateOrderStatusClose--order:" + order.size());
                // 按结束重量更新本牛舍的剩余待撒量（只减不加）
                double preFeedRemaining = dsws - (Double.parseDouble(updateweight.isEmpty() ? "0": updateweight) - onsl);
                // Same rule as in onFeedingOrderSelected, but with the current reading as the end
                // and an empty baseline treated as 0. Example: dsws 500, updateweight 2000 and
                // reading 1600 give min(500, 100) = 100.
                preFeedRemaining = Math.min(dsws, preFeedRemaining);

                order.put("dsws", preFeedRemaining);
                order.put("swsl", nssl - preFeedRemaining);
                order.put("curDsws", preFeedRemaining);
                order.put("curSwsl", nssl - preFeedRemaining);
            }
            notifyFeedingOrderChanged(selectedFeedingIndex, "dsws_sync");
        }

        // ★ 保存本牛舍nsid供末位0补录(nsid在下面置空)；标记手动完成，后续记录只落库并标记无效
        lastClosedNsid = currentnsid;
        manualCompletionDone = true;
        currentnsid = null;
        if (isNetworkAvailable()) {
            // lastClosedNsid is passed because currentnsid was nulled just above.
            uploadBarnRecords(pendingrlid, lastClosedNsid, currentrlrq); // 本牛舍所有重量点同时上传
        } else {
            Log.w(TAG, "网络不可用，关闭记录转入待同步队列: nsid=" + lastClosedNsid);
            flushPendingBatchData();
        }
        // The readout drops to 0.00 for the closed barn.
        dsws = 0;
        if (!tvWeight.getText().equals(String.format("%.2f",dsws))) {
            tvWeight.setText(String.format("%.2f",dsws));
        }
        notifyFeedingOrderChanged(selectedFeedingIndex);

        // When every visible row is within tolerance, the work order becomes complete and its
        // status is persisted; clearNow then shows the finished view.
        if (isAllOrdersCompleted()) {
            isAllComple = true;
            persistWorkOrderStatus(pendingrlid);
        }
        clearNow();
    }

    // ==================== 离线料单状态持久化 ====================

    /**
     * 料单完成时写入SQLite，确保重启后状态不丢失。
     */
    private void persistWorkOrderStatus(String rlid) {
        // Writes 已撒料 for rlid to the work-order cache. A missing DAO or a null or empty rlid does
        // nothing, and failures are only logged.
        if (feedWorkOrderDao == null || rlid == null || rlid.isEmpty())
            return;
        try {
            feedWorkOrderDao.updateStatus(rlid, "已撒料");
            Log.i(TAG, "离线料单状态持久化: rlid=" + rlid + " rlzt=已撒料");
        } catch (Exception e) {
            Log.e(TAG, "料单状态持久化失败: rlid=" + rlid, e);
        }
    }
    // ==================== 料单列表弹窗刷新 ==========
    private void refreshWorkOrderListDialog() {
        // Stops the picker's spinner and, only while the picker is showing, reapplies the current
        // tab to the fresh workOrders.
        if (workOrderListDialog == null || !workOrderListDialog.isShowing()) {
            if (dialogSwipeRefresh != null) dialogSwipeRefresh.setRefreshing(false);
            return;
        }
        if (dialogSwipeRefresh != null) {
            dialogSwipeRefresh.setRefreshing(false);
        }
        applyCurrentTabFilter();
    }
    // ==================== 料单列表弹窗 ====================
    private void showWorkOrderListDialog() {
        // Opens the work-order picker unless the selected work order is 撒料中 or a picker is already
        // showing.
        if (workOrders != null && workOrders.size() > 0
                && selectedWorkOrderIndex >= 0
                && selectedWorkOrderIndex < workOrders.size()) {
            if ("撒料中".equals(workOrders.get(selectedWorkOrderIndex).get("rlzt"))) {
                ToastUtil.showShort(getContext(), "正在撒料中...", 24f);
                return;
            }
        }
        // With no active barn and no upload running, pending rows are queued first, even when the
        // picker then does not open.
        if ((currentnsid == null || currentnsid.isEmpty()) && !uploadInFlight.get()) {
            flushPendingBatchData();
        }
        if (workOrderListDialog != null && workOrderListDialog.isShowing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(
                requireContext());
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_work_order_list, null);
        builder.setView(view);

        AlertDialog d = builder.create();

        if (d.getWindow() != null) {
            d.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        RecyclerView rv = view.findViewById(R.id.recycler_work_order_list);
        SwipeRefreshLayout refreshLayout = view.findViewById(R.id.swipe_refresh_work_orders);
        MaterialButton btnClose = view.findViewById(R.id.btn_close_work_order_list);
        MaterialButton btnToday = view.findViewById(R.id.btn_today);
        MaterialButton btnNextDay = view.findViewById(R.id.btn_next_day);
        MaterialButton btnTab0 = view.findViewById(R.id.tab_pending_feeding);
        MaterialButton btnTab1 = view.findViewById(R.id.tab_mixing);
        MaterialButton btnTab2 = view.findViewById(R.id.tab_pending_spreading);
        MaterialButton btnTab3 = view.findViewById(R.id.tab_all);
        TextView tvEmpty = view.findViewById(R.id.tv_empty_work_orders);
        // 只显示第0和第2个标签

        btnTab0.setVisibility(View.VISIBLE);
        btnTab1.setVisibility(View.GONE);
        btnTab2.setVisibility(View.VISIBLE);
        btnTab3.setVisibility(View.GONE);

        dialogRv = rv;
        dialogTvEmpty = tvEmpty;
        dialogSwipeRefresh = refreshLayout;
        if (dialogRv != null) {
            dialogRv.setLayoutManager(new LinearLayoutManager(requireContext()));
            dialogWorkOrderAdapter = new FeedingWorkOrderAdapter(new ArrayList<>());
            dialogRv.setAdapter(dialogWorkOrderAdapter);
            dialogWorkOrderAdapter.setOnItemClickListener(item -> {
                // Finds the list index by identity first, then by equality, since the picker's
                // adapter holds a filtered copy of the list.
                int index = -1;
                for (int i = 0; i < workOrders.size(); i++) {
                    if (workOrders.get(i) == item) { index = i; break; }
                }
                if (index < 0) index = workOrders.indexOf(item);
                onWorkOrderSelected(item); // item带rlid/rlrq，不依赖index
                if (leftAdapter != null && index >= 0) {
                    leftAdapter.setSelectedPosition(index);
                }
                d.dismiss();
            });
        }
        // 0=rlzt为空, 1=搅拌中, 2=已撒料, 3=全部(null=不过滤)
        final MaterialButton[] tabBtns = { btnTab0, btnTab1, btnTab2, btnTab3 };
        // Filters by exact rlzt: tab 0 matches an empty status, 1 matches 搅拌中, 2 matches 已撒料, and
        // 3 applies no filter.
        String[] tabFilters = { "", "搅拌中", "已撒料", null };
        View.OnClickListener tabClick = v -> {
            int tabId = 0;
            if (v == btnTab1)
                tabId = 1;
            else if (v == btnTab2)
                tabId = 2;
            else if (v == btnTab3)
                tabId = 3;
            currentWorkOrderTab = tabId;
            applyTabFilter(tabId, tabFilters[tabId], tabBtns);
        };

        // 绑定标签
        btnTab0.setOnClickListener(tabClick);
        btnTab1.setOnClickListener(tabClick);
        btnTab2.setOnClickListener(tabClick);
        btnTab3.setOnClickListener(tabClick);

        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(() -> {
                loadfeedWorkOrders();
            });
        }
        if (btnClose != null)
            btnClose.setOnClickListener(v -> d.dismiss());
        if (btnToday != null)
            btnToday.setOnClickListener(v -> {
                currentWorkDate = DateUtil.getTodayString();
                loadfeedWorkOrders(currentWorkDate);
                d.dismiss();
            });
        if (btnNextDay != null)
            btnNextDay.setOnClickListener(v -> {
                // The next day is computed from the date last loaded, so each press moves one day
                // forward; if addDays gives null, the picker stays open.
                Date cur = DateUtil.parse(currentWorkDate, "yyyy-MM-dd");
                Date nextDay = DateUtil.addDays(cur, 1);
                if (nextDay != null) {
                    String nextDate = DateUtil.formatDate(nextDay, "yyyy-MM-dd");
                    loadfeedWorkOrders(nextDate);
                    d.dismiss();
                }
            });

        workOrderListDialog = d;
        // Dismissal only drops the spinner reference; workOrderListDialog still points to the
        // closed picker, whose isShowing() then returns false.
        d.setOnDismissListener(dialog -> dialogSwipeRefresh = null);
        d.show();

        // 默认选中第0个标签（rlzt为空的料单）
        currentWorkOrderTab = 0;
        // Tab 0 is shown at once from the current list, and the reload that follows refreshes it.
        applyTabFilter(0, "", tabBtns);
        // 再加载数据
        loadfeedWorkOrders();

    }

    /**
     * Rebuilds the picker list from workOrders and shows the empty text with the date when nothing
     * matches. The chosen tab gets an accent background with white text; the other tabs get a
     * transparent background with accent text.
     */
    private void applyTabFilter(int tabIndex, String statusFilter, MaterialButton... tabBtns) {
        ArrayList<Map<String, Object>> filtered = new ArrayList<>();
        for (Map<String, Object> item : workOrders) {
            String rlzt = item.get("rlzt") != null ? (String) item.get("rlzt") : "";
            // null=全部，其余按rlzt精确匹配
            if (statusFilter != null && !rlzt.equals(statusFilter)) {
                continue;
            }
            filtered.add(item);
        }

        if (dialogWorkOrderAdapter != null) {
            dialogWorkOrderAdapter.replaceData(filtered);
        }
        if (dialogRv != null) {
            dialogRv.setVisibility(filtered.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (dialogTvEmpty != null) {
            dialogTvEmpty.setText((currentWorkDate != null ? currentWorkDate : DateUtil.getTodayString()) + "\n暂无料单");
            dialogTvEmpty.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
        }
        int colorSelected = ContextCompat.getColor(requireContext(), R.color.colorAccent);
        int colorUnselectedBg = 0x00000000; // 透明
        int colorUnselectedText = colorSelected;
        for (int i = 0; i < tabBtns.length; i++) {
            if (tabBtns[i] != null) {
                tabBtns[i].setBackgroundColor(i == tabIndex ? colorSelected : colorUnselectedBg);
                tabBtns[i].setTextColor(i == tabIndex ? 0xFFFFFFFF : colorUnselectedText);
            }
        }
    }
    private void applyCurrentTabFilter() {
        if (workOrderListDialog == null) return;
        MaterialButton btnTab0 = workOrderListDialog.findViewById(R.id.tab_pending_feeding);
        MaterialButton btnTab1 = workOrderListDialog.findViewById(R.id.tab_mixing);
        MaterialButton btnTab2 = workOrderListDialog.findViewById(R.id.tab_pending_spreading);
        MaterialButton btnTab3 = workOrderListDialog.findViewById(R.id.tab_all);
        btnTab0.setVisibility(View.VISIBLE);
        btnTab1.setVisibility(View.GONE);
        btnTab3.setVisibility(View.GONE);
        btnTab2.setVisibility(View.VISIBLE);
        // 与 showWorkOrderListDialog 中的标签过滤保持一致
        String[] tabFilters = { "", "搅拌中", "已撒料", null };
        int safeTab = currentWorkOrderTab;
        // Tab values outside 0 to 3 fall back to tab 3, which shows everything.
        if (safeTab < 0 || safeTab >= 4) safeTab = 3;
        applyTabFilter(safeTab, tabFilters[safeTab], btnTab0, btnTab1, btnTab2, btnTab3);
    }

    // ==================== BLE 自动匹配 ====================

    private BroadcastReceiver bleDeviceReceiver;

    /**
     * Registers only while no receiver is held, and as not exported, for ACTION_BLE_DEVICE_UPDATE.
     */
    private void registerBleReceiver() {
        if (bleDeviceReceiver == null) {
            bleDeviceReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    handleBleDeviceUpdate(intent);
                }
            };
            IntentFilter filter = new IntentFilter(ACTION_BLE_DEVICE_UPDATE);
            ContextCompat.registerReceiver(requireContext(), bleDeviceReceiver, filter,

                    ContextCompat.RECEIVER_NOT_EXPORTED);
            Log.d(TAG, "BLE广播接收器已注册");
        }
    }

    private void unregisterBleReceiver() {
        // Errors while unregistering are logged; the reference is cleared either way, so the next
        // register creates a new receiver.
        if (bleDeviceReceiver != null) {
            try {
                requireContext().unregisterReceiver(bleDeviceReceiver);
            } catch (Exception e) {
                Log.e(TAG, "注销BLE广播接收器失败", e);
            }
            bleDeviceReceiver = null;
            Log.d(TAG, "BLE广播接收器已注销");
        }
    }

    private void handleBleDeviceUpdate(Intent intent) {
        // Only logs how many addresses arrived; with no addresses or no visible feeding orders it
        // returns without logging. No barn is matched from the addresses.
        String[] bleAddresses = intent.getStringArrayExtra("device_addresses");
        if (bleAddresses == null || bleAddresses.length == 0)
            return;
        if (feedingOrders == null || feedingOrders.isEmpty())
            return;

        Log.d(TAG, "BLE设备广播到达（牛舍自动匹配未启用，忽略）: " + bleAddresses.length + " 个地址");
    }
}
