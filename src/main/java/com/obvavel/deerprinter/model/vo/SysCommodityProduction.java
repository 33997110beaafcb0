package com.obvavel.deerprinter.model.vo;

/**
 * One production (specification) of a commodity. currentPrice is a Double like
 * SysOrderCommodity's, so it needs a null check before doubleValue().
 */
public class SysCommodityProduction {
    private Long id;
    private Double currentPrice;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Double getCurrentPrice() {
        return currentPrice;
    }

    public void setCurrentPrice(Double currentPrice) {
        this.currentPrice = currentPrice;
    }
}
