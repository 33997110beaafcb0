/*
 * Lets the user choose which managed store this device works for. onCreate binds a list adapter
 * and starts onRefreshStores, which fetches the stores on a new thread, saves them in the static
 * storeList and hands them to refreshStores on the main thread. A tap on a row, or a result of
 * exactly one store, goes to onSelectStore. That method records the choice in the login and store
 * histories, sets the push alias to the store id and replaces the task with IndexActivity.
 */
package com.obvavel.deerprinter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.jpush.android.api.JPushInterface;

import com.obvavel.deerprinter.R;
import com.obvavel.deerprinter.model.LoginHistory;
import com.obvavel.deerprinter.model.Store;
import com.obvavel.deerprinter.service.LoginHistoryService;
import com.obvavel.deerprinter.service.ShopAccountService;
import com.obvavel.deerprinter.service.StoreHistoryService;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SelStoreActivity extends AppCompatActivity {
    /**
     * Static, so it outlives this screen; the fetch replaces it with the server list, and item
     * clicks read it by position.
     */
    private static volatile List<Store> storeList = new ArrayList<>();
    private static final String storeListUrl = "https://merchant.example/api/shopManage/shop/list";
    private StoreAdapter storeAdapter;
    private ListView storeListView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sel_store);
        // The adapter is built over whatever storeList holds at this moment; later data reaches
        // the rows through refreshStores, not through reassigning the field.
        this.storeAdapter = new StoreAdapter(this, R.layout.store_item, storeList);
        this.storeListView = findViewById(R.id.store_list_view);
        this.storeListView.setAdapter(this.storeAdapter);
        this.storeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // After a refresh the adapter rows and storeList hold the same stores in the same
                // order, so the clicked position picks the store that was shown.
                SelStoreActivity.this.onSelectStore(SelStoreActivity.storeList.get(position));
            }
        });
        onRefreshStores();
    }

    /**
     * Order matters: both histories are saved before IndexActivity starts, and the new-task plus
     * clear-task flags remove this screen and any below it, so Back cannot return to the picker.
     */
    public void onSelectStore(Store store) {
        LoginHistory loginInfo = LoginHistoryService.getLoginInfo();
        if (loginInfo != null) {
            // Only an existing login is updated; with no saved login the shop id is not stored,
            // though the store history still is.
            loginInfo.setShopId(store.getStoreId());
            LoginHistoryService.updateLoginInfo(loginInfo);
        }
        // The receipts print the name of this store.
        StoreHistoryService.updateStoreHistory(store);
        // Fixed seed: the alias sequence number is the same on every call
        int nextInt = new Random(2147482647L).nextInt();
        JPushInterface.setAlias(getApplicationContext(), nextInt, store.getStoreId() + "");
        Intent intent = new Intent(this, IndexActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void onRefreshStores() {
        Observable.create(new ObservableOnSubscribe<List<Store>>() {
            public void subscribe(ObservableEmitter<List<Store>> observableEmitter) {
                try {
                    List<Store> listManageShops = ShopAccountService.listManageShops();
                    SelStoreActivity.storeList = listManageShops;
                    observableEmitter.onNext(listManageShops);
                    observableEmitter.onComplete();
                } catch (Exception e) {
                    observableEmitter.onError(e);
                }
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<Store>>() {
            // Set in onNext so onComplete can see the list size; it stays null if the fetch fails,
            // since onComplete is then not called.
            private List<Store> stores;

            public void onSubscribe(Disposable disposable) {
            }

            public void onNext(List<Store> list) {
                this.stores = list;
                SelStoreActivity.this.refreshStores(list);
            }

            // The list keeps its previous rows and no retry is made.
            public void onError(Throwable e) {
                e.printStackTrace();
                Toast.makeText(SelStoreActivity.this.getApplicationContext(), "网络错误，请稍后再试", Toast.LENGTH_LONG).show();
            }

            // Example: a result of size 1 skips the picker and opens the main screen at once; zero
            // or several stores leave the list shown for a tap.
            public void onComplete() {
                // A single store is selected automatically
                if (this.stores != null && this.stores.size() == 1) {
                    SelStoreActivity.this.onSelectStore(SelStoreActivity.storeList.get(0));
                }
            }
        });
    }

    private void refreshStores(List<Store> list) {
        // When the adapter is null the list is dropped without being shown.
        if (this.storeAdapter != null) {
            this.storeAdapter.clear();
            this.storeAdapter.addAll(list);
            this.storeAdapter.notifyDataSetChanged();
        }
    }

    class StoreAdapter extends ArrayAdapter<Store> {
        private int resourceId;

        public StoreAdapter(Context context, int resourceId, List<Store> list) {
            super(context, resourceId, list);
            this.resourceId = resourceId;
        }

        public View getView(int position, View convertView, ViewGroup viewGroup) {
            Store store = getItem(position);
            // convertView is not reused, so each call inflates a new row view.
            View itemView = LayoutInflater.from(getContext()).inflate(this.resourceId, viewGroup, false);
            ((TextView) itemView.findViewById(R.id.store_item_name)).setText(store.getName());
            return itemView;
        }
    }
}
