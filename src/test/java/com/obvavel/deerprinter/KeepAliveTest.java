package com.obvavel.deerprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.obvavel.deerprinter.model.LoginHistory;
import com.obvavel.deerprinter.service.DataQueryService;
import com.obvavel.deerprinter.service.LoginHistoryService;
import com.obvavel.deerprinter.util.HttpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import server.ShopApiServer;

/** App's alarm wakes DataQueryService, which sends the keep-alive query and sets the next alarm. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

    @Test
    public void alarmFiresKeepAliveQueryAndNextAlarmTwoMinutesLater() throws Exception {
        ShopApiServer server = ShopApiServer.start(0, ShopApiServer.DEFAULT_DATA);
        try {
            System.setProperty("deerprinter.server", server.baseUrl());
            String phone = "13800000001";
            HttpUtil.get("https://shop-api.example/api/merchant//login/phone/code?phoneNums=" + phone);
            JSONObject answer = HttpUtil.post("https://shop-api.example/api/merchant//login/phone",
                    new JSONObject().fluentPut("phoneNums", phone).fluentPut("code", server.lastCode(phone)));
            LoginHistory login = new LoginHistory();
            login.setToken(answer.getJSONObject("data").getString("token"));
            login.setMobile(phone);
            LoginHistoryService.updateLoginInfo(login);

            Application app = RuntimeEnvironment.getApplication();
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            ShadowAlarmManager.ScheduledAlarm first = alarms.getNextScheduledAlarm();
            assertNull(alarms.peekNextScheduledAlarm());
            assertEquals(AlarmManager.RTC_WAKEUP, first.getType());
            assertEquals(DataQueryService.queryCommand, shadowOf(first.operation).getSavedIntent().getAction());

            Robolectric.buildService(DataQueryService.class).create();
            first.operation.send();
            TestSupport.waitFor(() -> server.lastKeepAliveTime() != null);
            assertTrue(server.lastKeepAliveTime(),
                    server.lastKeepAliveTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

            ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
            assertEquals(first.operation, next.operation);
            long gap = next.getTriggerAtMs() - first.getTriggerAtMs();
            assertTrue("gap " + gap, gap >= 120000 && gap < 125000);
        } finally {
            server.stop();
        }
    }
}
