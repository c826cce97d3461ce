package com.taldazo.tmr.app.ui.processing;

import android.app.Dialog;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import com.google.gson.Gson;
import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.api.TmrApiService;
import com.taldazo.tmr.app.core.base.BaseWeightFragment;
import com.taldazo.tmr.app.core.http.HttpUtil;
import com.taldazo.tmr.app.core.thread.TaskManager;
import com.taldazo.tmr.app.core.utils.DateUtil;
import com.taldazo.tmr.app.core.utils.ImageRetryHelper;
import com.taldazo.tmr.app.core.utils.MapSafeUtil;
import com.taldazo.tmr.app.data.db.ProcessingWeightDao;
import com.taldazo.tmr.app.data.db.ProcessingWeightRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessingFragment extends BaseWeightFragment {

    private TextView ordertitle;
    private ProcessingWeightDao processingWeightDao;
    private ArrayList<Map<String, Object>> workOrders = new ArrayList<>();
    private ArrayList<Map<String, Object>> processingOrders = new ArrayList<>();
    int selectedProcessingIndex = 0;

    /**
     * 0 selects single-camera capture; 1, the default, is dual-camera.
     */
    private int isImageOne = 1; // 默认为双摄
    private final XialiaoState xialiaoState = new XialiaoState();
    private int lastLedPushedSecond = -1;
    private final MixingCountdownGate mixingCountdownGate = new MixingCountdownGate();
    private CountDownTimer mixingCountdownTimer = null;
    private Dialog mixingDialog = null;
    private TextView tvMixingCountdown = null;
    private TextView tvMixingInfo = null;
    private TextView tvMixingError = null;
    protected boolean isAllComple = false;
    private final ImageCaptureWindow imageCaptureWindow = new ImageCaptureWindow();
    private boolean imageUploadDeferred = false;
    private boolean xialiaoImageUploaderRunning = false;

    // ========================================
    // 下料图片采图窗口（ImageCaptureWindow 开关）
    // ========================================

    private boolean isXialiaoWorkOrder(Map<String, Object> workOrder) {
        // A null order counts as not unloading.
        if (workOrder == null) return false;
        String rlzt = MapSafeUtil.str(workOrder.get("rlzt"));
        return "下料中".equals(rlzt) || "下料完成".equals(rlzt);
    }

    /**
     * 打开采图窗口（1Hz 自动抓拍）
     */
    private void openCaptureWindow() {
        // Opening is idempotent and happens only in HTTP image mode and before all orders are
        // complete.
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
        long epoch = imageCaptureWindow.epoch;
        // 停止周期性抓拍
        if (playerUtil != null) {
            playerUtil.stopPeriodicCapture();
        }
        Log.i("BaseWeightFragment", "图片抓取窗口关闭");
        String keym = currentUser != null ? currentUser.getKey() : "";
        // Deferred upload is requested only when a non-empty user key exists, since no upload can
        // run without it.
        if (keym != null && !keym.isEmpty()) {
            imageUploadDeferred = true;
        }
        // 30s后清理未标记图片
        handler.postDelayed(() -> {
            // Cleanup runs only if the window still accepts the epoch captured at close, so a
            // delayed task from an earlier session cannot delete images of a later one.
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
        // The running flag keeps a second call from starting a parallel 5 s loop; keym is read
        // once here and reused by every pass.
        xialiaoImageUploaderRunning = true;
        Runnable uploadTask = new Runnable() {
            @Override
            public void run() {
                if (!xialiaoImageUploaderRunning) {
                    return;
                }
                // When uploads are blocked the loop stops for good; it starts again only through a
                // new call to this method.
                if (ImageRetryHelper.isUploadBlocked()) {
                    Log.w("BaseWeightFragment", "图片上传已熔断，下料闲时补传循环停止");
                    xialiaoImageUploaderRunning = false;
                    return;
                }
                // The final pass uploads once more when unloading has finished or deferral was
                // cleared, then ends the loop instead of rescheduling.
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
        // Runs on the handler so the checks and the window change happen in one place; a detached
        // fragment, finished orders or an order already unloading keep the window closed.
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
            // While uploads are blocked, the images are marked instead of sent so they survive
            // cleanup and can be retried later.
            Log.w("BaseWeightFragment", "图片上传已熔断，直传跳过并标记保活: mxid=" + mxid + " jgsj=" + jgsj);
            markDirectUploadImagesFailed(rlrq, mxid, jgsj);
            return;
        }

        String url = TmrApiService.getBaseUrl() + "/tmr.ashx";

        // 取本 slot 的 latest 帧
        String jgxpB64;
        String xp01B64 = null;
        String xp02B64 = null;
        // 0 means single camera; any other value uses the dual-camera mapping below.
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
        // The main image field is always sent, empty if no frame was found; xp01 and xp02 are
        // omitted when missing.
        body.put("jgxp", jgxpB64 != null ? jgxpB64 : "");
        if (xp01B64 != null) body.put("xp01", xp01B64);
        if (xp02B64 != null) body.put("xp02", xp02B64);
        String json = new Gson().toJson(body);

        HttpUtil.getInstance().postAsync(url, json, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(String result) {
                // Unmarked local images are removed only after a successful upload; marked ones
                // are then retried.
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
        // Renames the latest images of cameras 2, 1 and 0 for this jgsj with the upload fields, so
        // the retry pass can resend them.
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
            // End records and records without mxid have no image slot and are skipped.
            if (r == null || "end".equals(r.recordType)) continue;
            if (r.mxid == null || r.mxid.isEmpty()) continue;
            // jgsj is the record time to the second, the key under which the latest image of each
            // camera is looked up.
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
        // Files already marked are left alone so they are not renamed twice.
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
        // With no order after the current one the LED shows "无".
        Map<String, Object> nextOrder = MapSafeUtil.safeGet(processingOrders, selectedProcessingIndex + 1);
        if (nextOrder != null) {
            String spmc = MapSafeUtil.str(nextOrder.get("spmc"));
            if (!MapSafeUtil.str(nextOrder.get("jgzt")).equals("0")) {
                // If the next order is not pending (jgzt other than "0"), the scan starts at the
                // current index and takes the first pending order with djgs above 0; if none is
                // found, the next order's own name is kept.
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
        Map<String, Object> nextOrder = MapSafeUtil.safeGet(processingOrders, selectedProcessingIndex + 1);
        if (nextOrder != null) {
            String djgs = MapSafeUtil.str(nextOrder.get("djgs"));
            if (!MapSafeUtil.str(nextOrder.get("jgzt")).equals("0")) {
                // Same scan as getLedNextLabel, so label and quantity always name the same order.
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
        mixingDialog = new Dialog(requireContext(),
                android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        mixingDialog.setContentView(R.layout.dialog_mixing_countdown);
        // The dialog cannot be dismissed by back or an outside tap; the force button is the only
        // way out while the countdown runs.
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
        // Zero or negative durations open no dialog and start no timer.
        if (countdownSeconds <= 0) return;

        // 解析当前重量
        double rejectedGross = 0;
        try {
            // If currentWeight does not parse, the gate starts from a gross of 0.
            rejectedGross = Double.parseDouble(currentWeight);
        } catch (Exception ignored) {}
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
                    // Scales the font so the info line fills the countdown width: at a 600 px
                    // countdown, 300 px of text at 20 px becomes 40 px. It is posted so it runs
                    // after layout, when getWidth is no longer 0.
                    float sz = tvMixingInfo.getTextSize() * containerW / textW;
                    tvMixingInfo.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, sz);
                });
            }
        }

        if (mixingCountdownTimer != null) {
            mixingCountdownTimer.cancel();
        }
        // Cancelling any running timer first keeps one countdown alive; a second call while the
        // dialog is showing only restarts the timer and leaves the dialog text as it was.
        mixingCountdownTimer = new CountDownTimer(countdownSeconds * 1000L, 1000) {
            private boolean mixingBeepPlayed = false;

            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds are floored, so 9500 ms left shows and pushes 9.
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
        // Cancelling shares the same guard as finishMixingCountdown but pushes no LED status; the
        // button handler closes the screen afterwards.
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
        // The active check makes repeat calls no-ops, so a manual finish racing onFinish pushes
        // the LED and closes only once.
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
                // Unloading is treated as started when mixing runs out before any unloading was
                // seen, and the display switches to the waiting text.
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
        // Without a pending rlid or DAO nothing is stored; insert failures are logged and not
        // rethrown, so the countdown goes on.
        if (pendingrlid == null || processingWeightDao == null) return;
        try {
            processingWeightDao.insert(pendingrlid, "", rejectedWeight, "process", "搅拌", rlrqFromDetail());
        } catch (Exception e) {
            Log.e("BaseWeightFragment", "搅拌记录落库失败: " + e.getMessage());
        }
    }

    private String formatMixingTime(int totalSeconds) {
        // Minutes are not capped, so 125 gives "02:05" and 3600 gives "60:00".
        int m = totalSeconds / 60;
        int s = totalSeconds % 60;
        return String.format("%02d:%02d", m, s);
    }

}
