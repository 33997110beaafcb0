// Stand-in for JPush's NotificationMessage: holds the extras JSON string of one notification.
package cn.jpush.android.api;

public class NotificationMessage {
    /** The notification's extras as a JSON string; "" when it has none. */
    public String notificationExtras = "";

    @Override
    public String toString() {
        return "NotificationMessage{notificationExtras=" + notificationExtras + "}";
    }
}
