/*
 * Counts how often each order was printed, automatically or by hand, in LitePal rows keyed by
 * orderId. incPrintCount picks the counter, and getOrInit finds the row or saves a new one with
 * both counts at zero. updateByOrderId then writes the incremented row back to every row with that
 * orderId. The list query builds an IN clause for batch lookups.
 */
package com.obvavel.deerprinter.service;

import com.obvavel.deerprinter.model.addtion.OrderPrintHistory;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

public class OrderPrintHistoryService {

    public static void incPrintCount(Long orderId, boolean isAuto){
        if(isAuto){
            incAutoPrintCount(orderId);
        }else{
            incNoAutoPrintCount(orderId);
        }
    }

    public static void incAutoPrintCount(Long orderId){
        OrderPrintHistory orderPrintHistory = getOrInit(orderId);
        if(orderPrintHistory != null){
            // A null from getOrInit, when saving a new row fails, skips the increment silently.
            orderPrintHistory.setAutoCount(orderPrintHistory.getAutoCount() + 1);
            updateByOrderId(orderPrintHistory);
        }
    }

    public static void incNoAutoPrintCount(Long orderId){
        OrderPrintHistory orderPrintHistory = getOrInit(orderId);
        if(orderPrintHistory != null){
            orderPrintHistory.setNoAutoCount(orderPrintHistory.getNoAutoCount() + 1);
            updateByOrderId(orderPrintHistory);
        }
    }

    //根据订单ID更改指定记录
    public static void updateByOrderId(OrderPrintHistory history){
        // Matches by orderId, so any duplicate rows for one order all receive the same counts.
        history.updateAll("orderId = ?",""+ history.getOrderId());
    }

    /**
     * A new row is saved at 0 and 0 before the caller increments, so the first auto print ends
     * with autoCount 1 once the update runs.
     */
    private static OrderPrintHistory getOrInit(Long orderId){

        {
            OrderPrintHistory history = query(orderId);
            if(history != null)return history;
        }

        OrderPrintHistory  orderPrintHistory = new OrderPrintHistory();
        orderPrintHistory.setOrderId(orderId);
        orderPrintHistory.setAutoCount(0l);
        orderPrintHistory.setNoAutoCount(0l);
        if(!orderPrintHistory.save())return null;
        return orderPrintHistory;
    }

    public static OrderPrintHistory query(Long orderId){
        // A null id returns null without querying.
        if(orderId == null)return null;
        // When several rows share an id, only the first is returned.
        List<OrderPrintHistory> printHistories = LitePal.where("orderId=?",""+ orderId).find(OrderPrintHistory.class);
        if(printHistories == null || printHistories.size() == 0){
            return null;
        }
        return printHistories.get(0);
    }

    public static List<OrderPrintHistory> query(List<Long> orderIds){
        if(orderIds == null || orderIds.size() == 0)return new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        builder.append("orderId in (");
        // Null ids are skipped. For example, [3, null, 7] builds "orderId in (3,7)", and only nulls
        // build "orderId in ()", which matches no row.
        for (int i = 0; i< orderIds.size(); i ++) {
            if(orderIds.get(i) != null){
                // A comma is added only when the last character is not '(', so the first non-null
                // id follows the parenthesis directly.
                if(builder.charAt(builder.length() - 1) != '('){
                    builder.append(",");
                }
                builder.append(orderIds.get(i));
            }

        }
        builder.append(")");
        // The ids are appended as numbers, so the whole clause is passed as the condition with no
        // bound arguments.
        return LitePal.where(builder.toString()).find(OrderPrintHistory.class);
    }
}
