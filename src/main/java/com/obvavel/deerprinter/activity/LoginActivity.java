/*
 * Signs a merchant in by phone number and SMS code. The code button requests a code and then stays
 * disabled for a 60-second count. The login button, once the privacy agreement is ticked, posts
 * the phone number, code and agent id and keeps the returned token. Each network call runs on a
 * new thread through an RxJava Observable and reports back on the main thread, where the button
 * text and enabled state follow progress. A successful login saves the LoginHistory, opens
 * SelStoreActivity and finishes this screen; the back key broadcasts app_exit.
 */
package com.obvavel.deerprinter.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONObject;
import com.obvavel.deerprinter.R;
import com.obvavel.deerprinter.model.LoginHistory;
import com.obvavel.deerprinter.service.LoginHistoryService;
import com.obvavel.deerprinter.util.HttpUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText phoneNum;
    private EditText password;
    private Button loginButton;
    private Button codeButton;
    private CheckBox agreeCheckBox;
    private TextView agreeView;

    /**
     * Both endpoints append a path to the same base. The agent id and phone number are added on
     * each request.
     */
    private static final String loginCodeUrl = "https://shop-api.example/api/merchant/" + "/login/phone/code";

    private static final String loginUrl = "https://shop-api.example/api/merchant/" + "/login/phone";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Has JPush ask for the permissions it needs as soon as the login screen opens.
        JPushInterface.requestPermission(getApplicationContext());
        initFrontFields();
    }

    public void initFrontFields() {
        this.phoneNum = findViewById(R.id.et_userName);
        this.password = findViewById(R.id.et_password);
        this.loginButton = findViewById(R.id.btn_login);
        this.codeButton = findViewById(R.id.cb_checkbox);
        this.loginButton.setOnClickListener(this);
        this.codeButton.setOnClickListener(this);
        this.agreeCheckBox = this.findViewById(R.id.agree);
        this.agreeView = this.findViewById(R.id.agree_view);
        this.agreeView.setOnClickListener(this);
    }

    /**
     * A failure of the request or of checkResult goes to onError before any count starts. After
     * success the observable emits 0 to 59, one value per second. The button therefore shows
     * 已发送(0秒) after the first second and 已发送(59秒) just before onComplete re-enables it, about 60
     * seconds after sending.
     */
    public void onClickCodeButton(String phoneStr) {

        Observable<Integer> observable = Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                try {
                    JSONObject result = HttpUtil.get(loginCodeUrl + "?agentId=" + LoginHistoryService.getAgentId() + "&phoneNums=" + phoneStr);
                    HttpUtil.checkResult(result);
                    for (int n = 0; n < 60; n++) {
                        Thread.sleep(1000);
                        emitter.onNext(n);
                    }
                    emitter.onComplete();
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });

        observable.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {

                    // onSubscribe runs on the clicking thread before the request starts, so the
                    // button is disabled at once and repeated taps cannot send a second request
                    // meanwhile.
                    @Override
                    public void onSubscribe(Disposable d) {
                        codeButton.setText("发送中");
                        codeButton.setEnabled(false);
                    }

                    @Override
                    public void onNext(Integer integer) {
                        codeButton.setText(String.format("已发送(%s秒)", integer));
                        codeButton.setEnabled(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        codeButton.setEnabled(true);
                        codeButton.setText("获取验证码");
                        // An interrupted sleep only resets the button. Other errors show their
                        // message, or the fixed fallback text when the message is null.
                        if(e instanceof InterruptedException){
                            return;
                        }
                        Toast.makeText(getApplicationContext(),
                                (e.getMessage() == null ? "验证码发送失败" : e.getMessage()), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onComplete() {
                        codeButton.setEnabled(true);
                        codeButton.setText("获取验证码");
                    }
                });
    }

    /**
     * The password field carries the verification code, sent as code. agentId goes through
     * Long.valueOf, so a non-numeric id throws and ends in onError. The token is read from the
     * response's data object; a reply without data fails on that read and also lands in onError.
     */
    public void onClickLoginButton(String phoneStr, String passwordStr) {
        Observable<LoginHistory> observable = Observable.create(new ObservableOnSubscribe<LoginHistory>() {
            @Override
            public void subscribe(ObservableEmitter<LoginHistory> emitter) throws Exception {

                try {
                    JSONObject param = new JSONObject();
                    param.put("agentId", Long.valueOf(LoginHistoryService.getAgentId()));
                    param.put("phoneNums", phoneStr);
                    param.put("code", passwordStr);
                    param.put("delKey", false);
                    JSONObject obj = HttpUtil.post(loginUrl, param);
                    HttpUtil.checkResult(obj);
                    JSONObject data = obj.getJSONObject("data");
                    LoginHistory temp = new LoginHistory();
                    temp.setMobile(phoneStr);
                    temp.setPassword(passwordStr);
                    temp.setToken(data.getString("token"));
                    emitter.onNext(temp);
                    emitter.onComplete();
                } catch (Exception e) {
                    emitter.onError(e);
                }

            }
        });

        observable.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<LoginHistory>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        loginButton.setText("登录中");
                        loginButton.setEnabled(false);
                    }

                    @Override
                    public void onNext(LoginHistory loginHistory) {
                        // Stored here on the main thread before onComplete runs, so the login is
                        // saved before SelStoreActivity starts.
                        LoginHistoryService.updateLoginInfo(loginHistory);

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Toast toast = Toast.makeText(LoginActivity.this, "账号或密码错误", Toast.LENGTH_SHORT);
                        toast.show();
                        loginButton.setText("登录");
                        loginButton.setEnabled(true);
                    }

                    @Override
                    public void onComplete() {
                        loginButton.setText("登录成功");
                        Intent intent = new Intent(LoginActivity.this, SelStoreActivity.class);
                        startActivity(intent);
                        LoginActivity.this.finish();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == this.loginButton.getId()) {

            // Only login requires the agreement box; requesting a code does not check it. The
            // blinking link points the user at the unticked box.
            if (!this.agreeCheckBox.isChecked()) {
                Toast.makeText(this.getApplicationContext(), "请先阅读并同意隐私政策", Toast.LENGTH_LONG).show();
                pointAgree();
                return;
            }


            String phoneStr = this.phoneNum.getText().toString();
            String passwordStr = this.password.getText().toString();
            this.onClickLoginButton(phoneStr, passwordStr);
        }
        if (v.getId() == this.codeButton.getId()) {
            String phoneStr = this.phoneNum.getText().toString();
            this.onClickCodeButton(phoneStr);
        }
        if (v.getId() == this.agreeView.getId()) {
            Intent intent = new Intent(LoginActivity.this, AgreementActivity.class);
            startActivity(intent);
        }
    }

    // Blinks the agreement link red/blue to draw attention to it
    private void pointAgree() {
        Observable<Integer> observable = Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                // Ten ticks 200 ms apart, about two seconds in all. Even ticks turn the link red
                // and odd ticks blue, and onComplete leaves it blue. An interrupted sleep is
                // ignored, so the count still reaches ten.
                for (int n = 0; n < 10; n++) {
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                    }
                    emitter.onNext(n);
                }
                emitter.onComplete();
            }
        });
        observable.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Integer integer) {
                        if (integer % 2 == 0) {
                            LoginActivity.this.agreeView.setTextColor(Color.RED);
                        } else {
                            LoginActivity.this.agreeView.setTextColor(Color.BLUE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LoginActivity.this.agreeView.setTextColor(Color.BLUE);
                    }

                    @Override
                    public void onComplete() {
                        LoginActivity.this.agreeView.setTextColor(Color.BLUE);
                    }
                });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back sends app_exit before the default key handling. setPackage limits the broadcast to
        // this app, which matches IndexActivity's non-exported receiver; that receiver finishes
        // and exits the process. onTerminate is also called here directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.sendAppExitBroadcast();
            this.getApplication().onTerminate();
        }
        return super.onKeyUp(keyCode, event);
    }

    private void sendAppExitBroadcast() {
        Intent intent = new Intent(IndexActivity.app_exit);
        intent.setPackage(this.getPackageName());
        this.getApplicationContext().sendBroadcast(intent);
    }
}
