package com.obvavel.deerprinter.model;

import com.obvavel.deerprinter.model.vo.OrderVo;

/**
 * One order to print, sent to EscPrintService as fastjson JSON. auto is true for tasks taken from
 * the server's print queue and false for a print started by hand; in JSON it is the "auto" key.
 */
public class PrintTask {
    private OrderVo orderVo;
    private boolean auto;

    public OrderVo getOrderVo() {
        return orderVo;
    }

    public void setOrderVo(OrderVo orderVo) {
        this.orderVo = orderVo;
    }

    public boolean isAuto() {
        return auto;
    }

    public void setAuto(boolean auto) {
        this.auto = auto;
    }
}
