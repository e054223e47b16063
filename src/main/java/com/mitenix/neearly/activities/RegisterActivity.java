/*
 * Collects sign-up fields, checks them on the client in a fixed order, and sends a registration
 * request through the shared ApiClient. onCreate binds the input layouts to fields, and
 * buttonEnterClicked reads them later. Each failed check shows one error and returns, so at most
 * one error shows per attempt. On success the returned token is saved to AppPrefs and passed to
 * the inherited checkLogin. A 409 reply is shown on the email field, and any other failure as a
 * toast, while onItemClick sends the user to login or to the privacy page.
 */
package com.mitenix.neearly.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.mitenix.neearly.R;
import com.mitenix.neearly.api.ApiClient;
import com.mitenix.neearly.dto.BodyRequest;
import com.mitenix.neearly.dto.TokenResponse;
import com.mitenix.neearly.utils.AppPrefs;
import com.mitenix.neearly.utils.AppUtils;
import com.mitenix.neearly.widgets.cswitch.ToggleSwitch;

public class RegisterActivity extends BaseActivity {

    TextInputLayout nameInput;
    TextInputLayout emailInput;
    TextInputLayout passwordInput;
    ToggleSwitch genderSwitch;
    TextInputLayout ageInput;
    CheckBox legalCheckBox;

    /**
     * Every error from the previous attempt is cleared first, so only the failure from this
     * attempt is shown.
     */
    public void buttonEnterClicked(View ignored) {
        AppUtils.clearError(this, nameInput);
        AppUtils.clearError(this, emailInput);
        AppUtils.clearError(this, passwordInput);
        AppUtils.clearError(this, ageInput);
        TextView legalError = findViewById(R.id.legalError);
        legalError.setVisibility(View.GONE);
        // The confirm field is looked up on each click instead of being kept in a field like the
        // other inputs.
        TextInputLayout confirmInput = findViewById(R.id.confirmEditText);
        AppUtils.clearError(this, confirmInput);

        String name = nameInput.getEditText().getText().toString();
        if(name.length()==0) {
            AppUtils.showErrorRes(this, nameInput, R.string.register_error_name_empty);
            return;
        }

        String email = emailInput.getEditText().getText().toString();
        if(email.length()==0) {
            AppUtils.showErrorRes(this, emailInput, R.string.login_error_email_empty);
            return;
        }
        if(!AppUtils.isValidEmail(email)) {
            AppUtils.showErrorRes(this, emailInput, R.string.login_error_email_invalid);
            return;
        }
        String pass = passwordInput.getEditText().getText().toString();
        if(pass.length()==0) {
            AppUtils.showErrorRes(this, passwordInput, R.string.login_error_password_empty);
            return;
        }

        String confirm = confirmInput.getEditText().getText().toString();
        if(confirm.length()==0) {
            AppUtils.showErrorRes(this, confirmInput, R.string.login_error_password_empty);
            return;
        }
        // This is an exact string comparison, so "abc" and "abc " count as different passwords.
        if(!confirm.equals(pass)) {
            AppUtils.showErrorRes(this, confirmInput, R.string.register_error_password_notmatch);
            return;
        }

        String ageStr = ageInput.getEditText().getText().toString();
        if(ageStr.length()==0) {
            AppUtils.showErrorRes(this, ageInput, R.string.register_error_age_empty);
            return;
        }
        // A value that does not parse or is outside the byte range, such as "12a" or "200", leaves
        // age at 0, and the range check below then rejects it.
        byte age = 0;
        try {
            age = Byte.parseByte(ageStr);
        }
        catch(NumberFormatException ignore) {}

        // The parsed value is written back, so the user sees what was understood: "019" becomes
        // "19" and "abc" becomes "0".
        ageInput.getEditText().setText(String.valueOf(age));
        if(age < 18 || age > 100) {
            AppUtils.showErrorRes(this, ageInput, R.string.register_error_age_bad);
            return;
        }

        if(!legalCheckBox.isChecked()) {
            legalError.setVisibility(View.VISIBLE);
            return;
        }

        // AppUtils turns the switch position into the gender character that goes into the request
        // body.
        char gender = AppUtils.getGender(genderSwitch);

        // ok, all good, do register
        showLoading(true);
        // The loading indicator shown just above is hidden again in both callbacks.
        ApiClient.getInstance(this).register(new BodyRequest(name, email, pass, gender, age),
                new ApiClient.ResponseCallback<TokenResponse>() {
                    @Override
                    public void onSuccess(TokenResponse result) {
                        showLoading(false);
                        Log.i("NEEARLY", "Register OK.");
                        // The token is saved before checkLogin runs, so a later launch finds it
                        // when SplashActivity reads it from AppPrefs.
                        new AppPrefs(getApplicationContext()).saveToken(result.token);
                        checkLogin(result.token);
                    }
                },
                new ApiClient.ErrorCallback() {
                    @Override
                    public void onError(ApiClient.ErrorType type, int httpCode, String error) {
                        showLoading(false);
                        Log.i("Neearly", "Register Error Response: " + type.toString() + " - " + httpCode + " - " + error);
                        // A 409 conflict is taken to mean the email is already registered and is
                        // attached to the email input; other codes show the raw error text in a
                        // toast.
                        if (httpCode == 409) {
                            AppUtils.showError(RegisterActivity.this,
                                    emailInput,
                                    getString(R.string.register_error_username_exists));
                        } else {
                            Toast.makeText(RegisterActivity.this, "ERROR: " + error, Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        nameInput = findViewById(R.id.nameEditText);
        emailInput = findViewById(R.id.emailEditText);
        passwordInput = findViewById(R.id.passwordEditText);
        genderSwitch = findViewById(R.id.genderSwitch);
        genderSwitch.setTypeface(ResourcesCompat.getFont(this, R.font.mont_regular));
        ageInput = findViewById(R.id.ageEditText);
        legalCheckBox = findViewById(R.id.legalCheck);

        TextView legalText = findViewById(R.id.legalText);
        // The legal label comes from an HTML string resource and is shown as styled text.
        legalText.setText(Html.fromHtml(getString(R.string.register_legal_checkbox)), TextView.BufferType.SPANNABLE);
    }


    /**
     * Both login labels open LoginActivity and finish this screen, so Back does not return to
     * registration. The legal text opens the privacy web page in an external viewer.
     */
    public void onItemClick(View view) {

        switch (view.getId()) {
            case R.id.enterLabel:
            case R.id.haveAccountLabel:
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                break;
            case R.id.legalText:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData( Uri.parse("https://www.app.example/politica-de-privacidad/"));
                startActivity(intent);
                break;
        }

    }

}
