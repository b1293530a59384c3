package com.torreza.smssecurity.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's own message store: the inbox copy (SmsController) and the private box
 * (PrivateSMSController).
 */
public class DbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "sms_store.db";
    private static final int DB_VERSION = 1;

    public DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SmsController.CREATE_SMS_TABLE);
        db.execSQL(PrivateSMSController.CREATE_PRIVATE_SMS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
