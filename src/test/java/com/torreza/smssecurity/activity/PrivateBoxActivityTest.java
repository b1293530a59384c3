/*
 * Tests the private box screen against one private thread holding two messages, an inbox SMS and a
 * sent SMS for a saved contact, which is built before each test with the inherited AppTest
 * helpers. Each test taps the first row of the private list, picks a quick action by its label,
 * and then checks both stores: PrivateSMSController for the private copy and SmsController for the
 * regular one. The thread id captured in setup links these checks, because the same id is looked
 * up in both stores after each action.
 */
package com.torreza.smssecurity.activity;

import android.Manifest;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.torreza.smssecurity.AppTest;
import com.torreza.smssecurity.R;
import com.torreza.smssecurity.Utility.Constants;
import com.torreza.smssecurity.Utility.Functions;
import com.torreza.smssecurity.database.PrivateSMSController;
import com.torreza.smssecurity.database.SmsController;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTelephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PrivateBoxActivityTest extends AppTest {
    private PrivateBoxActivity box;
    /**
     * Id of the single private thread, read from the private store after setup so that each test
     * can query either store by it.
     */
    private String threadId;

    @Before
    public void aPrivateThread() {
        addContact("Alice", "5550101");
        addSms("inbox", "5550101", "Lunch?", 1000);
        addSms("sent", "5550101", "Sure", 2000);
        inbox();
        box = addToPrivate("Alice");
        // get(0) relies on the private store holding exactly one thread at this point; both
        // messages share this id.
        threadId = new PrivateSMSController(app).getAllSms().get(0).getThreadId();
    }

    /**
     * Clicks row 0 of the private list and then the quick-action entry whose text is action, so
     * the label has to match exactly, spaces included.
     */
    private void tapRow(String action) {
        row((RecyclerView) box.findViewById(R.id.private_list), 0).performClick();
        quickAction(action);
    }

    @Test
    public void viewReadsThePrivateStoreAndAReplyStaysPrivate() {
        // no inbox running: the box was opened from the notification
        for (ContentObserver observer : shadowOf(app.getContentResolver()).getContentObservers(Constants.SMS_URI)) {
            app.getContentResolver().unregisterContentObserver(observer);
        }
        // Makes the app the default SMS package here, unlike the next test, which opens the same
        // conversation without setting it.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        tapRow("View");
        Intent view = started(box, ConversationActivity.class);
        // The View action has to mark the started intent with from=PrivateBox.
        assertEquals("PrivateBox", view.getStringExtra("from"));
        ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class, view).setup().get();
        idle();
        // Two items means the conversation listed both private messages of the thread.
        assertEquals(2, ((RecyclerView) conversation.findViewById(R.id.message_thread)).getAdapter().getItemCount());

        // Sending needs SEND_SMS and READ_PHONE_STATE granted before the send button is clicked.
        grant(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        ((EditText) conversation.findViewById(R.id.message_)).setText("On my way");
        conversation.findViewById(R.id.send).performClick();
        idle();
        // Three private rows (the two from setup plus the reply) and no regular rows under the
        // same thread id show that the reply was stored only in the private store.
        assertEquals(3, new PrivateSMSController(app).getAllSmsByThreadId(threadId).size());
        assertTrue(new SmsController(app).getAllSmsByThreadId(threadId).isEmpty());
    }

    @Test
    public void viewReadsThePrivateStoreWhenNotTheDefaultApp() {
        tapRow("View");
        ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class, started(box, ConversationActivity.class)).setup().get();
        idle();
        assertEquals(2, ((RecyclerView) conversation.findViewById(R.id.message_thread)).getAdapter().getItemCount());
    }

    @Test
    public void moveToInboxTakesTheThreadOutOfTheBox() {
        // This label has two leading and two trailing spaces, which tapRow must match as they
        // stand.
        tapRow("  Move to Inbox  ");
        idle();
        assertTrue(new PrivateSMSController(app).getAllSms().isEmpty());
        assertEquals(2, new SmsController(app).getAllSmsByThreadId(threadId).size());
        // After the move, the thread id is no longer in the block list.
        assertFalse(Functions.isExistInBlockList(app, threadId));
        assertEquals(View.VISIBLE, box.findViewById(R.id.no_private_message).getVisibility());

        // back in the phone's store, so later inbox loads keep it
        Cursor sms = app.getContentResolver().query(Constants.SMS_URI, new String[]{"address", "body", "date", "type", "read"}, null, null, "date");
        assertEquals(2, sms.getCount());
        sms.moveToLast();
        // The newest row is the sent reply: address 5550101, body Sure, date 2000, type 2 and read
        // 1, joined with spaces so one comparison checks all five columns.
        assertEquals("5550101 Sure 2000 2 1", sms.getString(0) + " " + sms.getString(1) + " " + sms.getLong(2) + " " + sms.getInt(3) + " " + sms.getInt(4));
        sms.close();
        // Reopening the inbox lists one row, the single thread for 5550101.
        assertEquals(1, ((RecyclerView) inbox().findViewById(R.id.messageList)).getAdapter().getItemCount());
    }

    @Test
    public void deleteDropsThePrivateThread() {
        tapRow("Delete");
        // Unlike Move to Inbox, Delete needs no idle() before these checks, so the store and the
        // list are already empty when the tap returns.
        assertTrue(new PrivateSMSController(app).getAllSms().isEmpty());
        assertEquals(0, ((RecyclerView) box.findViewById(R.id.private_list)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, box.findViewById(R.id.no_private_message).getVisibility());
    }
}
