/*
 * Runs one Robolectric test that fills the SMS and contacts providers from CSV rows and then
 * drives the app from the splash screen to the screen it lands on. The test presses the splash's
 * permission button, grants both permissions by hand, and answers the request itself. It then
 * builds each activity the splash started, in order, and treats the last explicit one as the
 * screen on show. That screen's title and laid-out list rows are printed, and its decor view is
 * drawn to a PNG.
 */
package com.torreza.smssecurity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.torreza.smssecurity.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephony;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

import phone.ContactsProvider;
import phone.SmsProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as a phone would: the stand-in stores filled from a CSV
 * file (start/messages.csv, or the file the system property start.csv names), another app as the
 * default SMS app, the launcher activity with both permissions allowed. Prints the rows of the
 * screen then showing and draws it to target/start.png.
 * Run: mvn -B test -Dtest=StartApp [-Dstart.csv=my-messages.csv]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // AsyncTasks run inline on the calling thread, so data loads finish before the looper is
        // idled and the rows exist when printed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        // Another package is made the default SMS app, so the app runs as a non-default one.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        // A null property means fill reads the bundled /start/messages.csv resource instead.
        fill(System.getProperty("start.csv"));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Robolectric shows no permission dialog, so the request made by the click is read back
        // and answered here. The grant comes before onRequestPermissionsResult so that any
        // permission check made inside it sees both permissions.
        splash.findViewById(R.id.permission_btn_ok).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Advances the main looper by one second so the splash's delayed posts run.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);

        Activity screen = splash;
        Intent next;
        // Drains every start recorded on the splash. Starts without a component are skipped, and
        // each explicit one is built, so the last one wins. Starts made by the screens built here
        // are not followed.
        while ((next = shadowOf(splash).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        }
        // lets the list's fade-in run; the default-app explanation follows only at 700 ms
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        // The final screen must have a title TextView and a messageList RecyclerView; otherwise
        // findViewById returns null and the test throws.
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + ((TextView) screen.findViewById(R.id.title)).getText());
        RecyclerView list = screen.findViewById(R.id.messageList);
        // Only rows laid out as children are printed, so rows below the screen's height are left
        // out.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.messageFrom)).getText() + "  |  " + ((TextView) row.findViewById(R.id.message)).getText());
        }
        View decor = screen.getWindow().getDecorView();
        // The bitmap takes its size from the decor view laid out under the 360x640 dp xhdpi
        // qualifiers. Native graphics mode makes draw produce real pixels.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        // A relative path, resolved against the working directory. The target directory must
        // already exist.
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: target/start.png");
    }

    private static void fill(String file) throws Exception {
        // Dates are read as "yyyy-MM-dd HH:mm" in the JVM's default time zone and stored as epoch
        // milliseconds.
        SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try (BufferedReader csv = file != null ? new BufferedReader(new FileReader(file))
                : new BufferedReader(new InputStreamReader(StartApp.class.getResourceAsStream("/start/messages.csv")))) {
            String line;
            while ((line = csv.readLine()) != null) {
                if (line.startsWith("#") || line.trim().isEmpty()) {
                    continue;
                }
                // Contact lines split into at most three fields (contact, name, number) and other
                // lines into four (box, address, date, body). The limit keeps commas inside the
                // last field, so the message line "inbox,5550101,<date>,Hi, all" stores the body
                // "Hi, all".
                String[] field = line.split(",", line.startsWith("contact,") ? 3 : 4);
                ContentValues values = new ContentValues();
                if (field[0].equals("contact")) {
                    values.put("display_name", field[1]);
                    values.put("data1", field[2]);
                    // Each contact row carries only display_name and data1 and is inserted under
                    // the phone data URI.
                    RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
                } else {
                    values.put("address", field[1]);
                    values.put("date", dates.parse(field[2]).getTime());
                    values.put("body", field[3]);
                    RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/" + field[0]), values);
                }
            }
        }
    }
}
