package com.taldazo.tmr.app.ui.processing;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.taldazo.tmr.app.api.TmrApiService;
import com.taldazo.tmr.app.core.base.BaseWeightFragment;
import com.taldazo.tmr.app.core.utils.DateUtil;
import com.taldazo.tmr.app.core.utils.DialogUtil;
import com.taldazo.tmr.app.core.utils.LogUtil;
import com.taldazo.tmr.app.core.utils.MapSafeUtil;
import com.taldazo.tmr.app.core.utils.ProcessingRecordUtil;
import com.taldazo.tmr.app.core.utils.ScaleTrendDetector;
import com.taldazo.tmr.app.core.utils.ToastUtil;
import com.taldazo.tmr.app.core.video.VlcPlayerUtil;
import com.taldazo.tmr.app.data.db.ProcessingOrderDao;
import com.taldazo.tmr.app.data.db.ProcessingWorkOrderDao;
import java.util.ArrayList;
import java.util.Map;

/**
 * The left list shows diet orders (日粮单) and the right list shows the processing orders of the
 * selected one. Both fall back to the local database when the server call fails.
 */
public class ProcessingFragment extends BaseWeightFragment {

    private WorkOrderAdapter leftAdapter;

    private RecyclerView recyclerWorkOrders;  // 左侧：日粮单
    private RecyclerView recyclerProcessingOrders;  // 右侧：加工单
    private SwipeRefreshLayout swipeRefresh;
    private TextView ordertitle;  // 页面标题

    private ProgressBar progressProcessing;
    private Button btnNextFeed;
    private CheckBox mCbShowAll;

    // 日粮单列表弹窗
    private Dialog workOrderListDialog;
    /** 左侧选中的当前工单 */
    private Map<String, Object> selectedWorkOrder;

    private String currentWorkDate;

    private ScaleTrendDetector scaleTrendDetector;

    // 本地数据
    private ArrayList<Map<String, Object>> workOrders = new ArrayList<>();
    private ArrayList<Map<String, Object>> processingOrders = new ArrayList<>();
    // 全部加工单数据
    private ArrayList<Map<String, Object>> mAllProcessingOrders = new ArrayList<>();

    // Adapters
    private ProcessingOrderAdapter processingAdapter;

    // DAO
    private ProcessingWorkOrderDao processingWorkOrderDao;
    private ProcessingOrderDao processingOrderDao;

    /** 本 Fragment 的累计重量缓存 */
    private String updateweight = "";

    // ===== ProcessingFragment 自动下出状态 =====
    private String pendingPhase = "上料";  // 上料 | 下出
    /**
     * This is reset to an empty string rather than null whenever the order changes.
     */
    private String lastRecordedMxid = "";
    private String settledMxid = null;

    /** 自动确认网关 */
    private final AutoFeedSwitchGate autoFeedSwitchGate = new AutoFeedSwitchGate();

    /** 下出状态 */
    private final XialiaoState xialiaoState = new XialiaoState();

    private int testnum = 0;

    // ===== 本地状态 =====
    private boolean isSwitchingWorkOrder = false; // 是否正在切换工单

    private boolean trendFallConfirmed = false; // 趋势下降是否已确认

    // 手动操作防抖
    private boolean manualActionPending = false;

    private boolean manualCompletionFrozen = false;

    /**
     * Declared volatile because it may be read off the UI thread.
     */
    private volatile boolean iscyAll = false;
    protected boolean isAllComple = false;

    // 图片上传状态
    private boolean deferImageUploadAtCompletion = false;
    private boolean imageUploadDeferred = false;
    private boolean xialiaoImageUploaderRunning = false;

    private void setupRecyclerViews() {
        // 左侧日粮单
        recyclerWorkOrders.setLayoutManager(new LinearLayoutManager(requireContext()));
        leftAdapter = new WorkOrderAdapter(workOrders);
        recyclerWorkOrders.setAdapter(leftAdapter);
        leftAdapter.setOnItemClickListener(item -> {
            // The position is taken before onWorkOrderSelected runs, and the highlight moves only
            // when the item is found. indexOf compares map contents, so two equal orders resolve
            // to the first one.
            int clickedPos = workOrders.indexOf(item);
            onWorkOrderSelected(item);
            if (leftAdapter != null && clickedPos >= 0) {
                leftAdapter.setSelectedPosition(clickedPos);
            }
        });

        // 右侧加工单
        LinearLayoutManager loadgxLayoutManager = new LinearLayoutManager(requireContext());
        loadgxLayoutManager.setItemPrefetchEnabled(false);
        recyclerProcessingOrders.setLayoutManager(loadgxLayoutManager);
        processingAdapter = new ProcessingOrderAdapter(processingOrders);
        recyclerProcessingOrders.setAdapter(processingAdapter);

        // 添加点击事件
        processingAdapter.setOnItemClickListener(order -> {
            // 获取jgzt（缺省为1）
            String leftjgzt = "1";
            // A missing jgzt counts as "1", which falls into the forbidden branch.
            Object jgztObj = order.get("jgzt");
            if (jgztObj != null) {
                leftjgzt = jgztObj.toString();
            }
            // With manual configuration off, taps are ignored silently, without a toast.
            if (mCbShowAll.isChecked() == false) {
                return;  // 未开启手动配置不能使用
            }
            // 只在jgzt为0且djgs>cysl时显示对话框
            if (MapSafeUtil.dbl(leftjgzt) == 0
                    && !(MapSafeUtil.dbl(order.get("djgs")) <= MapSafeUtil.dbl(order.get("cysl")))) {
                showdia(order);
            } else {
                ToastUtil.showShort(requireContext(), "禁止操作", 24.0F);
            }
        });
    }

    /**
     * 加载日粮单（工单）
     */
    private void loadWorkOrders() {
        loadWorkOrders(null);
    }

    /**
     * 加载工单（支持指定日期参数）
     */
    private void loadWorkOrders(String required) {
        // A null argument keeps the previously loaded date. Today's date is used only when no date
        // has been set yet.
        if(required != null) {
            currentWorkDate = required;
        }else if(required == null && currentWorkDate == null){
            currentWorkDate = DateUtil.getTodayString();
        }

        // 防日期竞态：记录请求发起时所属日期，回调时比对当前日期，防旧请求数据覆盖新日期
        final String requestedDate = currentWorkDate;
        apiService.getWorkOrders(currentWorkDate, new TmrApiService.ApiWorkOrdersCallback<ArrayList<Map<String, Object>>>() {
            @Override
            public void onSuccess(ArrayList<Map<String, Object>> list) {
                // 把后端返回的日粮单写入本地库
                if (processingWorkOrderDao != null && list != null && !list.isEmpty()) {
                    // Saving happens on the callback thread before posting to the UI. An empty
                    // result is not saved, so existing cached orders remain.
                    processingWorkOrderDao.saveAll(list);
                }
                handler.post(() -> {
                    if (!isAdded()) return;
                    if (list != null && !list.isEmpty()) {
                        workOrders.clear();
                        workOrders.addAll(list);
                        recyclerWorkOrders.getAdapter().notifyDataSetChanged();

                        // 加工单为空时清零累计重量
                        if (processingOrders == null || processingOrders.isEmpty()) {
                            weight_sc = 0.00;
                            updateweight = "";
                        }

                        // 注册关闭请求监听器：收到关闭请求时自动点击下一批按钮
                        if (ledPushManager != null) {
                            // This is registered again on every non-empty load. The listener
                            // returns false when the fragment is detached or the button is
                            // missing, and otherwise posts the click and returns true.
                            ledPushManager.setOnCloseRequestListener(() -> {
                                if (!isAdded() || btnNextFeed == null) return false;
                                handler.post(() -> btnNextFeed.performClick());
                                return true;
                            });
                        }
                        startLanBroadcastService();

                        // 更新当前工单（选中项越界时取第一条）
                        if (!workOrders.isEmpty()) {
                            // The saved index is clamped. For example, index 5 with only 3 orders
                            // falls back to position 0.
                            int targetPos = (selectedWorkOrderIndex >= 0 && selectedWorkOrderIndex < workOrders.size())
                                    ? selectedWorkOrderIndex : 0;
                            updateCurrentWorkOrder(workOrders.get(targetPos));
                        }
                    } else {
                        // 防日期竞态：回调时比对当前日期，过时日期丢弃不清空 UI
                        if (requestedDate != null && requestedDate.equals(currentWorkDate)) {
                            LogUtil.c("BaseWeightFragment", "loadWorkOrders-PROCCESSING: 该日期无数据, 清空旧工单, date=" + currentWorkDate);
                            workOrders.clear();
                            recyclerWorkOrders.getAdapter().notifyDataSetChanged();
                            processingOrders.clear();
                            mAllProcessingOrders.clear();
                            if (processingAdapter != null) {
                                processingAdapter.notifyDataSetChanged();
                            }
                            pendingrlid = null;
                            pendingMxid = null;
                        } else {
                            LogUtil.c("BaseWeightFragment", "loadWorkOrders-PROCCESSING: 响应过时(请求="+requestedDate+" 当前="+currentWorkDate+"), 保留本地数据");
                        }
                    }
                    // With no processing orders and no open list dialog, the diet-order list
                    // dialog opens at tab 0 so the operator can pick an order.
                    if (processingOrders != null && !processingOrders.isEmpty()) {
                        if (workOrderListDialog != null && workOrderListDialog.isShowing()) {
                            refreshWorkOrderListDialog();
                        }
                    } else{
                        if ((workOrderListDialog != null && workOrderListDialog.isShowing())) {
                            // 列表为空但弹窗开着 → 刷新弹窗
                            refreshWorkOrderListDialog();
                        } else {
                            // 弹窗没开 → 显示日粮单列表弹窗
                            showWorkOrderListDialog(0);
                        }
                    }

                });
            }

            @Override
            public void onError(String error) {
                handler.post(() -> {
                    if (!isAdded()) return;
                    swipeRefresh.setRefreshing(false);
                    LogUtil.c("BaseWeightFragment", "loadWorkOrders-PROCCESSING失败: " + error);

                    // The fallback is looked up by the date current when the callback runs, which
                    // may differ from the date that was requested.
                    ArrayList<Map<String, Object>> fallback = processingWorkOrderDao != null
                            ? processingWorkOrderDao.loadByDate(currentWorkDate)
                            : new ArrayList<Map<String, Object>>();
                    if (!fallback.isEmpty()) {
                        // 有当日缓存：显示缓存数据
                        workOrders.clear();
                        workOrders.addAll(fallback);
                        recyclerWorkOrders.getAdapter().notifyDataSetChanged();

                        refreshWorkOrderListDialog();
                        // 更新当前工单（选中项越界时取第一条）
                        if (!workOrders.isEmpty()) {
                            int targetPos = (selectedWorkOrderIndex >= 0 && selectedWorkOrderIndex < workOrders.size())
                                    ? selectedWorkOrderIndex : 0;
                            updateCurrentWorkOrder(workOrders.get(targetPos));
                        }
                        ToastUtil.showLong(requireContext(), "离线模式·显示缓存数据", 24.0F);
                    } else {
                        workOrders.clear();
                        recyclerWorkOrders.getAdapter().notifyDataSetChanged();
                        processingOrders.clear();
                        mAllProcessingOrders.clear();
                        processingAdapter.notifyDataSetChanged();
                        refreshWorkOrderListDialog();

                        // The "no diet orders" prompt is shown only when the list dialog is not
                        // already on screen.
                        if(workOrderListDialog == null || (workOrderListDialog != null && !workOrderListDialog.isShowing()))
                            showRlDialog("暂无日粮单");
                    }
                });
            }
        });
    }

    /**
     * 工单被选中
     */
    private void onWorkOrderSelected(Map<String, Object> workOrder) {
        // The order is kept as selected even when it has no rlid and the method returns early, in
        // which case none of the session state below is reset.
        selectedWorkOrder = workOrder;
        // 检查必要字段
        if (workOrder.get("rlid") == null || workOrder.get("rlid").toString().isEmpty()) {
            return;
        }
        
        if(tvDetailrq != null){
            tvDetailrq.setText(ProcessingRecordUtil.rlrqFallback(MapSafeUtil.str(workOrder.get("rlrq")), workOrder, currentWorkDate));
        }

        // 先收尾上一工单可能正在累积的待上料 / 待下出记录。
        flushPendingShangliao();
        flushXialiaoRecords();
        // 停止提示音，清除下料间隔标记
        stopBeep();
        VlcPlayerUtil.isDownInterval = false;

        // 标记正在切换工单
        isSwitchingWorkOrder = true;

        // 先清空旧工单的加工单列表和适配器
        processingOrders.clear();
        mAllProcessingOrders.clear();
        if (processingAdapter != null) {
            processingAdapter.notifyDataSetChanged();
        }

        // 同步 selectedWorkOrderIndex，使其指向当前选中项
        selectedWorkOrderIndex = workOrders.indexOf(workOrder);

        // 更新当前工单
        Map<String, Object> targetWo = MapSafeUtil.safeGet(workOrders, selectedWorkOrderIndex);
        if (targetWo != null) {
            updateCurrentWorkOrder(targetWo);
        }

        // 更新标题
        ordertitle.setText(workOrder.get("rlid") + "" + workOrder.get("pfmc"));
        pendingrlid = workOrder.get("rlid") + "";
        pendingMxid = null;
        lastRecordedMxid = "";
        Log.i("BaseWeightFragment", "DIAG6843 D1 reset切工单: rlid=" + pendingrlid + " pendingMxid=" + pendingMxid);
        settledMxid = null;

        // 新工单切换：全部状态重置
        updateweight = "";
        weight_sc = 0.00;

        xialiaoState.resetAll();
        resetSessionWeightState();
        testnum = 0;
        deferImageUploadAtCompletion = false;
        imageUploadDeferred = false;
        xialiaoImageUploaderRunning = false;

        resetWeightFrameSession();

        // 记录下出会话开始时间
        xialiaoState.sessionStartMs = System.currentTimeMillis();

        // 重置自动确认网关的会话基准
        autoFeedSwitchGate.resetSessionReference();
        manualActionPending = false;
        manualCompletionFrozen = false;
        finishMixingCountdown(false);

        pendingPhase = "上料";

        if (scaleTrendDetector != null) scaleTrendDetector.reset();
        trendFallConfirmed = false;
        isAllComple = false;
        iscyAll = false;

        // 切换日粮单后弹窗再次询问
        showZeroCheckDialog(workOrder);
    }

    /**
     * 切换日粮单后弹窗询问地磅称是否已清零，取消→显示日粮单列表，确定→加载加工单
     *
     * @param workOrder 切换到的目标日粮单
     */
    private void showZeroCheckDialog(Map<String, Object> workOrder) {
        DialogUtil.showConfirmDialog(requireContext(),
                "提示",
                "地磅称是否已清零？",
                "取消","确定",
                () -> showWorkOrderListDialog(0),
                () -> loadProcessingOrdersFor(workOrder),
                1);
    }

    /**
     * 加载日粮单对应的加工单
     *
     * @param wo 日粮单详情（jhsl 用作总重量目标）
     */
    private void loadProcessingOrdersFor(Map<String, Object> wo) {
        if (wo == null) return;
        if (progressProcessing != null) {
            progressProcessing.setVisibility(View.VISIBLE);
        }

        // 把日粮单数据中的总重量放入 totalwei
        totalwei = Double.parseDouble(wo.get("jhsl") != null ? wo.get("jhsl").toString() : "0");

        // With no rlid, an empty string is sent to the server and used as the cache key.
        String rlid = wo.get("rlid") != null ? wo.get("rlid").toString() : "";
        apiService.getProcessingOrders(rlid, new TmrApiService.ApiCallback<ArrayList<Map<String, Object>>>() {
            @Override
            public void onSuccess(ArrayList<Map<String, Object>> list) {
                // 把本工单对应的加工单列表写入本地库
                if (processingOrderDao != null && list != null && !list.isEmpty()) {
                    processingOrderDao.saveAll(list);
                }
                handler.post(() -> {
                    if (!isAdded()) return;
                    if (progressProcessing != null) progressProcessing.setVisibility(View.GONE);
                    applyProcessingOrders(list, wo);
                    isSwitchingWorkOrder = false;
                });

                // 在称重线程上开始读取重量
                weightHandler.post(() -> {
                    startWeightReadingOnPanel(currentUser);
                });
            }

            @Override
            public void onError(String error) {
                // 缓存兜底：按 rlid 读取本地加工单
                ArrayList<Map<String, Object>> fallback = processingOrderDao != null
                        ? processingOrderDao.loadByRlid(rlid) : new ArrayList<Map<String, Object>>();
                handler.post(() -> {
                    if (!isAdded()) return;
                    if (progressProcessing != null) progressProcessing.setVisibility(View.GONE);
                    if (!fallback.isEmpty()) {
                        applyProcessingOrders(fallback, wo);
                        isSwitchingWorkOrder = false;
                        ToastUtil.showLong(requireContext(), "离线模式·显示缓存料单", 24.0F);
                    } else {
                        processingOrders.clear();
                        processingAdapter.notifyDataSetChanged();
                        isSwitchingWorkOrder = false;
                        Toast.makeText(requireContext(), "加载加工工单失败: " + error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

}
