package com.taldazo.tmr.app.ui.processing;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import com.taldazo.tmr.app.core.base.BaseWeightFragment;
import com.taldazo.tmr.app.core.utils.MapSafeUtil;
import com.taldazo.tmr.app.core.utils.NumberUtil;
import com.taldazo.tmr.app.core.utils.ProcessingRecordUtil;
import com.taldazo.tmr.app.core.utils.ScaleTrendDetector;
import com.taldazo.tmr.app.core.utils.TimerUtils;
import com.taldazo.tmr.app.core.utils.WeightClusterBuffer;
import com.taldazo.tmr.app.data.db.ProcessingWeightDao;
import java.util.ArrayList;
import java.util.Map;

public class ProcessingFragment extends BaseWeightFragment {

    //工单
    private ArrayList<Map<String,Object>> workOrders = new ArrayList<Map<String,Object>>();
    //加工任务
    private ArrayList<Map<String,Object>> processingOrders = new ArrayList<Map<String,Object>>();
    //全部加工任务
    private ArrayList<Map<String,Object>> mAllProcessingOrders = new ArrayList<Map<String,Object>>();
    //选中的工单
    private Map<String,Object> selectedWorkOrder;

    int selectedProcessingIndex = 0;
    private TextView ordertitle;
    private CheckBox mCbShowAll;
    private  String rlzt;//任务执行状态
    private String updateweight="";

    private double min_jump_amount = 10.0;
    int Jumpamount = 20;

    private final L3AcceptanceGuard l3AcceptanceGuard = new L3AcceptanceGuard();

    private final BigDeltaWindow bigDeltaWindow = new BigDeltaWindow();

    /**
     * Field initialisers run in declaration order, so this reads Jumpamount as 20 and the
     * tolerance is fixed at 20.0. Later changes to Jumpamount do not reach the buffer.
     */
    private final WeightClusterBuffer weightClusterBuffer =
            new WeightClusterBuffer(Math.max(Jumpamount, 2.0));
    private final CountdownConfirmGate countdownConfirmGate = new CountdownConfirmGate();
    private final AutoFeedSwitchGate autoFeedSwitchGate = new AutoFeedSwitchGate();
    private volatile boolean countdownStarted = false;

    private double cysl = 0.0;
    // 理论上料数量
    private double spsl = 0.0;
    private double wcsl = 0.0;
    private double wwcs = 0.0;

    private final XialiaoState xialiaoState = new XialiaoState();


    private ScaleTrendDetector scaleTrendDetector;

    private String ljsl = "0.00" ;

    private boolean trendFallConfirmed = false;

    private final WeightAcceptanceGate weightAcceptanceGate = new WeightAcceptanceGate();

    private final ShangliaoStabilityGate shangliaoStabilityGate = new ShangliaoStabilityGate();


    private TextView vDetailwwc;

    private final F4ConfirmGate f4ConfirmGate = new F4ConfirmGate();

    private final MixingCountdownGate mixingCountdownGate = new MixingCountdownGate();
    private ProcessingWeightDao processingWeightDao;

    private Button btnNextFeed;
    private TimerUtils timerUtils;
    private volatile boolean iscyAll = false;

    protected boolean isAllComple = false;
    private String pendingPhase = "上料";

    @Override
    protected void updateWeightDisplay(String value) {
        // Returns before storing the value, so currentWeight keeps the previous reading while
        // there are no processing orders.
        if(processingOrders==null||processingOrders.size()==0){
            return;
        }
        currentWeight = value;
        if (tvWeight != null && NumberUtil.isNumeric(currentWeight)) {
            {   //实时更新
                tvDetailbc.setText(currentWeight);
                // Every numeric frame reaches the cluster buffer before any early return,
                // including frames later rejected.
                try{
                    weightClusterBuffer.feed(Double.parseDouble(currentWeight)) ;
                }catch (Exception ignored){}
                // After unloading completes, only the raw value and the finished LED text are
                // shown. No gate or submit runs.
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
                // During the mixing countdown, any frame not classified as 1 is logged as rejected
                // and ends here. A reading that fails to parse is treated as 0.
                if (mixingCountdownGate.active) {
                    double w;
                    try { w = Double.parseDouble(currentWeight); } catch (Exception e) { w = 0; }
                    int mixClass = mixingCountdownGate.classifyFrame(w, Jumpamount);
                    if (mixClass != 1) {
                        try { recordRejectedMixingWeight(w); } catch (Exception ignore) {}
                        return;
                    }
                    // Only the first class-1 frame switches to unloading. Later ones leave the
                    // flags as they are.
                    if (!xialiaoState.started) {
                        Log.i("BaseWeightFragment",
                                "搅拌期间重量显著下降(" + String.format("%.2f", mixingCountdownGate.startWeight)
                                        + " → " + String.format("%.2f", w) + "), 转下料状态");
                        xialiaoState.started = true;
                        xialiaoState.waitingDisplay = true;
                    }
                }
                double weight = Double.parseDouble(value);
                boolean wwcsflg = isAllOrdersCompleted(false);
                {

                    Boolean allOrdersBox = wwcsflg;

                    // Every frame ends here while the timer runs or countdownStarted is set.
                    // Nothing below sees those frames.
                    if (timerUtils != null && (timerUtils.isRunning()||countdownStarted)) {
                        return;
                    }
                    double cumulativeWeight = this.wcsl;
                    double expected = this.spsl;
                    boolean pumpStopReached;
                    // Near-target test. With spsl 500, cysl 0 and Jumpamount 20, a wcsl of 480
                    // already counts, because 480 + 20 >= 500.
                    if(cumulativeWeight>=expected-cysl||cumulativeWeight+Jumpamount>=expected){
                        pumpStopReached = true;
                    }else{
                        pumpStopReached = false;
                    }
                    // Big-jump screening applies only while still loading with something left to
                    // load and the target not yet in reach.
                    if (!isAllComple && !allOrdersBox && wwcs > 0.0 && "上料".equals(pendingPhase)  && !pumpStopReached) {
                        double newW = Math.max(0.0, weight);
                        // An empty updateweight means no submitted baseline, so the jump is
                        // measured from 0.
                        double prevW = (updateweight != null && !updateweight.isEmpty())
                                ? Double.parseDouble(updateweight) : 0.0;

                        if (bigDeltaWindow.bigDeltaConfirming) {
                            // While a confirmation window is open, the window alone decides. A
                            // false result drops this frame.
                            if (!feedBigDeltaWindow(newW)) {
                                return;
                            }

                        } else {
                            // 跳变过大时先开窗确认，不直接接受
                            double delta = Math.abs(newW - prevW);
                            // Example: prevW 100, newW 400, wcsl 100, spsl 500 gives delta 300,
                            // and 400 < 500 is not accumulated. The window opens only if delta
                            // exceeds wwcs.
                            boolean accumulated = (wcsl + delta) >= spsl;
                            double sanityBound = l3AcceptanceGuard.computeWeightSanityBound(Jumpamount, spsl);
                            boolean exceedsSanityBound = !accumulated ? false : delta >= sanityBound;
                            boolean impossibleDelta = delta > wwcs;
                            // A jump that would reach the target is held as a bounce only when it
                            // is at least the sanity bound and a previous weight exists. From a
                            // zero baseline it passes.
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
                    // An empty reading counts as 0, and negative readings are clamped to 0.
                    double currentWeightvlue = Math.max(0.0, Double.parseDouble(currentWeight.isEmpty() ? "0" : currentWeight));
                    // From here on the gate's output replaces the raw reading. Re-anchoring above
                    // and lostWeight below still use the raw value.
                    currentWeightvlue = weightAcceptanceGate.feedCluster(currentWeightvlue, spsl, Jumpamount, isAllComple, iscyAll, pendingPhase);

                    {
                        double displayLogicValue;
                        if (timerUtils != null && timerUtils.isRunning()) {
                            displayLogicValue = clusteredOrRaw(currentWeightvlue);
                        } else {
                            displayLogicValue = currentWeightvlue;
                        }
                        // While the stability gate is pending, the remaining weight keeps showing
                        // instead of the status text.
                        if ((isAllComple || allOrdersBox) && !shangliaoStabilityGate.pending) {
                            rlzt = "上料完成";
                            // Status comes from the selected row first, then from
                            // selectedWorkOrder. With neither, it stays "上料完成".
                            Map<String, Object> selectedOrder = MapSafeUtil.safeGet(workOrders, selectedWorkOrderIndex);
                            if (selectedOrder != null) {
                                rlzt = MapSafeUtil.str(selectedOrder.get("rlzt"));
                            } else if (selectedWorkOrder != null && selectedWorkOrder.size() > 0) {
                                rlzt = MapSafeUtil.str(selectedWorkOrder.get("rlzt"));
                            }
                            // This runs before the started check. A stored "下料中" therefore shows
                            // as "下料等待", because the check below only converts "搅拌中", "" and
                            // "上料完成".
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
                            // The waiting flag overrides every status chosen above.
                            if (xialiaoState.waitingDisplay) {
                                rlzt = "下料等待";
                            }
                            tvWeight.setText(rlzt);
                            tvDetailnsmc.setText(ordertitle.getText().toString().trim());
                            if (selectedOrder != null) {
                                double jhsl = MapSafeUtil.dbl(selectedOrder.get("jhsl"));
                                tvDetailrw.setText(String.format("%.2f", jhsl));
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
                            // Example: weight_sc 800 and a reading of 150 show 650.
                            double lostWeight = weight_sc - Double.parseDouble(currentWeight.isEmpty() ? "0" : currentWeight);
                            tvDetailslwc.setText(String.format("%.2f", lostWeight));
                            double currentKg = Double.parseDouble(currentWeight.isEmpty() ? "0" : currentWeight);
                            vdetailwc.setVisibility(View.GONE);
                            if (mCbShowAll != null && !mCbShowAll.isChecked()) {
                                mCbShowAll.setChecked(true);
                            }
                            if (!xialiaoState.started) {
                                // Before unloading has started, a reading at or below 50 sends the
                                // finished LED text with priority.
                                if (currentKg <= 50) {
                                    LedENDPriority(currentWeight, "下料完成", ordertitle.getText().toString().trim());
                                } else {
                                    LedEND(value, tvWeight.getText().toString().trim(), ordertitle.getText().toString().trim());
                                }
                            } else if (!xialiaoState.completed) {
                                LedEND(value, tvWeight.getText().toString().trim(), ordertitle.getText().toString().trim());
                            }
                        } else {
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
                            // Peak tracking runs only while the phase is still "上料" after loading
                            // is complete or iscyAll is set.
                            if ((isAllComple||iscyAll)&&"上料".equals(pendingPhase)){
                                xialiaoState.feedPeakWeight(currentWeightvlue, clusterTolerance(), 5);
                            }
                            if (scaleTrendDetector != null) {
                                scaleTrendDetector.feed(currentWeightvlue);
                            }

                            // Result 2 completes loading and opens the mixing countdown, then ends
                            // the frame. Result 1 completes loading but lets the frame continue.
                            // lastReading is updated only when the result is not 2.
                            if (shangliaoStabilityGate.pending) {
                                int stabResult = shangliaoStabilityGate.feed(currentWeightvlue, Jumpamount, 5);
                                if (stabResult == 2) {
                                    completeAllShangliao();
                                    Map<String, Object> mixCdOrder = MapSafeUtil.safeGet(workOrders, selectedWorkOrderIndex);
                                    if (mixCdOrder != null) {
                                        // The cast truncates, so 90.7 s becomes 90. Zero or a
                                        // negative value falls back to 5 s.
                                        int jgscSec = (int) MapSafeUtil.dbl(mixCdOrder.get("jgsc"));
                                        if (jgscSec > 0) {
                                            showMixingCountdownDialog(jgscSec);
                                        } else {
                                            showMixingCountdownDialog(5);
                                        }
                                    } else {
                                        xialiaoState.started = true;
                                        xialiaoState.waitingDisplay = true;
                                        tvWeight.setText("下料等待");
                                    }
                                    return;
                                }
                                shangliaoStabilityGate.lastReading = currentWeightvlue;
                                double remainingDisplay = computeRemainingDisplay(displayLogicValue);
                                tvWeight.setText(String.format("%.2f", remainingDisplay));
                                if (stabResult == 1) {
                                    completeAllShangliao();
                                }
                            }
                            // The remaining weight, wcsl and wwcs are copied into the selected
                            // processing row so its view stays in step.
                            if (!isAllComple) {
                                double remainingDisplay = computeRemainingDisplay(displayLogicValue);
                                Map<String, Object> detailOrder = MapSafeUtil.safeGet(processingOrders, selectedProcessingIndex);
                                if (detailOrder != null) {
                                    detailOrder.put("djgs_disp", remainingDisplay);
                                    detailOrder.put("wcsl", wcsl);
                                    detailOrder.put("wwcs", wwcs);
                                    notifyProcessingOrderChanged(selectedProcessingIndex, "djgs_sync");
                                }
                                // Skipped when all orders are done, so the status text set earlier
                                // in this frame is not overwritten.
                                if (!allOrdersBox) {
                                    tvWeight.setText(String.format("%.2f", remainingDisplay));
                                    Ledpush(tvWeight.getText().toString().trim(), ljsl);
                                }
                            }
                            Map<String, Object> rowOrder = MapSafeUtil.safeGet(workOrders, selectedWorkOrderIndex);
                            // This block runs unless the selected row's rlzt is "待撒料". An empty
                            // work-order list or a missing row also lets the frame through.
                            if (workOrders != null && (workOrders == null || workOrders.size() != 0) && (workOrders.size() <= 0 || rowOrder == null || !MapSafeUtil.eq(rowOrder.get("rlzt"), "待撒料"))) {
                                // Readings of 0.5 or less are handled as an empty scale in the
                                // else branch.
                                if (currentWeightvlue > 0.5) {
                                    String reg = updateweight.isEmpty() ? "0" : updateweight;
                                    double previousWeight = Double.parseDouble(reg);
                                    if (!isAllComple && (currentWeightvlue - previousWeight > 0)) {
                                        // With Jumpamount 20, a rise of more than 20 over the last
                                        // submitted weight counts as a jump. Smaller rises are
                                        // submitted directly.
                                        boolean jumpChange = currentWeightvlue - previousWeight > Math.max(Jumpamount, 2.0);

                                        if ("上料".equals(pendingPhase)&& jumpChange) {
                                            // Measure against PhysRef only when it is positive;
                                            // otherwise use the raw reading. expectedR22 holds
                                            // when the tare is not obscured and the reading is
                                            // within max(cysl, 1) of spsl. For example, spsl 500
                                            // and cysl 0 need r22 >= 499.
                                            double r22 = autoFeedSwitchGate.PhysRef > 0.0?(currentWeightvlue - autoFeedSwitchGate.PhysRef):currentWeightvlue;
                                            boolean expectedR22 = !autoFeedSwitchGate.TareObscured && (r22 >= (spsl - Math.max(cysl, 1.0)));
                                            // F4 results: 1 means a new jump candidate is waiting
                                            // for a second frame at the same level. 2, 3 and 5
                                            // drop the frame. 4 submits the confirmed level
                                            // instead of the current reading. 6 discards the
                                            // candidate and falls through to the ordinary submit
                                            // below.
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
                                                    // Countdown resets are throttled to one every 2000
                                                    // ms. The baseline moves only when a reset actually
                                                    // happens.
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
                                            // A rise outside loading, or one below the jump size,
                                            // clears any pending F4 candidate.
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
                                            // The baseline advances only while loading is
                                            // unfinished and short of spsl.
                                            if (!isAllComple && wwcs > 0.0 && wcsl < spsl) {
                                                updateweight = String.format("%.2f", currentWeightvlue);
                                            }
                                            if (!isAllComple) recordRejectedXialiaoWeight(currentWeightvlue);
                                            return;
                                        }
                                        // Without a submitted baseline, previous is set just above
                                        // the reading so the fall test below cannot fire.
                                        if (updateweight.isEmpty()) {
                                            previousWeight = currentWeightvlue + 0.01;
                                        }
                                        tvDetailnsmc.setText(ordertitle.getText().toString().trim());
                                        Map<String, Object> selectedOrder1 = MapSafeUtil.safeLast(mAllProcessingOrders);
                                        if (selectedOrder1 != null) {
                                            tvDetailslmc.setText(MapSafeUtil.str(selectedOrder1.get("jgzs")));
                                        }
                                        // Only a fall larger than max(Jumpamount, 2) is submitted
                                        // as an unloading reading.
                                        if (previousWeight - currentWeightvlue > Math.max(Jumpamount, 2.0)) {
                                            submitRlxlData(String.format("%.2f", currentWeightvlue));
                                        }

                                        // Auto-close needs five consecutive frames at or below 20%
                                        // of the peak, each within max(Jumpamount/2, 2) of the
                                        // last. For example, peak 1000 and Jumpamount 20 require
                                        // readings at or below 200 staying within 10. lastReading
                                        // is tracked only inside that low region.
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
                                        if ( !isAllComple && !iscyAll && "上料".equals(pendingPhase) && currentWeightvlue > 0) {
                                            double stripRef = updateweight.isEmpty() ? 0.0
                                                    : Double.parseDouble(updateweight);
                                            // Result 1 re-anchors the submitted baseline and
                                            // weight_sc to the guard's anchored level and marks
                                            // the tare as obscured.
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
                                        // Every frame reaching this branch is recorded as
                                        // rejected, including one that just re-anchored.
                                        recordRejectedShangliaoWeight(currentWeightvlue);
                                    }
                                } else {
                                    // 秤近乎清空时，下料阶段提交读数并判断是否可自动关闭
                                    if (isAllComple) {
                                        boolean isXialiaoPhase = "下料".equals(pendingPhase);
                                        // Unloading readings are submitted only in the "下料" phase.
                                        // Closing then depends on that phase, on any unuploaded
                                        // unloading rows for pendingrlid, and on the confirmed
                                        // falling trend.
                                        boolean hasUnuploaded = processingWeightDao != null && pendingrlid != null && !pendingrlid.isEmpty()
                                                && !processingWeightDao.getUnuploadedByRlidAndPhase(pendingrlid, "下料").isEmpty();
                                        if (isXialiaoPhase) {
                                            submitRlxlData(String.format("%.2f", currentWeightvlue));
                                        }
                                        if (ProcessingRecordUtil.canAutoClose(isXialiaoPhase, hasUnuploaded, trendFallConfirmed)) {
                                            submitRlxlData("close");
                                        }
                                    }
                                    // Near-empty frames end here, so they are not logged as weight
                                    // updates.
                                    return;
                                }
                                Log.i("BaseWeightFragment", "重量更新: " + currentWeightvlue);
                            } else if (workOrders != null && workOrders.size() > 0) {
                                // rowOrder is non-null here. The outer test fails on a non-empty
                                // list only when a row exists and its rlzt is "待撒料".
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

}
