/*
 * Drives complete outgoing calls through the app's screens and SipService against a Provider
 * started fresh for each test. Each test signs in through StartActivity, builds MainActivity from
 * the intent that sign-in started, waits for registration, and then dials by clicking keypad
 * buttons before building the call screen that the dialer asked for. SIP and media work runs off
 * the main thread, so helpers poll with await, which advances the main looper 10 ms at a time
 * until a condition holds or 15 s pass. Sent media is watched through provider.media.frames, and
 * quiet() samples its size to tell when sending has stopped. Static flags in SettingsActivity are
 * shared by every test, so they are reset in both setup and teardown.
 */
package com.prirara.zeo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ram.testlibrary.AppContextProvider;
import app.ram.testlibrary.LogFactory;

import com.prirara.zeo.R;
import com.prirara.zeo.db.CallLogHelper;
import com.prirara.zeo.media.udp.UdpAudio;
import com.prirara.zeo.service.SipService;
import com.prirara.zeo.ui.Fragment.CallHistoryFragment;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.utils.ZeoAppContext;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import zeo.provider.Provider;
import zeo.provider.Start;

/** Outgoing calls from the dialer through the service, SIP and media to the stand-in provider and back. */
@RunWith(RobolectricTestRunner.class)
public class CallTest
{
    /**
     * Indexed by digit value: call() uses KEYS[c - '0'], so the order must stay zero to nine. For
     * example, '5' - '0' = 5 picks R.id.num_five.
     */
    static final int[] KEYS = {R.id.num_zero, R.id.num_one, R.id.num_two, R.id.num_three, R.id.num_four,
            R.id.num_five, R.id.num_six, R.id.num_seven, R.id.num_eight, R.id.num_nine};

    Application app = RuntimeEnvironment.getApplication();

    /**
     * Its shadow lists the call notification, which the tests expect while a call is up and expect
     * to be gone after any hang-up.
     */
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Read to check the speaker toggle, and set to report a Bluetooth A2DP route so the in-call
     * Bluetooth button has something to switch to.
     */
    AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    /**
     * Started in wire() and stopped in stop(). Tests change its accounts, operators and SIP state
     * directly to steer what the app is answered.
     */
    Provider provider;

    /**
     * Starts the provider from the default table plus the one account row that HomeActivity uses,
     * grants permissions, clears the registration flag and installs a paced microphone.
     */
    @Before
    public void wire() throws Exception
    {
        // The account that HomeActivity, the sample screen, stores for itself.
        provider = Start.wire(Start.table() + "\naccount|YOUR_USER_NAME|op=550101|password=YOUR_PASSWORD|balance=1.00|expired=false");
        // Granted before any screen is built, so the dialer, the contacts lookup and the recorder
        // all find these permissions already in place.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        // The flag is static, so a failed registration in an earlier test would otherwise make the
        // call screen close at once.
        SettingsActivity.registrationError = false;
        // A microphone giving a frame about every 10 ms.
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource()
        {
            // Sleeping 10 ms on each read paces the recorder thread, so frames come at a steady
            // rate instead of in a tight loop.
            @Override
            public int readInShortArray(short[] a, int off, int n, boolean blocking)
            {
                sleep(10);
                // Every requested sample is reported as read; the buffer is left as it is, and
                // only the count matters to the sender.
                return n;
            }
        });
    }

    /**
     * Resets enable_mic_vol_boost as well, because the in-call controls test turns the booster on
     * through its checkbox.
     */
    @After
    public void stop()
    {
        provider.stop();
        SettingsActivity.registrationError = false;
        SettingsActivity.enable_mic_vol_boost = false;
    }

    @Test
    public void twoCallsConnectRunTheTimerEndAndStandInTheCallLog() throws Exception
    {
        // Signs in as alice and waits until the dialer shows Registered.
        MainActivity main = registered(signIn());
        ActivityController<CallLandingActivity> first = call(main, "5550100");
        connectedFor(first.get(), 3);
        // The call is the only thing that posts a notification here, so the first entry is the
        // call's.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Connected", shown.extras.getString(Notification.EXTRA_TEXT));
        // A new value on the provider, so the balance shown after hang-up can only have come from
        // a fresh fetch.
        provider.accounts.get("alice").balance = "11.90";
        // The hang-up button's handler, called directly with no view.
        first.get().onCallEnd(null);
        assertTrue(first.get().isFinishing());
        closed(first);
        // Taken before hang-up so that quiet() can later see that no more frames arrive on the tcp
        // media path.
        Collection<byte[]> sent = provider.media.frames.get("tcp");
        // A user hang-up must end the active call, remove the notification and stop the media, and
        // all three are polled together.
        await("user hang-up", () -> !active() && shadowOf(notifications).getAllNotifications().isEmpty() && quiet(sent));
        TextView balance = main.findViewById(R.id.balanceTxt);
        await("balance fetched again", () -> balance.getText().toString().contains("11.90"));

        ActivityController<CallLandingActivity> second = call(main, "5550199");
        connectedFor(second.get(), 2);
        // The provider ends every call from its side, so this time the far end sends the BYE.
        provider.sip.hangUpAll();
        await("far-end BYE", second.get()::isFinishing);
        // A remote hang-up shows the Call Closed toast, which the local onCallEnd path above is
        // not checked for.
        assertEquals("Call Closed", ShadowToast.getTextOfLatestToast());
        // Read before closing because await kept idling the looper after connectedFor, so the
        // timer may have passed 00:02; the call log is compared with this value.
        String timer = ((TextView) second.get().findViewById(R.id.call_Timer)).getText().toString();
        closed(second);
        assertFalse(active());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        await("media stopped", () -> quiet(sent));

        // Each row gives the number at index 0 and the duration at index 2, listed newest first.
        List<String> log = new CallLogHelper(main).getCallLogs().stream().map(c -> c[0] + " " + c[2]).collect(Collectors.toList());
        // The first call was ended right after its 3 s check and so logs exactly 00:03, while the
        // second logs whatever its timer had reached.
        assertEquals(Arrays.asList("5550199 " + timer, "5550100 00:03"), log);
        main.onCallHistoryClick(null);
        // The history screen is started for a result, so the intent is taken from the
        // started-for-result queue.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // CallHistoryFragment is built as an activity from that intent.
        CallHistoryFragment history = Robolectric.buildActivity(CallHistoryFragment.class, pick).setup().get();
        ListView list = history.findViewById(R.id.call_list);
        assertEquals(2, list.getCount());
        // Position 1 is the older row, the first call to 5550100.
        list.performItemClick(null, 1, 1);
        assertTrue(history.isFinishing());
        // Robolectric does not pass a result between two separately built controllers, so it is
        // handed to main by hand.
        shadowOf(main).receiveResult(pick, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
        // Picking a history row fills the dialer's number field.
        assertEquals("5550100", ((EditText) main.findViewById(R.id.dailedNumber)).getText().toString());

        // the session log holds each request with its answer and each call's events linked to it
        List<String> types = new ArrayList<>();
        // getAllPrimaryLogs returns one JSON row per line, and each row is parsed on its own.
        for (String line : AppContextProvider.dbHelper.getAllPrimaryLogs("session_details_tbl", LogFactory.TYPE_JSON).split("\n"))
        {
            JSONObject row = new JSONObject(line);
            types.add(row.getString("mtype"));
            // Invite rows must carry their call's events under session_invite_tbl; every other row
            // must carry a non-empty res answer.
            assertTrue(line, row.getString("mtype").equals("inv") ? row.has("session_invite_tbl") : !row.optString("res").isEmpty());
        }
        assertTrue(types.toString(), types.containsAll(Arrays.asList("dns", "fetch", "reg")));
        // Exactly two invites, one for each call placed above.
        assertEquals(2, Collections.frequency(types, "inv"));
    }

    @Test
    public void inCallControlsDoWhatTheySayAndTheNotificationHangsUp() throws Exception
    {
        // One connected second is enough: this test is about the controls, not the timer.
        MainActivity main = registered(signIn());
        ActivityController<CallLandingActivity> screen = call(main, "5550100");
        CallLandingActivity call = screen.get();
        connectedFor(call, 1);

        // Mute stops the engine sending (UdpAudio.isMute is stored inverted), unmute resumes it.
        Collection<byte[]> sent = provider.media.frames.get("tcp");
        // Waits for more than 10 frames, so the mute check starts from a stream that is already
        // flowing.
        await("audio sent", () -> sent.size() > 10);
        call.findViewById(R.id.call_mute).performClick();
        assertFalse(UdpAudio.isMute);
        // image() names the drawable resource, so the icon switch is checked as well as the state.
        assertEquals(R.drawable.muted, image(call, R.id.call_mute));
        await("no audio while muted", () -> quiet(sent));
        // The count after the stream has gone quiet is the baseline for resuming.
        int muted = sent.size();
        call.findViewById(R.id.call_mute).performClick();
        // More than 10 new frames, not just one, shows that sending has really resumed rather than
        // a late packet arriving.
        await("audio again", () -> sent.size() > muted + 10);

        call.findViewById(R.id.call_loud).performClick();
        // The speaker toggle acts on the real AudioManager state, which the shadow reports back.
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.speakerloud, image(call, R.id.call_loud));
        call.findViewById(R.id.call_loud).performClick();
        assertFalse(audio.isSpeakerphoneOn());

        // With no Bluetooth route reported, the button only shows a toast and keeps its off icon.
        call.findViewById(R.id.call_bluetooth).performClick();
        assertEquals("Bluetooth Headset Not Connected", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_bluetooth, image(call, R.id.call_bluetooth));
        // Makes the audio manager report an A2DP route, so the next click switches the icon on.
        audio.setBluetoothA2dpOn(true);
        call.findViewById(R.id.call_bluetooth).performClick();
        assertEquals(R.drawable.ic_bluetooth_on, image(call, R.id.call_bluetooth));

        // Opens the in-call keypad; the digits pressed then go to the in-call number field and to
        // the tone generator.
        call.findViewById(R.id.call_keypad).performClick();
        assertEquals(View.VISIBLE, call.findViewById(R.id.Num_layout).getVisibility());
        call.findViewById(R.id.num_seven).performClick();
        call.findViewById(R.id.num_hash).performClick();
        assertEquals("7#", ((TextView) call.findViewById(R.id.dailedNumber)).getText().toString());
        // Each key plays its DTMF tone, and # maps to TONE_DTMF_P.
        assertEquals(Arrays.asList(ToneGenerator.TONE_DTMF_7, ToneGenerator.TONE_DTMF_P),
                ShadowToneGenerator.getPlayedTones().stream().map(ShadowToneGenerator.Tone::type).collect(Collectors.toList()));
        call.onHideKeyPad(null);
        // Hiding the keypad leaves it INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, call.findViewById(R.id.Num_layout).getVisibility());

        call.onSettingsPad(null);
        Dialog booster = ShadowDialog.getLatestDialog();
        CheckBox mic = booster.findViewById(R.id.checkbox_MicBooster);
        SeekBar level = booster.findViewById(R.id.seek_volume);
        // Both start off, because stop() clears enable_mic_vol_boost and Robolectric gives every
        // test fresh preferences.
        assertFalse(mic.isChecked() || level.isEnabled());
        mic.performClick();
        // Checking the box enables the level bar and stores the setting in the default
        // preferences.
        assertTrue(level.isEnabled());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(SettingsActivity.Enable_mic_Vol_Booster, false));
        level.setProgress(500);
        // The boost factor is stored as soon as the bar moves; the test expects progress 500 to
        // give 1.5.
        assertEquals(1.5, SettingsActivity.volume_boost, 1e-9);
        booster.dismiss();

        // The notification's hang-up screen.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // Only creating the hang-up screen is needed: its creation ends the call, shows a toast
        // and sends the user back to MainActivity.
        NotificationReceiverActivity hangUp = Robolectric.buildActivity(NotificationReceiverActivity.class).create().get();
        assertEquals("Call Ended", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(hangUp).getNextStartedActivity().getComponent().getClassName());
        // The call screen finishes as a result and is torn down like the others.
        closed(screen);
        await("hung up", () -> !active() && shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void serverAnswersAndTheRegistrationDecideTheCallScreen() throws Exception
    {
        // The same account is changed below to make the server give each answer.
        MainActivity main = registered(signIn());
        Provider.Account alice = provider.accounts.get("alice");

        // With answer set, the provider replies to the INVITE with this code instead of
        // connecting.
        alice.answer = "522";
        // For 522 and 524 the screen shows an alert with the reason and then finishes.
        closed(call(main, "5550100"));
        assertEquals(" Call Limit Exceeds , pls try after sometimes !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        alice.answer = "524";
        closed(call(main, "5550100"));
        assertEquals(" Update Dialer , New Version Available !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // 521 and 525 look the operator up again and register again; the screen stays until then.
        provider.operators.get("550101").hd = "Zeo Renamed Net";
        // Cleared so that the wait below can only be met by a registration made after the reset.
        provider.sip.registered.clear();
        serverReset(main, "521");
        await("registered again", () -> provider.sip.registered.containsKey("alice"));
        // The new header in preferences shows that the operator was looked up again, not just
        // re-registered.
        assertEquals("Zeo Renamed Net", app.getSharedPreferences(ZeoAppContext.USER_ACC_PREF, 0).getString("PREF_HEADER_DATA", ""));
        // With the password changed, the re-registration after 525 is refused, which sets the
        // dialer's status.
        alice.password = "changed";
        serverReset(main, "525");
        TextView status = main.findViewById(R.id.statusMsg);
        await("refused", () -> "Password Wrong".equals(status.getText().toString()));

        // Not registered: the call screen shows why and closes without calling.
        ShadowToast.reset();
        // While registration has failed, the call screen finishes straight away and shows the
        // stored reason in a toast.
        assertTrue(call(main, "5550100").get().isFinishing());
        assertEquals("Password Wrong", ShadowToast.getTextOfLatestToast());
        assertFalse(active());
    }

    @Test
    public void homeAndInCallScreensDriveTheSameService() throws Exception
    {
        // Sign-in runs first, so that the home screen built next stores its own account over the
        // signed-in one.
        Intent dialer = signIn();
        // The sample screen stores its own account before the dialer registers with the stored one.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        registered(dialer);
        TextView homeStatus = home.findViewById(R.id.callStatusView);
        assertEquals("Registered", homeStatus.getText().toString());
        // The provider saw the account from the extra row in wire(), not alice.
        assertTrue(provider.sip.registered.containsKey("YOUR_USER_NAME"));

        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Its maximum range of 5 is what the in-call screen compares readings with; added to the
        // manager before the screen registers its listener.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5);
        shadowOf(sensors).addSensor(proximity);
        InCallActivity inCall = inCall(home);
        inCall.onSpeakerPhone(null);
        assertTrue(audio.isSpeakerphoneOn());
        // Read by its field name, so the lock's state can be checked after each reading.
        PowerManager.WakeLock screenOff = ReflectionHelpers.getField(inCall, "wakeLock");
        // The first reading after start is skipped; near holds the screen-off lock and dims, far lets go.
        float[] distances = {0, 0, 5}, brightness = {-1f, 0.1f, -1f};
        // Brightness -1 leaves the window default. The lock is already held before the first
        // reading, stays held for the skipped reading and the near reading of 0, and is released
        // at 5, which equals the maximum range.
        for (int i = 0; i < distances.length; i++)
        {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{distances[i]}).build());
            assertEquals(brightness[i], inCall.getWindow().getAttributes().screenBrightness, 0);
            assertEquals(i < 2, screenOff.isHeld());
        }
        // The in-call screen's end button hangs up and finishes that screen.
        inCall.onEndBtnClick(null);
        assertTrue(inCall.isFinishing());
        await("ended", () -> !active());

        // A second call, this time ended from the home screen instead of the in-call screen.
        inCall(home);
        home.onHangupClick(null);
        // inCalls still holds this second screen, which finishes when the home screen hangs up.
        closed(inCalls);
        assertFalse(active());
        assertEquals("Call Closed", ShadowToast.getTextOfLatestToast());

        // Shutting down from home finishes it and stops SipService.
        home.onShutdown(null);
        assertTrue(home.isFinishing());
        assertEquals(SipService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The system ends the process after the service stops (SipService.onDestroy); its clients go with it.
        for (String client : new String[]{"invite", "fetch", "balance", "register", "smOutFetch"})
        {
            ReflectionHelpers.setStaticField(SipService.class, client, null);
        }
    }

    /**
     * The last in-call screen opened. inCall keeps it so it can tear down a previous one, and the
     * test can close it after hanging up from home.
     */
    ActivityController<InCallActivity> inCalls;

    /** Opens the in-call screen and makes the home screen's call, which it shows until connected. */
    InCallActivity inCall(HomeActivity home)
    {
        // Only one in-call screen is kept open, so an earlier one is torn down first.
        if (inCalls != null)
        {
            closed(inCalls);
        }
        // Built before the call is made, so that it is already showing when the status updates
        // arrive.
        inCalls = Robolectric.buildActivity(InCallActivity.class).setup();
        home.onMakeCallClick(null);
        TextView status = inCalls.get().findViewById(R.id.callStatusView);
        await("connected", () -> "Connected".equals(status.getText().toString()));
        return inCalls.get();
    }

    /** Waits for the screen to finish and ends it as the system does. */
    static void closed(ActivityController<?> screen)
    {
        await("closed", screen.get()::isFinishing);
        // Runs pause, stop and destroy in that order, so the screen's teardown happens as it would
        // after finishing.
        screen.pause().stop().destroy();
    }

    /** The call gets the answer; once its screen has shown the reason it waits for the new registration and closes. */
    void serverReset(MainActivity main, String answer)
    {
        provider.accounts.get("alice").answer = answer;
        // A baseline, so a toast from an earlier step does not count as the reason for this
        // answer.
        int toasts = ShadowToast.shownToastCount();
        ActivityController<CallLandingActivity> call = call(main, "5550100");
        await(answer, () -> ShadowToast.shownToastCount() > toasts);
        // Still open after the reason is shown, because the screen waits for the new registration
        // before closing.
        assertFalse(call.get().isFinishing());
        // Cleared so the provider connects calls again once re-registration is done.
        provider.accounts.get("alice").answer = null;
        closed(call);
    }

    /** Signs in through the launcher's form as alice; the intent that opens the dialer. */
    Intent signIn()
    {
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity screen = start.get();
        // Runs the launcher's posted startup work before the form is filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.opTxt)).setText("550101");
        ((EditText) screen.findViewById(R.id.username)).setText("alice");
        ((EditText) screen.findViewById(R.id.password)).setText("alice123");
        // The form is reached through the version view's parent, and every button in it is
        // clicked.
        ViewGroup form = (ViewGroup) screen.findViewById(R.id.version).getParent();
        for (int i = 0; i < form.getChildCount(); i++)
        {
            // CheckBox extends Button in Android, so it is excluded to avoid toggling options
            // instead of submitting.
            if (form.getChildAt(i) instanceof Button && !(form.getChildAt(i) instanceof CheckBox))
            {
                form.getChildAt(i).performClick();
            }
        }
        // Sign-in is done once the launcher has started its next screen.
        await("signed in", () -> shadowOf(screen).peekNextStartedActivity() != null);
        start.pause().stop().destroy();
        // Consumes the started intent, so later peeks on this screen find nothing left.
        return shadowOf(screen).getNextStartedActivity();
    }

    MainActivity registered(Intent dialer)
    {
        // Built with the sign-in intent, so the dialer registers with what sign-in stored.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, dialer).setup().get();
        TextView status = main.findViewById(R.id.statusMsg);
        await("registered", () -> "Registered".equals(status.getText().toString()));
        return main;
    }

    /** Types the number on the dialer's keys, presses call and opens the call screen that asks for. */
    ActivityController<CallLandingActivity> call(MainActivity main, String number)
    {
        // A long press on delete clears whatever an earlier call left in the field.
        main.findViewById(R.id.backDelete).performLongClick();
        for (char c : number.toCharArray())
        {
            main.findViewById(KEYS[c - '0']).performClick();
        }
        main.findViewById(R.id.phone_dial).performClick();
        // The call screen is built from the intent that the dial button started.
        ActivityController<CallLandingActivity> call = Robolectric.buildActivity(CallLandingActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Robolectric leaves the window hidden; shown, as the system shows it, the call timer ticks.
        call.get().getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        return call;
    }

    /** Waits for "Connected" and lets the call run for the given seconds of the screen's clock. */
    void connectedFor(CallLandingActivity call, int seconds)
    {
        TextView status = call.findViewById(R.id.statusMsg);
        await("connected", () -> "Connected".equals(status.getText().toString()));
        // The service must report an active call as soon as the screen shows Connected.
        assertTrue(active());
        // Advances only the looper clock by whole seconds, so the timer reads exactly that many
        // seconds. For example, 3 gives 00:03; the format holds only below 60.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        assertEquals(String.format("00:%02d", seconds), ((TextView) call.findViewById(R.id.call_Timer)).getText().toString());
    }

    static int image(CallLandingActivity call, int button)
    {
        // The shadow records which resource the drawable was made from, which identifies the icon
        // shown.
        return shadowOf(((ImageButton) call.findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    static boolean active()
    {
        try
        {
            // Asks the bound service through the static interface that SettingsActivity holds.
            return SettingsActivity.mainISipService.isActiveCall();
        }
        catch (Exception e)
        {
            // Wrapped unchecked, so active() can be used inside BooleanSupplier lambdas.
            throw new IllegalStateException(e);
        }
    }

    /** True when nothing was added to c for 300 ms. */
    static boolean quiet(Collection<?> c)
    {
        int n = c.size();
        // Real time rather than looper time: the frame count grows without the main looper being
        // idled.
        sleep(300);
        return c.size() == n;
    }

    static void await(String what, BooleanSupplier done)
    {
        // The condition is checked before the deadline, so one that turns true at the last step
        // still passes. Each round advances the looper 10 ms and also sleeps 10 ms, so both posted
        // work and background threads move on.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); sleep(10))
        {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            // Wrapped unchecked, so callers and lambdas need not declare it.
            throw new IllegalStateException(e);
        }
    }
}
