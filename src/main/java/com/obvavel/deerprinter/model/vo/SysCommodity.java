package com.obvavel.deerprinter.model.vo;

import java.util.List;

/**
 * A commodity of an order, as the server sends it in OrderVo.sysCommodityList. Its productions
 * (specifications) carry the ids that order lines refer to; the list may be null.
 */
public class SysCommodity {
    private String title;
    private List<SysCommodityProduction> productions;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<SysCommodityProduction> getProductions() {
        return productions;
    }

    public void setProductions(List<SysCommodityProduction> productions) {
        this.productions = productions;
    }
}
