/*
 * Opened to end a call from outside the call screen. It cancels the notification tagged
 * "InCallNotification" with id 1 and hangs up through the service reference stored statically on
 * SettingsActivity. It then closes the call landing screen if it is open, and opens MainActivity
 * if its static instance exists, or StartActivity if not. A failed hang-up, including a null
 * static service, is only logged, and navigation goes ahead.
 */
package com.prirara.zeo.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Toast;

import com.prirara.zeo.logger.Logger;
import com.prirara.zeo.logger.LoggerFactory;
import com.prirara.zeo.ui.generic.SettingsActivity;

public class NotificationReceiverActivity extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger logger = LoggerFactory.getLogger(NotificationReceiverActivity.class);
        NotificationManager notifman = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Android cancels only a notification posted with this same tag and id pair.
        notifman.cancel("InCallNotification", 1);
        try {
            SettingsActivity.mainISipService.hangUp();
            Toast.makeText(getApplicationContext(), "Call Ended", Toast.LENGTH_SHORT).show();
        } catch (RemoteException e) {
            logger.e(e);
        } catch (Exception e) {
            logger.e(e);
        }
        // Both branches close the landing screen. They differ only in which activity is started
        // next, chosen by whether the static MainActivity reference is set.
        if(MainActivity.mainActivity != null){
            if(CallLandingActivity.callLandingActivity != null) {
                CallLandingActivity.callLandingActivity.finish();
            }

            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }else{
            if(CallLandingActivity.callLandingActivity != null) {
                CallLandingActivity.callLandingActivity.finish();
            }
            Intent intent = new Intent(this, StartActivity.class);
            startActivity(intent);
        }
        super.onCreate(savedInstanceState);
    }
}
