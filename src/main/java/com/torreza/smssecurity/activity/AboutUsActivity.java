/*
 * Shows an information screen for the app. It fills an HTML text block with the installed version
 * name and makes its links tappable. Buttons open a privacy page, the app's store listing, an
 * email chooser for feedback and a developer page; the store and feedback launches catch a failed
 * start and show a toast. Both the on-screen back button and the system back key start
 * MainActivity and finish this screen. onPause plays the exit animation.
 */
package com.torreza.smssecurity.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torreza.smssecurity.R;
import com.torreza.smssecurity.Utility.AppUtils;

public class AboutUsActivity extends Activity
{

    TextView about_us,tvPrivacyPolicy;
    TextView title;
    Button more_app, app_page;
    ImageView menu;
    Button feedback;
    Button back;

    String aboutusContent;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        // Called before setContentView so the entry animation applies as this activity arrives;
        // onPause sets the matching exit pair.
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
        setContentView(R.layout.activity_about_us);

        title = (TextView) findViewById(R.id.title);
        about_us = (TextView) findViewById(R.id.about_us_content);
        menu = (ImageView) findViewById(R.id.menu);
        app_page = (Button) findViewById(R.id.app_page);
        feedback = (Button) findViewById(R.id.feedback);
        more_app = (Button) findViewById(R.id.more_apps);
        tvPrivacyPolicy = (TextView)findViewById(R.id.tvPrivacyPolicy);

        back = (Button) findViewById(R.id.back);

        // ORs the underline flag into the current paint flags, so any other flags already on the
        // view are kept.
        tvPrivacyPolicy.setPaintFlags(tvPrivacyPolicy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        title.setText("About Us");
        menu.setVisibility(View.GONE);

        String version;
        try
        {
            // Looks up this app's own package info; flags 0 asks for no extra sections, only basic
            // fields such as versionName.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // String.valueOf turns a null versionName into the text "null" instead of throwing.
            version = String.valueOf(pInfo.versionName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            // Fallback so the heading still carries a version when the lookup fails, ending in
            // "(v1.0)".
            version = "1.0";
        }

        aboutusContent="<b><h3>SMS VAULT(v"+version+")"+"</h3></b>" +
                "This application is developed by <b>Example Apps Studio.</b> " +
                "A fastest growing Android Apps Development Company Building Smartest &amp; Intuitive Mobile Apps to Deliver an Enriching Experience.<br><br><b>SMS VAULT</b> is an application through which you can maintain security for your personal SMS.<br><br><a href=https://www.exampleapps.example>www.exampleapps.example</a>";

        about_us.setText(Html.fromHtml(aboutusContent));
        // Without LinkMovementMethod, the anchor produced by Html.fromHtml would show as link text
        // but would not respond to taps.
        about_us.setMovementMethod(LinkMovementMethod.getInstance());

        tvPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.exampleapps.example/privacy-policy/"));
                startActivity(browserIntent);
            }
        });

        app_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The market scheme targets an installed store app. If no activity handles it, the
                // ActivityNotFoundException is caught and its text shown as a toast.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e) {
                    AppUtils.showToast(getApplicationContext(),e.toString());
                }
            }
        });

        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent (Intent.ACTION_SEND );
                intent.putExtra (Intent.EXTRA_EMAIL, new String[]{"support@exampleapps.example"});
                intent.putExtra (Intent.EXTRA_SUBJECT, "SMS Vault feedback");
                intent.setType ("message/rfc822" );
                try {
                    // createChooser lets the user pick among apps that accept the message/rfc822
                    // type. Any exception from the launch falls through to the no-client toast.
                    startActivity (Intent.createChooser(intent, "Choose an Email client :" ));
                }
                catch (Exception e){
                    AppUtils.showToast(getApplicationContext(),"Sorry no email client found in your device.");
                }
            }
        });

        more_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("https://play.google.com/store/apps/developer?id=ExampleAppsStudio");
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e) {
                    AppUtils.showToast(getApplicationContext(), e.toString());
                }
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts MainActivity explicitly and then finishes, which is the same path
                // onBackPressed takes.
                Intent intent=new Intent(getApplicationContext(),MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);
        super.onPause();
    }

    /**
     * Replaces the default back handling without calling super, so MainActivity is started before
     * this screen closes.
     */
    @Override public void onBackPressed(){
        startActivity(new Intent(getApplicationContext(),MainActivity.class));
        finish();
    }
}
