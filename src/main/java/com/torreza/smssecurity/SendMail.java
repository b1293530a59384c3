/*
 * Emails the user their pattern sequence on a background thread, showing a spinner while it runs
 * and a toast with the outcome afterwards. onPreExecute clears the static failure flag and shows
 * the dialog on the UI thread, doInBackground builds the HTML body and sends it through
 * GMailSender, recording any exception in the static fields, and onPostExecute reads those fields
 * to pick the toast before dismissing the dialog.
 */
package com.torreza.smssecurity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torreza.smssecurity.Utility.AppUtils;

public class SendMail extends AsyncTask<Void, Integer, Void> {
    String email;
    String password;
    /**
     * Being static, this flag and the message below are shared by every SendMail instance, not
     * kept per task.
     */
    public static boolean isException;
    public static String exception;
    Context context;
    String pattern;

    ProgressDialog progressBar;

    public SendMail(String email, String password, String pattern, Context context) {
        this.email = email;
        this.password = password;
        this.pattern = pattern;
        this.context = context;
    }

    // Called to initiate the background activity
    @Override
    protected Void doInBackground(Void... args) {

        // Embeds the pattern and a 3x3 grid of digits 1 to 9 so the recipient can map each digit
        // of the pattern to a position.
        String html = "<h1>Your pattern sequence is :</h1><h2>"+pattern+"</h2><br><h4>Please try your pattern sequence in following order.<br><br><pre><h1>1    2    3<br>" +
                "4    5    6<br>" +
                "7    8    9</h1></pre></h4>";
        try {

            GMailSender sender = new GMailSender("sender@mail.example", "PASSWORD_PLACEHOLDER");
            sender.sendMail("SMS VAULT : Pattern Recovery", "<center>" + html + "</center>", "sender@mail.example", email);
        } catch (Exception e) {
            Log.e("SendMail", e.getMessage(), e);
            // Only the static fields carry the failure to onPostExecute, since doInBackground
            // returns null in every case.
            isException = true;
            exception = e.toString();

        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Cleared here because the flag is static and would otherwise carry a failure from an
        // earlier send into this task's toast.
        isException = false;
        progressBar = new ProgressDialog(context);
        // Cancelling the dialog only hides it; no cancel listener is attached, so the send
        // continues.
        progressBar.setCancelable(true);
        progressBar.setMessage("Sending you a mail...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.show();
    }

    @Override
    protected void onPostExecute(Void aVoid) {

        if (isException){
            AppUtils.showToast(context,"Mail could not be sent to your email address.\nReason:"+exception);
        }
        else {
            AppUtils.showToast(context,"Mail has been sent successfully.");
        }
        // Dismissed after the toast is queued, on both the success and failure paths.
        progressBar.dismiss();
    }
}
