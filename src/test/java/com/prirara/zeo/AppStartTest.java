/*
 * Robolectric tests that start the app with a provider wired before each test and stopped after
 * it. One test checks the launcher screen's version label and operator field. The other opens
 * every declared activity in turn, then expects the SIP service interface to be set and not in a
 * call.
 */
package com.prirara.zeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.prirara.zeo.service.ISipServiceInterface;
import com.prirara.zeo.ui.StartActivity;
import com.prirara.zeo.ui.generic.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zeo.provider.Provider;
import zeo.provider.Start;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    Provider provider;

    @Before
    public void wire() throws Exception
    {
        // A fresh provider is wired for each test, so tests don't share its state.
        provider = Start.wire(Start.table());
    }

    @After
    public void stop()
    {
        provider.stop();
    }

    @Test
    public void launcherShowsTheSignInForm()
    {
        StartActivity screen = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Tied to the displayed version label, so this must change whenever the version does.
        assertEquals("1.58", ((TextView) screen.findViewById(R.id.version)).getText().toString());
        assertNotNull(screen.findViewById(R.id.opTxt));
    }

    @Test
    public void everyActivityOpensAndTheServiceAnswers() throws Exception
    {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo[] activities = pm.getPackageInfo("com.prirara.zeo", PackageManager.GET_ACTIVITIES).activities;
        // Fixed at 11, so adding or removing an activity means updating this count.
        assertEquals(11, activities.length);
        for (ActivityInfo info : activities)
        {
            Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class)).setup();
            // Idling runs work posted to the main thread before the next activity starts and
            // before the service check.
            shadowOf(Looper.getMainLooper()).idle();
        }
        ISipServiceInterface service = SettingsActivity.mainISipService;
        assertNotNull(service);
        assertFalse(service.isActiveCall());
    }
}
