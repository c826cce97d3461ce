/*
 * Shows work orders, each a string-keyed map, as rows with category, recipe name and id, two info
 * lines, planned weight and status, and highlights one row by index. Clicks pass the row's map to
 * the listener, and moving the highlight is left to setSelectedPosition. replaceData swaps in new
 * rows, clears the selection and redraws every row.
 */
package com.taldazo.tmr.app.ui.processing;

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
 * 作用：工单列表适配器，负责工单列表的渲染与交互
 */
public class WorkOrderAdapter extends RecyclerView.Adapter<WorkOrderAdapter.ViewHolder> {

    private ArrayList<Map<String, Object>> items = new ArrayList<>();
    private OnItemClickListener listener;
    private int selectedPosition = -1;

    public WorkOrderAdapter(ArrayList<Map<String, Object>> data) {
        // Keeps the caller's list itself, so the clear and addAll in replaceData also change the
        // caller's list.
        this.items = (data != null) ? data : new ArrayList<>();
    }

    public void replaceData(ArrayList<Map<String, Object>> newData) {
        // The new data is copied before clearing, so passing the adapter's own list keeps its rows.
        // selectedPosition is reset, since the old selection does not apply to the new rows.
        ArrayList<Map<String, Object>> copy = (newData != null) ? new ArrayList<>(newData) : null;
        selectedPosition = -1;
        this.items.clear();
        if (copy != null) this.items.addAll(copy);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Selection is by index only. If rows are added or removed other than through replaceData, the
     * highlight stays on whatever row now sits at that index. -1 means no row.
     */
    public void setSelectedPosition(int position) {
        int old = selectedPosition;
        selectedPosition = position;
        if (old != -1) notifyItemChanged(old);
        if (selectedPosition != -1) notifyItemChanged(selectedPosition);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_work_order, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Map<String, Object> item = items.get(position);
        holder.bind(item);
        // Passes the bound map, not its position, and the selection does not change here.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(item);
        });
        // 是否选中
        if (position == selectedPosition) {
            holder.itemView.setBackgroundResource(R.drawable.item_work_order_selected_bg);
        } else {
            // Resource 0 clears the background, which a recycled view may still carry from a
            // selected row.
            holder.itemView.setBackgroundResource(0);
        }
    }

    @Override
    public int getItemCount() { return items.size(); }

    public interface OnItemClickListener {
        void onItemClick(Map<String, Object> item);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvOrderNo, tvRlmc, tvDate, tvStatus, tvZsl;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvOrderNo = itemView.findViewById(R.id.tv_order_no);
            tvRlmc = itemView.findViewById(R.id.tv_rlmc);
            tvDate = itemView.findViewById(R.id.tv_date);
            tvStatus = itemView.findViewById(R.id.tv_status);
            tvZsl = itemView.findViewById(R.id.tv_zsl);
        }

        void bind(Map<String, Object> item) {
            // nslb；pfmc(rlid)
            tvOrderNo.setText("" +
                    (item.get("nslb") != null ? item.get("nslb") : "") + "");
            String rlName = (item.get("pfmc") != null ? item.get("pfmc") : "") + "";
            String rlid = (item.get("rlid") != null ? item.get("rlid") : "") + "";
            tvRlmc.setText(rlName + "(" + rlid + ")");
            // swcl 与 rlzt 两行
            tvDate.setText(
                    ((item.get("swcl") != null) ? item.get("swcl") : "") +
                            "\n" +
                            ((item.get("rlzt") != null) ? item.get("rlzt") : "") + "");
            // jhsl 大于 0 时显示重量
            Object zsl = item.get("jhsl");
            double zslNum = 0;
            if (zsl != null) {
                try {
                    // Parses the value's text form, so both a String "12.5" and a Double 12.5
                    // count.
                    zslNum = Double.parseDouble(zsl.toString());
                } catch (NumberFormatException e) {
                    zslNum = 0;
                }
            }
            // The original value is shown, not the parsed number, so "12.50" shows as "12.50kg".
            // Zero, negative or unparsable values show nothing.
            tvZsl.setText(zslNum > 0 ? zsl + "kg" : "");

            // 状态
            tvStatus.setText(((item.get("rlzt") != null) ? item.get("rlzt") : "") + "");
        }
    }
}
