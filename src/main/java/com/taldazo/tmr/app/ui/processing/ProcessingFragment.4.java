package com.taldazo.tmr.app.ui.processing;

import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import com.taldazo.tmr.app.core.base.BaseWeightFragment;
import com.taldazo.tmr.app.core.utils.MapSafeUtil;
import com.taldazo.tmr.app.core.utils.ScaleTrendDetector;
import com.taldazo.tmr.app.data.db.ProcessingWeightDao;
import java.util.ArrayList;
import java.util.Map;

public class ProcessingFragment extends BaseWeightFragment {

    private WorkOrderAdapter leftAdapter;
    private ProcessingOrderAdapter processingAdapter;
    private ProcessingWeightDao processingWeightDao;

    private TextView tvProcessingEmpty;
    // 全部加载 CheckBox
    private CheckBox mCbShowAll;

    private ArrayList<Map<String, Object>> workOrders = new ArrayList<>();
    private ArrayList<Map<String, Object>> processingOrders = new ArrayList<>();

    // 全部明细
    private ArrayList<Map<String, Object>> mAllProcessingOrders = new ArrayList<>();

    private ScaleTrendDetector scaleTrendDetector;
    private boolean trendFallConfirmed = false;

    int selectedProcessingIndex = 0;

    private final AutoFeedSwitchGate autoFeedSwitchGate = new AutoFeedSwitchGate();
    private final XialiaoState xialiaoState = new XialiaoState();
    private int testnum = 0;

    // 上料稳定性门禁
    private final ShangliaoStabilityGate shangliaoStabilityGate = new ShangliaoStabilityGate();

    private boolean manualActionPending = false;

    private boolean manualCompletionFrozen = false;

    private String lastRecordedMxid = "";
    private String settledMxid = null;

    // 本工单全部完成标志
    private volatile boolean iscyAll = false;
    protected boolean isAllComple = false;

    private boolean deferImageUploadAtCompletion = false;
    private boolean imageUploadDeferred = false;
    private boolean xialiaoImageUploaderRunning = false;

    /**
     * 加载工单及其料单明细
     */
    private void applyProcessingOrders(ArrayList<Map<String, Object>> spb, Map<String, Object> workOrder) {
        // A null list is treated as empty, which shows the empty view.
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
        // addAll copies references, so these puts also add "ljsl" to the maps inside spb.
        for (Map<String, Object> order : mAllProcessingOrders) {
            double spsl = MapSafeUtil.dbl(order.get("spsl"));

            ljsl += spsl;
            // Running total over spb order, stored clamped at 0 while the sum itself may go
            // negative. For spsl 10, -15, 20 the totals are 10, -5, 15 and the stored ljsl values
            // are 10, 0, 15.
            order.put("ljsl", Math.max(0, ljsl));
        }

        rebuildProcessingDisplay();

        if (spb.isEmpty()) {
            if (tvProcessingEmpty != null) tvProcessingEmpty.setVisibility(View.VISIBLE);
        } else {
            if (tvProcessingEmpty != null) tvProcessingEmpty.setVisibility(View.GONE);

            // spb can be non-empty while processingOrders is empty. In that case nothing is
            // selected, no records are deleted and xialiaoState.completed keeps its old value.
            if (!processingOrders.isEmpty()) {
                selectedProcessingIndex = 0;

                // 优先找第一个待下料（djgs > 0）的物料
                for (int i = 0; i < processingOrders.size(); i++) {
                    // Picks the first row with djgs > 0. If no row has one, index 0 stays
                    // selected.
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
                    onProcessingOrderSelected(first);
                }
                // With a null workOrder the cleanup falls back to pendingrlid.
                String cleanupRlid = workOrder != null ? MapSafeUtil.str(workOrder.get("rlid")) : pendingrlid;
                if (cleanupRlid != null && !cleanupRlid.isEmpty() && processingWeightDao != null) {
                    Log.i("BaseWeightFragment", "DIAG6843 D2 deleteByRlid前: rlid=" + cleanupRlid
                            + " lastRecordedMxid=" + lastRecordedMxid + " pendingMxid=" + pendingMxid);
                    // Removes every stored weight record for this rlid. This runs only when the
                    // loaded list has rows.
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
        // indexOf matches by map equality. A result of -1 leaves the left adapter's selection
        // unchanged.
        int selectedPosition = workOrders.indexOf(workOrder);
        if (leftAdapter != null && selectedPosition >= 0) {
            leftAdapter.setSelectedPosition(selectedPosition);
        }
        //判断本工单所有物料是否都完成
        isAllComple = isAllOrdersCompleted(true);
        //判断本工单加载的料单是否都完成
        iscyAll = isAllOrdersCompleted(false);
        // The show-all checkbox follows iscyAll. It is only changed when its state differs.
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
            // Marks unuploaded records invalid across the whole table, not just this work order.
            // It runs whether or not the list is empty.
            int cleaned = processingWeightDao.invalidateAllUnuploaded();
            if (cleaned > 0) {
                Log.w("BaseWeightFragment", "F70 加载料单及明细前全库清理残留未上传数据: " + cleaned + "条(标记无效)");
            }
        }

        // 已完成工单：定格峰值，并决定是否允许续传追加
        String rlzt = MapSafeUtil.str(workOrder != null ? workOrder.get("rlzt") : null);
        if (!rlzt.isEmpty() && ("上料完成".equals(rlzt) || "下料完成".equals(rlzt))) {
            // The peak is frozen only for a positive weight_sc. Other states leave appendBlocked
            // as it is here.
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

}
