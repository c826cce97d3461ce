package com.taldazo.tmr.app.ui.processing;

import android.util.Log;
import com.taldazo.tmr.app.core.base.BaseWeightFragment;
import com.taldazo.tmr.app.core.utils.MapSafeUtil;
import com.taldazo.tmr.app.data.db.ProcessingWeightDao;
import com.taldazo.tmr.app.data.db.ProcessingWeightRecord;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Weighing screen for processing orders. Up-feed records form per-mxid chains (START, process
 * readings, END) under pendingrlid. Down-feed records use an empty mxid. Nothing is written while
 * isSwitchingWorkOrder is true.
 */
public class ProcessingFragment extends BaseWeightFragment {

    private ProcessingWeightDao processingWeightDao;
    private ArrayList<Map<String, Object>> processingOrders = new ArrayList<>();
    int selectedProcessingIndex = 0;
    private String updateweight = "";
    int Jumpamount = 20;

    // ============ 封装類引用 ============
    private final BigDeltaWindow bigDeltaWindow = new BigDeltaWindow();
    private final AutoFeedSwitchGate autoFeedSwitchGate = new AutoFeedSwitchGate();

    private double spsl = 0.0;
    private double wcsl = 0.0;
    private double wwcs = 0.0;

    private final XialiaoState xialiaoState = new XialiaoState();

    private boolean isSwitchingWorkOrder = false;
    /**
     * This is the phase used when checking for an existing END on transition confirmation.
     */
    private String pendingPhase = "上料";
    /**
     * Only the reanchor path sets this value.
     */
    private String lastRecordedMxid = "";

    /**
     * 向大跳变窗口喂入一帧读数。
     * 结果 2：确认转变；3：连续递减满帧拒绝；1/4：恢复/超时未确认。
     * 返回 true 表示该帧已被窗口处理（窗口随后重置）。
     */
    private boolean feedBigDeltaWindow(double currentWeight) {
        int result = bigDeltaWindow.bigDeltaFeed(currentWeight, Jumpamount, 5);
        if (result == 2) {
            confirmBigDeltaTransition();
            bigDeltaWindow.bigDeltaReset();
            return true;
        }
        if (result == 3) {
            recordRejectedShangliaoWeight(bigDeltaWindow.bigDeltaTransitionWeight);
            Log.w("BaseWeightFragment", "R2 大跳变窗口连续递减满帧不确认(拒绝): 转变帧="
                    + String.format("%.2f", bigDeltaWindow.bigDeltaTransitionWeight)
                    + " 基线=" + String.format("%.2f", bigDeltaWindow.bigDeltaBaseline));
            bigDeltaWindow.bigDeltaReset();
            return true;
        }
        // Any other result means the frame was not consumed. The window is not reset, and the
        // caller keeps processing the frame.
        if (result != 4 && result != 1) {
            return false;
        }
        recordRejectedShangliaoWeight(bigDeltaWindow.bigDeltaTransitionWeight);
        Log.w("BaseWeightFragment", (result == 1 ? "上料状态转变未确认(恢复)" : "上料状态转变未确认(超时)")
                + ": 转变帧=" + String.format("%.2f", bigDeltaWindow.bigDeltaTransitionWeight)
                + " cv=" + String.format("%.2f", currentWeight)
                + " 基线=" + String.format("%.2f", bigDeltaWindow.bigDeltaBaseline));
        bigDeltaWindow.bigDeltaReset();
        return true;
    }

    /**
     * 大跳变窗口确认：上料状态转变时调用
     * 转变帧的稳态值就是当前料的结束值，写入END + 基线同步，不自动切下一批
     */
    private void confirmBigDeltaTransition() {
        // No END and no baseline sync happen while switching work orders. The caller still resets
        // the window.
        if (isSwitchingWorkOrder) {
            return;
        }
        if (pendingMxid != null && !pendingMxid.isEmpty()) {
            boolean skipEndWrite = false;
            if (processingWeightDao != null && pendingrlid != null && !pendingrlid.isEmpty()) {
                // The END check uses pendingPhase, while the rejected paths always write phase
                // "上料".
                if (processingWeightDao.hasEndByRlidAndMxidAndPhase(pendingrlid, pendingMxid, pendingPhase)) {
                    skipEndWrite = true;
                    Log.i("BaseWeightFragment", "上料状态转变确认: 当前料已有有效END, 跳过写入END");
                }
            }

            if (!skipEndWrite) {
                Log.i("BaseWeightFragment", "上料状态转变确认: 当前料结束值=" + String.format("%.2f", bigDeltaWindow.bigDeltaTransitionWeight) + "（写END + 基线同步，不自动切料）");
                insertProcessingRecord(pendingMxid, bigDeltaWindow.bigDeltaTransitionWeight, "end");
            }
            // The baseline sync runs whether or not END was written, so later frames compare
            // against the transition weight.
            updateweight = String.format("%.2f", bigDeltaWindow.bigDeltaTransitionWeight);
            weight_sc = bigDeltaWindow.bigDeltaTransitionWeight;
        }
    }
    /**
     * 重置大跳变窗口
     */
    private void resetBigDeltaWindow() {
        bigDeltaWindow.bigDeltaReset();
    }

    /**
     * 上料大跳变未确认重量落库（拒绝路径）
     */
    private void recordRejectedShangliaoWeight(double transitionWeight) {
        // Rejected weights are dropped while a work order switch is in progress.
        if (isSwitchingWorkOrder) {
            return;
        }
        if (processingWeightDao != null && pendingrlid != null && !pendingrlid.isEmpty()
                && pendingMxid != null && !pendingMxid.isEmpty()) {
            try {
                processingWeightDao.insert(pendingrlid, pendingMxid, transitionWeight,
                        "process", "上料", rlrqFromDetail());
            } catch (Exception e) {
                Log.e("BaseWeightFragment", "上料过程记录落库失败: " + e.getMessage());
            }
        }
    }

    /**
     * F1 完成态追读噪声落库并立即标记无效。
     */
    private void recordPostCompletionShangliaoWeight(double reading) {
        if (isSwitchingWorkOrder) return;
        if (processingWeightDao == null || pendingrlid == null || pendingrlid.isEmpty()
                || pendingMxid == null || pendingMxid.isEmpty()) return;
        try {
            long id = processingWeightDao.insert(pendingrlid, pendingMxid, reading,
                    "process", "上料", rlrqFromDetail());
            // Only a positive row id is marked invalid. The noise row stays in the table for
            // tracing but drops out of valid-record queries.
            if (id > 0) {
                processingWeightDao.markInvalid(java.util.Collections.singletonList(id));
            }
            Log.w("BaseWeightFragment", "F1 完成态噪声立即无效: " + String.format("%.2f", reading)
                    + " id=" + id + " mxid=" + pendingMxid);
        } catch (Exception e) {
            Log.e("BaseWeightFragment", "F1 完成态噪声落库失败: " + e.getMessage());
        }
    }

    /**
     * L3 上料连跳丢弃：中间紧跳帧落库并立即标记无效。
     */
    private void recordL3RejectedShangliaoWeight(double reading) {
        if (isSwitchingWorkOrder) return;
        if (processingWeightDao == null || pendingrlid == null || pendingrlid.isEmpty()
                || pendingMxid == null || pendingMxid.isEmpty()) return;
        try {
            long id = processingWeightDao.insert(pendingrlid, pendingMxid, reading,
                    "process", "上料", rlrqFromDetail());
            if (id > 0) {
                processingWeightDao.markInvalid(java.util.Collections.singletonList(id));
            }
        } catch (Exception e) {
            Log.e("BaseWeightFragment", "L3 无效记录落库失败: " + e.getMessage());
        }
    }

    /**
     * 下料未确认重量落库（拒绝路径），写库后立即标记无效。
     */
    private void recordRejectedXialiaoWeight(double rejectedWeight) {
        if (isSwitchingWorkOrder) {
            return;
        }
        // Down-feed rows carry an empty mxid, so only rlid is required here.
        if (processingWeightDao != null && pendingrlid != null && !pendingrlid.isEmpty()) {
            try {
                long id = processingWeightDao.insert(pendingrlid, "", rejectedWeight,
                        "process", "下料", rlrqFromDetail());
                if (id > 0) {
                    processingWeightDao.markInvalid(Collections.singletonList(id));
                }
            } catch (Exception e) {
                Log.e("BaseWeightFragment", "下料无效记录落库失败: " + e.getMessage());
            }
        }
    }

    /**
     * 写入上料链首 START 记录。
     * 跳过条件：dao null / rlid 空 / mxid 空 / startValue<0 / 链末已是开始值 / 链首已是 START。
     */
    private void recordShangliaoStartIfNeeded(String mxid, double startValue) {
        // START needs a non-empty mxid. Otherwise nothing is written and the reason is only
        // logged.
        if (processingWeightDao == null || pendingrlid == null || pendingrlid.isEmpty()
                || mxid == null || mxid.isEmpty()) {
            Log.i("BaseWeightFragment", "DIAG6843 D4 RSIN skip: guard(dao/rlid/mxid空) mxid=" + mxid + " rlid=" + pendingrlid);
            return;
        }
        if (startValue < 0) {
            Log.i("BaseWeightFragment", "DIAG6843 D4 RSIN skip: startValue<0 mxid=" + mxid + " startValue=" + startValue);
            return;
        }
        // 链末记录已等于开始值则跳过
        ProcessingWeightRecord last = processingWeightDao
                .getLastValidByRlidAndMxidAndPhase(pendingrlid, mxid, "上料");
        // The 0.005 tolerance is half of the 0.01 step that weights are printed with. A last
        // weight of 12.344 matches a start value of 12.34, so no START is written.
        if (last != null && Math.abs(last.weight - startValue) <= 0.005) {
            Log.i("BaseWeightFragment", "DIAG6843 D4 RSIN skip: F2b链末已是开始值 mxid=" + mxid
                    + " last.weight=" + String.format("%.2f", last.weight)
                    + " startValue=" + String.format("%.2f", startValue));
            return;
        }
        // 链首已是 START 则跳过
        ProcessingWeightRecord firstRec = processingWeightDao
                .getFirstValidByRlidAndMxidAndPhase(pendingrlid, mxid, "上料");
        if (firstRec != null && "start".equals(firstRec.recordType)) {
            Log.i("BaseWeightFragment", "DIAG6843 D4 RSIN skip: 链首START已存在 mxid=" + mxid
                    + " firstRec.type=" + firstRec.recordType
                    + " firstRec.weight=" + String.format("%.2f", firstRec.weight));
            return;
        }
        // START takes the back-dated timestamp, so it stays first in the chain even when the first
        // reading is written right after.
        long startCreatedAt = syntheticRecordCreatedAt();
        long rowid = insertProcessingRecord(mxid, startValue, "start", startCreatedAt);
        if (rowid > 0) {
            android.util.Log.i("BaseWeightFragment", "上料开始值写入链首: mxid=" + mxid
                    + " 开始值=" + String.format("%.2f", startValue)
                    + " created_at=" + startCreatedAt + " now=" + System.currentTimeMillis()
                    + " (fix#55b: START 与首读 jgsj 秒差=" + (System.currentTimeMillis() / 1000 - startCreatedAt / 1000) + ")");
        } else {
            Log.w("BaseWeightFragment", "DIAG6843 D5 RSIN insert失败: mxid=" + mxid
                    + " startValue=" + String.format("%.2f", startValue) + " id=" + rowid);
        }
    }

    /**
     * F58 | F91 重加料重锚：按当前选中工单的 mxid 补写链首 START，
     * 更新 lastRecordedMxid；累计量加读数达到计划量时自动完成并切料。
     * 护栏：reading 必须 >= 0；pendingrlid / mxid 必须非空。
     */
    private void handleReanchorShangliao(double reading) {
        if (processingWeightDao == null || pendingrlid == null || pendingrlid.isEmpty()) return;
        if (reading < 0) return;

        // This flag is set before the mxid lookup, so it stays set even when the method returns
        // without anchoring.
        autoFeedSwitchGate.f93TareObscured = true;

        Map<String, Object> selectedOrder = MapSafeUtil.safeGet(processingOrders, selectedProcessingIndex);
        String reanchorMxid = selectedOrder != null ? MapSafeUtil.str(selectedOrder.get("mxid")) : "";
        if (reanchorMxid == null || reanchorMxid.isEmpty()) return;

        ProcessingWeightRecord reanchorLast = processingWeightDao
                .getLastValidByRlidAndMxidAndPhaseIncludingUploaded(pendingrlid, reanchorMxid, "上料");
        ProcessingWeightRecord reanchorFirst = processingWeightDao
                .getFirstValidByRlidAndMxidAndPhase(pendingrlid, reanchorMxid, "上料");
        // The last record is looked up including uploaded ones, so a reading equal to an already
        // uploaded value does not produce a new START.
        boolean needStartWrite = reanchorLast == null
                || Math.abs(reanchorLast.weight - reading) > 0.005;
        boolean chainHeadExists = reanchorFirst != null
                && "start".equals(reanchorFirst.recordType);
        Log.i("BaseWeightFragment", "DIAG6843 D6 重锚: mxid=" + reanchorMxid
                + " reading=" + String.format("%.2f", reading)
                + " needStartWrite=" + needStartWrite + " chainHeadExists=" + chainHeadExists
                + " lastRecordedMxid(前)=" + lastRecordedMxid);
        if (needStartWrite && !chainHeadExists) {
            long rowid = insertProcessingRecord(reanchorMxid, reading,
                    "start", syntheticRecordCreatedAt(), true);
            if (rowid > 0) {
                Log.i("BaseWeightFragment", "F58 重锚链首START写入: mxid=" + reanchorMxid + " 开始值=" + String.format("%.2f", reading));
            }
        } else if (needStartWrite) {
            // 链首已是 START，不重复写入
            Log.i("BaseWeightFragment", "F91 重锚链首防重铸跳过: mxid=" + reanchorMxid
                    + " 已有链首START=" + String.format("%.2f", reanchorFirst.weight)
                    + " 读数=" + String.format("%.2f", reading));
        }
        // This is updated even when no START was written, for example when the head START already
        // exists.
        lastRecordedMxid = reanchorMxid;
        Log.i("BaseWeightFragment", "DIAG6843 D6 重锚置lastRecordedMxid=" + lastRecordedMxid + " (可能未写START)");

        // 累计量加本次读数已达计划量 → 一次到位完成并切料
        double spsl = this.spsl;
        // The plan is reached when the completed amount plus this reading meets it. With wcsl=80,
        // reading=25 and spsl=100, 105 >= 100, so wcsl is clamped to 100 and wwcs is cleared. When
        // spsl is 0 and wcsl is not negative, every reanchor completes.
        if (wcsl + reading >= spsl) {
            wcsl = spsl;
            wwcs = 0.0;
            if (selectedOrder != null) {
                selectedOrder.put("djgs", 0);
                selectedOrder.put("jgsl", this.spsl);
            }
            // The row is refreshed before upateStatustoNext so the list shows completion before
            // the switch.
            notifyProcessingOrderChanged(selectedProcessingIndex, "djgs_sync");
            Log.i("BaseWeightFragment", "F58 重锚一次到位自动完成: mxid=" + reanchorMxid
                    + " reading=" + String.format("%.2f", reading)
                    + " 完成并切料");
            upateStatustoNext(1);
        }
    }

    /**
     * 上传指定 mxid 的未上传上料记录：缺 END 时补写 END，链中只有 END 时补写链首 START。
     */
    private void flushFeed(String mxid) {
        // All four guards must pass before the DAO is queried.
        if (processingWeightDao == null || mxid == null || mxid.isEmpty()
                || pendingrlid == null || pendingrlid.isEmpty()) {
            return;
        }
        List<ProcessingWeightRecord> records = processingWeightDao.getUnuploadedByRlidAndMxid(pendingrlid, mxid);
        boolean hasNonEnd = false;
        boolean hasEnd = false;
        for (ProcessingWeightRecord record : records) {
            if ("end".equals(record.recordType)) {
                hasEnd = true;
            } else {
                hasNonEnd = true;
            }
        }
        // Nothing for this mxid is unuploaded, so every unuploaded up-feed record under the rlid
        // is flushed instead. flushPendingShangliao only calls back with mxids that came from
        // unuploaded records.
        if (!hasNonEnd && !hasEnd) {
            // 按 mxid 查不到时，改为按 rlid 上传全部未上传上料记录
            List<ProcessingWeightRecord> phaseRecords = processingWeightDao.getUnuploadedByRlidAndPhase(pendingrlid, "上料");
            if (!phaseRecords.isEmpty()) {
                Log.w("BaseWeightFragment", "flushFeed 按 mxid 查空但 rlid 存在未上传上料记录，改走 flushPendingShangliao: mxid="
                        + mxid + " 共" + phaseRecords.size() + "条");
                flushPendingShangliao();
            }
            return;
        }
        // Uploaded ENDs count too, so a second END is not appended after an earlier upload.
        if (!hasEnd && processingWeightDao.hasEndByRlidAndMxidAndPhase(pendingrlid, mxid, "上料")) {
            Log.i("BaseWeightFragment", "flushFeed 已有有效END(含已上传), 跳过写入: mxid=" + mxid);
            hasEnd = true;
        }
        if (!hasEnd) {
            // A missing END takes the synced baseline weight_sc. Records are reloaded so the new
            // END is part of the batch.
            insertProcessingRecord(mxid, weight_sc, "end", syntheticRecordCreatedAt());
            records = processingWeightDao.getUnuploadedByRlidAndMxid(pendingrlid, mxid);
        }
        boolean hasNonEndRecord = false;
        if (records != null) {
            for (ProcessingWeightRecord record : records) {
                if (!"end".equals(record.recordType)) {
                    hasNonEndRecord = true;
                    break;
                }
            }
        }
        // If the unuploaded part holds only an END, a head START is added, unless the last valid
        // weight already equals weight_sc within 0.005. The batch is reloaded and skipped if it is
        // empty.
        if (!hasNonEndRecord) {
            ProcessingWeightRecord last = processingWeightDao
                    .getLastValidByRlidAndMxidAndPhaseIncludingUploaded(pendingrlid, mxid, "上料");
            if ((last == null || Math.abs(last.weight - weight_sc) > 0.005)
                    && insertProcessingRecord(mxid, weight_sc, "start", syntheticRecordCreatedAt(), true) > 0) {
                Log.w("BaseWeightFragment", "F58 链完整性兜底补链首START: mxid=" + mxid
                        + " 开始值=" + String.format("%.2f", weight_sc));
            }
            records = processingWeightDao.getUnuploadedByRlidAndMxid(pendingrlid, mxid);
            if (records == null || records.isEmpty()) {
                return;
            }
        }
        submitCpjgBatch(mxid, records);
    }

    /**
     * 按 mxid 逐个上传当前 rlid 下全部未上传的上料记录。
     */
    private void flushPendingShangliao() {
        if (processingWeightDao == null || pendingrlid == null || pendingrlid.isEmpty()) {
            return;
        }
        List<ProcessingWeightRecord> records = processingWeightDao.getUnuploadedByRlidAndPhase(pendingrlid, "上料");
        if (records.isEmpty()) {
            return;
        }
        // The insertion-ordered set flushes each mxid once, in first-seen order. Records with a
        // null or empty mxid are not flushed here.
        LinkedHashSet<String> mxids = new LinkedHashSet<>();
        for (ProcessingWeightRecord record : records) {
            if (record.mxid != null && !record.mxid.isEmpty()) {
                mxids.add(record.mxid);
            }
        }
        for (String mxid : mxids) {
            flushFeed(mxid);
        }
    }

    /**
     * 上传下料/搅拌记录；禁止追加时只标记为已上传。
     */
    private void flushXialiaoRecords() {
        if (processingWeightDao == null || pendingrlid == null || pendingrlid.isEmpty()) {
            return;
        }
        List<ProcessingWeightRecord> records = processingWeightDao.getUnuploadedByRlidAndPhases(pendingrlid,
                Arrays.asList("下料", "搅拌"));
        if (records.isEmpty()) {
            return;
        }
        // Marking the rows uploaded without sending them keeps them out of later flushes.
        if (xialiaoState.appendBlocked) {
            List<Long> ids = new ArrayList<>(records.size());
            for (ProcessingWeightRecord record : records) {
                ids.add(record.id);
            }
            processingWeightDao.markUploaded(ids);
            Log.i("BaseWeightFragment", "F65 重载下料完成工单，下料记录不追加上传: " + ids.size() + " 条已标记");
            return;
        }
        submitCpxlBatch(records);
    }

    /**
     * Timestamps are one second before now, so a synthetic START or END sorts ahead of a reading
     * stored in the same second. For example, now = 1700000 ms gives 1699000 ms.
     */
    private long syntheticRecordCreatedAt() {
        return System.currentTimeMillis() - 1000;
    }

    /**
     * 下料转变锚点：将转变帧的重量作为下料锚点写入库
     */
    private boolean anchorXialiaoStart(double transitionWeight, double target) {
        if (processingWeightDao == null || pendingrlid == null || pendingrlid.isEmpty()) {
            return false;
        }
        if (transitionWeight <= 0) {
            return false;
        }
        //this is for initial check to only support approach from above
        if (transitionWeight-target<=0)
        {
            return false;
        }

        // The down-feed anchor uses an empty mxid and the back-dated timestamp.
        insertProcessingRecord("", transitionWeight, "process",
                syntheticRecordCreatedAt());
        Log.i("BaseWeightFragment", "下料转变锚点写入: " + String.format("%.2f", transitionWeight));
        return true;
    }

}
