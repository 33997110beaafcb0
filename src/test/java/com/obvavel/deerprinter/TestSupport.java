package com.obvavel.deerprinter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.obvavel.deerprinter.model.LoginHistory;
import com.obvavel.deerprinter.service.LoginHistoryService;
import com.obvavel.deerprinter.util.HttpUtil;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import server.ShopApiServer;

/**
 * Runs the main looper while the app's background work (RxJava threads, HTTP calls) finishes;
 * starts the shop API stand-in and logs in against it.
 */
public final class TestSupport {

    /** The shop API stand-in on a free port of 127.0.0.1, with the app pointed at it. */
    public static ShopApiServer startServer() throws IOException {
        ShopApiServer server = ShopApiServer.start(0, ShopApiServer.DEFAULT_DATA);
        System.setProperty("deerprinter.server", server.baseUrl());
        return server;
    }

    /** Logs in with the code that the server issued and saves the login as LoginActivity does. */
    public static void logIn(ShopApiServer server, String phone, long shopId) throws Exception {
        HttpUtil.checkResult(HttpUtil.get(server.baseUrl() + "/api/merchant//login/phone/code?phoneNums=" + phone));
        JSONObject answer = HttpUtil.post(server.baseUrl() + "/api/merchant//login/phone",
                new JSONObject().fluentPut("phoneNums", phone).fluentPut("code", server.lastCode(phone)));
        LoginHistory login = new LoginHistory();
        login.setMobile(phone);
        login.setShopId(shopId);
        login.setToken(answer.getJSONObject("data").getString("token"));
        LoginHistoryService.updateLoginInfo(login);
    }

    /** Grants what IndexActivity asks for, so that its permission dialog stays away. */
    public static void grantHomePermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Intent waitForStartedActivity(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}
