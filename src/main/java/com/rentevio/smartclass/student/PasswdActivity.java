/*
 * A screen for changing the password, with three fields: the current password, the new one, and
 * its confirmation. Any text change recomputes whether the submit button is shown as activated.
 * Submitting, by the button or by an editor action on the confirmation field, checks the current
 * password against the one AccountManager holds and compares the two new entries before calling
 * updateUserInfo. The result comes back through the RequestCallback methods: on success the input
 * frame is swapped for the success frame, and on failure the button is enabled again and a toast
 * is shown.
 */
package com.rentevio.smartclass.student;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rentevio.smartclass.student.account.AccountManager;
import com.sddkt.smartclass.student.R;

/**
 * 修改密码
 */
public class PasswdActivity extends BaseActivity implements TextWatcher,
        AccountManager.RequestCallback {

    private EditText oldPasswordInput, newPasswordInput, confirmPasswordInput;
    private View submitButton;
    private View inputFrame, successFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_activity_passwd);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            // The default title is hidden, so the activity title is set on a TextView inside the
            // toolbar, found by the chatkit library's id.
            final TextView titleV = toolbar.findViewById(com.stfalcon.chatkit.R.id.title);
            titleV.setText(getTitle());
        }

        oldPasswordInput = findViewById(R.id.oldPassword);
        newPasswordInput = findViewById(R.id.newPassword1);
        confirmPasswordInput = findViewById(R.id.newPassword2);
        submitButton = findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPassword();
            }
        });
        oldPasswordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // This check on losing focus only gives early feedback; submitPassword repeats the
                // same comparison before anything is sent.
                if (!hasFocus) {
                    CharSequence text = oldPasswordInput.getText().toString().trim();
                    if (!text.equals(AccountManager.getInstance().getPassword())) {
                        oldPasswordInput.setError(getString(R.string.toast_password_error));
                    }
                }
            }
        });
        confirmPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action on the confirmation field submits, whatever the actionId, and
                // returning true consumes the event.
                submitPassword();
                return true;
            }
        });

        inputFrame = findViewById(R.id.frame1);
        successFrame = findViewById(R.id.frame2);

        oldPasswordInput.addTextChangedListener(this);
        newPasswordInput.addTextChangedListener(this);
        confirmPasswordInput.addTextChangedListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the watcher from the same three fields it was added to in onCreate.
        oldPasswordInput.removeTextChangedListener(this);
        newPasswordInput.removeTextChangedListener(this);
        confirmPasswordInput.removeTextChangedListener(this);
    }

    private void submitPassword() {
        final CharSequence oldPassword = oldPasswordInput.getText().toString().trim();
        // The trimmed input is compared with the stored password, so spaces typed before or after
        // the password do not cause a mismatch.
        if (!oldPassword.equals(AccountManager.getInstance().getPassword())) {
            oldPasswordInput.setError(getString(R.string.toast_password_error));
            return;
        }
        final CharSequence newPassword1 = newPasswordInput.getText().toString().trim();
        final CharSequence newPassword2 = confirmPasswordInput.getText().toString().trim();
        // Rejects a new password that differs from its confirmation or is empty after trimming;
        // for example "  " and "" both trim to empty and fail.
        if (!newPassword1.equals(newPassword2) || newPassword1.length() == 0) {
            confirmPasswordInput.setError(getString(R.string.toast_password_not_match));
            return;
        }
        // The String cast works because the value came from toString(). The outcome arrives
        // through onRequestStart, onRequestSuccess and onRequestFailure on this activity.
        AccountManager.getInstance().updateUserInfo(2, (String) newPassword1, this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // This sets only the activated look of the button. A click still reaches submitPassword
        // when a field is empty, and its own checks reject the input there.
        boolean activated = true;
        if (oldPasswordInput.getText().toString().trim().length() == 0) {
            activated = false;
        } else if (newPasswordInput.getText().toString().trim().length() == 0) {
            activated = false;
        } else if (confirmPasswordInput.getText().toString().trim().length() == 0) {
            activated = false;
        }
        submitButton.setActivated(activated);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onRequestStart(int np) {
        // Every callback wraps its view updates in runOnMainThread so they run on the UI thread.
        // Disabling the button here stops repeat submits while the request is running.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                submitButton.setEnabled(false);
            }
        });
    }

    @Override
    public void onRequestSuccess(int np, String data) {
        // The button stays disabled after success, because the success frame replaces the inputs
        // for the rest of this screen.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                inputFrame.setVisibility(View.GONE);
                successFrame.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onRequestFailure(int np, String data) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                submitButton.setEnabled(true);
            }
        });

        Toast toast;
        // A message returned by the request is preferred; without one, a generic failure string is
        // shown.
        if (data != null) {
            toast = Toast.makeText(this, data, Toast.LENGTH_SHORT);
        } else {
            toast = Toast.makeText(this, R.string.toast_passwd_failure, Toast.LENGTH_SHORT);
        }
        toast.show();
    }
}
