package com.obvavel.deerprinter.model.vo;

import java.math.BigDecimal;

/**
 * One goods line as shown on an order card and printed on the receipt, built by ConvertUtil.
 * The Boolean flags are boxed: unboxing a null one throws NullPointerException.
 */
public class GoodsVo {
    private String name;
    private Long count;
    private BigDecimal totalCost;
    private Boolean inDiscount;
    /* 整单包装费时不显示单品包装费 */
    private Boolean useAllWrapper;
    private BigDecimal wrapperCost;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public BigDecimal getTotalCost() {
        return totalCost;
    }

    public void setTotalCost(BigDecimal totalCost) {
        this.totalCost = totalCost;
    }

    public Boolean getInDiscount() {
        return inDiscount;
    }

    public void setInDiscount(Boolean inDiscount) {
        this.inDiscount = inDiscount;
    }

    public Boolean getUseAllWrapper() {
        return useAllWrapper;
    }

    public void setUseAllWrapper(Boolean useAllWrapper) {
        this.useAllWrapper = useAllWrapper;
    }

    public BigDecimal getWrapperCost() {
        return wrapperCost;
    }

    public void setWrapperCost(BigDecimal wrapperCost) {
        this.wrapperCost = wrapperCost;
    }
}
