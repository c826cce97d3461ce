/*
 * Binds a list of map rows to work-order detail rows, each showing a checkbox, a name, a quantity
 * and a cutoff value rounded to two decimals. A row's check state lives in two places that every
 * toggle updates together: the row map's "djsj" key and a private preferences entry keyed by rlid
 * and mxid. A second preferences file marks rows as uploaded, which locks them checked and
 * disabled. Both preference files are opened in onCreateViewHolder, so binding depends on a holder
 * having been created first.
 */
package com.taldazo.tmr.app.ui.admin;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taldazo.tmr.app.R;
import com.taldazo.tmr.app.core.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Map;

public class DetailItemAdapter extends RecyclerView.Adapter<DetailItemAdapter.ViewHolder> {
    /**
     * Held by reference, not copied, and its row maps are changed when rows toggle, so the
     * caller's maps see every "djsj" change.
     */
    private ArrayList<Map<String, Object>> items;
    private String rlid;
    /**
     * Both preference fields stay null until the first onCreateViewHolder call.
     */
    private SharedPreferences checkPrefs;
    private SharedPreferences uploadPrefs;

    public DetailItemAdapter(String rlid, ArrayList<Map<String, Object>> data) {
        this.rlid = rlid;
        this.items = data != null ? data : new ArrayList<>();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_work_order_detail, parent, false);
        if (checkPrefs == null) {
            checkPrefs = parent.getContext().getSharedPreferences("wo_check_state", Context.MODE_PRIVATE);
        }
        if (uploadPrefs == null) {
            uploadPrefs = parent.getContext().getSharedPreferences("wo_uploaded_state", Context.MODE_PRIVATE);
        }
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Map<String, Object> item = items.get(position);
        // String.valueOf turns a missing key into "null", so every row without an mxid shares one
        // preference key ending in "_null".
        String mxid = String.valueOf(item.get("mxid"));
        String spmc = String.valueOf(item.get("spmc"));
        String spsl = String.valueOf(item.get("spsl"));
        String cutoff = String.valueOf(item.get("cutoff"));

        holder.tvSpmc.setText(spmc);
        holder.tvSpsl.setText(spsl);
        try {
            // For example, "12.5" shows as "12.50"; a non-numeric or missing cutoff is shown as
            // the raw string. The format uses the default locale, so the decimal separator can
            // differ.
            double v = Double.parseDouble(cutoff);
            holder.tvCutoff.setText(String.format("%.2f", v));
        } catch (NumberFormatException e) {
            holder.tvCutoff.setText(cutoff);
        }

        // Only the presence of the key counts, not its value; a null rlid means no row is treated
        // as uploaded.
        boolean isUploaded = (rlid != null && uploadPrefs != null) && uploadPrefs.contains("uploaded_" + rlid + "_" + mxid);
        // Any value under "djsj" counts as checked, even when the stored preference is false.
        boolean isChecked = item.containsKey("djsj") || checkPrefs.getBoolean("checked_" + rlid + "_" + mxid, false);

        if (isUploaded) {
            // The listener is cleared first because a recycled holder still carries the previous
            // row's listener, which would otherwise write the old row's key.
            holder.cbChecked.setOnCheckedChangeListener(null);
            holder.cbChecked.setChecked(true);
            holder.cbChecked.setEnabled(false);
            setRowStyle(holder.itemView, true);
            // Uploaded rows only show a short toast on click; nothing is written.
            holder.itemView.setOnClickListener(v -> ToastUtil.showShort(v.getContext(), "已确认记录，不可回溯", 24.0F));
        } else {
            holder.cbChecked.setOnCheckedChangeListener(null); // 防止 setChecked 触发回调
            holder.cbChecked.setChecked(isChecked);
            holder.cbChecked.setEnabled(true);
            setRowStyle(holder.itemView, isChecked);
            String boundRlid = this.rlid;
            holder.itemView.setOnClickListener(v -> {
                // Toggles from the checkbox's shown state. The setChecked call below also fires
                // the checkbox listener, so the same key and style are written a second time with
                // the same value.
                boolean current = holder.cbChecked.isChecked();
                boolean newState = !current;
                checkPrefs.edit().putBoolean("checked_" + boundRlid + "_" + mxid, newState).apply();
                if (newState) {
                    item.put("djsj", "1");
                } else {
                    item.remove("djsj");
                }
                holder.cbChecked.setChecked(newState);
                setRowStyle(holder.itemView, newState);
            });
            // 同时保留实际 CheckBox 的复选状态变化响应（用户直接点击复选框时）
            holder.cbChecked.setOnCheckedChangeListener((buttonView, isSelChecked) -> {
                checkPrefs.edit().putBoolean("checked_" + boundRlid + "_" + mxid, isSelChecked).apply();
                if (isSelChecked) {
                    item.put("djsj", "1");
                } else {
                    item.remove("djsj");
                }
                setRowStyle(holder.itemView, isSelChecked);
            });
        }

        // Runs after setRowStyle, so quantity and cutoff stay black in both states, overriding the
        // grey that setRowStyle gave them.
        applyQuantityStyle(holder.tvSpsl);
        applyCumulativeStyle(holder.tvCutoff);
    }

    private void applyQuantityStyle(TextView textView) {
        textView.setTypeface(null, Typeface.NORMAL);
        textView.setTextColor(0xFF000000);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }

    private void applyCumulativeStyle(TextView textView) {
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextColor(0xFF000000);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }

    /**
     * Colors are ARGB: checked rows get a translucent grey background and light grey text,
     * unchecked rows a transparent background and darker grey text.
     */
    private void setRowStyle(View rowView, boolean checked) {
        if (checked) {
            rowView.setBackgroundColor(0x1A9E9E9E); 
            setTextColorRecursive(rowView, 0xFF9E9E9E); 
        } else {
            rowView.setBackgroundColor(0x00FFFFFF); 
            setTextColorRecursive(rowView, 0xFF666666); 
        }
    }

    /**
     * Walks the view tree depth-first; CheckBox is a TextView subclass, so the checkbox label is
     * recoloured too.
     */
    private void setTextColorRecursive(View view, int color) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        } else if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setTextColorRecursive(vg.getChildAt(i), color);
            }
        }
    }

    /**
     * rlid and list are swapped together so new preference keys match the new rows; the list is
     * held, not copied, and every row is rebound.
     */
    public void updateData(String newRlid, ArrayList<Map<String, Object>> data) {
        this.rlid = newRlid;
        this.items = data != null ? data : new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox cbChecked;
        TextView tvSpmc;
        TextView tvSpsl;
        TextView tvCutoff;

        ViewHolder(View view) {
            super(view);
            cbChecked = view.findViewById(R.id.cb_checked);
            tvSpmc = view.findViewById(R.id.tv_spmc);
            tvSpsl = view.findViewById(R.id.tv_spsl);
            tvCutoff = view.findViewById(R.id.tv_cutoff);
        }
    }
}
