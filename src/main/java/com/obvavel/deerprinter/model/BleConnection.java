/*
 * LitePal-persisted record of a MAC address and a result flag; success is a Boolean, so besides
 * true and false it may be null when never set.
 */
package com.obvavel.deerprinter.model;

import org.litepal.crud.LitePalSupport;

public class BleConnection extends LitePalSupport {
    private String macAddress;
    private Boolean success;

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }
}
