/*
 * A foreground service that sends a timed HTTP query in the background. onCreate starts it in the
 * foreground with a notification and registers a receiver for the queryCommand broadcast. Each
 * broadcast calls query(), which uses the wake lock both to keep the CPU awake and as a busy flag.
 * The request then runs on a pooled thread, and the lock is released when the request ends. After
 * each broadcast, the receiver schedules the next alarm again.
 */
package com.obvavel.deerprinter.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.obvavel.deerprinter.App;
import com.obvavel.deerprinter.R;
import com.obvavel.deerprinter.activity.MainActivity;
import com.obvavel.deerprinter.util.HttpUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DataQueryService extends Service {
    /**
     * Cached pool: each query task takes an idle thread or starts a new one.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Created in onCreate, so query() depends on onCreate having run first.
     */
    PowerManager.WakeLock wakeLock;

    /**
     * Broadcast action that this service listens for; the alarm and other senders must use this
     * exact string.
     */
    public final static String queryCommand = "start_data_query";


    // 定时开启数据广播，keep alive 和 一定时间查询打印任务
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Calls query() first, then asks App.alarmManagerUtils to set the next alarm. query()
            // returns early if a query is already running, but the alarm is still set again either
            // way.
            query();
            App.alarmManagerUtils.setRepeating();
        }
    };

    /**
     * Runs synchronously on the calling thread. It appends the current local time to the URL, for
     * example lastTime=2024-01-02 03:04:05. The response is discarded, and any exception is only
     * printed.
     */
    public void sendRequest() {
        // 同步请求
        String url = "https://api.shop.example/app/order/one?lastTime=";
        // Created on each call, so concurrent calls never share one SimpleDateFormat instance.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = df.format(new Date());
        url = url + time;

        try{
            HttpUtil.get(url);
            Log.i("------","-----");
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Android O and later require a notification channel, so the two versions build the
        // notification in different ways.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setNotifyMore8();
        } else {
            setNotify();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(queryCommand);
        this.registerReceiver(commandReceiver, intentFilter);

        // Partial wake lock with no timeout; only the finally block in query's task releases it.
        wakeLock = ((PowerManager)getSystemService(Service.POWER_SERVICE)).
                newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "print:upservice");
    }

    public void query(){
        // 已经上锁则说明查询正在进行，不再执行
        if (wakeLock.isHeld()) {
            return;
        }
        // Taken here on the main thread, so a second command that comes before the task runs is
        // skipped.
        wakeLock.acquire();

        Runnable task = new Runnable() {
            @Override
            public void run() {
                Log.i("------DataQuery", "运行----------");
                try {
                    // Waits one second while holding the wake lock before sending. An interrupt
                    // during the wait is ignored, and the request still runs.
                    Thread.sleep(1*1000);
                }catch (Exception ex){

                }

                try {
                    sendRequest();
                    Log.i("------DataQuery", "完成----------");
                }catch (Exception ex){
                    ex.printStackTrace();
                } finally {
                    try {
                        // Released in finally, so a failed request still frees the busy flag; any
                        // error from release is ignored.
                        wakeLock.release();
                    }catch (Exception ex){

                    }
                }
            }
        };
        executorService.submit(task);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that onCreate registered; otherwise the destroyed service would
        // keep receiving broadcasts.
        this.unregisterReceiver(commandReceiver);
        stopForeground(true);
    }

    /**
     * The channel id "datequery" passed to the builder must match the channel created here, or the
     * notification would have no channel.
     */
    private void setNotifyMore8() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel("datequery", "查询数据服务", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(mChannel);

            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class), 0);
            Notification notification = new Notification.Builder(this,"datequery")
                    .setContentTitle("数据查询服务")
                    .setContentText("后台运行中")
                    .setLargeIcon(BitmapFactory.decodeResource(
                            this.getResources(), R.mipmap.ic_launcher))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(contentIntent)
                    .build();
            // Uses notification id 12, the same id as setNotify, so both paths update the same
            // foreground notification.
            startForeground(12, notification);
        }
    }

    private void setNotify() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        Notification notification = new Notification.Builder(this)
                .setContentTitle("数据查询服务")
                .setContentText("后台运行中")
                .setWhen(System.currentTimeMillis())
                .setLargeIcon(BitmapFactory.decodeResource(
                        this.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, 0))
                .build();

        startForeground(12, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service is driven only through the broadcast.
        return null;
    }
}
