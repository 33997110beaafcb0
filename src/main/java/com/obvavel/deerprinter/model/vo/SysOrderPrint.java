/*
 * Records the print status of one order for one agent and shop: how many times it was pushed, when
 * it was last pushed, and whether and when it printed successfully. It is a serializable value
 * object with getters and setters that copy each field in and out without checks. Every field is
 * boxed or an object reference, so any of them may be null.
 */
package com.obvavel.deerprinter.model.vo;

import java.io.Serializable;
import java.util.Date;

public class SysOrderPrint implements Serializable {

    /**
     * Same fixed serialVersionUID value as the order line item class; it only has to stay stable
     * for this class.
     */
    private static final long serialVersionUID = 1624244111109L;

    /**
     * 主键
     */
    private Long id;

    /**
     * 代理ID
     */
    private Long sysAgentId;

    /**
     * 店铺ID
     */
    private Long sysShopId;

    /**
     * 订单ID
     */
    private Long sysOrderId;
    /**
     * 推送次数
     */
    private Long pushCount;
    /**
     * 最后推送时间
     */
    private Date lastPushTime;
    /**
     * 是否成功打印
     */
    private Boolean printSuccess;
    /**
     * 成功打印时间
     */
    private Date successTime;
    /**
     * 创建时间
     */
    private Date ctime;
    /**
     * 备注(注意)
     */
    private String remark;

    /**
     * Plain accessor; this and the accessors below add no logic or validation.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSysAgentId() {
        return sysAgentId;
    }

    public void setSysAgentId(Long sysAgentId) {
        this.sysAgentId = sysAgentId;
    }

    public Long getSysShopId() {
        return sysShopId;
    }

    public void setSysShopId(Long sysShopId) {
        this.sysShopId = sysShopId;
    }

    public Long getSysOrderId() {
        return sysOrderId;
    }

    public void setSysOrderId(Long sysOrderId) {
        this.sysOrderId = sysOrderId;
    }

    public Long getPushCount() {
        return pushCount;
    }

    public void setPushCount(Long pushCount) {
        this.pushCount = pushCount;
    }

    public Date getLastPushTime() {
        return lastPushTime;
    }

    public void setLastPushTime(Date lastPushTime) {
        this.lastPushTime = lastPushTime;
    }

    public Boolean getPrintSuccess() {
        return printSuccess;
    }

    public void setPrintSuccess(Boolean printSuccess) {
        this.printSuccess = printSuccess;
    }

    public Date getSuccessTime() {
        return successTime;
    }

    public void setSuccessTime(Date successTime) {
        this.successTime = successTime;
    }

    public Date getCtime() {
        return ctime;
    }

    public void setCtime(Date ctime) {
        this.ctime = ctime;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
