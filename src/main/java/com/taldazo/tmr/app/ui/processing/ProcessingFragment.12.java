package com.taldazo.tmr.app.ui.processing;

import android.app.Dialog;
import android.content.res.Configuration;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;
import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.core.base.BaseWeightFragment;
import com.taldazo.tmr.app.core.utils.MapSafeUtil;
import com.taldazo.tmr.app.core.utils.TimerUtils;
import com.taldazo.tmr.app.core.utils.WeightClusterBuffer;
import com.taldazo.tmr.app.core.utils.WeightClusterUtil;
import java.util.ArrayList;
import java.util.Map;

/**
 * Fragment that runs the feed-processing countdown. While the timer runs, each tick records
 * confirmed weight rises as PROCESS records, restarts or cancels the countdown as the weight
 * changes, and at expiry writes an END record and switches to the next feed.
 */
public class ProcessingFragment extends BaseWeightFragment {

    // 加工订单列表
    private ArrayList<Map<String, Object>> processingOrders = new ArrayList<>();
    
    // 选中的加工订单索引
    int selectedProcessingIndex = 0;
    
    // 上次提交重量
    private String updateweight="";
    
    // 跳变判断重量
    private double min_jump_amount = 10;
    
    // 最小跳变时间（秒）
    int min_jump_time = 3;
    
    // 跳变阈值
    int Jumpamount = 20;
    
    // 上限校验、倒计时重置与自动切料的确认门
    private final L3AcceptanceGuard l3AcceptanceGuard = new L3AcceptanceGuard();
    private final CountdownConfirmGate countdownConfirmGate = new CountdownConfirmGate();
    private final AutoFeedSwitchGate autoFeedSwitchGate = new AutoFeedSwitchGate();
    // 投料与倒计时的重量簇追踪，容差至少 2.0
    private final WeightClusterBuffer weightClusterBuffer = new WeightClusterBuffer(Math.max(Jumpamount, 2.0));
    // 自动到点切料时确认的 END 重量
    private double autoSwitchConfirmedEndWeight = 0.0;
    /**
     * Highest weight recorded as PROCESS since the countdown started. It is seeded with the start
     * weight and only ever raised, and at expiry it caps the END weight.
     */
    private double countdownPeakWeight = 0.0;
    
    // 是否正在执行自动切料
    private boolean isAutoSwitching = false;
    
    // 倒计时启动标记（volatile 保证可见性）
    private volatile boolean countdownStarted = false;
    
    // 当前点进来的档次的重量
    private double cysl=0;
    
    // 计划数量
    private double spsl=0;
    
    // 已完成数量
    private double wcsl=0;
    
    // 未完成数量
    private double wwcs=0;
    
    // 累计完成
    private String ljsl="0.00";

    // LED 上次推送的秒数，同一秒内只推一次
    private int lastLedPushedSecond = -1;
    
    // F4 跳变确认门
    private final F4ConfirmGate f4ConfirmGate = new F4ConfirmGate();
    // 计时相关
    private Dialog timerDialog;
    private TextView tv_timer,tvTimerDisplay;
    private TimerUtils timerUtils;
    
    /**
     * 初始化计时器
     */
    private void initTimer() {
        // 初始化计时工具类
        timerUtils = new TimerUtils();
        
        // 初始化对话框
        timerDialog = new Dialog(requireContext());
        timerDialog.setContentView(R.layout.dialog_timer);
        // Not cancelable by back or an outside touch; only the close button or code hides it.
        timerDialog.setCancelable(false); // 不可取消
        timerDialog.setCanceledOnTouchOutside(false);
        
        // 设置对话框宽度：横屏 40%，竖屏 85%
        if (timerDialog.getWindow() != null) {
            timerDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            int orientation = getResources().getConfiguration().orientation;
            int percent = orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? 40
                    : 85;
            // Example: 1920 px wide in landscape gives a 768 px dialog.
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
                    // Example: 65432 ms gives 65 s, so "01:05:43"; the third field is hundredths
                    // of a second, not milliseconds.
                    int totalSecs = (int)(elapsedMillis / 1000);
                    int mins = totalSecs / 60;
                    int secs = totalSecs % 60;
                    int msPart = (int)((elapsedMillis % 1000) / 10);
                    String timeText = String.format("%02d:%02d:%02d", mins, secs, msPart);
                    if (tv_timer != null) tv_timer.setText(timeText);

                    // LED 每跨一秒推送一次
                    if (totalSecs != lastLedPushedSecond) {
                        // Pushes the LED once per whole second, not on every tick.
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
                    // An empty updateweight means nothing has been submitted yet and counts as
                    // baseline 0.
                    double lastSubmitted = updateweight.isEmpty() ? 0 : Double.parseDouble(updateweight);
                    double delta = cwVal - lastSubmitted;
                    if (delta > 0) {
                        // L3 上限拒绝：仅在已有提交基线(lastSubmitted>0)时生效
                        double l3MaxPerCycle = l3AcceptanceGuard.computeWeightSanityBound(Jumpamount, spsl);
                        // With no submitted baseline (0), the first rise is never checked against
                        // the bound, so a first large reading goes straight to the F4 gate.
                        if (lastSubmitted > 0 && delta >= l3MaxPerCycle) {
                            Log.w("BaseWeightFragment", "fix#116 上料倒计时F4尖峰拒绝: cyl=" + String.format("%.2f", delta)
                                    + " 上界=" + String.format("%.2f", l3MaxPerCycle)
                                    + " cwVal=" + String.format("%.2f", cwVal)
                                    + " lastSubmit=" + String.format("%.2f", lastSubmitted));
                            recordL3RejectedShangliaoWeight(cwVal);
                        } else {
                            // 倒计时投料也走 F4 确认门
                            int action = f4ConfirmGate.feed(cwVal, lastSubmitted, Jumpamount, false, System.currentTimeMillis(), getWeightFrameSeq());
                            // Only 4 and 0 write a record. Action 4 books the gate's confirmed
                            // value, which can differ from cwVal; action 0 books the raw reading.
                            // Codes 1, 2, 5 and 6 only log.
                            if (action == 4) {
                                // 跳变确认接受
                                committedProcessWeight = f4ConfirmGate.acceptedValue;
                                Log.i("BaseWeightFragment", "倒计时F4跳变确认接受: " + String.format("%.2f", committedProcessWeight)
                                        + " lastSubmit=" + String.format("%.2f", lastSubmitted));
                                insertProcessingRecord(pendingMxid, committedProcessWeight, "process");
                                countdownPeakWeight = Math.max(countdownPeakWeight, committedProcessWeight);
                                // The completed amount grows by the booked value minus the old
                                // baseline, and the unfinished amount never drops below 0.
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
                    // The display and the order map use the clustered value, so jitter inside the
                    // cluster does not flicker the remaining amount.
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
                    // Reset detection is fed the last committed weight, not the raw reading, so
                    // only rises that were booked can restart the countdown.
                    double lastSubForReset = updateweight.isEmpty() ? 0 : Double.parseDouble(updateweight);
                    countdownConfirmGate.feedCountdownWeight(lastSubForReset, 5);
                    weightClusterBuffer.feed(lastSubForReset);
                    if (countdownConfirmGate.isCountdownGenuineRise(5, Jumpamount, min_jump_amount)) {
                        // 2 秒防抖
                        long nowMs = System.currentTimeMillis();
                        // At most one restart every 2 s; a restart at t=10000 ms blocks the next
                        // until t=12000 ms.
                        if (nowMs - countdownConfirmGate.lastCountdownResetMs >= 2000) {
                            timerUtils.restart();
                            countdownConfirmGate.lastCountdownResetMs = nowMs;
                            countdownConfirmGate.countdownBaselineWeight = lastSubForReset;
                            // 重置后下一帧立即重新推送 LED
                            lastLedPushedSecond = -1;
                            Log.i("BaseWeightFragment", "fix#113 倒计时聚类窗(重置): " + WeightClusterUtil.describeCluster(
                                    new ArrayList<>(countdownConfirmGate.countdownWeights), clusterTolerance()));
                            Log.i("BaseWeightFragment", "倒计时重置(持续投料): 重量=" + String.format("%.2f", lastSubForReset) + " 基线同步→" + String.format("%.2f", lastSubForReset));
                            // Returning right after a restart skips the cancel and expiry checks
                            // for this tick, because totalSecs still holds the pre-restart count.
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
                    // A CANCEL closes the dialog and returns, so a cancelled countdown can never
                    // reach the expiry switch on the same tick.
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
                    // END uses the clustered reading, which is then capped by the peak below.
                    double expiryVal = clusteredOrRaw(finalWeight);
                    // END 重量不超过倒计时峰值与上次提交重量中的较大者；两者为 0 时不裁剪
                    double peak = countdownPeakWeight;
                    if (!updateweight.isEmpty()) {
                        try { peak = Math.max(peak, Double.parseDouble(updateweight)); } catch (Exception ignored) {}
                    }
                    // Example: peak 152.30 and reading 155.00 give END 152.30. With no PROCESS and
                    // an empty updateweight the peak stays 0 and nothing is clipped.
                    if (peak > 0 && expiryVal > peak) {
                        Log.w("BaseWeightFragment", "fix#112 到点END超记账上限裁剪: " + String.format("%.2f", expiryVal) + " -> " + String.format("%.2f", peak));
                        expiryVal = peak;
                    }
                    Log.i("BaseWeightFragment", "fix#113 §3 到点 expiryVal=" + String.format("%.2f", expiryVal) + " " + weightClusterBuffer.describeClusterTrace());
                    // When the gate refuses, no END is written and the completion booked so far is
                    // undone before the dialog closes.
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
                    // committedProcessWeight is set only on this same tick, so this skips END only
                    // when a PROCESS was just written at the same level. The 0.005 tolerance
                    // absorbs two-decimal rounding, e.g. 120.004 against 120.00.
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
                        // Locally the order is marked fully done: nothing remaining, unfinished 0,
                        // completed equal to the plan.
                        curOrder.put("djgs", 0.0);
                        curOrder.put("wwcs", 0.0);
                        curOrder.put("wcsl", spsl);
                    }
                    // 记录确认的 END 重量并标记自动切料
                    autoSwitchConfirmedEndWeight = 0;
                    try { autoSwitchConfirmedEndWeight = expiryVal; } catch (Exception ignored) {}
                    // Set before switchNext is called or posted, so it is already true when
                    // switchNext runs.
                    isAutoSwitching = true;
                    
                    // 切换到下一料
                    if (handler != null) {
                        // Through the handler, switchNext runs after this tick returns; without
                        // one it runs inline.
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
        // With fewer than two orders there can be no other feed.
        if (processingOrders == null || processingOrders.size() <= 1) return false;
        // A negative selected index is treated as 0, so order 0 is then skipped.
        int fromIdx = Math.max(selectedProcessingIndex, 0);
        for (int i = 0; i < processingOrders.size(); i++) {
            if (i == fromIdx) continue;
            Map<String, Object> o = processingOrders.get(i);
            // A feed counts only if its remaining djgs is greater than its cysl and jgzt equals
            // "0".
            if (!(MapSafeUtil.dbl(o.get("djgs")) <= MapSafeUtil.dbl(o.get("cysl")))
                    && MapSafeUtil.eq(o.get("jgzt"), "0")) return true;
        }
        return false;
    }

    /**
     * Starts the countdown only with orders present, another unprocessed feed waiting, no
     * countdown already started, and the dialog existing but not shown.
     */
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
            // A null or empty currentWeight counts as 0.
            try { initW = Double.parseDouble(currentWeight != null && !currentWeight.isEmpty() ? currentWeight : "0"); } catch (Exception ignored) {}
            // 起点重量取同簇值落库
            double clusterStart = clusteredOrRaw(initW);
            // The start weight is recorded as PROCESS before the timer starts and seeds the peak
            // used to cap END.
            insertProcessingRecord(pendingMxid, clusterStart, "process");
            Log.i("BaseWeightFragment", "倒计时启动落库启动重量: " + String.format("%.2f", clusterStart) + " " + weightClusterBuffer.describeClusterTrace());
            countdownPeakWeight = clusterStart;
            startCountdownTimer();
            // 记录倒计时启动锚点
            {
                double cw93 = 0;
                try { cw93 = Double.parseDouble(currentWeight); } catch (Exception ignored) {}
                // The anchor re-reads currentWeight instead of reusing initW.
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
}
