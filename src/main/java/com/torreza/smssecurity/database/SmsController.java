/*
 * Stores SMS messages in a local SQLite table and turns rows back into ModelInbox objects. One
 * DbHelper is shared by every instance through a static field. Each instance reads and writes the
 * table named in its table field, so a subclass can reuse every query on a table with the same
 * columns. Messages are grouped by thread id: getAllSms and getLastMsg build on
 * getAllSmsByThreadId to pick each thread's newest message, while updates, read flags and deletes
 * apply to a whole thread or to one thread and _id pair. Thread ids for new conversations come
 * from getThreadId or getThreadIdbyContactName, which fall back to the current time in
 * milliseconds when no row matches.
 */
package com.torreza.smssecurity.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.torreza.smssecurity.Utility.AppUtils;
import com.torreza.smssecurity.model.ModelInbox;

import java.util.ArrayList;

public class SmsController {


    /**
     * Default table name; the columns below are shared by any table this class is pointed at.
     */
    private static final String SMS_TABLE = "sms_table";

    private static final String ID = "_id";
    private static final String THREAD_ID = "thread_id";
    private static final String SMS_CONTACT_ID = "sms_contact_id";
    private static final String SMS_CONTACT_NAME = "sms_contact_name";
    private static final String SMS_CONTACT_NUMBER = "sms_contact_address";
    private static final String SMS_CONTACT_IMAGE = "sms_contact_image";
    private static final String MESSAGE_CONTENT = "message_content";
    private static final String IS_UNREAD = "is_unread";
    private static final String DATE = "msg_date";
    private static final String SMS_TYPE = "sms_type";

    /**
     * Every column except _id is NOT NULL, so inserting a ModelInbox with a null field makes the
     * insert fail. msg_date is TEXT, so every ORDER BY on it compares strings, not numbers.
     */
    static final String CREATE_SMS_TABLE = "CREATE TABLE " + SMS_TABLE + "("
            + ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + THREAD_ID + " TEXT NOT NULL,"
            + SMS_CONTACT_ID + " TEXT NOT NULL," + SMS_CONTACT_NAME + " TEXT NOT NULL," + SMS_CONTACT_NUMBER + " TEXT NOT NULL," + SMS_CONTACT_IMAGE + " TEXT NOT NULL,"
            + MESSAGE_CONTENT + " TEXT NOT NULL," + IS_UNREAD + " INTEGER NOT NULL,"
            + DATE + " TEXT NOT NULL," + SMS_TYPE + " TEXT NOT NULL" + ");";

    /**
     * Opened once per instance in the constructor and used by every query and update.
     */
    protected SQLiteDatabase database;
    /**
     * Static, so it is built with the context of the first instance created and then reused by all
     * later instances.
     */
    private static DbHelper dbHelper;
    private Context mContext;
    // The table every method reads and writes; PrivateSMSController names its own.
    private String table = SMS_TABLE;

    public SmsController(Context context) {
        mContext = context;
        if (dbHelper == null)
            dbHelper = new DbHelper(mContext);

        // Runs even when the helper already exists, so each new controller gets its own database
        // handle.
        this.database = dbHelper.getWritableDatabase();
    }

    /**
     * Lets a subclass reuse every method on another table; that table must have the columns
     * defined above, because every method reads and writes them by name.
     */
    protected SmsController(Context context, String table) {
        this(context);
        this.table = table;
    }

    public void insertSms(ModelInbox smsObj) {

        ContentValues contentValue = new ContentValues();
        contentValue.put(THREAD_ID, smsObj.getThreadId());
        contentValue.put(SMS_CONTACT_ID, smsObj.getContactId());
        contentValue.put(SMS_CONTACT_NAME, smsObj.getContactName());
        contentValue.put(SMS_CONTACT_NUMBER, smsObj.getContactNumber());
        contentValue.put(SMS_CONTACT_IMAGE, smsObj.getContactUri());
        contentValue.put(MESSAGE_CONTENT, smsObj.getMessageContent());
        // SQLite stores "1" or "0" as a number in the INTEGER column; readers get it back with
        // getString and compare it to "1".
        contentValue.put(IS_UNREAD, smsObj.isUnread() ? "1" : "0");
        contentValue.put(DATE, smsObj.getDate());
        contentValue.put(SMS_TYPE, smsObj.getType());

        // SQLiteDatabase.insert returns -1 when the insert fails, for example on a NOT NULL
        // violation; the id is only logged.
        int id = (int) database.insert(table, null, contentValue);
        AppUtils.showLog("Db-SMS Id " + String.valueOf(id));
    }

    /**
     * Builds the conversation list, with one entry per thread holding that thread's newest
     * message. Example: rows A(t1, date 5), B(t2, date 4), C(t1, date 3) are scanned newest first;
     * t1 gives A, t2 gives B, and t1 again gives A, which is skipped. The result is [A, B].
     */
    public ArrayList<ModelInbox> getAllSms() {
        ArrayList<ModelInbox> newSmsList = new ArrayList<>();

        Cursor cursor = database
                .query(table, null, null, null, null, null, DATE + " DESC");

        if (cursor.moveToFirst()) {
            do {

                // Runs one query per table row, so a thread with n messages is looked up n times.
                ArrayList<ModelInbox> smsList = getAllSmsByThreadId(cursor.getString(cursor.getColumnIndex(THREAD_ID)));

                if(smsList.size()> 0){
                    // The per-thread list is in ascending date order, so its last element is the
                    // thread's newest message.
                    ModelInbox sms = smsList.get(smsList.size()-1);

                    // Repeated rows of the same thread yield the same message with the same _id,
                    // and this check drops those repeats.
                    if (!hasId(sms, newSmsList)) {
                        newSmsList.add(sms);
                    }
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        return newSmsList;
    }

    /**
     * Linear scan comparing message ids without regard to case; stops at the first match.
     */
    private boolean hasId(ModelInbox inbox, ArrayList<ModelInbox> inboxes) {
        boolean found = false;
        for (int i = 0; i < inboxes.size(); i++) {
            if (inboxes.get(i).getMessageId().equalsIgnoreCase(inbox.getMessageId())) {
                found = true;
                break;

            }
        }

        return found;
    }

    public ArrayList<ModelInbox> getAllSmsByThreadId(String threadId) {
        ArrayList<ModelInbox> smsList = new ArrayList<>();

        Cursor cursor = database
                .query(table, null, THREAD_ID + "= ?", new String[]{threadId}, null, null, DATE + " ASC");

        if (cursor.moveToFirst()) {
            do {
                ModelInbox sms = new ModelInbox();
                sms.setMessageId(cursor.getString(cursor.getColumnIndex(ID)));
                sms.setThreadId(cursor.getString(cursor.getColumnIndex(THREAD_ID)));
                sms.setContactId(cursor.getString(cursor.getColumnIndex(SMS_CONTACT_ID)));
                sms.setContactName(cursor.getString(cursor.getColumnIndex(SMS_CONTACT_NAME)));
                sms.setContactNumber(cursor.getString(cursor.getColumnIndex(SMS_CONTACT_NUMBER)));
                // The stored number fills both the contact number and the contact address.
                sms.setContactAddress(cursor.getString(cursor.getColumnIndex(SMS_CONTACT_NUMBER)));
                sms.setContactUri(cursor.getString(cursor.getColumnIndex(SMS_CONTACT_IMAGE)));
                sms.setMessageContent(cursor.getString(cursor.getColumnIndex(MESSAGE_CONTENT)));
                // Returns true only for the stored value "1"; "0" or any other value reads as
                // read.
                sms.setUnread(cursor.getString(cursor.getColumnIndex(IS_UNREAD)).equals("1"));
                sms.setDate(cursor.getString(cursor.getColumnIndex(DATE)));
                sms.setType(cursor.getString(cursor.getColumnIndex(SMS_TYPE)));

                smsList.add(sms);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return smsList;
    }

    /**
     * Newest message of the thread by text order of msg_date, or null when the thread has no rows.
     */
    public ModelInbox getLastMsg(String threadId) {
        ArrayList<ModelInbox> list = getAllSmsByThreadId(threadId);

        if(list.size() > 0){
            return list.get(list.size()-1);
        }

        return  null;
    }

    // Returns at most the first three messages, oldest first
    public ArrayList<ModelInbox> getInitialSms() {
        ArrayList<ModelInbox> smsList = new ArrayList<>();

        // Ordered by date across all threads, not per thread.
        String selectQuery = "SELECT  * FROM " + table + " ORDER BY " + DATE + " ASC";

        Cursor cursor = database.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {

            // Caps the loop at the row count. Example: 5 rows give 3 messages, 2 rows give 2, and
            // an empty table skips this block because moveToFirst fails.
            int startValue = 3;
            if (cursor.getCount() <= startValue) {
                startValue = cursor.getCount();
            }

            for (int i = 0; i < startValue; i++) {
                // These objects leave the message id and type unset.
                ModelInbox sms = new ModelInbox();
                sms.setThreadId(cursor.getString(cursor.getColumnIndex(THREAD_ID)));
                sms.setContactId(cursor.getString(cursor.getColumnIndex(SMS_CONTACT_ID)));
                sms.setContactName(cursor.getString(cursor.getColumnIndex(SMS_CONTACT_NAME)));
                sms.setContactNumber(cursor.getString(cursor.getColumnIndex(SMS_CONTACT_NUMBER)));
                sms.setContactUri(cursor.getString(cursor.getColumnIndex(SMS_CONTACT_IMAGE)));
                sms.setMessageContent(cursor.getString(cursor.getColumnIndex(MESSAGE_CONTENT)));
                sms.setUnread(cursor.getString(cursor.getColumnIndex(IS_UNREAD)).equals("1"));
                sms.setDate(cursor.getString(cursor.getColumnIndex(DATE)));

                smsList.add(sms);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return smsList;
    }

    public long getSmsCount() {
        // Counts every message row in the table, not threads.
        return DatabaseUtils.queryNumEntries(database, table);
    }

    public void updateSms(String threadId, String name, String phone) {
        ContentValues newValue = new ContentValues();
        newValue.put(SMS_CONTACT_NAME, name);
        newValue.put(SMS_CONTACT_NUMBER, phone);

        // Changes the name and number on every message of the thread, keeping the whole
        // conversation consistent.
        database.update(table, newValue, THREAD_ID + "= ?", new String[]{String.valueOf(threadId)});
    }

    /**
     * The given string is written as is into is_unread for every message of the thread, so "0"
     * marks them read and "1" marks them unread.
     */
    public void updateReadStatus(String threadId, String isRead) {
        ContentValues newValue = new ContentValues();
        newValue.put(IS_UNREAD, isRead);

        database.update(table, newValue, THREAD_ID + "= ?", new String[]{threadId});
    }

    public void deleteSms() {
        // Empties the table but keeps it. With AUTOINCREMENT, new rows still get _id values above
        // any used before.
        database.execSQL("delete from " + table);
    }

    public void removeSms(String threadId) {
        // delete returns the number of rows removed, which is logged next to the thread id.
        int id = database.delete(table, THREAD_ID + "= ?", new String[]{threadId});
        AppUtils.showLog("Remove Id " + threadId);
        AppUtils.showLog("Remove status " + String.valueOf(id));
    }

    public boolean isSmsExist(String phone) {
        String selectQuery = "Select * from " + table + " where " + SMS_CONTACT_NUMBER
                + " = ?";

        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(phone)});
        if (cursor.getCount() <= 0) {
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }

    /**
     * Returns the thread id of the first row with this number, in no defined order. When no row
     * matches, it returns "" if canReturnEmpty is set, else a fresh id.
     */
    public String getThreadId(String phoneNumber, boolean canReturnEmpty) {
        String threadId = "";

        Cursor cursor = database.query(table,
                new String[]{THREAD_ID}, SMS_CONTACT_NUMBER + "= ?", new String[]{phoneNumber}, null, null, null);

        if (cursor.moveToFirst()) {
            threadId = cursor.getString(cursor.getColumnIndex(THREAD_ID));
        }else{
            cursor.close();

            if(canReturnEmpty){
                return "";
            }else{
                // The current time in milliseconds, such as "1700000000000", serves as the thread
                // id for a number not yet stored.
                return String.valueOf(System.currentTimeMillis());
            }
        }
        cursor.close();

        return threadId;
    }

    /**
     * Same lookup by contact name; when no row matches, it always returns a new time-based id and
     * never an empty string.
     */
    public String getThreadIdbyContactName(String name) {
        String threadId = "";

        Cursor cursor = database.query(table,
                new String[]{THREAD_ID}, SMS_CONTACT_NAME + "= ?", new String[]{name}, null, null, null);

        if (cursor.moveToFirst()) {
            threadId = cursor.getString(cursor.getColumnIndex(THREAD_ID));
        }else{
            cursor.close();

            return String.valueOf(System.currentTimeMillis());
        }
        cursor.close();

        return threadId;
    }

    /**
     * Only the cursor's column names are used, not its rows. The array stays empty if the query
     * returns no cursor.
     */
    public String[] getAllColumnFromSMSTable() {

        Cursor cursor = database.query(table,
                null, null, null, null, null, null);
        String[] columnName = {};
        if (cursor != null) {
            columnName = cursor.getColumnNames();
            cursor.close();
        }

        return columnName;
    }

    /**
     * Unlike getAllSmsByThreadId, this lists the thread newest first and leaves the message id
     * unset on each object.
     */
    public ArrayList<ModelInbox> getSmsListByThreadId(String smsThreadId) {

        ArrayList<ModelInbox> smsList = new ArrayList<>();

        Cursor smsFromThreadId = database.query(table,
                null, THREAD_ID + "= ?", new String[]{smsThreadId}, null, null, DATE + " DESC");

        if (smsFromThreadId != null) {
            if (smsFromThreadId.moveToFirst()) {
                do {
                    ModelInbox sms = new ModelInbox();
                    sms.setThreadId(smsFromThreadId.getString(smsFromThreadId.getColumnIndex(THREAD_ID)));
                    sms.setContactId(smsFromThreadId.getString(smsFromThreadId.getColumnIndex(SMS_CONTACT_ID)));
                    sms.setContactName(smsFromThreadId.getString(smsFromThreadId.getColumnIndex(SMS_CONTACT_NAME)));
                    sms.setContactNumber(smsFromThreadId.getString(smsFromThreadId.getColumnIndex(SMS_CONTACT_NUMBER)));
                    sms.setContactAddress(smsFromThreadId.getString(smsFromThreadId.getColumnIndex(SMS_CONTACT_NUMBER)));
                    sms.setContactUri(smsFromThreadId.getString(smsFromThreadId.getColumnIndex(SMS_CONTACT_IMAGE)));
                    sms.setMessageContent(smsFromThreadId.getString(smsFromThreadId.getColumnIndex(MESSAGE_CONTENT)));
                    sms.setUnread(smsFromThreadId.getString(smsFromThreadId.getColumnIndex(IS_UNREAD)).equals("1"));
                    sms.setDate(smsFromThreadId.getString(smsFromThreadId.getColumnIndex(DATE)));
                    sms.setType(smsFromThreadId.getString(smsFromThreadId.getColumnIndex(SMS_TYPE)));

                    smsList.add(sms);

                } while (smsFromThreadId.moveToNext());
            }

            smsFromThreadId.close();
        }

        return smsList;
    }

    /**
     * Returns the first matching row in no defined order, with no message id set, or null when the
     * thread has no rows.
     */
    public ModelInbox getSmsByThreadId(String smsThreadId) {

        Cursor smsFromThreadId = database.query(table,
                getAllColumnFromSMSTable(), THREAD_ID + "= ?", new String[]{smsThreadId}, null, null, null);

        if (smsFromThreadId != null) {
            if (smsFromThreadId.moveToFirst()) {
                ModelInbox sms = new ModelInbox();
                sms.setThreadId(smsFromThreadId.getString(smsFromThreadId.getColumnIndex(THREAD_ID)));
                sms.setContactId(smsFromThreadId.getString(smsFromThreadId.getColumnIndex(SMS_CONTACT_ID)));
                sms.setContactName(smsFromThreadId.getString(smsFromThreadId.getColumnIndex(SMS_CONTACT_NAME)));
                sms.setContactNumber(smsFromThreadId.getString(smsFromThreadId.getColumnIndex(SMS_CONTACT_NUMBER)));
                sms.setContactAddress(smsFromThreadId.getString(smsFromThreadId.getColumnIndex(SMS_CONTACT_NUMBER)));
                sms.setContactUri(smsFromThreadId.getString(smsFromThreadId.getColumnIndex(SMS_CONTACT_IMAGE)));
                sms.setMessageContent(smsFromThreadId.getString(smsFromThreadId.getColumnIndex(MESSAGE_CONTENT)));
                sms.setUnread(smsFromThreadId.getString(smsFromThreadId.getColumnIndex(IS_UNREAD)).equals("1"));
                sms.setDate(smsFromThreadId.getString(smsFromThreadId.getColumnIndex(DATE)));
                sms.setType(smsFromThreadId.getString(smsFromThreadId.getColumnIndex(SMS_TYPE)));

                smsFromThreadId.close();
                return sms;

            }
            smsFromThreadId.close();
        }
        return null;
    }

    /**
     * Marks only the thread's newest message as read by rewriting all of its columns. The thread
     * must hold at least one row, because getLastMsg returns null for an empty thread and the next
     * line calls a method on its result.
     */
    public void updateReadStatus(ModelInbox sms) {
        ModelInbox inbox = getLastMsg(sms.getThreadId());
        inbox.setUnread(false);
        ContentValues contentValue = new ContentValues();
        contentValue.put(THREAD_ID, inbox.getThreadId());
        contentValue.put(SMS_CONTACT_ID, inbox.getContactId());
        contentValue.put(SMS_CONTACT_NAME, inbox.getContactName());
        contentValue.put(SMS_CONTACT_NUMBER, inbox.getContactNumber());
        contentValue.put(SMS_CONTACT_IMAGE, inbox.getContactUri());
        contentValue.put(MESSAGE_CONTENT, inbox.getMessageContent());
        contentValue.put(IS_UNREAD, inbox.isUnread() ? "1" : "0");
        contentValue.put(DATE, inbox.getDate());
        contentValue.put(SMS_TYPE, inbox.getType());

        // The _id comes from getLastMsg, so only that one row changes and older messages keep
        // their flag.
        database.update(table, contentValue, THREAD_ID + "= ? AND " + ID + "= ?", new String[]{inbox.getThreadId(), inbox.getMessageId()});
    }

    public void updateSms(ModelInbox inbox) {
        ContentValues contentValue = new ContentValues();
        contentValue.put(THREAD_ID, inbox.getThreadId());
        contentValue.put(SMS_CONTACT_ID, inbox.getContactId());
        contentValue.put(SMS_CONTACT_NAME, inbox.getContactName());
        contentValue.put(SMS_CONTACT_NUMBER, inbox.getContactNumber());
        contentValue.put(SMS_CONTACT_IMAGE, inbox.getContactUri());
        contentValue.put(MESSAGE_CONTENT, inbox.getMessageContent());
        contentValue.put(IS_UNREAD, inbox.isUnread() ? "1" : "0");
        contentValue.put(DATE, inbox.getDate());
        contentValue.put(SMS_TYPE, inbox.getType());

        // Matching on _id as well limits the update to this one message.
        database.update(table, contentValue, THREAD_ID + "= ? AND " + ID + "= ?", new String[]{inbox.getThreadId(), inbox.getMessageId()});
    }

    /**
     * Checks for a row with this _id; the cursor is closed before returning the count test.
     */
    public boolean hasMessage(String id){
        String selectQuery = "SELECT  * FROM " + table + " Where " + ID + "= ?";

        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(id)});

        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    /**
     * Returns the open cursor unsorted; the caller must close it.
     */
    public Cursor getSmsCursor(String threadId){
        String selectQuery = "SELECT  * FROM " + table + " Where " + THREAD_ID + "= ?";

        return database.rawQuery(selectQuery, new String[]{String.valueOf(threadId)});
    }

    /**
     * Returns false for a thread with no rows as well as for one whose newest message is read.
     */
    public boolean isThreadUnread(String threadId){

        String selectQuery = "SELECT  " + IS_UNREAD + " FROM " + table + " Where " + THREAD_ID + "= ? ORDER BY " + DATE + " DESC";

        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(threadId)});

        if(cursor != null){
            if(cursor.moveToFirst()){
                // Only the thread's latest message is checked, the one updateReadStatus marks.
                if(cursor.getString(cursor.getColumnIndex(IS_UNREAD)).equals("1")){
                    cursor.close();
                    return true;
                }
            }
            cursor.close();
        }

        return false;
    }
}
