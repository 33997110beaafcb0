/*
 * Persists the currently chosen Store with LitePal, keeping at most one row.
 */
package com.obvavel.deerprinter.service;

import com.obvavel.deerprinter.model.Store;

import java.util.List;

import org.litepal.LitePal;

/**
 * 当前选择的store
 *
 */
public class StoreHistoryService {

    // 保存之前全部删除（当前只保留1个）
    public static void clearStore(){
        LitePal.deleteAll(Store.class);
    }

    /**
     * Clearing before saving keeps a single row, so getLastStore returns this store.
     */
    public static void updateStoreHistory(Store store){
        clearStore();
        store.save();
    }

    /**
     * Returns the first stored row, or null when none exists.
     */
    public static Store getLastStore(){
        List<Store> stores = LitePal.findAll(Store.class);
        if(stores==null || stores.size()==0){
            return null;
        }

        return stores.get(0);
    }

}
