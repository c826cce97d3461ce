/*
 * Shows today's work orders beside the detail items of the selected order, and reports which items
 * are done back to the server. onCreate wires views and adapters, then loadWorkOrders fetches the
 * orders and selects the first one. That selection goes through onWorkOrderSelected into
 * loadProcessingOrders, which fills processingOrders, recomputes running cutoff totals and
 * rebuilds the local upload state. Progress is kept in two preference files under keys of the form
 * checked_<rlid>_<mxid> and uploaded_<rlid>_<mxid>, and every method reaches them through
 * currentRlid. onBackWithCheck and submitPendingAndThen send the items not yet uploaded in one
 * comma-joined cpjg request before leaving, saving or switching orders.
 */
package com.taldazo.tmr.app.ui.admin;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.api.TmrApiService;
import com.taldazo.tmr.app.core.base.BaseActivity;
import com.taldazo.tmr.app.core.utils.DateUtil;
import com.taldazo.tmr.app.core.utils.ToastUtil;
import com.taldazo.tmr.app.data.model.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 工单列表页。
 * 左栏：工单卡片列表；右栏：可滚动明细列表。
 * Intent 参数：user（User 对象）
 */
public class WorkOrderActivity extends BaseActivity {

    // UI
    private RecyclerView rvWorkOrders;
    private RecyclerView rvDetailItems;
    private TextView tvPfmc, tvSwcl, tvJhsl, tvNslb, tvRlzt;
    private TextView tvEmptyOrders, tvEmptyDetail;
    private View layoutDetailHeader;
    private View layoutOrderList;
    private TextView tvToggleOrders;

    /**
     * Whether the order column is shown; toggleOrderList flips it and applyPortraitLayout forces
     * it to false in portrait.
     */
    private boolean ordersVisible = true;

    // Data
    private TmrApiService apiService;
    /**
     * Today's orders as field maps from the server. The card adapter is built over this same list,
     * so the list is cleared and refilled in place rather than replaced.
     */
    private ArrayList<Map<String, Object>> workOrders = new ArrayList<>();
    /**
     * Detail items of the order in currentRlid, in display order. sortAndRecalculate reorders this
     * list, recalculateCutoff writes a cutoff entry into each map, and both submission paths read
     * djsj and cutoff from these maps.
     */
    private ArrayList<Map<String, Object>> processingOrders = new ArrayList<>();

    // Adapters
    private WorkOrderCardAdapter workOrderAdapter;
    private DetailItemAdapter detailAdapter;

    private User currentUser;
    /**
     * Position in workOrders of the last clicked card, or -1 before any click; only the click
     * handler sets it.
     */
    private int selectedPosition = -1;
    /**
     * rlid of the order whose details are loaded or loading. loadProcessingOrders sets it before
     * its request, every preference key is built from it, and late responses are dropped by
     * comparing against it.
     */
    private String currentRlid;
    private String currentRlrq; // 当前选中工单的日期，用于回传
    /**
     * Holds the not-started label when the order has no status; checkAllUploadedStatus shows it
     * again while any item is still not uploaded.
     */
    private String originalRlzt; // 当前工单的原始状态
    private TextView btninfoupgrade;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_order);

        apiService = TmrApiService.getInstance();
        // May be null if the intent has no user extra; both submission paths then skip the server
        // call.
        currentUser = (User) getIntent().getSerializableExtra("user");

        // Views must be found before adapters attach to them, and adapters must exist before
        // loadWorkOrders, whose callback notifies workOrderAdapter.
        initViews();
        setupAdapters();
        applyPortraitLayout();
        loadWorkOrders();
    }

    private void initViews() {
        rvWorkOrders = findViewById(R.id.rv_work_orders);
        rvDetailItems = findViewById(R.id.rv_detail_items);
        tvPfmc = findViewById(R.id.tv_pfmc);
        tvSwcl = findViewById(R.id.tv_swcl);
        tvJhsl = findViewById(R.id.tv_jhsl);
        tvNslb = findViewById(R.id.tv_nslb);
        tvRlzt = findViewById(R.id.tv_rlzt);
        tvEmptyOrders = findViewById(R.id.tv_empty_orders);
        tvEmptyDetail = findViewById(R.id.tv_empty_detail);
        layoutDetailHeader = findViewById(R.id.layout_detail_header);

        layoutOrderList = findViewById(R.id.layout_order_list);
        tvToggleOrders = findViewById(R.id.btn_toggle_orders);
        tvToggleOrders.setOnClickListener(v -> toggleOrderList());

        btninfoupgrade = findViewById(R.id.btn_info_upgrade);
        SharedPreferences prefs = getSharedPreferences("login_pref", MODE_PRIVATE);
        // vehicleType defaults to 0 when absent. Any non-zero value disables the save button here,
        // and both submission paths also skip sending for it.
        int vehicleType = prefs.getInt("vehicleType", 0);
        if(vehicleType != 0) {
            btninfoupgrade.setEnabled(false);
            btninfoupgrade.setText("非作业区");
        }
        // The save button submits and stays (false); the close button and the back key submit and
        // finish (true).
        btninfoupgrade.setOnClickListener(v -> onBackWithCheck(false));
        findViewById(R.id.btn_close).setOnClickListener(v -> onBackWithCheck(true));

        // 重新计算截停按钮
        findViewById(R.id.btn_sort).setOnClickListener(v -> showSortDialog());

        rvWorkOrders.setLayoutManager(new LinearLayoutManager(this));
        rvDetailItems.setLayoutManager(new LinearLayoutManager(this));
    }

    private void toggleOrderList() {
        ordersVisible = !ordersVisible;
        layoutOrderList.setVisibility(ordersVisible ? View.VISIBLE : View.GONE);
        tvToggleOrders.setText(ordersVisible ? "隐藏料单" : "显示料单");
    }

    private void applyPortraitLayout() {
        // Only portrait collapses the order column at start; any other orientation keeps the
        // default visible state.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            ordersVisible = false;
            layoutOrderList.setVisibility(View.GONE);
            tvToggleOrders.setText("显示料单");
        }
    }

    private void setupAdapters() {
        // 工单卡片适配器
        workOrderAdapter = new WorkOrderCardAdapter(workOrders);
        workOrderAdapter.setOnItemClickListener(order -> {
            // Only items carrying djsj count as pending here. An item marked only by a checked_
            // key does not trigger the submit before switching, although submitPendingAndThen
            // would include it if it runs.
            if (hasPendingDjsjItems()) {
                // 先提交未上报项，再切换工单
                submitPendingAndThen(() -> {
                    // indexOf compares maps by content, which gives the card's position in the
                    // current list.
                    selectedPosition = workOrders.indexOf(order);
                    workOrderAdapter.setSelectedPosition(selectedPosition);
                    onWorkOrderSelected(order);
                });
            } else {
                selectedPosition = workOrders.indexOf(order);
                workOrderAdapter.setSelectedPosition(selectedPosition);
                onWorkOrderSelected(order);
            }
        });
        rvWorkOrders.setAdapter(workOrderAdapter);

        // 明细适配器
        detailAdapter = new DetailItemAdapter(null, null);
        rvDetailItems.setAdapter(detailAdapter);
    }

    /**
     * 加载工单列表
     */
    private void loadWorkOrders() {
        tvEmptyOrders.setVisibility(View.VISIBLE);
        tvEmptyOrders.setText("加载中...");

        // 清理 3 天前的上报记录
        cleanupOldUploadedRecords();

        // Fetches orders for today's date. The callback may run off the UI thread, so all list and
        // view changes go through runOnUiThread.
        apiService.getWorkOrders(DateUtil.getTodayString(), new TmrApiService.ApiWorkOrdersCallback<ArrayList<Map<String, Object>>>() {
            @Override
            public void onSuccess(ArrayList<Map<String, Object>> data) {
                runOnUiThread(() -> {

                    workOrders.clear();
                    // A null payload is treated as an empty list.
                    if (data != null) workOrders.addAll(data);
                    workOrderAdapter.notifyDataSetChanged();
                    if (workOrders.isEmpty()) {
                        tvEmptyOrders.setVisibility(View.VISIBLE);
                        tvEmptyOrders.setText("暂无料单");
                    } else {
                        tvEmptyOrders.setVisibility(View.GONE);
                        // Loads the first order's details automatically; selectedPosition and the
                        // card highlight are left as they were on this path.
                        onWorkOrderSelected(workOrders.get(0));
                    }
                });
            }

            @Override
            public void onError(String message) {
                runOnUiThread(() -> {
                    tvEmptyOrders.setVisibility(View.VISIBLE);
                    tvEmptyOrders.setText("加载失败");
                    Toast.makeText(WorkOrderActivity.this, "加载料单失败: " + message, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    // ================================================================
    //  导航
    // ================================================================

    @Override
    public void onBackPressed() {
        onBackWithCheck(true);
    }

    // ================================================================
    //  核心业务
    // ================================================================

    /**
     * 窗口关闭/切换前检查勾选项，有 djsj 或 checked_ 但无 uploaded_ → 提交补偿。
     * 需要关闭时提交后立即结束本页。
     */
    private void onBackWithCheck(boolean finishAfterSubmit) {
        SharedPreferences prefs = getSharedPreferences("login_pref", MODE_PRIVATE);
        int vehicleType = prefs.getInt("vehicleType", 0);
        // For a non-zero vehicleType nothing is sent: closing still finishes the page, and saving
        // does nothing.
        if(vehicleType != 0) {
            if (finishAfterSubmit) finish();
           return;
        }

        // With no order, no items or no user there is nothing to key or send, so even the save
        // button finishes the page here.
        if (currentRlid == null || processingOrders.isEmpty() || currentUser == null) {
            finish();
            return;
        }

        SharedPreferences cp = getSharedPreferences("wo_check_state", MODE_PRIVATE);
        SharedPreferences up = getSharedPreferences("wo_uploaded_state", MODE_PRIVATE);
        StringBuilder spsls = new StringBuilder();
        StringBuilder cutoffs = new StringBuilder();
        StringBuilder jgsjs = new StringBuilder();
        java.util.ArrayList<String> submitMxids = new java.util.ArrayList<>();
        boolean hasNew = false;
        String now = DateUtil.formatNow("yyyy-MM-dd HH:mm:ss");

        // An item is sent when it has djsj or a checked_ flag and has no uploaded_ key. Example:
        // mxid 7 with djsj and cutoff 10.0, and mxid 9 checked with cutoff 15.5, neither uploaded,
        // give mxid "7,9", spsl "10.0,15.5" and jgsj holding the same timestamp twice.
        for (Map<String, Object> item : processingOrders) {
            String mxid = String.valueOf(item.get("mxid"));
            boolean hasDjsj = item.containsKey("djsj");
            boolean checked = cp.getBoolean("checked_" + currentRlid + "_" + mxid, false);
            if (!(hasDjsj || checked)) continue;
            if (up.contains("uploaded_" + currentRlid + "_" + mxid)) continue;
            submitMxids.add(mxid);
            if (spsls.length() > 0) spsls.append(",");
            spsls.append(mxid);
            if (cutoffs.length() > 0) cutoffs.append(",");
            Object cutoff = item.get("cutoff");
            // A missing cutoff is sent as 0, so the three comma lists keep the same length and
            // positions.
            cutoffs.append(cutoff != null ? cutoff.toString() : "0");
            if (jgsjs.length() > 0) jgsjs.append(",");
            jgsjs.append(now);
            hasNew = true;
        }

        if (!hasNew) {
            if (finishAfterSubmit) finish();
            else {
                ToastUtil.showShort(getBaseContext(), "记录行未更新，无需保存", 24.0F);
            }
            return; // 无需提交，直接返回
        }

        // Falls back to today when the selected order had no rlrq.
        String rlrq = currentRlrq != null ? currentRlrq : DateUtil.getTodayString();
        // The rlid and mxids are captured here so the callback marks exactly what was sent, even
        // if currentRlid changes before the response arrives.
        final java.util.ArrayList<String> finalMxids = submitMxids;
        final String submitRlid = currentRlid;
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "cpjg");
        params.put("mxid", spsls.toString());
        params.put("ztbh", currentUser.getZtbh());
        params.put("rlrq", rlrq);
        // The spsl parameter carries the running cutoff totals, not each item's own spsl.
        params.put("spsl", cutoffs.toString());
        params.put("jgsj", jgsjs.toString());

        apiService.submitProcessingPostResult(params, new TmrApiService.ApiCallback<ArrayList<Map<String, Object>>>() {
            @Override
            public void onSuccess(ArrayList<Map<String, Object>> data) {
                Log.i("WorkOrderActivity", "勾选上传成功: " + data);
                String now = DateUtil.formatNow("yyyy-MM-dd HH:mm:ss");
                // On success each sent item gets an uploaded_ timestamp and loses its checked_
                // flag. cleanupOldUploadedRecords later ages out these timestamps.
                SharedPreferences.Editor uEd = getSharedPreferences("wo_uploaded_state", MODE_PRIVATE).edit();
                SharedPreferences.Editor cEd = getSharedPreferences("wo_check_state", MODE_PRIVATE).edit();
                for (String mxid : finalMxids) {
                    uEd.putString("uploaded_" + submitRlid + "_" + mxid, now);
                    cEd.remove("checked_" + submitRlid + "_" + mxid);
                }
                uEd.apply();
                cEd.apply();
                runOnUiThread(() -> {
                    for (Map<String, Object> item : processingOrders) {
                        if (finalMxids.contains(String.valueOf(item.get("mxid")))) {
                            // Removing djsj stops the item from matching the djsj test in later
                            // passes over the list.
                            item.remove("djsj");
                        }
                    }

                    if (!finishAfterSubmit) {
                        // 重新刷新数据
                        for (Map<String, Object> wo : workOrders) {
                            // The match is on the rlid text, because the order maps hold raw
                            // server values.
                            if (submitRlid.equals(String.valueOf(wo.get("rlid")))) {
                                onWorkOrderSelected(wo); // 此内部会调用 loadProcessingOrders 拉取最新状态
                            break;
                            }
                        }

                        ToastUtil.showShort(getBaseContext(), "已保存记录", 24.0F);
                    } else {
                        finish();
                    }
                });
            }
            @Override
            public void onError(String message) {
                Log.w("WorkOrderActivity", "勾选上传失败: " + message);
                // On failure the uploaded_ and checked_ state is left as it is, so the next
                // attempt picks up the same items again.
                if(!finishAfterSubmit) {
                    runOnUiThread(() -> ToastUtil.showShort(getBaseContext(), "保存失败", 24.0F));

                } else {
                    // 即使失败也结束本页
                            runOnUiThread(() -> finish());
                }
            }
        });

        // With finishAfterSubmit the page finishes as soon as the request is started; the
        // callbacks still run when the response arrives.
        if(finishAfterSubmit) {
            finish();
        }
    }

    /**
     * 工单选中回调 —— 解析参数、更新消息区、加载明细
     */
    private void onWorkOrderSelected(Map<String, Object> order) {
        // String.valueOf turns a missing field into the text null, which is shown as it is; only
        // rlzt gets special handling.
        String pfmc = String.valueOf(order.get("pfmc"));
        String swcl = String.valueOf(order.get("swcl"));
        String jhsl = String.valueOf(order.get("jhsl"));
        String nslb = String.valueOf(order.get("nslb"));
        String rlid = String.valueOf(order.get("rlid"));
        Object rlrqObj = order.get("rlrq");
        // Kept for submission; a null here makes submission fall back to today's date.
        currentRlrq = rlrqObj != null ? rlrqObj.toString() : null;
        Object rlztObj = order.get("rlzt");
        String rlzt = rlztObj != null ? rlztObj.toString() : null;
        // A missing status and the literal text null both count as no status.
        if (rlzt == null || rlzt.equals("null")) rlzt = "";
        originalRlzt = rlzt.isEmpty() ? "未开始" : rlzt; // 记录原始状态

        // 更新消息区
        tvPfmc.setVisibility(View.VISIBLE);
        tvPfmc.setText("配方：" + pfmc);
        tvNslb.setText("牛舍：" + nslb);
        tvSwcl.setText("作业区：" + swcl);
        tvJhsl.setText("计划量：" + jhsl);
        tvRlzt.setText("状态：" + originalRlzt);
        layoutDetailHeader.setVisibility(View.VISIBLE);

        // 加载加工明细
        tvEmptyDetail.setText("加载中...");
        tvEmptyDetail.setVisibility(View.VISIBLE);
        // Sets currentRlid and clears the previous details before the request, so nothing is
        // submitted under the new rlid until its details arrive.
        loadProcessingOrders(rlid);
    }

    /**
     * 加载加工明细
     */
    private void loadProcessingOrders(String rlid) {
        this.currentRlid = rlid;
        processingOrders.clear();
        // Clearing the adapter at once keeps the previous order's rows from showing while the new
        // rlid loads.
        detailAdapter.updateData(rlid, null);
        apiService.getProcessingOrders(rlid, new TmrApiService.ApiCallback<ArrayList<Map<String, Object>>>() {
            @Override
            public void onSuccess(ArrayList<Map<String, Object>> data) {
                runOnUiThread(() -> {
                    // Drops late responses. If order A is selected and then B, and A's details
                    // arrive afterwards, currentRlid is B, so A's data is ignored.
                    if (!rlid.equals(currentRlid)) return;
                    if (data == null || data.isEmpty()) {
                        tvEmptyDetail.setText("暂无明细");
                        tvEmptyDetail.setVisibility(View.VISIBLE);
                        processingOrders.clear();
                        detailAdapter.updateData(rlid, null);
                        return;
                    }

                    processingOrders.clear();
                    processingOrders.addAll(data);
                    // Cutoffs are computed here in server order; sortAndRecalculate recomputes
                    // them after reordering.
                    recalculateCutoff(processingOrders);

                    // 清理该 rlid 的 checked 与 uploaded 状态，再按服务端数据重建已上报状态
                    SharedPreferences cp = getSharedPreferences("wo_check_state", MODE_PRIVATE);
                    SharedPreferences up = getSharedPreferences("wo_uploaded_state", MODE_PRIVATE);
                    SharedPreferences.Editor cpEd = cp.edit();
                    SharedPreferences.Editor upEd = up.edit();
                    // 删除该 rlid 下的 checked_ 记录
                    for (String key : cp.getAll().keySet()) {
                        if (key.startsWith("checked_" + rlid + "_")) cpEd.remove(key);
                    }
                    // 删除该 rlid 下的 uploaded_ 记录
                    for (String key : up.getAll().keySet()) {
                        if (key.startsWith("uploaded_" + rlid + "_")) upEd.remove(key);
                    }
                    // djgs <= 0 视为已上报 → wo_uploaded_state
                    String now = DateUtil.formatNow("yyyy-MM-dd HH:mm:ss");
                    // The Android editor applies all removals before puts on commit, so an
                    // uploaded_ key removed above and put again here is kept.
                    for (Map<String, Object> item : processingOrders) {
                        String m = String.valueOf(item.get("mxid"));
                        Object djsj = item.get("djgs");
                        boolean isUploaded = false;
                        if(djsj != null){
                            try {
                                // Example: djgs 0 or -1 marks the item as uploaded, while 2.5 does
                                // not; a non-numeric or missing djgs does not either.
                                isUploaded = Double.parseDouble(djsj.toString()) <= 0;
                            }catch (NumberFormatException e){
                                isUploaded = false;
                            }
                        }

                        if (isUploaded) {
                            upEd.putString("uploaded_" + rlid + "_" + m, now);
                        }
                    }
                    // apply updates the in-memory preferences at once, so checkAllUploadedStatus
                    // below already sees the rebuilt keys.
                    cpEd.apply();
                    upEd.apply();

                    tvEmptyDetail.setVisibility(View.GONE);
                    detailAdapter.updateData(rlid, processingOrders);

                    // 检查已上报状态
                    checkAllUploadedStatus();
                });
            }

            @Override
            public void onError(String message) {
                runOnUiThread(() -> {
                    // The same stale-response guard as in onSuccess.
                    if (!rlid.equals(currentRlid)) return;
                    tvEmptyDetail.setText("加载明细失败");
                    tvEmptyDetail.setVisibility(View.VISIBLE);
                    Toast.makeText(WorkOrderActivity.this, "加载明细失败: " + message, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * 清理 3 天前的上报记录
     */
    private void cleanupOldUploadedRecords() {
        SharedPreferences up = getSharedPreferences("wo_uploaded_state", MODE_PRIVATE);
        // The cutoff is three days, 259,200,000 ms, before now.
        long cutoff = System.currentTimeMillis() - 3L * 24 * 3600 * 1000;
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SharedPreferences.Editor ed = up.edit();
        for (Map.Entry<String, ?> e : up.getAll().entrySet()) {
            try {
                // A value that cannot be parsed in this format throws and is kept; only parsed
                // timestamps older than the cutoff are removed.
                Date d = fmt.parse(e.getValue().toString());
                if (d != null && d.getTime() < cutoff) ed.remove(e.getKey());
            } catch (Exception ignored) {
            }
        }
        ed.apply();
    }

    /**
     * 重新计算截停数计算
     */
    private void showSortDialog() {
        // With no items there is nothing to reorder, so no dialog is shown.
        if (processingOrders.isEmpty()) return;
        new AlertDialog.Builder(this).setTitle("重新计算截停").setMessage("是否按已勾选项目排在前面重新计算截停数？").setPositiveButton("确定", (d, w) -> sortAndRecalculate()).setNegativeButton("取消", null).show();
    }

    /**
     * 已勾选项排在前面，再按新顺序重新计算 cutoff 数
     */
    private void sortAndRecalculate() {
        SharedPreferences cp = getSharedPreferences("wo_check_state", MODE_PRIVATE);
        ArrayList<Map<String, Object>> checked = new ArrayList<>();
        ArrayList<Map<String, Object>> unchecked = new ArrayList<>();
        // Uses the same pending test as submission (djsj or checked_) and ignores the uploaded_
        // state. The split keeps each group's relative order. Example: A(spsl 5, unchecked), B(3,
        // checked), C(2, checked) become B, C, A with cutoffs 3.0, 5.0, 10.0.
        for (Map<String, Object> item : processingOrders) {
            String mxid = String.valueOf(item.get("mxid"));
            boolean hasDjsj = item.containsKey("djsj");
            boolean isChecked = cp.getBoolean("checked_" + currentRlid + "_" + mxid, false);
            if (hasDjsj || isChecked) checked.add(item);
            else unchecked.add(item);
        }
        processingOrders.clear();
        processingOrders.addAll(checked);
        processingOrders.addAll(unchecked);
        recalculateCutoff(processingOrders);
        // Rebinds the adapter to the reordered list; no server call is made.
        detailAdapter.updateData(currentRlid, processingOrders);
        checkAllUploadedStatus();
    }

    /**
     * 是否有含 djsj 且未上报的项目
     */
    private boolean hasPendingDjsjItems() {
        // Returns false while no order is loaded, so a click before details arrive switches
        // without submitting.
        if (currentRlid == null || processingOrders.isEmpty()) return false;
        SharedPreferences up = getSharedPreferences("wo_uploaded_state", MODE_PRIVATE);
        for (Map<String, Object> item : processingOrders) {
            if (!item.containsKey("djsj")) continue;
            String mxid = String.valueOf(item.get("mxid"));
            if (!up.contains("uploaded_" + currentRlid + "_" + mxid)) return true;
        }
        return false;
    }

    /**
     * 提交未上报的勾选项目，完成后执行回调（提交失败也执行）
     */
    private void submitPendingAndThen(Runnable onComplete) {
        SharedPreferences prefs = getSharedPreferences("login_pref", MODE_PRIVATE);
        int vehicleType = prefs.getInt("vehicleType", 0);
        // Same guards as onBackWithCheck, but every early exit runs onComplete, so the caller's
        // switch always happens.
        if(vehicleType != 0) {
            if (onComplete != null) onComplete.run();
            return;
        }

        if (currentRlid == null || processingOrders.isEmpty() || currentUser == null) {
            if (onComplete != null) onComplete.run();
            return;
        }
        SharedPreferences cp = getSharedPreferences("wo_check_state", MODE_PRIVATE);
        SharedPreferences up = getSharedPreferences("wo_uploaded_state", MODE_PRIVATE);
        StringBuilder spsls = new StringBuilder();
        StringBuilder cutoffs = new StringBuilder();
        StringBuilder jgsjs = new StringBuilder();
        java.util.ArrayList<String> submitMxids = new java.util.ArrayList<>();
        boolean hasNew = false;
        String now = DateUtil.formatNow("yyyy-MM-dd HH:mm:ss");
        // Items are selected and parameters built the same way as in onBackWithCheck, so both
        // paths send the server the same format.
        for (Map<String, Object> item : processingOrders) {
            String mxid = String.valueOf(item.get("mxid"));
            boolean hasDjsj = item.containsKey("djsj");
            boolean checked = cp.getBoolean("checked_" + currentRlid + "_" + mxid, false);
            if (!(hasDjsj || checked)) continue;
            if (up.contains("uploaded_" + currentRlid + "_" + mxid)) continue;
            submitMxids.add(mxid);
            if (spsls.length() > 0) spsls.append(",");
            spsls.append(mxid);
            if (cutoffs.length() > 0) cutoffs.append(",");
            Object cutoff = item.get("cutoff");
            cutoffs.append(cutoff != null ? cutoff.toString() : "0");
            if (jgsjs.length() > 0) jgsjs.append(",");
            jgsjs.append(now);
            hasNew = true;
        }
        if (!hasNew) {
            if (onComplete != null) onComplete.run();
            return;
        }
        String rlrq = currentRlrq != null ? currentRlrq : DateUtil.getTodayString();
        final java.util.ArrayList<String> finalMxids = submitMxids;
        final String submitRlid = currentRlid;
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "cpjg");
        params.put("mxid", spsls.toString());
        params.put("ztbh", currentUser.getZtbh());
        params.put("rlrq", rlrq);
        params.put("spsl", cutoffs.toString());
        params.put("jgsj", jgsjs.toString());
        apiService.submitProcessingPostResult(params, new TmrApiService.ApiCallback<ArrayList<Map<String, Object>>>() {
            @Override
            public void onSuccess(ArrayList<Map<String, Object>> data) {
                Log.i("WorkOrderActivity", "勾选上传成功: " + data);
                String now = DateUtil.formatNow("yyyy-MM-dd HH:mm:ss");
                SharedPreferences.Editor uEd = getSharedPreferences("wo_uploaded_state", MODE_PRIVATE).edit();
                SharedPreferences.Editor cEd = getSharedPreferences("wo_check_state", MODE_PRIVATE).edit();
                for (String mxid : finalMxids) {
                    uEd.putString("uploaded_" + submitRlid + "_" + mxid, now);
                    cEd.remove("checked_" + submitRlid + "_" + mxid);
                }
                uEd.apply();
                cEd.apply();
                runOnUiThread(() -> {
                    for (Map<String, Object> item : processingOrders) {
                        if (finalMxids.contains(String.valueOf(item.get("mxid")))) {
                            item.remove("djsj");
                        }
                    }
                    // onComplete runs on the UI thread after the preferences and maps are updated,
                    // so the next loadProcessingOrders works from the new uploaded_ keys.
                    if (onComplete != null) onComplete.run();
                });
            }
            @Override
            public void onError(String message) {
                Log.w("WorkOrderActivity", "勾选上传失败: " + message);
                runOnUiThread(() -> {
                    // On failure the user is told, and the switch still goes ahead; the unsent
                    // items stay pending under their old rlid keys.
                    ToastUtil.showShort(getBaseContext(), "保存失败", 24.0F);
                    if (onComplete != null) onComplete.run();
                });
            }
        });
    }

    /**
     * 检查所有明细是否已上报，更新状态为"上料完成"或恢复原状态
     */
    private void checkAllUploadedStatus() {
        // Leaves the status label unchanged when no items are loaded.
        if (processingOrders.isEmpty() || currentRlid == null) return;
        SharedPreferences up = getSharedPreferences("wo_uploaded_state", MODE_PRIVATE);
        boolean allUploaded = true;
        for (Map<String, Object> item : processingOrders) {
            String mxid = String.valueOf(item.get("mxid"));
            // A single missing uploaded_ key is enough to keep the original status.
            if (!up.contains("uploaded_" + currentRlid + "_" + mxid)) {
                allUploaded = false;
                break;
            }
        }
        // Example: with three items of which two have uploaded_ keys, originalRlzt is shown; once
        // the third is marked, the completed label is shown.
        tvRlzt.setText("状态：" + (allUploaded ? "上料完成" : originalRlzt));
    }

    /**
     * 按列表顺序重新计算累计值 cutoff 数量
     */
    private void recalculateCutoff(ArrayList<Map<String, Object>> items) {
        // Each item's cutoff is the sum of spsl from the first item through itself, stored as a
        // String. Example: spsl 10, 5.5 and missing give cutoffs 10.0, 15.5 and 15.5; a value that
        // cannot be parsed counts as 0.
        double cumulative = 0;
        for (Map<String, Object> item : items) {
            Object spslObj = item.get("spsl");
            double current;
            if (spslObj != null) {
                try {
                    current = Double.parseDouble(spslObj.toString());
                } catch (NumberFormatException e) {
                    current = 0;
                }
            } else {
                current = 0;
            }
            cumulative += current;
            item.put("cutoff", String.valueOf(cumulative));
        }
    }
}
