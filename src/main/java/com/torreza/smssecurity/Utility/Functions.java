/*
 * Static helpers that look up contacts through ContactsContract, move SMS rows between the phone's
 * SMS provider and the app's private store, read the blockNumber and settings tables of the local
 * sms_security database, email a recovered unlock pattern, and send an SMS with toast feedback.
 * Contact lookups fall back to their input (a number or an id) or to a default image when nothing
 * matches or a query throws. fetchSMS and removeFromPrivate are the two directions of the
 * private-thread move: fetchSMS copies rows into PrivateSMSController and deletes them from the
 * provider, and removeFromPrivate does the reverse. Both set the shared static customMessage to
 * "1" for each row they move.
 */
package com.torreza.smssecurity.Utility;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.torreza.smssecurity.ConnectivityDetector;
import com.torreza.smssecurity.R;
import com.torreza.smssecurity.SendMail;
import com.torreza.smssecurity.database.PrivateSMSController;
import com.torreza.smssecurity.database.SmsController;
import com.torreza.smssecurity.model.ModelInbox;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Functions {
    /**
     * Written by getDisplayImage on every call and returned from there; being static, each call
     * overwrites the previous value.
     */
    static Uri contactimage;
    static Bitmap contact_image;
    /**
     * Handle opened and closed inside isExistInBlockList.
     */
    static SQLiteDatabase db;
    /**
     * Holds "0" until fetchSMS or removeFromPrivate moves a row, after which it stays "1".
     */
    public static String customMessage = "0";
    /**
     * Set by getIdFromNumber: true when the phone lookup matched at least one contact, false when
     * it matched none or threw.
     */
    public static boolean isContactId = true;
    public static String isPasswordRecovery = "0";
    public static String isChangeSecurity = "0";


    /**
     * Returns the display name of the first contact whose number equals phoneNo exactly, or
     * phoneNo itself when no row matches or anything in the query throws, including a null cursor,
     * which ends in the catch.
     */
    public static String getDisplayName(String phoneNo, Context context) {
        String name = phoneNo;
        // Encoding keeps characters such as '+' or '#' from being read as URI syntax.
        Uri addr = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNo));
        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID};
        try {
            Cursor c = context.getContentResolver().query(addr, projection, ContactsContract.PhoneLookup.NUMBER + "=?", new String[]{phoneNo}, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                name = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
            c.close();
        } catch (Exception e) {
            // fall back to the number (or the name already read)
        }
        return name;
    }

    /**
     * Loads the contact photo for a numeric contact id and uses the default drawable when the
     * contact has no photo. A non-numeric id makes parseLong throw, which also lands on the
     * default image.
     */
    public static Bitmap getDisplayImage(String id, Context context) {
        try {
            ContentResolver cr = context.getContentResolver();
            contactimage = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
            if (contactimage != null) {
                InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr,
                        contactimage);
                if (input != null) {
                    contact_image = BitmapFactory.decodeStream(input);
                    input.close();
                } else {
                    contact_image = BitmapFactory.decodeResource(
                            context.getResources(), R.drawable.contact_default);
                }
            } else {
                contact_image = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.contact_default);
            }
        } catch (Exception e) {
            contact_image = BitmapFactory.decodeResource(
                    context.getResources(), R.drawable.contact_default);
        }
        return contact_image;
    }


    /**
     * Returns the number from the first phone row of the given contact id. When the contact has no
     * phone rows or the query throws, the id string itself comes back.
     */
    public static String getNumber(String id, Context context) {

        String contactNumber = id;
        try {
            Cursor crs = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{id}, null);
            if (crs.getCount() > 0) {
                crs.moveToFirst();
                contactNumber = crs.getString(crs.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            }
            crs.close();
        } catch (Exception e) {
            // fall back to the id (or the number already read)
        }
        return contactNumber;

    }

    /**
     * Resolves a phone number to a contact _ID as a string. With several matching contacts, each
     * row overwrites contactID, so the last row wins. With no match or an exception, the number
     * itself is returned, and isContactId tells the caller which of the two it got.
     */
    public static String getIdFromNumber(String contactNumber, Context context) {
        String contactID = "";
        try {
            Random rand = new Random();
            contactID = rand.nextInt() + "";
            Cursor c = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, contactNumber), new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID}, null, null, null);
            while (c.moveToNext()) {
                contactID = c.getInt(c.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID)) + "";
            }
            if (c.getCount() > 0) {
                isContactId = true;
            } else {
                isContactId = false;
                contactID = contactNumber;
            }
            c.close();
        } catch (Exception e) {
            isContactId = false;
            return contactNumber;
        }


        return contactID;
    }

    /**
     * True when the phone lookup finds at least one contact for the number; a null number gives
     * false without running a query.
     */
    public static boolean contactExists(Context context, String number) {
        /// number is the phone number
        if (number == null) {
            return false;
        }
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] mPhoneNumberProjection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME};
        Cursor cur = context.getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);
        try {
            // moveToFirst is false on an empty cursor, so no match falls through to false after
            // the finally block has closed the cursor.
            if (cur.moveToFirst()) {
                return true;
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        return false;
    }

    /**
     * Unlike getDisplayName, it has no exact-number filter and takes the first lookup row's name.
     * It returns an empty string rather than the number when the cursor is null or empty.
     */
    public static String getContactName(String phoneNumber, Context context) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};
        String contactName = "";
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(0);
            }
            cursor.close();
        }

        return contactName;
    }

    /**
     * Moves rows from the private store back into the phone's SMS store and SmsController, then
     * removes the thread from the private store. One ModelInbox is reused and overwritten for each
     * row, so insertSms must not keep the reference.
     */
    public static void removeFromPrivate(Cursor c, Context con) {
        SmsController smsController = new SmsController(con);
        PrivateSMSController privacyController = new PrivateSMSController(con);
        ModelInbox model = new ModelInbox();
        SQLiteDatabase db = con.openOrCreateDatabase("sms_security", Context.MODE_PRIVATE, null);
        if (c != null) {

            if (c.moveToFirst()) {

                if (c.getCount() > 0) {
                    do {
                        customMessage = "1";
                        model.setMessageContent(c.getString(c.getColumnIndex("message_content")));
                        model.setThreadId(c.getString(c.getColumnIndex("thread_id")));
                        // Each stored address goes through getNumber, so a contact id becomes its
                        // first phone number, while a value with no phone rows passes through
                        // unchanged.
                        model.setContactAddress(Functions.getNumber(c.getString(c.getColumnIndex("sms_contact_address")), con));
                        model.setContactNumber(Functions.getNumber(c.getString(c.getColumnIndex("sms_contact_address")), con));
                        model.setContactName(AppUtils.getDisplayName(con, model.getContactAddress()));
                        model.setDate(c.getString(c.getColumnIndex("msg_date")));
                        model.setType(c.getString(c.getColumnIndex("sms_type")));
                        model.setMessageId(c.getString(c.getColumnIndex("_id")));
                        // Unread state comes from the latest private message of the thread, not
                        // from this row, so every row of one thread gets the same flag.
                        model.setUnread(privacyController.getLastMsg(model.getThreadId()).isUnread());
                        model.setContactUri(AppUtils.getContactImage(con, model.getContactAddress()));
                        model.setContactId(c.getString(c.getColumnIndex("sms_contact_id")));
                        smsController.insertSms(model);
                        // Inbox loads rebuild SmsController from the phone's store, so the row
                        // goes back there too.
                        ContentValues values = new ContentValues();
                        values.put("address", model.getContactAddress());
                        values.put("body", model.getMessageContent());
                        values.put("date", model.getDate());
                        values.put("type", model.getType());
                        // The provider's read column is the inverse of the unread flag: unread
                        // true is stored as read 0.
                        values.put("read", model.isUnread() ? 0 : 1);
                        con.getContentResolver().insert(Constants.SMS_URI, values);

                    } while (c.moveToNext());
                }

            }
            c.close();
        }
        db.close();
        // model still holds the last row read, so the thread removed is the thread of that final
        // row.
        new PrivateSMSController(con).removeSms(model.getThreadId());


    }

    /**
     * Moves a thread into the private store: each row of c is copied into PrivateSMSController,
     * then the thread is deleted from the phone's SMS provider. Column names depend on whether
     * this app is the default SMS app. When it is not, c is read with the provider's names (body,
     * date, type, address); otherwise it is read with the app's table names (message_content,
     * msg_date, sms_type, sms_contact_address).
     */
    public static void fetchSMS(Cursor c, Context con, String actual_threadId) {

        PrivateSMSController privacyController = new PrivateSMSController(con);
        SmsController smsController = new SmsController(con);
        SQLiteDatabase db = con.openOrCreateDatabase("sms_security", Context.MODE_PRIVATE, null);
        if (c != null) {

            if (c.moveToFirst()) {

                if (c.getCount() > 0) {
                    do {
                        customMessage = "1";
                        String message_content = "", date = "", type = "", sms_contact_address = "", id = "";

                        // Checked again for every row; the answer picks which set of column names
                        // is read below.
                        boolean is_default_app = AppUtils.isDefaultApp(con);
                        final String thread_id = c.getString(c.getColumnIndex("thread_id"));

                        if (!is_default_app) {
                            message_content = c.getString(c.getColumnIndex("body"));
                            date = c.getString(c.getColumnIndex("date"));
                            type = c.getString(c.getColumnIndex("type"));
                            sms_contact_address = c.getString(c.getColumnIndex("address"));
                            id = c.getString(c.getColumnIndex("_id"));
                        } else {
                            message_content = c.getString(c.getColumnIndex("message_content"));
                            date = c.getString(c.getColumnIndex("msg_date"));
                            type = c.getString(c.getColumnIndex("sms_type"));
                            sms_contact_address = c.getString(c.getColumnIndex("sms_contact_address"));
                            id = c.getString(c.getColumnIndex("_id"));
                        }
                        ModelInbox model = new ModelInbox();
                        model.setThreadId(thread_id);
                        model.setMessageContent(message_content);
                        model.setDate(date);
                        model.setType(type);
                        model.setContactAddress(sms_contact_address);
                        model.setContactName(AppUtils.getDisplayName(con, sms_contact_address));
                        // The contact id field receives the same display-name lookup as the
                        // contact name.
                        model.setContactId(AppUtils.getDisplayName(con, sms_contact_address));
                        model.setContactNumber(sms_contact_address);
                        model.setContactUri(AppUtils.getContactImage(con, sms_contact_address));
                        model.setMessageId(id);
                        // The unread flag is taken from SmsController's latest message in the
                        // thread, so all rows of the thread share it.
                        model.setUnread(smsController.getLastMsg(thread_id).isUnread());
                        privacyController.insertSms(model);


                    } while (c.moveToNext());
                }

            }
            c.close();

            // Deletes by actual_threadId, not by the thread_id read from the rows. It runs
            // whenever c is non-null, even when the cursor held no rows.
            con.getContentResolver().delete(Constants.SMS_URI, "thread_id=?", new String[]{String.valueOf(actual_threadId)});
        }
        db.close();
    }

    /**
     * True when any blockNumber row has this thread_id. The handle is kept in the static db and
     * closed before returning.
     */
    public static boolean isExistInBlockList(Context con, String thread_id) {
        String existSQL = "Select * from blockNumber where thread_id = ?";
        db = con.openOrCreateDatabase("sms_security", Context.MODE_PRIVATE, null);
        Cursor exist = db.rawQuery(existSQL, new String[]{String.valueOf(thread_id)});
        if (exist.getCount() > 0) {
            exist.close();
            db.close();
            return true;
        }
        exist.close();
        db.close();
        return false;
    }

    /**
     * Maps each row's blockNumber_id to its contact_id across the whole blockNumber table; an
     * empty table gives an empty map.
     */
    public static HashMap<String, String> getBlackList(Context context) {
        HashMap<String, String> arr = new HashMap<String, String>();
        SQLiteDatabase database = context.openOrCreateDatabase("sms_security", Context.MODE_PRIVATE, null);
        Cursor c = database.rawQuery("select * from blockNumber", null);
        if (c != null) {
            if (c.moveToFirst()) {
                if (c.getCount() > 0) {
                    do {
                        arr.put(c.getString(c.getColumnIndex("blockNumber_id")), c.getString(c.getColumnIndex("contact_id")));

                    } while (c.moveToNext());
                }
            }
            c.close();
        }
        database.close();
        return arr;
    }

    /**
     * Reads the settings table into a setting_type to setting_value map. If a type appears twice,
     * the later row's value replaces the earlier one. An empty table gives an empty map, because
     * the getCount check skips the do-while.
     */
    public static HashMap<String, String> getSettingValue(Context con) {
        HashMap<String, String> arr = new HashMap<String, String>();
        SQLiteDatabase database = con.openOrCreateDatabase("sms_security", Context.MODE_PRIVATE, null);
        String selectSql = "select * from settings";
        Cursor c = database.rawQuery(selectSql, null);
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() > 0) {
                do {
                    arr.put(c.getString(c.getColumnIndex("setting_type")),
                            c.getString(c.getColumnIndex("setting_value")));
                } while (c.moveToNext());
            }
            c.close();
        }
        database.close();
        return arr;
    }

    /**
     * Turns the stored pattern into a sequence of dot numbers and, once the user confirms in a
     * dialog, mails it to the configured address through SendMail. With no address configured,
     * only a toast is shown.
     */
    public static void recoverPattern(Context con) {
        HashMap<String, Integer> positionMap = new HashMap<String, Integer>();
        int counter = 1;
        // Numbers the 3x3 grid row by row from 1 to 9, keyed by the same text the stored pattern
        // uses; for example, (row=1,clmn=2) maps to 1*3+2+1 = 6.
        for (int i = 0; i < 3; i++) { // row
            for (int j = 0; j < 3; j++) { // col
                positionMap.put("(row=" + i + ",clmn=" + j + ")", counter);
                counter++;
            }
        }
        HashMap<String, String> settingsArr = getSettingValue(con);
        final String email_address = settingsArr.get("email_address");
        final String password = settingsArr.get("email_password");
        String pattern = settingsArr.get("pattern");

        if (email_address.trim().length() == 0) {
            AppUtils.showToast(con, "You havn't configured account yet. Please configured from setting page.");
        } else {


            // The non-greedy match takes each parenthesised cell in order. For a stored pattern
            // "(row=0,clmn=0)(row=1,clmn=1)(row=2,clmn=2)", pattern_val becomes " -> 1 -> 5 -> 9".
            Pattern p = Pattern.compile("\\((.*?)\\)");
            Matcher m = p.matcher(pattern);
            String pattern_val = "";
            while (m.find()) {
                System.out.println(m.group(1));
                pattern_val += " -> " + positionMap.get("(" + m.group(1) + ")");
            }

            final String pattern_final = pattern_val;
            final ConnectivityDetector cd = new ConnectivityDetector(con);
            final Dialog dialog = new Dialog(con, R.style.dialog_theme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.pattern_recovery);
            dialog.show();
            Button ok = (Button) dialog.findViewById(R.id.ok);
            Button later = (Button) dialog.findViewById(R.id.later);
            TextView email_add = (TextView) dialog.findViewById(R.id.email_add);
            email_add.setText(email_address);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    // Without a connection, the dialog just closes and nothing is sent.
                    if (!cd.isConnectingToInternet()) {
                        dialog.dismiss();
                    } else {
                        dialog.dismiss();
                        // substring(3) drops the first three characters " ->", so " -> 1 -> 5 ->
                        // 9" is mailed as " 1 -> 5 -> 9".
                        SendMail sendMail = new SendMail(email_address, password, pattern_final.substring(3, pattern_final.length()), con);
                        sendMail.execute();
                    }
                }
            });
            later.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Both PendingIntents use request code 0, but their actions differ, so they stay distinct.
     * Every call registers two receivers, and each unregisters itself after its first report.
     * Result codes not listed show nothing.
     */
    public static void sendSMS(String phoneNumber, String message, final Context con) {
        String SENT = "SMS_SENT";
        String DELIVERED = "SMS_DELIVERED";
        final PendingIntent sentPI = PendingIntent.getBroadcast(con, 0,
                new Intent(SENT), 0);
        final PendingIntent deliveredPI = PendingIntent.getBroadcast(con, 0,
                new Intent(DELIVERED), 0);
        //---when the SMS has been sent---
        con.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // Unregistering before anything else means this receiver handles a single
                // broadcast, even if the same action arrives again later.
                con.unregisterReceiver(this);
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        AppUtils.showToast(con,
                                "SMS sent successfully");
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        AppUtils.showToast(con, "Generic failure");
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        AppUtils.showToast(con, "No service");
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        AppUtils.showToast(con, "Null PDU");
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        AppUtils.showToast(con, "Radio off");
                        break;
                }
            }
        }, new IntentFilter(SENT));
        //---when the SMS has been delivered---
        con.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // Same one-shot rule as the sent receiver; a delivery report the network never
                // returns leaves this receiver registered.
                con.unregisterReceiver(this);
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        AppUtils.showToast(con,
                                "SMS delivered successfully");
                        break;
                    case Activity.RESULT_CANCELED:
                        AppUtils.showToast(con, "SMS not delivered");
                        break;
                }
            }
        }, new IntentFilter(DELIVERED));
        SmsManager sms = SmsManager.getDefault();
        // A null service-centre address makes the platform use its default one; sentPI and
        // deliveredPI trigger the two receivers registered above.
        sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
    }

}
