/*
 * Shows the stored settings and writes them back to the settings table of the sms_security
 * database. onCreate loads a map through Functions.getSettingValue and fills the checkboxes, the
 * notification text and the email field from it. performClickOperation reads the widgets back and
 * runs one UPDATE per setting_type. Flags are kept as the strings "1" and "0". Saving an edited
 * email and changing the pattern both start with a LockPatternActivity comparison against the
 * stored "password" value, and onActivityResult routes the outcome by request code.
 */
package com.torreza.smssecurity.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torreza.lib.ui.lockpattern.LockPatternActivity;
import com.torreza.smssecurity.R;
import com.torreza.smssecurity.Utility.AppUtils;
import com.torreza.smssecurity.Utility.Functions;

import java.util.HashMap;

public class SettingsActivity extends Activity
{
    /**
     * Request codes for startActivityForResult. onActivityResult tells the save, change and create
     * flows apart by them.
     */
    private static final int _ReqCreatePattern = 1;
    private static final int _ReqSignIn = 2;
    private static final int _ReqChangePattern = 3;
    CheckBox enableDialog, enableNoti;
    EditText noti_message, email;
    TextView title, change_password, change_question, temail;
    LinearLayout notification, email_layout;
    Button save, back;
    SQLiteDatabase db;
    /**
     * Settings read in onCreate, keyed by setting_type. The "password" entry is refreshed after a
     * new pattern is stored.
     */
    HashMap<String, String> setting_values;
    ImageView edit, menu;
    /**
     * The "1" defaults are replaced by the values loaded in onCreate.
     */
    String isDialogEnable = "1", isNotificationEnable = "1", email_password, email_address, notification_message;
    /**
     * Set by the edit icon and cleared by performClickOperation. While true, saving needs the
     * pattern.
     */
    boolean isEmailChanged = false;

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
        setContentView(R.layout.activity_settings);
        db = openOrCreateDatabase("sms_security", MODE_PRIVATE, null);
        setting_values = new HashMap<>();
        enableDialog = (CheckBox)findViewById(R.id.enable_Dialog);
        enableNoti = (CheckBox)findViewById(R.id.enableNotification);
        noti_message = (EditText)findViewById(R.id.notification_message);
        title = (TextView)findViewById(R.id.title);
        save = (Button)findViewById(R.id.save);
        back = (Button)findViewById(R.id.back);
        notification = (LinearLayout)findViewById(R.id.notification);
        edit = (ImageView)findViewById(R.id.edit);
        menu = (ImageView)findViewById(R.id.menu);
        change_password = (TextView)findViewById(R.id.change_password);
        change_question = (TextView)findViewById(R.id.change_question);
        temail = (TextView)findViewById(R.id.email_);
        email = (EditText)findViewById(R.id.email);
        email_layout = (LinearLayout)findViewById(R.id.linearLayout1);
        menu.setVisibility(View.GONE);
        title.setText("Setting");
        // The keys read next must match the setting_type strings in the UPDATE statements,
        // including "enable_notofication".
        setting_values = Functions.getSettingValue(this);
        isDialogEnable = setting_values.get("enable_dialog");
        isNotificationEnable = setting_values.get("enable_notofication");
        notification_message = setting_values.get("notification_message");
        email_address = setting_values.get("email_address");
        email_password = setting_values.get("email_password");
        email.setText(email_address);
        AppUtils.hideKeyboard(this);
        back.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        // An empty stored email shows the input row. Otherwise the address appears as plain text
        // with an edit icon.
        if(email_address.length() == 0)
        {
            temail.setVisibility(View.GONE);
            edit.setVisibility(View.GONE);
            email_layout.setVisibility(View.VISIBLE);
        }
        else
        {
            email_layout.setVisibility(View.GONE);
            temail.setVisibility(View.VISIBLE);
            temail.setText(email_address);
            edit.setVisibility(View.VISIBLE);
        }
        edit.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // This flag makes the save button ask for the pattern first.
                isEmailChanged = true;
                temail.setVisibility(View.GONE);
                edit.setVisibility(View.GONE);
                email_layout.setVisibility(View.VISIBLE);
                // Puts the cursor after the existing address before the field takes focus.
                email.setSelection(email_address.length());
                email.requestFocus();
            }
        });
        // The notification message row is visible only while its checkbox is checked. The code
        // below also sets the visibility explicitly when applying the stored value.
        enableNoti.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(isChecked)
                    notification.setVisibility(View.VISIBLE);
                else
                    notification.setVisibility(View.GONE);
            }
        });
        // Only the exact string "1" checks a box, so any other stored value leaves it unchecked.
        if(isDialogEnable.equals("1"))
            enableDialog.setChecked(true);
        else
            enableDialog.setChecked(false);
        if(isNotificationEnable.equals("1"))
        {
            enableNoti.setChecked(true);
            notification.setVisibility(View.VISIBLE);
        }
        else
        {
            enableNoti.setChecked(false);
            notification.setVisibility(View.GONE);
        }
        noti_message.setText(notification_message);
        save.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(isEmailChanged)
                {
                    // The current pattern is compared first. On RESULT_OK, onActivityResult calls
                    // performClickOperation for this request code.
                    String pattern = setting_values.get("password");
                    final Intent patternIntent = new Intent(LockPatternActivity._ActionComparePattern, null, SettingsActivity.this, LockPatternActivity.class);
                    patternIntent.putExtra(LockPatternActivity._Pattern, pattern);
                    startActivityForResult(patternIntent, _ReqSignIn);
                }
                else
                    performClickOperation();
            }
        });
        change_password.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // After a successful comparison the create-pattern screen opens, even while an
                // edited email waits to be saved.
                String pattern = setting_values.get("password");
                final Intent patternIntent = new Intent(LockPatternActivity._ActionComparePattern, null, SettingsActivity.this, LockPatternActivity.class);
                patternIntent.putExtra(LockPatternActivity._Pattern, pattern);
                startActivityForResult(patternIntent, _ReqChangePattern);
            }
        });
        change_question.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only sets two static string flags on Functions, with nothing else done here.
				Functions.isPasswordRecovery = "0";
				Functions.isChangeSecurity = "1";
			}
		});
    }

    /**
     * Saves every setting from the current widgets. It is called directly by save, or from
     * onActivityResult after a successful _ReqSignIn comparison. The email row goes back to
     * read-only text.
     */
    public void performClickOperation()
    {
        isEmailChanged = false;
        email_address = email.getText().toString();
        email_layout.setVisibility(View.GONE);
        temail.setVisibility(View.VISIBLE);
        edit.setVisibility(View.VISIBLE);
        notification_message = noti_message.getText().toString();
        // Checkboxes become "1" or "0". For example, dialog checked and notification unchecked
        // store "1" and "0".
        if(enableDialog.isChecked())
            isDialogEnable = "1";
        else
            isDialogEnable = "0";
        if(enableNoti.isChecked())
            isNotificationEnable = "1";
        else
            isNotificationEnable = "0";
        // Each statement updates only rows with that setting_type. A missing row is left absent,
        // because UPDATE then matches zero rows.
        String message = "update settings SET setting_value=? where setting_type='notification_message';";
        String dialog = "update settings SET setting_value=? where setting_type='enable_dialog';";
        String notification = "update settings SET setting_value=? where setting_type='enable_notofication';";
        String email = "update settings SET setting_value=? where setting_type='email_address';";
        String pass = "update settings SET setting_value=? where setting_type='email_password';";
        db.execSQL(message, new Object[]{notification_message});
        db.execSQL(dialog, new Object[]{isDialogEnable});
        db.execSQL(notification, new Object[]{isNotificationEnable});
        db.execSQL(email, new Object[]{email_address});
        // email_password has no field on this screen, so the value loaded in onCreate is written
        // back unchanged.
        db.execSQL(pass, new Object[]{email_password});
        AppUtils.showToast(SettingsActivity.this, "Setting has been saved successfully.");
        // The read-only text is refreshed only when the saved address is not empty.
        if(!email_address.isEmpty())
        {
            email_layout.setVisibility(View.GONE);
            temail.setVisibility(View.VISIBLE);
            temail.setText(email_address);
            edit.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back returns to MainActivity without CLEAR_TOP and finishes this screen.
        Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause()
    {
        overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Closes the handle opened in onCreate. onActivityResult uses its own local handle.
        db.close();
        super.onDestroy();
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Changing the pattern is two steps: _ReqChangePattern compares the old pattern, then
        // _ReqCreatePattern stores the new one. Other result codes are ignored.
        switch(requestCode)
        {
            case _ReqCreatePattern:
                if(resultCode == RESULT_OK)
                {
                    String update = "update settings set setting_value=? where setting_type='password';";
                    // A local handle shadows the field and is opened and closed within this
                    // branch.
                    SQLiteDatabase db = openOrCreateDatabase("sms_security", MODE_PRIVATE, null);
                    db.execSQL(update, new Object[]{data.getStringExtra(LockPatternActivity._Pattern)});
                    // The pattern_order extra is stored under the setting_type 'pattern', next to
                    // the password row.
                    db.execSQL("update settings set setting_value=? where setting_type='pattern';", new Object[]{data.getStringExtra("pattern_order")});
                    db.close();
                    // Later checks on this screen compare against the new pattern.
                    setting_values.put("password", data.getStringExtra(LockPatternActivity._Pattern));
                }
                break;
            case _ReqSignIn:
            case _ReqChangePattern:
                switch(resultCode)
                {
                    case RESULT_OK:
                        // The request code picks the follow-up: saving the settings, or opening
                        // the create-pattern screen.
                        if(requestCode == _ReqSignIn)
                            performClickOperation();
                        else
                        {
                            final Intent patternIntent = new Intent(LockPatternActivity._ActionCreatePattern, null, this, LockPatternActivity.class);
                            startActivityForResult(patternIntent, _ReqCreatePattern);
                        }
                        break;
                    // A forgotten pattern in either flow brings up a dialog whose Recover button
                    // calls Functions.recoverPattern. Results other than RESULT_OK or this code do
                    // nothing.
                    case LockPatternActivity.RESULT_FORGOT_PATTERN:
                        // the user has forgotten the pattern
	                    final Dialog dialog = new Dialog(this, R.style.dialog_theme);
	                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	                    dialog.setContentView(R.layout.dialog_layout);
	                    dialog.show();
	                    Button yes = (Button)dialog.findViewById(R.id.ok);
	                    Button later = (Button)dialog.findViewById(R.id.later);
	                    yes.setText("Recover");
	                    later.setText("Cancel");
	                    TextView message = (TextView)dialog.findViewById(R.id.dialog_msg);
	                    message.setText("It seems that you have forgotten your pattern.");
	                    yes.setOnClickListener(new View.OnClickListener()
	                    {
	                        @Override
	                        public void onClick(View v)
	                        {
	                            Functions.recoverPattern(SettingsActivity.this);
		                        dialog.dismiss();
	                        }
	                    });
	                    later.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								dialog.dismiss();	
							}
						});
                }
        }
    }
}
