/*
 * Shows the goods of one order in a RecyclerView; the goods list is built from the order by
 * ConvertUtil.convert. Each row shows the name, the count, and the total cost with a discount tag,
 * plus a packaging cost unless the item uses the all-wrapper flag. A show-more flag switches
 * between all items and the first initShowCounts items, which is zero. Starting collapsed means no
 * goods show until the owner calls setIsShowMore(true). OrderRecycleViewAdapter makes one of these
 * per order row and drives that toggle.
 */
package com.obvavel.deerprinter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obvavel.deerprinter.R;
import com.obvavel.deerprinter.model.vo.GoodsVo;
import com.obvavel.deerprinter.model.vo.OrderVo;
import com.obvavel.deerprinter.util.ConvertUtil;

import java.util.ArrayList;
import java.util.List;

public class GoodsMoreRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ViewGroup parent;
    private Context context;
    private List<GoodsVo> goodsVoList = new ArrayList<>();

    public GoodsMoreRecyclerViewAdapter(Context context, OrderVo orderVo) {
        this.context = context;
        // The order is turned into its goods list once, here, so the adapter does not follow later
        // changes to the order.
        this.goodsVoList = ConvertUtil.convert(orderVo);
    }

    @Override
    public int getItemCount() {
        // Collapsed with initShowCounts 0, this is min(0, size), which is 0; for example, 3 goods
        // give 0 rows collapsed and 3 rows expanded.
        return isShowMore?goodsVoList.size():Math.min(initShowCounts,goodsVoList.size());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        this.parent = parent;
        // attachToRoot is false because the RecyclerView adds the item view itself; the parent is
        // passed only so the layout params resolve.
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_goods_item, parent,false);
        return new GoodsItemViewHolder(item);
    }

    /**
     *
     * @param holder 复用的view holder
     * @param position 在当前数据加载个数中的位置
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        GoodsItemViewHolder goodsItemViewHolder = (GoodsItemViewHolder) holder;
        GoodsVo goodsVo = goodsVoList.get(position);
        goodsItemViewHolder.name.setText(goodsVo.getName());
        goodsItemViewHolder.count.setText(String.format(" x %s", goodsVo.getCount()));
        // The text is the cost after a ￥ sign, with "(优惠)" added when getInDiscount is true; for
        // example, a cost of 12.50 in a discount gives " ￥12.50(优惠)".
        goodsItemViewHolder.totalCost.setText(String.format(" ￥%s%s", goodsVo.getTotalCost(), goodsVo.getInDiscount() ? "(优惠)" : ""));
        // Boolean.TRUE.equals treats a null flag like false, so items with a null or false flag
        // show their own packaging cost, such as "+1.00(包装)", and only a true flag hides that
        // view.
        if (!Boolean.TRUE.equals(goodsVo.getUseAllWrapper())) {
            goodsItemViewHolder.wrapperCost.setText(String.format("+%s(包装)", goodsVo.getWrapperCost()));
        } else {
            goodsItemViewHolder.wrapperCost.setVisibility(View.GONE);
        }
    }

    /**
     * Starts collapsed, and together with initShowCounts 0 this makes the list empty at first.
     */
    private boolean isShowMore = false;

    public void setIsShowMore(boolean isShowMore) {
        this.isShowMore = isShowMore;
        // Refreshes so getItemCount is read again under the new flag.
        notifyDataSetChanged();
    }

    public boolean isShowMore() {
        return this.isShowMore;
    }

    private int initShowCounts = 0;


    /**
     * Looks up the four row TextViews once per inflated view, so that binding only sets text and
     * visibility.
     */
    static class GoodsItemViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView count;
        TextView totalCost;
        TextView wrapperCost;

        GoodsItemViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.goods_item_name);
            count = itemView.findViewById(R.id.goods_item_count);
            totalCost = itemView.findViewById(R.id.goods_item_total_cost);
            wrapperCost = itemView.findViewById(R.id.goods_item_wrapper_cost);
        }
    }


}
