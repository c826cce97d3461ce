package com.taldazo.tmr.app.ui.processing;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;
import com.taldazo.tmr.app.api.TmrApiService;
import com.taldazo.tmr.app.core.base.BaseWeightFragment;
import com.taldazo.tmr.app.core.sync.SyncService;
import com.taldazo.tmr.app.core.thread.TaskManager;
import com.taldazo.tmr.app.core.utils.DateUtil;
import com.taldazo.tmr.app.core.utils.ImageRetryHelper;
import com.taldazo.tmr.app.core.utils.MapSafeUtil;
import com.taldazo.tmr.app.core.utils.ProcessingRecordUtil;
import com.taldazo.tmr.app.core.utils.ScaleTrendDetector;
import com.taldazo.tmr.app.core.utils.ToastUtil;
import com.taldazo.tmr.app.core.utils.WeightClusterUtil;
import com.taldazo.tmr.app.data.db.FailRecordDao;
import com.taldazo.tmr.app.data.db.ProcessingWeightDao;
import com.taldazo.tmr.app.data.db.ProcessingWeightRecord;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends loading (cpjg) and unloading (cpxl) weight batches and manual completion (rlxl). Any
 * request that fails, is rejected or is made offline is stored in FailRecordDao and resent by
 * SyncService.
 */
public class ProcessingFragment extends BaseWeightFragment {

    private TextView ordertitle;
    private ArrayList<Map<String, Object>> workOrders = new ArrayList<>();
    /**
     * A value of 0 turns off the interval filter in submitCpjgBatch.
     */
    int sw_interval = 0;        //间隔时间（秒）

    private String posttime;//提交数据时使用的时间
    private String rlzt;
    private ProcessingWeightDao processingWeightDao;
    /**
     * 下料状态：峰值跟踪、聚类峰值与完成标记。
     */
    private final XialiaoState xialiaoState = new XialiaoState();
    /** 为 true 时，上料提交成功后图片仅标记，延后到下料闲时补传 */
    private boolean deferImageUploadAtCompletion = false;

    private boolean imageUploadDeferred = false;

    private ScaleTrendDetector scaleTrendDetector;

    /**
     * 按需写入本次下料开始量锚点（一条 PROCESS 记录）。
     *
     * @return true=锚点已入库；false=未写入
     */
    private boolean anchorXialiaoStartIfNeeded(String weightStr) {
        // Without a dao or a pending rlid nothing can be anchored. An unparsable reading also
        // returns false.
        if (processingWeightDao == null || pendingrlid == null || pendingrlid.isEmpty()) {
            return false;
        }
        double current;
        try {
            current = Double.parseDouble(weightStr);
        } catch (NumberFormatException ignored) {
            return false;
        }
        Log.i("BaseWeightFragment", "fix#113 下料聚类窗(anchorXialiaoStartIfNeeded): "
                + WeightClusterUtil.describeCluster(xialiaoState.peakWeights, clusterTolerance()));
        // 取聚类峰值、峰值、下降起点重量中的最大值作为锚点
        double anchor = Math.max(
                xialiaoState.consumeClusteredPeak(clusterTolerance()),
                Math.max(xialiaoState.peak,
                        scaleTrendDetector != null ? scaleTrendDetector.getFallStartWeight() : 0.0));
        // A result of 0 or less means no peak source has been recorded yet.
        if (anchor <= 0) {
            Log.w("BaseWeightFragment", "下料开始量锚点未写入: peak缺失 fallStartWeight="
                    + (scaleTrendDetector != null ? scaleTrendDetector.getFallStartWeight() : 0.0)
                    + " xialiaoState.peak=" + xialiaoState.peak
                    + " weight_sc=" + weight_sc);
            return false;
        }
        if (!ProcessingRecordUtil.shouldAnchorXialiaoStart(anchor, current, 0.0)) {
            Log.i("BaseWeightFragment", "下料开始量锚点未写入: 读数仍在峰值 peak="
                    + String.format("%.2f", anchor) + " current=" + String.format("%.2f", current));
            return false;
        }
        // The anchor is stored as a PROCESS record with an empty first argument and a synthetic
        // creation time.
        insertProcessingRecord("", anchor, "process", syntheticRecordCreatedAt());
        Log.i("BaseWeightFragment", "下料开始量锚点写入: " + String.format("%.2f", anchor));
        return true;
    }

    /**
     * 提交 cpjg（上料）批量数据。
     * 失败或离线时转存待同步。
     */
    private void submitCpjgBatch(String mxid, List<ProcessingWeightRecord> records) {
        if (records == null || records.isEmpty()) return;
        Context ctx = getContext();
        if (ctx == null) return;

        // 以本批最后一条 PROCESS 记录的重量作为 ceiling 初值
        ProcessingWeightRecord lastProcess = null;
        for (ProcessingWeightRecord rec : records) {
            if ("process".equals(rec.recordType)) {
                lastProcess = rec;
            }
        }
        if (lastProcess != null) {
            // The ceiling is the last PROCESS weight in this batch. It is only raised, never
            // lowered, by the heaviest loading record at the end of the mxid chain, uploaded ones
            // included. If the batch has no PROCESS record, this whole cleaning step is skipped.
            double ceiling = lastProcess.weight;
            // 链级ceiling抬升：同 mxid 链末（含已上传）的上料记录更重时以其为准
            try {
                ProcessingWeightRecord last = null;
                if (processingWeightDao != null && pendingrlid != null) {
                    last = processingWeightDao.getLastValidByRlidAndMxidAndPhaseIncludingUploaded(
                            pendingrlid, mxid, "上料");
                }
                if (last != null && last.weight > ceiling) {
                    Log.i("BaseWeightFragment", "cpjg 链级ceiling抬升: " + String.format("%.2f", ceiling)
                            + " -> " + String.format("%.2f", last.weight) + " (链末含已上传, mxid=" + mxid + ")");
                    ceiling = last.weight;
                }
            } catch (Exception e) {
                Log.e("BaseWeightFragment", "cpjg 链级ceiling查询失败: " + e.getMessage());
            }
            // Worked example with ceiling 40 and records START 10, PROCESS 20, 20.003, 35, 50: 20
            // is kept, 20.003 is marked invalid because it is not above 20 + 0.005, 35 is kept,
            // and 50 is marked invalid for exceeding the ceiling. The 0.005 margin is half of the
            // last uploaded digit, since weights are sent with two decimals.
            List<Long> invalidIds = new ArrayList<>();
            // Until a START record is seen, prev stays -1, so the first PROCESS weight of 0 or
            // more always passes the increase check. END records are skipped, and a START resets
            // prev without being checked itself.
            double prev = -1;
            for (ProcessingWeightRecord rec : records) {
                if ("end".equals(rec.recordType)) continue;
                if ("start".equals(rec.recordType)) {
                    prev = rec.weight; continue;
                }
                if ("process".equals(rec.recordType)) {
                    if (rec.weight > ceiling + 0.005) {
                        // 高于 ceiling 的记录标无效，不更新 prev
                        invalidIds.add(rec.id);
                    } else if (rec.weight > prev + 0.005) {
                        prev = rec.weight;
                    } else {
                        // 非严格递增的记录标无效
                        invalidIds.add(rec.id);
                    }
                }
            }
            if (!invalidIds.isEmpty()) {
                processingWeightDao.markInvalid(invalidIds);
                Log.w("BaseWeightFragment", "cpjg 上料严格递增+天花板清洗(ceiling=" + String.format("%.2f", ceiling) + "): "
                        + invalidIds.size() + "条, mxid=" + mxid);
                // After marking, the batch is reloaded from the dao for pendingrlid and mxid. It
                // replaces the list that was passed in.
                records = processingWeightDao.getUnuploadedByRlidAndMxid(pendingrlid, mxid);
                if (records == null || records.isEmpty()) return;
            }
        }

        // 间隔过滤（sw_interval > 0 才生效）
        if (sw_interval > 0) {
            List<Long> invalidIds = ProcessingRecordUtil.filterByInterval(records, sw_interval);
            if (!invalidIds.isEmpty()) {
                processingWeightDao.markInvalid(invalidIds);
                Log.w("BaseWeightFragment", "cpjg 上料间隔过滤跳过: " + invalidIds.size() + "条(sw_interval=" + sw_interval
                        + "s), mxid=" + mxid);
                // The list is copied before removal, so the caller's list is never modified.
                records = new ArrayList<>(records);
                records.removeIf(r -> invalidIds.contains(r.id));
                if (records.isEmpty()) return;
            }
        }

        // fix#118: 中间PROCESS与末条PROCESS同秒标无效
        {
            // Timestamps are sent at second precision, so a middle PROCESS in the same second as
            // the last PROCESS would repeat that timestamp in jgsj.
            List<Long> sameSecInvalid = ProcessingRecordUtil.sameSecondAsLastProcessInvalidIds(records);
            if (!sameSecInvalid.isEmpty()) {
                processingWeightDao.markInvalid(sameSecInvalid);
                Log.w("BaseWeightFragment", "fix#118 中间PROCESS与末条PROCESS同秒标无效: "
                        + sameSecInvalid.size() + "条, mxid=" + mxid);
                records = new ArrayList<>(records);
                records.removeIf(r -> sameSecInvalid.contains(r.id));
                if (records.isEmpty()) return;
            }
        }

        // 拼接逗号分隔字段 + 收集 id（END 标记不上传）
        StringBuilder spsl = new StringBuilder();
        StringBuilder spslzl = new StringBuilder();
        StringBuilder jgsj = new StringBuilder();
        List<Long> allIds = new ArrayList<>();

        // mxid, spsl and jgsj are built together, so position i in each string describes the same
        // record. The image upload below splits them by that index. END ids are collected so they
        // get marked uploaded, but they add nothing to the strings and are not counted.
        int count = 0;
        for (int i = 0; i < records.size(); i++) {
            ProcessingWeightRecord rec = records.get(i);
            if ("end".equals(rec.recordType)) {
                // END不拼入字段也不上传,但id需标记已上传
                allIds.add(rec.id);
                continue;
            }
            if (count > 0) {
                spsl.append(",");
                spslzl.append(",");
                jgsj.append(",");
            }
            spsl.append(rec.mxid);
            // Weights are sent with two decimals, for example 12.3 becomes "12.30".
            spslzl.append(rec.weight == 0 ? "0.00" : String.format("%.2f", rec.weight));
            jgsj.append(DateUtil.formatDate(new java.util.Date(rec.createdAt), "yyyy-MM-dd HH:mm:ss"));
            allIds.add(rec.id);
            count++;
        }

        // 没有实际数据需要上传
        if (count == 0) {
            processingWeightDao.markUploaded(allIds);
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("action", "cpjg");
        params.put("mxid", spsl.toString());
        params.put("ztbh", currentUser != null ? currentUser.getZtbh() : "");
        params.put("rlrq", rlrqFromDetail());
        params.put("spsl", spslzl.toString());
        params.put("jgsj", jgsj.toString());

        // 离线：直接失败保存
        if (!isNetworkAvailable()) {
            FailRecordDao failRecordDao = new FailRecordDao(ctx);
            failRecordDao.insert("cpjg", params);
            processingWeightDao.markUploaded(allIds);
            markImagesForBatch(records);
            SyncService.start(ctx);
            Log.w("BaseWeightFragment", "离线 cpjg 移交待同步: mxid=" + mxid + " 共" + allIds.size() + "条");
            return;
        }

        // 提交给 API
        final String finalJgsj = jgsj.toString();
        final String finalMxid = spsl.toString();
        // These values are captured now, so image uploads use the rlrq in effect when the batch
        // was sent, not when the reply arrives.
        final String finalRlrq = rlrqFromDetail();
        final List<ProcessingWeightRecord> finalRecords = records;

        apiService.submitProcessingPostResult(params, new TmrApiService.ApiCallback<ArrayList<Map<String, Object>>>() {
            @Override
            public void onSuccess(ArrayList<Map<String, Object>> data) {
                handler.post(() -> {
                    // 判定服务端是否真正接收（jgrow>0）
                    int jgrow = 0;
                    if (data != null && !data.isEmpty()) {
                        Object v = data.get(0).get("jgrow");
                        if (v != null) {
                            try { jgrow = Integer.parseInt(v.toString()); } catch (NumberFormatException ignored) {}
                        }
                    }
                    // Only jgrow > 0 counts as accepted. A missing, null, non-numeric or
                    // non-positive jgrow is handled as a rejection and queued for sync.
                    if (jgrow > 0) {
                        processingWeightDao.markUploaded(allIds);
                        // 成功后才上传图片（根据模式）
                        if (isHttpImageMode() && playerUtil != null) {
                            // 图片熔断：跳过实际上传，图片仅标记保活
                            if (ImageRetryHelper.isUploadBlocked()) {
                                markImagesForBatch(finalRecords);
                                Log.w("BaseWeightFragment", "图片上传已熔断，cpjg 成功后图片仅标记保活: mxid=" + mxid);
                            } else if (deferImageUploadAtCompletion) {
                                // 延后上传：图片仅标记，下料闲时补传
                                markImagesForBatch(finalRecords);
                                // This records that the images of this batch were only marked and
                                // still wait for the idle-time upload.
                                imageUploadDeferred = true;
                                Log.i("BaseWeightFragment", "上料完成图片延后上传（下料闲时补传）: mxid=" + mxid
                                        + " 共" + finalRecords.size() + "条");
                            } else {
                                // 逐条错开：每条图片 +500ms 偏移，避免请求叠加
                                String[] jgsjs = finalJgsj.split(",");
                                String[] mxids = finalMxid.split(",");
                                for (int i = 0; i < jgsjs.length; i++) {
                                    final int idx = i;
                                    handler.postDelayed(() ->
                                        TaskManager.getInstance().submitBackground(() ->
                                            uploadProcessingImages(
                                                currentUser != null ? currentUser.getKey() : "",
                                                finalRlrq, mxids[idx], jgsjs[idx]),
                                            "updateimage"), i * 500L);
                                }
                            }
                        }
                    } else {
                        // 服务端拒绝，保存失败
                        Context c = getContext();
                        // If the fragment is detached when the reply comes, nothing is queued and
                        // the records stay unuploaded.
                        if (c != null) {
                            FailRecordDao dao = new FailRecordDao(c);
                            dao.insert("cpjg", params);
                            processingWeightDao.markUploaded(allIds);
                            markImagesForBatch(finalRecords);
                            SyncService.start(c);
                        }
                    }
                });
            }

            @Override
            public void onError(String errorMsg) {
                // Unlike onSuccess, this is not posted through handler. If there is no context,
                // the records stay unuploaded.
                Context c = getContext();
                if (c != null) {
                    FailRecordDao dao = new FailRecordDao(c);
                    dao.insert("cpjg", params);
                    processingWeightDao.markUploaded(allIds);
                    markImagesForBatch(finalRecords);
                    SyncService.start(c);
                }
                Log.e("BaseWeightFragment", "cpjg 上传失败，已转待同步: " + errorMsg + ", mxid=" + mxid);
            }
        });
    }

    /**
     * 提交 cpxl（下料）批量数据。
     * 逗号分隔合并提交，失败或离线时转存待同步并标记已上传。
     */
    private void submitCpxlBatch(List<ProcessingWeightRecord> records) {
        if (records == null || records.isEmpty()) return;
        Context ctx = getContext();
        if (ctx == null) return;

        // 下料非单调记录标无效后重新读取
        List<Long> invalidIds = ProcessingRecordUtil.filterNonMonotonic(records, false);
        if (!invalidIds.isEmpty()) {
            processingWeightDao.markInvalid(invalidIds);
            Log.w("BaseWeightFragment", "cpxl 下料非单调记录标记无效: " + invalidIds.size()
                    + "条, rlid=" + pendingrlid);
            records = processingWeightDao.getUnuploadedByRlidAndPhase(
                    pendingrlid, "下料");
            if (records == null || records.isEmpty()) return;
        }

        // 拼接逗号分隔字段 + 收集 id（END 标记不上传）
        StringBuilder rid = new StringBuilder();
        StringBuilder jgsj = new StringBuilder();
        List<Long> allIds = new ArrayList<>();

        int count = 0;
        for (int i = 0; i < records.size(); i++) {
            ProcessingWeightRecord rec = records.get(i);
            if ("end".equals(rec.recordType)) {
                allIds.add(rec.id);
                continue;
            }
            if (count > 0) {
                rid.append(",");
                jgsj.append(",");
            }
            rid.append(rec.weight == 0 ? "0.00" : String.format("%.2f", rec.weight));
            jgsj.append(DateUtil.formatDate(new java.util.Date(rec.createdAt), "yyyy-MM-dd HH:mm:ss"));
            allIds.add(rec.id);
            count++;
        }

        // 没有实际数据需要上传
        if (count == 0) {
            processingWeightDao.markUploaded(allIds);
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("action", "cpxl");
        params.put("ztbh", currentUser != null ? currentUser.getZtbh() : "");
        params.put("rlid", pendingrlid);
        params.put("rlrq", rlrqFromDetail());
        params.put("spsl", rid.toString());
        params.put("jgsj", jgsj.toString());

        // 离线：直接失败保存
        if (!isNetworkAvailable()) {
            FailRecordDao failRecordDao = new FailRecordDao(ctx);
            failRecordDao.insert("cpxl", params);
            processingWeightDao.markUploaded(allIds);
            SyncService.start(ctx);
            Log.w("BaseWeightFragment", "离线 cpxl 移交待同步: rlid=" + pendingrlid + " 共" + allIds.size() + "条");
            return;
        }

        apiService.submitFeedingPostResult(params, new TmrApiService.ApiCallback<ArrayList<Map<String, Object>>>() {
            @Override
            public void onSuccess(ArrayList<Map<String, Object>> data) {
                handler.post(() -> {
                    int jgrow = 0;
                    if (data != null && !data.isEmpty()) {
                        Object v = data.get(0).get("jgrow");
                        if (v != null) {
                            try { jgrow = Integer.parseInt(v.toString()); } catch (NumberFormatException ignored) {}
                        }
                    }
                    if (jgrow > 0) {
                        processingWeightDao.markUploaded(allIds);
                    } else {
                        Context c = getContext();
                        if (c != null) {
                            FailRecordDao dao = new FailRecordDao(c);
                            dao.insert("cpxl", params);
                            processingWeightDao.markUploaded(allIds);
                            SyncService.start(c);
                        }
                    }
                });
            }

            @Override
            public void onError(String errorMsg) {
                Context c = getContext();
                if (c != null) {
                    FailRecordDao dao = new FailRecordDao(c);
                    dao.insert("cpxl", params);
                    processingWeightDao.markUploaded(allIds);
                    SyncService.start(c);
                }
                Log.e("BaseWeightFragment", "cpxl 上传失败，已转待同步: " + errorMsg + ", rlid=" + pendingrlid);
            }
        });
    }


    /**
     * 手动完成（rlxl + spsl=close）：
     * 提交成功后把当前选中工单本地置为"下料完成"。
     */
    private void postToClose() {
        Log.d("BaseWeightFragment", "postToClose:" + currentWeight);
        // A reading of 50 or more blocks manual completion. A null currentWeight does not block
        // it.
        if (currentWeight != null && MapSafeUtil.dbl(currentWeight) >= 50) {
            ToastUtil.showShort(getActivity(), "当前称重有余料，禁止手动完成", 24f);
            return;
        }
        // 先提交剩余的下料记录
        flushXialiaoRecords();
        Map<String, String> pamas = new HashMap<>();
        pamas.put("action", "rlxl");
        pamas.put("ztbh", currentUser != null ? currentUser.getZtbh() : "");
        // If there is no pending rlid, "0" is sent.
        pamas.put("rlid", pendingrlid != null ? pendingrlid : "0");
        pamas.put("rlrq", rlrqFromDetail());
        pamas.put("spsl", "close");
        pamas.put("jgsj", posttime);
        apiService.submitFeedingResult(pamas, new TmrApiService.ApiCallback<String>() {
            @Override
            public void onSuccess(String data) {
                handler.post(() -> {
                    // An empty reply changes no local state.
                    if (data.isEmpty()) return;
                    // 更新当前选中工单的状态
                    Map<String, Object> matchWo = MapSafeUtil.safeGet(workOrders, selectedWorkOrderIndex);
                    if (matchWo == null) return;
                    matchWo.put("rlzt", "下料完成");
                    matchWo.put("isup", true);
                    tvWeight.setText("下料完成");
                    rlzt = "下料完成";
                    xialiaoState.completed = true;
                    ToastUtil.showLong(requireContext(), "下料完成", 24f);
                    LedENDPriority(currentWeight, "下料完成", ordertitle.getText().toString().trim());
                });
            }

            @Override
            public void onError(String errorMsg) {
                // On error the close request is queued for sync, and the order's local status is
                // left unchanged.
                saveFailedAndStartSync("rlxl", pamas, errorMsg);
            }
        });
    }

    /**
     * 保存失败记录到本地 SQLite 并启动 SyncService 进行同步。
     */
    private void saveFailedAndStartSync(String action, Map<String, String> params, String errorMsg) {
        Context ctx = getContext();
        if (ctx == null) return;
        // Only the toast is posted to handler. The insert and the sync start run on the calling
        // thread, and with no context nothing is saved.
        handler.post(() -> ToastUtil.showLong(ctx, "提交失败，已保存到本地待同步: " + errorMsg));
        FailRecordDao dao = new FailRecordDao(ctx);
        dao.insert(action, params);
        Log.i("ProcessingFragment", "Saved failed " + action + " to local DB: " + errorMsg);
        SyncService.start(ctx);
    }

    /**
     * 判断当前是否处于 CONNECTED 连接状态。
     */
    private boolean isConnectedForCapture() {
        return currentConnectionState == ConnectionState.CONNECTED;
    }

}
