/*
 * Fetches the shops this merchant manages and the merchant's account info from the remote API
 * through HttpUtil. The JSON responses are mapped into Store and SysAccountInfo.
 */
package com.obvavel.deerprinter.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obvavel.deerprinter.model.Store;
import com.obvavel.deerprinter.model.vo.SysAccountInfo;
import com.obvavel.deerprinter.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

public class ShopAccountService {
    private static final String storeListUrl = "https://api.example/chasedeer/shopManage/shop/list";
    private static final String accountInfoUrl = "https://api.example/chasedeer/merchant/info";
    public static List<Store> listManageShops() throws Exception {
        JSONObject result = HttpUtil.get(storeListUrl);
        HttpUtil.checkResult(result);

        JSONArray array = result.getJSONArray("data");

        List<Store> stores = new ArrayList<>();
        for(int i=0;i<array.size();i++){
            // Each element carries its shop in a nested "sysShop" object, and its "id" is copied
            // into "storeId" before mapping.
            JSONObject obj = array.getJSONObject(i).getJSONObject("sysShop");
            obj.put("storeId", obj.getLongValue("id"));
            stores.add(obj.toJavaObject(Store.class));
        }

        // 相对路径的头像补全为完整地址
        for(Store store: stores){
            if(store.getSysAvatarKey()!=null && !store.getSysAvatarKey().contains("http") && !store.getSysAvatarKey().contains("://")){
                store.setSysAvatarKey("http://api.example" + store.getSysAvatarKey());
            }
        }

        return stores;
    }

    public static SysAccountInfo getAccountInfo() throws Exception {
        JSONObject result = HttpUtil.get(accountInfoUrl);
        HttpUtil.checkResult(result);

        // When the response has no "data" object, the result is null.
        if(result.getJSONObject("data") == null){
            return null;
        }
        return result.getJSONObject("data").toJavaObject(SysAccountInfo.class);
    }

}
