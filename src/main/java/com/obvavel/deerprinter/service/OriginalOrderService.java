/*
 * Static helpers that call the remote order API through HttpUtil and map its JSON "data" into
 * OrderVo objects. Callers fetch one order by shop and order id, or fetch a page of orders
 * filtered by a comma-joined list of status codes. reportPrint sends a print report on a shared
 * pool of 10 threads and does not wait for it. Two fixed maps translate between numeric status
 * codes and their Chinese labels.
 */
package com.obvavel.deerprinter.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obvavel.deerprinter.model.LoginHistory;
import com.obvavel.deerprinter.model.vo.OrderVo;
import com.obvavel.deerprinter.util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 获取一手订单服务
 */
public class OriginalOrderService {
    /**
     * The first %s takes shopId and the second takes orderId, filled by String.format in
     * selectById.
     */
    private static final String getSingleOrderUrl = "https://api.example/chasedeer/order/shop/get?shopId=%s&orderId=%s";
    private static final String pageOrdersUrl = "https://api.example/chasedeer/order/shop/pageAll?shopId=%s&orderStatuses=%s&pageNo=%s&pageSize=%s";

    /**
     * Only reportPrint submits work here, and it submits with no delay.
     */
    private static ExecutorService scheduledThreadPool = Executors.newScheduledThreadPool(10);

    /**
     * Maps a label to its code; "所有" maps to 0, which has no entry in statusInt2Name.
     */
    private static Map<String,Integer> statusName2Int =  new HashMap<String,Integer>(){
        {
            put("待备餐",2);
            put("配送中",3);
            put("已取消",5);
            put("已完成",4);
            put("所有",0);
        }
    };
    /**
     * Reverse of statusName2Int without code 0, so translateStatus(0) gives the unknown-status
     * text.
     */
    private static Map<Integer,String> statusInt2Name =  new HashMap<Integer,String>(){
        {
            put(2,"待备餐");
            put(3,"配送中");
            put(5,"已取消");
            put(4,"已完成");
        }
    };

    /**
     * 查询单个订单的详细信息。
     * @param orderId 服务商系统订单id
     * @return null表示没有此单号的订单
     * @throws Exception 查询接口有异常
     */
    public static OrderVo selectById(long orderId, long shopId) throws Exception {
        // Without a stored login this method throws before any request is sent.
        LoginHistory loginInfo = LoginHistoryService.getLoginInfo();
        if(loginInfo == null){
            throw new Exception("登录信息失效，请重新登录");
        }

        // The arguments are reordered here: the public method takes (orderId, shopId) and the
        // private overload takes (token, shopId, orderId).
        return selectById(loginInfo.getToken(), shopId, orderId);
    }

    private static OrderVo selectById(String token, long shopId, long orderId) throws Exception {
        JSONObject result = HttpUtil.get(String.format(getSingleOrderUrl, shopId, orderId));
        HttpUtil.checkResult(result);

        JSONObject data = result.getJSONObject("data");
        // A response without "data" means no order has this id, so the result is null.
        if(data==null){
            return null;
        }
        return data.toJavaObject(OrderVo.class);
    }

    /**
     * Statuses are joined with commas, for example [2, 3] becomes "2,3"; a null or empty list
     * leaves orderStatuses blank in the URL.
     */
    public static List<OrderVo> page(long shopId,List<Integer> statuses,int pageNo,int pageSize) throws Exception {
        StringBuilder statusesBuilder = new StringBuilder();
        if(statuses!=null){
            for(int i=0;i<statuses.size();i++){
                statusesBuilder.append(statuses.get(i));
                if(i<statuses.size()-1){
                    statusesBuilder.append(",");
                }
            }
        }

        JSONObject result = HttpUtil.get(String.format(pageOrdersUrl,shopId,statusesBuilder,pageNo,pageSize));

        HttpUtil.checkResult(result);

        JSONArray data = null;
        // A failure while reading data.records, such as a missing "data" object, is swallowed and
        // treated the same as having no records.
        try{
            data = result.getJSONObject("data").getJSONArray("records");
        }catch (Exception e){}

        // Callers get an empty list rather than null when there are no records.
        if(data==null || data.size()==0){
            return new ArrayList<OrderVo>();
        }

        List<OrderVo> orders = new ArrayList<OrderVo>();
        for(int i=0;i<data.size();i++){
            orders.add(data.getJSONObject(i).toJavaObject(OrderVo.class));
        }

        return orders;
    }

    /**
     * A null id returns without queuing anything; otherwise the report runs on the pool and the
     * response is not read.
     */
    public static void reportPrint(Long orderId){
        if(orderId == null){
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String url = "http://report.example/taketripod/craApi/finishOrderPrint?orderId="+String.valueOf(orderId);
                // Request failures are discarded, so a failed report leaves no trace.
                try {
                    HttpUtil.get(url);
                } catch (Exception e) {
                }
            }
        };

        OriginalOrderService.scheduledThreadPool.submit(runnable);
    }

    /**
     * For example, 3 gives "配送中" and 7 gives "未知状态:7".
     */
    public static String translateStatus(int status){
        if(!statusInt2Name.containsKey(status)){
            return "未知状态:"+status;
        }

        return statusInt2Name.get(status);
    }

    /**
     * A null or unknown label gives -1, and "所有" gives 0.
     */
    public static int translateStatusName(String orderStatus) {
        if(orderStatus == null || !statusName2Int.containsKey(orderStatus) || statusName2Int.get(orderStatus) == null){
            return -1;
        }

        return statusName2Int.get(orderStatus);

    }

    public static OrderVo getTestOrder(){
        return null;
    }

}
