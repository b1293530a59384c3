/*
 * Lists the messages kept in the private store and moves whole SMS threads into or out of it.
 * Without intent extras, onCreate fills the list from PrivateSMSController through displayList.
 * With extras, it reads the given thread's SMS rows and runs MoveSMS to copy them in and add a
 * blockNumber row. A tapped row opens a QuickAction popup whose actions view, move back or delete
 * the thread at the stored position. The popup handler or onCreate sets the fields cursor,
 * thread_id, contact_id, blackListNumber and removeFromPrivate before MoveSMS.execute, and the
 * task then reads them on its worker thread.
 */
package com.torreza.smssecurity.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torreza.smssecurity.ActionItem;
import com.torreza.smssecurity.R;
import com.torreza.smssecurity.Utility.AdmobUtil;
import com.torreza.smssecurity.Utility.AppUtils;
import com.torreza.smssecurity.Utility.Constants;
import com.torreza.smssecurity.Utility.Functions;
import com.torreza.smssecurity.adapter.MessageListAdapter;
import com.torreza.smssecurity.custom.QuickAction;
import com.torreza.smssecurity.database.PrivateSMSController;
import com.torreza.smssecurity.database.SmsController;
import com.torreza.smssecurity.interfaces.OnMessageClickListener;
import com.torreza.smssecurity.model.ModelInbox;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;

public class PrivateBoxActivity extends Activity implements OnMessageClickListener
{
	/**
	 * Created anew in each MoveSMS.onPreExecute and dismissed in onPostExecute.
	 */
	ProgressDialog progressBar;
	int progressBarStatus = 0;
	/**
	 * Picks the MoveSMS direction: false copies a thread into the private store, and true moves it
	 * back out. Only the Move to Inbox action sets it to true.
	 */
	boolean removeFromPrivate = false;
	AdmobUtil admobUtil;
	AdView adView;
	PrivateSMSController mPrivateSMSController;
	QuickAction mQuickAction;
	MessageListAdapter messageListAdapter;
	LinearLayout no_private_layout;
	String thread_id, address, name;
	Cursor cursor;
	SQLiteDatabase db;
	SmsController mController;
	RecyclerView privateList;
	Bundle b;
	/**
	 * Adapter index of the last tapped row, written by onMessageClick and read by every popup
	 * action and by MoveSMS.onPostExecute.
	 */
	int position;
	/**
	 * These ids come back as actionId in onItemClick and choose the branch there.
	 */
	private static final int ID_VIEW = 1;
	private static final int ID_REMOVE_FROM_PRIVATE = 2;
	private static final int ID_DELETE = 3;
	private ArrayList<ModelInbox> recordsStored;
	/**
	 * Entries are tested with containsValue against contact ids, so the contact ids are the map's
	 * values and not its keys.
	 */
	HashMap<String, String> blackListNumber = new HashMap<String, String>();
	String contact_id;

	@Override
	@SuppressLint("SetTextI18n")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
		setContentView(R.layout.activity_private_box);
		((TextView)findViewById(R.id.title)).setText("Private Box");
		b = getIntent().getExtras();
		recordsStored = new ArrayList<>();
		mController = new SmsController(this);
		mPrivateSMSController = new PrivateSMSController(this);
		privateList = (RecyclerView)findViewById(R.id.private_list);
		privateList.setLayoutManager(new LinearLayoutManager(this));
		// This is the same database file that SettingsActivity opens. MoveSMS writes its
		// blockNumber table, and onDestroy closes this handle.
		db = openOrCreateDatabase("sms_security", MODE_PRIVATE, null);
		blackListNumber = Functions.getBlackList(PrivateBoxActivity.this);
		no_private_layout = (LinearLayout)findViewById(R.id.no_private_message);
		adView = (AdView)findViewById(R.id.adView);
		ImageView menu = (ImageView)findViewById(R.id.menu);
		menu.setVisibility(View.GONE);
		ActionItem viewItem = new ActionItem(ID_VIEW, "View", getResources().getDrawable(R.drawable.ico_view));
		ActionItem moveToInboxItem = new ActionItem(ID_REMOVE_FROM_PRIVATE, "  Move to Inbox  ", getResources().getDrawable(R.drawable.ico_private_remove));
		ActionItem deleteItem = new ActionItem(ID_DELETE, "Delete", getResources().getDrawable(R.drawable.ico_delete));
		deleteItem.setSticky(true);

		mQuickAction = new QuickAction(PrivateBoxActivity.this);
		mQuickAction.addActionItem(viewItem);
		mQuickAction.addActionItem(moveToInboxItem);
		mQuickAction.addActionItem(deleteItem);
		admobUtil = new AdmobUtil(adView, PrivateBoxActivity.this);
		admobUtil.loadAdMob();
		
		// Set listener for action item clicked
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
		{
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId)
			{
				if(actionId == ID_VIEW)
				{
					// Depends on displayList having set messageListAdapter and on position coming
					// from the tap that opened this popup.
					ModelInbox modelInbox = messageListAdapter.getItem(position);
					String thread_id = modelInbox.getThreadId();
					String contactNumber = modelInbox.getContactNumber();
					// The thread is marked read before it opens. As the default SMS app, the
					// private store's copy is updated. Otherwise read=1 is written to every
					// provider row with this thread_id.
					if(modelInbox.isUnread())
					{
						if(AppUtils.isDefaultApp(PrivateBoxActivity.this))
							mPrivateSMSController.updateReadStatus(modelInbox);
						else
						{
							ContentValues values = new ContentValues();
							values.put("read", "1");
							getContentResolver().update(Constants.SMS_URI, values, "thread_id= ?", new String[]{thread_id});
						}
					}
					Intent i = new Intent(getApplicationContext(), ConversationActivity.class);
					i.putExtra("thread_id", thread_id);
					i.putExtra("contact_number", contactNumber);
					i.putExtra("address", modelInbox.getContactAddress());
					i.putExtra("from", "PrivateBox");
					startActivity(i);
					// This screen is finished once ConversationActivity starts, so it leaves the
					// back stack.
					finish();
					mQuickAction.dismiss();
				}
				else if(actionId == ID_REMOVE_FROM_PRIVATE)
				{
					removeFromPrivate =  true;
					ModelInbox modelInbox = messageListAdapter.getItem(position);
					String contactNumber = modelInbox.getContactNumber();
					thread_id = modelInbox.getThreadId();
					// contact_id and a fresh blacklist are set here because the remove branch of
					// doInBackground reads both fields.
					contact_id = Functions.getIdFromNumber(contactNumber, PrivateBoxActivity.this);
					blackListNumber = Functions.getBlackList(PrivateBoxActivity.this);
					// The cursor covers this thread's private rows, and its count sets the
					// progress maximum. No task starts if it is null.
					cursor = mPrivateSMSController.getPrivateSmsCursor(thread_id);
					if(cursor != null)
						new MoveSMS().execute();
					mQuickAction.dismiss();
				}
				else if(actionId == ID_DELETE)
				{
					ModelInbox modelInbox = messageListAdapter.getItem(position);
					thread_id = modelInbox.getThreadId();
					// Deleting runs on the UI thread with no progress dialog. It removes the
					// thread's private rows, then the row at position, and shows the empty layout
					// when the list is left with nothing.
					mPrivateSMSController.removeSms(thread_id);
					recordsStored.remove(position);
					messageListAdapter.notifyDataSetChanged();
					if(recordsStored.size() == 0)
						no_private_layout.setVisibility(View.VISIBLE);
					mQuickAction.dismiss();
				}
			}
		});

		mQuickAction.setOnDismissListener(new QuickAction.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
			}
		});
		// Opens AddContactToPrivateActivity. onResume reloads the list afterwards when
		// Constants.FROM_CONTACTS is true.
		Button add = (Button)findViewById(R.id.add);
		add.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(getApplicationContext(), AddContactToPrivateActivity.class);
				startActivity(i);
			}
		});
		Button inbox = (Button)findViewById(R.id.inbox);
		inbox.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		});
		// The extras name a thread to hide. The contact_number extra goes into address, which the
		// task uses for the contact lookup, and the address extra goes into name.
		if(b != null)
		{
			thread_id = b.getString("thread_id");
			address = b.getString("contact_number");
			name = b.getString("address");
			// The default SMS app reads through SmsController. Any other app queries the SMS
			// provider for the thread, newest first.
			if(AppUtils.isDefaultApp(PrivateBoxActivity.this))
				cursor = mController.getSmsCursor(thread_id);
			else
				cursor = getContentResolver().query(Constants.SMS_URI, null, "thread_id= ?", new String[]
					{thread_id}, "date COLLATE LOCALIZED DESC");
			if(cursor != null)
				new MoveSMS().execute();
		}
		else
			displayList();
	}

	@Override
	public void onMessageClick(View v, int position)
	{
		// The popup is dismissed before it is shown, so an open popup moves to the newly tapped
		// view rather than stacking.
		mQuickAction.dismiss();
		this.position = position;
		mQuickAction.show(v);

	}

	public void displayList()		// To display the message from the private table list
	{
		// getAllSms is queried twice. The result is appended, not swapped in, so recordsStored
		// must be empty on entry to avoid showing rows twice.
		if((!mPrivateSMSController.getAllSms().isEmpty()))
		{
			no_private_layout.setVisibility(View.GONE);
			recordsStored.addAll(mPrivateSMSController.getAllSms());
		}
		else
			no_private_layout.setVisibility(View.VISIBLE);
		// Each call makes a new adapter over recordsStored and attaches it, replacing any earlier
		// one.
		messageListAdapter = new MessageListAdapter(this, recordsStored, this);
		messageListAdapter.notifyDataSetChanged();
		privateList.setAdapter(messageListAdapter);
	}

	@Override
	public void onBackPressed()
	{
		// Back always returns to MainActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes this
		// screen.
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onPause()
	{
		admobUtil.pauseAd();
		overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		admobUtil.resumeAd();
		super.onResume();
		// FROM_CONTACTS is a static flag. It is cleared before the reload, so one setting causes
		// exactly one refresh.
		if(Constants.FROM_CONTACTS)
		{
			// reload the list from the private table, once
			Constants.FROM_CONTACTS = false;
			if(!recordsStored.isEmpty())
				recordsStored.clear();
			recordsStored.addAll(mPrivateSMSController.getAllSms());
			// The adapter gets the same list object after it is cleared and refilled from the
			// private store.
			messageListAdapter.setArrayList(recordsStored);
			if(recordsStored.isEmpty())
				no_private_layout.setVisibility(View.VISIBLE);
			else
				no_private_layout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy()
	{
		admobUtil.destroyAd();
		// Closes the handle opened in onCreate after the ad is destroyed.
		db.close();
		super.onDestroy();
	}
	
	/**
	 * Runs a move in either direction while a horizontal, non-cancellable progress dialog is
	 * shown. It reads its inputs from the activity fields set just before execute.
	 */
	@SuppressLint("StaticFieldLeak")
	public class MoveSMS extends AsyncTask<Void, Integer, Void>
	{
		int progress_status;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressBar = new ProgressDialog(PrivateBoxActivity.this);
			progressBar.setCancelable(false);
			if(!removeFromPrivate)
				progressBar.setMessage("Moving to Private box...");
			else
				progressBar.setMessage("Removing from Private box...");
			progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressBar.setProgress(0);
			// The maximum is the cursor's row count. For example, a 12-row thread gives a bar of
			// 12 steps.
			progressBar.setMax(cursor.getCount());
			progressBar.show();
			progressBarStatus = 0;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);
			progressBar.setProgress(values[0]);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			int size = cursor.getCount();
			if(!removeFromPrivate)
			{
				// Forward direction: the rows go to Functions.fetchSMS, then the contact id is
				// looked up from the address extra.
				Functions.fetchSMS(cursor, PrivateBoxActivity.this, thread_id);
				contact_id = Functions.getIdFromNumber(address, PrivateBoxActivity.this);
				String isContactId = "0";
				// Functions.isContactId is a static flag read just after the lookup, and it is
				// stored in the row as "1" or "0".
				if(Functions.isContactId)
					isContactId = "1";
				// The insert is skipped when the contact id is already among the blacklist values,
				// so repeated moves add no duplicate row.
				if(!blackListNumber.containsValue(contact_id))
				{
					String sql = "insert into blockNumber (contact_id,thread_id,isContactId) values (?,?,?);";
					db.execSQL(sql, new Object[]{contact_id, thread_id, isContactId});
				}
			}
			else
			{
				// The check is made by contact id, but the row is deleted by thread_id. It goes
				// first, so SMSObserver does not move the rows back while they reach the SMS store.
				if(blackListNumber.containsValue(contact_id))
				{
					String delete = "delete from blockNumber where thread_id=?;";
					db.execSQL(delete, new Object[]{thread_id});
				}
				Functions.removeFromPrivate(cursor, PrivateBoxActivity.this);
			}
			// Progress is counted after the work is done, one step per cursor row with a 300 ms
			// pause each. A 5-row thread adds about 1.5 seconds before onPostExecute.
			while(progress_status < size)
			{
				progress_status += 1;
				this.publishProgress(progress_status);
				SystemClock.sleep(300);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if(!removeFromPrivate)
			{
				// Forward direction: the thread is removed from the SMS store through
				// SmsController, and the list is then built from the private store.
				mController.removeSms(thread_id);
				displayList();
				progressBar.setMessage("Successfully Moved.");
			}
			else
			{
				progressBar.setMessage("Successfully Removed.");
				// Backward direction: the row at the tapped position is dropped, and the empty
				// layout follows the remaining count.
				recordsStored.remove(position);
				messageListAdapter.notifyDataSetChanged();
				if(recordsStored.size() > 0)
					no_private_layout.setVisibility(View.GONE);
				else
					no_private_layout.setVisibility(View.VISIBLE);
			}
			progressBar.dismiss();
		}
	}
}
