/*
 * LitePal-persisted record of print activity for one order, keeping two counters, a run status and
 * a text remark.
 */
package com.obvavel.deerprinter.model.addtion;

import org.litepal.crud.LitePalSupport;

public class OrderPrintHistory extends LitePalSupport {
    /**
     * runStatus takes one of these three codes; a new record starts at the int default 0, which
     * matches none of them until it is set.
     */
    public static final int run_status_running = 1;
    public static final int run_status_success = 2;
    public static final int run_status_failed = 3;


    private Long orderId;
    /* 已打印次数 */
    private long autoCount;
    /**
     * The counters are primitive long, so unlike orderId they start at 0 rather than null.
     */
    private long noAutoCount;
    /* 打印成功与否 */
    private int runStatus;
    /* 打印日志 */
    private String remark;

    public Long getOrderId() {
        return orderId;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public long getAutoCount() {
        return autoCount;
    }

    public void setAutoCount(long autoCount) {
        this.autoCount = autoCount;
    }

    public long getNoAutoCount() {
        return noAutoCount;
    }

    public void setNoAutoCount(long noAutoCount) {
        this.noAutoCount = noAutoCount;
    }

    public int getRunStatus() {
        return runStatus;
    }

    public void setRunStatus(int runStatus) {
        this.runStatus = runStatus;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * These static accessors return the same values as the constants and do nothing else.
     */
    public static int getRun_status_running() {
        return run_status_running;
    }

    public static int getRun_status_success() {
        return run_status_success;
    }

    public static int getRun_status_failed() {
        return run_status_failed;
    }
}
