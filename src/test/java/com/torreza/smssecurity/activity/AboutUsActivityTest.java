/*
 * Checks the about screen's version text and the intent each link button starts. It also checks
 * that back starts MainActivity and finishes the screen.
 */
package com.torreza.smssecurity.activity;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.torreza.smssecurity.AppTest;
import com.torreza.smssecurity.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AboutUsActivityTest extends AppTest {

    @Test
    public void showsTheVersionAndOpensItsLinksThenGoesBack() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // Only the start of the text is compared, so the rest of the about text can change freely.
        assertTrue(((TextView) about.findViewById(R.id.about_us_content)).getText().toString().startsWith("SMS VAULT(v1.0)"));

        about.findViewById(R.id.tvPrivacyPolicy).performClick();
        // Each click is followed by reading the next started intent, so the checks follow the
        // click order.
        assertEquals(Uri.parse("https://www.exampleapps.example/privacy-policy/"), shadowOf(about).getNextStartedActivity().getData());
        about.findViewById(R.id.app_page).performClick();
        assertEquals(Uri.parse("market://details?id=com.torreza.smssecurity"), shadowOf(about).getNextStartedActivity().getData());
        about.findViewById(R.id.feedback).performClick();
        // The started intent wraps the mail intent under EXTRA_INTENT. The address checked is the
        // first entry of its EXTRA_EMAIL array.
        Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@exampleapps.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        about.findViewById(R.id.more_apps).performClick();
        // For More apps, only the host of the started URI is checked.
        assertEquals("play.google.com", shadowOf(about).getNextStartedActivity().getData().getHost());

        about.findViewById(R.id.back).performClick();
        started(about, MainActivity.class);
        assertTrue(about.isFinishing());
    }
}
