/*
 * Keeps the Bluetooth printer address that was last used in a LitePal table, as static helpers
 * with no instance state. Updating deletes every row and then saves a single new one, so the
 * getters read the first row, or return null when the table is empty.
 */
package com.obvavel.deerprinter.service;

import com.obvavel.deerprinter.model.BleConnection;

import java.util.List;

import org.litepal.LitePal;

public class BleConnectionService {

    public static void clearPrinterInfo(){
        //删除数据
        LitePal.deleteAll(BleConnection.class);
    }

    public static void updateLastPrinterInfo(String macAddress){
        // Clears the table before saving, so that when rows are written only through this method,
        // the table holds at most one row.
        clearPrinterInfo();
        BleConnection bleConnection = new BleConnection();
        bleConnection.setMacAddress(macAddress);
        bleConnection.save();
    }

    public static String getLastMacAddress(){
        List<BleConnection> bleConnections = LitePal.findAll(BleConnection.class);
        // Returns null for an empty table, so callers must handle the case where no printer has
        // been saved yet.
        if(null == bleConnections || bleConnections.size() == 0 ){
            return null;
        }
        return bleConnections.get(0).getMacAddress();
    }

    /**
     * Same lookup as getLastMacAddress, but returns the whole stored row instead of only its
     * address.
     */
    public static BleConnection getLastPrintInfo(){
        List<BleConnection> bleConnections = LitePal.findAll(BleConnection.class);
        if(null == bleConnections || bleConnections.size() == 0 ){
            return null;
        }
        return bleConnections.get(0);
    }

}
