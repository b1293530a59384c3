/*
 * Prompts the user when an SMS arrives, naming the sender from the "number" extra and asking
 * whether to read it. Choosing to read a number flagged by the "isBlackListed" extra asks for the
 * stored lock pattern, and only a match opens the private box. Any other number opens the main
 * screen. In both cases the pending message notification is cleared. "Later" closes the dialog and
 * the activity.
 */
package com.torreza.smssecurity.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.torreza.lib.ui.lockpattern.LockPatternActivity;
import com.torreza.smssecurity.R;
import com.torreza.smssecurity.SmsReceiver;
import com.torreza.smssecurity.Utility.Functions;

import java.util.HashMap;
import java.util.Objects;

public class IncomingMessageActivity extends Activity {
    private static final int _ReqSignIn = 2;
    HashMap<String, String> blackList;
    HashMap<String, String> setting_values;
    String isDialogEnable,isNotificationEnable,notification_message,password;
    /**
     * Stays false unless the launching Intent sets "isBlackListed".
     */
    boolean isBlackListedNumber =false;
    Dialog dialog;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity's own window takes no touches and lets outside touches pass through, so
        // input reaches the Dialog window shown above it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        setContentView(R.layout.activity_incoming_message);

        blackList = Functions.getBlackList(this);
        setting_values = Functions.getSettingValue(this);
        isDialogEnable = setting_values.get("enable_dialog");
        // The settings key is read exactly as spelled here.
        isNotificationEnable = setting_values.get("enable_notofication");
        notification_message = setting_values.get("notification_message");
        password = setting_values.get("password");

        isBlackListedNumber = getIntent().getBooleanExtra("isBlackListed",false);

        dialog = new Dialog(this, R.style.dialog_theme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_layout);
        dialog.show();

        String number = getIntent().getStringExtra("number");
        final Button ok = (Button) dialog.findViewById(R.id.ok);
        final Button later = (Button) dialog.findViewById(R.id.later);
        TextView message = (TextView) dialog.findViewById(R.id.dialog_msg);

        // The number is concatenated as given, so a missing extra appears as the text "null".
        message.setText("Message from " + number + ".\nDo you want to read?");

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For a blacklisted number the dialog stays open while the lock pattern is
                // compared against the stored password.
                if (isBlackListedNumber){
                    Intent intent = new Intent(LockPatternActivity._ActionComparePattern, null, IncomingMessageActivity.this, LockPatternActivity.class);
                    intent.putExtra(LockPatternActivity._Pattern, password);
                    startActivityForResult(intent, _ReqSignIn);
                }else {
                    Intent in =new Intent(getApplicationContext(),MainActivity.class);
                    // NEW_TASK is needed because the application context starts the activity, and
                    // CLEAR_TOP brings an existing MainActivity to the front.
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(in);
                    dialog.dismiss();
                    finish();
                }
                // This runs on both paths right after the next screen is launched.
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // On both paths the notification is cleared. From Android O the channel is
                // deleted; earlier versions cancel the notification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Objects.requireNonNull(notificationManager).deleteNotificationChannel(SmsReceiver.CHANNEL_ID);
                }else
                    Objects.requireNonNull(notificationManager).cancel(SmsReceiver.NOTIFICATION_ID);
            }

        });

        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the prompt without opening anything.
                dialog.dismiss();
                IncomingMessageActivity.this.finish();
            }
        });

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case (_ReqSignIn): {
                switch (resultCode) {
                    // Only a matched pattern opens the private box and closes the prompt.
                    case RESULT_OK:
                        // pattern matched, open the private box
                        startActivity(new Intent(getApplicationContext(), PrivateBoxActivity.class));
                        dialog.dismiss();
                        finish();
                        break;
                    // A cancelled or failed comparison leaves the dialog open, so the user can tap
                    // read again or choose later.
                    case RESULT_CANCELED:
                        break;

                    default:
                        break;
                }


            }
        }
    }
}
