/*
 * Shows work-order cards built from map rows as three text lines and highlights one selected index
 * with a drawable background. A card click passes its row map to the listener but does not change
 * the selection; the caller sets it through setSelectedPosition. replaceData refills the held list
 * in place, which also changes the list the caller passed in, and then clears the selection.
 */
package com.taldazo.tmr.app.ui.admin;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taldazo.tmr.app.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * 工单卡片列表的适配器.
 */
public class WorkOrderCardAdapter extends RecyclerView.Adapter<WorkOrderCardAdapter.ViewHolder> {

    private ArrayList<Map<String, Object>> items;
    private OnItemClickListener listener;
    /**
     * NO_POSITION means no card is highlighted.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    public interface OnItemClickListener {
        void onItemClick(Map<String, Object> item);
    }

    public WorkOrderCardAdapter(ArrayList<Map<String, Object>> data) {
        // Holds the caller's list itself; the caller refills it and notifies the adapter.
        this.items = (data != null) ? data : new ArrayList<>();
    }

    public void replaceData(ArrayList<Map<String, Object>> data) {
        // The new data is copied before clearing, so passing the held list itself keeps its rows.
        ArrayList<Map<String, Object>> copy = (data != null) ? new ArrayList<>(data) : null;
        this.items.clear();
        if (copy != null) {
            this.items.addAll(copy);
        }
        selectedPosition = RecyclerView.NO_POSITION;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        this.listener = l;
    }

    /**
     * 设置选中项的位置
     * @param position 要选中的位置，传入 RecyclerView.NO_POSITION 表示取消选中
     */
    public void setSelectedPosition(int position) {
        // The selection is an index, not an item. replaceData clears it, since the index would
        // otherwise point at whatever row sits there in the new data.
        int oldSelected = selectedPosition;
        selectedPosition = position;
        // 刷新原来选中和新选中的项
        if (oldSelected != RecyclerView.NO_POSITION) {
            notifyItemChanged(oldSelected);
        }
        if (selectedPosition != RecyclerView.NO_POSITION) {
            notifyItemChanged(selectedPosition);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_work_order_card, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Map<String, Object> item = items.get(position);
        holder.bind(item);
        // The listener field is read at click time, so a listener set after binding still receives
        // clicks; with none set, clicks do nothing.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(item);
        });
        
        // 设置选中效果背景
        if (position == selectedPosition) {
            holder.itemView.setBackgroundResource(R.drawable.item_work_order_selected_bg);
        } else {
            holder.itemView.setBackgroundResource(0); // 移除背景（恢复默认背景）
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvLine1;
        private final TextView tvLine2;
        private final TextView tvLine3;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvLine1 = itemView.findViewById(R.id.tv_line1);
            tvLine2 = itemView.findViewById(R.id.tv_line2);
            tvLine3 = itemView.findViewById(R.id.tv_line3);
        }

        void bind(Map<String, Object> item) {
            String pfmc = String.valueOf(item.get("pfmc"));
            String nslb = String.valueOf(item.get("nslb"));
            String swcl = String.valueOf(item.get("swcl"));
            // Only the planned quantity has a fallback: a missing jhsl shows as "0", while missing
            // pfmc, nslb or swcl show as "null". For example, jhsl 120 gives a third line ending
            // in "120 kg".
            Object jhslObj = item.get("jhsl");
            String jhsl = jhslObj != null ? jhslObj.toString() : "0";

            tvLine1.setText(pfmc);
            tvLine2.setText("类别: " + nslb + "  饲喂量: " + swcl);
            tvLine3.setText("计划量: " + jhsl + " kg");
        }
    }
}
