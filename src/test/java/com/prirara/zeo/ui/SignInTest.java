/*
 * Robolectric tests of sign-in. Each test fills the StartActivity form, presses its button and
 * waits, in real time, for background work against a Provider built in wire and stopped in stop.
 * signedIn checks a successful sign-in: it opens the dialer from the started intent and compares
 * its title, footer and stored preferences with the operator entry the provider holds for that
 * code. Failures are checked by the toast they raise and by the form staying open. open and
 * signedIn close the previous controller first, so at most one form and one dialer exist at a
 * time. await pumps the main looper while the background threads run.
 */
package com.prirara.zeo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.prirara.zeo.R;
import com.prirara.zeo.service.ISipServiceInterface;
import com.prirara.zeo.service.SipService;
import com.prirara.zeo.utils.Utils;
import com.prirara.zeo.utils.ZeoAppContext;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import zeo.provider.Provider;
import zeo.provider.Start;

/** Sign-in with an operator code (StartActivity to MainActivity) against the stand-in provider. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
    /**
     * Rebuilt before every test. Its operators and accounts maps supply the expected values that
     * signedIn compares against.
     */
    Provider provider;

    SharedPreferences prefs;

    /** The form now open; each is closed before the next opens, as the one screen of the app. */
    ActivityController<StartActivity> form;

    /**
     * The dialer now open; signedIn closes it before building the next one.
     */
    ActivityController<MainActivity> dialer;

    @Before
    public void wire() throws Exception
    {
        // The property is set before the provider or any screen starts, and stop clears it so it
        // does not leak into later tests.
        System.setProperty("org.zoolu.sip.timeout", "2000");
        provider = Start.wire(Start.table());
        // The permissions are granted up front, so a successful sign-in opens the dialer directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        // The same preference file the app writes, read here to check what sign-in stored.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(ZeoAppContext.USER_ACC_PREF, 0);
    }

    @After
    public void stop()
    {
        provider.stop();
        System.clearProperty("org.zoolu.sip.timeout");
    }

    @Test
    public void signInStoresWhatTheProviderSentAndOpensTheDialer() throws Exception
    {
        MainActivity main = signedIn(submit("550101", "alice", "alice123"), "550101");
        // These numbers come from the first operator's answer. The second operator's differ, which
        // shows that every sign-in overwrites them.
        assertEquals("20,40", prefs.getString(ZeoAppContext.PREF_PTIME_FROM_OMS, ""));
        assertEquals(20, prefs.getInt(ZeoAppContext.PREF_TCP_PTIME_FROM_OMS, 0));
        assertEquals(40, prefs.getInt(ZeoAppContext.PREF_OMS_UDP_NEW_PORT_COUNT, 0));
        assertEquals(45, prefs.getInt(ZeoAppContext.PREF_OMS_UDPSP_NEW_PORT_COUNT, 0));
        assertFalse(prefs.getBoolean(ZeoAppContext.isVAD, true));
        // A later start with auto-login goes straight to the dialer.
        StartActivity again = open(null);
        // With auto-login stored, the form finishes at once and starts MainActivity without being
        // filled.
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        // Back to the form through the dialer's reset; the second operator sends the short key names.
        main.reset(null);
        // reset starts the form, which opens with the last operator code already filled in.
        StartActivity screen = open(shadowOf(main).getNextStartedActivity());
        assertEquals("550101", ((EditText) screen.findViewById(R.id.opTxt)).getText().toString());
        signedIn(submit(screen, "550202", "bob", "bob456"), "550202");
        assertEquals("20,20", prefs.getString(ZeoAppContext.PREF_PTIME_FROM_OMS, ""));
        assertEquals(30, prefs.getInt(ZeoAppContext.PREF_OMS_UDP_NEW_PORT_COUNT, 0));
        assertEquals(35, prefs.getInt(ZeoAppContext.PREF_OMS_UDPSP_NEW_PORT_COUNT, 0));
        assertTrue(prefs.getBoolean(ZeoAppContext.isVAD, false));
        assertFalse(prefs.getBoolean(ZeoAppContext.isSTUN, true));
    }

    @Test
    public void theFormChecksItsFieldsAndShowsThePassword()
    {
        StartActivity screen = submit("", "alice", "alice123");
        // An empty code is refused before the credentials are looked at; the next call then
        // refuses an empty password.
        assertEquals("Please enter opcode !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        submit(screen, "550101", "alice", "");
        assertEquals("Please enter credentials !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A seven-digit code produces its toast only after 5000 ms of main-looper time: there is
        // none at 4900 ms and it appears after 100 ms more.
        submit(screen, "5501010", "alice", "alice123");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Invalid Opcode !!", ShadowToast.getTextOfLatestToast());

        EditText password = screen.findViewById(R.id.password);
        CheckBox show = screen.findViewById(R.id.showpassword);
        // Each click of the checkbox switches the password field between the two input types
        // asserted here.
        show.performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        show.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }

    @Test
    public void unknownRefusedAndUnansweredCodesStayOnTheForm()
    {
        // Unknown to the DoH lookup.
        toast(submit("550303", "alice", "alice123"), "Invalid Opcode !");
        // Known to the lookup, refused by OPCODE: 3001.
        provider.operators.get("550101").answer = "404";
        // Clearing the last toast is needed because the previous "Invalid Opcode !" would
        // otherwise satisfy the next wait at once.
        ShadowToast.reset();
        toast(submit("550101", "alice", "alice123"), "Invalid Opcode !");
        // No answer to OPCODE: 3002.
        provider.operators.get("550101").answer = "none";
        toast(submit("550101", "alice", "alice123"), "Timeout !");
        // A failed sign-in leaves auto-login off.
        assertFalse(prefs.getBoolean(ZeoAppContext.PREF_AUTO_LOGIN, true));
    }

    @Test
    public void aFailedLookupGoesOnThroughSmout() throws Exception
    {
        // The DNS URL points at a port with no listener, so the lookup fails, yet sign-in must
        // still reach the dialer.
        prefs.edit().putString(ZeoAppContext.PREF_SM_DNS_URL, "http://127.0.0.1:" + closedPort() + "/resolve").commit();
        signedIn(submit("550101", "alice", "alice123"), "550101");

        // The host value expected to be stored again once it has been refreshed.
        String smout = "127.0.0.1:" + provider.sipPort("tcp");
        // The stored fetch-out address is encoded with Utils.dataE and points at a port with no
        // listener. Auto-login is turned off so that the form is shown.
        prefs.edit().putBoolean(ZeoAppContext.PREF_AUTO_LOGIN, false).putString(ZeoAppContext.PREF_SM_FETCH_OUT, Utils.dataE("127.0.0.1:" + closedPort())).commit();
        // Beyond the toast, the test then waits until the stored fetch-out value, decoded with
        // textR, equals smout.
        toast(submit("550101", "alice", "alice123"), "service not reachable !");
        // The host list is fetched again from the setting's service.
        await(() -> smout.equals(Utils.textR(prefs.getString(ZeoAppContext.PREF_SM_FETCH_OUT, ""), "decrypt")));
    }

    /** Opens the form, fills it and presses Sign in. */
    StartActivity submit(String code, String user, String password)
    {
        // Always opens a fresh form, which closes any form already open.
        return submit(open(null), code, user, password);
    }

    StartActivity open(Intent intent)
    {
        // Closing the previous controller keeps a single StartActivity alive, as the app itself
        // does.
        if (form != null)
        {
            form.close();
        }
        form = Robolectric.buildActivity(StartActivity.class, intent).setup();
        // Idling runs the work posted during startup, so fields are filled before the test reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return form.get();
    }

    StartActivity submit(StartActivity screen, String code, String user, String password)
    {
        ((EditText) screen.findViewById(R.id.opTxt)).setText(code);
        ((EditText) screen.findViewById(R.id.username)).setText(user);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        ((EditText) screen.findViewById(R.id.dispName)).setText("Tester");
        // The sign-in button is found among the siblings of the version view. CheckBox is a Button
        // subclass, so it is excluded to avoid toggling the show-password box.
        ViewGroup form = (ViewGroup) screen.findViewById(R.id.version).getParent();
        for (int i = 0; i < form.getChildCount(); i++)
        {
            View v = form.getChildAt(i);
            if (v instanceof Button && !(v instanceof CheckBox))
            {
                v.performClick();
            }
        }
        return screen;
    }

    /** Waits for the dialer, opens it and checks it and the stored settings against the operator's answer. */
    MainActivity signedIn(StartActivity screen, String code) throws Exception
    {
        // peekNextStartedActivity does not consume the intent, so it can still be taken on the
        // next line.
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        Provider.Operator o = provider.operators.get(code);
        // Closing the previous dialer keeps only one MainActivity alive before the new one is
        // built.
        if (dialer != null)
        {
            dialer.close();
        }
        dialer = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = dialer.get();
        assertEquals(o.hd, ((Toolbar) main.findViewById(R.id.tool_bar)).getTitle().toString());
        assertEquals(o.ft, ((TextView) main.findViewById(R.id.footer_txt)).getText().toString());
        // The hosts are stored encoded and compared after textR with "decrypt". The outbound host
        // is the provider's UDP address.
        assertEquals(o.si, Utils.textR(prefs.getString("PREF_SIP_HOST", ""), "decrypt"));
        assertEquals("127.0.0.1:" + provider.sipPort("udp"), Utils.textR(prefs.getString("PREF_OUTBOUND_HOST", ""), "decrypt"));
        assertEquals(o.btype, Utils.textR(prefs.getString(ZeoAppContext.PREF_OMS_BALANCE_SETUP, ""), "decrypt"));
        assertEquals(o.dbver, prefs.getString(ZeoAppContext.PREF_OMS_DB_VERSION, ""));
        // Only the "sig" object of the operator's ptime JSON is stored as the signaling setting.
        assertEquals(new JSONObject(o.ptime).getJSONObject("sig").toString(), prefs.getString(ZeoAppContext.PREF_SIGNALING, ""));
        // The stored user name is "otp_" followed by the user of the first account registered for
        // this code.
        assertEquals("otp_" + provider.accounts.values().stream().filter(a -> a.op.equals(code)).findFirst().get().user,
                prefs.getString("PREF_USER_NAME", ""));
        assertTrue(prefs.getBoolean(ZeoAppContext.PREF_AUTO_LOGIN, false));
        return main;
    }

    void toast(StartActivity screen, String text)
    {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        // A failed sign-in must keep the form open.
        assertFalse(screen.isFinishing());
    }

    static void await(BooleanSupplier done)
    {
        // The deadline is 15 seconds of wall time. Each turn advances the main looper by 10 ms and
        // sleeps 10 ms so that background threads make progress. An interrupt becomes an
        // IllegalStateException.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    static int closedPort() throws Exception
    {
        // Port 0 takes a free port; the socket is closed on return, so the number is left with no
        // listener.
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    @Test
    public void aStoredUserWithoutAnOpcodeOpensTheFormWithTheUser()
    {
        // A stored user name with the otp_ prefix is shown without it. With no stored code, the
        // code field stays empty.
        prefs.edit().putString("PREF_USER_NAME", "otp_alice").putString("PREF_USER_PASSWORD", "alice123").commit();
        StartActivity screen = open(null);
        assertEquals("alice", ((EditText) screen.findViewById(R.id.username)).getText().toString());
        assertEquals("", ((EditText) screen.findViewById(R.id.opTxt)).getText().toString());
    }

    @Test
    public void aFetchRightAfterShutdownAndInitIsAnswered() throws Exception
    {
        // The service is driven through its AIDL stub, without any screen: shutdown, then init,
        // then a fetch. The wait then looks for a broadcast of SIG_TYPE_FTECH with status 3000.
        ISipServiceInterface service = ISipServiceInterface.Stub.asInterface(Robolectric.setupService(SipService.class).onBind(null));
        service.shutdown();
        service.init();
        service.fetchOpcode("127.0.0.1:" + provider.sipPort("tcp"), "zeo550101");
        await(() -> new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()).stream()
                .anyMatch(i -> i != null && i.getIntExtra("Signal_type", 0) == ZeoAppContext.SIG_TYPE_FTECH && i.getIntExtra("sig_status", 0) == 3000));
    }
}
