/*
 * Subclasses get an options menu inflated from menu_main, and the superclass's answer decides
 * whether it shows.
 */
package com.prirara.zeo.ui.generic;

import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

import com.prirara.zeo.R;

/**
 * Base of the dialer screen: it holds the options menu (privacy policy).
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
