/*
 * Checks MainActivity's number editing and CallLandingActivity's shadow-billing rule with no
 * SipService behind them: setup makes the service unbindable, clears the static service interface
 * and sets the ZeoAppContext statics that the screens read. One test types, inserts and deletes at
 * the cursor or selection, hits the length cap, and shows that dialing with an empty field recalls
 * the newest logged number. The other stores a billing JSON, builds the call screen with a
 * registration error so it closes without dialing, and drives the prefix lookup and timer
 * directly.
 */
package com.prirara.zeo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.prirara.zeo.R;
import com.prirara.zeo.db.CallLogHelper;
import com.prirara.zeo.service.SipService;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.ui.generic.UserProfile;
import com.prirara.zeo.utils.ZeoAppContext;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The dialer's editing rules and the shadow-billing timer rule; the call itself is tested end to end elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class DialpadTest
{
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noService()
    {
        // bindService to SipService fails, so no registration or call starts while the screens are
        // built.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, SipService.class));
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        // Cleared so nothing left from an earlier test is taken for a bound service.
        SettingsActivity.mainISipService = null;
        // What the launcher sets before the dialer opens.
        ZeoAppContext.context = app;
        ZeoAppContext.user_profile = UserProfile.getDataObjectInstance();
    }

    @Test
    public void keysEditAtTheCursorAndAnEmptyCallRedials()
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText field = main.findViewById(R.id.dailedNumber);
        int[] keys = {R.id.num_one, R.id.num_two, R.id.num_three, R.id.num_four, R.id.num_five, R.id.num_six,
                R.id.num_seven, R.id.num_eight, R.id.num_nine, R.id.num_star, R.id.num_zero, R.id.num_hash};
        for (int key : keys)
        {
            main.findViewById(key).performClick();
        }
        assertEquals("123456789*0#", field.getText().toString());

        field.setSelection(3);
        main.findViewById(R.id.num_five).performClick();
        // A key inserts at the cursor, not at the end: 5 goes in at index 3 and the cursor moves
        // to 4.
        assertEquals("1235456789*0#", field.getText().toString());
        assertEquals(4, field.getSelectionStart());

        main.findViewById(R.id.backDelete).performClick();
        // Delete removes the character before the cursor, here the 5 at index 3.
        assertEquals("123456789*0#", field.getText().toString());
        assertEquals(3, field.getSelectionStart());
        field.setSelection(1, 4);
        main.findViewById(R.id.backDelete).performClick();
        // With a selection from 1 to 4, the whole selection 234 goes in one press.
        assertEquals("156789*0#", field.getText().toString());
        assertEquals(1, field.getSelectionStart());
        field.setSelection(0);
        main.findViewById(R.id.backDelete).performClick();
        // At cursor 0 there is nothing before the cursor, so delete changes nothing.
        assertEquals("156789*0#", field.getText().toString());

        for (int i = 0; i < 10; i++)
        {
            main.findViewById(R.id.num_zero).performClick();
        }
        // The 9 characters plus ten zeros would make 19, but the field stops at 16.
        assertEquals(16, field.length());

        main.findViewById(R.id.backDelete).performLongClick();
        assertEquals("", field.getText().toString());

        CallLogHelper log = new CallLogHelper(main);
        log.insertCallLog("5550100", "Unknown", 1, "00:10");
        log.insertCallLog("5550199", "Unknown", 1, "00:20");
        main.findViewById(R.id.phone_dial).performClick();
        // Dialing with an empty field fills in the newest log entry, the one inserted last, and
        // starts no call screen.
        assertEquals("5550199", field.getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void shadowBillingTakesTheLongestPrefixAndSpeedsTheTimerAfterTheDelay()
    {
        // Prefix keys mapping to minutes, given both as strings and as numbers.
        app.getSharedPreferences(ZeoAppContext.USER_ACC_PREF, 0).edit()
                .putString(ZeoAppContext.PREF_SHADOW_BILLING_JSON, "{\"d\":1,\"880\":\"30\",\"8801\":45,\"1\":\"90\"}").commit();
        // A registration error makes the screen close before it dials, so the rule is run alone.
        SettingsActivity.registrationError = true;
        CallLandingActivity call;
        try
        {
            // setup runs the screen's start-up, which closes it because of the error, but the
            // screen object still serves for direct calls.
            call = Robolectric.buildActivity(CallLandingActivity.class).setup().get();
        }
        finally
        {
            SettingsActivity.registrationError = false;
        }
        // 8801711000 matches both 880 and 8801, and the longer 8801 wins with 45.
        assertEquals(45, (int) call.getOverHeadMinutes("8801711000"));
        assertEquals(0, (int) call.getOverHeadMinutes("15550100"));
        // No prefix matches 447700900, so it gets 0.
        assertEquals(0, (int) call.getOverHeadMinutes("447700900"));
        call.overHeadMinutes = call.getOverHeadMinutes("8802711000");
        // 8802711000 matches only 880, whose string value 30 is read as a number.
        assertEquals(30, call.overHeadMinutes);

        // Started by hand because the screen never dialed.
        call.startTimer();
        TextView timer = call.findViewById(R.id.call_Timer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("01:00", timer.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The first 60 looper seconds show 01:00, and the next 30 move the display a full minute
        // to 02:00.
        assertEquals("02:00", timer.getText().toString());
    }
}
