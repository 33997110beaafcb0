package com.obvavel.deerprinter.model;

import org.litepal.crud.LitePalSupport;

/**
 * The saved login, stored through LitePal. LoginHistoryService keeps at most one row. shopId is a
 * primitive long, so it reads 0 until a shop has been chosen.
 */
public class LoginHistory extends LitePalSupport {
    private String token;
    private long shopId;
    private String mobile;
    /* 登录验证码 */
    private String password;
    private long agentId;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getShopId() {
        return shopId;
    }

    public void setShopId(long shopId) {
        this.shopId = shopId;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public long getAgentId() {
        return agentId;
    }

    public void setAgentId(long agentId) {
        this.agentId = agentId;
    }
}
