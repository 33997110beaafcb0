// Stand-in for JPush's JPushInterface: the push service cannot run here, so the alias is only
// kept locally in the SharedPreferences file "jpush" under key "alias".
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
    /** Intent extra holding a notification's extras as a JSON string. */
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    private static final String TAG = "JPushInterface";
    private static final String PREFS = "jpush";
    private static final String KEY_ALIAS = "alias";

    private JPushInterface() {
    }

    /** Only logs: there is no push service to ask for notification permission on behalf of. */
    public static void requestPermission(Context context) {
        Log.i(TAG, "requestPermission: no push service in this build");
    }

    public static void setAlias(Context context, int sequence, String alias) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_ALIAS, alias).commit();
        Log.i(TAG, "setAlias sequence=" + sequence + " alias=" + alias);
    }

    public static void deleteAlias(Context context, int sequence) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(KEY_ALIAS).commit();
        Log.i(TAG, "deleteAlias sequence=" + sequence);
    }
}
