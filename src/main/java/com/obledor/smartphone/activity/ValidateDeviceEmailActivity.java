/*
 * Takes the validation code the user received by email and sends it, with the stored email
 * address, to the server on a background thread, then acts on the reply. A reply starting
 * "success;multiple=" hands the decoded contact list to the contact-selection screen. A plain
 * success reply is split into account fields, which are stored in preferences before registration
 * is refreshed and the main menu opens. Failure replies are matched by substring to a toast or a
 * retry dialog. The login button submits only when the code field validates, and both back paths
 * return to the email setup screen.
 */
package com.obledor.smartphone.activity;

import android.app.AlertDialog;
import android.app.Dialog;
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

public class ValidateDeviceEmailActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    private static final String EXTRA_EMAIL_ADDRESS = "com.obledor.SetupDevice.emailaddress";
    private static final int DIALOG_NOTE = 1;

    private EditText mCodeView;
    private Button mBackButton;
    private Button mLoginButton;
    private Preferences mPrefs;

    /**
     * Starts the screen with no extras. The email address is read from preferences in onFinish, so
     * it must already be saved under "emailAddress".
     */
    public static void actionValidateDeviceEmail(Context context) {
        Intent iValidateDeviceEmail = new Intent(context, ValidateDeviceEmailActivity.class);
        context.startActivity(iValidateDeviceEmail);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.validate_device_email);

        // Setup Internal UI Elements
        mLoginButton = (Button) findViewById(R.id.login_button);
        mLoginButton.setOnClickListener(this);
        mBackButton = (Button) findViewById(R.id.back_button);
        mBackButton.setOnClickListener(this);
        mPrefs = Preferences.getPreferences(this);
        mCodeView = (EditText) findViewById(R.id.validation_code);
        mCodeView.addTextChangedListener(this);

        if (savedInstanceState != null) {
            savedInstanceState.containsKey(EXTRA_EMAIL_ADDRESS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
         validateFields();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        validateFields();
    }

    /**
     * Returns whether the code field passes Utility.requiredFieldValid. onClick uses the result to
     * decide whether to submit, while onResume and afterTextChanged call it without using the
     * return value.
     */
    private boolean validateFields() {
        return Utility.requiredFieldValid(mCodeView);
    }

    /**
     * The code, the email and the progress dialog are read or created on the UI thread before the
     * worker starts. The checkEmailCode network call then runs off the UI thread.
     */
    protected void onFinish() {
        final String validationCode = mCodeView.getText().toString();

        final ServerStore sStore = ServerStore.getInstance();
        final String emailAddress = mPrefs.getPreferences().getString("emailAddress", null);
        final ProgressDialog dialog = ProgressDialog.show(ValidateDeviceEmailActivity.this, getResources()
                .getString(R.string.loading), getResources().getString(R.string.please_wait));

        new Thread(new Runnable() {

            @Override
            public void run() {
                final String result = sStore.checkEmailCode(getApplicationContext(), emailAddress, validationCode, "");
                // isDestroyed exists only from API 17, so older devices skip this check. When the
                // activity is already gone, the reply is dropped instead of driving UI on a closed
                // screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())
                    return;

                dialog.dismiss();
                // This prefix test must come before the plain "success" test, since every
                // multiple-contact reply also starts with "success".
                if (result.startsWith("success;multiple=")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 17 is the length of "success;multiple=", so only the contact data
                            // after that prefix is decoded and passed on.
                            final String contactData = Utility.decodeXML(result.substring(17));
                            setupContactSelection(contactData, validationCode);
                        }
                    });
                }
                else if (result.startsWith("success")) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            final String decodedData = Utility.decodeXML(result);
                            // Fields 1 to 4 after "success" are read as key=value pairs, keeping
                            // only the value. For example, "success;u=42;p=x;n=555;m=Ann" gives
                            // userid "42", and a field "p=" splits into one part, so password
                            // becomes "".
                            final String[] split = decodedData.split(";");
                            final String userid = (split[1].split("=").length > 1 ? split[1].split("=")[1] : "");
                            final String password = (split[2].split("=").length > 1 ? split[2].split("=")[1] : "");
                            final String phoneNumber = (split[3].split("=").length > 1 ? split[3].split("=")[1] : "");
                            final String name = (split[4].split("=").length > 1 ? split[4].split("=")[1] : "");
                            // The previous user is cleared before the new credentials are written,
                            // so stored account and messaging state belong to the same user.
                            MessagingController.getInstance(getApplication()).clearUser();

                            mPrefs.putStringEncrypted("serverUserid", userid);
                            mPrefs.putStringEncrypted("serverPassword", password);
                            mPrefs.getPreferences().edit().putString("phoneNumber", phoneNumber).commit();
                            mPrefs.getPreferences().edit().putString("name", Utility.decodeXML(name)).commit();

                            // Registration is updated only after the new credentials and details
                            // are saved, so it runs for the newly stored account.
                            updateRegistrationId();

                            finishSetup(userid, password, phoneNumber);
                        }
                    });
                }
                else {
                    // Errors are recognised by substring, checked in this order. A reply matching
                    // none of them falls back to the general error message.
                    if (result.indexOf("too many failed attempts") >= 0) {
                        longToast(R.string.too_many_failed_attempts);
                    }
                    else if (result.indexOf("wrong validation code") >= 0) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                wrongValidationCode();
                            }
                        });
                    }
                    else if (result.indexOf("no connection") >= 0) {
                        longToast(R.string.no_connection);
                    }
                    else {
                        longToast(R.string.general_error);
                    }
                }
            }
        }).start();
    }

    @Override
    public Dialog onCreateDialog(int id) {
    	return null;
    }

    /**
     * Shows the wrong-code message with an OK button. The code field keeps its text, so the user
     * can correct it and submit again.
     */
    private void wrongValidationCode() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.wrong_validation_email_code));
        builder.setPositiveButton(R.string.ok_action, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                  runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                    }
                });
            }
        });
        builder.show();
    }

    private void setupContactSelection(String contactData, String validationCode) {
        try {
            SetupContactSelectionActivity.actionSetupContactSelectionActivity(ValidateDeviceEmailActivity.this,
                    contactData, validationCode);
        } catch (Exception e) {
        }
    }

    /**
     * Enables the app services, opens the main menu and closes this screen, so back does not
     * return to validation.
     */
    private void finishSetup(String userid, String password, String phoneNumber) {
        try {
            MainApp.setServicesEnabled(ValidateDeviceEmailActivity.this);
            MainMenuActivity.actionMainMenu(ValidateDeviceEmailActivity.this);
            finish();
        } catch (Exception e) {
        }
    }

    private void updateRegistrationId() {
        MainApp.updateRegistrationId();
    }

    @Override
    public void onBackPressed() {
        onPrev();
    }

    /**
     * Reopens the email setup screen explicitly and finishes this one, so both the back key and
     * the back button lead there rather than to whatever lies below in the task.
     */
    protected void onPrev() {
        SetupDeviceEmailActivity.actionSetupDeviceEmail(this);
        finish();
    }

    /**
     * Any activity returning RESULT_OK closes this screen too; other results leave it open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_button) {
            if (validateFields())
                onFinish();
        }
        if (v.getId() == R.id.back_button) {
            onPrev();
        }
    }

}
