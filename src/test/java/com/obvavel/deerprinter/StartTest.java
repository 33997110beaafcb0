/*
 * Checks under Robolectric that the App starts its three services in a fixed order, and that a
 * set-up IndexActivity, with no login made first, moves on to LoginActivity in a cleared task.
 */
package com.obvavel.deerprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;


import com.obvavel.deerprinter.activity.IndexActivity;
import com.obvavel.deerprinter.activity.LoginActivity;
import com.obvavel.deerprinter.service.DataQueryService;
import com.obvavel.deerprinter.service.EscPrintService;
import com.obvavel.deerprinter.service.QueryPrintTaskService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsServicesAndLauncherWithoutLoginOpensLogin() {
        App app = (App) RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        List<String> started = new ArrayList<>();
        // Each getNextStartedService call removes one intent from the shadow's queue, so the loop
        // ends at null after collecting every service start so far.
        for (Intent intent = shadowApp.getNextStartedService(); intent != null; intent = shadowApp.getNextStartedService()) {
            started.add(intent.getComponent().getClassName());
        }
        // A list comparison, so an extra start, a missing one or a different order all fail.
        assertEquals(List.of(EscPrintService.class.getName(), QueryPrintTaskService.class.getName(),
                DataQueryService.class.getName()), started);

        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // The redirect can follow background work, so the main looper is idled and polled for up
        // to 20 seconds rather than read once.
        Intent next = TestSupport.waitForStartedActivity(index);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
