/*
 * Shows the privacy policy page in a WebView with JavaScript enabled. It loads a fixed HTTP
 * address whose query string carries the policy name and contact mail. The up button closes the
 * screen.
 */
package com.prirara.zeo.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.prirara.zeo.R;

public class privacyPolicy extends AppCompatActivity {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ploicy);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_color)));

        WebView webView=(WebView) findViewById(R.id.webView1);
        // Only the horizontal scrollbar is hidden. Wide content can still be scrolled sideways.
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page loads inside this WebView, since no WebViewClient is set to hand navigation
        // elsewhere.
        webView.loadUrl("http://203.0.113.10/PRIVACYPOLICY/policy?" +
                "policyName=Company&policyMail=privacy@company.example");
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
