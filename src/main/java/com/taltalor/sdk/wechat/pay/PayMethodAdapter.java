/*
 * Shows payment methods in a RecyclerView list, where each row is inflated from item_pay with an
 * icon, a label and a checkbox, and only the row at selectedIndex is checked. Rows are bound from
 * two parallel lists by position. A tap stores the new index, rebinds every row so the check
 * moves, then reports the index and label to the registered OnPayMethodListener.
 */
package com.taltalor.sdk.wechat.pay;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalor.sdk.wechat.R;

import java.util.List;

/**
 *  支付方式列表适配器
 */
public class PayMethodAdapter extends RecyclerView.Adapter {

    /**
     * Drives the row count; labels is read at the same positions, so it must hold at least as many
     * entries.
     */
    private List<Integer> icons;
    private List<String> labels;
    private Context context;
    private OnPayMethodListener listener;
    private LayoutInflater inflater;
    /**
     * Starts at 0, so the first row shows as checked before any tap.
     */
    private int selectedIndex = 0;
    
    /**
     * 构造函数
     */
    public PayMethodAdapter(Context context, List<Integer> icons, List<String> labels) {
        this.context = context;
        this.icons = icons;
        this.labels = labels;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return icons.size();
    }

    /**
     * 创建ViewHolder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPayViewHolder(parent, viewType);
    }

    /**
     * 数据填充
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((PayViewHolder)holder, position);
    }

    /**
     * 数据填充实现
     */
    public void bindItem(PayViewHolder holder, final int position) {
        // Cleared first because a recycled holder keeps the checked state of the row it showed
        // before.
        holder.checkBox.setChecked(false);
        if(selectedIndex == position) {
            holder.checkBox.setChecked(true);
        }

        holder.iconView.setImageResource(icons.get(position));

        holder.labelView.setText(labels.get(position));
        
        // A click handler is attached only while a listener is set; after calling setListener,
        // call refresh so the visible rows are rebound with it.
        if(listener != null) {

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedIndex = position;
                    // Rebinds all rows so the old row is unchecked and the tapped one is checked,
                    // e.g. tapping row 2 while 0 is selected moves the check from row 0 to row 2.
                    notifyDataSetChanged();
                    listener.onPayMethodSelected(position, labels.get(position));
                }
            });
        }
    }

    /**
     * 刷新列表
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * 设置支付方式监听器
     */
    public void setListener(OnPayMethodListener listener) {
        this.listener = listener;
    }

    /**
     * 创建ViewHolder
     */
    public PayViewHolder createPayViewHolder(ViewGroup parent, int viewType) {
        return new PayViewHolder(inflater.inflate(R.layout.item_pay, parent, false));
    }

    /**
     * 支付方式ViewHolder
     */
    class PayViewHolder extends RecyclerView.ViewHolder {

        CheckBox checkBox;
        TextView labelView;
        ImageView iconView;

        public PayViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkbox);
            labelView = itemView.findViewById(R.id.tv_pay);
            iconView = itemView.findViewById(R.id.image_pay);
        }
    }

    /**
     * 支付方式监听器
     */
    public interface OnPayMethodListener {
        public void onPayMethodSelected(int index, String label);
    }
}
