package com.obvavel.deerprinter.model.vo;

/**
 * The logged-in merchant account, from the server's account info. Only the phone number is read.
 */
public class SysAccountInfo {
    private String phoneNums;

    public String getPhoneNums() {
        return phoneNums;
    }

    public void setPhoneNums(String phoneNums) {
        this.phoneNums = phoneNums;
    }
}
