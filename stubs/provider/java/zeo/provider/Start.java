/*
 * The start command (README): runs the stand-in provider on loopback, points the app's settings at
 * it, lets bindService reach SipService as the system would, opens the launcher activity
 * (StartActivity) in Robolectric, the app's host, and prints what the screen shows. Tests use wire()
 * for the same set-up.
 */
package zeo.provider;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ram.testlibrary.AppContextProvider;

import com.prirara.zeo.service.SipService;
import com.prirara.zeo.ui.StartActivity;
import com.prirara.zeo.utils.SessionLogUtils;
import com.prirara.zeo.utils.Utils;
import com.prirara.zeo.utils.ZeoAppContext;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start
{
    /** Starts the provider from the given table and wires the app to it; the caller stops it. */
    public static Provider wire(String table) throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Provider p = Provider.start(table);
        // Robolectric creates manifest providers only on request; the system creates this one at start.
        Robolectric.setupContentProvider(AppContextProvider.class);
        // The service's creation loads the key that the stored hosts are written with.
        SipService service = Robolectric.setupService(SipService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class), service.onBind(null));
        String http = "http://127.0.0.1:" + p.http.port();
        String sip = "127.0.0.1:" + p.sipPort("tcp");
        app.getSharedPreferences(ZeoAppContext.USER_ACC_PREF, 0).edit()
                .putString(ZeoAppContext.PREF_SM_DNS_URL, http + "/resolve")
                .putString(ZeoAppContext.PREF_SM_FETCH_OUT, Utils.dataE(sip))
                .putString(ZeoAppContext.PREF_OUTBOUND_HOST, Utils.dataE(sip))
                .putString(ZeoAppContext.PREF_SIP_HOST, Utils.textR("127.0.0.1", "encrypt"))
                .putString(ZeoAppContext.PREF_BG_FETCH_IPS, Utils.dataE(http + "/fetchips"))
                .putString(SessionLogUtils.PREF_SESSION_LOG_URL, http + "/log")
                .putString(Utils.PREF_IP_INFO_URL, http + "/ipinfo")
                .commit();
        return p;
    }

    /** The table of stubs/provider/accounts.txt. */
    public static String table() throws Exception
    {
        return new String(Files.readAllBytes(Paths.get("stubs/provider/accounts.txt")), StandardCharsets.UTF_8);
    }

    @Test
    public void start() throws Exception
    {
        Provider p = wire(table());
        StartActivity screen = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("StartActivity shows:");
        print(screen.getWindow().getDecorView());
        p.stop();
    }

    static void print(View v)
    {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
        {
            TextView t = (TextView) v;
            String text = t.getText().length() > 0 ? t.getText().toString() : t.getHint() == null ? "" : "[" + t.getHint() + "]";
            if (!text.isEmpty())
            {
                System.out.println("  " + text);
            }
        }
        if (v instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
