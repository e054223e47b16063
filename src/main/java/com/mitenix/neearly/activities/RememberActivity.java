/*
 * Sends a password reminder for an email address the user enters. buttonSendClicked requires the
 * email to be non-empty and well formed before it calls ApiClient. The loading indicator stays up
 * until either callback hides it, and success or failure is each reported by a toast.
 */
package com.mitenix.neearly.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.mitenix.neearly.R;
import com.mitenix.neearly.api.ApiClient;
import com.mitenix.neearly.dto.EmptyDto;
import com.mitenix.neearly.dto.UsernameRequest;
import com.mitenix.neearly.utils.AppUtils;

public class RememberActivity extends BaseActivity {

    TextInputLayout emailInput;

    public void buttonSendClicked(View view) {

        // Clearing first removes an error left from an earlier attempt. The empty check comes
        // before the format check, so an empty field gets its own message.
        AppUtils.clearError(this, emailInput);
        String email = emailInput.getEditText().getText().toString();
        if(email.length()==0) {
            AppUtils.showErrorRes(this, emailInput, R.string.login_error_email_empty);
            return;
        }
        if(!AppUtils.isValidEmail(email)) {
            AppUtils.showErrorRes(this, emailInput, R.string.login_error_email_invalid);
            return;
        }

        showLoading(true);
        ApiClient.getInstance(this).sendPasswordReminder(new UsernameRequest(email),
                new ApiClient.ResponseCallback<EmptyDto>() {
                    @Override
                    public void onSuccess(EmptyDto result) {
                        showLoading(false);
                        // The screen stays open after success; the user leaves with Back.
                        Toast.makeText(RememberActivity.this, "OK", Toast.LENGTH_LONG).show();
                    }
                },
                new ApiClient.ErrorCallback() {
                    @Override
                    public void onError(ApiClient.ErrorType type, int httpCode, String error) {
                        showLoading(false);
                        Log.i("Neearly", "Remember Error Response: " + type.toString() + " - " + error);
                        Toast.makeText(RememberActivity.this, "ERROR: " + error, Toast.LENGTH_LONG).show();
                    }
                }
        );



    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remember);

        emailInput = findViewById(R.id.emailEditText);
        Typeface font = ResourcesCompat.getFont(this, R.font.mont_regular);
        emailInput.setTypeface(font);
    }

    @Override
    public void onBackPressed() {
        // Back only finishes this activity and does not call super.
        finish();
    }
}
