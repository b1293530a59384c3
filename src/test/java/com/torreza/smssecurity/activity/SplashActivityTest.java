/*
 * Tests the splash screen's permission flow. firstLaunchOk builds a fresh SplashActivity, checks
 * that the first-permission dialog is visible and taps OK, which requests READ_CONTACTS and
 * READ_SMS together. Each test then passes a chosen answer to onRequestPermissionsResult by hand
 * and checks whether the app seeds its tables, opens MainActivity after a delay, explains and asks
 * again, sends the user to settings, or finishes. A later launch after startedBefore skips both
 * the dialog and the request.
 */
package com.torreza.smssecurity.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import com.torreza.smssecurity.AppTest;
import com.torreza.smssecurity.R;
import com.torreza.smssecurity.Utility.Functions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTest {

    private SplashActivity firstLaunchOk() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.firstPermissionDialog).getVisibility());
        click(splash.findViewById(R.id.splash_layout), "OK");
        return splash;
    }

    @Test
    public void firstLaunchAsksBothPermissionsThenSeedsTablesAndOpensInbox() {
        SplashActivity splash = firstLaunchOk();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Both permissions are asked in one request, contacts first.
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS}, request.requestedPermissions);

        // Both are granted before the callback is called by hand with matching granted results.
        grant(request.requestedPermissions);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // Seeding is visible at once: the notification text is Message From: and the blacklist is
        // empty.
        assertEquals("Message From:", Functions.getSettingValue(splash).get("notification_message"));
        assertTrue(Functions.getBlackList(splash).isEmpty());
        // Clearing the intents started so far makes the null check prove that nothing has opened
        // before the delay.
        shadowOf(splash).clearNextStartedActivities();
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Advancing the main looper by 1000 ms runs the delayed start of MainActivity, after which
        // the splash is finishing.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void deniedForGoodOffersSettingsAndLeavesWithoutThem() {
        SplashActivity splash = firstLaunchOk();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Both are denied and no rationale is set, which takes the path that offers the app
        // settings.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();

        click(splash.getWindow().getDecorView(), "Open");
        ShadowActivity.IntentForResult settings = shadowOf(splash).getNextStartedActivityForResult();
        // Open leads to the app's details settings screen, started for result with request code
        // 111.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(111, settings.requestCode);

        // Coming back with result code 0, no data and still no permission shows the toast, and the
        // splash is finishing after 1200 ms more.
        shadowOf(splash).receiveResult(settings.intent, 0, null);
        assertEquals("Permission is required for this application.", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void anAnswerWithoutThePermissionsOpensNothing() {
        SplashActivity splash = firstLaunchOk();
        // Empty arrays carry no results, so after 1000 ms no activity has started and the splash
        // stays open.
        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        shadowOf(splash).clearNextStartedActivities();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void plainDenialExplainsAndAsksAgain() {
        SplashActivity splash = firstLaunchOk();
        // A rationale is set only for READ_SMS, so denying that permission takes the
        // explain-and-ask-again path.
        shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_SMS, true);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        grant(Manifest.permission.READ_CONTACTS);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        idle();

        click(latestDialog().findViewById(R.id.ok).getRootView(), "Allow");
        // Allow asks again for the denied READ_SMS alone, not for the contacts permission already
        // granted.
        assertArrayEquals(new String[]{Manifest.permission.READ_SMS}, shadowOf(splash).getLastRequestedPermission().requestedPermissions);
        assertFalse(splash.isFinishing());
    }

    @Test
    public void laterLaunchWithBothGrantedGoesStraightOn() {
        startedBefore();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // On a later launch the first-permission dialog stays hidden and no permission is
        // requested.
        assertEquals(View.GONE, splash.findViewById(R.id.firstPermissionDialog).getVisibility());
        assertNull(shadowOf(splash).getLastRequestedPermission());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertNotNull(shadowOf(splash).getNextStartedActivity());
    }
}
