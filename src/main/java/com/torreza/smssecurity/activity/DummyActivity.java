package com.torreza.smssecurity.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torreza.lib.ui.lockpattern.LockPatternActivity;
import com.torreza.smssecurity.Utility.Functions;

/**
 * Has no screen of its own. It immediately asks for the stored lock pattern and opens the private
 * box only when the pattern matches. It finishes on any answer.
 */
public class DummyActivity extends Activity {

    String password;
    private static final int _ReqSignIn = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        password = Functions.getSettingValue(this).get("password");
        Intent intent = new Intent(LockPatternActivity._ActionComparePattern, null, DummyActivity.this, LockPatternActivity.class);
        intent.putExtra(LockPatternActivity._Pattern, password);
        startActivityForResult(intent, _ReqSignIn);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case (_ReqSignIn) : {
                if (resultCode == Activity.RESULT_OK) {
                    // pattern matched, open the private box
                    startActivity(new Intent(DummyActivity.this, PrivateBoxActivity.class));
                }
                finish();
                break;
            }
        }
    }
}
