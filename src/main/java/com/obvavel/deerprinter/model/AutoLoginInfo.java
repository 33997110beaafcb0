/*
 * Plain holder that bundles a LoginHistory, a Store and a BleConnection with getters and setters
 * and no logic; unlike BleConnection it does not extend LitePalSupport, so LitePal does not save
 * it as a record of its own.
 */
package com.obvavel.deerprinter.model;

public class AutoLoginInfo {

    private LoginHistory loginHistory;
    private Store store;
    private BleConnection bleConnection;

    public LoginHistory getLoginHistory() {
        return loginHistory;
    }

    public void setLoginHistory(LoginHistory loginHistory) {
        this.loginHistory = loginHistory;
    }

    public Store getStore() {
        return store;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public BleConnection getBleConnection() {
        return bleConnection;
    }

    public void setBleConnection(BleConnection bleConnection) {
        this.bleConnection = bleConnection;
    }
}
