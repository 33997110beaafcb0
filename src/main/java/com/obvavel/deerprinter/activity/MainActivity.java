/*
 * Shows the activity_main layout and otherwise keeps default behaviour. onActivityResult and
 * finish only pass through to the superclass.
 */
package com.obvavel.deerprinter.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obvavel.deerprinter.R;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    private ArrayList<String> per = new ArrayList<>();
    private static final int REQUEST_CODE = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An exception while inflating is swallowed, leaving the activity open without content.
        try {
            setContentView(R.layout.activity_main);
        } catch (Exception e) {
        }
    }

    @Override
    public void finish() {
        super.finish();
    }
}
