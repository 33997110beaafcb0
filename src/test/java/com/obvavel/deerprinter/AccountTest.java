/*
 * Drives the login, shop choice, settings, logout and feedback screens under Robolectric against a
 * ShopApiServer, started fresh before each test and stopped after it. Each test works the views by
 * id and waits for the background HTTP work with TestSupport.waitFor. It then checks toasts,
 * started activities, the saved LoginHistory row, the "jpush" preferences and the server's own
 * record of codes, tokens and suggestions. TestSupport.logIn prepares a logged-in account with the
 * shop id it is given: 0 in the shop-list test, where the shop is then chosen on screen.
 */
package com.obvavel.deerprinter;

import static com.obvavel.deerprinter.TestSupport.waitFor;
import static com.obvavel.deerprinter.TestSupport.waitForStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.obvavel.deerprinter.activity.AgreementActivity;
import com.obvavel.deerprinter.activity.IndexActivity;
import com.obvavel.deerprinter.activity.LoginActivity;
import com.obvavel.deerprinter.activity.SelStoreActivity;
import com.obvavel.deerprinter.activity.SettingActivity;
import com.obvavel.deerprinter.activity.SuggestActivity;
import com.obvavel.deerprinter.model.LoginHistory;
import com.obvavel.deerprinter.service.LoginHistoryService;
import com.obvavel.deerprinter.util.HttpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.plugins.RxJavaPlugins;
import okhttp3.Request;
import okhttp3.Response;
import server.ShopApiServer;

/** Login, shop choice, settings and feedback, through the app's screens against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * An account the server knows. The tests treat 13900000000 as unregistered and give
     * 13800000002 a single shop, 201; this number has two, 101 and 102.
     */
    private static final String PHONE = "13800000001";
    private ShopApiServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void codeButtonCountsDownForKnownNumberAndShowsServerRefusalForUnknown() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Button code = login.findViewById(R.id.cb_checkbox);
        // For an unregistered number, the button disables as soon as it is clicked. Once the
        // server refuses, the refusal shows as a toast prefixed "网络错误:", the button comes back
        // enabled with its first label, and no code is recorded.
        type(login, R.id.et_userName, "13900000000");
        code.performClick();
        assertFalse(code.isEnabled());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("网络错误:手机号未注册", ShadowToast.getTextOfLatestToast());
        assertTrue(code.isEnabled());
        assertEquals("获取验证码", code.getText().toString());
        assertNull(server.lastCode("13900000000"));

        type(login, R.id.et_userName, PHONE);
        code.performClick();
        // For the known number the countdown runs down to "已发送(0秒)", and the button is still
        // disabled at that point.
        waitFor(() -> code.getText().toString().equals("已发送(0秒)"));
        assertFalse(code.isEnabled());
        assertNotNull(server.lastCode(PHONE));
    }

    @Test
    public void loginNeedsAgreementRefusesWrongCodeAndSavesTokenOnGoodCode() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Button loginButton = login.findViewById(R.id.btn_login);
        type(login, R.id.et_userName, PHONE);
        login.findViewById(R.id.cb_checkbox).performClick();
        // The server recording a code shows that the request has finished.
        waitFor(() -> server.lastCode(PHONE) != null);

        type(login, R.id.et_password, server.lastCode(PHONE));
        loginButton.performClick();
        // Checked right after the click, without waiting: the agreement check comes before any
        // request.
        assertEquals("请先阅读并同意隐私政策", ShadowToast.getTextOfLatestToast());

        ((CheckBox) login.findViewById(R.id.agree)).setChecked(true);
        // Appending "9" makes the code wrong while the number stays valid.
        type(login, R.id.et_password, server.lastCode(PHONE) + "9");
        loginButton.performClick();
        waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(loginButton.isEnabled());
        // A refused login saves no LoginHistory row, opens no screen and leaves the button usable.
        assertNull(LoginHistoryService.getLoginInfo());
        assertNull(shadowOf(login).getNextStartedActivity());

        type(login, R.id.et_password, server.lastCode(PHONE));
        loginButton.performClick();
        assertEquals(SelStoreActivity.class.getName(), waitForStartedActivity(login).getComponent().getClassName());
        LoginHistory saved = LoginHistoryService.getLoginInfo();
        assertEquals(PHONE, saved.getMobile());
        // The saved token has to pass the server's info endpoint; being non-null is not enough.
        assertTrue(tokenWorks(saved.getToken()));
        assertTrue(login.isFinishing());
    }

    @Test
    public void agreementLinkOpensAgreement() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.agree_view).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(AgreementActivity.class.getName(), next.getComponent().getClassName());
        // The agreement screen has to stay open once it is created.
        assertFalse(Robolectric.buildActivity(AgreementActivity.class, next).setup().get().isFinishing());
    }

    /** No IndexActivity lives in this class: its receiver would end the test JVM. */
    @Test
    public void backOnLoginBroadcastsAppExitToOwnPackage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A back press needs both the down and the up event.
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The app_exit broadcast has to be limited to the app's own package, not just sent with
        // the right action.
        assertTrue(sent.stream().anyMatch(i -> IndexActivity.app_exit.equals(i.getAction())
                && app.getPackageName().equals(i.getPackage())));
    }

    @Test
    public void shopListPicksChosenShopOrTheOnlyOne() throws Exception {
        TestSupport.logIn(server, PHONE, 0);
        SelStoreActivity sel = Robolectric.buildActivity(SelStoreActivity.class).setup().get();
        ListView list = sel.findViewById(R.id.store_list_view);
        // With two shops and none chosen, the list shows both in order and nothing starts until a
        // row is tapped.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("鹿鸣小馆", ((TextView) list.getChildAt(0).findViewById(R.id.store_item_name)).getText().toString());
        assertEquals("鹿鸣二店", ((TextView) list.getChildAt(1).findViewById(R.id.store_item_name)).getText().toString());
        assertNull(shadowOf(sel).getNextStartedActivity());

        // Tapping the second row chooses shop 102.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertOpensIndexWithShop(sel, 102);

        // For an account with a single shop, the screen opens IndexActivity with that shop without
        // any tap.
        TestSupport.logIn(server, "13800000002", 0);
        SelStoreActivity only = Robolectric.buildActivity(SelStoreActivity.class).setup().get();
        assertOpensIndexWithShop(only, 201);
    }

    @Test
    public void settingsShowAccountAndLogoutEndsTheLogin() throws Exception {
        TestSupport.logIn(server, PHONE, 101);
        String token = LoginHistoryService.getLoginInfo().getToken();
        // The alias is seeded here so that logout clearing it can be seen.
        jpush().edit().putString("alias", "101").commit();
        List<Throwable> crashes = new CopyOnWriteArrayList<>(); // errors that would end the app
        // RxJava errors that no subscriber handles go to this handler instead of being thrown. The
        // test then asserts that none arose when the screen was destroyed before the answer
        // arrived.
        RxJavaPlugins.setErrorHandler(crashes::add);
        try {
            synchronized (server) { // holds the shop's answer until the first settings screen is closed
                Robolectric.buildActivity(SettingActivity.class).setup().destroy();
            }
            Thread.sleep(1000); // the answer comes
            // idle runs the main-thread tasks posted once the late answer is delivered, so an
            // error in them lands in crashes before the assertion.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of(), crashes);
        } finally {
            // Restores the default error handler so later tests are unaffected.
            RxJavaPlugins.reset();
        }
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView phone = setting.findViewById(R.id.phone_num);
        TextView shop = setting.findViewById(R.id.shop_name);
        // A new settings screen fills in the phone and the shop name from the server's answers.
        waitFor(() -> PHONE.equals(phone.getText().toString()) && "鹿鸣小馆".equals(shop.getText().toString()));

        setting.findViewById(R.id.help).performClick();
        assertEquals(SuggestActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        setting.findViewById(R.id.logout).performClick();
        Intent next = waitForStartedActivity(setting);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK removes the logged-in screens, so back cannot return to them.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(LoginHistoryService.getLoginInfo());
        assertNull(jpush().getString("alias", null));
        // Logout also ends the token on the server, shown by the info endpoint refusing it.
        assertFalse(tokenWorks(token));
    }

    @Test
    public void feedbackReachesServerButBlankIsRefused() throws Exception {
        TestSupport.logIn(server, PHONE, 101);
        SuggestActivity suggest = Robolectric.buildActivity(SuggestActivity.class).setup().get();
        // Input of only spaces counts as blank: it is refused on the device with a toast and
        // nothing is sent.
        type(suggest, R.id.suggest_text, "  ");
        suggest.findViewById(R.id.submit).performClick();
        assertEquals("输入不可为空", ShadowToast.getTextOfLatestToast());

        type(suggest, R.id.suggest_text, "打印机常断开");
        suggest.findViewById(R.id.submit).performClick();
        waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        // The server received exactly one suggestion, the non-blank one, and the field was then
        // cleared.
        assertEquals(List.of("打印机常断开"), server.suggestions());
        assertEquals("", ((TextView) suggest.findViewById(R.id.suggest_text)).getText().toString());
    }

    /**
     * Choosing a shop has to open IndexActivity, save the shop id in the login row and set the
     * jpush alias to the id as text.
     */
    private void assertOpensIndexWithShop(Activity sel, long shopId) {
        Intent next = waitForStartedActivity(sel);
        assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(shopId, LoginHistoryService.getLoginInfo().getShopId());
        assertEquals(String.valueOf(shopId), jpush().getString("alias", null));
    }

    private SharedPreferences jpush() {
        // Mode 0 is MODE_PRIVATE.
        return app.getSharedPreferences("jpush", 0);
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Calls /api/merchant/info with the token header and is true only when the JSON resultCode is
     * 200. Any exception fails the test instead of counting as a refused token.
     */
    private boolean tokenWorks(String token) {
        Request request = new Request.Builder().url(server.baseUrl() + "/api/merchant/info").header("token", token).build();
        try (Response response = HttpUtil.getClient().newCall(request).execute()) {
            return JSONObject.parseObject(response.body().string()).getIntValue("resultCode") == 200;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
