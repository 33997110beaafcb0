/*
 * Backs a ListView with a list of goods, showing each item's name, count and total cost in a row
 * built from layout_goods_item. A show-more flag picks between showing every item and showing at
 * most the first initShowCounts items. Calling setIsShowMore changes the flag and refreshes the
 * list, so the count is worked out again.
 */
package com.obvavel.deerprinter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvavel.deerprinter.R;
import com.obvavel.deerprinter.model.vo.GoodsVo;

import java.util.ArrayList;
import java.util.List;

public class GoodsMoreListViewAdapter extends BaseAdapter {

    /**
     * Used only to inflate each row in getView.
     */
    private Context context;

    /**
     * The count is full size when expanded and min(initShowCounts, size) when collapsed; for
     * example, 5 goods collapsed give 1 row, and an empty list gives 0 either way.
     */
    @Override
    public int getCount() {
        return isShowMore?goodsVoList.size():Math.min(initShowCounts,goodsVoList.size());
    }

    private List<GoodsVo> goodsVoList = new ArrayList<>();

    public GoodsMoreListViewAdapter(Context context,List<GoodsVo> goodsVoList) {
        this.context = context;
        // The caller's list object itself is kept, not a copy, so later changes the caller makes
        // to it show up on the next refresh.
        this.goodsVoList = goodsVoList;
    }

    @Override
    public Object getItem(int position) {
        return goodsVoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     *
     * @param position 在当前数据加载个数中的位置
     * @param convertView 上一个绑定成功的layout的view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated from the layout on each call, and the passed convertView is
        // replaced, not filled in.
        convertView = View.inflate(context,R.layout.layout_goods_item,null);
        TextView name = convertView.findViewById(R.id.goods_item_name);
        TextView count = convertView.findViewById(R.id.goods_item_count);
        TextView totalCost = convertView.findViewById(R.id.goods_item_total_cost);
        GoodsVo goodsVo = goodsVoList.get(position);
        name.setText(goodsVo.getName());
        // A count of 3 shows as " x 3".
        count.setText(" x " + goodsVo.getCount());
        totalCost.setText(" " + goodsVo.getTotalCost());
        return convertView;
    }

    /**
     * Starts expanded, so every item shows until setIsShowMore(false) is called.
     */
    private boolean isShowMore = true;

    public void setIsShowMore(boolean isShowMore) {
        this.isShowMore = isShowMore;
        // Notifying makes the ListView call getCount again, so the new limit takes effect at once.
        notifyDataSetChanged();
    }

    public boolean isShowMore() {
        return this.isShowMore;
    }

    /**
     * The number of rows kept while collapsed.
     */
    private int initShowCounts = 1;

}
