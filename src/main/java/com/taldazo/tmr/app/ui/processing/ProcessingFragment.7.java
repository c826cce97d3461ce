package com.taldazo.tmr.app.ui.processing;

import android.util.Log;
import android.widget.CheckBox;
import com.taldazo.tmr.app.core.base.BaseWeightFragment;
import com.taldazo.tmr.app.core.utils.DateUtil;
import com.taldazo.tmr.app.core.utils.MapSafeUtil;
import com.taldazo.tmr.app.core.utils.ScaleTrendDetector;
import com.taldazo.tmr.app.core.utils.ToastUtil;
import com.taldazo.tmr.app.core.video.VlcPlayerUtil;
import com.taldazo.tmr.app.data.db.ProcessingWeightDao;
import com.taldazo.tmr.app.data.db.ProcessingWeightRecord;
import java.util.ArrayList;
import java.util.Map;

public class ProcessingFragment extends BaseWeightFragment {
    private CheckBox mCbShowAll;
    private String posttime;

    private ArrayList<Map<String, Object>> processingOrders = new ArrayList<>();
    private ProcessingOrderAdapter processingAdapter;
    int selectedProcessingIndex = 0;


    private String updateweight = "";
    int Jumpamount=20;
    private final L3AcceptanceGuard l3AcceptanceGuard = new L3AcceptanceGuard();
    private final AutoFeedSwitchGate autoFeedSwitchGate = new AutoFeedSwitchGate();
    private double cysl=0, spsl=0, wcsl=0, wwcs=0;
    private final XialiaoState xialiaoState = new XialiaoState();
    private long updatetime = 0;

    private final WeightAcceptanceGate weightAcceptanceGate = new WeightAcceptanceGate();
    private final ShangliaoStabilityGate shangliaoStabilityGate = new ShangliaoStabilityGate();

    private volatile boolean iscyAll = false;
    protected boolean isAllComple = false;

    private ProcessingWeightDao processingWeightDao;
    private ScaleTrendDetector scaleTrendDetector;

    private String pendingPhase = "上料";

    private String lastRecordedMxid="";

    public void submitProcessingEnd()
    {

        // A null or empty current weight is sent as "close0", which parses to 0 rather than
        // falling back to weight_sc.
        String cWeight=currentWeight != null && !currentWeight.isEmpty()?currentWeight:"0";
        updateOrderStatus("close"+cWeight);
    }



    private void submitRlxlData(String cWeight)
    {
        if (xialiaoState.completed) return; // 下料已完成,丢弃残余重量
        // isAllComple latches true, so once all orders are complete this check is not repeated.
        if (!isAllComple) {
            iscyAll = isAllOrdersCompleted(false);
            if (!iscyAll) {
                return;   // 上料未全部完成,不进入下料
            }
            isAllComple = true;
        }
        // Pending feed data is flushed while still in the feed phase, before pendingPhase switches
        // to 下料.
        flushPendingShangliao();
        boolean firstXialiaoEntry = !xialiaoState.startAnchored;
        double fallStartWeight = scaleTrendDetector != null ? scaleTrendDetector.getFallStartWeight() : 0;
        // 记录进入下料前的峰值重量
        xialiaoState.peak = Math.max(xialiaoState.peak, Math.max(weight_sc, fallStartWeight));
        pendingPhase = "下料";
        // Only the exact string "close" is excluded. The start anchor is set once per
        // xialiaoState.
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
        // With Jumpamount 20 the threshold is 200. For example, base 850 and reading 600 give a
        // gap of 250, which qualifies.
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
            // With Jumpamount 20 the tolerance is 10, so "near" means within 10 of the chain head
            // or at most 10 absolute.
            final double d4eNearTol = Math.max(Jumpamount / 2.0, 2);
            boolean nearBaseline;
            if (firstProcessRecord != null) {
                nearBaseline = Math.abs(reading - firstProcessRecord.weight) <= d4eNearTol
                        || reading <= d4eNearTol;
            } else {
                // Without a chain head the reading must be at most max(Jumpamount*5, 50), which is
                // 100 for Jumpamount 20.
                nearBaseline = reading <= Math.max(Jumpamount * 5, 50);
            }
            if (nearBaseline) {
                // 读数回到链首附近时用记账增量反证:记账增量过大则不是真实去皮
                if (firstProcessRecord != null && Math.abs(reading - firstProcessRecord.weight) <= d4eNearTol) {
                    // Booked growth is wcsl above f93AcctBase, with a non-positive base treated as
                    // 0 and the result floored at 0. For example, wcsl 130 and base 50 give 80,
                    // which exceeds accTol 40 (Jumpamount 20), so a reading back at the chain head
                    // is not taken as a real tare.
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
                l3AcceptanceGuard.markAccepted();
                autoFeedSwitchGate.f93TareObscured = true;
                Log.w("BaseWeightFragment", "地磅清零/去皮检测: 基线重锚 " + oldBase + " -> " + updateweight
                        + " (gap=" + String.format("%.1f", gap) + ", 阈值=" + reAnchorTh + ")");
                return true;
            }
            // Returning false sends the reading down the normal path, where a negative delta is
            // ignored, so a drop is never booked.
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
     * The parameter shadows the field: plain updateweight is the incoming reading or "close…"
     * command, while this.updateweight is the stored baseline, kept as a two-decimal string.
     */
    private void updateOrderStatus(String updateweight)
    {
        // The phase is reset to 上料 on every call, before the dedupe check, so a dropped duplicate
        // still resets it.
        pendingPhase = "上料";
        VlcPlayerUtil.isDownInterval = false;
        posttime = DateUtil.formatNow("yyyy-MM-dd HH:mm:ss");

        // Close commands always bypass dedupe. A reading the gate reports as a duplicate is
        // dropped without touching any state below.
        if (!updateweight.startsWith("close")&&weightAcceptanceGate.checkDedupe(updateweight, System.currentTimeMillis()))
        {
            return;
        }

        updatetime = DateUtil.getCurrentTimestamp();
        if(!updateweight.startsWith("close")) {
            // Any non-close input must be numeric, because a NumberFormatException is not caught
            // here.
            double its_weight = Double.parseDouble(updateweight);
            // 地磅清零/去皮时先重锚基线,本拍不再记账
            if (reanchorShangliaoBaseline(its_weight)) {
                handleReanchorShangliao(its_weight);
                return;
            }
            // An empty baseline counts as 0, so the first reading's full value becomes the growth.
            double preWeight = this.updateweight.isEmpty() ? 0 : Double.parseDouble(this.updateweight);
            double cyl = its_weight - preWeight;
            // Falls and unchanged readings book nothing and leave the baseline where it was. Only
            // a reanchor or an L3 action 2 can lower it.
            if (cyl<=0) {
                return;
            }
            // L3 验收：1=单帧增量超限拒绝,2=持续高值重锚基线
            int l3Action = l3AcceptanceGuard.feedL3Reject(cyl, its_weight, preWeight,
                    Jumpamount, spsl);
            if (l3Action == 1) {
                Log.w("BaseWeightFragment", "L3 单帧增量超限拒绝: cyl=" + cyl + " 上界=" + l3AcceptanceGuard.lastSanityBound
                        + " reading=" + its_weight + " prev=" + preWeight);
                recordL3RejectedShangliaoWeight(its_weight);
                return;
            }
            if (l3Action == 2) {
                // Action 2 moves the baseline to the guard's anchored level without booking any
                // growth.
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
            // With no order or a non-positive weight, nothing is booked, but the baseline still
            // advances at the end of this branch.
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
                // The remaining amount may go negative on overfeed. For example, wwcs 30 and cyl
                // 45 give -15, and while the stability gate is pending this triggers the 200 beep.
                orderMap.put("djgs", (wwcs - cyl));
                orderMap.put("djgs_disp", (wwcs - cyl));
                if (shangliaoStabilityGate.pending && (wwcs - cyl) <= 0) {
                    startBeep(200);
                }
                // jgsl is written before wcsl is updated, so both end up holding the same new
                // cumulative.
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
                    // The first booked reading for a new mxid writes a start record at the
                    // previous baseline, and the reference takes the cumulative before this delta
                    // (wcsl - cyl). The reading itself is then stored as process.
                    String recType = taskMxid.equals(lastRecordedMxid) ? "process" : "start";
                    // 新明细的首条记录:先记上料起点再按 process 落库
                    if (recType.equals("start")) {
                        recordShangliaoStartIfNeeded(taskMxid, preWeight);
                        autoFeedSwitchGate.establishFirstReadReference(preWeight, wcsl - cyl);
                        recType = "process";
                    }
                    lastRecordedMxid = taskMxid;
                    Log.i("BaseWeightFragment", "DIAG6843 D7 落库: recType=" + recType
                            + " recId=" + insertProcessingRecord(taskMxid, Double.parseDouble(updateweight), recType)
                            + " lastRecordedMxid(后)=" + lastRecordedMxid);
                }
            }
            // This is the only place the normal path advances the baseline after a booked or
            // skipped delta.
            this.updateweight = updateweight;
        }
        else{
            Map<String, Object> orderMap =  MapSafeUtil.safeGet(processingOrders,selectedProcessingIndex);
            if (orderMap != null&&orderMap.size()>0&&updateweight.startsWith("close")) {
                // Close forces the detail to its planned amount (jgsl = spsl, remaining 0),
                // whatever was actually weighed.
                orderMap.put("djgs", 0);
                orderMap.put("jgsl", spsl);
                wcsl=spsl;
                wwcs=0;
                String taskMxid = MapSafeUtil.str(orderMap.get("mxid"));
                // close 后缀为完成时重量,缺失或无法解析时用当前重量
                double closeWeight = weight_sc;
                try {
                    // Strips the five-character "close" prefix. If the suffix is empty or
                    // unparsable, weight_sc is kept.
                    String rest = updateweight.substring(5);
                    if (!rest.isEmpty()) closeWeight = Double.parseDouble(rest);
                } catch (Exception ex) {
                    // keep fallback
                }
                // An extra process record is written only when the close weight is above the last
                // accepted weight, so the chain ends at the higher value.
                if (closeWeight > weight_sc) {
                    insertProcessingRecord(taskMxid, closeWeight, "process");
                    weight_sc = closeWeight;
                    l3AcceptanceGuard.markAccepted();
                    lastRecordedMxid = taskMxid;
                    Log.i("BaseWeightFragment", "手动完成补写PROCESS末条: weight=" + closeWeight);
                    Log.i("BaseWeightFragment", "DIAG6843 D9 close补写置lastRecordedMxid=" + lastRecordedMxid
                            + " mxidRec=" + taskMxid + " closeWeight=" + closeWeight);
                }
                // END is written once per rlid/mxid/phase. Without a DAO or rlid it is written on
                // every close.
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
                // The chain-head lookup uses the "上料" phase. When pendingMxid already has records,
                // lastRecordedMxid is preset to it so its next reading is stored as process;
                // otherwise the next reading opens a new start record.
                lastRecordedMxid = chainHasRecords && pendingMxid != null && !pendingMxid.isEmpty() ? pendingMxid : "";
                Log.i("BaseWeightFragment", "DIAG6843 D9 close条件清空: lastRecordedMxid=" + lastRecordedMxid
                        + " chainHasRecords=" + chainHasRecords + " pendingMxid=" + pendingMxid);
                flushFeed(taskMxid);
            }
        }

        tvDetailslwc.setText(String.format("%.2f",wcsl));
        notifyProcessingOrderChanged(selectedProcessingIndex, "djgs_sync");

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
                        // In weighing mode the countdown starts only if the gate reports more than
                        // half invested.
                        if (autoFeedSwitchGate.investedOverHalf(wcsl, currentWeightNum, spsl)) {
                            showTimerDialog();
                        } else {
                            Log.i("BaseWeightFragment", "fix#107 未过半禁止启动倒计时(容差分支): wcsl=" + String.format("%.2f", wcsl) + " cur=" + String.format("%.2f", currentWeightNum) + " spsl=" + String.format("%.2f", spsl));
                        }
                    }
                }
                double currentWeightNum = 0.0;
                try { currentWeightNum = Double.parseDouble(currentWeight); } catch (Exception ignore) {}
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
                // The whole order counts as done within tolerance or once the current feed target
                // cumulative is reached.
                iscyAll = wcsl >= spsl - cysl || wcsl >= autoFeedSwitchGate.getCurrentFeedTargetCumulative();
                // In weighing mode completion waits at the beep. The gate makes the beep sound
                // only on first entry, and the shorter value matches the "急促" log when djgs ≤ 0.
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
                // Forces the show-all list on and keeps the current selection highlighted.
                if (mCbShowAll != null && !mCbShowAll.isChecked()){
                    mCbShowAll.setChecked(true);
                    if (processingAdapter != null&&processingOrders.size()>0) {
                        processingAdapter.setSelectedPosition(selectedProcessingIndex);
                    }
                }
                // Pending feed data is flushed before completing or starting the countdown.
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
}
