/*
 * Schedules a broadcast whose action is DataQueryService.queryCommand through the system alarm
 * service: startWork fires it at once and setRepeating fires it again two minutes later. The
 * singleton keeps the context from its first getInstance call. createUpAlarmManager must run
 * before the other two methods, because they use the static alarm manager and pending intent that
 * it fills. From API 19 on, each alarm fires once, so the caller re-arms it with setRepeating;
 * below API 19, startWork sets a repeating alarm itself.
 */
package com.obvavel.deerprinter.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obvavel.deerprinter.service.DataQueryService;

public class AlarmManagerUtils {
    private static AlarmManagerUtils instance;
    private Context context;
    // 定时任务
    private static AlarmManager alarmManager;
    private static PendingIntent pendingIntent;
    // 间隔时间
    private final static long time_interval = 120000;
    private AlarmManagerUtils(Context context){
        this.context = context;
    }
    // 单例模式
    public static AlarmManagerUtils getInstance(Context context){
        if(instance == null){
            synchronized (AlarmManagerUtils.class) {
                if(instance == null){
                    instance = new AlarmManagerUtils(context);
                }
            }
        }
        return instance;
    }

    // 初始化
    public void createUpAlarmManager(){
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(DataQueryService.queryCommand);
        // Every call builds the same intent with request code 0, so later alarms reuse the same
        // pending intent and replace any earlier alarm.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

    }

    // 立即启动
    public void startWork(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The trigger time is now, so the broadcast goes out immediately and can still fire
            // while the device is idle.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,System.currentTimeMillis(), pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pendingIntent);
        } else {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis(), time_interval, pendingIntent);
        }

    }

    // 设置重复闹钟，间隔两分钟
    public void setRepeating(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + time_interval, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time_interval, pendingIntent);
        }

    }
}
