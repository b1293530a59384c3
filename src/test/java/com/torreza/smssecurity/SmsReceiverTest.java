/*
 * Tests SmsReceiver by handing it hand-built SMS intents and checking three results: the
 * notification it posts under id 11, the IncomingMessageActivity prompt it starts, and, when this
 * app is the default SMS app, the row it stores. Each test starts from the same state: one
 * contact, Alice, with one inbox message and a saved pattern. The sender's number decides whether
 * a message counts as private. The prompt and the notification's content intent are then built as
 * activities to follow where each one leads.
 */
package com.torreza.smssecurity;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony;
import android.widget.CheckBox;

import com.torreza.smssecurity.Utility.Constants;
import com.torreza.smssecurity.activity.DummyActivity;
import com.torreza.smssecurity.activity.IncomingMessageActivity;
import com.torreza.smssecurity.activity.MainActivity;
import com.torreza.smssecurity.activity.PrivateBoxActivity;
import com.torreza.smssecurity.activity.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTelephony;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SmsReceiverTest extends AppTest {
    /**
     * The system notification manager; posted notifications are read back through its Robolectric
     * shadow.
     */
    private NotificationManager notifications;

    @Before
    public void aContactAndThePattern() {
        addContact("Alice", "5550101");
        addSms("inbox", "5550101", "Lunch?", 1000);
        createPattern();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Empties the queue of recorded activity starts, so prompt() returns only what the
        // receiver starts and nothing started during setup.
        shadowOf((Application) app).clearNextStartedActivities();
    }

    /** An SMS-DELIVER PDU (3GPP, UCS-2 text) from a number of digits. */
    private static Intent sms(String action, String from, String text) {
        // Builds the PDU byte by byte. The sender goes in as its digit count, then the digits
        // packed two per byte with the second digit in the high nibble. For example, "5550202"
        // gives 0x55, 0x05, 0x02, 0xF2; the odd last digit is padded with 0xF.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(from.length());
        pdu.write(0x81);
        for (int i = 0; i < from.length(); i += 2) {
            // from must hold only digits, because each character is turned into a nibble by
            // subtracting '0'.
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (from.charAt(i) - '0'));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.write(new byte[]{0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00}, 0, 7);
        // The body is UTF-16BE, with its byte length written first as a single byte. "Hello there"
        // has 11 chars, so it takes 22 bytes.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        Intent intent = new Intent(action);
        // The extras match those of a platform SMS intent: a "pdus" array holding one PDU, and a
        // "format" extra.
        intent.putExtra("pdus", new Object[]{pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        return intent;
    }

    private void receive(String from) {
        // Calls onReceive directly with the application context rather than broadcasting. The
        // action is always SMS_RECEIVED and the text is always the same.
        new SmsReceiver().onReceive(app, sms(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, from, "Hello there"));
    }

    private Intent prompt() {
        // Pops the next activity start recorded on the application. It returns null when nothing
        // was started.
        return shadowOf((Application) app).getNextStartedActivity();
    }

    @Test
    public void anotherSenderIsNotifiedAndPromptedToTheInbox() {
        receive("5550202");
        Notification notification = shadowOf(notifications).getNotification(11);
        assertEquals("SMS_Vault_Channel_Id", notification.getChannelId());
        assertEquals("Message From:", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("5550202", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        Intent prompt = prompt();
        assertEquals(IncomingMessageActivity.class.getName(), prompt.getComponent().getClassName());
        // The default of true makes this fail if the extra is missing, so the prompt must carry
        // isBlackListed set to false for a sender who is not private.
        assertFalse(prompt.getBooleanExtra("isBlackListed", true));
        IncomingMessageActivity incoming = Robolectric.buildActivity(IncomingMessageActivity.class, prompt).setup().get();
        // The prompt text is searched from the dialog's root view, and it quotes the sender's
        // number.
        assertTrue(find(latestDialog().findViewById(R.id.ok).getRootView(), "Message from 5550202.\nDo you want to read?") != null);
        click(latestDialog().findViewById(R.id.ok).getRootView(), "OK");
        started(incoming, MainActivity.class);
        // Accepting the prompt also deletes the notification channel.
        assertNull(notifications.getNotificationChannel("SMS_Vault_Channel_Id"));
    }

    @Test
    public void aPrivateSendersPromptAndNotificationAskThePatternFirst() {
        // Once Alice is private, the notification for her number opens DummyActivity rather than
        // MainActivity.
        addToPrivate("Alice");
        receive("5550101");
        Notification notification = shadowOf(notifications).getNotification(11);
        Intent fromNotification = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DummyActivity.class.getName(), fromNotification.getComponent().getClassName());
        // Drops the first delivery's prompt, so the prompt checked next comes from the second
        // delivery.
        shadowOf((Application) app).clearNextStartedActivities();
        receive("5550101");
        Intent prompt = prompt();
        assertTrue(prompt.getBooleanExtra("isBlackListed", false));

        IncomingMessageActivity incoming = Robolectric.buildActivity(IncomingMessageActivity.class, prompt).setup().get();
        click(latestDialog().findViewById(R.id.ok).getRootView(), "OK");
        // Drawing cells 1, 5 and 9 in that order unlocks the box. Both the prompt path and the
        // notification path reach PrivateBoxActivity only after this.
        drawPattern(incoming, 1, 5, 9);
        started(incoming, PrivateBoxActivity.class);

        DummyActivity dummy = Robolectric.buildActivity(DummyActivity.class, fromNotification).setup().get();
        drawPattern(dummy, 1, 5, 9);
        started(dummy, PrivateBoxActivity.class);
        // DummyActivity finishes once the box starts, so back does not return to it.
        assertTrue(dummy.isFinishing());
    }

    @Test
    public void settingsTurnTheNotificationAndThePromptOff() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((CheckBox) settings.findViewById(R.id.enable_Dialog)).setChecked(false);
        ((CheckBox) settings.findViewById(R.id.enableNotification)).setChecked(false);
        // Unchecking both boxes and saving turns both outputs off for the same non-private sender:
        // no notification 11 and no prompt.
        click(settings.findViewById(android.R.id.content), "Save");
        shadowOf((Application) app).clearNextStartedActivities();
        receive("5550202");
        assertNull(shadowOf(notifications).getNotification(11));
        assertNull(prompt());
    }

    @Test
    public void theDefaultAppStoresTheMessageOnDeliverOnly() {
        // Makes this app the default SMS app. A RECEIVED delivery then starts nothing. Only
        // SMS_DELIVER stores the message, as unread inbox (type 1, read 0), and starts the prompt.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        receive("5550202");
        assertNull(prompt());
        new SmsReceiver().onReceive(app, sms(Telephony.Sms.Intents.SMS_DELIVER_ACTION, "5550202", "Hello there"));
        Cursor stored = app.getContentResolver().query(Constants.SMS_URI, null, "address = '5550202' AND type = 1 AND read = 0 AND body = 'Hello there'", null, null);
        assertEquals(1, stored.getCount());
        stored.close();
        assertEquals(IncomingMessageActivity.class.getName(), prompt().getComponent().getClassName());
    }
}
