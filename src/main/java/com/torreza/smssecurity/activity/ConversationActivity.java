/*
 * Shows one SMS thread as a scrolling list and lets the user reply to it. onCreate reads the
 * thread id, number, name and caller tag ("from") from the launching Intent and fills the contact
 * header. It then loads the messages on a background task (GetSMS into getSMS) into the shared
 * conversation list, and marks the thread read in the system SMS provider. Sending goes through
 * askForSmsPermission, which calls sendSms only once both permissions are held. sendSms sends the
 * text, may save a copy in the private or app store, writes it to the system sent box and appends
 * it to the list. Back navigation returns to the private box or the main screen, chosen by "from".
 */
package com.torreza.smssecurity.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torreza.smssecurity.R;
import com.torreza.smssecurity.Utility.AppUtils;
import com.torreza.smssecurity.Utility.Constants;
import com.torreza.smssecurity.Utility.Functions;
import com.torreza.smssecurity.adapter.ConversationAdapter;
import com.torreza.smssecurity.database.PrivateSMSController;
import com.torreza.smssecurity.database.SmsController;
import com.torreza.smssecurity.model.ModelConversation;
import com.torreza.smssecurity.model.ModelInbox;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import rebus.permissionutils.AskAgainCallback;
import rebus.permissionutils.FullCallback;
import rebus.permissionutils.PermissionEnum;
import rebus.permissionutils.PermissionManager;
import rebus.permissionutils.PermissionUtils;

public class ConversationActivity extends Activity implements View.OnClickListener{
    /**
     * All three come from the Intent extras; "from" decides both where getSMS reads messages and
     * which screen back navigation opens.
     */
    String thread_id,address,from;
    SmsController mController;
    PrivateSMSController mPrivateSMSController;
    SQLiteDatabase db;
    RecyclerView messageboard;
    Bundle b;
    LinearLayoutManager mLayoutManager;
    Button back,send;
    /**
     * One list object is shared by the loader, the adapter and sendSms, which appends newly sent
     * messages to it.
     */
    ArrayList<ModelConversation> conversation;
    EditText message;
    ImageView menu,contact_image;
    TextView contact_name,contact_number;
    RelativeLayout rootLayout,contact_detail;
    Boolean isUnread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slides this screen in from the right while the previous one holds; onPause uses the
        // mirror pair when leaving.
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.conversation);

        mController = new SmsController(ConversationActivity.this);

        conversation = new ArrayList<>();
        mPrivateSMSController = new PrivateSMSController(ConversationActivity.this);
        db = openOrCreateDatabase("sms_security", Context.MODE_PRIVATE, null);

        message = (EditText)findViewById(R.id.message_);
        rootLayout=(RelativeLayout)findViewById(R.id.rootLayout);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Together with SOFT_INPUT_STATE_HIDDEN above, this keeps the keyboard closed when the
        // thread opens.
        Objects.requireNonNull(imm).hideSoftInputFromWindow(message.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        contact_detail=(RelativeLayout)findViewById(R.id.contact_item_layout);

        mLayoutManager = new LinearLayoutManager(ConversationActivity.this);
        messageboard=(RecyclerView)findViewById(R.id.message_thread);
        messageboard.setLayoutManager(mLayoutManager);

        messageboard.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, final int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                contact_detail.setVisibility(View.VISIBLE);
                // Every scroll state change shows the contact header and posts its own 1.5 s
                // check. Each check hides the header only if the state captured at that change was
                // idle, so a scroll that ends in idle always hides it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(newState==RecyclerView.SCROLL_STATE_IDLE){
                            contact_detail.setVisibility(View.GONE);
                        }
                    }
                },1500);
            }
        });

        // Starts as an empty string so the display-name calls below still get a non-null value
        // when the Intent has no extras.
        String name="";
        b = getIntent().getExtras();
        if(b != null) {
            thread_id = b.getString("thread_id");
            address = b.getString("contact_number");
            name = b.getString("address");
            from = b.getString("from");
            // getBoolean yields false when the extra is absent.
            isUnread = b.getBoolean("isUnread");
        }

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(AppUtils.getDisplayName(this, name));

        contact_name =(TextView)findViewById(R.id.contact_name);
        contact_number =(TextView)findViewById(R.id.contact_number);
        contact_image =(ImageView)findViewById(R.id.contact_image);

        // The "address" extra goes through getDisplayName for the name line, while the
        // "contact_number" extra is shown as the number.
        contact_name.setText(AppUtils.getDisplayName(ConversationActivity.this,name));
        contact_number.setText(address);

        // The contact id found for the number is used only to fetch the header photo.
        String id = Functions.getIdFromNumber(address, ConversationActivity.this);
        contact_image.setImageBitmap(Functions.getDisplayImage(id, ConversationActivity.this));

        // set onclick listenet
        back = (Button)findViewById(R.id.back_to);
        // The same listener is attached again in onResume.
        back.setOnClickListener(this);

        send = (Button)findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every tap goes through the permission request first; the text is read only
                // later, inside sendSms.
                askForSmsPermission();
            }
        });

        menu = (ImageView)findViewById(R.id.menu);
        menu.setVisibility(View.GONE);

        // The adapter wraps the same list that GetSMS fills, so the later setArrayList calls
        // redraw the loaded messages.
        messageListAdapter = new ConversationAdapter(ConversationActivity.this, conversation);
        messageboard.setAdapter(messageListAdapter);

        // Started only after the adapter is attached, because onPostExecute hands the filled list
        // to it.
        new GetSMS().execute();

        ContentValues values = new ContentValues();
        values.put("read", 1);
        // Sets read=1 on every provider row whose thread_id matches. This runs right away and does
        // not wait for the background load.
        getContentResolver().update(Constants.SMS_URI, values,
                    "thread_id" + "=?", new String[] { String.valueOf(thread_id) });
    }

    private void askForSmsPermission() {

        // SEND_SMS and READ_PHONE_STATE are asked for together, and both are needed before sendSms
        // runs.
        PermissionManager.Builder()
                .permission(PermissionEnum.SEND_SMS, PermissionEnum.READ_PHONE_STATE)
                .callback(new FullCallback() {
                    @Override
                    public void result(ArrayList<PermissionEnum> permissionsGranted, ArrayList<PermissionEnum> permissionsDenied, ArrayList<PermissionEnum> permissionsDeniedForever, ArrayList<PermissionEnum> permissionsAsked) {
                        // A count of 2 means both were granted. If only one was granted, nothing
                        // is sent.
                        if(permissionsGranted.size()==2){
                            sendSms();
                        }else {
                            if (permissionsDeniedForever.size() > 0) {
                                // Request code 111 is the one onActivityResult checks, so after a
                                // return from settings the send is tried again.
                                AppUtils.showSettingSnackBar(ConversationActivity.this, rootLayout, 111);
                            }
                        }
                    }
                })
                .askAgain(true)
                .askAgainCallback(new AskAgainCallback() {
                    @Override
                    public void showRequestPermission(UserResponse response) {
                        // Shown when the library reports that the request should be explained and
                        // asked again.
                        AppUtils.showExplanationDialog(ConversationActivity.this,response, "Permissions!", "This permissions is necessary. please allow to process.");
                    }
                })
                .ask(ConversationActivity.this);
    }

    private void sendSms() {

        String msg = message.getText().toString();

        // Text that is empty or only whitespace is refused with a toast before any send or store
        // write.
        if (msg.trim().length() == 0) {
            AppUtils.showToast(getApplicationContext(), "Blank message could not be sent.");
            return;
        }

        HashMap<String, String> blackList = Functions.getBlackList(getApplicationContext());

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // The time is taken once in milliseconds, so the stored copy and the list entry carry the
        // same date.
        long date = calendar.getTimeInMillis();

        Functions.sendSMS(address, msg, getApplicationContext());

        // The app keeps its own copy only while it is the default SMS app. The sent-box insert
        // below runs either way.
        if(AppUtils.isDefaultApp(this)) {
            // The contact id found for the number is looked up among the blacklist's values. A
            // match routes the message to the private store.
            if(blackList.containsValue(Functions.getIdFromNumber(address, getApplicationContext()))){

                ModelInbox mInbox = new ModelInbox();
                mInbox.setDate(String.valueOf(date));
                mInbox.setType("2");
                // sent box
                mInbox.setContactAddress(address);
                mInbox.setThreadId(thread_id);
                mInbox.setContactUri(AppUtils.getContactImage(this , mInbox.getContactAddress()));
                mInbox.setContactName(AppUtils.getDisplayName(this , mInbox.getContactAddress()));
                mInbox.setMessageContent(msg);
                mInbox.setContactNumber(address);
                mInbox.setContactId(AppUtils.getDisplayName(this, mInbox.getContactAddress()));
                mInbox.setMessageId(mInbox.getContactId());
                mInbox.setUnread(false);

                mPrivateSMSController.insertSms(mInbox);
            }else if(from.equals("MainActivity")){
                ModelInbox mInbox = new ModelInbox();
                mInbox.setThreadId(thread_id);
                mInbox.setContactId("");
                mInbox.setUnread(false);
                mInbox.setType("2");
                mInbox.setContactUri(AppUtils.getContactImage(this,address));
                mInbox.setContactNumber(address);
                mInbox.setContactName(AppUtils.getDisplayName(this,address));
                mInbox.setMessageContent(msg);
                mInbox.setDate(String.valueOf(date));
                mInbox.setContactAddress(address);

                mController.insertSms(mInbox);
            }
        }

        ContentValues values = new ContentValues();
        values.put("address", address);//destinationAddress
        values.put("body", msg);
        // Writes the number and body into the system sent box for every message that gets past the
        // blank check.
        getContentResolver().insert(Uri.parse("content://sms/sent"), values);

        // Safe to clear here because the text was already captured in msg.
        message.setText("");

        ModelConversation modelConversation = new ModelConversation();
        modelConversation.setMessage(msg);
        modelConversation.setMessageDate(String.valueOf(date));
        modelConversation.setMessageType("2");
        modelConversation.setAddress(address);
        // The sent message is appended with type "2" and the adapter is refreshed; the list is not
        // scrolled to it.
        conversation.add(modelConversation);
        messageListAdapter.setArrayList(conversation);
    }

    /**
     * Loads the thread off the main thread behind a progress dialog. The inner class keeps a
     * reference to the activity, which the lint warning refers to.
     */
    @SuppressLint("StaticFieldLeak")
    public class GetSMS extends AsyncTask<Void,Integer,Void>{

        ProgressDialog progressBar;
        @Override
        protected void onPreExecute() {
            progressBar = new ProgressDialog(ConversationActivity.this);
            progressBar.setCancelable(false); // set cancelable to false
            progressBar.setMessage("Loading conversation");
            // The dialog cannot be cancelled, which blocks the screen until onPostExecute
            // dismisses it.
            progressBar.show();

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            getSMS(thread_id);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // If the activity was destroyed during the load, it returns before touching the
            // adapter or layout manager.
            if(ConversationActivity.this.isDestroyed())
                return;

            messageListAdapter.setArrayList(conversation);
            // Scrolls to the last appended entry. For the provider path that is the newest
            // message.
            mLayoutManager.scrollToPosition((conversation.size()-1));

            progressBar.dismiss();
        }
    }


    /**
     * Picks the message source. If "from" is "PrivateBox", it reads the private store. Otherwise
     * the default app reads the mController store, and any other app the system SMS provider.
     * Every entry is labelled with the "address" extra, not a per-message address.
     */
    public void getSMS(String id) {

        // "PrivateBox" is checked first, so the private store is read even when the app is not the
        // default SMS app.
        if(AppUtils.isDefaultApp(this) || from.equals("PrivateBox")){

            if(from.equals("PrivateBox")){

                ArrayList<ModelInbox> smslist=mPrivateSMSController.getAllSmsByThreadId(id);
                for(int i=0;i<smslist.size();i++) {
                    ModelInbox mInbox = smslist.get(i);
                    ModelConversation modelConversation = new ModelConversation();
                    modelConversation.setMessage(mInbox.getMessageContent());
                    modelConversation.setMessageDate(mInbox.getDate());
                    modelConversation.setMessageType(mInbox.getType());
                    modelConversation.setAddress(b.getString("address"));
                    conversation.add(modelConversation);
                }

            }else{

                ArrayList<ModelInbox> smslist=mController.getAllSmsByThreadId(id);
                for(int i=0;i<smslist.size();i++) {
                    ModelInbox mInbox = smslist.get(i);
                    ModelConversation modelConversation = new ModelConversation();
                    modelConversation.setMessage(mInbox.getMessageContent());
                    modelConversation.setMessageDate(mInbox.getDate());
                    modelConversation.setMessageType(mInbox.getType());
                    modelConversation.setAddress(b.getString("address"));
                    conversation.add(modelConversation);
                }
            }
        }else {

            // The provider returns the thread newest first, sorted by date.
            Cursor sms=getContentResolver().query(Constants.SMS_URI,
                    new String[] { "*" },
                    "thread_id" + "=?",
                    new String[] { String.valueOf(id) },"date COLLATE LOCALIZED DESC");
            if(sms!=null) {
                // Walking from the last row back to the first adds the messages oldest first. For
                // example, rows dated 300, 200 and 100 are added as 100, 200, 300, so the list
                // ends on the newest.
                sms.moveToLast();
                // An empty cursor skips the loop, and the cursor is closed either way.
                if (sms.getCount() > 0) {
                    do {
                        ModelConversation modelConversation = new ModelConversation();
                        modelConversation.setMessage(sms.getString(sms.getColumnIndex("body")));
                        modelConversation.setMessageDate(sms.getString(sms.getColumnIndex("date")));
                        modelConversation.setMessageType(sms.getString(sms.getColumnIndex("type")));
                        modelConversation.setAddress(b.getString("address"));
                        conversation.add(modelConversation);
                    } while (sms.moveToPrevious());
                }
                sms.close();
            }
        }
    }
    /**
     * Set in onCreate and used by sendSms and GetSMS.onPostExecute.
     */
    private ConversationAdapter messageListAdapter;

    @Override
    protected void onPause() {
        // Mirrors the entry animation from onCreate.
        overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);
        super.onPause();
    }
    @Override
    public void onBackPressed() {
        // Back starts the parent screen explicitly and finishes this one, rather than returning to
        // whatever is below it in the stack.
        if (from.equals("PrivateBox")) {
            startActivity(new Intent(getApplicationContext(), PrivateBoxActivity.class));
            finish();
        } else {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 111 is the code passed to the settings snackbar. If both permissions are now held, the
        // pending text in the box is sent.
        if (requestCode == 111){
            //Check if has permission
            if (PermissionUtils.isGranted(this, PermissionEnum.READ_PHONE_STATE, PermissionEnum.SEND_SMS)){
                sendSms();
            } else {
                // User refused to grant permission.
                AppUtils.showToast(this,"Permission is denied, Sorry SMS can not be sent.");
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Passes the result to PermissionManager, which calls the FullCallback set up in
        // askForSmsPermission.
        PermissionManager.handleResult(this, requestCode, permissions, grantResults);
    }
    @Override
    public void onClick(View view) {
        // The back button is the only view registered with this listener, and it mirrors
        // onBackPressed.
        if(view.getId()==R.id.back_to) {
            if (from.equals("PrivateBox")) {
                startActivity(new Intent(getApplicationContext(), PrivateBoxActivity.class));
                finish();
            } else {
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                finish();
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.showLog("conversation-onResume");
        // Attaches the back listener again each time the screen resumes.
        back.setOnClickListener(this);
    }
    @Override
    protected void onDestroy() {
        // Closes the database handle opened in onCreate.
        db.close();
        super.onDestroy();
    }
}
