/*
 * Static helpers used across the app: toasts, permission dialogs and settings snackbars, status
 * bar and keyboard control, contact name and photo lookup by phone number, SMS queries against the
 * content provider, Base64 bitmap conversion and phone number cleanup. The only shared state is
 * the last toast, kept so that a new message replaces the one still on screen. Contact lookups go
 * through PhoneLookup by number and fall back to the number itself or a default drawable, closing
 * the cursor on each path. getContactImage returns its photo as a Base64 PNG via bitMapToString,
 * and stringToBitMap turns such a string back into a bitmap.
 */
package com.torreza.smssecurity.Utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.Snackbar;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torreza.smssecurity.MyApp;
import com.torreza.smssecurity.R;
import com.torreza.smssecurity.activity.MainActivity;
import com.torreza.smssecurity.activity.SplashActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Objects;

import rebus.permissionutils.AskAgainCallback;

public class AppUtils {

    /**
     * Holds the most recent toast so showToast can cancel it before showing the next one.
     */
    private static Toast toast;

    public static void showToast(Context context, String msg) {
        // Cancelling first stops rapid calls from queuing toasts one after another.
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * The body is empty, so every message passed here produces no output.
     */
    public static void showLog(String msg) {
    }

    public static void hideSystemUI(Activity activity) {

        // setStatusBarColor exists only from API 21, hence the version check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Do something for lollipop and above versions
            activity.getWindow().setStatusBarColor(Color.BLACK);
        }

        // Applies layout-stable and immersive-sticky flags only on API 19 and above, where those
        // flags are defined.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }

    }

    // function to show alert dialog for explanation message
    public static void showExplanationDialog(Activity mActivity, final AskAgainCallback.UserResponse response, String title, String msg) {
        // The dialog is shown before its views are filled; the texts set below still appear
        // because they are set on the live views.
        final Dialog dialog = new Dialog(mActivity, R.style.dialog_theme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_layout);
        dialog.show();
        Button ok = (Button) dialog.findViewById(R.id.ok);
        Button later = (Button) dialog.findViewById(R.id.later);
        // The title goes into the view with id username in dialog_layout.
        TextView text = (TextView) dialog.findViewById(R.id.username);
        TextView dialog_msg = (TextView) dialog.findViewById(R.id.dialog_msg);
        dialog_msg.setText(msg);

        ok.setText("Allow");
        later.setText("Not Now");

        text.setText(title);
        ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
                // Reports acceptance to the permission library, which can then ask for the
                // permission again.
                response.result(true);

            }
        });

        later.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Not Now never calls response; on the splash screen it closes the activity
                // instead.
                dialog.dismiss();
                if (mActivity instanceof SplashActivity) {
                    mActivity.finish();
                }
            }
        });
    }

    /**
     * Logs a Base64 SHA-1 hash of each signing certificate of this package; errors are only
     * logged, never thrown.
     */
    public static void printKeyHash(Activity context) {
        PackageInfo packageInfo;
        String key = null;
        try {
            //getting application package name, as defined in manifest
            String packageName = context.getApplicationContext().getPackageName();

            //Retriving package info
            packageInfo = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);

            for (Signature signature : packageInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA1");
                md.update(signature.toByteArray());
                // Base64.DEFAULT appends a line break, so each logged key ends with a newline.
                key = new String(Base64.encode(md.digest(), Base64.DEFAULT));

                // Print hashKey in Logcat
                Log.e("Hash key", key);
                System.out.println("Hash key" + key);
            }

        } catch (PackageManager.NameNotFoundException e1) {
            Log.e("name not found", e1.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }
    }

    /**
     * Opens this app's system details page; the result comes back to the activity under the given
     * request code.
     */
    private static void openSettings(Activity activity, int code) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivityForResult(intent, code);
    }

    public static void showSettingSnackBar(final Activity mActivity, View view, final int code) {
        // Stays on screen for 3000 ms, and its Open action leads to openSettings with the caller's
        // code.
        Snackbar snackbar = Snackbar
                .make(view, Html.fromHtml("<font color=#ffffff>Open SettingsActivity</font>"), 3000)
                .setAction("Open", new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        openSettings(mActivity, code);

                    }
                });

        snackbar.getView().setBackgroundColor(mActivity.getResources().getColor(R.color.brown));   // change Snackbar's background color;
        snackbar.setActionTextColor(mActivity.getResources().getColor(R.color.white));

        snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {

            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                // Only a timeout closes the splash screen; tapping Open dismisses with the action
                // event, so the activity stays open for the settings result.
                if (mActivity instanceof SplashActivity && event == BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_TIMEOUT) {
                    mActivity.finish();
                }
            }
        });

        snackbar.show();
    }
    /**
     * Returns null when the string is not valid Base64 or the bytes do not decode to an image.
     */
    public static Bitmap stringToBitMap(String encodedString){
        Bitmap bitmap = null;
        try {
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);

            bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
            return bitmap;
        } catch(Exception e) {
            e.getMessage();
            return null;
        }
    }
    public static String bitMapToString(Bitmap bitmap){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect; the bitmap must be non-null.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte [] b=baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    /**
     * Returns the contact photo for the number as a Base64 PNG string, or the default contact
     * drawable when there is no match, no photo or any error.
     */
    public static String getContactImage(Context context, String num) {
        ContentResolver contentResolver = context.getContentResolver();
        // The number is URI-encoded so characters such as + or spaces survive in the lookup path.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(num));


        Bitmap bitmap = null;
        Cursor cursor = null;
        try {
            final String[] projection = new String[] {
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.Contacts._ID,
            };
            final String selection = ContactsContract.PhoneLookup.NUMBER + "=?";
            cursor = context.getContentResolver().query(
                    uri, projection, selection, new String[]{num}, null);

            if (cursor != null && cursor.getCount() > 0) {
                // Only the first matching row is used when several contacts share the number.
                cursor.moveToFirst();

                long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);

                if (person != null) {

                    InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver,
                            person);

                    // A null stream means the contact has no photo, so the default drawable is
                    // used.
                    if (inputStream != null) {
                        bitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();

                    } else {
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.contact_default);
                    }
                } else {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.contact_default);
                }

            }  else {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.contact_default);
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.contact_default);
        }

        // requireNonNull throws if even the default drawable failed to decode, rather than passing
        // null to bitMapToString.
        return bitMapToString(Objects.requireNonNull(bitmap));
    }


    /**
     * Returns the contact's display name for the number, or the number itself when the cursor is
     * null, empty or the query throws.
     */
    public static String getDisplayName(Context context, String num) {
        String displayNameStr;
        Cursor cursor = null;

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(num));

        try {
            final String[] projection = new String[] {
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.Contacts._ID,
            };
            final String selection = ContactsContract.PhoneLookup.NUMBER + "=?";
            cursor = context.getContentResolver().query(
                    uri, projection, selection, new String[]{num}, null);

            if (cursor == null || cursor.getCount() <= 0) {
                if (cursor != null) {
                    cursor.close();
                }
                return num;
            }
            cursor.moveToFirst();
            displayNameStr = cursor
                    .getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
            return num;
        }
        // Closed in its own try so a failure while closing does not discard the name already read.
        try {
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return displayNameStr;
    }



    /**
     * Reports whether any SMS is newer than the last fetch time stored in UserPreferences.
     * Example: last fetch 1000 and a message dated 1500 gives count 1, so true.
     */
    public static boolean hasLatestSMS(Context context) {
        Cursor c = null;
        UserPreferences prefs = new UserPreferences(context);
        ContentResolver cr = context.getContentResolver();
        String selection = Telephony.Sms.DATE + "> ?";
        String[] selectionArgs = new String[]{String.valueOf(prefs.getLastFetch())};
        String sortOrder = Telephony.Sms._ID + " ASC";

        c = cr.query(Constants.SMS_URI, null, selection, selectionArgs, sortOrder);
        // A null cursor is treated as no new messages.
        if (c == null) {
            return false;
        }
        c.moveToFirst();
        if (c.getCount() > 0) {
            c.close();
            return true;
        }
        c.close();
        return false;
    }

    /**
     * Returns false as soon as an entry's key contains key as a substring, and true only when none
     * does, so an empty map gives true. Example: key 5551234 against entry key 15551234 gives
     * false. An entry with a null key makes it delete the SMS rows whose body equals that entry's
     * value and return false; HashMap order decides which entry is reached first.
     */
    public static boolean checkDuplicateRecords(Context context, HashMap<String, String> hashMap, String key) {
        for (HashMap.Entry<String, String> entry : hashMap.entrySet()) {
            if (entry.getKey() == null) {
                context.getContentResolver().delete(Constants.SMS_URI, Telephony.Sms.BODY + "=?", new String[]{String.valueOf(entry.getValue())});
                return false;
            } else {
                if (entry.getKey().contains(key)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Removes every (, ), - and + and keeps spaces. Example: +1 (555) 123-4567 becomes +1 555)
     * 123-4567, then +1 555 123-4567, then +1 555 1234567, then 1 555 1234567.
     */
    public static String getFinalContactNumber(String address) {
        String final_number = address;

        if (final_number.contains("(")) {
//            Replace ( with empty string
            final_number = final_number.replace("(", "");
        }
        if (final_number.contains(")")) {
//            Replace ) with empty string
            final_number = final_number.replace(")", "");
        }
        if (final_number.contains("-")) {
//            Replace - with empty string
            final_number = final_number.replace("-", "");
        }
        if (final_number.contains("+")) {
//            Replace + with empty string
            final_number = final_number.replace("+", "");
        }
        return final_number;
    }

    public static boolean isMainActivity(Context context) {
        // The application context must be a MyApp, or the cast throws.
        return ((MyApp)context.getApplicationContext()).getCurrentActivity() instanceof MainActivity;
    }

    public static boolean isDefaultApp(Context context) {
        String defaultApplication = Telephony.Sms.getDefaultSmsPackage(context);
        // getDefaultSmsPackage can return null, and equals then gives false.
        return (context.getPackageName().equals(defaultApplication));
    }

    public static void showKeyboard(Activity activity, EditText editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard as a soft request, not a forced one.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();

        // Without a focused view there is no window token to hide against, so nothing happens.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
