/*
 * Shows table rows in a RecyclerView and adds one marker row when no more pages exist.
 * setTableItems, called from TableActivity.onPageLoaded, replaces the list for page 1 and appends
 * for later pages; getItemViewType picks the end layout when it meets the marker object, and
 * onBindViewHolder fills a row's texts, colors, optional columns and status image from a
 * TableItem.
 */
package com.lanreto.ralvovel.view.table;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanreto.ralvovel.R;

import java.util.ArrayList;
import java.util.List;

import android.text.TextUtils;

public class TableAdapter extends RecyclerView.Adapter {


    /**
     * Marker for the end of data, found by reference comparison, so a TableItem with equal fields
     * is still bound as a normal row.
     */
    TableItem END_OF_DATA = new TableItem();

    TableItem HEADER ;


    private static final int TYPE_ITEM = 0;
    private static final int TYPE_END = 1;

    private List<TableItem> tableItems = new ArrayList<>();

    // 第一页时替换数据，其余页追加数据；没有下一页时在末尾加上结束项
    public void setTableItems(long currentPage, List<TableItem> pageResult, boolean nextPage) {
        if(pageResult == null)
            pageResult = new ArrayList<>();  // 确保不为null
        // Example: page 1 with 20 rows and more to come leaves 20 items; page 1 with 5 rows and no
        // next page leaves 5 rows plus the marker, 6 items.
        if (currentPage == 1) {
            // 刷新数据时，清空原有数据
            tableItems.clear();
            tableItems.addAll(pageResult);
            if(!nextPage)
                tableItems.add(END_OF_DATA);
            notifyDataSetChanged();  // 刷新整个数据集
        } else {
            // 加载更多时，追加新数据
            int start = tableItems.size();
            // Example: 20 items held, page 2 brings 7 rows and no next page, so start is 20 and
            // notifyItemRangeInserted(20, 8) covers the rows and the marker.
            tableItems.addAll(pageResult);
            if(!nextPage)
                tableItems.add(END_OF_DATA);
            notifyItemRangeInserted(start, tableItems.size() - start);  // 插入新数据
        }
    }

    @Override
    public int getItemViewType(int position) {
        TableItem item = tableItems.get(position);
        if(END_OF_DATA == item) {
            return TYPE_END;
        }

        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return tableItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TableItem item = tableItems.get(position);
        // The marker row has an EndViewHolder with nothing to bind; every other position was
        // created as a ViewHolder, which the cast below relies on.
        if(item == END_OF_DATA) {
            //end of list
         } else {

            ViewHolder mH = (ViewHolder) holder;
            mH.itemTitle.setText(item.getItemTitle());
            // Color.parseColor throws IllegalArgumentException on an unrecognized string. A null
            // or empty color restores the layout's default color.
            if (!TextUtils.isEmpty(item.getItemTitleColor())) {
                mH.itemTitle.setTextColor(Color.parseColor(item.getItemTitleColor()));
            } else {
                mH.itemTitle.setTextColor(mH.defaultTitleColors);
            }

            mH.itemSubTitle.setText(item.getItemSubTitle());
            if (!TextUtils.isEmpty(item.getItemSubTitleColor())) {
                mH.itemSubTitle.setTextColor(Color.parseColor(item.getItemSubTitleColor()));
            } else {
                mH.itemSubTitle.setTextColor(mH.defaultSubTitleColors);
            }

            // Each optional column is hidden when null; an empty string keeps it visible but
            // blank, and a recycled holder shows the view again when the new row has a value.
            if (item.getColumn1() != null) {
                mH.column1.setText(item.getColumn1());
                mH.column1.setVisibility(View.VISIBLE);
            } else {
                mH.column1.setVisibility(View.GONE);
            }
            if (item.getColumn2() != null) {
                mH.column2.setText(item.getColumn2());
                mH.column2.setVisibility(View.VISIBLE);
            } else {
                mH.column2.setVisibility(View.GONE);
            }
            if (item.getColumn3() != null) {
                mH.column3.setText(item.getColumn3());
                mH.column3.setVisibility(View.VISIBLE);
            } else {
                mH.column3.setVisibility(View.GONE);
            }

            // statusLogo is a drawable resource id set as the view's background, not as text.
            if (item.getStatusLogo() != null) {
                mH.statusLog.setBackgroundResource(item.getStatusLogo());
                mH.statusLog.setVisibility(View.VISIBLE);
            } else {
                mH.statusLog.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type from getItemViewType selects the layout, so the marker row never reaches
        // ViewHolder's view lookups.
        if (viewType == TYPE_END) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_no_more, parent, false);
            return new EndViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_table, parent, false);
            return new ViewHolder(view);
        }
    }

    /**
     * Default text colors are read once, right after inflation and before any binding, so a holder
     * recycled after showing a custom color can be restored to the layout's color.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView itemTitle,  itemSubTitle, column1, column2, column3, statusLog;
        ColorStateList defaultTitleColors, defaultSubTitleColors;

        public ViewHolder(View v) {
            super(v);
            itemTitle = v.findViewById(R.id.item_title);
            itemSubTitle = v.findViewById(R.id.item_sub_title);
            column1 = v.findViewById(R.id.column1);
            column2 = v.findViewById(R.id.column2);
            column3 = v.findViewById(R.id.column3);
            statusLog = v.findViewById(R.id.status_logo);
            defaultTitleColors = itemTitle.getTextColors();
            defaultSubTitleColors = itemSubTitle.getTextColors();
        }
    }

    public static class EndViewHolder extends RecyclerView.ViewHolder {
        public EndViewHolder(View itemView) {
            super(itemView);
        }
    }
}
