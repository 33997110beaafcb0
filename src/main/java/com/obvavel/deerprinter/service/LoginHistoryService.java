/*
 * Keeps the saved login record in the local LitePal store and checks its token against the
 * merchant info endpoint. updateLoginInfo copies the fields into a new record, deletes every row
 * and then saves, so getLoginInfo afterwards finds that one row, or null if none is stored. Every
 * method that touches storage or the token is static synchronized, so a clear and a save cannot
 * interleave with a read.
 */
package com.obvavel.deerprinter.service;

import com.alibaba.fastjson.JSONObject;
import com.obvavel.deerprinter.model.LoginHistory;
import com.obvavel.deerprinter.util.HttpUtil;

import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.litepal.LitePal;

/**
 * 登录历史记录
 */
public class LoginHistoryService {

    /**
     * 清除登录记录信息
     */
    public static synchronized void clearLoginInfo(){
        LitePal.deleteAll(LoginHistory.class);
    }

    /**
     * 更新登录信息
     * @param loginHistory {LoginHistory}
     */
    public static synchronized void updateLoginInfo(LoginHistory loginHistory){
        LoginHistory history = new LoginHistory();
        history.setToken(loginHistory.getToken());
        history.setShopId(loginHistory.getShopId());
        history.setMobile(loginHistory.getMobile());
        history.setPassword(loginHistory.getPassword());
        // The agent id is always stored as 1, matching getAgentId.
        history.setAgentId(1);
        // The delete runs before the save, so the new record becomes the only row; if the save
        // fails, no record remains.
        clearLoginInfo();
        //更新记录前，清除原有记录
        history.save();
    }

    /**
     * 获取登录信息
     * @return {LoginHistory}
     */
    public static synchronized LoginHistory getLoginInfo(){
        List<LoginHistory> loginHistories = LitePal.findAll(LoginHistory.class);
        if(loginHistories == null || loginHistories.size() == 0){
            return null;
        }
        return loginHistories.get(0);
    }

    /**
     * 检测Token是否过期
     * @return 无过期/已过期
     */
    public static synchronized boolean checkToken(){
        // With no stored login, the request is sent with an empty token header.
        LoginHistory loginInfo = getLoginInfo();

        Request request = new Request.Builder().addHeader("token", loginInfo == null? "": loginInfo.getToken())
                .url("https://printer-api.example/api/merchant/info").build();
        try {
            Response execute = HttpUtil.getClient().newCall(request).execute();
            // The token is valid only when the HTTP status is 200 and the JSON resultCode is 200.
            // Any other status, a missing resultCode or any exception returns false.
            if(execute.code() != 200){
                execute.close();
                return false;
            }
            JSONObject jsonObject = JSONObject.parseObject(execute.body().string());
            if(Integer.valueOf(200).equals(jsonObject.getInteger("resultCode"))){
                return true;
            }
            return false;
        }catch (Exception e){
            return false;
        }
    }

    /**
     *  获取代理ID
     * @return 代理ID
     */
    public static long getAgentId(){
        // Fixed at 1, not read from storage.
        return 1L;
    }
}
