/*
 * After login the app has scheduled exactly one RTC_WAKEUP alarm whose PendingIntent carries
 * DataQueryService.queryCommand. The test fires that alarm with the service created, waits until
 * the server records a keep-alive time, then checks that the service rescheduled the same
 * PendingIntent about two minutes after the first trigger.
 */
package com.obvavel.deerprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.obvavel.deerprinter.service.DataQueryService;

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
        ShopApiServer server = TestSupport.startServer();
        try {
            TestSupport.logIn(server, "13800000001", 101);

            Application app = RuntimeEnvironment.getApplication();
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            ShadowAlarmManager.ScheduledAlarm first = alarms.getNextScheduledAlarm();
            // getNextScheduledAlarm removed the first alarm from the shadow's list, so an empty
            // peek proves login set only one.
            assertNull(alarms.peekNextScheduledAlarm());
            assertEquals(AlarmManager.RTC_WAKEUP, first.getType());
            assertEquals(DataQueryService.queryCommand, shadowOf(first.operation).getSavedIntent().getAction());

            // The service must exist before the alarm fires, so that it is there to handle the
            // alarm's intent.
            Robolectric.buildService(DataQueryService.class).create();
            first.operation.send();
            TestSupport.waitFor(() -> server.lastKeepAliveTime() != null);
            assertTrue(server.lastKeepAliveTime(),
                    server.lastKeepAliveTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

            ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
            assertEquals(first.operation, next.operation);
            long gap = next.getTriggerAtMs() - first.getTriggerAtMs();
            // 120000 ms is two minutes; the upper bound of 125000 leaves 5 s for the time that
            // passes between the two schedulings.
            assertTrue("gap " + gap, gap >= 120000 && gap < 125000);
        } finally {
            server.stop();
        }
    }
}
