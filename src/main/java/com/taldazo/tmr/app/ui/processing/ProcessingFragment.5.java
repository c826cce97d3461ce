package com.taldazo.tmr.app.ui.processing;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.textview.MaterialTextView;
import com.taldazo.tmr.app.core.base.BaseWeightFragment;
import com.taldazo.tmr.app.core.utils.MapSafeUtil;
import com.taldazo.tmr.app.core.utils.ProcessingRecordUtil;
import com.taldazo.tmr.app.core.utils.ToastUtil;
import com.taldazo.tmr.app.data.db.ProcessingWeightDao;
import com.taldazo.tmr.app.data.db.ProcessingWeightRecord;
import java.util.ArrayList;
import java.util.Map;

public class ProcessingFragment extends BaseWeightFragment {


    private TextView ordertitle;

    private ArrayList<Map<String, Object>> workOrders = new ArrayList<>();
    private ArrayList<Map<String, Object>> processingOrders = new ArrayList<>();
    private ArrayList<Map<String, Object>> mAllProcessingOrders = new ArrayList<>();
    private RecyclerView recyclerProcessingOrders;

    private ProcessingOrderAdapter processingAdapter;
    private ProcessingWeightDao processingWeightDao;
    private Map<String, Object> selectedProcessingOrder;
    int selectedProcessingIndex = 0;

    private TextView vDetailwwc;

    private MaterialTextView tvDetailInfo;
    private View detailPanel;
    private Button btnNextFeed;

    private CheckBox mCbShowAll;

    private String currentWorkDate;
    private String updateweight = "";
    int Jumpamount = 20;

    private final L3AcceptanceGuard l3AcceptanceGuard =
            new L3AcceptanceGuard();

    private final AutoFeedSwitchGate autoFeedSwitchGate =
            new AutoFeedSwitchGate();

    private double autoSwitchConfirmedEndWeight = 0.0;
    private double countdownPeakWeight = 0.0;
    private boolean isAutoSwitching = false;
    private double cysl = 0.0;
    private double spsl = 0.0;
    private double wcsl = 0.0;
    private double wwcs = 0.0;
    private double jgzs = 0.0;
    private double cumulativeActualInvested = 0.0;
    private String ljsl = "0.00";
    private boolean jgtz = true;
    private boolean isSwitchingWorkOrder = false;

    private final ShangliaoStabilityGate shangliaoStabilityGate = new ShangliaoStabilityGate();

    // 切料校验拦截标志
    private boolean f94VetoSwitch = false;

    private volatile boolean iscyAll = false;
    protected boolean isAllComple = false;

    private String pendingPhase = "上料";
    private String lastRecordedMxid = "";
    private String settledMxid = null;

    private boolean deferImageUploadAtCompletion = false;

    private void onProcessingOrderSelected(Map<String, Object> order) {
        // Captured before pendingMxid is overwritten below. All switch detection and old-feed
        // writing in this method compare against this value.
        String oldMxid = pendingMxid;

        // 切料时重置闸门的会话参考
        autoFeedSwitchGate.resetSessionReference();

        // 手动切料校验: 旧料结束重量低于开始重量时拦截切换
        if (oldMxid != null && !oldMxid.isEmpty()
                && !oldMxid.equals(order.get("mxid") != null ? order.get("mxid").toString() : "")
                && sameRlidFeed(oldMxid) && !isSwitchingWorkOrder && !isAllComple && !iscyAll
                && "上料".equals(pendingPhase) && !isAutoSwitching) {
            // A veto returns before the selection changes, so the old feed stays selected and
            // pendingMxid is untouched. The gate's session reference has already been reset above.
            // Auto switches never reach this check.
            if (f94EndBelowStart(oldMxid)) {
                f94VetoSwitch = true;
                ToastUtil.showLong(requireContext(), "当前料结束重量低于开始重量，请继续上料", 24f);
                Log.w("BaseWeightFragment", "F94 切料校验拦截: " + oldMxid + " END < START, 继续上料");
                return;
            }
        }

        selectedProcessingOrder = order;
        // indexOf compares maps by content and gives -1 when the row is not in the visible list.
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

        double orderSpsl = Double.parseDouble(order.get("spsl") != null ? order.get("spsl").toString() : "0");
        double jgsl = Double.parseDouble(order.get("jgsl") != null ? order.get("jgsl").toString() : "0");
        double dangrjzl = 0;
        // If currentWeight does not parse, dangrjzl stays 0, and then any positive jgsl below is
        // treated as invalid.
        try { dangrjzl = Double.parseDouble(currentWeight); } catch (Exception ignored) {}
        // jgsl 超过当前重量(或当前无重量)时视为无效, 置 0
        if (jgsl > 0 && (dangrjzl <= 0 || jgsl > dangrjzl)) {
            Log.w("BaseWeightFragment", "fix#101 幽灵jgsl种子置0: jgsl=" + jgsl + " 链首=" + String.format("%.2f", dangrjzl) + " " + order.get("spmc"));
            jgsl = 0.0;
            order.put("jgsl", 0.0);
            order.put("djgs", orderSpsl);
            order.put("djgs_disp", orderSpsl);
        }
        // Read before djgs_disp is overwritten further down. The weight shown at the end of this
        // method is therefore the row's previous display value.
        double djgs = order.get("djgs_disp") != null
                ? Double.parseDouble(order.get("djgs_disp").toString())
                : Double.parseDouble(order.get("djgs") != null ? order.get("djgs").toString() : "0");
        double orderLjsl = Double.parseDouble(order.get("ljsl") != null ? order.get("ljsl").toString() : "0");
        // The running total restarts when there was no previous feed, or when the previous feed
        // belonged to a different rlid.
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
            // The confirmed end weight is used only when it is positive. Otherwise the live scale
            // reading is the boundary.
            if (isAutoSwitching && autoSwitchConfirmedEndWeight > 0) {
                switchVal = autoSwitchConfirmedEndWeight;
                Log.i("BaseWeightFragment", "自动切料使用确认完成重量作为边界: " + String.format("%.2f", switchVal));
            } else {
                try { switchVal = Double.parseDouble(currentWeight); } catch (Exception ignored) { switchVal = 0; }
            }
            long switchInsertTs = System.currentTimeMillis();
            // Old-feed records are written only during the 上料 phase, outside work-order switching
            // and completion, and with a positive boundary.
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
                // END shares the switch timestamp with the extension record. The new feed's START
                // uses one millisecond later, so it sorts after the old END.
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
            // The switch weight becomes the new baseline that computeRemainingDisplay subtracts.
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
            flushFeed(oldMxid);

            // 新料尚无上料记录时以切料值写入 START
            if (switchVal > 0) {
                ProcessingWeightRecord existingStart = processingWeightDao.getLastValidByRlidAndMxidAndPhase(pendingrlid, pendingMxid, "上料");
                // A START is written only if the new feed has no valid 上料 record yet. Reselecting
                // a feed does not restart its chain.
                if (existingStart == null) {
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
        // cysl here is still the previous selection's value; it is reloaded from the new row
        // below. Example: spsl=100, jgsl=30 gives completed 30 and remaining 70. jgsl above spsl
        // clamps remaining to 0.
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

        // True only when the value is exactly the string 是.
        jgtz = order.get("jgtz") != null && "是".equals(order.get("jgtz"));
        resetSessionWeightState();
        stopBeep();
        shangliaoStabilityGate.reset();
        deferImageUploadAtCompletion = false;
        resetWeightFrameSession();
        if(iscyAll) {
            tvDetailnsmc.setText(ordertitle.getText().toString().trim());
            // Read status: try workOrders[selectedWorkOrderIndex].rlzt first, fallback to "上料完成"
            Map<String,Object> woStatus = MapSafeUtil.safeGet(workOrders, selectedWorkOrderIndex);
            // With no work order row, or a status of 搅拌中 or empty, the display shows 上料完成.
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
        // With no work order or feed selected, the baseline is zero and updateweight is empty.
        // computeRemainingDisplay then uses 0 as the baseline.
        if (processingWeightDao == null || pendingrlid == null || pendingrlid.isEmpty()
                || pendingMxid == null || pendingMxid.isEmpty()) {
            weight_sc = 0.0;
            jgzs = 0.0;
            updateweight = "";
            return;
        }
        Map<String, Object> order = MapSafeUtil.safeGet(processingOrders, selectedProcessingIndex);

        // If the selected index has no visible row, the baseline is 0.
        double serverJgzs = order != null ? MapSafeUtil.dbl(order.get("jgzs")) : 0.0;
        jgzs = serverJgzs;
        weight_sc = serverJgzs;
        updateweight = String.format("%.2f", serverJgzs);
        Log.d("BaseWeightFragment", "ServerJGZS:" + serverJgzs);
    }
    private void rebuildProcessingDisplay() {
        // Rebuilds the visible list from mAllProcessingOrders and keeps the selected row
        // highlighted if it is still visible. If it is not, the highlight falls back to the first
        // row, but selectedProcessingOrder itself is left unchanged.
        ArrayList<Map<String, Object>> displayList = new ArrayList<>();

        if (mCbShowAll != null && mCbShowAll.isChecked()) {
            // Show All: display everything
            displayList.addAll(mAllProcessingOrders);
            // With show-all, the index refers to mAllProcessingOrders.
            selectedProcessingIndex = selectedProcessingOrder == null ? 0 : mAllProcessingOrders.indexOf(selectedProcessingOrder);
            if (selectedProcessingIndex < 0) {
                selectedProcessingIndex = 0;
            }
        } else {
            // Default: only items with djgs > cysl are shown.
            for (Map<String, Object> o : mAllProcessingOrders) {
                double djgs = MapSafeUtil.dbl(o.get("djgs"));
                double cysl = MapSafeUtil.dbl(o.get("cysl"));
                // Rows whose remaining equals cysl are hidden; for example, djgs=5 with cysl=5 is
                // not shown.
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
            // The adapter gets its own list copy, but the row maps are shared, so in-place edits
            // to a row show up after a notify.
            processingAdapter.setItems(new ArrayList<>(processingOrders));
            processingAdapter.setSelectedPosition(selectedProcessingIndex);
            processingAdapter.notifyDataSetChanged();
        }
    }

    private void notifyProcessingOrderChanged(int index, Object payload) {
        // Out-of-range indices are ignored. A null payload rebinds the whole row.
        if (processingAdapter != null && index >= 0 && index < processingOrders.size()) {
            if (payload != null) {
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
        // Example: spsl=100, baseline 120.00, consumed 150, wcsl 10 gives 100-(150-120+10)=60. A
        // reading below the baseline would exceed spsl, so the result is capped at spsl.
        double w = (updateweight != null && !updateweight.isEmpty()) ? Double.parseDouble(updateweight) : 0;
        if (w < 0) { w = 0; }
        return Math.min(spsl, spsl - (consumed - w + wcsl));
    }

}
