package com.taldazo.tmr.app.ui.processing;

import android.app.Dialog;
import android.graphics.Typeface;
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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.core.base.BaseWeightFragment;
import com.taldazo.tmr.app.core.utils.DateUtil;
import com.taldazo.tmr.app.core.utils.DialogUtil;
import com.taldazo.tmr.app.core.utils.MapSafeUtil;
import com.taldazo.tmr.app.core.utils.NumberUtil;
import com.taldazo.tmr.app.core.utils.TimerUtils;
import com.taldazo.tmr.app.core.utils.ToastUtil;
import com.taldazo.tmr.app.core.utils.TtsUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * 加工作业 Fragment
 */
public class ProcessingFragment extends BaseWeightFragment {
    // region 数据字段

    private ArrayList<Map<String, Object>> workOrders = new ArrayList<>();
    /**
     * This holds all processing orders. The completion check reads this list.
     */
    private ArrayList<Map<String, Object>> mAllProcessingOrders = new ArrayList<>(); // 全部加工单
    private ArrayList<Map<String, Object>> processingOrders = new ArrayList<>(); // 当前展示的加工单

    private String currentWorkDate;
    private TextView ordertitle;
    // 加工单列表适配器
    private ProcessingOrderAdapter processingAdapter;
    private RecyclerView recyclerProcessingOrders;
    // 左侧工单列表适配器
    private WorkOrderAdapter leftAdapter;

    // 弹窗
    private Dialog workOrderListDialog;
    private WorkOrderAdapter dialogWorkOrderAdapter;
    private RecyclerView dialogRv;
    private TextView dialogTvEmpty;

    /**
     * This is an index into processingOrders. Negative values are treated as 0 when switching.
     */
    int selectedProcessingIndex = 0; // 当前选中加工工单索引（默认0）
    /**
     * An empty updateweight counts as a previous weight of 0 in submitProcessingData.
     */
    private String rlzt, updateweight = "";

    private boolean isshowing = false;


    int Jumpamount = 20;

    private final AutoFeedSwitchGate autoFeedSwitchGate = new AutoFeedSwitchGate();

    // TTS
    private TtsUtil ttsUtil;

    private TimerUtils timerUtils;

    // 权重字段
    private double cysl = 0;
    private double spsl = 0;
    private double wcsl = 0;
    private double wwcs = 0;

    // ---- 下料状态 XialiaoState ----
    private final XialiaoState xialiaoState = new XialiaoState();

    private boolean isSwitchingWorkOrder = false;
    private boolean jgtz = true;

    /** 上料净重稳定性检测状态 */
    private final ShangliaoStabilityGate shangliaoStabilityGate = new ShangliaoStabilityGate();
    /** 抬料倒计时状态门控 */
    private final MixingCountdownGate mixingCountdownGate = new MixingCountdownGate();
    private boolean manualActionPending = false; // 用户手动切料标记
    /**
     * While true, submitProcessingData only records the rejected weight.
     */
    private boolean manualCompletionFrozen = false; // 完工锁：为 true 时不处理上料数据
    /**
     * This is set during onProcessingOrderSelected and cleared by whichever caller checks it.
     */
    private boolean vetoSwitch = false; // 切料被否决时置位

    protected boolean isAllComple = false;
    private String lastRecordedMxid = ""; // 最近记录的 mxid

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
        if (processingOrders == null || processingOrders.isEmpty()) return;
        if (tvWeight == null || currentWeightStr == null || currentWeightStr.isEmpty() || !NumberUtil.isNumeric(currentWeightStr)) return;
        if (xialiaoState.completed || isAllComple) return;
        // 抬料倒计时期间不更新
        if (mixingCountdownGate.active) return;

        // 计时器运行中不更新
        if (timerUtils != null && timerUtils.isRunning()) return;

        // A positive spsl of at most Jumpamount (20) freezes the display. An spsl of 0 or above 20
        // lets it update.
        if (spsl > 0 && spsl <= Jumpamount) return;

        double cw = Double.parseDouble(currentWeightStr);
        // Negative scale readings count as 0 before the remaining amount is computed.
        cw = Math.max(0, cw);

        // 净重 → 剩余显示
        double remaining = computeRemainingDisplay(cw);
        // The value is shown with two decimals, e.g. 12.345 shows as "12.35".
        tvWeight.setText(String.format("%.2f", remaining));

        // 同步更新缓存数据（含 wcsl/wwcs）
        Map<String, Object> curItem = MapSafeUtil.safeGet(processingOrders, selectedProcessingIndex);
        if (curItem != null) {
            // Values are written into the shared item map, so the adapter and later switch checks
            // see them.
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
        int curIdx = Math.max(selectedProcessingIndex, 0);
        int targetIdx;
        if (mode == 0) {
            // Mode 0 steps back but stays at index 0 without wrapping. Any other mode steps
            // forward.
            targetIdx = curIdx > 0 ? curIdx - 1 : curIdx;
        } else {
            targetIdx = curIdx + 1;
        }
        // Forward past the end wraps to 0, e.g. size 3, index 2, mode 1 gives 0.
        if (targetIdx >= processingOrders.size()) targetIdx = 0;
        showdia(processingOrders.get(targetIdx));
    }

    private void showdia(Map<String, Object> map) {
        // isshowing is cleared only by the two buttons below. While it is true, switchNext opens
        // no further dialog.
        isshowing = true;
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.show();
        // The layout is set after show() so the custom view replaces the built content. The
        // findViewById calls below depend on it.
        alertDialog.setContentView(R.layout.dialog_feed_switch);
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_feed_switch_bg);
            WindowManager.LayoutParams attrs = alertDialog.getWindow().getAttributes();
            // The width is 40% of the screen, e.g. 1920 px gives 768 px.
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
            tvConfirm.setOnClickListener(v -> {
                // This is set before onProcessingOrderSelected so that call sees the switch as
                // manual.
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
        if (isAllComple || isSwitchingWorkOrder) return;
        // The conditions are checked only when posting. After the 1 s delay, switchNext rechecks
        // isAllComple but not isSwitchingWorkOrder.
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
            // A candidate needs jgzt equal to "0" and djgs above cysl. The first pass scans from
            // the selection to the end. A veto breaks out and falls through to the second pass,
            // which rescans from 0.
            if (!(MapSafeUtil.dbl(item.get("djgs")) <= MapSafeUtil.dbl(item.get("cysl"))) && MapSafeUtil.eq(item.get("jgzt"), "0")) {
                if (mode == 0) {
                    if (!isshowing) {
                        showdia(item);
                    }
                    return true;
                }
                if (mode == 2 || jgtz) {
                    int rollbackIndex = selectedProcessingIndex;
                    // The index is moved before onProcessingOrderSelected so the new selection is
                    // in place during that call. It is restored only if the switch is vetoed.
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
        // An empty or null list counts as complete. Only mAllProcessingOrders is checked, not the
        // displayed subset.
        if (mAllProcessingOrders == null || mAllProcessingOrders.isEmpty()) return true;
        for (Map<String, Object> item : mAllProcessingOrders) {
            if (!priorityCheck) {
                if (!(MapSafeUtil.dbl(item.get("djgs")) <= MapSafeUtil.dbl(item.get("cysl"))) &&
                        MapSafeUtil.eq(item.get("jgzt"), "0")) {
                    return false;
                }
            } else {
                // This is stricter than the other branch. Example: djgs 5 with cysl 10 counts as
                // complete when priorityCheck is false, but incomplete when it is true.
                if (!(MapSafeUtil.dbl(item.get("djgs")) <= 0) && MapSafeUtil.eq(item.get("jgzt"), "0")) {
                    return false;
                }
            }
        }
        return true;
    }

    private void refreshWorkOrderListDialog() {
        // Nothing happens unless the list dialog is showing. The adapter gets a copy of the list,
        // and the list and empty text are shown alternately.
        if (workOrderListDialog != null && workOrderListDialog.isShowing()) {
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
        }
    }

    // endregion

    // region 工单选择与弹窗

    private void showWorkOrderListDialog(int flag) {
        // Only flag 1 blocks while mixing or unloading. With rlzt empty, a current processing
        // order with jgzs above 0 also blocks. Flag 0 skips this check.
        if (flag == 1) {
            Map<String, Object> curOrder = MapSafeUtil.safeGet(workOrders, selectedWorkOrderIndex);
            // 使用本Fragment专有状态 selectedProcessingIndex，不用基类 selectedWorkOrderIndex
            Map<String, Object> curProcOrder = MapSafeUtil.safeGet(processingOrders, selectedProcessingIndex);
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
        // The dialog cannot be cancelled. It closes only by selecting a work order.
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

        // These are kept in fields so refreshWorkOrderListDialog can reach this dialog's views.
        dialogRv = recyclerView;
        dialogTvEmpty = tvEmptyWorkOrders;

        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
            dialogWorkOrderAdapter = new WorkOrderAdapter(new ArrayList<>(workOrders));
            recyclerView.setAdapter(dialogWorkOrderAdapter);
            dialogWorkOrderAdapter.setOnItemClickListener(item -> {
                // 先按引用查找，找不到再按 equals 查找
                int idx = -1;
                // The adapter holds a copy of the list with the same map objects, so an identity
                // match gives the exact index. The equals fallback may match an earlier item with
                // equal content.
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
                loadWorkOrders();
                // The spinner is stopped right after loadWorkOrders returns.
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
                // This handler does not assign currentWorkDate. A null nextDate skips loading.
                Date curDate = DateUtil.parse(currentWorkDate, "yyyy-MM-dd");
                Date nextDate = DateUtil.addDays(curDate, 1);
                if (nextDate != null) {
                    loadWorkOrders(DateUtil.formatDate(nextDate, "yyyy-MM-dd"));
                    refreshWorkOrderListDialog();
                }
            });
        }

        // The field is set before show() so the re-entry guard and the refresh see this dialog.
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
            // While frozen, an unparsable weight is dropped without recording anything.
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
            // While the stability check is pending, the countdown check is skipped entirely.
            updateOrderStatus(weightStr);
            return;
        }

        double ol = 0;
        try {
            // If currentWeight does not parse, ol stays 0.
            ol = Double.parseDouble(currentWeight);
        } catch (Exception e) {}

        double delta = 0;
        try {
            // An empty updateweight counts as 0. Example: updateweight "12.5" and weightStr "15.0"
            // give delta 2.5. A parse failure leaves delta at 0.
            double prevWeightValue = updateweight.isEmpty() ? 0 : Double.parseDouble(updateweight);
            delta = Double.parseDouble(weightStr) - prevWeightValue;
        } catch (Exception e) {}

        if (autoFeedSwitchGate.shouldStartCountdown(wcsl, wwcs, spsl, cysl, delta, ol)) {
            // When all orders are complete, no countdown starts. The weight is recorded only if
            // positive, the display is cleared, and the method returns before updateOrderStatus.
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
                // "上料完成" is shown only if rlzt is not "下料完成" and unloading has not started.
                if (!"下料完成".equals(rlzt) && !xialiaoState.started) {
                    tvWeight.setText("上料完成");
                }
                Map<String, Object> selectedWorkOrder = MapSafeUtil.safeGet(workOrders, selectedWorkOrderIndex);
                vdetailwc.setVisibility(View.GONE);
                return;
            }
            Log.i("BaseWeightFragment", "DIAG6843 D8 shouldStartCountdown=true: cyl=" + String.format("%.2f", delta) + " wcsl=" + String.format("%.2f", wcsl) + " wwcs=" + String.format("%.2f", wwcs) + " spsl=" + String.format("%.2f", spsl) + " lastRecordedMxid=" + lastRecordedMxid + " currentWeight=" + currentWeight);
            // updateOrderStatus still runs after the timer dialog is opened.
            showTimerDialog();
        }

        updateOrderStatus(weightStr);
    }


    // endregion


}
