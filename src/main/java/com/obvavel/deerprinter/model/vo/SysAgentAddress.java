/*
 * Holds a two-level address and joins it with an order's custom address into one display string.
 */
package com.obvavel.deerprinter.model.vo;

public class SysAgentAddress {
    /**
     * 地址管理主键
     */
    private Long id;

    /**
     * 所属代理id
     */
    private Long sysAgentId;

    /**
     * 第一级地址
     */
    private String firstAddress;

    /**
     * 第二级地址
     */
    private String secondAddress;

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

    public String getFirstAddress() {
        return firstAddress;
    }

    public void setFirstAddress(String firstAddress) {
        this.firstAddress = firstAddress;
    }

    public String getSecondAddress() {
        return secondAddress;
    }

    public void setSecondAddress(String secondAddress) {
        this.secondAddress = secondAddress;
    }

    /**
     * Overloads Object.toString rather than overriding it, so string concatenation of this object
     * does not call it. Each non-null part is prefixed with a space: first A, second null and
     * custom C give " A C", with a leading space, and all null gives an empty string. A null order
     * throws NullPointerException.
     */
    public String toString(OrderVo order) {
        String wholeAddress = "";
        wholeAddress += (this.getFirstAddress() == null ? "" : " " + this.getFirstAddress());
        wholeAddress += (this.getSecondAddress() == null ? "" : " " + this.getSecondAddress());
        wholeAddress += (order.getCustomReceiverAddress() != null ? " " + order.getCustomReceiverAddress() : "");
        return wholeAddress;
    }
}
