/*
 * Renders processing orders, each a string-keyed map, as rows with order number, feed type, a
 * due/pending weight line and a status label. The weight line and the background follow the
 * display djgs from dispDjgs, compared against cysl. Selection is kept both as an index and as the
 * selected map, and setSelectedPosition refreshes the old and new rows. A "djgs_sync" payload
 * takes a lighter rebind through bindPending, which repeats the full bind's weight and background
 * rules.
 */
package com.taldazo.tmr.app.ui.processing;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.core.utils.MapSafeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 作用：加工单列表适配器，负责加工单列表的渲染与交互
 */
public class ProcessingOrderAdapter extends RecyclerView.Adapter<ProcessingOrderAdapter.ViewHolder> {

    /**
     * Holds the list that was passed in, not a copy, so the caller's later changes to that list
     * show up here once the caller notifies the adapter.
     */
    private ArrayList<Map<String, Object>> items = new ArrayList<>();

    // 记录当前选中的item位置（-1表示无选中）
    private int selectedPosition = -1;

    // 当前选中的加工单数据
    private Map<String, Object> selectedItem = null;

    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(Map<String, Object> item);
    }

    public ProcessingOrderAdapter(ArrayList<Map<String, Object>> data) {
        setItems(data);
    }

    public void setItems(ArrayList<Map<String, Object>> data) {
        // Null becomes an empty list. No notify call is made here, so callers must refresh the
        // view themselves. selectedItem is kept, and a row shows as selected only if that same map
        // object is in the new list.
        this.items = (data != null) ? data : new ArrayList<>();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the map picked by the last setSelectedPosition call, or null if none was picked or
     * the index was out of range.
     */
    public Map<String, Object> getSelectedOrder() {
        return selectedItem;
    }

    public void setSelectedPosition(int position) {
        // 先在当前 items 里定位旧 selectedItem 的位置，以便刷新旧选中项
        int oldSelectedPosition = -1;
        // The old row is found by searching for the stored map, not by using selectedPosition,
        // because the list may have been replaced or reordered since that index was set.
        if (selectedItem != null) {
            for (int i = 0; i < items.size(); i++) {
                // Reference equality: another map with the same contents is not treated as the
                // selected one.
                if (items.get(i) == selectedItem) {
                    oldSelectedPosition = i;
                    break;
                }
            }
        }
        this.selectedPosition = position;
        // An out-of-range index keeps its raw value in selectedPosition but clears selectedItem.
        // For example, position 5 with 3 items gives selectedPosition 5 and selectedItem null, and
        // only the old row is refreshed.
        this.selectedItem = (position >= 0 && position < items.size()) ? items.get(position) : null;
        // Skipped when the old row is the new row, so that row is refreshed only once, by the next
        // step.
        if (oldSelectedPosition >= 0 && oldSelectedPosition != selectedPosition && oldSelectedPosition < items.size()) {
            notifyItemChanged(oldSelectedPosition);
        }
        if (selectedPosition >= 0 && selectedPosition < items.size()) {
            notifyItemChanged(selectedPosition);
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_processing_order, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Map<String, Object> item = items.get(position);
        holder.bind(item);

        // 背景色判定：djgs ≤ 0 → 灰色底 / 已选中 → 蓝色底 / 其余 → 透明。
        // djgs ≤ 0 的判定优先于选中状态。
        // Missing or empty djgs counts as 0 and gives the gray background. Selection is matched by
        // map identity (item == selectedItem), so it follows the object, not the row index.
        if (dispDjgs(item) <= 0) {
            holder.itemView.setBackgroundColor(0x1A9E9E9E);
        } else if (item == selectedItem) {
            holder.itemView.setBackgroundColor(0x9A2E96F3);
        } else {
            holder.itemView.setBackgroundColor(0x00000000);
        }

        // The click hands the bound map to the listener. The adapter does not change the selection
        // itself, so the listener has to call setSelectedPosition for the highlight to move.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(item);
            }
        });
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads == null || payloads.isEmpty()) {
            onBindViewHolder(holder, position);
            return;
        }

        Map<String, Object> item = items.get(position);
        // A "djgs_sync" payload anywhere in the list wins over the others. If none is present, the
        // row falls back to the full bind.
        for (Object payload : payloads) {
            if ("djgs_sync".equals(payload)) {
                holder.bindPending(item, item == selectedItem);
                return;
            }
        }
        onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // 所有加工单的 spsl 之和，由 gettottal 计算
    static double totalweight = 0;

    /**
     * 统一解析展示用 djgs：优先使用本地即时写回值 djgs_disp，缺省回退 map["djgs"]。
     */
    static double dispDjgs(Map<String, Object> map) {
        // A non-null djgs_disp is used even when it is zero, so djgs_disp 0 with djgs 12 gives 0
        // and a gray row.
        double djgs = map.get("djgs_disp") != null ? MapSafeUtil.dbl(map.get("djgs_disp")) : MapSafeUtil.dbl(map.get("djgs"));
        double cysl = MapSafeUtil.dbl(map.get("cysl"));
        return djgs;
    }

    /**
     * Resets and refills the static totalweight on every call, so the field holds the sum for
     * whichever adapter instance called last. For spsl values 100 and 50.5 it returns 150.5.
     */
    public double gettottal() {
        totalweight = 0;
        for (int i = 0; i < items.size(); i++) {
            totalweight += MapSafeUtil.dbl(items.get(i).get("spsl"));
        }
        return totalweight;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvProcessingNo, tvFeedType, tvWeight, tvStatus;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvProcessingNo = itemView.findViewById(R.id.tv_processing_no);
            tvFeedType = itemView.findViewById(R.id.tv_feed_type);
            tvWeight = itemView.findViewById(R.id.tv_weight);
            tvStatus = itemView.findViewById(R.id.tv_status);
        }

        void bind(Map<String, Object> item) {
            tvProcessingNo.setText(MapSafeUtil.str(item.get("mxid")));
            tvFeedType.setText(MapSafeUtil.str(item.get("spmc")));
            tvWeight.setText(MapSafeUtil.str(item.get("spsl")) + "kg");

            // "应/待投：spsl/djgs" 格式；djgs 取 djgs_disp 优先，回退 map["djgs"]。
            double djgs = dispDjgs(item);
            double cysl = MapSafeUtil.dbl(item.get("cysl"));
            // For example, djgs 3 with cysl 5 gives red, djgs 0 gives orange, and djgs 8 with cysl
            // 5 takes the else-branch color.
            if (djgs <= cysl) {
                // String.format uses the device's default locale, so the decimal separator can
                // differ between devices. 2.5 prints as 2.50.
                tvWeight.setText("应/待投：\n" + MapSafeUtil.str(item.get("spsl")) + "/" + String.format("%.2f", djgs));
                // djgs ≤ 0 → 橙色，否则红色
                tvWeight.setTextColor(djgs <= 0 ? 0xFFFB8902 : 0xFFFF0000);
            } else {
                tvWeight.setText("应/待投：\n" + MapSafeUtil.str(item.get("spsl")) + "/" + String.format("%.2f", djgs));
                tvWeight.setTextColor(0xFF666666);
            }

            String status;
            int statusColor;
            String jgzt = MapSafeUtil.str(item.get("jgzt"));
            // Any jgzt other than "2" or "1", including an empty string, shows as not started.
            switch (jgzt) {
                case "2":  // 已完成
                    status = "已完成";
                    statusColor = 0xFF2196F3;
                    break;
                case "1":  // 进行中
                    status = "进行中";
                    statusColor = 0xFF4CAF50;
                    break;
                default:
                    status = "未开始";
                    statusColor = 0xFF9E9E9E;
                    break;
            }

            tvStatus.setText("" + status);
            tvStatus.setTextColor(statusColor);
        }

        /**
         * djgs 同步专用绑定：只刷新重量文字、文字颜色与背景色，判定与 bind / onBindViewHolder 保持一致。
         */
        void bindPending(Map<String, Object> item, boolean selected) {
            // Leaves order number, feed type, status text and the click listener as set by the
            // last full bind, so this path fits only when just djgs changed. Keep its thresholds
            // in step with bind and onBindViewHolder.
            double djgs = dispDjgs(item);
            double cysl = MapSafeUtil.dbl(item.get("cysl"));

            String line1 = "应/待投：\n" + MapSafeUtil.str(item.get("spsl")) + "/" + String.format("%.2f", djgs);
            tvWeight.setText(line1);

            if (djgs <= cysl) {
                tvWeight.setTextColor(djgs <= 0 ? 0xFFFB8902 : 0xFFFF0000);
            } else {
                tvWeight.setTextColor(0xFF666666);
            }

            // 背景色：djgs ≤ 0 → 灰色底 / 已选中 → 蓝色底 / 其余 → 透明。
            if (djgs <= 0) {
                itemView.setBackgroundColor(0x1A9E9E9E);
            } else if (selected) {
                itemView.setBackgroundColor(0x9A2E96F3);
            } else {
                itemView.setBackgroundColor(0x00000000);
            }
        }
    }
}
