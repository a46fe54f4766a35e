/*
 * Checks SIP registration and balance through the app's screens against a Provider started for
 * each test, with a short SIP timeout set as a system property. open() writes the preferences that
 * sign-in leaves behind, lets StartActivity forward to MainActivity because auto-login is on, and
 * builds the dialer from that intent; registered() then polls until both status and balance show.
 * Other tests listen on raw sockets to see which transport or address the dialer tries, call
 * SipRegister's failure callback directly to see the code each outcome maps to, and read the
 * provider's http logs for the session log upload. SipService statics that outlive a shutdown are
 * cleared by reflection so the next test starts them anew.
 */
package com.prirara.zeo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.prirara.zeo.R;
import com.prirara.zeo.service.DataObject;
import com.prirara.zeo.service.SipService;
import com.prirara.zeo.sip.SipCallBack;
import com.prirara.zeo.sip.SipRegister;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.utils.SessionLogUtils;
import com.prirara.zeo.utils.Utils;
import com.prirara.zeo.utils.ZeoAppContext;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import zeo.provider.Provider;
import zeo.provider.Start;

/** SIP registration and balance (MainActivity, SipService, SipRegister, SipBalance) against the stand-in provider. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest
{
    /**
     * Started in wire() and stopped in stop(); tests change its accounts directly.
     */
    Provider provider;

    Application app;

    /**
     * The account preferences file that open() fills in and the tests read back.
     */
    SharedPreferences prefs;

    /**
     * Loopback plus the provider's SIP port for tcp, used as the outbound host.
     */
    String address;

    @Before
    public void wire() throws Exception
    {
        // Set before anything is built, so registrations sent to silent sockets fail well within
        // await's 15 s. Cleared in stop().
        System.setProperty("org.zoolu.sip.timeout", "1000");
        provider = Start.wire(Start.table());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        prefs = app.getSharedPreferences(ZeoAppContext.USER_ACC_PREF, 0);
        address = "127.0.0.1:" + provider.sipPort("tcp");
    }

    @After
    public void stop()
    {
        provider.stop();
        System.clearProperty("org.zoolu.sip.timeout");
    }

    @Test
    public void eachAccountRegistersAndShowsItsOwnBalance() throws Exception
    {
        MainActivity alice = registered(open("alice", "alice123", address, null));
        // alice's balance, 12.50, comes back with the registration and is shown with a dollar
        // sign.
        assertEquals("$ 12.50", text(alice, R.id.balanceTxt));
        assertTrue(provider.sip.registered.containsKey("alice"));
        myaccount account = Robolectric.buildActivity(myaccount.class).setup().get();
        // The account screen reads the same balance from the profile.
        assertEquals("Balance     : $ 12.50", text(account, R.id.balance));

        MainActivity bob = registered(open("bob", "bob456", address, null));
        assertEquals("$ 3.75", text(bob, R.id.balanceTxt));
        // A second account replaces the profile's balance with its own.
        assertEquals("$ 3.75", ZeoAppContext.user_profile.getBalance());
    }

    @Test
    public void withoutABalanceHeaderTheBalanceIsAskedForAndErrorTextIsNotShown() throws Exception
    {
        Provider.Account a = provider.accounts.get("alice");
        // With regbal off, the registration reply carries no balance, so the dialer must request
        // it separately.
        a.regbal = false;
        a.balance = "7.123456";
        MainActivity main = registered(open("alice", "alice123", address, null));
        // The separate answer is cut to four decimals: 7.123456 shows as 7.1235.
        await(() -> "$ 7.1235".equals(text(main, R.id.balanceTxt)));

        // Asked again, as after a call; an error page holding a number gives no balance.
        a.balance = "error 9.50";
        // Counts the balance answers broadcast so far, so the wait below can see one more arrive.
        int answers = balanceAnswers();
        MainActivity.getBalance("");
        await(() -> balanceAnswers() > answers);
        // The error text contains a number, yet the shown and stored balance stay at 7.1235.
        assertEquals("$ 7.1235", text(main, R.id.balanceTxt));
        assertEquals("$ 7.1235", ZeoAppContext.user_profile.getBalance());
    }

    @Test
    public void wrongPasswordStaysAndExpiryReturnsToSignIn() throws Exception
    {
        SettingsActivity.registrationError = false;
        MainActivity wrong = open("alice", "nope", address, null).get();
        await(() -> "Password Wrong".equals(text(wrong, R.id.statusMsg)));
        // A wrong password sets the shared static flag but keeps the dialer open.
        assertTrue(SettingsActivity.registrationError);
        assertFalse(wrong.isFinishing());

        provider.accounts.get("alice").expired = true;
        MainActivity expired = open("alice", "alice123", address, null).get();
        // An expired account closes the dialer and sends it back to the launcher.
        await(expired::isFinishing);
        assertEquals(StartActivity.class.getName(), next(expired).getComponent().getClassName());
        assertEquals("Signal Expired", text(expired, R.id.statusMsg));
        // Auto-login is off: the launcher stays on the form.
        assertFalse(Robolectric.buildActivity(StartActivity.class).setup().get().isFinishing());
    }

    @Test
    public void aTimeoutMovesToTheNextAddressAndTheLastReturnsToSignIn() throws Exception
    {
        InetAddress lo = InetAddress.getLoopbackAddress();
        // Both sockets accept connections but never answer, so a REGISTER sent to them times out.
        try (ServerSocket first = new ServerSocket(0, 50, lo); ServerSocket second = new ServerSocket(0, 50, lo))
        {
            String one = "127.0.0.1:" + first.getLocalPort(), two = "127.0.0.1:" + second.getLocalPort();
            MainActivity main = registered(open("alice", "alice123", "{\"m\":\"r\",\"ip\":[\"" + one + "\",\"" + address + "\"],\"v\":4}", null));
            // The first address timed out, so the outbound address is now the second, the
            // provider.
            assertEquals(address, ZeoAppContext.user_profile.getOutboundIp());
            // Unregisters, so the next open starts a separate registration.
            main.onUnRegisterClick(null);

            // Another IP version starts the list again from its first address; the last one failing ends it.
            MainActivity last = open("alice", "alice123", "{\"m\":\"r\",\"ip\":[\"" + two + "\",\"" + one + "\"],\"v\":6}", null).get();
            await(last::isFinishing);
            assertEquals("Timeout", text(last, R.id.statusMsg));
            assertEquals(StartActivity.class.getName(), next(last).getComponent().getClassName());
            assertFalse(prefs.getBoolean(ZeoAppContext.PREF_AUTO_LOGIN, true));
            // The last address tried, one, is what the profile keeps after the list runs out.
            assertEquals(one, ZeoAppContext.user_profile.getOutboundIp());
            second.setSoTimeout(1000);
            // accept throws if no connection arrives within 1 s, so this proves that second, first
            // in the new list, was tried.
            second.accept().close();
        }
    }

    @Test
    public void theSignalingTransportFollowsTheBearer() throws Exception
    {
        String sig = "{\"dudata\":\"udp\",\"etdata\":\"tls\",\"wifi\":\"tcp\"}";
        // With no SIM operator and no Wi-Fi, the dudata entry is used.
        assertEquals("udp", transport(sig));
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator("42402");
        // Once a SIM operator is reported, the etdata entry is used.
        assertEquals("tls", transport(sig));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Connected Wi-Fi takes priority over the SIM operator.
        assertEquals("tcp", transport(sig));
    }

    @Test
    public void sipRegisterMapsEachOutcomeToItsCode() throws Exception
    {
        // A copy-on-write list, because registration callbacks come from SIP threads while the
        // test reads.
        java.util.List<String> seen = new java.util.concurrent.CopyOnWriteArrayList<>();
        SipCallBack record = new SipCallBack()
        {
            public void registrationCallback(int sigStatus, String sigReason, String sip_bal, String nat_ip)
            {
                // Records the status code and, when it is non-empty, the balance.
                seen.add(sigStatus + (sip_bal.isEmpty() ? "" : " " + sip_bal));
            }
            public void callStatusCallback(int a, int b, String c, int d, String e) {}
            public void udpBalanceCallback(int a, String b) {}
            public void udpFethCallback(int a, String b, String c, String d, String e, String f, String g) {}
            public void connectedTime(long a) {}
            public void udpSmOutCallback(int a, String b) {}
        };
        // As SipService's register and loadSettings leave them.
        DataObject settings = DataObject.getDataObjectInstance();
        settings.setTransportMode("tcp");
        settings.setMparam(ZeoAppContext.NETWORK_MODE_DATA_MPARAM);
        SipRegister register = new SipRegister("otp_alice", "alice123", "127.0.0.1", address, "zeo550101", "", record, "29", app);
        String[] results = {"403 Forbidden", "404 Not Found", "520 Expired", "521 Reset", "522 Limit", "523 Update", "525 Db",
                "Timeout", "487 Terminated", "500 Server Error", "486 Busy"};
        for (String result : results)
        {
            // Failures are fed in directly with only the reason string, which alone decides the
            // code.
            register.onRegistrationFailure(null, null, null, result, null);
        }
        // 403 and 404 give 3011; 520 to 523 and 525 keep their own numbers; Timeout and 487 give
        // 3012; 500 gives 3020; 486 gives 3021.
        assertEquals("[3011, 3011, 520, 521, 522, 523, 525, 3012, 3012, 3020, 3021]", seen.toString());
        seen.clear();
        register.start();
        await(() -> !seen.isEmpty());
        // A real registration with the provider reports 3010 with the balance.
        assertEquals("[3010 $ 12.50]", seen.toString());
        // After unregister, outcomes are dropped.
        register.unregister();
        register.onRegistrationFailure(null, null, null, "Timeout", null);
        register.shutdown();
        // The Timeout fed in after unregister was dropped, leaving only the success.
        assertEquals(1, seen.size());
    }

    @Test
    public void leavingTheDialerSendsTheLogByItsSettingAndUnregisters() throws Exception
    {
        ActivityController<MainActivity> screen = open("alice", "alice123", address, null);
        MainActivity main = registered(screen);
        // dlog off: only error rows go, and there are none.
        prefs.edit().putString("PREF_SEND_SESSIONL0G_TO_KEBANA", "false").commit();
        // Pausing is leaving the dialer, which sends the session log according to the setting.
        screen.pause().resume();
        assertEquals(0, provider.http.logs.size());
        // A reset or a call click skips the send, also with dlog on.
        prefs.edit().putString("PREF_SEND_SESSIONL0G_TO_KEBANA", "true").commit();
        main.reset(null);
        // A reset returns to the launcher and turns auto-login off.
        assertEquals(StartActivity.class.getName(), next(main).getComponent().getClassName());
        assertFalse(prefs.getBoolean(ZeoAppContext.PREF_AUTO_LOGIN, true));
        screen.pause().resume();
        // A call click before leaving also skips the send.
        main.onCallClick();
        screen.pause().resume();
        assertEquals(0, provider.http.logs.size());

        // Exit with dlog on sends every row, unregisters and ends the process.
        main.onExitClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the confirm button posted before checking the upload and the killed process.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, provider.http.logs.size());
        String sent = provider.http.logs.get(0);
        // With dlog on, the whole log goes, including the registration row with 3010.
        assertTrue(sent, sent.contains("\"mtype\":\"reg\"") && sent.contains("3010"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Exit also unregisters, which the provider sees as the account disappearing.
        await(() -> !provider.sip.registered.containsKey("alice"));

        MainActivity again = registered(open("alice", "alice123", address, null));
        try
        {
            again.onShutdown(null);
            assertEquals(SipService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            // onShutdown stops SipService and finishes the dialer.
            assertTrue(again.isFinishing());
        }
        finally
        {
            // The app's process ends here; the next test starts SipService's clients anew.
            for (String client : new String[]{"fetch", "balance", "smOutFetch", "register"})
            {
                java.lang.reflect.Field f = SipService.class.getDeclaredField(client);
                f.setAccessible(true);
                // Reflection on private static fields; set to null so the next test's SipService
                // makes new clients.
                f.set(null, null);
            }
        }
    }

    /** Stores what sign-in stores (signaling null: the operator's) and opens the dialer through the launcher. */
    ActivityController<MainActivity> open(String user, String password, String outbound, String signaling) throws Exception
    {
        // The operator is the one recorded on the user's account row.
        Provider.Operator o = provider.operators.get(provider.accounts.get(user).op);
        // Cleared so next() returns the intent that this open's launcher started.
        shadowOf(app).clearNextStartedActivities();
        // Hosts are stored in the forms that Utils.textR and Utils.dataE produce, the same
        // outbound value serving both host keys.
        prefs.edit().putString("PREF_OPCODE", SettingsActivity.OPCODE_PREFIX + o.code)
                .putString("PREF_USER_NAME", SettingsActivity.OTP_PREFIX + user).putString("PREF_USER_PASSWORD", password)
                .putString("PREF_SIP_HOST", Utils.textR(o.si, "encrypt"))
                .putString("PREF_OUTBOUND_HOST", Utils.dataE(outbound)).putString("PREF_DUDATA_HOST", Utils.dataE(outbound))
                .putString(ZeoAppContext.PREF_OMS_BALANCE_SETUP, Utils.textR(o.btype, "encrypt"))
                .putString(ZeoAppContext.PREF_SIGNALING, signaling != null ? signaling : new JSONObject(o.ptime).getJSONObject("sig").toString())
                .putString(ZeoAppContext.DO_SOMETHING_IN_UPDATE, "29").putBoolean(ZeoAppContext.PREF_AUTO_LOGIN, true).commit();
        // With auto-login on, the launcher forwards straight to the dialer.
        Intent main = next(Robolectric.buildActivity(StartActivity.class).setup().get());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    MainActivity registered(ActivityController<MainActivity> screen) throws InterruptedException
    {
        MainActivity main = screen.get();
        // Both must hold: status Registered and a balance beginning with the dollar sign.
        await(() -> "Registered".equals(text(main, R.id.statusMsg)) && text(main, R.id.balanceTxt).startsWith("$"));
        return main;
    }

    /** The transport that the dialer's REGISTER takes to a probe on one TCP and UDP port (0x16 opens TLS). */
    String transport(String signaling) throws Exception
    {
        InetAddress lo = InetAddress.getLoopbackAddress();
        MainActivity main;
        String heard = "none";
        // The UDP socket takes the same port number as the TCP one, so whichever transport the
        // dialer picks reaches a listener.
        try (ServerSocket tcp = new ServerSocket(0, 50, lo); DatagramSocket udp = new DatagramSocket(tcp.getLocalPort(), lo))
        {
            tcp.setSoTimeout(20);
            // Short timeouts let the loop alternate between TCP accept and UDP receive for up to
            // 10 s.
            udp.setSoTimeout(20);
            main = open("alice", "alice123", "127.0.0.1:" + tcp.getLocalPort(), signaling).get();
            for (long end = System.currentTimeMillis() + 10000; heard.equals("none") && System.currentTimeMillis() < end; )
            {
                try (Socket s = tcp.accept())
                {
                    // A TCP connection whose first byte is 0x16 counts as TLS; any other first
                    // byte counts as plain tcp.
                    heard = s.getInputStream().read() == 0x16 ? "tls" : "tcp";
                }
                catch (SocketTimeoutException e)
                {
                    try
                    {
                        udp.receive(new DatagramPacket(new byte[2048], 2048));
                        heard = "udp";
                    }
                    catch (SocketTimeoutException e2)
                    {
                    }
                }
            }
        }
        catch (java.net.BindException e)
        {
            // The UDP port with that number was already taken, so the probe retries on a new port.
            return transport(signaling);
        }
        // Unanswered, the registration times out and the dialer returns to sign-in.
        await(main::isFinishing);
        return heard;
    }

    static Intent next(android.app.Activity screen)
    {
        return shadowOf(screen).getNextStartedActivity();
    }

    int balanceAnswers()
    {
        // Copies the list before streaming, so a broadcast sent meanwhile does not disturb the
        // count. Only balance answers with status 4000 are counted.
        return (int) new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream()
                .filter(i -> i != null && i.getIntExtra("Signal_type", 0) == ZeoAppContext.SIG_TYPE_BALANCE && i.getIntExtra("sig_status", 0) == 4000).count();
    }

    static String text(android.app.Activity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void await(BooleanSupplier done) throws InterruptedException
    {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(10))
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // A final idle runs anything that was posted when the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void leavingTheDialerDoesNotWaitForTheLogUpload() throws Exception
    {
        ActivityController<MainActivity> screen = open("alice", "alice123", address, null);
        registered(screen);
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
        {
            prefs.edit().putString("PREF_SEND_SESSIONL0G_TO_KEBANA", "true")
                    .putString(SessionLogUtils.PREF_SESSION_LOG_URL, "http://127.0.0.1:" + silent.getLocalPort() + "/log").commit();
            long start = System.currentTimeMillis();
            screen.pause();
            // Pausing returns within 2 s even though the upload cannot finish, so the send is not
            // waited for on the main thread.
            assertTrue(System.currentTimeMillis() - start < 2000);
            // The rows still go, in the background.
            silent.setSoTimeout(5000);
            try (Socket upload = silent.accept())
            {
                upload.setSoTimeout(5000);
                InputStream in = upload.getInputStream();
                StringBuilder got = new StringBuilder();
                // Reads until the registration row has arrived or the stream ends; the 5 s socket
                // timeout bounds the wait.
                for (int c; got.indexOf("\"mtype\":\"reg\"") < 0 && (c = in.read()) >= 0; )
                {
                    got.append((char) c);
                }
                assertTrue(got.toString(), got.indexOf("\"mtype\":\"reg\"") >= 0);
            }
        }
    }

    @Test
    public void aProxyGivenByHostNameGetsTheRegisterAndTheBalance() throws Exception
    {
        // Without a balance in the registration reply, the balance must come from a separate
        // request to the host-named proxy.
        provider.accounts.get("alice").regbal = false;
        MainActivity main = registered(open("alice", "alice123", "localhost:" + provider.sipPort("tcp"), null));
        // A separately fetched balance shows four decimals, 12.5000, where the registration header
        // gave 12.50.
        assertEquals("$ 12.5000", text(main, R.id.balanceTxt));
    }
}
