/*
 * Launch screen that gates entry to MainActivity on the READ_CONTACTS and READ_SMS permissions and
 * prepares the local sms_security database. onCreate runs init first, because later steps read the
 * preferences object and database handle it creates. It then does one of three things: shows the
 * first-launch explanation panel, requests both permissions, or proceeds directly. Every path that
 * reaches MainActivity goes through leaveSplashScreen, which runs the database setup and switches
 * activities after a one-second delay. Permissions denied permanently send the user to the
 * settings screen under request code 111, whose result onActivityResult checks.
 */
package com.torreza.smssecurity.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.torreza.smssecurity.R;
import com.torreza.smssecurity.Utility.AppUtils;
import com.torreza.smssecurity.Utility.UserPreferences;

import java.util.ArrayList;

import rebus.permissionutils.AskAgainCallback;
import rebus.permissionutils.FullCallback;
import rebus.permissionutils.PermissionEnum;
import rebus.permissionutils.PermissionManager;
import rebus.permissionutils.PermissionUtils;

public class SplashActivity extends Activity {

    Activity mActivity;
    private UserPreferences mPreferences;
    /**
     * Stays UNKNOWN when the package lookup fails, and whatever it holds is what databaseCreation
     * saves to preferences.
     */
    private String currentApplicationVersion = "UNKNOWN";
    /**
     * Opened in init and closed in onDestroy; all table creation, counting and settings inserts go
     * through this one handle.
     */
    private SQLiteDatabase db;
    RelativeLayout splashLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        // Must run before anything below, because the first-launch check reads mPreferences and
        // leaveSplashScreen uses db.
        init();
        splashLayout = findViewById(R.id.splash_layout);
        AppUtils.hideSystemUI(this);

        AppUtils.printKeyHash(SplashActivity.this);

        // Read before leaveSplashScreen can run, so databaseCreation stores the looked-up version
        // name rather than the default.
        getCurrentAppVersion();

        // Later launches skip the panel: they ask again if either permission is missing, and go
        // straight on when both are already granted.
        if (mPreferences.isFirstTimeLaunch()) {
            showPermissionDialog();
        }else {
            if(!PermissionUtils.isGranted(this,PermissionEnum.READ_CONTACTS,PermissionEnum.READ_SMS)){
                askForBothPermission();
            }else{
                leaveSplashScreen();
            }

        }
    }

    private void showPermissionDialog() {
        final ConstraintLayout permissionDialog  = findViewById(R.id.firstPermissionDialog);
        permissionDialog.setVisibility(View.VISIBLE);

        final Button okbutton = findViewById(R.id.permission_btn_ok);
        okbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
             permissionDialog.setVisibility(View.GONE);
                // The flag is cleared before asking, so the next launch skips the panel even if
                // the user then denies the request.
                mPreferences.setIsFirstTimeLaunch(false);
             askForBothPermission();
            }
        });
    }

    private void leaveSplashScreen() {
        // Runs synchronously before the delayed switch is scheduled, so any database setup
        // finishes before MainActivity starts.
        databaseCreation();
        // run splash screen timer
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // finish removes the splash from the back stack, so back from MainActivity does
                // not return here; it also leads to onDestroy, which closes db.
                finish();
                Intent conversation = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(conversation);
            }
        }, 1000L);
    }

    /*
     * initialize the variables
     */
    private void init() {
        mActivity = SplashActivity.this;
        mPreferences = new UserPreferences(mActivity);
        db = openOrCreateDatabase("sms_security", Context.MODE_PRIVATE, null);
    }

    private void getCurrentAppVersion() {
        PackageManager pm = getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            currentApplicationVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppUtils.showLog("Could not lookup current application version " + e);
        }
    }



    /**
     * Results reach the FullCallback below only because onRequestPermissionsResult forwards them
     * to PermissionManager. The askAgainCallback shows an explanation dialog and passes the user's
     * response object to it.
     */
    public void askForBothPermission() {
        PermissionManager.Builder()
        .permission(PermissionEnum.READ_CONTACTS, PermissionEnum.READ_SMS)
        .callback(new FullCallback() {
            @Override
            public void result(ArrayList<PermissionEnum> permissionsGranted, ArrayList<PermissionEnum> permissionsDenied, ArrayList<PermissionEnum> permissionsDeniedForever, ArrayList<PermissionEnum> permissionsAsked) {
                // Proceeds only when both requested permissions are granted. If any was denied
                // permanently, a snackbar offers the settings screen with request code 111;
                // otherwise this callback does nothing further.
                if (permissionsGranted.size() == 2)
                    leaveSplashScreen();
                else {
                    if (permissionsDeniedForever.size() > 0) {
                        AppUtils.showSettingSnackBar(SplashActivity.this, splashLayout, 111);
                    }
                }
            }
        })
        .askAgain(true)
        .askAgainCallback(new AskAgainCallback() {
            @Override
            public void showRequestPermission(UserResponse userResponse) {
                AppUtils.showExplanationDialog(SplashActivity.this,userResponse,"Permissions!","This permissions is necessary. please allow to process.");
            }
        })
        .ask(this);
    }

    /**
     * Tries to open the path sms_security read-only and closes it at once. The variable stays
     * non-null after close, so a successful open returns true, while an SQLiteException leaves it
     * null and returns false.
     */
    private boolean checkDataBase() {
        SQLiteDatabase checkdb = null;
        try {
            checkdb = SQLiteDatabase.openDatabase("sms_security", null,
                    SQLiteDatabase.OPEN_READONLY);
            checkdb.close();
        } catch (SQLiteException e) {

        }
        return checkdb != null;
    }

    public void databaseCreation() {
        // Table creation, seeding and saving the app version all happen only when checkDataBase
        // reports false.
        if (!checkDataBase()) {
            db.execSQL("create table if not exists settings(settings_id INTEGER PRIMARY KEY AUTOINCREMENT,setting_type VARCHAR(10),setting_value VARCHAR(10));");
            db.execSQL("create table if not exists blockNumber(blockNumber_id INTEGER PRIMARY KEY AUTOINCREMENT,contact_id VARCHAR(10),thread_id VARCHAR(10),isContactId VARCHAR(10));");

            // Seeding is guarded by the row count, so running this again on a populated settings
            // table adds no duplicates; with zero rows, nine default settings are inserted.
            SQLiteStatement countStatement = db.compileStatement("select COUNT(*) from settings ;");
            long count = countStatement.simpleQueryForLong();
            countStatement.close();
            if (count == 0) {
                db.execSQL("insert into settings (setting_type,setting_value) values ('password','');");
                db.execSQL("insert into settings (setting_type,setting_value) values ('security_question','');");
                db.execSQL("insert into settings (setting_type,setting_value) values ('security_answer','');");
                db.execSQL("insert into settings (setting_type,setting_value) values ('notification_message','Message From:');");
                db.execSQL("insert into settings (setting_type,setting_value) values ('enable_dialog','1');");
                db.execSQL("insert into settings (setting_type,setting_value) values ('enable_notofication','1');");
                db.execSQL("insert into settings (setting_type,setting_value) values ('pattern','');");
                db.execSQL("insert into settings (setting_type,setting_value) values ('email_address','');");
                db.execSQL("insert into settings (setting_type,setting_value) values ('email_password','');");
            }
            mPreferences.setAppVersion(currentApplicationVersion);
        }
    }

    @Override
    protected void onDestroy() {
        db.close();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
       // Hands the system's permission result to PermissionManager, which dispatches it to the
       // FullCallback built in askForBothPermission.
       PermissionManager.handleResult(this,requestCode,permissions,grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 111 is the code given to the settings snackbar, so this branch runs when the user
        // returns from that screen.
        if (requestCode == 111) {
            if(PermissionUtils.isGranted(this,PermissionEnum.READ_CONTACTS,PermissionEnum.READ_SMS)){
                leaveSplashScreen();
            }else {
                // The finish is delayed by 1.2 seconds so the toast below can be seen before the
                // activity closes.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1200L);
                AppUtils.showToast(SplashActivity.this,"Permission is required for this application.");
            }
        }
    }


}
