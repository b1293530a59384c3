package com.torreza.smssecurity;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

import com.torreza.smssecurity.Utility.AppUtils;
import com.torreza.smssecurity.Utility.Constants;
import com.torreza.smssecurity.Utility.Functions;
import com.torreza.smssecurity.activity.MainActivity;
import com.torreza.smssecurity.database.SmsController;

/**
 * Watches the SMS provider. A new message in a thread recorded in blockNumber moves that thread
 * into the private box, and the inbox is reloaded while it is showing.
 */
public class SMSObserver extends ContentObserver {
    private MainActivity activity;

    public SMSObserver(Handler handler, MainActivity activity) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Cursor newest = activity.getContentResolver().query(Constants.SMS_URI, new String[]{"thread_id"}, null, null, "date DESC");
        if (newest != null) {
            if (newest.moveToFirst()) {
                String threadId = newest.getString(0);
                if (Functions.isExistInBlockList(activity, threadId)) {
                    // fetchSMS reads the thread's unread flag from the app's copy of the inbox, so
                    // the copy takes the new message in first. The cursor is chosen as
                    // PrivateBoxActivity's move chooses it.
                    activity.fetchInboxSms();
                    SmsController controller = new SmsController(activity);
                    Cursor thread;
                    if (AppUtils.isDefaultApp(activity))
                        thread = controller.getSmsCursor(threadId);
                    else
                        thread = activity.getContentResolver().query(Constants.SMS_URI, null, "thread_id= ?", new String[]{threadId}, "date COLLATE LOCALIZED DESC");
                    Functions.fetchSMS(thread, activity, threadId);
                    controller.removeSms(threadId);
                }
            }
            newest.close();
        }
        if (AppUtils.isMainActivity(activity)) {
            activity.populateMessageList();
        }
    }
}
