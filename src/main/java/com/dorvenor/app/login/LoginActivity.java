/*
 * Drives one form in two modes: signupMode shows or hides the extra signup fields and decides
 * whether submit calls logIn or signUp. Both methods trim the fields, stop with a toast on the
 * first empty one and call Parse in the background. On success, onLoggedIn stores the phone's
 * digits on the installation, clears isJustLogin and hands over to DorveNorDispatch. The country
 * code arrives from FlagsPhoneActivity through onActivityResult.
 */
package com.dorvenor.app.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.dorvenor.app.DorveNorDispatch;
import com.dorvenor.app.FlagsPhoneActivity;
import com.dorvenor.app.R;

/**
 * Logs an existing user in with email and password, or signs a new one up with name, email,
 * password and a phone whose country code is picked in FlagsPhoneActivity. On success the
 * installation gets the phone's digits and DorveNorDispatch routes the user onward.
 */
public class LoginActivity extends Activity {

    /**
     * Request code that onActivityResult matches to recognise the country picker's answer.
     */
    private final int countryCodeRequest = 1;

    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText passwordField;
    private EditText phoneField;
    private Button countryCodeButton;
    private View signupFields;
    private Button submitButton;
    private Button switchModeButton;
    private boolean signupMode;
    /**
     * Empty until a country is picked, so signUp refuses to run before that.
     */
    private String countryCode = "";

    private String text(EditText field) {
        return field.getText().toString().trim();
    }

    /**
     * Checks the values in argument order and shows a single toast for the first empty one,
     * whatever its position.
     */
    private boolean anyEmpty(String... values) {
        for (String value : values) {
            if (value.isEmpty()) {
                Toast.makeText(this, R.string.login_empty_field, Toast.LENGTH_LONG).show();
                return true;
            }
        }
        return false;
    }

    private void showMode() {
        signupFields.setVisibility(signupMode ? View.VISIBLE : View.GONE);
        submitButton.setText(signupMode ? R.string.signup : R.string.login);
        switchModeButton.setText(signupMode ? R.string.login_have_account : R.string.login_no_account);
    }

    private void logIn() {
        String email = text(emailField);
        String password = text(passwordField);
        // Login sends the email as the username, matching signUp, which stores the email as both.
        if (anyEmpty(email, password)) {
            return;
        }
        ParseUser.logInInBackground(email, password, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (e == null) {
                    onLoggedIn(user);
                } else {
                    Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void signUp() {
        String firstName = text(firstNameField);
        String lastName = text(lastNameField);
        String email = text(emailField);
        String password = text(passwordField);
        String number = text(phoneField);
        if (anyEmpty(firstName, lastName, email, password, countryCode, number)) {
            return;
        }
        final ParseUser user = new ParseUser();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(password);
        user.put("first_name", firstName);
        user.put("last_name", lastName);
        // Stored as a plus sign, the country code, then only the number's digits: code 34 and "600
        // 12-34" give "+346001234".
        user.put("phone", "+" + countryCode + number.replaceAll("[^\\d]", ""));
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    onLoggedIn(user);
                } else {
                    Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * The installation is found by its phone's digits when a contact's alert is pushed, so it gets
     * the user's phone in that form. Clearing isJustLogin makes DorveNorDispatch save the profile
     * and open the tutorial.
     */
    private void onLoggedIn(ParseUser user) {
        String phone = user.getString("phone");
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // Non-digits are stripped, so "+346001234" is saved as "346001234"; a user without a phone
        // gets an empty value.
        installation.put("phone", phone == null ? "" : phone.replaceAll("[^\\d]", ""));
        installation.saveInBackground();

        // commit writes synchronously, so the flag is on disk before DorveNorDispatch starts and
        // reads it.
        getSharedPreferences("DorvenorPrefsFile", MODE_PRIVATE).edit().putBoolean("isJustLogin", false).commit();
        startActivity(new Intent(this, DorveNorDispatch.class));
        // Finishing removes the login screen from the back stack.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        firstNameField = (EditText) findViewById(R.id.first_name);
        lastNameField = (EditText) findViewById(R.id.last_name);
        emailField = (EditText) findViewById(R.id.email);
        passwordField = (EditText) findViewById(R.id.password);
        phoneField = (EditText) findViewById(R.id.phone);
        signupFields = findViewById(R.id.signup_fields);

        countryCodeButton = (Button) findViewById(R.id.button_country_code);
        countryCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(LoginActivity.this, FlagsPhoneActivity.class), countryCodeRequest);
            }
        });

        submitButton = (Button) findViewById(R.id.button_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (signupMode) {
                    signUp();
                } else {
                    logIn();
                }
            }
        });

        switchModeButton = (Button) findViewById(R.id.button_switch_mode);
        switchModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signupMode = !signupMode;
                showMode();
            }
        });
        // Applies the starting mode, which is login because signupMode starts false.
        showMode();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick keeps the previous code and button label.
        if (requestCode == countryCodeRequest && resultCode == RESULT_OK) {
            // Trimmed because the code is concatenated straight into the stored phone.
            countryCode = data.getStringExtra("result_country_code").trim();
            countryCodeButton.setText("+" + countryCode + " " + data.getStringExtra("result_country_name").trim());
        }
    }
}
