/*
 * Shows the SMS conversation list and routes each row to viewing, deleting or moving into the
 * pattern-locked private box. Rows come either from the SMS provider, which are first copied into
 * SmsController's store on a background GetSMS task, or straight from that store when the app is
 * the default SMS app and hasLatestSMS is false. The smsList instance is shared with
 * messageListAdapter, and position, set by a row tap, tells the quick-action handler and
 * onActivityResult which row is meant. Moving a thread first launches LockPatternActivity to
 * create or compare a pattern; isThreadMoving, set before that launch, tells onActivityResult
 * whether to pass the row's thread to PrivateBoxActivity. onResume rebuilds the adapter and
 * reloads the list each time the activity returns to the foreground.
 */
package com.torreza.smssecurity.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torreza.lib.ui.lockpattern.LockPatternActivity;
import com.torreza.smssecurity.ActionItem;
import com.torreza.smssecurity.MyApp;
import com.torreza.smssecurity.R;
import com.torreza.smssecurity.SMSObserver;
import com.torreza.smssecurity.Utility.AdmobUtil;
import com.torreza.smssecurity.Utility.AppUtils;
import com.torreza.smssecurity.Utility.Constants;
import com.torreza.smssecurity.Utility.Functions;
import com.torreza.smssecurity.Utility.UserPreferences;
import com.torreza.smssecurity.adapter.MessageListAdapter;
import com.torreza.smssecurity.custom.QuickAction;
import com.torreza.smssecurity.database.SmsController;
import com.torreza.smssecurity.interfaces.OnMessageClickListener;
import com.torreza.smssecurity.model.ModelInbox;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives clicks for the exit button through OnClickListener and row taps from MessageListAdapter
 * through OnMessageClickListener.
 */
public class MainActivity extends Activity implements OnClickListener,
		OnMessageClickListener {

	Button exit;
	/**
	 * Request codes _ReqCreatePattern, _ReqSignIn and REQ_MOVE_TO_PRIVATE each pick a separate
	 * branch in onActivityResult, so they must stay distinct from each other and from the
	 * default-SMS request code 911.
	 */
	private static final int _ReqCreatePattern = 1;
	private static final int _ReqSignIn = 2;
	/**
	 * Stored pattern read from the settings map under "password"; an empty string means no pattern
	 * has been set (see isPasswordSet).
	 */
	private String password;
	HashMap<String, String> setting_values;
	QuickAction mQuickAction;
	private RecyclerView messageList;
	private Dialog menuDialog;
	ImageView menu;
	/**
	 * Adapter index of the last tapped row, written by onMessageClick and read by the quick-action
	 * handler and by onActivityResult.
	 */
	private int position = 0;
	private boolean isPasswordSet = false;
	/**
	 * True only while a pattern flow started from the quick action's Move to private, so
	 * onActivityResult forwards that row's thread to PrivateBoxActivity.
	 */
	private boolean isThreadMoving = false;
	/**
	 * Action ids that onItemClick compares against to choose view, move or delete.
	 */
	private static final int ID_VIEW = 1;
	private static final int ID_MOVE_TO_PRIVATE = 2;
	private static final int ID_DELETE = 3;

	private static final int REQ_MOVE_TO_PRIVATE = 5;

	RelativeLayout rootLayout;
	AdmobUtil admobUtil;
	AdView adView;
	SmsController mController;
	/**
	 * The same list instance is handed to MessageListAdapter and to setArrayList, so clearing or
	 * filling it changes what the adapter shows.
	 */
	ArrayList<ModelInbox> smsList;
	private MessageListAdapter messageListAdapter;
	private SMSObserver smsObserver;

	// UserPreferences object
	UserPreferences mPreferences;
	private ProgressDialog progressDialogInbox;
	private ArrayList<ModelInbox> recordsStored;
	private CustomHandler customHandler;
	private FetchMessageThread fetchMessageThread;
	private int currentCount = 0;
	/**
	 * Armed by the first back press and reset 2000 ms later by performBack's delayed runnable.
	 */
	private boolean doubleBackToExitPressedOnce = false;
	LinearLayout toolBarLayout;
	ConstraintLayout defaultPermissionDialog;

	@Override
	protected void onStart() {
		super.onStart();
		((MyApp) getApplicationContext()).setCurrentActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		((MyApp) getApplicationContext()).setCurrentActivity(null);
	}

	@SuppressLint("SetTextI18n")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);

		// Lifts StrictMode's thread checks for the main thread, where fetchInboxMessages reads
		// SmsController's store and onActivityResult writes the settings database.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		setContentView(R.layout.activity_main);
		initViews();

		setting_values = Functions.getSettingValue(MainActivity.this);
		password = setting_values.get("password");

		rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
		toolBarLayout = (LinearLayout) findViewById(R.id.include1);

		defaultPermissionDialog = (ConstraintLayout) findViewById(R.id.defaultPermissionDialog);
		adView = (AdView) findViewById(R.id.adView);
		// create actions list
		ActionItem viewItem = new ActionItem(ID_VIEW, "View",
				getResources().getDrawable(R.drawable.ico_view));
		ActionItem addItem = new ActionItem(ID_MOVE_TO_PRIVATE,
				"Move to private", getResources().getDrawable(
				R.drawable.ico_private));
		ActionItem deleteItem = new ActionItem(ID_DELETE, "Delete",
				getResources().getDrawable(R.drawable.ico_delete));
		deleteItem.setSticky(true);

		mQuickAction = new QuickAction(this);

		// add action items into QuickAction
		mQuickAction.addActionItem(viewItem);
		mQuickAction.addActionItem(addItem);
		mQuickAction.addActionItem(deleteItem);

		// Watches Constants.SMS_URI and its descendants through SMSObserver. Each onCreate
		// registers its own observer, and onDestroy unregisters it.
		smsObserver = new SMSObserver(new Handler(), this);
		getContentResolver().registerContentObserver(
				Constants.SMS_URI,
				true,
				smsObserver);

		// Shows the overlay at once only when the app is not the default and the first-time flag
		// is already false. On the first run the flag is true, so the overlay instead appears from
		// GetSMS after the first provider load, and showDefaultExplanationDialog then clears the
		// flag.
		if (!AppUtils.isDefaultApp(this) && !mPreferences.isDefaultFirstTime()) {
			showDefaultExplanationDialog();
		}

		admobUtil = new AdmobUtil(adView, this);
		admobUtil.loadAdMob();

		//set listener for action item clicked
		mQuickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					@Override
					public void onItemClick(QuickAction source, int pos,
											int actionId) {

						// Keeps the chosen action id in the actionId field for the rest of the
						// activity.
						MainActivity.this.actionId = actionId;

						if (actionId == ID_VIEW) {

							// position indexes smsList, which is the same list the adapter
							// displays, so it names the tapped row.
							ModelInbox modelInbox =
									smsList.get(position);

							final String threadId = modelInbox.getThreadId();
							final String contactNumber = modelInbox.getContactNumber();
							// Marks an unread thread as read: as default app through
							// SmsController, otherwise by writing read=1 to every provider row
							// carrying this thread_id.
							if (modelInbox.isUnread()) {
								if(AppUtils.isDefaultApp(MainActivity.this)){
									mController.updateReadStatus(modelInbox);
								}
								else{
									ContentValues values = new ContentValues();
									values.put("read", "1" );
									getContentResolver().update(Constants.SMS_URI, values, "thread_id= ?", new String[] {
											threadId
									});
								}
								messageListAdapter.notifyDataSetChanged();
							}

							// Opens the conversation with the thread id, number and address, a
							// "from" marker naming this screen, and the row's unread flag as it
							// was when tapped.
							Intent i = new Intent(getApplicationContext(),
									ConversationActivity.class);
							i.putExtra("thread_id", threadId);
							i.putExtra("contact_number", contactNumber);
							i.putExtra("address", modelInbox.getContactAddress());
							i.putExtra("from", "MainActivity");
							i.putExtra("isUnread", modelInbox.isUnread());
							startActivity(i);
							mQuickAction.dismiss();
						}

						else if (actionId == ID_MOVE_TO_PRIVATE) {

							// Set before the pattern screen opens, so that whichever result comes
							// back (create or compare), onActivityResult passes this row's thread
							// along.
							isThreadMoving = true;

							// With a pattern set, re-reads it and asks LockPatternActivity to
							// compare under REQ_MOVE_TO_PRIVATE; otherwise it asks for a new
							// pattern under _ReqCreatePattern, whose result handler also forwards
							// the thread because isThreadMoving is true.
							if (isPasswordSet) {
								setting_values = Functions
										.getSettingValue(MainActivity.this);
								password = setting_values.get("password");

								Intent mIntent = new Intent(
										LockPatternActivity._ActionComparePattern,
										null, MainActivity.this,
										LockPatternActivity.class);
								mIntent.putExtra(LockPatternActivity._Pattern,
										password);
								startActivityForResult(mIntent,
										REQ_MOVE_TO_PRIVATE);
							} else {
								Intent intent = new Intent(
										LockPatternActivity._ActionCreatePattern,
										null, MainActivity.this,
										LockPatternActivity.class);
								startActivityForResult(intent, _ReqCreatePattern);
							}
							mQuickAction.dismiss();

						} else if (actionId == ID_DELETE) {

							// Deletes every message of the thread: from the SMS provider when not
							// the default app, otherwise through SmsController.removeSms. The row
							// is then removed from smsList by index.
							String threadID = messageListAdapter.getItem(position).getThreadId();
							if (!AppUtils.isDefaultApp(MainActivity.this)) {

								getContentResolver().delete(
										Constants.SMS_URI,
										"thread_id=" + threadID,
										null);
							}
							else {
								mController.removeSms(threadID);
							}
							smsList.remove(position);
							messageListAdapter.notifyDataSetChanged();
							mQuickAction.dismiss();
						}

					}
				});

		mQuickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});

		// A pattern counts as set whenever the stored string is non-empty; onActivityResult also
		// sets this to true after a pattern is created or confirmed.
		isPasswordSet = !password.equals("");

		messageList = (RecyclerView) findViewById(R.id.messageList);

		exit = (Button) findViewById(R.id.exit);
		// Passing 0 for all four sides removes any compound drawables on the exit button.
		exit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		exit.setOnClickListener(this);

		TextView heading = (TextView) findViewById(R.id.title);
		heading.setText("Conversation");

		// A full-screen translucent menu; tapping its backdrop layout, the close icon or outside
		// it dismisses it.
		menuDialog = new Dialog(this,
				android.R.style.Theme_Translucent_NoTitleBar);
		menuDialog.setCancelable(true);
		menuDialog.setContentView(R.layout.menu_dialog);
		menuDialog.setCanceledOnTouchOutside(true);

		Button mPrivateBox = (Button) menuDialog.findViewById(R.id.private_box);
		mPrivateBox.setOnClickListener(new OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Only the quick action's Move to private passes a thread on.
				isThreadMoving = false;
				// Same create-or-compare split as the quick action, but comparison uses
				// _ReqSignIn, whose OK result opens PrivateBoxActivity without thread extras and
				// leaves this activity running.
				if (isPasswordSet) {
					setting_values = Functions
							.getSettingValue(MainActivity.this);
					password = setting_values.get("password");

					Intent mIntent = new Intent(
							LockPatternActivity._ActionComparePattern, null,
							MainActivity.this, LockPatternActivity.class);
					mIntent.putExtra(LockPatternActivity._Pattern, password);
					startActivityForResult(mIntent, _ReqSignIn);

				} else {

					Intent intent = new Intent(
							LockPatternActivity._ActionCreatePattern, null,
							MainActivity.this, LockPatternActivity.class);
					startActivityForResult(intent, _ReqCreatePattern);
				}

				menuDialog.dismiss();
			}
		});

		Button btn = (Button) menuDialog.findViewById(R.id.settings);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Opens settings and finishes this activity, so it is not kept underneath.
				Intent intent = new Intent(getApplicationContext(),
						SettingsActivity.class);
				startActivity(intent);
				finish();

				menuDialog.dismiss();
			}
		});

		Button rateapp = (Button) menuDialog.findViewById(R.id.rateapp);
		rateapp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the store page for this package; if no app handles market: URIs, the
				// ActivityNotFoundException text is shown as a toast.
				Uri uri = Uri.parse("market://details?id="
						+ getPackageName());
				Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);

				try {
					startActivity(myAppLinkToMarket);
				} catch (ActivityNotFoundException e) {
					AppUtils
							.showToast(
									getApplicationContext(),
									e.toString());
				}
				menuDialog.dismiss();

			}
		});

		Button about_us = (Button) menuDialog.findViewById(R.id.about_us);
		about_us.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the about screen and finishes this activity; a missing activity is
				// reported as a toast instead.
				Intent aboutus_intent = new Intent(getApplicationContext(),
						AboutUsActivity.class);
				try {
					startActivity(aboutus_intent);
					finish();
				} catch (ActivityNotFoundException e) {
					AppUtils.showToast(getApplicationContext(), e.toString());
				}
				menuDialog.dismiss();
			}
		});

		ImageView close = (ImageView) menuDialog.findViewById(R.id.close);
		close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				menuDialog.dismiss();
			}
		});

		RelativeLayout menu_dialog_layout = (RelativeLayout) menuDialog
				.findViewById(R.id.dialog_layout);
		menu_dialog_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				menuDialog.dismiss();
			}
		});

		menu = (ImageView) findViewById(R.id.menu);
		menu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				menuDialog.show();
			}
		});


	}

	/**
	 * Opens the system prompt that asks to make this package the default SMS app; its result comes
	 * back under code 911, which onActivityResult ignores.
	 */
	private void askForDefaultSmsPermission() {
		// Ask only if this app is not already the default SMS app
		if (!AppUtils.isDefaultApp(this)) {
			Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
			intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
			startActivityForResult(intent, 911);
		}
	}



	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Creates the objects every later step relies on: the SMS store controller, preferences, the
	 * shared lists, the progress dialog and the RecyclerView's vertical layout manager.
	 */
	private void initViews() {
		mController = new SmsController(this);
		mPreferences = new UserPreferences(this);
		smsList = new ArrayList<>();
		customHandler = new CustomHandler(this);
		progressDialogInbox = new ProgressDialog(this);
		recordsStored = new ArrayList<>();
		messageList = (RecyclerView) findViewById(R.id.messageList);
		messageList.setLayoutManager(new LinearLayoutManager(this));
	}

	/**
	 * Builds a fresh adapter over smsList before loading, because the store-backed load calls
	 * messageListAdapter.setArrayList synchronously and GetSMS calls it on completion; the adapter
	 * is attached afterwards.
	 */
	public void populateMessageList() {
		messageListAdapter = new MessageListAdapter(this, smsList, this);
		fetchInboxMessages();

		messageList.setAdapter(messageListAdapter);
	}

	private void showProgressDialog() {
		progressDialogInbox.setMessage("Fetching Inbox Messages...");
		progressDialogInbox.setIndeterminate(true);
		progressDialogInbox.setCancelable(false);
		progressDialogInbox.show();

	}

	private void hideProgressDialog() {

		if (progressDialogInbox.isShowing()) {
			progressDialogInbox.dismiss();
		}

	}

	/**
	 * Reads the provider in the background when the app is not the default or hasLatestSMS reports
	 * new messages; otherwise it refills smsList synchronously from SmsController. For example, as
	 * default app with hasLatestSMS false and an empty store, the no_records view is shown and the
	 * adapter is not updated.
	 */
	private void fetchInboxMessages() {
		if (!AppUtils.isDefaultApp(this) || AppUtils.hasLatestSMS(this)) {
			fetchSMS();
		} else {
			if (!smsList.isEmpty())
				smsList.clear();

			smsList.addAll(mController.getAllSms());
			if (smsList.isEmpty()) {
				RelativeLayout no_records = (RelativeLayout) findViewById(R.id.no_records);
				no_records.setVisibility(View.VISIBLE);
			} else {
				messageListAdapter.setArrayList(smsList);
			}
		}
	}


	/**
	 * Empties the shown list before starting GetSMS, so old rows are not listed while the provider
	 * is read.
	 */
	private void fetchSMS() {
		if (!smsList.isEmpty())
			smsList.clear();
		new GetSMS().execute();
	}

	@Override
	protected void onDestroy() {
		// Unregisters the observer that onCreate registered, before the activity is torn down.
		admobUtil.destroyAd();
		getContentResolver().unregisterContentObserver(smsObserver);
		super.onDestroy();
		AppUtils.showLog("Home onDestroy");

		hideProgressDialog();
	}

	@Override
	protected void onPause() {
		admobUtil.pauseAd();
		super.onPause();
		AppUtils.showLog("Home onPause");

		// Dismisses the progress dialog when leaving the foreground; GetSMS calls
		// hideProgressDialog again later, which does nothing if it is not showing.
		hideProgressDialog();
	}

	@Override
	public void onClick(View v) {

		// Only the exit button uses this activity as its click listener.
		if (v.getId() == R.id.exit)
			finish();

	}

	@Override
	public void onMessageClick(View v, int position) {
		// Closes any open quick-action popup, records which row was tapped, then shows the popup
		// anchored at the tapped view.
		mQuickAction.dismiss();
		this.position = position;
		mQuickAction.show(v);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("StaticFieldLeak")
	private class GetSMS extends AsyncTask<Void, Void, ArrayList<ModelInbox>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected ArrayList<ModelInbox> doInBackground(Void... param) {

			return fetchInboxSms();

		}

		@Override
		protected void onPostExecute(ArrayList<ModelInbox> result) {
			super.onPostExecute(result);

			hideProgressDialog();
			// Replaces smsList's rows: when two loads overlap, both run their fetchSMS clear before
			// either result arrives, so appending would list every thread twice.
			smsList.clear();
			smsList.addAll(result);

			messageListAdapter.setArrayList(smsList);

			// On the first run only, shows the default-app overlay 700 ms after the list appears;
			// showDefaultExplanationDialog clears the flag, so this branch does not fire again.
			if (mPreferences.isDefaultFirstTime()) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						showDefaultExplanationDialog();
					}
				}, 700);
			}


		}

	}

	/**
	 * Rebuilds SmsController's copy of the SMS provider and returns it. deleteSms empties the
	 * store, every provider row is read in ascending _id order, turned into a ModelInbox and
	 * inserted, and the method returns getAllSms. It runs on GetSMS's worker thread, which is why
	 * the no_records view is shown through runOnUiThread.
	 */
	public ArrayList<ModelInbox> fetchInboxSms() {
		mController.deleteSms();

		ContentResolver contentResolver = getContentResolver();
		Cursor smsInboxCursor = contentResolver.query(Constants.SMS_URI, new String[]{
				Telephony.Sms._ID,                //0
				Telephony.Sms.READ,                //1
				Telephony.Sms.BODY,                //2
				Telephony.Sms.ADDRESS,            //3
				Telephony.Sms.THREAD_ID,        //4
				Telephony.Sms.DATE,                //5
				Telephony.Sms.TYPE,                //6
		}, null, null, "_id ASC");

		if (smsInboxCursor != null) {
			if (smsInboxCursor.moveToFirst()) {

				do {
					ModelInbox modelInbox = new ModelInbox();
					String isUnread = smsInboxCursor.getString(smsInboxCursor.getColumnIndex(Telephony.Sms.READ));
					modelInbox.setType(smsInboxCursor.getString(smsInboxCursor.getColumnIndex(Telephony.Sms.TYPE)));
					// The provider's read column is "0" for unread messages, so "0" maps to unread
					// and any other value to read.
					modelInbox.setUnread(isUnread.equals("0"));
					modelInbox.setDate(smsInboxCursor.getString(smsInboxCursor.getColumnIndex(Telephony.Sms.DATE)));
					modelInbox.setMessageId(smsInboxCursor.getString(smsInboxCursor.getColumnIndex(Telephony.Sms._ID)));

					// A null address becomes "Unknown Number". Otherwise the address goes through
					// getFinalContactNumber and then has all spaces removed, so a result of "555
					// 0100" is stored as "5550100".
					if (smsInboxCursor.getString(smsInboxCursor.getColumnIndex(Telephony.Sms.ADDRESS)) != null)
						modelInbox.setContactAddress(AppUtils.getFinalContactNumber(smsInboxCursor.getString(
								smsInboxCursor.getColumnIndex(Telephony.Sms.ADDRESS))).replace(" ", ""));
					else modelInbox.setContactAddress("Unknown Number");

					// Both the contact id and, further down, the contact name are filled from the
					// same getDisplayName lookup of the normalized address.
					modelInbox.setContactId(AppUtils.getDisplayName(this, modelInbox.getContactAddress()));
					modelInbox.setMessageContent(smsInboxCursor.getString(smsInboxCursor.getColumnIndex(Telephony.Sms.BODY)));


					modelInbox.setThreadId(smsInboxCursor.getString(smsInboxCursor.getColumnIndex(Telephony.Sms.THREAD_ID)));

					if (smsInboxCursor.getString(smsInboxCursor.getColumnIndex(Telephony.Sms.ADDRESS)) != null)
						modelInbox.setContactNumber(AppUtils.getFinalContactNumber(smsInboxCursor.getString(
								smsInboxCursor.getColumnIndex(Telephony.Sms.ADDRESS))).replace(" ", ""));
					else modelInbox.setContactNumber("Unknown Number");

					modelInbox.setContactName(AppUtils.getDisplayName(this, modelInbox.getContactAddress()));

					if (modelInbox.getContactAddress() != null || !modelInbox.getContactAddress().isEmpty())
						modelInbox.setContactUri(AppUtils.getContactImage(this,
								modelInbox.getContactAddress()));

					// deleteSms emptied the copy above, so every provider row is inserted.
					mController.insertSms(modelInbox);
				} while (smsInboxCursor.moveToNext());
			} else
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						RelativeLayout no_records = (RelativeLayout) findViewById(R.id.no_records);
						no_records.setVisibility(View.VISIBLE);
					}
				});

			// Records the fetch time in milliseconds only when the provider returned a cursor,
			// including an empty one.
			mPreferences.setLastFetch(System.currentTimeMillis());
			smsInboxCursor.close();
		}
		// Returns what the store holds after the inserts rather than the rows built here, so
		// callers see SmsController's view of the data.
		return mController.getAllSms();
	}

	@Override
	public void onResume() {
		// Resumes the ad and reloads the list each time the activity comes to the foreground, for
		// example when returning from ConversationActivity.
		admobUtil.resumeAd();
		super.onResume();
		AppUtils.showLog("Home onResume");

		populateMessageList();
	}

	@Override
	@SuppressLint("SetTextI18n")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Routes results by request code; results for codes it does not list, including 911, are
		// ignored.
		switch (requestCode) {
			case _ReqCreatePattern:
				// Only RESULT_OK is handled here; a cancelled pattern creation leaves settings and
				// this screen unchanged.
				if(resultCode == Activity.RESULT_OK){
					isPasswordSet = true;
					setting_values = Functions.getSettingValue(MainActivity.this);
					password = setting_values.get("password");
					ModelInbox modelInbox = new ModelInbox();
					if(isThreadMoving){
						// position is 0 until a row is tapped and then holds that row's index, so
						// this branch reads from the adapter for every value onMessageClick
						// stores.
						if(position > -1){
							modelInbox = messageListAdapter.getItem(position);
						}else{
							modelInbox = new ModelInbox();
						}

					}

					// The new pattern and its order come back as extras under
					// LockPatternActivity._Pattern and "pattern_order".
					String pattern = data.getStringExtra(LockPatternActivity._Pattern);
					String pattern_order = data.getStringExtra("pattern_order");

					// Two parameterized updates store the pattern and its order in the settings
					// table of the private "sms_security" database; the connection is closed right
					// after.
					String sql = "update settings set setting_value=? where setting_type='password';";
					String sqlOrder = "update settings set setting_value=? where setting_type='pattern';";

					SQLiteDatabase mDatabase = openOrCreateDatabase("sms_security",MODE_PRIVATE , null);
					mDatabase.execSQL(sql, new Object[]{pattern});
					mDatabase.execSQL(sqlOrder, new Object[]{pattern_order});
					mDatabase.close();

					/*
					 * displays the list of thread locked after successful
					 * setting of the pattern
					 */
					Intent intent = new Intent(getApplicationContext(),
								PrivateBoxActivity.class);
					if(isThreadMoving){
						intent.putExtra("thread_id", modelInbox.getThreadId());
						intent.putExtra("contact_number", modelInbox.getContactNumber());
						intent.putExtra("address", modelInbox.getContactAddress());
					}
					// Opens the private box, carrying the thread extras only when the flow started
					// from Move to private, and finishes this activity.
					startActivity(intent);
					finish();
				}
				break;

			case _ReqSignIn:

				// A matching pattern opens the private box and keeps this activity; a forgotten
				// pattern offers a RECOVER/CANCEL dialog whose RECOVER button calls
				// Functions.recoverPattern.
				switch (resultCode) {
					case Activity.RESULT_OK:
						startActivity(new Intent(getApplicationContext(),
								PrivateBoxActivity.class));
						break;
					case LockPatternActivity.RESULT_FORGOT_PATTERN:
						// offers to recover the forgotten pattern
						final Dialog dialog_recover_pattern = new Dialog(this,
								R.style.dialog_theme);
						dialog_recover_pattern
								.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog_recover_pattern.setContentView(R.layout.dialog_layout);
						dialog_recover_pattern.show();

						Button btn_ok = (Button) dialog_recover_pattern
								.findViewById(R.id.ok);
						Button btn_cancel = (Button) dialog_recover_pattern
								.findViewById(R.id.later);
						btn_ok.setText("RECOVER");
						btn_cancel.setText("CANCEL");
						((TextView) dialog_recover_pattern
								.findViewById(R.id.dialog_msg))
								.setText("It seems that you have forgotten your pattern.");

						btn_ok.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								Functions.recoverPattern(MainActivity.this);
								dialog_recover_pattern.dismiss();
							}
						});

						btn_cancel.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								dialog_recover_pattern.dismiss();
							}
						});

						break;

					default:
						break;
				}
				break;

			case REQ_MOVE_TO_PRIVATE:

				// A matching pattern forwards the chosen thread (when isThreadMoving) to
				// PrivateBoxActivity and finishes this activity; a forgotten pattern shows the
				// same recovery dialog as sign-in.
				switch (resultCode) {
					case Activity.RESULT_OK:

						isPasswordSet = true;
						setting_values = Functions
								.getSettingValue(MainActivity.this);
						password = setting_values.get("password");
						ModelInbox modelInbox = new ModelInbox();

						if(isThreadMoving){
							if(position > -1){
								modelInbox = messageListAdapter.getItem(position);
							}else{
								modelInbox = new ModelInbox();
							}


						}

						/*
						 * launches the list of thread locked after successful
						 * entry of the pattern
						 */
						Intent intent = new Intent(
								getApplicationContext(),
								PrivateBoxActivity.class);
						if(isThreadMoving){
							intent.putExtra("thread_id", modelInbox.getThreadId());
							intent.putExtra("contact_number",modelInbox.getContactNumber());
							intent.putExtra("address", modelInbox.getContactAddress());

						}
						startActivity(intent);
						finish();
						break;
					case LockPatternActivity.RESULT_FORGOT_PATTERN:
						// offers to recover the forgotten pattern
						final Dialog dialog_recover_pattern = new Dialog(this,
								R.style.dialog_theme);
						dialog_recover_pattern
								.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog_recover_pattern
								.setContentView(R.layout.dialog_layout);
						dialog_recover_pattern.show();

						Button btn_ok = (Button) dialog_recover_pattern
								.findViewById(R.id.ok);
						Button btn_cancel = (Button) dialog_recover_pattern
								.findViewById(R.id.later);
						btn_ok.setText("RECOVER");
						btn_cancel.setText("CANCEL");
						((TextView) dialog_recover_pattern
								.findViewById(R.id.dialog_msg))
								.setText("It seems that you have forgotten your pattern.");

						btn_ok.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								Functions.recoverPattern(MainActivity.this);
								dialog_recover_pattern.dismiss();
							}
						});

						btn_cancel.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								dialog_recover_pattern.dismiss();
							}
						});

						break;

					default:
						break;
				}
				break;
			// The default-SMS prompt's result needs no action, because fetchInboxMessages checks
			// isDefaultApp again on the next onResume.
			case 911:
				break;

			default:
				break;
		}

	}

	/**
	 * Clears the first-time flag before showing the overlay; OK hides it and opens the default-SMS
	 * prompt, while Cancel only hides it.
	 */
	private void showDefaultExplanationDialog() {
		mPreferences.setIsDefaultFirstTime(false);
		defaultPermissionDialog.setOnClickListener(null);
		defaultPermissionDialog.setVisibility(View.VISIBLE);
		Button okButton = (Button) findViewById(R.id.permission_btn_ok);
		Button cancelButton = (Button) findViewById(R.id.permission_btn_cancel);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				defaultPermissionDialog.setVisibility(View.GONE);
				askForDefaultSmsPermission();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				defaultPermissionDialog.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The first back press arms the flag and shows a toast; a second press before the 2000 ms
	 * reset exits. For example, presses at 0 ms and 1500 ms exit, while a second press at 2500 ms
	 * only shows the toast again.
	 */
	private void performBack() {
		if (doubleBackToExitPressedOnce) {
			super.onBackPressed();
			return;
		}
		doubleBackToExitPressedOnce = true;
		AppUtils.showToast(this, "Press back again to exit");
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				doubleBackToExitPressedOnce = false;
			}
		}, 2000);
	}

	@Override
	public void onBackPressed() {

		performBack();
	}

	static class CustomHandler extends Handler {
		/**
		 * Holds the activity weakly, so a queued message does not keep a destroyed activity
		 * reachable.
		 */
		private final WeakReference<MainActivity> activityHolder;

		CustomHandler(MainActivity activity) {
			activityHolder = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity mainActivity = activityHolder.get();

			if (mainActivity.fetchMessageThread == null
					|| mainActivity.currentCount != mainActivity.fetchMessageThread.tag) {
				return;
			}
			mainActivity.fetchMessageThread = null;
			mainActivity.messageListAdapter.setArrayList(mainActivity.smsList);
			mainActivity.progressDialogInbox.dismiss();
		}
	}

	public class FetchMessageThread extends Thread {

		/**
		 * Compared with the activity's currentCount in CustomHandler; when they differ, the
		 * handler drops the message without touching the list.
		 */
		public int tag;

		public FetchMessageThread(int tag) {

			this.tag = tag;

		}

		@Override
		public void run() {

			// Replaces smsList's contents with recordsStored, then posts an empty message to
			// customHandler so the adapter is updated on the handler's thread.
			smsList.clear();
			smsList.addAll(recordsStored);
			customHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Holds the id of the last quick action chosen, written by onItemClick.
	 */
	int actionId = 0;
}
