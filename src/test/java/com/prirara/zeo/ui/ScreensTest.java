/*
 * Robolectric tests that drive the app's screens with SipService declared unbindable, so every
 * screen runs as if the service never connects. The first test enters settings from the dialer,
 * clicks each settings choice, and then checks what the account, about and policy screens show and
 * launch. The other two tests close screens straight after setup, or press their controls, before
 * any connection exists. The helpers open and text are shared by all three tests: open builds the
 * activity named by a started intent, and text reads a TextView.
 */
package com.prirara.zeo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.prirara.zeo.R;
import com.prirara.zeo.service.SipService;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.utils.ZeoAppContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** The settings, account, about and privacy policy screens as the dialer opens them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
    @Test
    public void settingsLeadToAccountAboutAndPolicy()
    {
        Application app = RuntimeEnvironment.getApplication();
        // An unbindable component makes bindService fail, so no ServiceConnection is ever
        // connected and each screen must work without the service.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, SipService.class));
        // Static fields outlive each test's application, so any service reference left by an
        // earlier test is cleared here.
        SettingsActivity.mainISipService = null;
        // The stored user name carries OTP_PREFIX, and the account screen is expected to show it
        // without the prefix (see the Username assertion below).
        app.getSharedPreferences(ZeoAppContext.USER_ACC_PREF, 0).edit()
                .putString("PREF_USER_NAME", SettingsActivity.OTP_PREFIX + "alice").putString("PREF_USER_PASSWORD", "pw1").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The raw balance ends in a space; the account screen later shows it as "$ 12.5000", with
        // the trailing space gone.
        MainActivity.getBalance("$ 12.5000 ");

        ArrayList<View> found = new ArrayList<>();
        // The settings control is located by its visible label rather than by an id.
        main.getWindow().getDecorView().findViewsWithText(found, main.getString(R.string.settings), View.FIND_VIEWS_WITH_TEXT);
        shadowOf(main).clearNextStartedActivities();
        found.get(0).performClick();
        // Without the three runtime permissions the click starts nothing; once they are granted
        // below, the same click opens settings.
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        found.get(0).performClick();
        Activity settings = open(shadowOf(main).getNextStartedActivity());
        // The first child of the content frame is taken as the list of choices, so each of its
        // children is one settings entry.
        ViewGroup choices = (ViewGroup) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < choices.getChildCount(); i++)
        {
            // getNextStartedActivity consumes the launch, so each turn reads only its own click.
            // The children must be in the order asserted after the loop.
            choices.getChildAt(i).performClick();
            opened.add(shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(Arrays.asList(myaccount.class.getName(), AboutActivity.class.getName(), privacyPolicy.class.getName()), opened);

        // Each screen is built directly from a fresh intent rather than from the launches recorded
        // above.
        Activity account = open(new Intent(app, myaccount.class));
        assertEquals("Username : alice", text(account, R.id.pin));
        assertEquals("Password : pw1", text(account, R.id.password));
        assertEquals("Balance     : $ 12.5000", text(account, R.id.balance));

        Activity about = open(new Intent(app, AboutActivity.class));
        // The about text is the label and the version value joined by a newline.
        assertEquals("Version\n29", text(about, R.id.about_view));
        about.findViewById(R.id.website).performClick();
        Intent site = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.company.example/", site.getDataString());
        // The ResolveInfo is registered for a plain-text ACTION_SEND, so the support button finds
        // that package. The chooser then wraps a message/rfc822 intent bound to it.
        ResolveInfo gmail = new ResolveInfo();
        gmail.activityInfo = new ActivityInfo();
        gmail.activityInfo.packageName = "com.google.android.gm";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), gmail);
        about.findViewById(R.id.support).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.google.android.gm", mail.getPackage());
        assertEquals("message/rfc822", mail.getType());

        Activity policy = open(new Intent(app, privacyPolicy.class));
        String page = shadowOf((WebView) policy.findViewById(R.id.webView1)).getLastLoadedUrl();
        // The loaded URL is passed as the failure message, so a mismatch shows the page actually
        // requested.
        assertTrue(page, page.contains("/PRIVACYPOLICY/policy?"));

        // Idling lets the dialer's toolbar menu be built before its privacy policy item is
        // triggered.
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) main.findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(R.id.privacypolicy, 0);
        assertEquals(privacyPolicy.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The intent must name an explicit component. Its class is loaded by name and given the same
     * intent, so extras reach the new screen. A class that cannot be found fails the test with an
     * AssertionError.
     */
    static Activity open(Intent intent)
    {
        try
        {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    static String text(Activity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    // Screens closed or used before the service has connected.

    @Test
    public void screensClosedBeforeTheServiceConnectsLetGoOfItTheirReceiversAndWakeLocks()
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, SipService.class));
        // This is the baseline count; every screen must leave the number of registered receivers
        // unchanged after it is destroyed.
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        // registrationError is set for the whole loop and cleared once all five screens have
        // passed.
        SettingsActivity.registrationError = true;
        for (Class<? extends Activity> screen : Arrays.asList(StartActivity.class, HomeActivity.class, MainActivity.class, InCallActivity.class, CallLandingActivity.class))
        {
            // Each screen runs its full lifecycle from setup to destroy before its receivers,
            // bindings and wake lock are checked. The simple name labels any failure.
            Robolectric.buildActivity(screen).setup().pause().stop().destroy();
            String name = screen.getSimpleName();
            assertEquals(name, receivers, shadowOf(app).getRegisteredReceivers().size());
            assertEquals(name, 0, shadowOf(app).getBoundServiceConnections().size());
            // The check passes when no wake lock was ever created or the latest one has been
            // released.
            assertFalse(name, ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld());
        }
        SettingsActivity.registrationError = false;
    }

    @Test
    public void controlsUsedBeforeTheServiceConnectsDoNotCrash()
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, SipService.class));
        InCallActivity inCall = Robolectric.buildActivity(InCallActivity.class).setup().get();
        // The handlers are called with a null view. The test requires only that they return
        // without throwing, and that ending the call finishes the screen.
        inCall.onSpeakerPhone(null);
        inCall.onEndBtnClick(null);
        assertTrue(inCall.isFinishing());
        // Back on the dialer asks for confirmation in an AlertDialog instead of closing at once.
        Robolectric.buildActivity(MainActivity.class).setup().get().onBackPressed();
        assertEquals("Do you want to Exit ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
