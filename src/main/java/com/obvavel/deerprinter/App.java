package com.obvavel.deerprinter;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obvavel.deerprinter.alarm.AlarmManagerUtils;
import com.obvavel.deerprinter.service.DataQueryService;
import com.obvavel.deerprinter.service.EscPrintService;
import com.obvavel.deerprinter.service.QueryPrintTaskService;

import org.litepal.LitePal;

/**
 * Sets up the database, keeps the application context for the static helpers that take none,
 * schedules the keep-alive alarm and starts the printing, task query and data query services.
 */
public class App extends Application {
    private static Context context;
    public static AlarmManagerUtils alarmManagerUtils;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        LitePal.initialize(this);
        alarmManagerUtils = AlarmManagerUtils.getInstance(this);
        alarmManagerUtils.createUpAlarmManager();
        alarmManagerUtils.startWork();
        startAppService(EscPrintService.class);
        startAppService(QueryPrintTaskService.class);
        startAppService(DataQueryService.class);
    }

    private void startAppService(Class<?> service) {
        Intent intent = new Intent(this, service);
        // From API 26 a service started in the background must go to the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }
}
