/*
 * Shows the shop's orders in four swipeable pages, one per label in orderStatus, each holding a
 * RecyclerView with its own adapter; a tab strip and one shared pull-to-refresh layout stay in
 * step with the pager. Loads run on a new thread through OriginalOrderService and deliver on the
 * main thread. refreshData replaces a list with page 1, while addData appends the next page when
 * the last row scrolls into view, using per-status page numbers and an in-flight flag. It also
 * listens for printer status broadcasts and, after queryPrinterStatus, offers a dialog leading to
 * BluetoothListActivity.
 */
package com.obvavel.deerprinter.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;
import com.obvavel.deerprinter.App;
import com.obvavel.deerprinter.R;
import com.obvavel.deerprinter.activity.BluetoothListActivity;
import com.obvavel.deerprinter.activity.IndexActivity;
import com.obvavel.deerprinter.adapter.OrderRecycleViewAdapter;
import com.obvavel.deerprinter.custom.NoScrollViewPager;
import com.obvavel.deerprinter.layouts.NoClashSwipeRefreshLayout;
import com.obvavel.deerprinter.model.PrintTask;
import com.obvavel.deerprinter.model.vo.OrderVo;
import com.obvavel.deerprinter.service.EscPrintService;
import com.obvavel.deerprinter.service.LoginHistoryService;
import com.obvavel.deerprinter.service.OriginalOrderService;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 订单
 */
public class OrderFragment extends Fragment {
    private View rootView;
    private TabLayout tabLayout;
    private NoClashSwipeRefreshLayout swipeRefreshLayout;
    private NoScrollViewPager viewPager;
    /**
     * Position i in the pager and in the tab strip maps to orderStatus.get(i). Each label also
     * keys every per-status map below and is turned into a numeric status by
     * OriginalOrderService.translateStatusName.
     */
    private List<String> orderStatus = Arrays.asList("待备餐", "配送中","已取消","所有");
    /**
     * One adapter per status label, all created in initFields.
     */
    private Map<String, OrderRecycleViewAdapter> orderRecycleViewAdapters = new HashMap<>();
    /**
     * True while addData has a load in flight for that status; a missing entry counts as false. It
     * is set under a lock in addData and cleared in onError or onComplete.
     */
    private final Map<String, Boolean> status2Adding = new ConcurrentHashMap<>();
    /**
     * True once a status has been refreshed; onPageSelected refreshes only pages without a true
     * entry.
     */
    private final Map<String, Boolean> status2Inited = new ConcurrentHashMap<>();
    private List<RecyclerView> recyclerViews = new ArrayList<>();
    /**
     * Last page loaded per status; a missing entry is treated as 1 and stored on first read.
     */
    private Map<String, Integer> status2NowPageNo = new HashMap<>();
    /**
     * Status of the page on screen; it starts equal to orderStatus.get(0) because the pager starts
     * at item 0.
     */
    private String nowOrderStatus = "待备餐";
    private int pageSize = 10;
    /**
     * Set only by the one-argument constructor; when it is null, resetRefreshTips does nothing.
     */
    private IndexActivity indexActivity;
    private AlertDialog blueDialog;

    /** For the fragment manager, which recreates the fragment this way after a rotation or restore. */
    public OrderFragment(){
    }

    public OrderFragment(IndexActivity activity){
        this.indexActivity = activity;

    }

    /**
     * Stores 1 the first time a status is read, so callers never unbox a null.
     */
    private int getNowPageNo(String orderStatus) {
        if (status2NowPageNo.get(orderStatus) == null) {
            status2NowPageNo.put(orderStatus, 1);
        }
        return status2NowPageNo.get(orderStatus);
    }

    /**
     * Reads through getNowPageNo, so a status never seen before goes from 1 to 2.
     */
    private void incNowPageNo(String orderStatus) {
        int pageNo = getNowPageNo(orderStatus);
        status2NowPageNo.put(orderStatus, ++pageNo);
    }

    /**
     * Never goes below 1: page 3 becomes 2, and page 1 stays 1 because the decremented 0 is
     * replaced by 1.
     */
    private void decNowPageNo(String orderStatus) {
        int pageNo = getNowPageNo(orderStatus);
        pageNo = ((--pageNo) < 1 ? 1 : pageNo);
        status2NowPageNo.put(orderStatus, pageNo);
    }

    /**
     * Status 0 is widened to the list 2, 3, 4, 5; any other value is sent as a one-element list.
     * The shop id comes from the stored login info.
     */
    private List<OrderVo> getOrderVos(int status, int pageNo, int pageSize) throws Exception {
        List<Integer> statuses = new ArrayList<>();
        if(status == 0) {
            statuses.addAll(Arrays.asList(2,3,4,5));
        } else {
            statuses.add(status);
        }
        return OriginalOrderService.page(LoginHistoryService.getLoginInfo().getShopId(), statuses, pageNo, pageSize);
    }

    /**
     * Enables IndexActivity's refresh tip when the visible status has no adapter or no rows, and
     * disables it otherwise.
     */
    private void resetRefreshTips() {
        OrderRecycleViewAdapter adapter = orderRecycleViewAdapters.get(nowOrderStatus);
        if(indexActivity != null) {
            indexActivity.refreshTipEnable(adapter == null || adapter.getItemCount() == 0);
        }
    }

    private void addData() {
        // The status is captured now, so the result still goes to the list that asked for it if
        // the user swipes to another page during the load.
        final String innerStatus = nowOrderStatus;
        // Double-checked flag: the unlocked test skips the lock in the common busy case, and the
        // repeat test inside synchronized lets only one caller set it to true; every other caller
        // returns without loading.
        if (status2Adding.get(innerStatus) == null || status2Adding.get(innerStatus).equals(false)) {
            synchronized (status2Adding)  {
                if (status2Adding.get(innerStatus)==null||status2Adding.get(innerStatus).equals(false)) {
                    status2Adding.put(innerStatus, true);
                }else {
                    return;
                }
            }
        }else {
            return;
        }
        Observable.create(new ObservableOnSubscribe<List<OrderVo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<OrderVo>> e) throws Exception {
                try {
                    // onSubscribe has already stepped the counter to the page to load.
                    e.onNext(getOrderVos(OriginalOrderService.translateStatusName(innerStatus), getNowPageNo(innerStatus), pageSize));
                    e.onComplete();
                } catch (Exception e2) {
                    // Rethrowing lets Observable.create pass the exception to onError.
                    throw e2;
                }
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<OrderVo>>() {
                    // Starts empty, so onComplete always has a list to read.
                    private List<OrderVo> orderVos = new ArrayList<>();

                    @Override
                    public void onSubscribe(Disposable d) {
                        // addData is called from the scroll listener on the main thread, so this
                        // runs there before the background subscribe reads the page number. Right
                        // after a refresh, the count steps from 1 to 2 and page 2 is requested.
                        incNowPageNo(innerStatus);
                        swipeRefreshLayout.setRefreshing(true);
                    }

                    @Override
                    public void onNext(List<OrderVo> value) {
                        orderVos = value;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Rolls the page number back and clears the busy flag, so the next scroll
                        // to the bottom asks for the same page again.
                        decNowPageNo(innerStatus);
                        e.printStackTrace();
                        swipeRefreshLayout.setRefreshing(false);
                        status2Adding.put(innerStatus, false);
                    }

                    @Override
                    public void onComplete() {
                        if (orderRecycleViewAdapters.containsKey(innerStatus)) {
                            orderRecycleViewAdapters.get(innerStatus)
                                    .uiAddData(orderVos);
                        }
                        swipeRefreshLayout.setRefreshing(false);
                        status2Adding.put(innerStatus, false);
                        // An empty page means there is no more data, and a toast says so.
                        if (orderVos.size() == 0) {
                            Toast.makeText(getContext(), "没有更多数据了", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Reloads page 1 for the visible status and replaces its list. It marks the status as
     * initialised before loading, so reselecting that page later never reloads it, whatever the
     * outcome. Unlike addData, it has no in-flight guard.
     */
    private void refreshData() {
        // Called before the load and again at its end, so the refresh tip matches the list while
        // loading and afterwards.
        resetRefreshTips();
        final String innerStatus = nowOrderStatus;
        status2Inited.put(nowOrderStatus,true);
        Observable.create(new ObservableOnSubscribe<List<OrderVo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<OrderVo>> e) throws Exception {
                e.onNext(getOrderVos(OriginalOrderService.translateStatusName(innerStatus), 1, pageSize));
                e.onComplete();
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<OrderVo>>() {
                    private List<OrderVo> orderVos = new ArrayList<>();

                    @Override
                    public void onSubscribe(Disposable d) {
                        swipeRefreshLayout.setRefreshing(true);
                    }

                    @Override
                    public void onNext(List<OrderVo> value) {
                        orderVos = value;
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        swipeRefreshLayout.setRefreshing(false);
                        // On failure the old list is kept; only the spinner and the tip are reset.
                        resetRefreshTips();
                    }

                    @Override
                    public void onComplete() {
                        if (orderRecycleViewAdapters.containsKey(innerStatus)) {
                            orderRecycleViewAdapters.get(innerStatus)
                                    .uiRefreshData(orderVos);
                        }
                        // The list holds page 1 again, so the next page to load is 2.
                        status2NowPageNo.put(innerStatus, 1);
                        swipeRefreshLayout.setRefreshing(false);
                        resetRefreshTips();
                    }
                });
    }

    private void initListener() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.i("----------", "--------");
            }

            @Override
            public void onPageSelected(int position) {
                // Restyles the tabs first, then switches the current status and refreshes the page
                // only if it has never been refreshed.
                changeTabLayout(position);
                nowOrderStatus = orderStatus.get(position);
                // Covers both a missing entry and an explicit false.
                if (Boolean.FALSE.equals(status2Inited.get(nowOrderStatus)) || status2Inited.get(nowOrderStatus) == null) {
                    refreshData();
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A tap on a tab moves the pager, whose onPageSelected then updates nowOrderStatus
                // and the underline.
                viewPager.setCurrentItem(tabLayout.getSelectedTabPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // One listener per page list, each with its own lastItem.
        for (RecyclerView item : recyclerViews) {
            item.addOnScrollListener(new RecyclerView.OnScrollListener() {
                int lastItem = 0;
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    lastItem = ((LinearLayoutManager) recyclerView
                            .getLayoutManager())
                            .findLastVisibleItemPosition();
                    Log.i("OrderRecyclerView", lastItem + "---------");
                    // Loads more once the last visible position is the final row; for example,
                    // with 10 rows, position 9. onScrolled keeps firing at the bottom, so the busy
                    // flag in addData prevents duplicate loads.
                    if (((OrderRecycleViewAdapter) recyclerView.getAdapter())
                            .getItemCount() == lastItem + 1) {
                        addData();
                    }

                }
            });
        }
    }

    /**
     * Builds one page per status: it inflates layout_order_page, attaches a LinearLayoutManager
     * and a new adapter, and adds a tab with a centred, single-line, 18dp TextView title. It must
     * run before initListener and refreshData, which use the lists, adapters and layouts found
     * here.
     */
    private void initFields() {
        tabLayout = rootView.findViewById(R.id
                .fragment_index_first_tableLayout);
        swipeRefreshLayout = rootView.findViewById(R.id.fragment_index_swipLayout);
        viewPager = rootView.findViewById(R.id.fragment_index_viewPage);
        LayoutInflater inflater = getLayoutInflater();
        List<View> views = new ArrayList<>();
        for(int i = 0;i < orderStatus.size();i++){
            // Inflated with no parent; the pager adapter attaches it when the page is shown.
            View view = inflater.inflate(R.layout.layout_order_page, null);
            RecyclerView recyclerView = view.findViewById(R.id.layout_order_page_recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            OrderRecycleViewAdapter adapter = new OrderRecycleViewAdapter();
            orderRecycleViewAdapters.put(orderStatus.get(i),adapter);
            recyclerView.setAdapter(adapter);
            views.add(view);
            recyclerViews.add(recyclerView);
            TabItem tabItem = new TabItem(getContext());
            tabLayout.addView(tabItem);
            TextView textView = new TextView(rootView.getContext());
            textView.setText(orderStatus.get(i));
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            textView.setSingleLine();
            // Uses the tab created by adding the TabItem just above.
            tabLayout.getTabAt(i).setCustomView(textView);
        }
        // All four page views stay in memory; destroyItem only detaches one from the pager, and
        // instantiateItem re-adds the same object.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            /**
             * 初始化position位置的界面
             *
             * @param container ：ViewPager
             * @param position：滑动条目的位置
             */
            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                //将要显示的视图加入ViewPager
                container.addView(views.get(position));
                //返回一个和该视图相关的object
                return views.get(position);
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView(views.get(position));
            }
        });
        viewPager.setCurrentItem(0);
        // Called directly so the first tab is underlined from the start.
        changeTabLayout(0);
        // Built once and kept hidden; printerStatusReceiver sets its message and shows it. Its
        // only button opens BluetoothListActivity.
        blueDialog = new AlertDialog.Builder(getContext())
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getContext(), BluetoothListActivity.class);
                        getContext().startActivity(intent);
                    }
                }).create();
        blueDialog.hide();
    }

    /**
     * setFlags replaces all paint flags, so the selected title is set to underline only and then
     * gets anti-aliasing back. Every other title gets the fixed flag value 1281.
     */
    private void changeTabLayout(int position) {
        for (int j = 0; j < tabLayout.getTabCount(); j++) {
            TextView title = (TextView) tabLayout.getTabAt(j).getCustomView();
            if (position == j) {
                title.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                title.getPaint().setAntiAlias(true);
            } else {
                title.getPaint().setFlags(1281);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflated without attaching; the fragment manager adds the returned view.
        rootView = inflater.inflate(R.layout.order_fragment, container, false);
        initFields();
        initListener();
        initReceiver();
        // Order matters: fields, then listeners, then the receiver, so the first refresh finds its
        // adapter and the printer status reply finds a registered receiver.
        refreshData();
        queryPrinterStatus();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initReceiver.
        getContext().unregisterReceiver(printerStatusReceiver);
    }


    /**
     * Sends an action_command broadcast with the print command and a PrintTask as JSON, with its
     * auto flag set to false.
     */
    public static void sendPrintBroadcast(Context context, OrderVo orderVo) {
        Intent intent = new Intent(EscPrintService.action_command);
        intent.putExtra(EscPrintService.actionCommandStr, EscPrintService.action_command_print);
        PrintTask printTask = new PrintTask();
        printTask.setOrderVo(orderVo);
        printTask.setAuto(false);
        intent.putExtra(EscPrintService.printTaskStr, JSON.toJSON(printTask).toString());
        context.sendBroadcast(intent);
    }

    /**
     * Set by queryPrinterStatus. The next status answer then offers the printer list through
     * blueDialog when no printer is connected; the periodic polls of IndexActivity do not.
     */
    private static volatile boolean printerStatusQueried = false;

    private BroadcastReceiver printerStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Answers that arrive while no query is pending are ignored. Clearing the flag on the
            // first answer means one query shows the dialog at most once.
            if (!printerStatusQueried) {
                return;
            }
            printerStatusQueried = false;
            int connectStatus = intent.getIntExtra(EscPrintService.connectStatusStr, -1);
            // Any status other than connected shows the dialog, with a message built from
            // translateConnectStatus.
            if (connectStatus != EscPrintService.connect_status_connected) {
                blueDialog.setMessage("蓝牙打印机" + EscPrintService.translateConnectStatus(connectStatus));
                blueDialog.show();
            }
        }
    };

    private void initReceiver() {
        // Not exported, so broadcasts from other apps do not reach this receiver.
        ContextCompat.registerReceiver(getContext(), printerStatusReceiver,
                new IntentFilter(EscPrintService.connect_status_change), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public static void queryPrinterStatus() {
        // Set before sending, so even an immediate reply finds the flag raised. The flag is static
        // and shared by every fragment instance.
        printerStatusQueried = true;
        App.getContext().sendBroadcast(new Intent(EscPrintService.query_status_command));
    }
}
