/*
 * Shows an about screen with a fixed version label and two tappable text views. One opens the
 * project website in a browser. The other builds an email chooser limited to a fixed list of mail
 * app packages. Exceptions from either action are swallowed inside the click listeners, so a tap
 * never crashes the screen, and the up button closes the activity.
 */
package com.prirara.zeo.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prirara.zeo.R;

import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_color)));

        final TextView about_view = (TextView) this.findViewById(R.id.about_view);
        final TextView website = (TextView) this.findViewById(R.id.website);
        final TextView support = (TextView) this.findViewById(R.id.support);

        try {
            getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ef) {
            ef.printStackTrace();
        }

        try {
            about_view.setText("Version\n29");

            website.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    try {
                        weburl();
                    } catch (Exception ex) {
                    }
                }
            });
            support.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    try {
                        SendFeedback(getShareApplication(), "Send email");
                    } catch (Exception ex) {
                    }
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Asks the package manager for every activity that accepts a plain-text ACTION_SEND. For each
     * one whose lower-cased package name is in values, it builds a message/rfc822 send intent
     * pinned to that package, with a fixed recipient, a subject and a blank body. An app exposing
     * several matching activities adds one intent per activity, all for the same package.
     */
    private void SendFeedback(final List<String> values, String ChooserText) {
        try {

            final List<Intent> targetIntents = new ArrayList<Intent>();
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");

            final PackageManager pm = getApplicationContext().getPackageManager();
            final List<ResolveInfo> resInfo = pm.queryIntentActivities(share, 0);
            if (!resInfo.isEmpty()) {
                for (ResolveInfo resolveInfo : resInfo) {
                    Intent email = new Intent(Intent.ACTION_SEND);
                    email.putExtra(Intent.EXTRA_EMAIL,
                            new String[]{"support@company.example "});
                    email.putExtra(Intent.EXTRA_SUBJECT, "Support Form");
                    email.putExtra(Intent.EXTRA_TEXT, " ");
                    email.setType("message/rfc822");
                    // Both sides are lower case, so a match needs the package name in the list to
                    // be written in lower case.
                    if (values.contains(resolveInfo.activityInfo.packageName.toLowerCase())) {
                        email.setPackage(resolveInfo.activityInfo.packageName.toLowerCase());
                        targetIntents.add(email);
                    }
                }
                // The first matching intent becomes the chooser's main target and the rest are
                // added as initial intents, so only the listed mail apps are offered. If nothing
                // matched, remove(0) throws IndexOutOfBoundsException, the catch below prints it,
                // and no chooser is shown.
                Intent chooserIntent = Intent.createChooser(
                        targetIntents.remove(0), ChooserText);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        targetIntents.toArray(new Parcelable[]{}));
                startActivity(chooserIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Package names compared against the lower-cased names from the query in SendFeedback, so
     * entries must be in lower case.
     */
    private List<String> getShareApplication() {
        List<String> targetApps = new ArrayList<String>();
        targetApps.add("com.android.email");
        targetApps.add("com.google.android.gm");
        return targetApps;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Nothing checks that a browser exists. If none can handle the intent, startActivity throws
     * ActivityNotFoundException, which the website click listener swallows.
     */
    public void weburl() {
        Uri uri = Uri
                .parse("http://www.company.example/");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
