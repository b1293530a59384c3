/*
 * Tests SmsController on rows built by the sms helper, each of type 1 and with the number also
 * used as the contact name. The tests insert rows directly, then check how getAllSms groups them
 * by thread and orders the threads. They also check how getThreadId and getThreadIdbyContactName
 * answer for known and unknown contacts, and that thread queries and updates act on each message
 * separately.
 */
package com.torreza.smssecurity.database;

import com.torreza.smssecurity.AppTest;
import com.torreza.smssecurity.model.ModelInbox;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SmsControllerTest extends AppTest {

    private static ModelInbox sms(String threadId, String number, String text, String date) {
        ModelInbox sms = new ModelInbox();
        sms.setThreadId(threadId);
        sms.setContactNumber(number);
        sms.setContactName(number);
        sms.setMessageContent(text);
        sms.setDate(date);
        sms.setType("1");
        return sms;
    }

    @Test
    public void getAllSmsGivesEachThreadsLatestMessageNewestThreadFirst() {
        SmsController store = new SmsController(app);
        store.insertSms(sms("1", "5550101", "old", "1000"));
        store.insertSms(sms("2", "5550202", "middle", "2000"));
        store.insertSms(sms("1", "5550101", "new", "3000"));
        ArrayList<ModelInbox> rows = store.getAllSms();
        // Three rows in two threads give two results: thread 1's newest message (date 3000) first,
        // then thread 2's (date 2000), leaving out thread 1's older row.
        assertEquals(2, rows.size());
        assertEquals("new", rows.get(0).getMessageContent());
        assertEquals("middle", rows.get(1).getMessageContent());
        // Inserting through SmsController leaves the private store empty.
        assertTrue(new PrivateSMSController(app).getAllSms().isEmpty());
    }

    @Test
    public void getThreadIdFallsBackToEmptyOrANewId() {
        SmsController store = new SmsController(app);
        store.insertSms(sms("7", "5550101", "hi", "1000"));
        // A known number returns its thread id, 7.
        assertEquals("7", store.getThreadId("5550101", false));
        // An unknown number returns an empty string when the flag is true; otherwise it gets a new
        // id no smaller than the current time in milliseconds, as an unknown contact name does.
        assertEquals("", store.getThreadId("5550999", true));
        long before = System.currentTimeMillis();
        assertTrue(Long.parseLong(store.getThreadId("5550999", false)) >= before);
        assertTrue(Long.parseLong(store.getThreadIdbyContactName("Nobody")) >= before);
    }

    @Test
    public void threadQueriesAndUpdatesKeepEachMessage() {
        SmsController store = new SmsController(app);
        ModelInbox old = sms("1", "5550101", "old", "1000");
        old.setUnread(true);
        store.insertSms(old);
        ModelInbox latest = sms("1", "5550101", "new", "3000");
        latest.setUnread(true);
        store.insertSms(latest);
        assertEquals(2, store.getSmsListByThreadId("1").size());
        store.updateReadStatus(latest);
        // After updateReadStatus on the latest message, isThreadUnread reports thread 1 as read,
        // even though the older message was also inserted unread.
        assertFalse(store.isThreadUnread("1"));
        latest = store.getLastMsg("1");
        latest.setMessageContent("edited");
        store.updateSms(latest);
        // getAllSmsByThreadId lists the oldest message first, so the edit reached only the latest
        // message and the older one still reads old.
        assertEquals("old", store.getAllSmsByThreadId("1").get(0).getMessageContent());
        assertEquals("edited", store.getAllSmsByThreadId("1").get(1).getMessageContent());
    }
}
