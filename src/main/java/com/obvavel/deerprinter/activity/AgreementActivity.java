package com.obvavel.deerprinter.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obvavel.deerprinter.R;

/**
 * Shows the privacy agreement that the login screen links to.
 */
public class AgreementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
    }
}
