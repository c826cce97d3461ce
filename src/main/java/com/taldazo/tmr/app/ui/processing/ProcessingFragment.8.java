package com.taldazo.tmr.app.ui.processing;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import com.taldazo.tmr.app.core.base.BaseWeightFragment;
import com.taldazo.tmr.app.core.utils.DateUtil;
import com.taldazo.tmr.app.core.utils.MapSafeUtil;
import com.taldazo.tmr.app.core.utils.ProcessingRecordUtil;
import com.taldazo.tmr.app.core.utils.ToastUtil;
import com.taldazo.tmr.app.core.video.VlcPlayerUtil;
import com.taldazo.tmr.app.data.db.ProcessingWeightDao;
import java.util.ArrayList;
import java.util.Map;

public class ProcessingFragment extends BaseWeightFragment {

    private String posttime;

    private ArrayList<Map<String, Object>> workOrders = new ArrayList<>();
    private ArrayList<Map<String, Object>> processingOrders = new ArrayList<>();
    private ArrayList<Map<String, Object>> mAllProcessingOrders = new ArrayList<>();
    int selectedProcessingIndex = 0;

    private String updateweight = "";
    private final BigDeltaWindow bigDeltaWindow = new BigDeltaWindow();
    private double cysl = 0.0;
    private double spsl = 0.0;
    private double wcsl = 0.0;
    private double wwcs = 0.0;
    private final XialiaoState xialiaoState = new XialiaoState();
    private int testnum = 0;

    private CheckBox mCbShowAll;
    private Map<String, Object> selectedWorkOrder;
    private String currentWorkDate;

    private String rlzt;
    private TextView vDetailwwc;
    private TextView ordertitle;
    private ProcessingWeightDao processingWeightDao;

    private long updatetime = 0;
    private boolean isSwitchingWorkOrder = false;

    private final ShangliaoStabilityGate shangliaoStabilityGate = new ShangliaoStabilityGate();

    private boolean manualActionPending = false;
    private boolean manualCompletionFrozen = false;

    protected boolean isAllComple = false;

    private String pendingPhase = "\u4E0A\u6599";

    private String settledMxid = null;

    private boolean deferImageUploadAtCompletion = false;
    private boolean imageUploadDeferred = false;

    private void completeAllShangliao() {
        // isAllComple is set only at the end of this method, so repeated calls after a successful
        // completion do nothing.
        if (isAllComple) {
            return;
        }
        // Completion is refused while the current mxid ended lighter than it started. Nothing is
        // reset and isAllComple stays false, so the call can be retried later.
        if (pendingMxid != null && !pendingMxid.isEmpty() &&
            pendingrlid != null && !pendingrlid.isEmpty() &&
            f94EndBelowStart(pendingMxid)) {
            android.util.Log.w("BaseWeightFragment", "F94 \u5B8C\u6210\u6821\u9A8C\u62E6\u622A: " + pendingMxid + " END < START, \u7EE7\u7EED\u4E0A\u6599");
            ToastUtil.showLong(requireContext(), "\u5F53\u524D\u6599\u7ED3\u675F\u91CD\u91CF\u4F4E\u4E8E\u5F00\u59CB\u91CD\u91CF\uFF0C\u8BF7\u7EE7\u7EED\u4E0A\u6599", 24f);
            return;
        }

        if (manualActionPending) {
            manualCompletionFrozen = true;
            manualActionPending = false;
        }

        // settledMxid makes sure each mxid is settled at most once, even if completion runs again
        // for the same pending mxid.
        if (pendingMxid != null && !pendingMxid.isEmpty() && !pendingMxid.equals(settledMxid)
            && processingWeightDao != null) {
            Map<String, Object> _od = MapSafeUtil.safeGet(processingOrders, selectedProcessingIndex);
            // The planned amount is read from the "spsl" key of the selected processing order. It
            // is 0 when no order is selected, and settlement then returns null.
            double _cysl = _od != null ? MapSafeUtil.dbl(_od.get("spsl")) : 0;
            Double _cdid = settleFeedDisplayValue(pendingrlid, pendingMxid, _cysl);
            if (_cdid != null && _od != null) {
                _od.put("djgs_disp", _cdid);
                settledMxid = pendingMxid;
                android.util.Log.i("BaseWeightFragment", "Option B \u5DE6\u5217\u5B8C\u6210\u7ED3\u7B97: " + pendingMxid + " \u5F85\u6295=" + String.format("%.2f", _cdid));
            } else {
                android.util.Log.w("BaseWeightFragment", "Option B \u5DE6\u5217\u5B8C\u6210\u7ED3\u7B97\u4E0D\u53EF\u7528(\u5DE6\u5217\u4E0D\u52A8): " + pendingMxid);
            }
        }

        shangliaoStabilityGate.reset();
        testnum = 0;

        deferImageUploadAtCompletion = true;
        imageUploadDeferred = true;

        flushPendingShangliao();

        // The peak must take weight_sc before weight_sc is zeroed further down. Otherwise the last
        // loading reading would be lost from the peak.
        xialiaoState.peak = Math.max(xialiaoState.peak, weight_sc);
        xialiaoState.zeroRecorded = false;
        xialiaoState.startAnchored = false;

        xialiaoState.completed = false;
        xialiaoState.appendBlocked = false;
        xialiaoState.started = false;
        xialiaoState.waitingDisplay = false;

        resetSessionWeightState();
        // The session start time is what later filters ignore older discharge records against.
        xialiaoState.sessionStartMs = System.currentTimeMillis();

        xialiaoState.resetPeakState();

        updateweight = String.format("%.2f", xialiaoState.peak);

        rebuildProcessingDisplay();

        pendingMxid = null;
        spsl = 0.0;
        wcsl = 0.0;
        wwcs = 0.0;
        cysl = 0.0;
        dqzl = 0.0;
        weight_sc = 0.0;
        totalwei = 0.0;
        isAllComple = true;

        tvWeight.setText("上料完成");
        tvDetailslwc.setText("0");

        Map<String, Object> _r1 = MapSafeUtil.safeGet(workOrders, selectedWorkOrderIndex);
        if (_r1 != null) {
            double _jhsl = MapSafeUtil.dbl(_r1.get("jhsl"));
            tvDetailrw.setText(String.format("%.2f", _jhsl));
        }

        Map<String, Object> _r2 = MapSafeUtil.safeLast(mAllProcessingOrders);
        if (_r2 != null) {
            tvDetailslmc.setText(MapSafeUtil.str(_r2.get("jgzs")));
        }

        String _jhdh = ordertitle.getText().toString().trim();
        tvDetailnsmc.setText(_jhdh);

        if (mCbShowAll != null) {
            mCbShowAll.setChecked(true);
        }
        vdetailslmc.setVisibility(View.GONE);
        vdetailwc.setVisibility(View.GONE);
        hideTimerDialog();

        ToastUtil.showLong(requireContext(), "上料完成", 24f);

        closeCaptureWindow();

        Map<String, Object> _r0 = MapSafeUtil.safeGet(workOrders, selectedWorkOrderIndex);
        if (_r0 != null) {
            // A missing or non-positive jgsc falls back to a countdown of 5.
            int jgsc = (int) MapSafeUtil.dbl(_r0.get("jgsc"));
            if (jgsc > 0) {
                showMixingCountdownDialog(jgsc);
            } else {
                showMixingCountdownDialog(5);
            }
        } else {
            xialiaoState.started = true;
            xialiaoState.waitingDisplay = true;
            tvWeight.setText("下料等待");
        }
    }

    private void updateWorkStatus(String weight) {
        // The phase switches before the completed check, so later records are tagged with the
        // discharge phase even after completion.
        pendingPhase = "\u4E0B\u6599";
        VlcPlayerUtil.isDownInterval=true;

        if (xialiaoState.completed) {
            return;
        }

        xialiaoState.started = true;
        xialiaoState.waitingDisplay = false;

        startXialiaoImageUploader();

        // "close" carries no weight. Any other value must parse as a number, or parseDouble
        // throws.
        if(!weight.equals("close")){
            updateweight = weight;
            weight_sc = Double.parseDouble(weight);
        }

        hideTimerDialog();

        posttime = DateUtil.formatNow("yyyy-MM-dd HH:mm:ss");
        updatetime = DateUtil.getCurrentTimestamp();

        // A zero reading or "close" ends discharge. Any other reading is an in-progress sample.
        if ((!weight.equals("close") && Double.parseDouble(weight) == 0) || weight.equals("close")) {
            Map<String, Object> _r1 = MapSafeUtil.safeGet(workOrders, selectedWorkOrderIndex);
            // If the order is already complete, only the weight is cleared and no records are
            // written.
            if (_r1 != null && "\u4E0B\u6599\u5B8C\u6210".equals(MapSafeUtil.str(_r1.get("rlzt")))) {
                xialiaoState.completed = true;
                updateweight = "0";
                weight_sc = 0.0;
                return;
            }
            // A real zero reading is stored as a process record before the end record. "close"
            // skips this step.
            if(!weight.equals("close")){
                insertProcessingRecord("", 0, "process");
                flushXialiaoRecords();
            }

            updateweight = "0";
            weight_sc = 0.0;

            Map<String, Object> _r2 = MapSafeUtil.safeGet(workOrders, selectedWorkOrderIndex);
            // This second check means the end record is written only once per order.
            if (_r2 == null || "\u4E0B\u6599\u5B8C\u6210".equals(MapSafeUtil.str(_r2.get("rlzt")))) {
                return;
            }
            _r2.put("rlzt", "\u4E0B\u6599\u5B8C\u6210");
            rlzt = "\u4E0B\u6599\u5B8C\u6210";
            // The end record stores the session peak, not the current reading.
            insertProcessingRecord("", xialiaoState.peak, "end");
            flushXialiaoRecords();

            VlcPlayerUtil.isDownInterval=false;
            xialiaoState.completed = true;
            if (_r2 != null) {
                double jhsl = MapSafeUtil.dbl(_r2.get("jhsl"));
                tvDetailrw.setText(String.format("%.2f", jhsl));
                tvDetailslwc.setText(String.format("%.2f", jhsl));
            }
            tvDetailslmc.setText("0.00");
            tvWeight.setText("下料完成");
            vDetailwwc.setText("\u4E0B\u6599\u91CD\u91CF");
            tvDetailwwc.setText(String.format("%.2f", xialiaoState.peak));

            String _xinghao = ordertitle.getText().toString().trim();
            LedENDPriority(currentWeight, "\u4E0B\u6599\u5B8C\u6210", _xinghao);
        } else {

            double weightd = Double.parseDouble(weight);
            Map<String, Object> _r3 = MapSafeUtil.safeGet(workOrders, selectedWorkOrderIndex);
            if (_r3 == null) return;
            if (!"\u4E0B\u6599\u5B8C\u6210".equals(MapSafeUtil.str(_r3.get("rlzt")))) {
                _r3.put("rlzt", "\u4E0B\u6599\u4E2D");
                _r3.put("isup", false);
                rlzt = "\u4E0B\u6599\u4E2D";
            }
            insertProcessingRecord("", Double.parseDouble(weight), "process");
            double jhslx = MapSafeUtil.dbl(_r3.get("jhsl"));
            tvDetailrw.setText(String.format("%.2f", jhslx));
            // Remaining = jhsl minus the current reading. jhsl 500 and reading 320 give 180.00.
            tvDetailslwc.setText(String.format("%.2f", jhslx - weightd));
            vDetailwwc.setText("\u4E0B\u6599\u91CD\u91CF");
            // Discharged = peak minus the current reading, floored at 0. Peak 600 and reading 320
            // give 280.00.
            tvDetailwwc.setText(String.format("%.2f", Math.max(0, xialiaoState.peak - weightd)));
            // Records are flushed on every third in-progress reading, not on each one.
            if (++testnum >= 3) {
                testnum = 0;
                flushXialiaoRecords();
            }
        }
    }

    private String rlrqFromDetail() {
        // When the detail view is absent, an empty string is passed and the fallback chooses the
        // date.
        String _d = tvDetailrq != null ? tvDetailrq.getText().toString().trim() : "";
        return com.taldazo.tmr.app.core.utils.ProcessingRecordUtil.rlrqFallback(
                _d, selectedWorkOrder, currentWorkDate);
    }

    private boolean isNetworkAvailable() {
        android.content.Context ctx = getContext();
        if (ctx == null) return false;
        android.net.ConnectivityManager cm =
                (android.net.ConnectivityManager) ctx.getSystemService(
                        android.content.Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        android.net.NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    private boolean sameRlidFeed(String fmxid) {
        // A null or empty mxid, or a null list, never matches.
        if (mAllProcessingOrders == null || fmxid == null || fmxid.isEmpty())
            return false;
        for (Map<String, Object> o : mAllProcessingOrders) {
            if (fmxid.equals(MapSafeUtil.str(o.get("mxid"))))
                return true;
        }
        return false;
    }

    private boolean f94EndBelowStart(String mxid) {
        if (processingWeightDao == null || pendingrlid == null || pendingrlid.isEmpty()
            || mxid == null || mxid.isEmpty()) return false;
        try {
            double F94_CMP_THRESH = 0.005;
            com.taldazo.tmr.app.data.db.ProcessingWeightRecord startRec =
                    processingWeightDao.getFirstValidByRlidAndMxidAndPhase(pendingrlid, mxid, "\u4E0A\u6599");
            com.taldazo.tmr.app.data.db.ProcessingWeightRecord endRec =
                    processingWeightDao.getLastValidByRlidAndMxidAndPhaseIncludingUploaded(pendingrlid, mxid, "\u4E0A\u6599");
            if (startRec != null && endRec != null) {
                // The 0.005 margin absorbs rounding. An end of 19.996 against a start of 20.00 is
                // not treated as below.
                boolean below = endRec.weight + F94_CMP_THRESH < startRec.weight;
                if (below) {
                    android.util.Log.i("BaseWeightFragment",
                        "F94 END-START\u6821\u9A8C: " + mxid + " END=" + String.format("%.2f", endRec.weight)
                        + " START=" + String.format("%.2f", startRec.weight)
                        + " -> \u62E6\u622A (\u5F00\u59CB\u503Cuploaded=" + startRec.uploaded + ", \u7ED3\u675F\u503Cuploaded=" + endRec.uploaded + ")");
                }
                return below;
            }
            return false;
        } catch (Exception e) {
            android.util.Log.w("BaseWeightFragment", "F94 END-START\u6821\u9A8C\u5F02\u5E38: " + mxid, e);
            return false;
        }
    }

    private Double settleFeedDisplayValue(String rlid, String mxid, double plannedYing) {
        if (rlid == null || rlid.isEmpty() || mxid == null || mxid.isEmpty()
            || processingWeightDao == null) return null;
        // With no positive planned amount there is nothing to settle, so null is returned and the
        // left column keeps its value.
        if (plannedYing <= 0.0) return null;
        try {
            com.taldazo.tmr.app.data.db.ProcessingWeightRecord startRec =
                    processingWeightDao.getFirstValidByRlidAndMxidAndPhase(rlid, mxid, "\u4E0A\u6599");
            com.taldazo.tmr.app.data.db.ProcessingWeightRecord endRec =
                    processingWeightDao.getLastValidByRlidAndMxidAndPhaseIncludingUploaded(rlid, mxid, "\u4E0A\u6599");
            if (startRec == null || endRec == null) {
                android.util.Log.w("BaseWeightFragment", "Option B \u7ED3\u7B97\u94FE\u7F3A\u5931(\u5DE6\u5217\u4E0D\u52A8): rlid=" + rlid + " mxid=" + mxid);
                return null;
            }
            // Net feed for this mxid is the last loading weight minus the first. With start 20.00
            // and end 50.00 it is 30.00.
            double realMass = endRec.weight - startRec.weight;
            // The amount left to feed is the planned amount minus the net feed, capped at the
            // planned amount. Planned 100 with net feed 30 gives 70. A negative net feed (end 45,
            // start 50, so -5) would give 105, and the cap holds it at 100.
            double injected = java.lang.Math.min(plannedYing, plannedYing - realMass);
            android.util.Log.i("BaseWeightFragment", "Option B \u7ED3\u7B97: mxid=" + mxid
                + " START=" + String.format("%.2f", startRec.weight)
                + " \u672B=" + String.format("%.2f", endRec.weight)
                + " \u5B9E\u6295=" + String.format("%.2f", realMass)
                + " \u5F85\u6295=" + String.format("%.2f", injected));
            return injected;
        } catch (Exception e) {
            android.util.Log.w("BaseWeightFragment", "Option B \u7ED3\u7B97\u5F02\u5E38(\u5DE6\u5217\u4E0D\u52A8): " + mxid, e);
            return null;
        }
    }

    private long insertProcessingRecord(String equipId, double weight, String processType) {
        return insertProcessingRecord(equipId, weight, processType, System.currentTimeMillis(), false);
    }

    private long insertProcessingRecord(String equipId, double weight, String processType, long timestampMs) {
        return insertProcessingRecord(equipId, weight, processType, timestampMs, false);
    }

    /**
     * Returns the new row id, or -1 in these cases: a work-order switch is in progress, the dao or
     * rlid is missing, the reading is rejected by a filter, or the final insert throws. End
     * records skip every filter.
     */
    private long insertProcessingRecord(String equipId, double weight, String processType, long timestampMs, boolean skipMonotonicFilter) {
        if (isSwitchingWorkOrder) return -1;
        if (processingWeightDao == null) return -1;
        if (pendingrlid == null || pendingrlid.isEmpty()) return -1;

        if (!"end".equals(processType)) {
            // Only the first zero in a discharge session is kept. Later zeros are still stored but
            // marked invalid, so they remain in the table and are excluded as invalid.
            // zeroRecorded is cleared when loading completes.
            if (weight == 0 && "\u4E0B\u6599".equals(pendingPhase)) {
                if (xialiaoState.zeroRecorded) {
                    long invalidId = processingWeightDao.insert(pendingrlid, equipId, weight, processType, pendingPhase, rlrqFromDetail(), timestampMs);
                    if (invalidId > 0) {
                        processingWeightDao.markInvalid(java.util.Collections.singletonList(invalidId));
                        android.util.Log.i("BaseWeightFragment",
                            "重复0读数标记无效: weight=0.00 本下料会话已记录0");
                    }
                    return -1;
                }
                xialiaoState.zeroRecorded = true;
            }

            if (!skipMonotonicFilter) {
                if ("\u4E0A\u6599".equals(pendingPhase) && "process".equals(processType) && equipId != null && !equipId.isEmpty()
                    && processingWeightDao != null && pendingrlid != null && !pendingrlid.isEmpty()) {
                    // A repeated reading of the same value replaces the previous record; the new one is kept
                    com.taldazo.tmr.app.data.db.ProcessingWeightRecord _lastSame =
                            processingWeightDao.getLastValidByRlidAndMxidAndPhase(pendingrlid, equipId, "\u4E0A\u6599");
                    // Readings within 0.005 count as the same value.
                    if (_lastSame != null && Math.abs(_lastSame.weight - weight) <= 0.005) {
                        processingWeightDao.markInvalid(java.util.Collections.singletonList(_lastSame.id));
                        android.util.Log.i("BaseWeightFragment", "\u4E0A\u6599\u540C\u503CPROCESS\u53BB\u91CD(\u672B\u6761\u53D6\u8FDF): mxid=" + equipId
                                + " weight=" + String.format("%.2f", weight)
                                + " \u65E7\u6761lastId=" + _lastSame.id + "(uploaded=" + _lastSame.uploaded
                                + ") \u6807\u8BB0\u65E0\u6548, \u672C\u5E27\u4FDD\u7559");
                    }
                }
                if ("\u4E0B\u6599".equals(pendingPhase)) {
                    com.taldazo.tmr.app.data.db.ProcessingWeightRecord _lastIncl =
                            processingWeightDao.getLastValidByRlidAndPhaseIncludingUploaded(pendingrlid, pendingPhase);
                    // Records from before this discharge session are ignored, so the previous
                    // session's last weight cannot reject the first reading of a new one.
                    if (_lastIncl != null && _lastIncl.createdAt < xialiaoState.sessionStartMs) {
                        _lastIncl = null;
                    }
                    if (_lastIncl != null) {
                        if (ProcessingRecordUtil.isMonotonicViolation(
                                _lastIncl.weight, weight, false)) {
                            // A non-monotonic reading is inserted and then marked invalid, not
                            // dropped, so it still exists in the table while being excluded as
                            // invalid.
                            long invalidId = processingWeightDao.insert(pendingrlid, equipId, weight, processType, pendingPhase, rlrqFromDetail(), timestampMs);
                            if (invalidId > 0) {
                                processingWeightDao.markInvalid(java.util.Collections.singletonList(invalidId));
                                android.util.Log.w("BaseWeightFragment", "\u975E\u5355\u8C03\u91CD\u91CF\u8BB0\u5F55\u6807\u8BB0\u65E0\u6548: " + pendingPhase
                                        + " weight=" + String.format("%.2f", weight)
                                        + " lastValid=" + String.format("%.2f", _lastIncl.weight));
                            }
                            return -1;
                        }
                    }
                }
            }
        }

        try {
            return processingWeightDao.insert(pendingrlid, equipId, weight, processType, pendingPhase, rlrqFromDetail(), timestampMs);
        } catch (Exception e) {
            android.util.Log.e("BaseWeightFragment", "\u91CD\u91CF\u8BB0\u5F55\u843D\u5E93\u5931\u8D25: " + e.getMessage());
            return -1;
        }
    }

    private void openBigDeltaWindow(double rawWeight, double wcsl, boolean isDown) {
        bigDeltaWindow.bigDeltaOpen(rawWeight, wcsl, isDown);
        android.util.Log.w("BaseWeightFragment", "\u4E0A\u6599\u72B6\u6001\u8F6C\u53D8\u786E\u8BA4\u7A97\u53E3\u5F00\u542F: \u5355\u5E27|\u0394|="
                + String.format("%.2f", Math.abs(rawWeight - wcsl))
                + " > wwcs=" + String.format("%.2f", wwcs)
                + " \u8F6C\u53D8\u5E27=" + String.format("%.2f", rawWeight) + "\uFF08\u5F53\u524D\u5E27\u4E0D\u5904\u7406\uff09");
    }

}
