/*
 * Tests the conversation screen reached through the inbox's View quick action. It covers the order
 * and form of the message bubbles and marking the thread read. It covers replying: the permission
 * request, the SmsManager send, the sent-box row, the cleared input and one report per send. It
 * also checks that a blank reply is refused. Every test starts from one thread with Alice: an
 * inbox message at 1000 and a sent reply at 2000.
 */
package com.torreza.smssecurity.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torreza.smssecurity.AppTest;
import com.torreza.smssecurity.R;
import com.torreza.smssecurity.Utility.Constants;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConversationActivityTest extends AppTest {

    @Before
    public void thread() {
        addContact("Alice", "5550101");
        addSms("inbox", "5550101", "Lunch?", 1000);
        addSms("sent", "5550101", "Sure", 2000);
    }

    private ConversationActivity view() {
        MainActivity main = inbox();
        // Tapping the row opens the quick-action menu. View records a start of
        // ConversationActivity, which is built here from the recorded intent.
        row((RecyclerView) main.findViewById(R.id.messageList), 0).performClick();
        quickAction("View");
        ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class, started(main, ConversationActivity.class)).setup().get();
        // Idles so the thread's messages are loaded into the list before it is read.
        idle();
        return conversation;
    }

    private static String bubble(RecyclerView list, int position, int id) {
        View row = row(list, position);
        // Returns the bubble's text only when its container is visible; null means the row is the
        // other kind. The received container maps to received_message, and any other id maps to
        // sent_message.
        return row.findViewById(id).getVisibility() == View.VISIBLE ? ((TextView) row.findViewById(id == R.id.received ? R.id.received_message : R.id.sent_message)).getText().toString() : null;
    }

    private Cursor provider(String selection) {
        return app.getContentResolver().query(Constants.SMS_URI, null, selection, null, null);
    }

    @Test
    public void viewShowsTheThreadOldestFirstAndMarksItRead() {
        ConversationActivity conversation = view();
        assertEquals("Alice", ((TextView) conversation.findViewById(R.id.title)).getText().toString());
        RecyclerView list = conversation.findViewById(R.id.message_thread);
        assertEquals(2, list.getAdapter().getItemCount());
        // A received bubble ends with ", <number>:", a blank line, the body and a newline. A sent
        // bubble ends with ", Me:" in the same form. The part before the comma is not checked.
        assertTrue(bubble(list, 0, R.id.received).endsWith(", 5550101:\n\nLunch?\n"));
        assertNull(bubble(list, 0, R.id.sent));
        assertTrue(bubble(list, 1, R.id.sent).endsWith(", Me:\n\nSure\n"));
        assertNull(bubble(list, 1, R.id.received));
        // No unread rows remain, so opening the thread marks the inbox message read in the
        // provider.
        Cursor unread = provider("read = 0");
        assertEquals(0, unread.getCount());
        unread.close();
    }

    @Test
    public void replyAsksPermissionSendsAndLandsInTheSentBox() {
        ConversationActivity conversation = view();
        ((EditText) conversation.findViewById(R.id.message_)).setText("See you at one");
        conversation.findViewById(R.id.send).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(conversation).getLastRequestedPermission();
        // With neither permission held, the send click asks for both. They are granted before the
        // result is delivered, so the send proceeds inside onRequestPermissionsResult.
        assertEquals(2, request.requestedPermissions.length);
        grant(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        conversation.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();

        // The SmsManager shadow records the last text send, so destination and text can be checked
        // without a radio.
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5550101", sent.getDestinationAddress());
        assertEquals("See you at one", sent.getText());
        // Type 2 rows are the sent box, so the reply must be stored there for Alice's number.
        Cursor sentBox = provider("type = 2 AND body = 'See you at one' AND address = '5550101'");
        assertEquals(1, sentBox.getCount());
        sentBox.close();
        RecyclerView list = conversation.findViewById(R.id.message_thread);
        // The reply becomes the third row, last because the list runs oldest first, and the input
        // is cleared.
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(bubble(list, 2, R.id.sent).endsWith("See you at one\n"));
        assertEquals("", ((EditText) conversation.findViewById(R.id.message_)).getText().toString());

        // each send shows its own report once
        app.sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, Activity.RESULT_OK, null, null);
        idle();
        ((EditText) conversation.findViewById(R.id.message_)).setText("Or two");
        conversation.findViewById(R.id.send).performClick();
        app.sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, Activity.RESULT_OK, null, null);
        idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("SMS sent successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBlankReplyIsNotSent() {
        // Permissions are granted before the click, so sending goes straight to the blank check
        // with no request.
        grant(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        ConversationActivity conversation = view();
        ((EditText) conversation.findViewById(R.id.message_)).setText("   ");
        conversation.findViewById(R.id.send).performClick();
        idle();
        assertEquals("Blank message could not be sent.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        Cursor all = provider(null);
        // Only the two seeded rows exist, so the blank reply wrote nothing to the store.
        assertEquals(2, all.getCount());
        all.close();
    }
}
