/*
 * RecyclerView adapter for work-order rows held as string-keyed maps, with one highlighted row
 * tracked by index only. replaceData refills the list and redraws everything, and
 * setSelectedPosition repaints just the old and new rows. Each bind sets text from the map and
 * picks the background from selectedPosition. Item clicks go to the listener but do not change the
 * selection here.
 */
package com.taldazo.tmr.app.ui.feeding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldazo.tmr.app.R;

import java.util.ArrayList;
import java.util.Map;

public class FeedingWorkOrderAdapter extends RecyclerView.Adapter<FeedingWorkOrderAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(Map<String, Object> item);
    }

    private ArrayList<Map<String, Object>> items = new ArrayList<>();
    private OnItemClickListener listener;
    private int selectedPosition = -1;

    public FeedingWorkOrderAdapter(ArrayList<Map<String, Object>> items) {
        this.items = (items != null) ? items : new ArrayList<>();
    }

    /**
     * Refills the existing list in place instead of replacing the reference, so a list passed to
     * the constructor is emptied and refilled too. The new items are copied before clearing, so
     * passing the adapter's own list keeps its rows.
     */
    public void replaceData(ArrayList<Map<String, Object>> newItems) {
        ArrayList<Map<String, Object>> copy = (newItems != null) ? new ArrayList<>(newItems) : null;
        items.clear();
        if (copy != null) {
            items.addAll(copy);
        }
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Selection is by index, so after replaceData the highlight stays on whatever row now sits at
     * that index; passing -1 clears it, and reselecting the same index notifies that row twice.
     */
    public void setSelectedPosition(int position) {
        int old = selectedPosition;
        selectedPosition = position;
        if (old != -1) {
            notifyItemChanged(old);
        }
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_work_order, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Map<String, Object> item = items.get(position);
        holder.bind(item);

        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(item);
            }
        });

        // Resource id 0 removes the background, so a recycled view does not keep an earlier
        // highlight.
        if (position == selectedPosition) {
            holder.itemView.setBackgroundResource(R.drawable.item_work_order_selected_bg);
        } else {
            holder.itemView.setBackgroundResource(0);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvOrderNo;
        private final TextView tvRlmc;
        private final TextView tvDate;
        private final TextView tvStatus;
        private final TextView tvZsl;

        ViewHolder(View itemView) {
            super(itemView);
            tvOrderNo = itemView.findViewById(R.id.tv_order_no);
            tvRlmc = itemView.findViewById(R.id.tv_rlmc);
            tvDate = itemView.findViewById(R.id.tv_date);
            tvStatus = itemView.findViewById(R.id.tv_status);
            tvZsl = itemView.findViewById(R.id.tv_zsl);
        }

        void bind(Map<String, Object> workOrder) {
            tvOrderNo.setText("" + (workOrder.get("nslb") != null ? workOrder.get("nslb") : "") + "");
            // The plan name is followed by rlid in brackets, e.g. a pfmc of A with rlid 7 shows
            // A(7); missing values become empty text, giving () when both are absent.
            tvRlmc.setText("" + (workOrder.get("pfmc") != null ? workOrder.get("pfmc") : "") + "(" + (workOrder.get("rlid") != null ? workOrder.get("rlid") : "") + ")");
            // The date cell holds swcl and rlzt on two lines, and rlzt is shown again in the
            // status cell.
            tvDate.setText((workOrder.get("swcl") != null ? workOrder.get("swcl") : "") + "\n" + (workOrder.get("rlzt") != null ? workOrder.get("rlzt") : ""));
            // 显示投料量（jhsl字段），没有则不显示
            Object jhslObj = workOrder.get("jhsl");
            double jhslVal = 0;
            if (jhslObj != null) {
                try { jhslVal = Double.parseDouble(jhslObj.toString()); } catch (NumberFormatException ignored) {}
            }
            // Shows the raw jhsl text plus kg only when it parses above zero: 12.5 shows 12.5kg,
            // while 0, negatives or unparsable text leave the cell empty.
            tvZsl.setText(jhslVal > 0 ? (jhslObj + "kg") : "");
            tvStatus.setText(workOrder.get("rlzt") != null ? ("" + workOrder.get("rlzt")) : "");
        }
    }
}
