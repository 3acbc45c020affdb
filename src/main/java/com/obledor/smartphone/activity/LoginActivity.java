/*
 * Collects a username and password, keeps the send button enabled only while both fields are
 * non-empty, and on a click sends the credentials to ServerStore.login on a worker thread behind a
 * progress dialog. A successful reply is split into semicolon-separated key=value blocks whose
 * values are stored in Preferences. A non-empty user id leads to MainMenuActivity. An empty user
 * id with a phone number opens a dialog that either requests an SMS through smsSendNewDevice and
 * opens ValidateDeviceActivity, or hands the credentials to SetupDeviceActivity. Failures are told
 * apart by substrings of the reply string and shown as long toasts.
 */
package com.obledor.smartphone.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.obledor.smartphone.MainApp;
import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.Preferences;
import com.obledor.smartphone.R;
import com.obledor.smartphone.ServerStore;
import com.obledor.smartphone.Utility;

/**
 * Registered as both the click listener and the text watcher of its own views, so one instance
 * handles button presses and field edits.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
    private Button mLoginButton;
    private Button mBackButton;
    private EditText mUsernameView;
    private EditText mPasswordView;

    /**
     * Loaded in onCreate and used both for plain preference edits and for the encrypted user id
     * and password.
     */
    private Preferences mPrefs;


    /**
     * Starts this screen with a plain intent; unlike MainMenuActivity.actionMainMenu it adds no
     * task flags, so it stacks on top of the caller.
     */
    public static void actionLogin(Context context) {
        Intent i = new Intent(context, LoginActivity.class);
        context.startActivity(i);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.login);

        mPrefs = Preferences.getPreferences(this);

        mUsernameView = (EditText) findViewById(R.id.username);
        mPasswordView = (EditText) findViewById(R.id.password);

        mLoginButton = (Button) findViewById(R.id.send_code_button);
        mLoginButton.setOnClickListener(this);

        mBackButton = (Button) findViewById(R.id.back_button);
        mBackButton.setOnClickListener(this);

        // Both fields report edits, so the button state is recomputed on every keystroke.
        mUsernameView.addTextChangedListener(this);
        mPasswordView.addTextChangedListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes the button state each time the screen returns to the foreground, so it
        // matches whatever the fields currently hold.
        validateFields(false);
    }

    public void afterTextChanged(Editable s) {
        validateFields(false);
    }

    public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        // Don't care about this one.
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Don't care about this one.
    }

    /**
     * Checks that both username and password are filled in. Unless only the
     * result is requested, also enables or disables the login button.
     */
    private boolean validateFields(boolean returnValue) {
        String username = mUsernameView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean isValid = false;

        // Only emptiness is checked here and the text is not trimmed, while onLogin trims before
        // sending.
        if (username.length() > 0 && password.length() > 0) {
            isValid = true;
        }

        // With true, callers get the result without the button being touched, as onClick does just
        // before logging in.
        if (returnValue)
            return isValid;

        mLoginButton.setEnabled(isValid);
        // Dims the button's drawables to half opacity (128 of 255) when disabled and restores full
        // opacity when enabled.
        Utility.setCompoundDrawablesAlpha(mLoginButton, mLoginButton.isEnabled() ? 255 : 128);

        return isValid;
    }

    /**
     * Logs in with the entered credentials on a background thread, stores the
     * returned account data and either opens the main menu or asks to validate
     * the phone number.
     */
    protected void onLogin() {
        // Both values are trimmed, so leading or trailing spaces typed by the user are not sent to
        // the server.
        final String username = mUsernameView.getText().toString().trim();
        final String password = mPasswordView.getText().toString().trim();

        final ServerStore sStore = ServerStore.getInstance();
        // The dialog is captured by the worker and dismissed there once the server replies.
        final ProgressDialog dialog= ProgressDialog.show(this, getResources().getString(R.string.loading),
                getResources().getString(R.string.please_wait));

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocking network call, which is why it runs off the UI thread; the outcome is
                // read from the reply string rather than from an exception.
                final String result = sStore.login(getApplicationContext(), username, password);

                // isDestroyed exists only from API 17 on. If the activity was destroyed while
                // waiting, the reply is dropped and the dialog is left alone; on older versions
                // the check is skipped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
                    return;
                }

                dialog.dismiss();
                // A reply starting with "success" carries the account data. Any other reply is
                // matched against known error phrases to choose the toast.
                if (result.startsWith("success")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //clear stored data of the previous user
                            MessagingController.getInstance(getApplication()).clearUser();

                            //Reset flag for Login with phoneNumber
                            mPrefs.getPreferences().edit().putString("LoginByPhone", "No").commit();

                            // Each value stays empty when its block has no "=" or nothing follows
                            // it.
                            String userId = "";
                            String password = "";
                            String phoneNumber = "";
                            String name = "";

                            // The decoded reply is split on ";" and blocks 1 to 4 are read by
                            // position, so it must hold at least five blocks. For
                            // "success;a=7;b=p;c=+15551234567;d=N" the values become 7, p,
                            // +15551234567 and N. Only the text between the first and second "="
                            // of a block is kept.
                            String[] resultBlocks = Utility.decodeXML(result).split(";");
                            String[] userIdSplit = resultBlocks[1].split("=");
                            if (userIdSplit.length > 1)
                                userId = userIdSplit[1];
                            String[] passwordSplit = resultBlocks[2].split("=");
                            if (passwordSplit.length > 1)
                                password = passwordSplit[1];
                            String[] phoneNumberSplit = resultBlocks[3].split("=");
                            if (phoneNumberSplit.length > 1)
                                phoneNumber = phoneNumberSplit[1];
                            String[] nameSplit = resultBlocks[4].split("=");
                            if (nameSplit.length > 1)
                                name = nameSplit[1];
                            // Phone number and name are stored even when the user id is empty; the
                            // confirmation dialog uses the number and MainMenuActivity greets with
                            // the name.
                            mPrefs.getPreferences().edit().putString("phoneNumber", phoneNumber).commit();
                            mPrefs.getPreferences().edit().putString("name", Utility.decodeXML(name)).commit();

                            // An empty user id ends the flow without storing credentials. With no
                            // phone number nothing more happens and the screen stays open;
                            // otherwise the user chooses between validating and changing the
                            // number.
                            if (userId.length() == 0) {
                                if (phoneNumber.length() == 0) {
                                    return;
                                }
                                validatePhoneNumber(phoneNumber);
                                return;
                            }
                            // The user id and password returned by the server, not the typed ones,
                            // are kept through the encrypted setters. MainMenuActivity reads
                            // serverUserid to decide whether setup must start over.
                            mPrefs.putStringEncrypted("serverUserid", userId);
                            mPrefs.putStringEncrypted("serverPassword", password);
                            updateRegistrationId();
                            finishLogin();
                        }
                    });
                } else if (result.indexOf("no connection") >= 0) {
                    // Error phrases are checked in order: no connection, then wrong credentials.
                    // Any other reply falls back to a generic login error.
                    longToast(R.string.no_connection);
                    } else if (result.indexOf("no account for userid and password") >= 0) {
                    longToast(R.string.error_incorrect_username_or_password);
                } else {
                    longToast(R.string.login_fields_error);
                }
            }
        }).start();
    }

    /**
     * Shows the number in friendly form and offers two paths. Approve sends a validation SMS;
     * change reopens device setup with the typed credentials.
     */
    private void validatePhoneNumber(final String phoneNumber) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.dialog_message_valid_title);
        alert.setMessage(String.format(getResources().getString(R.string.dialog_message_require_phone_validation),
                getFriendlyPhoneNumber(phoneNumber) ));

        alert.setPositiveButton(R.string.approve_action, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        validatePhoneNumberStartValidation(phoneNumber);
                    }
                });
            }
        });
        alert.setNegativeButton(R.string.change_action, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        validatePhoneNumberStartChange(phoneNumber);
                    }
                });
            }
        });
        alert.show();
    }

    /**
     * Reformats the number only when it has the expected shape for the stored country and
     * otherwise returns it unchanged. With Country "US", "+12125550123" (12 chars) becomes "(212)
     * 5550123". For any other country, including the default "IL" when none is stored,
     * "+972521234567" (13 chars) becomes "(052) 1234567".
     */
    private String getFriendlyPhoneNumber(final String phoneNumber){
        if("US".equals(mPrefs.getPreferences().getString("Country", "IL"))) {
            if (phoneNumber.startsWith("+1") && phoneNumber.length() == 12) {
                return String.format("(%1$s) %2$s",
                        phoneNumber.substring(2, 5),
                        phoneNumber.substring(5));
            }
        } else {
            if (phoneNumber.startsWith("+9725") && phoneNumber.length() == 13) {
                return String.format("(0%1$s) %2$s",
                        phoneNumber.substring(4, 6),
                        phoneNumber.substring(6));
            }
        }
        return phoneNumber;
    }

    /**
     * Uses the same worker, dialog and isDestroyed pattern as onLogin, but asks the server to send
     * an SMS to the number. On success the UI thread moves on to ValidateDeviceActivity.
     */
    private void validatePhoneNumberStartValidation(final String phoneNumber){
        final ServerStore sStore = ServerStore.getInstance();

        final ProgressDialog dialog= ProgressDialog.show(this, getResources().getString(R.string.loading),
                getResources().getString(R.string.please_wait));

        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = sStore.smsSendNewDevice(getApplicationContext(), phoneNumber);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
                    return;
                }
                dialog.dismiss();
                if (result.startsWith("success")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoginActivity.this.afterSendSMS();
                        }
                    });
                } else if (result.indexOf("no connection") >= 0) {
                    longToast(R.string.no_connection);
                } else if (result.indexOf("Cant send sms to:") >= 0) {
                    // Matches the server's phrase for an SMS that could not be sent to the number.
                    longToast(R.string.cant_send_sms);
                } else {
                    longToast(R.string.login_fields_error);
                }
            }
        }).start();
    }

    /**
     * Passes the trimmed typed credentials and the server-provided phone number to
     * SetupDeviceActivity, then closes this screen.
     */
    private void validatePhoneNumberStartChange(String phoneNumber) {
        SetupDeviceActivity.actionSetupDevice(this,
                mUsernameView.getText().toString().trim(),
                mPasswordView.getText().toString().trim(),
                phoneNumber);
        finish();
    }

    private void afterSendSMS() {
        ValidateDeviceActivity.actionValidateDevice(this);
        finish();
    }

    /**
     * Closes this screen after starting the main menu, whose own intent flags also clear the task.
     */
    private void finishLogin() {
        MainMenuActivity.actionMainMenu(this);
        finish();
    }

    private void updateRegistrationId(){
        MainApp.updateRegistrationId();
    }

    /**
     * The checks are separate ifs rather than else-ifs. The send-code button logs in only when
     * validateFields(true) reports both fields filled.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.login) {
            onLogin();
        }
        if (v.getId() == R.id.send_code_button) {
            if (validateFields(true))
                onLogin();
        }
        if (v.getId() == R.id.back_button) {
            finish();
        }
    }
}
