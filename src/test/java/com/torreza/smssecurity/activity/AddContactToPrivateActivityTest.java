/*
 * Tests the screen that lists contacts for the private box. It covers filtering through the search
 * box, the select-all and clear-all actions, and what Done does to the private store and the block
 * list. It also covers how getThreadId matches stored addresses to a contact, and the view shown
 * when there are no contacts. Most tests seed two contacts with one message each and open the
 * inbox before this screen.
 */
package com.torreza.smssecurity.activity;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.torreza.smssecurity.AppTest;
import com.torreza.smssecurity.R;
import com.torreza.smssecurity.Utility.Constants;
import com.torreza.smssecurity.Utility.Functions;
import com.torreza.smssecurity.database.PrivateSMSController;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AddContactToPrivateActivityTest extends AppTest {

    private void contacts() {
        addContact("Alice", "5550101");
        addContact("bob", "5550202");
        addSms("inbox", "5550101", "Lunch?", 1000);
        addSms("inbox", "5550202", "Call me", 2000);
        inbox();
    }

    private AddContactToPrivateActivity open() {
        AddContactToPrivateActivity add = Robolectric.buildActivity(AddContactToPrivateActivity.class).setup().get();
        // Idles the looper so the contact load reaches the adapter before the list is read.
        idle();
        return add;
    }

    private static int shown(AddContactToPrivateActivity add) {
        return ((RecyclerView) add.findViewById(R.id.contact_list)).getAdapter().getItemCount();
    }

    /** Types text into the search box and counts the contacts then shown. */
    private static int search(AddContactToPrivateActivity add, String text) {
        ((EditText) add.findViewById(R.id.search)).setText(text);
        // Idles after the text change so the filtered result reaches the adapter before counting.
        idle();
        return shown(add);
    }

    private static boolean checked(AddContactToPrivateActivity add, int position) {
        return ((CheckBox) row((RecyclerView) add.findViewById(R.id.contact_list), position).findViewById(R.id.isSelected)).isChecked();
    }

    @Test
    public void searchSelectAllAndClearAllActOnTheContactList() {
        contacts();
        AddContactToPrivateActivity add = open();
        assertEquals(2, shown(add));
        // "ALI" matches Alice whatever the case, and "5550202" matches bob by number. Three spaces
        // leave one contact and "carol" matches none. Empty text brings both back.
        assertEquals(1, search(add, "ALI"));
        assertEquals(1, search(add, "5550202"));
        assertEquals(1, search(add, "   "));
        assertEquals(0, search(add, "carol"));
        assertEquals(2, search(add, ""));

        // The action area's buttons are found by their label, and the same area later holds Done.
        click(add.findViewById(R.id.action), "Select all");
        assertTrue(checked(add, 0) && checked(add, 1));
        click(add.findViewById(R.id.action), "Clear all");
        assertFalse(checked(add, 0) || checked(add, 1));
    }

    @Test
    public void doneMovesTickedContactsInAndUntickedOnesOut() {
        contacts();
        addToPrivate("Alice");
        // the box the Add screen opened has reloaded: a later move opens a box of its own
        PrivateBoxActivity box = moveToPrivate(inbox(), 0);
        assertEquals(2, ((RecyclerView) box.findViewById(R.id.private_list)).getAdapter().getItemCount());
        assertEquals(2, Functions.getBlackList(app).size());

        AddContactToPrivateActivity add = open();
        // Both contacts open ticked because both are private. Unticking bob and pressing Done
        // takes his thread out, leaving Alice's single message in the private store and one
        // block-list entry.
        assertTrue(checked(add, 0) && checked(add, 1));
        tick(add, "bob");
        click(add.findViewById(R.id.action), "Done");
        assertEquals(1, new PrivateSMSController(app).getAllSms().size());
        assertEquals("Alice", new PrivateSMSController(app).getAllSms().get(0).getContactName());
        assertEquals(1, Functions.getBlackList(app).size());
        assertTrue(add.isFinishing());
    }

    @Test
    public void contactsWithoutMessagesEachGetAThreadOfTheirOwn() {
        contacts();
        addContact("Dan", "5550404");
        addContact("Eve", "5550505");
        // Dan and Eve have no messages, yet each must get its own thread_id. This is shown by
        // counting the distinct ids in the blockNumber table of the app's sms_security database.
        addToPrivate("Dan", "Eve");
        Cursor threads = app.openOrCreateDatabase("sms_security", 0, null).rawQuery("select distinct thread_id from blockNumber", null);
        assertEquals(2, threads.getCount());
        threads.close();
    }

    @Test
    public void aLongNumbersThreadMustEndInItsLastFourDigits() {
        addContact("Carol", "+1 555 123 4567");
        startedBefore();
        ContentValues row = new ContentValues();
        row.put("address", "15551234567");
        row.put("thread_id", 7);
        row.put("date", 1000);
        // Both rows are on thread 7, and the newest, at 2000, ends in 9999. With that, getThreadId
        // finds no thread for Carol.
        app.getContentResolver().insert(Constants.SMS_URI, row);
        row.put("address", "15559999999");
        row.put("date", 2000);
        app.getContentResolver().insert(Constants.SMS_URI, row);
        AddContactToPrivateActivity add = open();
        // Carol's id is looked up by her number without the plus sign but with its spaces, the
        // form getFinalContactNumber produces.
        String carol = Functions.getIdFromNumber("1 555 123 4567", app);
        assertNull(add.getThreadId(carol));

        row.put("address", "+1 555 123-4567");
        row.put("date", 3000);
        app.getContentResolver().insert(Constants.SMS_URI, row);
        // Once a newer row on thread 7 ends in 4567, even with a plus sign and a dash, getThreadId
        // returns "7".
        assertEquals("7", add.getThreadId(carol));
    }

    @Test
    public void noContactsShowsTheNoRecordsView() {
        // No contacts were added, so the list is empty: no_records shows and the action area is
        // hidden.
        startedBefore();
        AddContactToPrivateActivity add = open();
        assertEquals(View.VISIBLE, add.findViewById(R.id.no_records).getVisibility());
        assertEquals(View.GONE, add.findViewById(R.id.action).getVisibility());
    }
}
