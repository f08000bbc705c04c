/*
 * Validates the second registration screen's input, then either moves on to the third step or
 * shows a warning dialog naming the first check that failed. onCreate binds the input views and
 * routes both buttons to onClick. On reset, onClick clears the fields; on submit, it runs the two
 * patterns and validatePassword in a fixed order.
 */
package com.veltatia.coned.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.veltatia.coned.R;
import com.veltatia.coned.view.base.BaseActivity;

import java.util.regex.Pattern;

/**
 * User registration screen 2 activity
 */
public class UserRegistrationStep2Activity extends BaseActivity implements View.OnClickListener {

    /**
     * Matches the whole string against 8 to 15 letters or digits; Java's POSIX Alnum class covers
     * ASCII only, so a 7-character name or one with an underscore or accented letter fails.
     */
    private static final Pattern USERNAME_PATTERN = Pattern.compile("^\\p{Alnum}{8,15}$");

    /**
     * Requires word characters, dots or hyphens before the at sign, then one or more
     * dot-terminated labels, then a final part of at least two letters; CASE_INSENSITIVE lets the
     * [A-Z] range accept lowercase endings too.
     */
    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$",
            Pattern.CASE_INSENSITIVE);

    private static final String EMPTY = "";

    private EditText username, password, confirmPassword, emailAddress, securityAnswer;

    private Spinner securityQuestion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_registration_step2_screen);

        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        confirmPassword = findViewById(R.id.confirm_password);
        emailAddress = findViewById(R.id.email_address);
        securityQuestion = findViewById(R.id.security_question);
        securityAnswer = findViewById(R.id.security_answer);

        findViewById(R.id.btn_submit).setOnClickListener(this);
        findViewById(R.id.btn_reset).setOnClickListener(this);
    }

    /**
     * Returns true only for 8 to 15 characters that hold at least one digit and one uppercase
     * letter. For example, Abcdefg1 sets the capital flag at index 0 and the digit flag at index
     * 7, then returns true. In abcdefg1 the loop never sees a capital, so it returns false.
     */
    private boolean validatePassword(String password) {
        boolean result = false;
        int length = password.length();

        // Password length constraint of 8 - 15 characters
        if (length < 8 || length > 15)
            return result;

        boolean isContainsDigit = false;
        boolean isContainsCapital = false;

        // Validates if the password contains at least one digit and one capital letter
        for (int i = 0; i < length; i++) {
            char ch = password.charAt(i);
            if (Character.isDigit(ch)) {
                isContainsDigit = true;
            }

            if (Character.isUpperCase(ch)) {
                isContainsCapital = true;
            }

            if (isContainsDigit && isContainsCapital)
                return true;
        }

        return result;
    }

    public void onClick(View v) {
        switch (v.getId()) {
        // Reset empties the text fields only; the security question spinner keeps its selection.
        case R.id.btn_reset:
            username.setText(EMPTY);
            password.setText(EMPTY);
            confirmPassword.setText(EMPTY);
            emailAddress.setText(EMPTY);
            securityAnswer.setText(EMPTY);

            username.requestFocus();

            break;
        case R.id.btn_submit:
            String usernameStr = username.getText().toString();
            String passwordStr = password.getText().toString();
            String confirmPasswordStr = confirmPassword.getText().toString();
            String emailStr = emailAddress.getText().toString();
            String securityAnswerStr = securityAnswer.getText().toString();

            // The Bundle stays empty unless a check fails, so its emptiness serves as the pass
            // flag tested below.
            Bundle dialogArgs = new Bundle();

            // The else-if chain stops at the first failure, so only one message is shown at a
            // time, and later fields are not checked until the earlier ones pass.
            if (!USERNAME_PATTERN.matcher(usernameStr).matches()) {
                dialogArgs.putString(BaseActivity.DIALOG_MESSAGE_KEY,
                        getString(R.string.incorrect_username_msg));
            } else if (!validatePassword(passwordStr)) {
                dialogArgs.putString(BaseActivity.DIALOG_MESSAGE_KEY,
                        getString(R.string.incorrect_password_msg));
            } else if (!passwordStr.equals(confirmPasswordStr)) {
                dialogArgs.putString(BaseActivity.DIALOG_MESSAGE_KEY,
                        getString(R.string.passwords_not_match_msg));
            } else if (!EMAIL_PATTERN.matcher(emailStr).matches()) {
                dialogArgs.putString(BaseActivity.DIALOG_MESSAGE_KEY,
                        getString(R.string.incorrect_email_msg));
            } else if (TextUtils.isEmpty(securityAnswerStr)) {
                dialogArgs.putString(BaseActivity.DIALOG_MESSAGE_KEY,
                        getString(R.string.empty_security_answer));
            }

            if (dialogArgs.isEmpty()) {
                startActivity(new Intent(this, UserRegistrationStep3Activity.class));
            } else {
                // BaseActivity builds the warning dialog from these args and falls back to its
                // default title, since no title key is set here.
                showDialog(R.id.warning_dialog, dialogArgs);
            }

            break;
        }

    }

}
