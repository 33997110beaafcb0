/*
 * Extends the push plugin's Huawei platform service. After the base class handles a message, it
 * holds a partial wake lock for up to ten seconds and broadcasts
 * QueryPrintTaskService.queryTaskCommand.
 */
package com.obvavel.deerprinter.service;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import cn.jpush.android.service.PluginHuaweiPlatformsService;

import com.huawei.hms.push.RemoteMessage;

public class JPushHuaweiService extends PluginHuaweiPlatformsService {
    private PowerManager.WakeLock wakeLock;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // The lock is created once with double-checked locking and reused. A lock already held is
        // not acquired again, so overlapping messages do not extend it.
        if(wakeLock == null){
            synchronized (this){
                if(wakeLock == null){
                    PowerManager mPowerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                    wakeLock = mPowerManager.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.PARTIAL_WAKE_LOCK, "print:jpush:message:receiver");
                }
            }
        }
        if(wakeLock != null && !wakeLock.isHeld()){
            // The ten-second timeout releases the lock by itself.
            wakeLock.acquire(10 * 1000);
        }

        Intent intent = new Intent(QueryPrintTaskService.queryTaskCommand);
        getApplicationContext().sendBroadcast(intent);
    }
}
