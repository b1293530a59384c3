/*
 * Lets the user tick phone contacts whose SMS conversations move into private storage, and untick
 * them to move conversations back. onCreate loads existing blockNumber rows from the local
 * sms_security database into blackListNumber, wires the list and search filter, then starts
 * FetchContacts to read contacts off the main thread. Pressing done runs PerformAction, whose
 * worker calls onDoneClicked for every listed contact. That method takes one of two paths,
 * depending on whether this app is the default SMS app. The database is opened in onCreate and
 * closed in onDestroy.
 */
package com.torreza.smssecurity.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torreza.smssecurity.R;
import com.torreza.smssecurity.Utility.AppUtils;
import com.torreza.smssecurity.Utility.Constants;
import com.torreza.smssecurity.Utility.Functions;
import com.torreza.smssecurity.adapter.ContactPickerAdapter;
import com.torreza.smssecurity.database.PrivateSMSController;
import com.torreza.smssecurity.database.SmsController;
import com.torreza.smssecurity.model.ModelContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Objects;

public class AddContactToPrivateActivity extends Activity implements View.OnClickListener {
    public RecyclerView contactList;
    /**
     * Maps each blockNumber row id to its contact id. The done path checks it with containsValue,
     * so a contact counts as blocked when any row carries its id. It is filled once in onCreate
     * and is not updated by onDoneClicked.
     */
    public HashMap<String,String> blackListNumber=new HashMap<>();
    /**
     * The list object shared with the adapter. It is filled only in FetchContacts.onPostExecute
     * and walked by index in onClick and onDoneClicked.
     */
    ArrayList<ModelContact> recordList;
    ContactPickerAdapter contactListAdapter;
    RelativeLayout noRecords;
    Button back,done,selectAll,clearAll,cancel;
    EditText search;
    /**
     * Shared by both tasks: each onPreExecute stores a new dialog here, and the matching
     * onPostExecute dismisses it.
     */
    ProgressDialog progressBar;
    SmsController mSmsController;
    PrivateSMSController mPrivateSMSController;
    /**
     * Opened in onCreate and closed in onDestroy. onDoneClicked reads and writes it from
     * PerformAction's background thread.
     */
    SQLiteDatabase db;
    ImageView menu;
    TextView title;
    LinearLayout actionButtons,search_layout;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_add_contact_to_private);
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }
        // Opened before the blockNumber query so the map is filled before any list work begins.
        db = openOrCreateDatabase("sms_security", MODE_PRIVATE, null);
        Cursor cursor=db.rawQuery("select * from blockNumber",null);

        if (cursor != null) {
            // An empty table leaves blackListNumber empty, so later containsValue checks all fail.
            if (cursor.moveToFirst() && cursor.getCount()>0) {
                do {
                    String blockNumberId = cursor.getString(cursor.getColumnIndex("blockNumber_id"));
                    String contactId=cursor.getString(cursor.getColumnIndex("contact_id"));

                    blackListNumber.put(blockNumberId,contactId);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        contactList = findViewById(R.id.contact_list);
        search = findViewById(R.id.search);
        recordList = new ArrayList<>();

        actionButtons=findViewById(R.id.action);
        search_layout=findViewById(R.id.lay);

        cancel=findViewById(R.id.cancel);
        back = findViewById(R.id.back);
        selectAll = findViewById(R.id.selectAll);
        clearAll = findViewById(R.id.clearall);
        done = findViewById(R.id.done);

        menu = findViewById(R.id.menu);
        menu.setVisibility(View.GONE);
        title = findViewById(R.id.title);
        title.setText("Contact List");

        noRecords = findViewById(R.id.no_records);
        mSmsController = new SmsController(this);
        mPrivateSMSController = new PrivateSMSController(this);

        contactList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter receives the same list object that FetchContacts later appends to.
        contactListAdapter = new ContactPickerAdapter(recordList, getApplicationContext());
        contactList.setAdapter(contactListAdapter);

        InputMethodManager imm = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // requireNonNull throws at once if the input service is missing. The hide request keeps
        // the keyboard down on entry, alongside the SOFT_INPUT_STATE_HIDDEN mode set earlier.
        Objects.requireNonNull(imm).hideSoftInputFromWindow(search.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        back.setOnClickListener(this);
        cancel.setOnClickListener(this);
        done.setOnClickListener(this);
        selectAll.setOnClickListener(this);
        clearAll.setOnClickListener(this);

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each text change re-runs the adapter's filter with the whole current text.
                contactListAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
        });
        // Started last so every view and the adapter exist before onPostExecute touches them.
        new FetchContacts().execute();
    }

    /**
     * Builds one ModelContact per phone-number row, so a contact with two numbers appears twice.
     * It runs on FetchContacts' worker thread. Any exception is caught and logged, and the
     * contacts gathered so far are returned, unsorted if the failure came before the sort.
     */
    public ArrayList<ModelContact> getContacts() {
        ArrayList<ModelContact> contacts = new ArrayList<>();
        try {
            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
            };
            // The query already orders by display name; the case-insensitive sort below then
            // settles the final order.
            Cursor contactsCursor = getContentResolver().query(uri, projection, null, null, "display_name ASC ");
            if (contactsCursor != null) {
                if (contactsCursor.moveToFirst()) {
                    do {
                        int nameIndex = contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                        int phoneIndex = contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        String name = contactsCursor.getString(nameIndex);
                        // The raw number is normalised by AppUtils, and the id lookup uses it in
                        // that form. Spaces are stripped only when the number is stored on the
                        // contact.
                        String number= AppUtils.getFinalContactNumber(contactsCursor.getString(phoneIndex));
                        String cid = Functions.getIdFromNumber(number, this);
                        ModelContact contact = new ModelContact();
                        contact.setContactName(name);
                        contact.setContactId(cid);
                        contact.setContactNumber(number.replace(" ", ""));
                        contact.setContactImage(Functions.getDisplayImage(cid, this));
                        // Pre-ticks the box when private storage already holds this number and
                        // name, so the list opens showing the current state.
                        contact.setContactChecked(mPrivateSMSController.isContactExist(contact.getContactNumber(),contact.getContactName()));
                        contacts.add(contact);
                    } while (contactsCursor.moveToNext());
                }
                contactsCursor.close();
            }
            // Case-insensitive order puts "alice" before "Bob", which a plain compareTo would
            // place after it because uppercase letters sort first.
            Collections.sort(contacts, new Comparator<ModelContact>() {
                public int compare(ModelContact a, ModelContact b) {
                    return a.getContactName().compareToIgnoreCase(b.getContactName());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contacts;
    }

    @SuppressLint("StaticFieldLeak")
    public class FetchContacts extends AsyncTask<Void, Integer, ArrayList<ModelContact>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar = new ProgressDialog(AddContactToPrivateActivity.this);
            progressBar.setCancelable(true);
            progressBar.setMessage("Loading contacts...");
            progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressBar.setCancelable(false);
            progressBar.show();
        }

        @Override
        protected ArrayList<ModelContact> doInBackground(Void... params) {
            return getContacts();
        }

        @Override
        protected void onPostExecute(ArrayList<ModelContact> contacts) {
            super.onPostExecute(contacts);
            // Appends to the shared list rather than replacing it, so the reference the adapter
            // holds stays valid.
            recordList.addAll(contacts);
            contactListAdapter.setArrayList(recordList);
            // With no contacts, the action buttons and search bar are hidden and the no-records
            // view is shown; otherwise the reverse.
            if (recordList.isEmpty()) {
                actionButtons.setVisibility(View.GONE);
                search_layout.setVisibility(View.GONE);
                noRecords.setVisibility(View.VISIBLE);
            } else {
                actionButtons.setVisibility(View.VISIBLE);
                search_layout.setVisibility(View.VISIBLE);
                noRecords.setVisibility(View.GONE);
            }
            progressBar.dismiss();
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class PerformAction extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar = new ProgressDialog(AddContactToPrivateActivity.this);
            // Not cancelable: the worker reads the ticks while it runs.
            progressBar.setCancelable(false);
            progressBar.setMessage("Loading...");
            progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressBar.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            onDoneClicked();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Functions.customMessage is read as a flag: any value other than "1" shows the
            // no-conversation toast. It is reset to "0" afterwards, so the next run starts clear.
            if(Functions.customMessage.equals("1")){
                progressBar.setMessage("Done.");
            }else{
                progressBar.setTitle("Done");
                AppUtils.showToast(getApplicationContext(),"No conversation to be transferred.");
            }
            Functions.customMessage="0";
            progressBar.dismiss();
            Intent intent = new Intent(getApplicationContext(), PrivateBoxActivity.class);
            // FROM_CONTACTS is set to true before the start. FLAG_ACTIVITY_CLEAR_TOP brings an
            // existing PrivateBoxActivity forward and drops the activities above it.
            Constants.FROM_CONTACTS = true;
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // selectAll and clearAll set the adapter's static isClearAll flag and every row's checked
        // state, then redraw the list. done starts PerformAction, while back and cancel both just
        // finish.
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.cancel:
                finish();
                break;
            case R.id.selectAll:
                ContactPickerAdapter.isClearAll = false;
                for (int i = 0; i < recordList.size(); i++) {
                    contactListAdapter.getItem(i).setContactChecked(true);
                }
                contactListAdapter.notifyDataSetChanged();
                break;
            case R.id.clearall:
                ContactPickerAdapter.isClearAll = true;
                for (int i = 0; i < recordList.size(); i++) {
                    contactListAdapter.getItem(i).setContactChecked(false);
                }
                contactListAdapter.notifyDataSetChanged();
                break;
            case R.id.done:
                new PerformAction().execute();
                break;
        }
    }

    /**
     * Finds a system SMS thread for a contact id by querying messages whose address equals the
     * normalised number, newest first. For each match it counts the messages in that thread. A
     * one-message thread is taken. So is any longer thread when the number is ten characters or
     * fewer; a longer number must also pass the last-four check. Later matches overwrite earlier
     * ones, so the result is the last qualifying thread in date-descending order. Returns null
     * when nothing qualifies.
     */
    public String getThreadId(String contactId){
        String contactNumber=AppUtils.getFinalContactNumber(Functions.getNumber(contactId,this)).replace(" ", "");
        String threadId = null;
        Cursor cursor = getContentResolver().query(Constants.SMS_URI, null, "address= ?", new String[]{contactNumber}, "date COLLATE LOCALIZED DESC");
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getCount()>0) {
                do {
                    int thread = cursor.getColumnIndex("thread_id");
                    String fetchedThreadId = cursor.getString(thread);
                    Cursor mCursorTemp = getContentResolver().query(Constants.SMS_URI, new String[]{"address"},
                            "thread_id=" + fetchedThreadId, null,
                            "date COLLATE LOCALIZED DESC");
                    if (mCursorTemp != null) {
                        if (mCursorTemp.moveToFirst()) {
                            int totalContact = mCursorTemp.getCount();
                            if(totalContact!=1) {
                                // Long numbers must share the last four digits with the thread's address
                                int contactAddressColumn = mCursorTemp.getColumnIndex("address");
                                // Only the first row of the thread is compared. For example, "+1
                                // 555 123 4567" strips to "15551234567", and its last four digits
                                // "4567" must appear in the contact's digits.
                                String address = mCursorTemp.getString(contactAddressColumn).replaceAll("\\D+", "");
                                String numbers = contactNumber.replaceAll("\\D+", "");
                                // The length test counts contactNumber with its non-digits, so
                                // "+1555123456" (11 characters) takes the last-four branch.
                                if (contactNumber.length() > 10) {
                                    if (numbers.contains(address.substring(address.replaceAll("\\D+", "").length() - 4))) {
                                        threadId = fetchedThreadId;
                                    }
                                } else {
                                    threadId = fetchedThreadId;
                                }
                            }else{
                                threadId = fetchedThreadId;
                            }
                        }
                        mCursorTemp.close();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return threadId;
    }

    /**
     * Walks every listed contact: ticked ones are moved into private storage, and unticked ones
     * are moved back out if they were there. When this app is the default SMS app, it works
     * through the two controllers. Otherwise it records each move as a blockNumber row and looks
     * up threads in the system SMS store.
     */
    public void onDoneClicked() {
        // Highest thread id in the SMS store, used to give a new thread to contacts without one
        Cursor cursor;String max = null;
        try {
            // max(thread_id) returns a single row. A null value, as from an empty store, becomes
            // "1".
            cursor = getContentResolver()
                    .query(Constants.SMS_URI, new String[]{"max(thread_id)"}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int count = cursor.getCount();
                    if (count > 0) {
                        do {
                            int column = cursor
                                    .getColumnIndex("max(thread_id)");
                            max = cursor.getString(column);
                            if (max == null) {
                                max = "1";
                            }
                        } while (cursor.moveToNext());
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            // Errors are only logged, and the walk over contacts still runs.
            Log.e("error", e.toString());
        }
        Cursor blockCursor;
        // Clears the static flag that a clearAll press may have set before the walk begins.
        ContactPickerAdapter.isClearAll = false;
        for (int i = 0; i < recordList.size(); i++) {
            String contactId=contactListAdapter.getItem(i).getContactId();
            if (contactListAdapter.getItem(i).isContactChecked()) {
                if (AppUtils.isDefaultApp(this)) {
                    String threadId = mSmsController.getThreadId(contactListAdapter.getItem(i).getContactNumber(), true);
                    // When no thread matches the number, falls back to a lookup by contact name.
                    if(threadId.isEmpty())threadId=mSmsController.getThreadIdbyContactName(contactListAdapter.getItem(i).getContactName());
                    // Only contacts not yet in private storage are copied, so pressing done again
                    // does not copy them twice. fetchSMS reads the cursor before removeSms is
                    // called for the same thread id.
                    if (!mPrivateSMSController.isContactExist(contactListAdapter.getItem(i).getContactNumber(),contactListAdapter.getItem(i).getContactName())) {
                        cursor = mSmsController.getSmsCursor(threadId);
                        Functions.fetchSMS(cursor, this, threadId);
                        mSmsController.removeSms(threadId);
                    }
                } else {
                    // Contacts that already have a blockNumber row, according to the map loaded in
                    // onCreate, are skipped.
                    if(!blackListNumber.containsValue(contactId)) {
                        String threadId=getThreadId(contactId);
                        if(threadId==null) {
                            // max advances, so each contact without a thread in one run gets an id
                            // of its own. With max "41", the first is "42", the next "43".
                            max = String.valueOf(Integer.parseInt(max)+ 1);
                            threadId = max;
                            cursor = getContentResolver().query(Constants.SMS_URI, new String[]{"*"}, "address= ?",
                                    new String[]{contactListAdapter.getItem(i).getContactNumber()}, "date COLLATE LOCALIZED DESC");
                        }else{
                            // With a known thread, all of its messages are selected. Without one,
                            // messages are selected by exact address instead.
                            cursor = getContentResolver().query(Constants.SMS_URI, new String[]{"*"}, "thread_id= ?",
                                    new String[]{threadId}, "date COLLATE LOCALIZED DESC");
                        }
                        // The blockNumber row is written, with isContactId fixed to '1', before
                        // the messages are handed to fetchSMS.
                        db.execSQL("insert into blockNumber (contact_id,thread_id,isContactId) values (?,?,'1');",
                                new Object[]{String.valueOf(contactId), threadId});
                        Functions.fetchSMS(cursor, this, threadId);
                        mSmsController.removeSms(threadId);
                    }
                }
            } else {
                if (AppUtils.isDefaultApp(this)) {
                    // Only contacts found in private storage are moved back, using the private
                    // thread for their number.
                    String threadId = mPrivateSMSController.getThreadId(contactListAdapter.getItem(i).getContactNumber());
                    if (mPrivateSMSController.isContactExist(contactListAdapter.getItem(i).getContactNumber(),contactListAdapter.getItem(i).getContactName())) {
                        Functions.removeFromPrivate(mPrivateSMSController.getPrivateSmsCursor(threadId), this);
                    }
                } else {
                    String threadId=null;
                    try{
                        // If several rows match, the last one read wins; with no matching row,
                        // threadId stays null.
                        blockCursor = db.rawQuery("select thread_id from blockNumber where contact_id=?",
                                new String[]{String.valueOf(contactId)});
                        if (blockCursor != null) {
                            if (blockCursor.moveToFirst() && blockCursor.getCount()>0) {
                                do {
                                    threadId = blockCursor.getString(blockCursor.getColumnIndex("thread_id"));
                                    if(max==null)max="1";
                                } while (blockCursor.moveToNext());
                            }
                            blockCursor.close();
                        }
                    }catch (Exception e){
                        Log.e("error",e.toString());
                    }

                    // Only contacts in the map loaded at onCreate are unblocked. Their row is
                    // deleted by thread id before the private messages are moved back.
                    if(blackListNumber.containsValue(contactId)){
                        db.execSQL("delete from blockNumber where thread_id=?;", new Object[]{String.valueOf(threadId)});
                        if (mPrivateSMSController.isContactExist(contactListAdapter.getItem(i).getContactNumber(),contactListAdapter.getItem(i).getContactName())) {
                            Functions.removeFromPrivate(mPrivateSMSController.getPrivateSmsCursor(threadId), this);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Plays the exit animation pair that mirrors the entry pair set in onCreate.
        overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Closes the database opened in onCreate before the activity is torn down.
        db.close();
        super.onDestroy();
    }
}
