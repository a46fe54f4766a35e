/*
 * Read-only account screen. It loads the username and password from "user_acc_pref", strips
 * SettingsActivity.OTP_PREFIX from the username, and shows both alongside the balance held in
 * ZeoAppContext.local_balance. The up button closes the screen.
 */
package com.prirara.zeo.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prirara.zeo.R;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.utils.ZeoAppContext;

public class myaccount extends AppCompatActivity {
    SharedPreferences prefs;
    String username;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myaccount);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_color)));

        final TextView pin = (TextView) this.findViewById(R.id.pin);
        final TextView password = (TextView) this.findViewById(R.id.password);
        final TextView balance = (TextView) this.findViewById(R.id.balance);

        prefs = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
        // Falls back to an empty string when nothing is stored, so the replace and the labels
        // below still work on a fresh install.
        username = prefs.getString("PREF_USER_NAME", "");

        // String.replace removes every occurrence of the prefix, not just a leading one.
        username = username.replace(SettingsActivity.OTP_PREFIX, "");
        try{
            pin.setText("Username : " + username);
            password.setText("Password : " + prefs.getString("PREF_USER_PASSWORD", ""));
            // Read once when the screen is created. It is not refreshed if the static balance
            // changes while the screen is open.
            balance.setText("Balance     : " + ZeoAppContext.local_balance);
        }catch (Exception e){
            new StringBuilder("myaccount ********************").append(e.getMessage());
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    final Context context = this;

}
