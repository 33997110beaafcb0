/*
 * Hosts the order screen. onCreate inflates the layout, wires the status, settings and suggestion
 * buttons, puts an OrderFragment in the main container and registers two receivers that accept
 * only this app's broadcasts. onResume checks on a background thread whether a saved login with a
 * valid token exists. Without one it restarts the task at LoginActivity; otherwise it asks for any
 * missing permissions and schedules a status query broadcast every five seconds on a single-thread
 * executor. Status broadcasts recolour and relabel the Bluetooth button, and an app_exit broadcast
 * ends the process.
 */
package com.obvavel.deerprinter.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obvavel.deerprinter.R;
import com.obvavel.deerprinter.fragment.OrderFragment;
import com.obvavel.deerprinter.model.LoginHistory;
import com.obvavel.deerprinter.service.EscPrintService;
import com.obvavel.deerprinter.service.LoginHistoryService;
import com.obvavel.deerprinter.util.PermissiomUtil;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class IndexActivity extends AppCompatActivity {

    /**
     * Created in onCreate and shown by requestPermissions when the post-login check finds a
     * permission missing. onDestroy dismisses it so its window does not outlive the activity.
     */
    private AlertDialog permissionDialog;
    private LinearLayout orderFragmentLayout;
    private Button blueStatusButton;
    /**
     * A single worker thread runs every periodic sendQueryConnect task scheduled by onCreate and
     * onResume. onDestroy shuts it down.
     */
    private ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);
    /** Login checks still running; once destroyed, none may schedule on the shut-down executor. */
    private final CompositeDisposable loginChecks = new CompositeDisposable();
    private FrameLayout refreshTip;
    private Button menuButton;
    private Button suggestButton;
    private boolean menuUnfold = false;
    /**
     * Action of the app-wide exit broadcast. LoginActivity sends it, and appExitReceiver reacts by
     * ending the process.
     */
    public static final String app_exit = "app_exit";

    /**
     * Base runtime permissions. needRequestPermissions and requestPermissionsProc both start from
     * this array and add the storage permissions on API 23 and later.
     */
    private String[] permissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Returns true when at least one permission in the combined set is not yet granted. The
     * HashSet drops the entries added twice below, so fine location and phone state are checked
     * once. On a pre-23 device only the four array entries are checked. Denied names are collected
     * in per, but only whether per is empty decides the result.
     */
    private boolean needRequestPermissions() {
        boolean need = false;
        Set<String> permissSet = new HashSet<>();
        permissSet.addAll(Arrays.asList(permissions));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissSet.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissSet.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissSet.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissSet.add(Manifest.permission.READ_PHONE_STATE);
        }

        List<String> per = new ArrayList<>();
        for (String p : permissSet) {
            if (ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED) {
                // 已经授权
            } else {
                per.add(p);
            }
        }

        if (per.size() > 0) {
            need = true;
        }

        return need;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_index);
        this.initFields();
        // The fragment receives this activity directly. The transaction is committed
        // asynchronously, so the fragment attaches after onCreate returns.
        replaceFragment(new OrderFragment(this));

        IntentFilter filter = new IntentFilter();
        filter.addAction(EscPrintService.connect_status_change);
        // RECEIVER_NOT_EXPORTED limits both receivers to broadcasts sent from within this app.
        ContextCompat.registerReceiver(this, connectChangeReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter exitFilter = new IntentFilter();
        exitFilter.addAction(app_exit);
        ContextCompat.registerReceiver(this, appExitReceiver, exitFilter, ContextCompat.RECEIVER_NOT_EXPORTED);


        // Polling starts here only when every permission is already granted. The first query fires
        // after 5 seconds and then every 5 seconds. onResume schedules the same task again once
        // its login check succeeds.
        if (!needRequestPermissions()) {
            this.executorService.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    IndexActivity.this.sendQueryConnect();
                }
            }, 5, 5, TimeUnit.SECONDS);
        }

        // The text lists five items. The fifth, the battery optimisation exemption, is not a
        // runtime permission; it is requested from requestPermissionsProc's callbacks instead.
        StringBuilder permissionTip = new StringBuilder();
        permissionTip.append("需要以下权限").append("\n");
        permissionTip.append("1.蓝牙权限(用于连接蓝牙打印机)").append("\n");
        permissionTip.append("2.获取粗略位置权限(用于推送系统消息)").append("\n");
        permissionTip.append("3.获取精确位置权限(用于计算骑手到店时间)").append("\n");
        permissionTip.append("4.获取手机状态权限(用于获取标识符进行订单精准通知)").append("\n");
        permissionTip.append("5.后台省点优化排除(用于后台不间断自动打印订单)").append("\n");

        this.permissionDialog = new AlertDialog.Builder(IndexActivity.this)
                .setTitle("权限申请").setMessage(permissionTip.toString())
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        IndexActivity.this.requestPermissionsProc();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
        // A touch outside does not close the dialog, so the user has to choose a button. 取消 closes
        // it without requesting anything.
        this.permissionDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The check runs off the main thread because it reads the stored login and validates the
        // token. Any exception leaves needLogin true, so a failing check sends the user to the
        // login screen.
        Observable<Boolean> observable = Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                boolean needLogin = true;
                try {
                    LoginHistory temp = LoginHistoryService.getLoginInfo();
                    if (temp != null && LoginHistoryService.checkToken()) {
                        needLogin = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                emitter.onNext(needLogin);
                emitter.onComplete();
            }
        });

        observable.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        loginChecks.add(d);
                    }

                    @Override
                    public void onNext(Boolean needLogin) {
                        if (needLogin) {
                            Intent intent = new Intent(IndexActivity.this, LoginActivity.class);
                            // NEW_TASK with CLEAR_TASK removes every activity of the task, this
                            // one included, so pressing back on the login screen cannot return
                            // here.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            // Missing permissions only open the explanation dialog. Polling is
                            // scheduled either way, so status queries run while the dialog is
                            // showing.
                            if (IndexActivity.this.needRequestPermissions()) {
                                IndexActivity.this.requestPermissions();
                            }
                            executorService.scheduleAtFixedRate(new Runnable() {
                                @Override
                                public void run() {
                                    IndexActivity.this.sendQueryConnect();
                                }
                            }, 5, 5, TimeUnit.SECONDS);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    @Override
    protected void onDestroy() {
        this.permissionDialog.dismiss();
        super.onDestroy();
        this.unregisterReceiver(connectChangeReceiver);
        this.unregisterReceiver(appExitReceiver);
        // Ends the status polls, whose thread would otherwise keep this screen alive.
        loginChecks.dispose();
        // shutdownNow cancels the periodic queries and interrupts one that is running. A recreated
        // activity gets a fresh executor from the field initialiser.
        executorService.shutdownNow();
    }

    /**
     * Finishes this activity, calls the Application's onTerminate hook directly, then exits the
     * process with status 0.
     */
    private BroadcastReceiver appExitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            IndexActivity.this.finish();
            IndexActivity.this.getApplication().onTerminate();
            System.exit(0);
        }
    };

    /**
     * Maps a connection-status broadcast to the button's colour and label. Disconnected and error
     * share the red circle, connecting uses circle_cyna and connected uses blue. A missing extra
     * reads as -1. Any value matching none of the four constants keeps the current colour but
     * still gets a new label.
     */
    private BroadcastReceiver connectChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (EscPrintService.connect_status_change.equals(action)) {
                int connectStatus = intent.getIntExtra(EscPrintService.connectStatusStr, -1);
                if (connectStatus == EscPrintService.connect_status_disconnected) {
                    blueStatusButton.setBackground(getResources().getDrawable(R.drawable.circle_red));
                }
                if (connectStatus == EscPrintService.connect_status_connecting) {
                    blueStatusButton.setBackground(getResources().getDrawable(R.drawable.circle_cyna));
                }
                if (connectStatus == EscPrintService.connect_status_connected) {
                    blueStatusButton.setBackground(getResources().getDrawable(R.drawable.circle_blue));
                }
                if (connectStatus == EscPrintService.connect_status_error) {
                    blueStatusButton.setBackground(getResources().getDrawable(R.drawable.circle_red));
                }
                // The label comes from EscPrintService. When it does not already contain 打印机, 蓝牙
                // is put in front of it.
                String statusStr = EscPrintService.translateConnectStatus(connectStatus);
                if (!statusStr.contains("打印机")) {
                    statusStr = "蓝牙" + statusStr;
                }
                blueStatusButton.setText(statusStr);
            }
        }
    };

    /**
     * Only sends the query. The button changes only when a connect_status_change broadcast reaches
     * connectChangeReceiver.
     */
    private void sendQueryConnect() {
        Intent intent = new Intent(EscPrintService.query_status_command);
        this.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Only shows the explanation dialog. The real request happens after its confirm button calls
     * requestPermissionsProc.
     */
    private void requestPermissions() {
        this.permissionDialog.show();
    }

    /**
     * Requests the same set that needRequestPermissions checks, through AndPermission's runtime
     * flow. The granted and denied callbacks do the same follow-up: unless the app is already
     * exempt, they ask for exclusion from battery optimisation. That step therefore runs whatever
     * the user answered.
     */
    private void requestPermissionsProc() {

        Set<String> permissSet = new HashSet<>();
        permissSet.addAll(Arrays.asList(permissions));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissSet.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissSet.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissSet.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissSet.add(Manifest.permission.READ_PHONE_STATE);
        }

        AndPermission.with(this)
                .runtime()
                .permission(permissSet.toArray(new String[0]))
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        Log.i("已获得权限", permissions.toString());
                        if (!PermissiomUtil.isBatteryIgnored(IndexActivity.this)) {
                            PermissiomUtil.ignoreBatteryOptimization(IndexActivity.this);
                        }
                    }
                })
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        Log.i("未获得权限", permissions.toString());
                        if (!PermissiomUtil.isBatteryIgnored(IndexActivity.this)) {
                            PermissiomUtil.ignoreBatteryOptimization(IndexActivity.this);
                        }
                    }
                })
                .start();
    }

    /**
     * Must run after setContentView, since every lookup reads the activity_index layout. The
     * status button opens the Bluetooth device list, the menu button opens settings and the
     * suggestion button opens SuggestActivity.
     */
    public void initFields() {

        orderFragmentLayout = this.findViewById(R.id.activity_main_fragment);

        this.blueStatusButton = this.findViewById(R.id.blue_status_button);
        this.blueStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IndexActivity.this, BluetoothListActivity.class);
                startActivity(intent);
            }
        });
        this.refreshTip = this.findViewById(R.id.refresh_tip);
        this.menuButton = this.findViewById(R.id.menu_button);
        this.suggestButton = this.findViewById(R.id.suggest_button);
        // Starts folded, which hides the suggestion button.
        this.setMenuUnfold(false);
        this.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IndexActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        });
        this.suggestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IndexActivity.this, SuggestActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden tip takes no layout space. initFields must
     * have run first.
     */
    public void refreshTipEnable(boolean able) {
        if (able) {
            refreshTip.setVisibility(View.VISIBLE);
        } else {
            refreshTip.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces whatever is in the main container and does not add to the back stack, so pressing
     * back does not bring back the previous fragment.
     */
    public void replaceFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.activity_main_fragment,fragment);
        transaction.commit();
    }

    private void setMenuUnfold(boolean menuUnfold) {
        this.menuUnfold = menuUnfold;
        this.suggestButton.setVisibility(menuUnfold ? View.VISIBLE : View.GONE);
    }
}
