/*
 * Shows the settings layout and opens each sub-screen as a new activity on top of it, so going
 * back from a sub-screen returns here.
 */
package com.prirara.zeo.ui;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.prirara.zeo.R;

/**
 * Opened by the dialer's settings button: leads to the account, about and privacy policy screens.
 */
public class SettingsappActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settingsapp);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_color)));
    }

    /**
     * Each handler takes the clicked View, the signature a layout's android:onClick attribute
     * calls.
     */
    public void onMyAccountClick(View view) {
        startActivity(new Intent(this, myaccount.class));
    }

    public void onAboutClick(View view) {
        startActivity(new Intent(this, AboutActivity.class));
    }

    public void onPrivacyPolicyClick(View view) {
        startActivity(new Intent(this, privacyPolicy.class));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The action bar's up arrow only finishes, returning to whichever screen opened this one.
        finish();
        return true;
    }
}
