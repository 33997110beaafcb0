/*
 * Two static methods with empty bodies, taking an order print history record, or an order with a
 * success flag.
 */
package com.obvavel.deerprinter.util;

import com.obvavel.deerprinter.model.addtion.OrderPrintHistory;
import com.obvavel.deerprinter.model.vo.OrderVo;

public class BoardUtil {

    public static void sendOrderPrintAction(OrderPrintHistory orderPrintHistory) {
    }

    public static void sendOrderPrintCommand(OrderVo order, boolean success) {
    }
}
