/*
 * Feedback form: a non-blank entry is posted as JSON with a single "text" field on a new thread.
 * The submit button is disabled with a busy label while the request runs and restored when it
 * ends. A successful post clears the input.
 */
package com.obvavel.deerprinter.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.obvavel.deerprinter.R;
import com.obvavel.deerprinter.util.HttpUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class SuggestActivity extends AppCompatActivity {
    private static final String submitUrl = "https://merchant.example/api/shop/suggest/shop/app/save";
    private Button backButton;
    private EditText editText;
    private Button submitButton;

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_suggest);
        this.backButton = findViewById(R.id.back);
        this.submitButton = findViewById(R.id.submit);
        this.editText = findViewById(R.id.suggest_text);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SuggestActivity.this.finish();
            }
        });
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SuggestActivity.this.onSubmit();
            }
        });
    }

    private void onSubmit() {
        // Two checks: a null Editable and text that is empty after removing spaces both show the
        // same toast and send nothing.
        if (this.editText.getText() == null) {
            Toast.makeText(getApplicationContext(), "输入不可为空", Toast.LENGTH_LONG).show();
        } else if (this.editText.getText().toString().replaceAll(" ", "").length() == 0) {
            Toast.makeText(getApplicationContext(), "输入不可为空", Toast.LENGTH_LONG).show();
        } else {
            Observable.create(new ObservableOnSubscribe<String>() {
                public void subscribe(ObservableEmitter<String> observableEmitter) throws Exception {
                    // Read when the subscription runs, on the new thread, not at click time.
                    String text = SuggestActivity.this.editText.getText().toString();
                    JSONObject body = new JSONObject();
                    body.put("text", text);
                    try {
                        HttpUtil.post(SuggestActivity.submitUrl, body);
                        // The empty string only signals success; the server response is not read.
                        observableEmitter.onNext("");
                    } catch (Exception e) {
                        // After onError the following onComplete is ignored, which is why onError
                        // also restores the button.
                        observableEmitter.onError(e);
                    }
                    observableEmitter.onComplete();
                }
            }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
                public void onComplete() {
                    SuggestActivity.this.submitButton.setText("提交");
                    SuggestActivity.this.submitButton.setEnabled(true);
                }

                public void onError(Throwable e) {
                    Toast.makeText(SuggestActivity.this.getApplicationContext(), "网络错误，请稍后再试", Toast.LENGTH_LONG).show();
                    SuggestActivity.this.submitButton.setText("提交");
                    SuggestActivity.this.submitButton.setEnabled(true);
                }

                public void onNext(String result) {
                    Toast.makeText(SuggestActivity.this.getApplicationContext(), "提交成功", Toast.LENGTH_LONG).show();
                    // Clearing only on success keeps the text for another try after a failure.
                    SuggestActivity.this.editText.getText().clear();
                }

                public void onSubscribe(Disposable disposable) {
                    SuggestActivity.this.submitButton.setText("提交中");
                    // Disabling the button here, before the request starts, keeps a second tap
                    // from sending a duplicate.
                    SuggestActivity.this.submitButton.setEnabled(false);
                }
            });
        }
    }
}
