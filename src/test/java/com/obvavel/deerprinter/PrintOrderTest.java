package com.obvavel.deerprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obvavel.deerprinter.activity.BluetoothListActivity;
import com.obvavel.deerprinter.activity.IndexActivity;
import com.obvavel.deerprinter.activity.SelStoreActivity;
import com.obvavel.deerprinter.service.EscPrintService;
import com.obvavel.deerprinter.service.JPushHuaweiService;
import com.obvavel.deerprinter.service.OrderPrintHistoryService;
import com.obvavel.deerprinter.service.QueryPrintTaskService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Set;

import server.ShopApiServer;

/** Printing orders of shop 101 on the fake Bluetooth printer: by hand from the list, and on push. */
@RunWith(RobolectricTestRunner.class)
public class PrintOrderTest {
    private static final String PHONE = "13800000001";
    private static final String SHOP = " 鹿鸣小馆";
    private ShopApiServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(EscPrintService.class).create();
    }

    @After
    public void tearDown() {
        // EscPrintService keeps its state in statics: leave the printer disconnected
        app.sendBroadcast(new Intent(EscPrintService.action_command)
                .putExtra(EscPrintService.actionCommandStr, EscPrintService.action_command_disconnect)
                .putExtra(EscPrintService.macAddressStr, FakePrinter.MAC));
        TestSupport.waitFor(() -> !EscPrintService.getIsOpen());
        server.stop();
    }

    @Test
    public void printButtonWithoutPrinterOffersListThenPrintsReceiptAndCountsIt() {
        Intent indexIntent = loginAndPickShop101();
        FakePrinter printer = new FakePrinter();
        TestSupport.grantHomePermissions();
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class, indexIntent).setup().get();
        RecyclerView orders = index.findViewById(R.id.layout_order_page_recyclerView);
        TestSupport.waitFor(() -> orders.getChildCount() > 0 && ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss(); // shown on opening: no printer connected

        View print = orders.getChildAt(0).findViewById(R.id.blue_print);
        print.performClick(); // order 10101
        TestSupport.waitFor(dialog::isShowing);
        assertEquals("蓝牙打印机未连接", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent list = TestSupport.waitForStartedActivity(index);
        assertEquals(BluetoothListActivity.class.getName(), list.getComponent().getClassName());
        printer.connect(list); // the task waited in the queue

        TestSupport.waitFor(() -> printer.receipt().contains("\u001dkE\u000510101")); // CODE39 of the id
        String receipt = printer.receipt();
        assertTrue(receipt.contains("#1" + SHOP));
        assertTrue(receipt.matches("(?s).*鱼香肉丝[^\n]*x2\n.*麻婆豆腐[^\n]*x1\n.*"));

        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(
                index.findViewById(R.id.fragment_index_swipLayout), "mListener");
        refresh.onRefresh();
        TestSupport.waitFor(() -> ((TextView) orders.getChildAt(0).findViewById(R.id.no_auto_print_count))
                .getText().toString().equals("1"));

        // With the printer lost, more than 30 taps wait in the queue without holding up the screen.
        printer.gone = true;
        TestSupport.waitFor(() -> !EscPrintService.getIsOpen());
        Thread screen = Thread.currentThread();
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(5000);
                screen.interrupt();
            } catch (InterruptedException e) {
                // the taps were taken in time
            }
        });
        watchdog.start();
        for (int i = 0; i < 31; i++) {
            print.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(watchdog.isAlive());
        watchdog.interrupt();
    }

    @Test
    public void pushWithPrintTaskPrintsEveryWaitingOrderAutomatically() {
        loginAndPickShop101();
        Robolectric.buildService(QueryPrintTaskService.class).create();
        FakePrinter printer = new FakePrinter();
        printer.connect(null);
        Intent push = new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").setPackage(app.getPackageName());

        app.sendBroadcast(new Intent(push).putExtra("cn.jpush.android.EXTRA", "{\"type\":\"notice\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> QueryPrintTaskService.queryTaskCommand.equals(i.getAction())));

        app.sendBroadcast(new Intent(push).putExtra("cn.jpush.android.EXTRA", "{\"hasPrintTask\":true}"));
        TestSupport.waitFor(() -> server.finishedOrderIds().size() == 2);
        assertEquals(Set.of(10101L, 10102L), Set.copyOf(server.finishedOrderIds()));
        String receipts = printer.receipt();
        assertTrue(receipts.matches("(?s).*#1" + SHOP + ".*\u001dkE\u000510101.*#2" + SHOP + ".*\u001dkE\u000510102.*"));
        for (long id : new long[] {10101L, 10102L}) {
            assertEquals(1L, OrderPrintHistoryService.query(id).getAutoCount());
            assertEquals(0L, OrderPrintHistoryService.query(id).getNoAutoCount());
        }
        assertEquals(2, OrderPrintHistoryService.query(Arrays.asList(10101L, 10102L, null)).size());

        server.addPrintTask(101, 10103);
        Robolectric.buildService(JPushHuaweiService.class, new Intent().putExtra("data", "{}")).create().startCommand(0, 1);
        TestSupport.waitFor(() -> server.finishedOrderIds().contains(10103L));
        assertEquals(1L, OrderPrintHistoryService.query(10103L).getAutoCount());
    }

    /** Logs in with the server's code as LoginActivity does, then picks shop 101 in SelStoreActivity. */
    private Intent loginAndPickShop101() {
        try {
            TestSupport.logIn(server, PHONE, 0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        SelStoreActivity select = Robolectric.buildActivity(SelStoreActivity.class).setup().get();
        ListView stores = select.findViewById(R.id.store_list_view);
        TestSupport.waitFor(() -> stores.getAdapter().getCount() == 2);
        stores.performItemClick(null, 0, 0); // 鹿鸣小馆 (101)
        return shadowOf(select).getNextStartedActivity();
    }
}
