/*
 * Handles incoming JPush notifications. Each notification briefly holds a partial wake lock. When
 * the notification extras mention a print task, it sends a broadcast that asks the print-task
 * query to run.
 */
package com.obvavel.deerprinter.reveiver;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.obvavel.deerprinter.service.QueryPrintTaskService;

/**
 * JPush广播接受者
 */
public class JMessageReceiver extends JPushMessageReceiver {

    /**
     * Created lazily on the first notification and then reused for the life of this receiver
     * instance.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        super.onNotifyMessageArrived(context, message);
        // Checked twice, outside and inside the lock, so that concurrent first notifications
        // create the wake lock only once.
        if (null == wakeLock) {
            synchronized (this) {
                if (null == wakeLock) {
                    wakeLock = ((PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE))
                            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "print:jpush:message:receiver");
                }
            }
        }
        if (null != wakeLock && !wakeLock.isHeld()) {
            // Held for at most 10 000 ms. Nothing here releases it, so the timeout is what ends
            // it.
            wakeLock.acquire(10 * 1000);
        }
        // notificationExtras is text, so this is a substring match; any extras that contain the
        // word trigger the broadcast.
        if (message.notificationExtras.contains("hasPrintTask")) {
            Intent intent = new Intent(QueryPrintTaskService.queryTaskCommand);
            context.getApplicationContext().sendBroadcast(intent);
        }
    }
}
