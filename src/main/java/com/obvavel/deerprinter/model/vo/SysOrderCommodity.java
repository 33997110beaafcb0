/*
 * Holds one line item of an order as a plain serializable value object. Each field is a boxed
 * type, so any of them may be null, and every getter and setter reads or writes its field as it
 * is, with no checks. The original and current prices are Double while the discount and wrapper
 * prices are BigDecimal, so code that combines them has to convert between the two types.
 */
package com.obvavel.deerprinter.model.vo;

import java.io.Serializable;
import java.math.BigDecimal;

public class SysOrderCommodity implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable after the class is recompiled,
     * as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1624244111109L;

    /**
     * The row key of this line item. It is null until it is set, for example on an object that has
     * not yet been stored.
     */
    private Long id;
    /**
     * 订单所属代理
     */
    private Long sysAgentId;
    /**
     * 关联订单
     */
    private Long sysOrderId;
    /**
     * 关联商品上下架
     */
    private Long sysCommodityId;

    /**
     * Only stored and returned; the shown code gives it no further meaning.
     */
    private Long sysCommodityProductionId;

    /**
     * A whole-number Long, unlike quantity, which is stored as text.
     */
    private Long amount;

    /**
     * 商品名
     */
    private String commodityName;

    /**
     * 商品图片
     */
    private String commodityPicUrl;

    private String flavorName;

    /**
     * Stored as a String, so callers must parse it before doing any arithmetic with it.
     */
    private String quantity;

    private String unit;

    private Double originalPrice;

    private Double currentPrice;

    /**
     * A Boolean, not a boolean, so it can be null as well as true or false; unboxing a null value
     * throws NullPointerException.
     */
    private Boolean inDiscount;

    /**
     * Uses BigDecimal, so comparing it with the Double price fields needs a conversion first.
     */
    private BigDecimal discountPrice;

    private BigDecimal wrapperPrice;

    /**
     * No-argument constructor, which leaves every field null until it is set.
     */
    public SysOrderCommodity() {
    }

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

    public Long getSysOrderId() {
        return sysOrderId;
    }

    public void setSysOrderId(Long sysOrderId) {
        this.sysOrderId = sysOrderId;
    }

    public Long getSysCommodityId() {
        return sysCommodityId;
    }

    public void setSysCommodityId(Long sysCommodityId) {
        this.sysCommodityId = sysCommodityId;
    }

    public Long getSysCommodityProductionId() {
        return sysCommodityProductionId;
    }

    public void setSysCommodityProductionId(Long sysCommodityProductionId) {
        this.sysCommodityProductionId = sysCommodityProductionId;
    }

    public Long getAmount() {
        return amount;
    }

    public void setAmount(Long amount) {
        this.amount = amount;
    }

    public String getCommodityName() {
        return commodityName;
    }

    public void setCommodityName(String commodityName) {
        this.commodityName = commodityName;
    }

    public String getCommodityPicUrl() {
        return commodityPicUrl;
    }

    public void setCommodityPicUrl(String commodityPicUrl) {
        this.commodityPicUrl = commodityPicUrl;
    }

    public String getFlavorName() {
        return flavorName;
    }

    public void setFlavorName(String flavorName) {
        this.flavorName = flavorName;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public Double getOriginalPrice() {
        return originalPrice;
    }

    public void setOriginalPrice(Double originalPrice) {
        this.originalPrice = originalPrice;
    }

    public Double getCurrentPrice() {
        return currentPrice;
    }

    public void setCurrentPrice(Double currentPrice) {
        this.currentPrice = currentPrice;
    }

    public Boolean getInDiscount() {
        return inDiscount;
    }

    public void setInDiscount(Boolean inDiscount) {
        this.inDiscount = inDiscount;
    }

    public BigDecimal getDiscountPrice() {
        return discountPrice;
    }

    public void setDiscountPrice(BigDecimal discountPrice) {
        this.discountPrice = discountPrice;
    }

    public BigDecimal getWrapperPrice() {
        return wrapperPrice;
    }

    public void setWrapperPrice(BigDecimal wrapperPrice) {
        this.wrapperPrice = wrapperPrice;
    }
}
