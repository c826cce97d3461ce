package com.taldazo.tmr.app.ui.processing;

import android.app.Dialog;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;
import com.taldazo.tmr.app.core.base.BaseWeightFragment;
import com.taldazo.tmr.app.core.thread.TaskManager;
import com.taldazo.tmr.app.core.utils.ImageRetryHelper;
import com.taldazo.tmr.app.core.utils.MapSafeUtil;
import com.taldazo.tmr.app.core.utils.TimerUtils;
import com.taldazo.tmr.app.core.utils.WeightClusterBuffer;
import com.taldazo.tmr.app.core.video.VlcPlayerUtil;
import java.util.ArrayList;
import java.util.Map;

public class ProcessingFragment extends BaseWeightFragment {

    private ArrayList<Map<String, Object>> processingOrders = new ArrayList<>();
    int selectedProcessingIndex = 0;
    private Handler videohandler = new Handler(Looper.getMainLooper());
    private String updateweight = "";

    private Dialog timerDialog;
    private TextView tvTimerDisplay;
    private TextView tv_timer;
    private TimerUtils timerUtils;
    private ToneGenerator countdownToneGenerator;
    private Handler countdownBeepHandler;
    private Runnable countdownBeepRunnable;
    private long currentBeepIntervalMs = 0;

    int Jumpamount = 20;
    private Dialog workOrderListDialog;

    private final L3AcceptanceGuard l3AcceptanceGuard = new L3AcceptanceGuard();

    private final CountdownConfirmGate countdownConfirmGate = new CountdownConfirmGate();

    private final AutoFeedSwitchGate autoFeedSwitchGate = new AutoFeedSwitchGate();

    /**
     * Built once from the field value, so with Jumpamount 20 the tolerance is 20. Later changes to
     * Jumpamount do not reach this buffer, only clusterTolerance().
     */
    private final WeightClusterBuffer weightClusterBuffer =
            new WeightClusterBuffer(Math.max(Jumpamount, 2.0));

    private double cysl = 0.0;
    private double spsl = 0.0;
    private double wcsl = 0.0;
    private double wwcs = 0.0;

    private int lastLedPushedSecond = -1;

    private final WeightAcceptanceGate weightAcceptanceGate =
            new WeightAcceptanceGate();

    private long shangliaoSessionStartMs = 0;

    private final F4ConfirmGate f4ConfirmGate = new F4ConfirmGate();

    private String lastRecordedMxid = "";

    private final ImageCaptureWindow imageCaptureWindow = new ImageCaptureWindow();

    private void startCountdownTimer() {
        // Guards against a second start while a countdown runs. hideTimerDialog clears the flag,
        // so only that method re-arms it.
        if (countdownStarted) {
            android.util.Log.i("BaseWeightFragment", "startCountdownTimer: 倒计时已启动，跳过重复调用");
            return;
        }
        // The baseline is taken only when the dialog is not showing. The beep below starts in
        // either case.
        if (timerDialog != null && !timerDialog.isShowing()) {
            double endWei = 0;
            try {
                endWei = Double.parseDouble(
                        (currentWeight != null && !currentWeight.isEmpty()) ? currentWeight : "0");
            } catch (Exception ignored) {}
            // A clustered weight above 0 wins over the raw reading. Example: clustered 0 and
            // reading 152.5 gives 152.5.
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
        startBeep();
    }

    private void startBeep() {
        startBeep(500);
    }

    /**
     * Calling again with the interval already running returns early so the beep rhythm is not
     * restarted. A different interval tears the old generator down and rebuilds it.
     */
    private void startBeep(long intervalMs) {
        if (countdownToneGenerator != null && countdownBeepHandler != null
                && currentBeepIntervalMs == intervalMs) {
            return;
        }
        stopBeep();
        try {
            // If the ToneGenerator cannot be created, the countdown runs silently. stopBeep has
            // already cleared the state, so a later call tries again.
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
                    // The runnable reposts itself after each 200 ms tone. It ends only when
                    // stopBeep removes it or nulls the handler.
                    countdownBeepHandler.postDelayed(this, intervalMs);
                }
            }
        };
        // A delay of 0 makes the first beep sound at once rather than after one interval.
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
        // Resetting to 0 means the next startBeep never matches the early-return check and always
        // creates a new generator.
        currentBeepIntervalMs = 0;
    }

    private void resetSessionWeightState() {
        weightAcceptanceGate.clearCluster();
        l3AcceptanceGuard.reset();
        resetBigDeltaWindow();
        // Each new feeding session gets a fresh start time alongside the cleared gates.
        shangliaoSessionStartMs = System.currentTimeMillis();
        resetF4Confirm();
        weightClusterBuffer.reset();
    }

    private void resetWeightFrameSession() {
        resetWeightFrameGate();
        weightAcceptanceGate.clearDedup();
    }

    private void resetF4Confirm() {
        f4ConfirmGate.reset();
    }

    private void undoSpuriousCompletion() {
        Map<String, Object> order = MapSafeUtil.safeGet(processingOrders, selectedProcessingIndex);
        if (order != null) {
            // The order's progress is rolled back to the committed wwcs/wcsl totals before the
            // views are refreshed.
            order.put("djgs", wwcs);
            order.put("djgs_disp", wwcs);
            order.put("jgsl", wcsl);
        }
        // Clearing lastRecordedMxid means the same detail id is no longer treated as already
        // recorded.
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

    private double autoSwitchConfirmedEndWeight = 0.0;
    private double countdownPeakWeight = 0.0;

    private boolean isAutoSwitching = false;

    /**
     * Volatile because the flag may be read from the weight-reading path off the main thread.
     */
    private volatile boolean countdownStarted = false;

    private void hideTimerDialog() {
        // Cleared first so a later startCountdownTimer is not blocked if any step below throws.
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
        return Math.max(Jumpamount, 2.0);
    }

    private double clusteredOrRaw(double readWeight) {
        double c = weightClusterBuffer.clustered();
        return c > 0 ? c : readWeight;
    }

    /**
     * Any doubt lets the switch through: a tare/re-anchor exemption, no physical reference yet, or
     * an exception.
     */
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
                // An unparseable reading becomes 0. This makes physicalDelta negative, so the
                // check will usually block.
                readWei = Double.parseDouble(this.currentWeight);
            } catch (Exception e) {
                readWei = 0.0;
            }
            double amountDelta   = wcsl - autoFeedSwitchGate.f93AcctBase;
            double physicalDelta = readWei - autoFeedSwitchGate.f93PhysRef;
            double tol = Math.max(cysl, Math.max(Jumpamount, 2.0));
            // The check passes when the booked amount exceeds the scale increase by no more than
            // tol. Example: wcsl 500, f93AcctBase 100 gives 400; reading 380, f93PhysRef 20 gives
            // 360; gap 40 against tol max(30, 20) = 30 blocks. The log clamps the gap at 0, but
            // the decision uses the raw gap, so a negative gap always passes.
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
            // lastWeight becomes the change since updateweight. With updateweight empty it equals
            // the full current reading. If either parse fails, it stays 0.
            lastWeight = current - lastWeight;
        } catch (Exception ignored) { }

        if (autoFeedSwitchGate.shouldStartCountdown(
                wcsl, wwcs, spsl, cysl, lastWeight, readWeight)) {
            return true;
        }

        // undoSpuriousCompletion already calls hideTimerDialog; the second call only repeats
        // idempotent resets.
        undoSpuriousCompletion();
        hideTimerDialog();
        return false;
    }

    private void showRlDialog(String rlid) {
        if (timerDialog != null && !timerDialog.isShowing()) {
            tvTimerDisplay.setText(rlid);
            timerDialog.show();
        }
    }

    @Override
    protected void closeWeight() {
        if (timerUtils != null) timerUtils.stop();
        stopBeep();
        if (timerDialog != null && timerDialog.isShowing()) {
            timerDialog.dismiss();
        }
        stopHttpImageDisplay();
        // Reading is stopped before the handlers and connections are torn down, so no new reads
        // are scheduled while they close.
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
            // The executor is shut down only in TCP mode; the Bluetooth path releases just its
            // scale service.
            if (executor != null) {
                executor.shutdownNow();
                executor = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        retryPendingImagesIfOnline();
        try {
            // Upload errors are logged and never break resuming the fragment.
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
        if (!isHttpImageMode() || playerUtil == null || currentUser == null) return;

        if (!isNetworkAvailable()) {
            return;
        }

        // The key is read on the calling thread before the background task, so the task does not
        // touch currentUser later.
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
        VlcPlayerUtil.isDownInterval = false;
        // Pending records are flushed before cleanup releases the resources they may need.
        close();
        cleanupResources();
        super.onDestroyView();
    }

    @Override
    protected void exitApp() {
        super.exitApp();
    }

    public void close(){
        flushPendingShangliao();
        flushXialiaoRecords();
    }

    @Override
    protected void cleanupResources() {
        super.cleanupResources();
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
            // A null token removes every pending callback and message on this handler, not only
            // image refresh.
            videohandler.removeCallbacksAndMessages(null);
        }
    }

}
