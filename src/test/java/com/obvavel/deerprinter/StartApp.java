package com.obvavel.deerprinter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obvavel.deerprinter.service.JPushHuaweiService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import cn.jpush.android.api.JPushInterface;
import server.ShopApiServer;

/**
 * Starts the app under Robolectric, its host: the shop API stand-in on 127.0.0.1 (port from
 * PORT, 18080 by default), the paired printer stand-in (FakePrinter), App, then the manifest's
 * launcher activity, resumed. It does the host's part: it creates each service that the app starts
 * and hands it each later start, keeps the screens in a stack (a screen that the app finishes
 * shows the one under it), prints the screens of the system as one line (back on one that a screen
 * opened for a result gives that screen RESULT_CANCELED), and prints what the printer receives and
 * each new notification. Each screen's texts are printed and the screen is saved as
 * target/screen-N.png. Lines on standard input act as the user and the world around the
 * phone (see COMMANDS); the end of input, or the app closing its last screen, ends the run.
 * Not part of the test run: build/start.sh runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final String COMMANDS = "> type VIEW_ID TEXT | click VIEW_ID | click SHOWN_TEXT | back | allow | deny"
            + " | push EXTRAS | huawei | wait SECONDS | notice TITLE | refresh | scroll | open ACTIVITY KEY=VALUE"
            + " | printer paper-out | printer off";

    private static final String END = new String("end of input");

    private final Application app = RuntimeEnvironment.getApplication();
    /** The app's screens, the showing one last. */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Notification> notices = new HashSet<>();
    private int startId;
    /** The screen whose permission request the system shows, until it is answered. */
    private Activity asker;
    /** The screen under the system screen that it opened for a result, while that shows last. */
    private ActivityController<? extends Activity> resultTo;
    private Intent resultFor;
    private FakePrinter printer;
    private int printed;
    private Toast toast;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ShopApiServer server = ShopApiServer.start(Integer.getInteger("port", 18080), ShopApiServer.DEFAULT_DATA);
        System.setProperty("deerprinter.server", server.baseUrl());
        printer = new FakePrinter();
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
                for (String line; (line = input.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        for (int n = 0; ; n++) {
            settle();
            if (screens.isEmpty()) {
                System.out.println("== the app has closed its last screen");
                break;
            }
            show(n);
            System.out.println(COMMANDS);
            // As on a device, the main thread goes on while the user thinks.
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            for (; line == null && !screens.isEmpty(); line = lines.poll(50, TimeUnit.MILLISECONDS)) {
                hostPart();
            }
            if (line == END) {
                break;
            }
            if (line != null) {
                act(line.trim());
            }
        }
        server.stop();
    }

    private void act(String line) throws Exception {
        String[] words = line.split(" ", 3);
        String rest = line.substring(words[0].length()).trim();
        switch (words[0]) {
            case "back":
                if (resultTo != null) {
                    // Leaves the system screen: its opener gets the result that Android gives after back.
                    ActivityController<? extends Activity> opener = resultTo.restart();
                    resultTo = null;
                    shadowOf(opener.get()).receiveResult(resultFor, Activity.RESULT_CANCELED, null);
                    opener.resume();
                    return;
                }
                // The showing dialog takes the key, else the screen.
                Dialog dialog = dialog();
                Window.Callback target = dialog != null ? dialog : screen();
                target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                return;
            case "allow":
            case "deny":
                if (resultTo != null && words[0].equals("allow")
                        && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(resultFor.getAction())) {
                    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true); // the user turns it on
                    return;
                }
                answer(words[0].equals("allow"));
                return;
            case "push":
                app.sendBroadcast(new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").setPackage(app.getPackageName())
                        .putExtra(JPushInterface.EXTRA_EXTRA, rest));
                return;
            case "huawei":
                app.startService(new Intent("com.huawei.push.action.MESSAGING_EVENT").setClass(app, JPushHuaweiService.class));
                return;
            case "wait":
                hostTime(Long.parseLong(rest) * 1000);
                return;
            case "notice":
                tapNotice(rest);
                return;
            case "refresh":
                SwipeRefreshLayout swipe = shown(root(), SwipeRefreshLayout.class);
                if (swipe == null) {
                    break;
                }
                swipe.setRefreshing(true);
                ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
                return;
            case "scroll":
                RecyclerView list = shown(root(), RecyclerView.class);
                if (list == null) {
                    break;
                }
                list.scrollToPosition(list.getAdapter().getItemCount() - 1);
                return;
            case "open":
                openByName(words);
                return;
            case "printer":
                if (rest.equals("paper-out")) {
                    printer.status = 0x32; // 0x20: paper out
                } else if (rest.equals("off")) {
                    printer.gone = true;
                }
                return;
            default:
                break;
        }
        View view = words.length < 2 ? null : find(root(), words[1]);
        if (view == null) {
            System.out.println("no such view");
        } else if (words[0].equals("type") && view instanceof EditText) {
            ((EditText) view).setText(words.length > 2 ? words[2] : "");
        } else if (words[0].equals("click")) {
            click(view);
        }
    }

    /** Lets background work end: runs the host's part until nothing more happens for 2 s. */
    private void settle() throws Exception {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            if (hostPart()) {
                i = 0;
            }
        }
    }

    /**
     * Runs what the main looper holds and does the host's part: starts the services and screens
     * that the app asked for, closes the screens that it finished, and prints what the printer
     * received and each new notification. True if a service or screen started, a screen closed or
     * the printer received something.
     */
    private boolean hostPart() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        boolean any = startServices() | startScreens() | closeFinishedScreens();
        String receipt = printer.receipt();
        if (receipt.length() > printed) {
            any = true;
            System.out.println("printer: " + receipt.substring(printed).replaceAll("[\\x00-\\x09\\x0b-\\x1f]", ""));
            printed = receipt.length();
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notice : shadowOf(manager).getAllNotifications()) {
            if (notices.add(notice)) {
                System.out.println("notice: " + notice.extras.getString(Notification.EXTRA_TITLE) + " - "
                        + notice.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        return any;
    }

    /** Creates each service once and hands it each start, as Android does. */
    @SuppressWarnings("unchecked")
    private boolean startServices() throws ClassNotFoundException {
        boolean any = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; any = true) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
            }
            services.get(name).withIntent(intent).startCommand(0, ++startId);
        }
        return any;
    }

    private boolean startScreens() throws ClassNotFoundException {
        boolean any = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; any = true) {
            // The host's record of the same start, with its request code.
            open(intent, shadowOf(screen()).getNextStartedActivityForResult().requestCode);
        }
        return any;
    }

    /**
     * Opens the app's activity that takes the intent over the showing screen (or, with
     * FLAG_ACTIVITY_CLEAR_TASK, in place of all of them); a screen of the system or another app
     * is printed as one line, and one opened for a result (request code 0 or more) covers its opener.
     */
    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) throws ClassNotFoundException {
        ActivityInfo info = intent.resolveActivityInfo(app.getPackageManager(), 0);
        resultTo = null;
        if (info == null || !info.packageName.equals(app.getPackageName())) {
            System.out.println("system screen: " + intent.toInsecureString()); // with the whole address
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                asker = screen();
            } else if (requestCode >= 0) {
                resultTo = screens.peekLast().pause().stop();
                resultFor = intent;
            }
            return;
        }
        ActivityController<? extends Activity> covered = screens.peekLast();
        if (covered != null) {
            covered.pause();
        }
        ActivityController<? extends Activity> opened = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(info.name), intent).create().start();
        shadowOf(Looper.getMainLooper()).idle(); // as on a device, the main thread goes on between the steps
        opened.postCreate(null).resume().visible().topActivityResumed(true);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!screens.isEmpty()) {
                ActivityController<? extends Activity> screen = screens.removeLast();
                (screen == covered ? screen.stop() : screen).destroy();
            }
        } else if (covered != null) {
            covered.stop();
        }
        screens.add(opened);
    }

    /** Removes the finished screens; the one under a finished showing screen shows again. */
    private boolean closeFinishedScreens() {
        boolean any = false;
        for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
            if (!screen.get().isFinishing()) {
                continue;
            }
            any = true;
            if (screen == screens.peekLast()) {
                screen.pause();
                screens.removeLast();
                if (!screens.isEmpty()) {
                    screens.peekLast().restart().resume();
                }
                screen.stop();
            } else {
                screens.remove(screen);
            }
            screen.destroy();
        }
        return any;
    }

    /** Answers the system's pending permission request as the user would on its screen. */
    private void answer(boolean allow) {
        ShadowActivity.PermissionsRequest request = asker == null ? null : shadowOf(asker).getLastRequestedPermission();
        if (request == null) {
            System.out.println("no permission request");
            return;
        }
        int[] results = new int[request.requestedPermissions.length];
        if (allow) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        asker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        asker = null;
    }

    /**
     * Lets the host's time run for that long: the main looper's clock moves with it, and each alarm
     * fires when it falls due (the app sets them on the wall clock).
     */
    private void hostTime(long millis) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            if (alarm != null && alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                alarms.fireAlarm(alarm);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            hostPart();
        }
    }

    private void tapNotice(String title) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notice : shadowOf(manager).getAllNotifications()) {
            if (title.equals(notice.extras.getString(Notification.EXTRA_TITLE)) && notice.contentIntent != null) {
                notice.contentIntent.send();
                return;
            }
        }
        System.out.println("no such notice");
    }

    /** Starts the manifest's activity of that name with the KEY=VALUE string extra, as the system would. */
    private void openByName(String[] words) throws Exception {
        for (ActivityInfo activity : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            if (words.length > 1 && activity.name.endsWith("." + words[1])) {
                Intent intent = new Intent().setClassName(app, activity.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (words.length > 2) {
                    String[] extra = words[2].split("=", 2);
                    intent.putExtra(extra[0], extra.length > 1 ? extra[1] : "");
                }
                app.startActivity(intent);
                return;
            }
        }
        System.out.println("no such activity");
    }

    private Activity screen() {
        return screens.peekLast().get();
    }

    /** The showing dialog of the showing screen, or null. */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (shown.get(i).isShowing() && owner == screen()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The showing dialog, else the screen. */
    private View root() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : screen().getWindow().getDecorView();
    }

    /** The view with that id name, or the first one that shows that text. */
    private static View find(View view, String name) {
        if (view.getId() > 0x7f000000 && view.getResources().getResourceEntryName(view.getId()).equals(name)
                || view instanceof TextView && ((TextView) view).getText().toString().equals(name)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first view of that type that shows on the screen. */
    private static <T extends View> T shown(View view, Class<T> type) {
        if (type.isInstance(view) && view.getGlobalVisibleRect(new Rect())) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = shown(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A tap: on the list item that holds the view, else on the view or its first clickable parent. */
    private static void click(View view) {
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
            if (child.isClickable()) {
                child.performClick();
                return;
            }
        }
        view.performClick();
    }

    private void show(int n) throws Exception {
        System.out.println("== " + screen().getClass().getSimpleName());
        View root = root();
        if (root != screen().getWindow().getDecorView()) {
            System.out.println("-- dialog");
        }
        printTexts(root);
        if (ShadowToast.getLatestToast() != toast) {
            toast = ShadowToast.getLatestToast();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/screen-" + n + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() == null ? "" : "(" + text.getHint() + ")";
            if (!shown.isEmpty()) {
                System.out.println(shown + (view.getId() > 0x7f000000 ? " [" + view.getResources().getResourceEntryName(view.getId()) + "]" : ""));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
