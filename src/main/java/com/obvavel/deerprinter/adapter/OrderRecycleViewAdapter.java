/*
 * Lists orders in a RecyclerView, binding each order's ids, times, status, receiver, money fields
 * and print counts into one card. The order list is owned by the adapter: uiRefreshData replaces
 * its contents and uiAddData appends to it, and both refresh the whole list. Each bind makes a
 * nested GoodsMoreRecyclerViewAdapter for the order's goods, which starts collapsed. A toggle then
 * expands or collapses the goods along with the packaging, delivery and total cost rows. A print
 * button asks OrderFragment for the printer status and then sends a print broadcast for that
 * order.
 */
package com.obvavel.deerprinter.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvavel.deerprinter.R;
import com.obvavel.deerprinter.fragment.OrderFragment;
import com.obvavel.deerprinter.model.addtion.OrderPrintHistory;
import com.obvavel.deerprinter.model.vo.OrderVo;
import com.obvavel.deerprinter.service.OrderPrintHistoryService;
import com.obvavel.deerprinter.service.OriginalOrderService;

import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OrderRecycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Captured when a holder is created and used during binding for a context, so binding relies
     * on at least one holder having been created first.
     */
    private ViewGroup parent;
    /**
     * Filled only by copying from the lists given to uiRefreshData and uiAddData, so later changes
     * to a caller's list do not reach it.
     */
    private List<OrderVo> orderVoList = new ArrayList<>();

    /**
     * Clears first and then copies, so, for example, 20 shown orders refreshed with 8 leave
     * exactly those 8; an empty list clears the view.
     */
    public void uiRefreshData(List<OrderVo> orderVos) {
        this.orderVoList.clear();
        this.orderVoList.addAll(orderVos);
        this.notifyDataSetChanged();
    }

    /**
     * New orders go after the current ones; for example, 10 shown plus 5 added puts the new ones
     * at positions 10 to 14.
     */
    public void uiAddData(List<OrderVo> orderVos) {
        this.orderVoList.addAll(orderVos);
        this.notifyDataSetChanged();
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        this.parent = parent;
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_order_item, parent, false);
        return new OrderItemViewHolder(item);
    }

    /**
     *
     * @param holder 复用的view holder
     * @param position 在当前数据加载个数中的位置
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // position is final because the print click listener below reads it later.
        final OrderVo orderVo = orderVoList.get(position);
        final OrderItemViewHolder orderItemViewHolder = (OrderItemViewHolder) holder;
        orderItemViewHolder.orderOuterId.setText(orderVo.getOutId());
        orderItemViewHolder.serialSn.setText(String.format("%s", orderVo.getTodayNo()));
        // A new formatter is made on each bind, and the same one formats both the expected arrival
        // time and the creation time.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String deliveryTimeStr = simpleDateFormat.format(orderVo.getExpectArriveTime());
        orderItemViewHolder.deliveryTime.setText(deliveryTimeStr);
        orderItemViewHolder.deliveryStatus.setText(OriginalOrderService.translateStatus(orderVo.getOrderStatus()));

        String receiverName = orderVo.getReceiverName();
        orderItemViewHolder.receiverName.setText(receiverName);
        // Cleared on each bind, so a reused holder shows no history count left from an earlier
        // order.
        orderItemViewHolder.receiverHistoryCounts.setText("");

        orderItemViewHolder.receiverPhone.setText(orderVo.getReceiverPhoneNum());
        String address = orderVo.getSysReceiverAddress().toString(orderVo);
        orderItemViewHolder.receiverAddress.setText(address);
        // A null flag counts as false; setScale(2, HALF_UP) turns 3.456 into 3.46 and 2.5 into
        // 2.50 for all the money fields here.
        if (Boolean.TRUE.equals(orderVo.getUseAllWrapperPrice())){
            orderItemViewHolder.wrapCost.setText(String.format("%s",orderVo.getAllWrapperPrice().setScale(2, RoundingMode.HALF_UP)));
        }else {
            orderItemViewHolder.wrapCostLayout.setVisibility(View.GONE);
        }
        orderItemViewHolder.deliveryCost.setText(String.format("%s",orderVo.getDeliveryPrice().setScale(2, RoundingMode.HALF_UP)));
        orderItemViewHolder.totalCost.setText(String.format("%s",orderVo.getTotalPrice().setScale(2, RoundingMode.HALF_UP)));
        orderItemViewHolder.shopIncome.setText(String.format("%s",orderVo.getShopIncome().setScale(2, RoundingMode.HALF_UP)));
        orderItemViewHolder.realPay.setText(String.format("%s",orderVo.getRealPrice().setScale(2, RoundingMode.HALF_UP)));
        orderItemViewHolder.payTime.setText(simpleDateFormat.format(orderVo.getCtime()));
        // On click, the order is read from the list again using the position captured at bind
        // time, and the broadcast is sent with the application context.
        orderItemViewHolder.bluePrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderFragment.queryPrinterStatus();
                OrderFragment.sendPrintBroadcast(parent.getContext().getApplicationContext() , orderVoList.get(position));
            }
        });
        // A new goods adapter is made on each bind; it starts collapsed and shows no goods, which
        // matches the "展开" label set next.
        GoodsMoreRecyclerViewAdapter goodsMoreRecyclerViewAdapter = new GoodsMoreRecyclerViewAdapter(parent.getContext(), orderVo);
        orderItemViewHolder.goodsList.setLayoutManager(new LinearLayoutManager(parent.getContext()));
        orderItemViewHolder.goodsList.setAdapter(goodsMoreRecyclerViewAdapter);
        orderItemViewHolder.goodsListMore.setText("展开");
        // The goods adapter's flag is the only toggle state, so the label and the three cost rows
        // are set from it on each click; the packaging row returns only for orders whose
        // all-wrapper flag is true.
        orderItemViewHolder.goodsListMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (goodsMoreRecyclerViewAdapter.isShowMore()) {
                    orderItemViewHolder.goodsListMore.setText("展开");
                    goodsMoreRecyclerViewAdapter.setIsShowMore(false);
                    orderItemViewHolder.wrapCostLayout.setVisibility(View.GONE);
                    orderItemViewHolder.deliveryCostLayout.setVisibility(View.GONE);
                    orderItemViewHolder.totalCostLayout.setVisibility(View.GONE);
                } else {
                    orderItemViewHolder.goodsListMore.setText("收起");
                    goodsMoreRecyclerViewAdapter.setIsShowMore(true);
                    if (Boolean.TRUE.equals(orderVo.getUseAllWrapperPrice())){
                        orderItemViewHolder.wrapCostLayout.setVisibility(View.VISIBLE);
                    }
                    orderItemViewHolder.deliveryCostLayout.setVisibility(View.VISIBLE);
                    orderItemViewHolder.totalCostLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // An order with no print history shows 0 for both the auto and the manual print counts.
        OrderPrintHistory orderPrintHistory = OrderPrintHistoryService.query(orderVo.getId());
        long autoPrintCount = orderPrintHistory==null ? 0L:orderPrintHistory.getAutoCount();
        long noAutoPrintCount = orderPrintHistory==null ? 0L:orderPrintHistory.getNoAutoCount();
        orderItemViewHolder.autoPrintCount.setText(String.valueOf(autoPrintCount));
        orderItemViewHolder.noAutoPrintCount.setText(String.valueOf(noAutoPrintCount));
        //初始不展开子Order
        orderItemViewHolder.wrapCostLayout.setVisibility(View.GONE);
        orderItemViewHolder.deliveryCostLayout.setVisibility(View.GONE);
        orderItemViewHolder.totalCostLayout.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return orderVoList.size();
    }


    /**
     * Caches the card's views, looked up once when the holder is created.
     */
    static class OrderItemViewHolder extends RecyclerView.ViewHolder {

        TextView autoPrintCount;
        TextView noAutoPrintCount;
        TextView serialSn;
        TextView bluePrint;
        TextView orderOuterId;
        TextView receiverName;
        TextView receiverHistoryCounts;
        TextView deliveryStatus;
        TextView deliveryTime;
        TextView payTime;
        TextView totalCost;
        TextView deliveryCost;
        TextView wrapCost;
        RecyclerView goodsList;
        TextView goodsListMore;
        TextView receiverAddress;
        TextView receiverPhone;
        TextView shopIncome;
        TextView realPay;
        LinearLayout wrapCostLayout;
        LinearLayout deliveryCostLayout;
        LinearLayout totalCostLayout;

        OrderItemViewHolder(@NonNull View itemView) {
            super(itemView);
            serialSn = itemView.findViewById(R.id.serial_sn);
            autoPrintCount = itemView.findViewById(R.id.auto_print_count);
            noAutoPrintCount = itemView.findViewById(R.id.no_auto_print_count);
            bluePrint = itemView.findViewById(R.id.blue_print);
            orderOuterId = itemView.findViewById(R.id.order_outer_id);
            payTime = itemView.findViewById(R.id.pay_time);
            totalCost = itemView.findViewById(R.id.total_cost);
            deliveryCost = itemView.findViewById(R.id.delivery_cost);
            wrapCost = itemView.findViewById(R.id.wrap_cost);
            goodsList = itemView.findViewById(R.id.goods_list);
            goodsListMore = itemView.findViewById(R.id.goods_list_more);
            receiverAddress = itemView.findViewById(R.id.receiver_address);
            receiverPhone = itemView.findViewById(R.id.receiver_phone);
            receiverHistoryCounts = itemView.findViewById(R.id.receiver_history_counts);
            receiverName = itemView.findViewById(R.id.receiver_name);
            deliveryStatus = itemView.findViewById(R.id.delivery_status);
            deliveryTime = itemView.findViewById(R.id.delivery_time);
            shopIncome = itemView.findViewById(R.id.shop_income);
            realPay = itemView.findViewById(R.id.real_pay);
            wrapCostLayout = itemView.findViewById(R.id.wrap_cost_layout);
            deliveryCostLayout = itemView.findViewById(R.id.delivery_cost_layout);
            totalCostLayout = itemView.findViewById(R.id.total_cost_layout);
        }
    }
}
