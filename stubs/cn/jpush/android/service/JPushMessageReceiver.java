// Stand-in for JPush's JPushMessageReceiver: turns a received broadcast into a
// NotificationMessage and hands it to onNotifyMessageArrived.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        NotificationMessage message = new NotificationMessage();
        String extras = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
        message.notificationExtras = extras == null ? "" : extras;
        onNotifyMessageArrived(context, message);
    }

    /** Called for each arrived notification; does nothing unless overridden. */
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }
}
