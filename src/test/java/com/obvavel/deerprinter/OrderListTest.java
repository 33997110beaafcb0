/*
 * Robolectric tests of the order tabs in IndexActivity, run after starting a ShopApiServer,
 * logging in and granting the home permissions. The first test checks the tab labels, paged
 * loading of the 待备餐 list, a load-more that fails with a lapsed token, pull-to-refresh, expanding
 * a card's goods, switching to 配送中, and the menu button. The second recreates the activity, checks
 * that the list loads again, then destroys it and checks that no printer-status query is broadcast
 * afterwards. list and count find a tab's RecyclerView and read its adapter size.
 */
package com.obvavel.deerprinter;

import static com.obvavel.deerprinter.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.obvavel.deerprinter.activity.IndexActivity;
import com.obvavel.deerprinter.activity.SettingActivity;
import com.obvavel.deerprinter.model.LoginHistory;
import com.obvavel.deerprinter.service.EscPrintService;
import com.obvavel.deerprinter.service.LoginHistoryService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import server.ShopApiServer;

/** The order lists of OrderFragment inside IndexActivity, for shop 101. */
@RunWith(RobolectricTestRunner.class)
public class OrderListTest {
    private ShopApiServer server;

    @Before
    public void startServerAndLogIn() throws Exception {
        server = TestSupport.startServer();
        TestSupport.logIn(server, "13800000001", 101);
        TestSupport.grantHomePermissions();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void tabsPagesRefreshAndGoodsExpand() {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        TabLayout tabs = index.findViewById(R.id.fragment_index_first_tableLayout);
        assertEquals(4, tabs.getTabCount());
        String[] labels = {"待备餐", "配送中", "已取消", "所有"};
        for (int i = 0; i < 4; i++) {
            assertEquals(labels[i], ((TextView) tabs.getTabAt(i).getCustomView()).getText().toString());
        }
        RecyclerView waiting = list(index, 0);
        // The first page brings 10 waiting orders; a second page later brings the total to 13, so
        // page two holds 3.
        waitFor(() -> count(waiting) == 10);

        // A load-more that fails (the login has lapsed) leaves the next one at page 2.
        SwipeRefreshLayout swipe = index.findViewById(R.id.fragment_index_swipLayout);
        LoginHistory login = LoginHistoryService.getLoginInfo();
        String token = login.getToken();
        // The token is written back through LoginHistoryService, so the app's next request carries
        // the lapsed value and fails.
        login.setToken("lapsed");
        LoginHistoryService.updateLoginInfo(login);
        // Reaching the last of the 10 items triggers load-more; idling the main looper runs the
        // scroll and its layout.
        waiting.scrollToPosition(9);
        shadowOf(Looper.getMainLooper()).idle();
        // The refresh indicator dropping shows the failed request has finished before the token is
        // restored.
        waitFor(() -> !swipe.isRefreshing());
        login.setToken(token);
        LoginHistoryService.updateLoginInfo(login);
        // Going back to the top first lets the next scroll to 9 move to the end anew and trigger
        // another load.
        waiting.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle(); // lays the list out at the top
        waiting.scrollToPosition(9);
        waitFor(() -> count(waiting) == 13);

        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // A refresh goes back to page 1, so the count falls from 13 to 10 before paging is tried
        // again.
        waitFor(() -> count(waiting) == 10 && !swipe.isRefreshing());
        waiting.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle(); // lays the list out at the top
        waiting.scrollToPosition(9);
        waitFor(() -> count(waiting) == 13);

        waiting.scrollToPosition(0);
        // After scrolling to the top the cards are laid out asynchronously, so the test waits for
        // a first child.
        waitFor(() -> waiting.getChildCount() > 0);
        View card = waiting.getChildAt(0);
        TextView more = card.findViewById(R.id.goods_list_more);
        RecyclerView goods = card.findViewById(R.id.goods_list);
        assertEquals("展开", more.getText().toString());
        // The goods list has no items until the card is expanded.
        assertEquals(0, count(goods));
        more.performClick();
        waitFor(() -> goods.getChildCount() > 0);
        assertEquals("收起", more.getText().toString());
        // Every goods item is laid out as a child, so an expanded card shows all its goods at
        // once.
        assertEquals(goods.getAdapter().getItemCount(), goods.getChildCount());
        assertEquals(View.VISIBLE, card.findViewById(R.id.total_cost_layout).getVisibility());

        tabs.getTabAt(1).select();
        RecyclerView delivering = list(index, 1);
        // The 配送中 tab loads its own list, which holds two orders.
        waitFor(() -> count(delivering) == 2);

        index.findViewById(R.id.menu_button).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeComesBackAfterRotationAndStopsPollingOnceClosed() throws Exception {
        ActivityController<IndexActivity> home = Robolectric.buildActivity(IndexActivity.class).setup();
        home.recreate(); // as on rotation: the fragment manager makes the order list anew
        RecyclerView waiting = list(home.get(), 0);
        waitFor(() -> count(waiting) == 10);

        home.destroy();
        // Clearing the recorded broadcasts after destroy means only those sent once the screen is
        // closed are checked.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearBroadcastIntents();
        Thread.sleep(6000); // the printer state is polled every 5 s
        // Idling delivers anything posted to the main looper during the sleep before the
        // broadcasts are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> EscPrintService.query_status_command.equals(i.getAction())));
    }

    /** The list of tab i; the pager adds its pages in position order and keeps the neighbours. */
    private static RecyclerView list(IndexActivity index, int i) {
        ViewGroup pager = index.findViewById(R.id.fragment_index_viewPage);
        // Child i of the pager is the page of tab i, because pages are added in position order.
        return pager.getChildAt(i).findViewById(R.id.layout_order_page_recyclerView);
    }

    private static int count(RecyclerView list) {
        // The adapter's item count includes items not yet laid out on screen.
        return list.getAdapter().getItemCount();
    }
}
