package com.obvavel.deerprinter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import server.ShopApiServer;

/**
 * Starts the app under Robolectric, its host: the shop API stand-in on 127.0.0.1 (port from
 * PORT, 18080 by default), App, then the manifest's launcher activity, resumed. Each screen's
 * texts are printed and the screen is saved as target/screen-N.png. Lines on standard input act
 * as the user: "type VIEW_ID TEXT", "click VIEW_ID" or "click SHOWN_TEXT", "back"; the end of
 * input ends the run.
 * Not part of the test run: build/start.sh runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ShopApiServer server = ShopApiServer.start(Integer.getInteger("port", 18080), ShopApiServer.DEFAULT_DATA);
        System.setProperty("deerprinter.server", server.baseUrl());
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        Activity screen = open(launch);
        show(screen, 0);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (int n = 1; ; n++) {
            screen = settle(screen);
            show(screen, n);
            System.out.println("> type VIEW_ID TEXT | click VIEW_ID | click SHOWN_TEXT | back");
            String line = input.readLine();
            if (line == null) {
                break;
            }
            String[] words = line.trim().split(" ", 3);
            if (words[0].equals("back")) {
                screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                continue;
            }
            View view = words.length < 2 ? null : find(root(screen), words[1]);
            if (view == null) {
                System.out.println("no such view");
            } else if (words[0].equals("type") && view instanceof EditText) {
                ((EditText) view).setText(words.length > 2 ? words[2] : "");
            } else if (words[0].equals("click")) {
                click(view);
            }
        }
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lets background work end, then follows the activities that the screen starts. */
    private static Activity settle(Activity screen) throws Exception {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                screen = open(next);
                i = 0;
            }
        }
        return screen;
    }

    /** The showing dialog, else the screen. */
    private static View root(Activity screen) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : screen.getWindow().getDecorView();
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

    private static void show(Activity screen, int n) throws Exception {
        System.out.println("== " + screen.getClass().getSimpleName());
        View root = root(screen);
        if (root != screen.getWindow().getDecorView()) {
            System.out.println("-- dialog");
        }
        printTexts(root);
        if (ShadowToast.getLatestToast() != null) {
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
