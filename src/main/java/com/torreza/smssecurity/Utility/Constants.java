package com.torreza.smssecurity.Utility;

import android.net.Uri;

public class Constants {
    /**
     * The SMS provider's root, which holds every message type (inbox, sent, ...).
     */
    public static final Uri SMS_URI = Uri.parse("content://sms");

    /**
     * Set when AddContactToPrivateActivity hands over to PrivateBoxActivity, which then reloads
     * its list on resume and clears it.
     */
    public static boolean FROM_CONTACTS = false;
}
