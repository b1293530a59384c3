/*
 * Handles each incoming SMS once. onReceive first drops the broadcast that doesn't match the app's
 * default-app status, then joins the message parts into one body under the first part's sender. As
 * the default app it writes that body to the provider inbox. It then reads the sender's blacklist
 * status and the settings map, and uses them to decide on a notification and on the prompt screen.
 * The two outputs are independent: one message may produce either, both or neither.
 */
package com.torreza.smssecurity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsMessage;

import com.torreza.smssecurity.Utility.AppUtils;
import com.torreza.smssecurity.Utility.Functions;
import com.torreza.smssecurity.activity.DummyActivity;
import com.torreza.smssecurity.activity.IncomingMessageActivity;
import com.torreza.smssecurity.activity.MainActivity;

import java.util.HashMap;

/**
 * Reacts to an incoming SMS as the settings say: a notification ("enable_notofication") and the
 * IncomingMessageActivity prompt ("enable_dialog"). As the default SMS app it also stores the
 * message in the provider's inbox.
 */
public class SmsReceiver extends BroadcastReceiver {
    public static final String CHANNEL_ID = "SMS_Vault_Channel_Id";
    public static final int NOTIFICATION_ID = 11;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The default app gets both SMS_DELIVER and SMS_RECEIVED: it acts on SMS_DELIVER only,
        // every other app on SMS_RECEIVED only.
        boolean isDefault = AppUtils.isDefaultApp(context);
        // For example, as the default app an SMS_RECEIVED broadcast gives true != false, so it
        // returns; a non-default app given SMS_DELIVER gives false != true, so it returns.
        if (isDefault != Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(intent.getAction())) {
            return;
        }
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null || messages.length == 0) {
            return;
        }
        // A long SMS arrives as several parts: the sender comes from the first part, and the
        // bodies are joined in the order they arrive.
        String number = messages[0].getOriginatingAddress();
        StringBuilder body = new StringBuilder();
        for (SmsMessage message : messages) {
            body.append(message.getMessageBody());
        }

        if (isDefault) {
            ContentValues values = new ContentValues();
            values.put("address", number);
            values.put("body", body.toString());
            values.put("date", System.currentTimeMillis());
            // read 0 stores the message as unread.
            values.put("read", 0);
            context.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
        }

        // The sender's id, looked up from the number, is searched among the blacklist map's
        // values, not its keys.
        boolean isBlackListed = Functions.getBlackList(context).containsValue(Functions.getIdFromNumber(number, context));
        HashMap<String, String> settings = Functions.getSettingValue(context);

        // Only the exact value "1" turns a feature on; a missing key reads as null and leaves it
        // off.
        if ("1".equals(settings.get("enable_notofication"))) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android O and later require a channel; creating one whose id already exists adds
                // no second channel, so this can run on every message.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Incoming messages", NotificationManager.IMPORTANCE_DEFAULT));
            }
            // A private sender's messages open only behind the pattern
            Intent open = new Intent(context, isBlackListed ? DummyActivity.class : MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.sym_action_chat)
                    .setContentTitle(settings.get("notification_message"))
                    .setContentText(number)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            // A fixed id makes each new message replace the previous notification instead of
            // adding another.
            manager.notify(NOTIFICATION_ID, builder.build());
        }

        if ("1".equals(settings.get("enable_dialog"))) {
            Intent prompt = new Intent(context, IncomingMessageActivity.class);
            // A receiver's context is not an activity, so the start needs a new task.
            prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            prompt.putExtra("number", number);
            prompt.putExtra("isBlackListed", isBlackListed);
            context.startActivity(prompt);
        }
    }
}
