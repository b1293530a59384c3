package com.torreza.smssecurity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import com.torreza.lib.ui.lockpattern.LockPatternActivity;
import com.torreza.smssecurity.Utility.Constants;
import com.torreza.smssecurity.Utility.UserPreferences;
import com.torreza.smssecurity.activity.AddContactToPrivateActivity;
import com.torreza.smssecurity.activity.MainActivity;
import com.torreza.smssecurity.activity.PrivateBoxActivity;
import com.torreza.smssecurity.activity.SplashActivity;
import com.torreza.smssecurity.database.SmsController;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephony;

import java.lang.reflect.Field;

import phone.ContactsProvider;
import phone.SmsProvider;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host of every test: the stand-in stores registered, another app as the default SMS app,
 * background tasks run in place, and helpers that act as the user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Context app;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        // the store helper is static: each test's application gets a new one
        Field helper = SmsController.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        Constants.FROM_CONTACTS = false;
    }

    /** A later launch with both permissions granted: the splash creates and seeds the tables. */
    protected void startedBefore() {
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS);
        new UserPreferences(app).setIsFirstTimeLaunch(false);
        new UserPreferences(app).setIsDefaultFirstTime(false);
        Robolectric.buildActivity(SplashActivity.class).setup();
    }

    /** The inbox after a later launch. */
    protected MainActivity inbox() {
        startedBefore();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Creates the pattern 1-5-9 from the inbox menu. */
    protected MainActivity createPattern() {
        MainActivity main = inbox();
        main.findViewById(R.id.menu).performClick();
        click(latestDialog().findViewById(R.id.dialog_layout), "Private box");
        drawPattern(main, 1, 5, 9);
        return main;
    }

    /** Taps "Forgot pattern?" on the pattern screen that activity started, and hands back its result. */
    protected static void forgotPattern(Activity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Activity lock = Robolectric.buildActivity(LockPatternActivity.class, started.intent).setup().get();
        click(lock.findViewById(android.R.id.content), "Forgot pattern?");
        shadowOf(activity).receiveResult(started.intent, shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
        idle();
    }

    /**
     * Moves the inbox row at position into the private box with the pattern 1-5-9 (created on the
     * first move) and returns the private box.
     */
    protected PrivateBoxActivity moveToPrivate(MainActivity main, int position) {
        row((RecyclerView) main.findViewById(R.id.messageList), position).performClick();
        quickAction("Move to private");
        drawPattern(main, 1, 5, 9);
        PrivateBoxActivity box = Robolectric.buildActivity(PrivateBoxActivity.class, started(main, PrivateBoxActivity.class)).setup().get();
        idle();
        return box;
    }

    /** Opens the Add screen, ticks the named contacts, taps Done and returns the private box. */
    protected PrivateBoxActivity addToPrivate(String... names) {
        AddContactToPrivateActivity add = Robolectric.buildActivity(AddContactToPrivateActivity.class).setup().get();
        idle();
        for (String name : names) {
            tick(add, name);
        }
        click(add.findViewById(R.id.action), "Done");
        PrivateBoxActivity box = Robolectric.buildActivity(PrivateBoxActivity.class, started(add, PrivateBoxActivity.class)).setup().get();
        idle();
        return box;
    }

    protected static void tick(AddContactToPrivateActivity add, String name) {
        RecyclerView list = add.findViewById(R.id.contact_list);
        row(list, 0);
        ((View) find(list, name).getParent()).performClick();
    }

    protected void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    protected void addContact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("data1", number);
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
    }

    /** box is "inbox" or "sent". */
    protected void addSms(String box, String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        app.getContentResolver().insert(Uri.parse("content://sms/" + box), values);
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the view under root whose text is text. */
    protected static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view says " + text, view);
        view.performClick();
        idle();
    }

    protected static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Lays the list out and returns the view of the row at position. */
    protected static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The next activity that activity started of this class, skipping others. */
    protected static Intent started(Activity activity, Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** Taps the quick action item with this title. */
    protected void quickAction(String title) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        click(popup.getContentView(), title);
    }

    /**
     * Answers the pattern screen that activity started for a result: draws the cells (1..9) on it,
     * once to compare and twice to create, and hands its result back.
     */
    protected static Activity drawPattern(Activity activity, int... cells) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Activity lock = Robolectric.buildActivity(LockPatternActivity.class, started.intent).setup().get();
        View root = lock.findViewById(android.R.id.content);
        boolean creating = LockPatternActivity._ActionCreatePattern.equals(started.intent.getAction());
        for (int round = 0; round < (creating ? 2 : 1); round++) {
            for (int cell : cells) {
                click(root, String.valueOf(cell));
            }
            click(root, creating ? (round == 0 ? "Continue" : "Confirm") : "OK");
        }
        ShadowActivity shadowLock = shadowOf(lock);
        if (lock.isFinishing()) {
            shadowOf(activity).receiveResult(started.intent, shadowLock.getResultCode(), shadowLock.getResultIntent());
            idle();
        }
        return lock;
    }
}
