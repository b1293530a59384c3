/*
 * Tests the inbox screen. It covers one row per thread, newest first, with unread rows shaded, and
 * reloading when the provider changes. It covers deleting a thread and moving one to the private
 * box, the menu dialog with the pattern in front of the box, and double back to exit. It also
 * covers the default-app overlay, and how a new message on a private thread leaves the provider
 * whether or not the app is the default. Each test seeds Alice's thread (inbox at 1000, sent at
 * 2000) and an unknown sender at 3000.
 */
package com.torreza.smssecurity.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.Telephony;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.torreza.smssecurity.AppTest;
import com.torreza.smssecurity.R;
import com.torreza.smssecurity.Utility.Constants;
import com.torreza.smssecurity.Utility.Functions;
import com.torreza.smssecurity.Utility.UserPreferences;
import com.torreza.smssecurity.database.PrivateSMSController;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    @Before
    public void messages() {
        addContact("Alice", "5550101");
        addSms("inbox", "5550101", "Hi, it's Alice", 1000);
        addSms("sent", "5550101", "Hello Alice", 2000);
        addSms("inbox", "5550202", "Your code is 1234", 3000);
    }

    private static String rowText(MainActivity main, int position) {
        View row = row((RecyclerView) main.findViewById(R.id.messageList), position);
        // Builds the row as "sender: body". The assertions show the sender is the contact's name
        // when one matches and the bare number otherwise.
        return ((TextView) row.findViewById(R.id.messageFrom)).getText() + ": " + ((TextView) row.findViewById(R.id.message)).getText();
    }

    private int countSms(String selection) {
        Cursor c = app.getContentResolver().query(Constants.SMS_URI, null, selection, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void listsTheLatestMessageOfEachThreadNewestFirstWithUnreadShaded() {
        MainActivity main = inbox();
        RecyclerView list = main.findViewById(R.id.messageList);
        // Three messages in two threads give two rows. 5550202 (at 3000) comes first, then Alice,
        // whose row shows her newest message, the sent one at 2000.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("5550202: Your code is 1234", rowText(main, 0));
        assertEquals("Alice: Hello Alice", rowText(main, 1));
        // An unread row gets a 0xffcccccc background. Alice's row shows a sent message, so it has
        // no background at all.
        assertEquals(0xffcccccc, ((ColorDrawable) row(list, 0).getBackground()).getColor());
        assertNull(row(list, 1).getBackground());
        assertEquals(View.GONE, main.findViewById(R.id.no_records).getVisibility());
    }

    @Test
    public void rowsScrolledIntoViewAreShadedOnlyWhenUnread() {
        // Adds 40 single-message threads, 5552010 to 5552049, alternating inbox and sent so that
        // every other one is unread. This is enough rows to scroll and recycle views.
        for (int i = 0; i < 40; i++) {
            addSms(i % 2 == 0 ? "inbox" : "sent", "55520" + (10 + i), "Message " + i, 10000 + i);
        }
        MainActivity main = inbox();
        RecyclerView list = main.findViewById(R.id.messageList);
        // Lays the list out before scrolling, so scrollBy has children to move.
        row(list, 0);
        list.scrollBy(0, 1500);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Recycled views must have their shading reset: each visible child has a background
            // exactly when its message is unread.
            assertEquals(main.smsList.get(list.getChildAdapterPosition(child)).isUnread(), child.getBackground() != null);
        }
    }

    @Test
    public void opensWhenNoAppIsTheDefaultSmsApp() {
        // The inbox must still load both threads when no package at all is the default SMS app.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(null);
        assertEquals(2, ((RecyclerView) inbox().findViewById(R.id.messageList)).getAdapter().getItemCount());
    }

    @Test
    public void everyLoadListsEveryMessageOfTheStore() {
        MainActivity main = inbox();
        // Inserted while the inbox is open. After idling, the list has reloaded with three rows
        // and the new thread first, so a change to the store triggers a full reload.
        addSms("inbox", "5550303", "New here", 4000);
        idle();
        assertEquals(3, ((RecyclerView) main.findViewById(R.id.messageList)).getAdapter().getItemCount());
        assertEquals("5550303: New here", rowText(main, 0));
    }

    @Test
    public void anEmptyStoreShowsTheNoRecordsView() {
        // Empties the store before the inbox opens, so the list loads nothing.
        app.getContentResolver().delete(Constants.SMS_URI, null, null);
        MainActivity main = inbox();
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_records).getVisibility());
    }

    @Test
    public void deleteRemovesTheThreadFromTheStoreAndTheList() {
        MainActivity main = inbox();
        // Row 1 is Alice's thread. Delete removes both of its messages from the provider, leaving
        // 5550202's single row.
        row((RecyclerView) main.findViewById(R.id.messageList), 1).performClick();
        quickAction("Delete");
        assertEquals(0, countSms("address = '5550101'"));
        assertEquals(1, countSms(null));
        assertEquals("5550202: Your code is 1234", rowText(main, 0));
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.messageList)).getAdapter().getItemCount());
    }

    @Test
    public void moveToPrivateCreatesThePatternThenMovesTheThread() {
        MainActivity main = inbox();
        // Moves Alice's thread while no pattern exists yet. The saved pattern lists grid cells as
        // (row, clmn) pairs, here the diagonal from top left to bottom right.
        PrivateBoxActivity box = moveToPrivate(main, 1);
        assertEquals("(row=0,clmn=0)(row=1,clmn=1)(row=2,clmn=2)", Functions.getSettingValue(app).get("pattern"));
        assertTrue(main.isFinishing());
        String threadId = box.getIntent().getStringExtra("thread_id");
        // Both of Alice's messages, oldest first, are now in the private store under the thread id
        // handed to the box. That thread is on the block list and gone from the provider.
        assertEquals(2, new PrivateSMSController(app).getAllSmsByThreadId(threadId).size());
        assertEquals("Hi, it's Alice", new PrivateSMSController(app).getAllSmsByThreadId(threadId).get(0).getMessageContent());
        assertTrue(Functions.isExistInBlockList(app, threadId));
        assertEquals(0, countSms("address = '5550101'"));
        RecyclerView list = box.findViewById(R.id.private_list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Alice", ((TextView) row(list, 0).findViewById(R.id.messageFrom)).getText().toString());
    }

    @Test
    public void menuOpensThePrivateBoxBehindThePattern() {
        createPattern();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.menu).performClick();
        click(latestDialog().findViewById(R.id.dialog_layout), "Private box");

        // The same cells drawn in reverse are rejected: the retry text shows and no box opens. The
        // menu must be reopened before the next try.
        View wrong = drawPattern(main, 9, 5, 1).findViewById(android.R.id.content);
        assertTrue(find(wrong, "Wrong pattern, try again.") != null);
        main.findViewById(R.id.menu).performClick();
        click(latestDialog().findViewById(R.id.dialog_layout), "Private box");
        drawPattern(main, 1, 5, 9);
        PrivateBoxActivity box = Robolectric.buildActivity(PrivateBoxActivity.class, started(main, PrivateBoxActivity.class)).setup().get();
        // Unlike a move, opening the box from the menu leaves the inbox running underneath.
        assertFalse(main.isFinishing());

        click(box.findViewById(android.R.id.content), "Inbox");
        Intent back = started(box, MainActivity.class);
        // Inbox goes back with FLAG_ACTIVITY_CLEAR_TOP, so the box and anything above MainActivity
        // are cleared, and the box finishes.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(box.isFinishing());
    }

    @Test
    public void theMenuMovesNoThreadAfterACancelledMove() {
        MainActivity main = inbox();
        row((RecyclerView) main.findViewById(R.id.messageList), 1).performClick();
        quickAction("Move to private");
        // The request started by Move to private comes back cancelled. The thread it held must be
        // dropped, so the later menu path opens the box with no extras.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        main.findViewById(R.id.menu).performClick();
        click(latestDialog().findViewById(R.id.dialog_layout), "Private box");
        drawPattern(main, 1, 5, 9);
        assertNull(started(main, PrivateBoxActivity.class).getExtras());
    }

    @Test
    public void menuAboutUsRateAndCloseThenExitAndDoubleBack() {
        MainActivity main = inbox();
        main.findViewById(R.id.menu).performClick();
        click(latestDialog().findViewById(R.id.dialog_layout), "Rate app");
        assertEquals(Uri.parse("market://details?id=com.torreza.smssecurity"), shadowOf(main).getNextStartedActivity().getData());
        main.findViewById(R.id.menu).performClick();
        // Close dismisses the menu dialog without starting anything.
        latestDialog().findViewById(R.id.close).performClick();
        assertFalse(latestDialog().isShowing());
        main.findViewById(R.id.menu).performClick();
        click(latestDialog().findViewById(R.id.dialog_layout), "About us");
        started(main, AboutUsActivity.class);
        // Choosing About us finishes the inbox after starting AboutUsActivity.
        assertTrue(main.isFinishing());

        main = inbox();
        main.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // After 2000 ms the first press has expired, so the next back only shows the toast again.
        // The press right after that exits.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        main = inbox();
        click(main.findViewById(R.id.include1), "Exit");
        assertTrue(main.isFinishing());
    }

    @Test
    public void firstLoadExplainsTheDefaultAppAndAsksForIt() {
        MainActivity main = inbox();
        // The flag is set after a first inbox has opened. The next MainActivity hides the overlay
        // until 700 ms of looper time have passed.
        new UserPreferences(app).setIsDefaultFirstTime(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View overlay = main.findViewById(R.id.defaultPermissionDialog);
        assertEquals(View.GONE, overlay.getVisibility());
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Both buttons share a top edge, so they sit on one row.
        assertEquals(find(overlay, "Make default").getTop(), find(overlay, "Cancel").getTop());
        click(overlay, "Cancel");
        assertEquals(View.GONE, overlay.getVisibility());

        // Cancel does not clear the flag. A new MainActivity shows the overlay again, visible
        // straight after setup with no 700 ms wait.
        overlay = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.defaultPermissionDialog);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        click(overlay, "Make default");
        Intent ask = shadowOf((MainActivity) overlay.getContext()).getNextStartedActivityForResult().intent;
        // Make default starts the platform change-default request, naming this package, for a
        // result.
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, ask.getAction());
        assertEquals("com.torreza.smssecurity", ask.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
    }

    @Test
    public void aNewMessageOfAPrivateThreadMovesItOutOfTheOpenInbox() {
        // Alice's thread is private, so the reopened inbox shows only the 5550202 thread.
        String threadId = moveToPrivate(inbox(), 1).getIntent().getStringExtra("thread_id");
        MainActivity main = inbox();
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.messageList)).getAdapter().getItemCount());
        // A new message from Alice's number is taken out of the provider into the private store,
        // which now holds three, and the open list keeps one row.
        addSms("inbox", "5550101", "Are you there?", 4000);
        idle();
        assertEquals(0, countSms("address = '5550101'"));
        assertEquals(3, new PrivateSMSController(app).getAllSmsByThreadId(threadId).size());
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.messageList)).getAdapter().getItemCount());
        // Building and destroying another MainActivity leaves the observer count on SMS_URI
        // unchanged, so an activity's observer is removed on destroy.
        int observers = shadowOf(app.getContentResolver()).getContentObservers(Constants.SMS_URI).size();
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertEquals(observers, shadowOf(app.getContentResolver()).getContentObservers(Constants.SMS_URI).size());
    }

    @Test
    public void asTheDefaultAppANewMessageOfAPrivateThreadIsKeptInTheBox() {
        // With this app as the default, the same new message still ends up in the box, and none
        // stays in the provider.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        String threadId = moveToPrivate(inbox(), 1).getIntent().getStringExtra("thread_id");
        inbox();
        addSms("inbox", "5550101", "Are you there?", 4000);
        idle();
        assertEquals(0, countSms("address = '5550101'"));
        assertEquals(3, new PrivateSMSController(app).getAllSmsByThreadId(threadId).size());
    }
}
