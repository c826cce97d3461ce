/*
 * RecyclerView adapter for feeding rows held as string-keyed maps, with one selected row tracked
 * both by index and by object reference. setSelectedPosition and moveItem keep the two in step and
 * notify only the rows that changed. The full bind colours each row from its dsws value, while the
 * payload bind refreshes just the weight. The list passed to the constructor is kept, not copied.
 */
package com.taldazo.tmr.app.ui.feeding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.core.utils.MapSafeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FeedingOrderAdapter extends RecyclerView.Adapter<FeedingOrderAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(Map<String, Object> item);
        void onItemLongClick(Map<String, Object> item, int position);
    }

    private ArrayList<Map<String, Object>> items = new ArrayList<>();
    private OnItemClickListener listener;
    /** 当前选中的索引 */
    private int selectedPosition = -1;
    /** 当前选中的 item 对象，用于位置变化后定位 */
    private Map<String, Object> selectedItem = null;

    // 菜单总重量
    private double totalweight=0;

    public FeedingOrderAdapter(ArrayList<Map<String, Object>> items) {
        this.items = (items != null) ? items : new ArrayList<>();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** 获取当前选中的工单 */
    public Map<String, Object> getSelectedOrder() {
        return selectedItem;
    }

    /**
     * Finds the previous selection by reference rather than by selectedPosition, since a stored
     * index can point to a different row after the list changes; e.g. selecting 0 then 3 repaints
     * rows 0 and 3.
     */
    public void setSelectedPosition(int position) {
        // 取消旧的选中
        int oldPos = -1;
        if (selectedItem != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) == selectedItem) { oldPos = i; break; }
            }
        }
        selectedPosition = position;
        // An out-of-range position such as -1 clears selectedItem, while selectedPosition still
        // keeps the value given.
        selectedItem = (position >= 0 && position < items.size()) ? items.get(position) : null;
        // 刷新旧位置和新位置
        if (oldPos >= 0 && oldPos < items.size() && oldPos != selectedPosition) {
            // The old row is repainted only when it differs from the new one, so reselecting the
            // same row sends a single notification.
            notifyItemChanged(oldPos);
        }
        if (selectedPosition >= 0 && selectedPosition < items.size()) {
            notifyItemChanged(selectedPosition);
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_feeding_order, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Map<String, Object> item = items.get(position);
        holder.bind(item);

        // 根据 dsws 字段染色 item 背景
        String dz = MapSafeUtil.str(item.get("dsws"));
        // Background priority: a row with dsws at or below zero stays grey even when selected, so
        // the highlight only shows on rows whose dsws is above zero; an empty dsws counts as 0.
        float dswsVal = Float.parseFloat(dz.isEmpty() ? "0" : dz);
        if (dswsVal <= 0) {
            // dsws<=0，用浅灰色背景
            holder.itemView.setBackgroundColor(0x1A9E9E9E); // 半透明浅灰
        } else if (item == selectedItem) {
            // 选中状态
            holder.itemView.setBackgroundColor(0x60B35D00); // 半透明高亮色
        } else {
            // 普通背景
            holder.itemView.setBackgroundColor(0x00000000);
        }

        // The listeners capture the bound map itself, while the long click reads the holder's
        // adapter position at click time, so it reports where the row sits after any moves.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(item);
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) listener.onItemLongClick(item, holder.getAdapterPosition());
            return true;
        });
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        // With payloads, only the weight text and colour are redrawn, and the background, status
        // and listeners stay from the last full bind; curDsws wins over dsws whenever the key
        // exists.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            Map<String, Object> item = items.get(position);
            // 只更新重量
            Object curVal = item.containsKey("curDsws") ? item.get("curDsws") : item.get("dsws");
            double dswsVal = MapSafeUtil.dbl(curVal);
            holder.tvWeight.setText(String.format("%.2f", dswsVal));
            holder.tvWeight.setTextColor(dswsVal <= 0 ? 0xFFFF0000 : 0xFF666666);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Sums the nssl text of every row, skipping values that fail to parse, then rounds to two
     * decimals: rows 12.345 and 1 give round(1334.5)=1335, returned as 13.35. The unrounded sum is
     * also left in totalweight.
     */
    public double gettottal(){
        totalweight=0;
        for (int i = 0; i < items.size(); i++) {
            Map<String,Object> item=items.get(i);
            String tpzl = MapSafeUtil.str(item.get("nssl"));
            if (!(tpzl == null)) {
                try {
                    // 尝试解析字符串为数值
                    totalweight += Double.parseDouble(tpzl);
                } catch (NumberFormatException e) {
                    // 解析失败时跳过
                }
            }
        }

        // 保留两位小数
        return Math.round(totalweight * 100) / 100.0;
    }

    /** 拖拽排序：将 item 从一个位置移到另一个位置 */
    public void moveItem(int from, int to) {
        // Out-of-range indices do nothing and send no notification.
        if (from < 0 || from >= items.size() || to < 0 || to >= items.size()) return;
        Map<String, Object> movedItem = items.remove(from);
        items.add(to, movedItem);
        // Keeps selectedPosition on the same row: moving row 1 to 4 shifts rows 2 to 4 up, so a
        // selection at 3 becomes 2; moving 4 to 1 shifts them down, so 2 becomes 3. selectedItem
        // needs no change because the map object is the same.
        if (selectedPosition == from) {
            selectedPosition = to;
        } else if (from < selectedPosition && selectedPosition <= to) {
            selectedPosition--;
        } else if (to <= selectedPosition && selectedPosition < from) {
            selectedPosition++;
        }
        notifyItemMoved(from, to);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvFeedingNo;
        private final TextView tvBarnName;
        private final TextView tvFeedType;
        private final TextView tvWeight;
        private final TextView tvStatus;

        ViewHolder(View itemView) {
            super(itemView);
            tvFeedingNo = itemView.findViewById(R.id.tv_feeding_no);
            tvBarnName = itemView.findViewById(R.id.tv_barn_name);
            tvFeedType = itemView.findViewById(R.id.tv_feed_type);
            tvWeight = itemView.findViewById(R.id.tv_weight);
            tvStatus = itemView.findViewById(R.id.tv_status);
        }

        /**
         * A curDsws key, when present, is used even if its value is null, and the weight, its
         * colour and the status text all follow that one value.
         */
        void bind(Map<String, Object> workOrder) {
            tvFeedingNo.setText("" + (workOrder.get("rlbh") != null ? workOrder.get("rlbh") : "") +"");
            tvBarnName.setText(MapSafeUtil.str(workOrder.get("nsmc")));
            tvFeedType.setText(MapSafeUtil.str(workOrder.get("nssl")));
            Object curDswsObj = workOrder.containsKey("curDsws") ? workOrder.get("curDsws") : workOrder.get("dsws");
            double dswsVal = MapSafeUtil.dbl(curDswsObj);
            tvWeight.setText(String.format("%.2f", dswsVal));
            // dsws<=0 标红，否则灰色
            tvWeight.setTextColor(dswsVal <= 0 ? 0xFFFF0000 : 0xFF666666);
            // 状态只看 dsws：<=0 绿色"已撒料"，>0 灰色"未开始"
            String statusText;
            int statusColor;
            if (dswsVal <= 0) {
                statusText = "已撒料";
                statusColor = 0xFF4CAF50;
            } else {
                statusText = "未开始";
                statusColor = 0xFF9E9E9E;
            }
            tvStatus.setText(statusText);
            tvStatus.setTextColor(statusColor);
        }
    }
}
