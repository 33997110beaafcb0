/*
 * Android foreground service that reacts to the app-internal "query_print_task" broadcast by
 * pulling pending print tasks from the server until none remain. It loads each task's order
 * through OriginalOrderService and rebroadcasts it as a JSON PrintTask to EscPrintService for
 * automatic printing. A static volatile inQuery flag, set under a lock, lets only one worker be
 * queued or running at a time. The worker runs on a cached thread pool while holding a partial
 * wake lock. onCreate builds the wake lock, registers the receiver and enters the foreground, and
 * onDestroy reverses the registration and the foreground state.
 */
package com.obvavel.deerprinter.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obvavel.deerprinter.R;
import com.obvavel.deerprinter.model.LoginHistory;
import com.obvavel.deerprinter.model.PrintTask;
import com.obvavel.deerprinter.model.vo.OrderVo;
import com.obvavel.deerprinter.model.vo.SysOrderPrint;
import com.obvavel.deerprinter.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 打印服务，一直在线版
 */
public class QueryPrintTaskService extends Service {
    /**
     * Broadcast action this service listens for; senders must use the same string.
     */
    public static final String queryTaskCommand = "query_print_task";

    /**
     * Guards only the check-and-set of inQuery before a worker is submitted.
     */
    private static final Object inQueryLock = new Object();

    private PowerManager.WakeLock wakeLock;
    /**
     * Static so it is shared across instances, and volatile so the unlocked check in onReceive
     * sees the worker's reset.
     */
    private static volatile boolean inQuery = false;

    private ExecutorService executorService = Executors.newCachedThreadPool();

    private BroadcastReceiver queryTaskCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Runnable runnable = new Runnable(){
                @Override
                public void run() {
                    try{
                        // The flag is already true from the submitter; it is set again at the
                        // start of the run.
                        inQuery = true;
                        // The tasks are processed only when this lock is not already held; it is
                        // acquired without a timeout and released in finally.
                        if (!wakeLock.isHeld())
                        {
                            wakeLock.acquire();
                            receiveProcess();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }finally {
                        // Cleared in finally so that a run that throws does not block later
                        // broadcasts.
                        inQuery = false;
                        if (wakeLock.isHeld())
                        {
                            wakeLock.release();
                        }
                    }

                }
            };

            // inQuery becomes true as a worker is submitted, so broadcasts that arrive before it
            // runs or while it runs are skipped.
            if(!inQuery){
                // The flag is checked again under the lock so that only one caller can submit a
                // worker.
                synchronized (inQueryLock){
                    if(!inQuery){
                        inQuery = true;
                        executorService.submit(runnable);

                    }
                }
            }

        }

        // Collects all pending tasks first, then prints them one by one. An exception from any
        // step stops the remaining tasks in this run, and run() prints it.
        private void receiveProcess() throws Exception {
            LoginHistory loginInfo = LoginHistoryService.getLoginInfo();

            // 查询打印任务
            List<SysOrderPrint> tasks = queryTasks(loginInfo.getShopId());
            for(SysOrderPrint task : tasks){
                // 查看订单详情
                OrderVo orderVo = OriginalOrderService.selectById(task.getSysOrderId(), loginInfo.getShopId());

                // 交给打印界面去打印
                PrintTask printTask = new PrintTask();
                printTask.setOrderVo(orderVo);
                printTask.setAuto(true);

                Intent intent=new Intent(EscPrintService.action_command);
                intent.putExtra(EscPrintService.actionCommandStr, EscPrintService.action_command_print);
                intent.putExtra(EscPrintService.printTaskStr, JSON.toJSON(printTask).toString());
                // Setting the package limits delivery to this app's own receivers.
                intent.setPackage(getApplicationContext().getPackageName());
                getApplicationContext().sendBroadcast(intent);
            }
        }

    };

    /**
     * Returns one pending print task for the shop, or null when the response has no "data".
     */
    public SysOrderPrint queryTask(long shopId) throws Exception {
        LoginHistory loginInfo = LoginHistoryService.getLoginInfo();
        if(loginInfo == null){
            throw new Exception("登录信息失效，请重新登录");
        }

        JSONObject result = HttpUtil.get(String.format("https://api.example/chasedeer/print/order/shop/get?shopId=%s", shopId));
        HttpUtil.checkResult(result);

        JSONObject data = result.getJSONObject("data");
        if(data==null){
            return null;
        }

        return data.toJavaObject(SysOrderPrint.class);
    }

    /**
     * Calls queryTask repeatedly until it returns null. If any call throws, the tasks collected so
     * far are dropped along with the exception.
     */
    public List<SysOrderPrint> queryTasks(long shopId) throws Exception {
        List<SysOrderPrint> ret = new ArrayList<>();
        while(true){
            SysOrderPrint one = queryTask(shopId);
            if(one == null){
                break;
            }

            ret.add(one);
        }

        return ret;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // PARTIAL_WAKE_LOCK keeps the CPU running while the screen is off; the tag identifies this
        // lock.
        this.wakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.PARTIAL_WAKE_LOCK,
                "print:query:task");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(queryTaskCommand);

        // From API 33 the receiver is registered as not exported, so it accepts only broadcasts
        // from this app.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            registerReceiver(queryTaskCommandReceiver,intentFilter,Context.RECEIVER_NOT_EXPORTED);
        }else{
            registerReceiver(queryTaskCommandReceiver,intentFilter);
        }
        // API 26 and above needs a notification channel before the service can enter the
        // foreground.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            setNotifyMore8();
        }else{
            setNotify();
        }
    }

    private void setNotifyMore8() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel id must match the id passed to Notification.Builder below.
            NotificationChannel channel = new NotificationChannel("queryPrintTask", "打印接收服务", NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
            Notification notification = new Notification.Builder(this,"queryPrintTask")
                    .setContentTitle("打印接收服务")
                    .setContentText("运行中")
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();
            // The notification id must be nonzero; setNotify uses the same id 32.
            this.startForeground(32,notification);
        }
    }

    private void setNotify() {
        // Before API 26 the builder takes no channel.
        Notification notification = new Notification.Builder(this)
                .setContentTitle("打印接收服务")
                .setContentText("运行中")
                .setWhen(System.currentTimeMillis())
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher))
                .setSmallIcon(R.mipmap.ic_launcher)
                .build();
        this.startForeground(32,notification);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; stopForeground(true) also removes the
        // notification.
        unregisterReceiver(queryTaskCommandReceiver);
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started and driven by broadcasts; binding is not supported.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
