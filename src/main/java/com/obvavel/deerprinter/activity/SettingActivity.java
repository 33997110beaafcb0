/*
 * Settings screen showing the account phone number and the current shop's name and avatar, with
 * entries for feedback and logout. onCreate looks up the views in init, then starts two
 * independent background loads whose results are written to those views on the main thread. Logout
 * deletes the push alias, calls the logout endpoint and clears the saved login on a new thread,
 * then restarts the task at LoginActivity. The shop load keeps its Disposable so onDestroy can
 * cancel it.
 */
package com.obvavel.deerprinter.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.obvavel.deerprinter.R;
import com.obvavel.deerprinter.model.LoginHistory;
import com.obvavel.deerprinter.model.Store;
import com.obvavel.deerprinter.model.vo.SysAccountInfo;
import com.obvavel.deerprinter.service.LoginHistoryService;
import com.obvavel.deerprinter.service.ShopAccountService;
import com.obvavel.deerprinter.util.HttpUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Random;

public class SettingActivity extends AppCompatActivity {
    private static final String accountInfoUrl = "https://merchant.example/api/merchant/info";
    private static final String logoutUrl = "https://merchant.example/api/merchant/logout";
    private static final String shopListUrl = "https://merchant.example/api/shopManage/shop/list";
    private ImageView avatar;
    private RelativeLayout help;
    private RelativeLayout logout;
    private AlertDialog logoutDialog;
    private TextView phoneNum;
    private TextView shopName;
    /**
     * Set in the shop observer's onSubscribe, which runs during subscribe() inside onCreate, so it
     * is filled before onDestroy can run.
     */
    private Disposable shopInfoDisposable;

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_setting);
        // init must run first: the loads and listeners below write to the views and the dialog it
        // looks up.
        init();
        initAccountInfo();
        initShopInfo();
        initListener();
    }

    private void initListener() {
        this.help.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SettingActivity.this.startActivity(new Intent(SettingActivity.this, SuggestActivity.class));
            }
        });
        this.logout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SettingActivity.this.onLogout();
            }
        });
    }

    /**
     * The dialog is shown from onSubscribe, which runs on the calling main thread before the work
     * starts on the new thread.
     */
    private void onLogout() {
        Observable.create(new ObservableOnSubscribe<JSONObject>() {
            public void subscribe(ObservableEmitter<JSONObject> observableEmitter) throws Exception {
                // Uses the same seed as the alias set when a store is chosen, so nextInt yields
                // the same sequence number for the removal.
                JPushInterface.deleteAlias(SettingActivity.this.getApplicationContext(), new Random(2147482647L).nextInt());
                // The logout call goes first: it sends the token of the saved login.
                try {
                    // The response is emitted but onNext ignores it; a failed call is swallowed so
                    // logout still goes on.
                    observableEmitter.onNext(HttpUtil.get(SettingActivity.logoutUrl, 1));
                } catch (Exception unused) {
                }
                // Clearing also swallows its errors, so the emitter always reaches onComplete and
                // the user always lands on the login screen.
                try {
                    LoginHistoryService.clearLoginInfo();
                } catch (Exception unused) {
                }
                observableEmitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<JSONObject>() {
            public void onComplete() {
                // hide keeps the dialog object, which onDestroy later dismisses.
                SettingActivity.this.logoutDialog.hide();
                Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
                // The flags clear the task, so Back cannot reach the settings or main screens
                // after logout.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                SettingActivity.this.startActivity(intent);
                SettingActivity.this.finish();
            }

            public void onError(Throwable e) {
            }

            public void onNext(JSONObject response) {
            }

            public void onSubscribe(Disposable disposable) {
                SettingActivity.this.logoutDialog.show();
            }
        });
    }

    private void init() {
        this.avatar = findViewById(R.id.avatar);
        this.shopName = findViewById(R.id.shop_name);
        this.phoneNum = findViewById(R.id.phone_num);
        this.help = findViewById(R.id.help);
        this.logout = findViewById(R.id.logout);
        // Built once here and reused by every logout; setCanceledOnTouchOutside(false) keeps an
        // outside tap from closing it while logout runs.
        this.logoutDialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("注销中").create();
        this.logoutDialog.setCanceledOnTouchOutside(false);
    }

    public void initAccountInfo() {
        Observable.create(new ObservableOnSubscribe<SysAccountInfo>() {
            public void subscribe(ObservableEmitter<SysAccountInfo> observableEmitter) throws Exception {
                try {
                    // If the call throws, onError runs and the onComplete after it is ignored by
                    // the emitter; the phone number view keeps its layout text.
                    observableEmitter.onNext(ShopAccountService.getAccountInfo());
                } catch (Exception e) {
                    observableEmitter.onError(e);
                }
                observableEmitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SysAccountInfo>() {
            public void onSubscribe(Disposable disposable) {
            }

            public void onNext(SysAccountInfo sysAccountInfo) {
                SettingActivity.this.phoneNum.setText(sysAccountInfo.getPhoneNums());
            }

            // Errors are dropped; no message is shown.
            public void onError(Throwable e) {
            }

            public void onComplete() {
            }
        });
    }

    public void initShopInfo() {
        Observable.create(new ObservableOnSubscribe<Store>() {
            public void subscribe(ObservableEmitter<Store> observableEmitter) throws Exception {
                try {
                    List<Store> listManageShops = ShopAccountService.listManageShops();
                    LoginHistory loginInfo = LoginHistoryService.getLoginInfo();
                    if (loginInfo != null) {
                        // Emit the store that matches the logged-in shop
                        for (Store store : listManageShops) {
                            // A store with a null id throws here, and the catch turns that into an
                            // error that ends the search.
                            if (store.getStoreId().equals(loginInfo.getShopId())) {
                                observableEmitter.onNext(store);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Once the screen is closed no one takes the error, and RxJava would end the app.
                    observableEmitter.tryOnError(e);
                }
                observableEmitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Store>() {
            public void onSubscribe(Disposable disposable) {
                SettingActivity.this.shopInfoDisposable = disposable;
            }

            public void onNext(Store store) {
                SettingActivity.this.shopName.setText(store.getName());
                // The avatar view is left unchanged when the store has no avatar key.
                if (store.getSysAvatarKey() != null) {
                    Glide.with(SettingActivity.this).load(store.getSysAvatarKey()).into(SettingActivity.this.avatar);
                }
            }

            public void onError(Throwable e) {
            }

            public void onComplete() {
            }
        });
    }

    protected void onDestroy() {
        super.onDestroy();
        // Dismissing keeps the dialog window from outliving the activity.
        this.logoutDialog.dismiss();
        // The shop answer loads the avatar through Glide, which refuses a destroyed activity.
        this.shopInfoDisposable.dispose();
    }
}
