package com.obvavel.deerprinter.model;

import org.litepal.crud.LitePalSupport;

/**
 * A shop of the account, read from the server's "sysShop" JSON and stored through LitePal as the
 * selected shop. The server's id travels in storeId, since LitePal keeps id for its own row id.
 */
public class Store extends LitePalSupport {
    private Long storeId;
    private String name;
    /* 头像地址 */
    private String sysAvatarKey;

    public Long getStoreId() {
        return storeId;
    }

    public void setStoreId(Long storeId) {
        this.storeId = storeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSysAvatarKey() {
        return sysAvatarKey;
    }

    public void setSysAvatarKey(String sysAvatarKey) {
        this.sysAvatarKey = sysAvatarKey;
    }
}
