/*
 * Tests the settings screen against a local GreenMail SMTP server that starts before each test and
 * stops after it, with the JavaMail system properties pointed at its dynamic port and SSL turned
 * off. The tests read saved values back through Functions.getSettingValue. Most of them create a
 * pattern first, because saving a changed address or changing the pattern only takes effect after
 * the current pattern is drawn. The recovery tests follow the forgotten-pattern path into a dialog
 * that either mails the pattern to the saved address or reports that no address is set.
 */
package com.torreza.smssecurity.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.torreza.lib.ui.lockpattern.LockPatternActivity;
import com.torreza.smssecurity.AppTest;
import com.torreza.smssecurity.R;
import com.torreza.smssecurity.Utility.Functions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import javax.mail.internet.MimeMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends AppTest {
    private GreenMail mailServer;

    @Before
    public void mailServer() {
        // dynamicPort lets each run take a free port, which is then copied into mail.smtp.port.
        mailServer = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mailServer.start();
        mailServer.setUser("sender@mail.example", "PASSWORD_PLACEHOLDER");
        // System properties last for the whole JVM, so each new server run overwrites the port set
        // by the previous test.
        System.setProperty("mail.smtp.host", "localhost");
        System.setProperty("mail.smtp.port", String.valueOf(mailServer.getSmtp().getPort()));
        System.setProperty("mail.smtp.ssl.enable", "false");
    }

    @After
    public void stopMailServer() {
        // Stopping in @After releases the port even when a test fails.
        mailServer.stop();
    }

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static void save(SettingsActivity settings) {
        // Clicks the view labelled Save anywhere in the activity's content tree.
        click(settings.findViewById(android.R.id.content), "Save");
    }

    @Test
    public void showsAndSavesTheSwitchesTextAndAddress() {
        createPattern();
        SettingsActivity settings = open();
        // Right after createPattern, the dialog option is checked, the notification text is
        // Message From:, and linearLayout1 is visible.
        assertTrue(((CheckBox) settings.findViewById(R.id.enable_Dialog)).isChecked());
        assertEquals("Message From:", ((EditText) settings.findViewById(R.id.notification_message)).getText().toString());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.linearLayout1).getVisibility());

        ((CheckBox) settings.findViewById(R.id.enable_Dialog)).setChecked(false);
        ((CheckBox) settings.findViewById(R.id.enableNotification)).setChecked(false);
        // Unchecking notifications hides the notification section at once, before any save.
        assertEquals(View.GONE, settings.findViewById(R.id.notification).getVisibility());
        ((EditText) settings.findViewById(R.id.notification_message)).setText("New SMS");
        ((EditText) settings.findViewById(R.id.email)).setText("me@mail.example");
        save(settings);
        assertEquals("Setting has been saved successfully.", ShadowToast.getTextOfLatestToast());
        HashMap<String, String> saved = Functions.getSettingValue(app);
        // Switches are stored as the strings 0 or 1; the key enable_notofication must be used
        // exactly as spelled.
        assertEquals("0", saved.get("enable_dialog"));
        assertEquals("0", saved.get("enable_notofication"));
        assertEquals("New SMS", saved.get("notification_message"));
        assertEquals("me@mail.example", saved.get("email_address"));
        // After the first save, the address shows in the email_ text view, and edit reveals the
        // input field again.
        assertEquals("me@mail.example", ((TextView) settings.findViewById(R.id.email_)).getText().toString());
        settings.findViewById(R.id.edit).performClick();
        assertTrue(settings.findViewById(R.id.email).isShown());

        // With an address already saved, a change is held back: the stored value stays the old one
        // after Save and switches only once the pattern 1-5-9 is drawn.
        settings = open();
        settings.findViewById(R.id.edit).performClick();
        ((EditText) settings.findViewById(R.id.email)).setText("new@mail.example");
        save(settings);
        assertEquals("me@mail.example", Functions.getSettingValue(app).get("email_address"));
        drawPattern(settings, 1, 5, 9);
        assertEquals("new@mail.example", Functions.getSettingValue(app).get("email_address"));
        // After the current pattern is drawn, change password starts LockPatternActivity for a
        // result with the create action.
        settings.findViewById(R.id.change_password).performClick();
        drawPattern(settings, 1, 5, 9);
        assertEquals(LockPatternActivity._ActionCreatePattern, shadowOf(settings).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void changingThePatternDrawsTheOldOneThenCreatesANewOne() {
        createPattern();
        SettingsActivity settings = open();
        settings.findViewById(R.id.change_password).performClick();
        drawPattern(settings, 1, 5, 9);
        drawPattern(settings, 3, 5, 7);
        // The stored pattern for dots 3, 5, 7 is row 0 column 2, row 1 column 1, row 2 column 0,
        // so the dots are numbered 1 to 9 row by row from the top left.
        assertEquals("(row=0,clmn=2)(row=1,clmn=1)(row=2,clmn=0)", Functions.getSettingValue(app).get("pattern"));
        settings = open();
        settings.findViewById(R.id.change_password).performClick();
        // The old pattern 1-5-9 no longer passes, so the lock screen does not finish.
        assertFalse(drawPattern(settings, 1, 5, 9).isFinishing());
    }

    @Test
    public void aForgottenPatternIsMailedToTheSavedAddress() throws Exception {
        createPattern();
        SettingsActivity settings = open();
        ((EditText) settings.findViewById(R.id.email)).setText("me@mail.example");
        save(settings);
        settings.findViewById(R.id.change_password).performClick();
        forgotPattern(settings);
        click(latestDialog().findViewById(R.id.ok).getRootView(), "Recover");
        // The recover dialog is filled in with the saved address.
        assertEquals("me@mail.example", ((TextView) latestDialog().findViewById(R.id.email_add)).getText().toString());
        click(latestDialog().findViewById(R.id.ok).getRootView(), "Send mail");

        // Waits up to 5000 ms for one message to reach the server before reading it.
        assertTrue(mailServer.waitForIncomingEmail(5000, 1));
        MimeMessage mail = mailServer.getReceivedMessages()[0];
        assertEquals("me@mail.example", mail.getAllRecipients()[0].toString());
        assertEquals("SMS VAULT : Pattern Recovery", mail.getSubject());
        // The body is read as a String and lists the pattern's dots as 1 -> 5 -> 9 inside an h2
        // heading.
        assertTrue(((String) mail.getContent()).contains("<h2> 1 -> 5 -> 9</h2>"));
        // The success toast is checked only after idle() has run the queued main-looper work.
        idle();
        assertEquals("Mail has been sent successfully.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoAddressSavedRecoveryOnlySaysSo() {
        // No address is saved in this test, and the path reaches the pattern lock through the main
        // screen's menu and its Private box entry.
        MainActivity main = createPattern();
        main.findViewById(R.id.menu).performClick();
        click(latestDialog().findViewById(R.id.dialog_layout), "Private box");
        forgotPattern(main);
        // Here the button reads RECOVER in upper case, unlike Recover on the settings path.
        click(latestDialog().findViewById(R.id.ok).getRootView(), "RECOVER");
        assertEquals("You havn't configured account yet. Please configured from setting page.", ShadowToast.getTextOfLatestToast());
        // A 100 ms wait with no message shows that nothing was sent.
        assertFalse(mailServer.waitForIncomingEmail(100, 1));
    }
}
