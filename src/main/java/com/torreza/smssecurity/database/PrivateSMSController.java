package com.torreza.smssecurity.database;

import android.content.Context;
import android.database.Cursor;

/**
 * The private box's store: a table of its own with SmsController's columns, read and written by
 * SmsController's methods.
 */
public class PrivateSMSController extends SmsController {

    private static final String PRIVATE_SMS_TABLE = "private_sms_table";

    static final String CREATE_PRIVATE_SMS_TABLE = CREATE_SMS_TABLE.replace("sms_table", PRIVATE_SMS_TABLE);

    public PrivateSMSController(Context context) {
        super(context, PRIVATE_SMS_TABLE);
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor getPrivateSmsCursor(String threadId) {
        return getSmsCursor(threadId);
    }

    /**
     * True when a private row has both this number and this name.
     */
    public boolean isContactExist(String number, String name) {
        Cursor cursor = database.query(PRIVATE_SMS_TABLE, null, "sms_contact_address = ? AND sms_contact_name = ?",
                new String[]{number, name}, null, null, null);
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    /**
     * Returns an empty string when no private row has this number.
     */
    public String getThreadId(String phoneNumber) {
        return getThreadId(phoneNumber, true);
    }
}
